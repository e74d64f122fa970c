/*
 * Abstract connection to one account, typed by its engine configuration, that lists launch recipes
 * and creates the engine group which CloudEngineManager caches per account.
 */
package com.aldelix.trainer.controller.engines;

import java.util.Collection;

/**
 * Connection to one cloud account.
 */
public abstract class CloudAccountConnection<T extends CloudEngineConfiguration> {

	protected final CloudAccountConfiguration _account;

	protected CloudAccountConnection(CloudAccountConfiguration account) {
		_account = account;
	}

	public abstract CloudAccountConfiguration getAccount();

	public abstract Collection<? extends CloudMachineLaunchRecipe> getCloudLaunchRecipes() throws Exception;

	/**
	 * CloudEngineManager.getEngineGroup calls this only when the account has no group stored yet.
	 */
	public abstract CloudEngineGroup<T> createNewEngineGroup();
}
