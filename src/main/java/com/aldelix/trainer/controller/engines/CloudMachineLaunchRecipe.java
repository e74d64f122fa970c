/*
 * Base recipe that acts as its own provider, plus a helper that copies an Amazon account's custom
 * recipes.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;

import java.util.ArrayList;

/**
 * How to launch a cloud machine. A recipe is its own provider.
 */
public abstract class CloudMachineLaunchRecipe implements ICloudMachineLaunchRecipeProvider {

	@Override
	public CloudMachineLaunchRecipe getCloudMachineLaunchRecipe(CloudAccountConnection<?> connection) {
		// The connection is ignored: a recipe resolves to itself for any account.
		return this;
	}

	public static ArrayList<AmazonAMICloudMachineLaunchRecipe> getCustomAMICloudLaunchRecipes(AmazonConfiguration account) {
		// Returns a new list, so callers can change it without touching the account's list; the
		// recipe objects themselves are shared.
		return new ArrayList<AmazonAMICloudMachineLaunchRecipe>(account.getCustomRecipes());
	}
}
