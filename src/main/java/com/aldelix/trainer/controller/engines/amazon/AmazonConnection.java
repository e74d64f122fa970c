/*
 * Wraps an Amazon account configuration and, for that account, provides EC2 clients, the list of
 * launch recipes, new engine groups and engine launchers. Both client getters return the result of
 * the same factory call, made with this account and the caller's reuse flag.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.Image;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AmazonConnection extends CloudAccountConnection<AmazonCloudEngineConfiguration> {

	public AmazonConnection(AmazonConfiguration account) {
		super(account);
	}

	@Override
	public AmazonConfiguration getAccount() {
		return (AmazonConfiguration) _account;
	}

	/**
	 * Returns the async client, typed as the plain interface; the reuse flag is passed straight to
	 * the factory.
	 */
	public AmazonEC2 getConnection(boolean reuse_existing) { 
		return Ec2ClientFactory.getAsyncClient(getAccount(), reuse_existing);
	}
	
	public AmazonEC2Async getAsyncConnection(boolean reuse_existing) { 
		return Ec2ClientFactory.getAsyncClient(getAccount(), reuse_existing);
	}
	
	@Override
	public Collection<AmazonAMICloudMachineLaunchRecipe> getCloudLaunchRecipes() throws Exception {
		// Custom AMI recipes for the account come first in the list, then one recipe for each
		// recognized image from the load engine image query. The list's capacity is grown once so
		// that it fits both.
		ArrayList<AmazonAMICloudMachineLaunchRecipe> cloudLaunchRecipes = CloudMachineLaunchRecipe.getCustomAMICloudLaunchRecipes(getAccount());
		DescribeImagesResult result = getConnection(true).describeImages(Ec2Controller.createDescribeLoadEngineImagesRequest());
		cloudLaunchRecipes.ensureCapacity(cloudLaunchRecipes.size()+result.getImages().size());
		for(Image i:result.getImages()) {
			// An image whose conversion throws is logged with its location and skipped, and a null
			// conversion is also skipped, so one unusable image never aborts the whole listing.
			try {
				AmazonAMICloudMachineLaunchRecipe d = Ec2Controller.imageToLaunchRecipe(i, getAccount());
				if(d!=null)
					cloudLaunchRecipes.add(d);
			} catch(Exception e) {
				Debug.log.out("AmazonConnection.getCloudImageDescriptors() - unrecognized AMI descriptor location: " + i.getImageLocation());
			}
		}
		return cloudLaunchRecipes;
	}

	@Override
	public CloudEngineGroup<AmazonCloudEngineConfiguration> createNewEngineGroup() {
		return new AmazonEngineGroup(this);
	}

	/**
	 * @param connectionMonitor may be null
	 */
	public CloudEngineLauncher createEngineLauncher(ICloudMachineLaunchRecipeProvider provider, int cloudEngineCount, CloudEngineConnectionMonitor connectionMonitor) {
		// The launcher receives only the account, not this connection; it creates its own
		// connection each time it launches or validates.
		return new AmazonCloudEngineLauncher(getAccount(), provider, cloudEngineCount, connectionMonitor);
	}


}
