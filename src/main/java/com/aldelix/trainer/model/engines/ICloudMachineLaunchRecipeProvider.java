/*
 * Yields a launch recipe for a given account connection; CloudMachineLaunchRecipe implements it by
 * returning itself.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;

public interface ICloudMachineLaunchRecipeProvider {

	CloudMachineLaunchRecipe getCloudMachineLaunchRecipe(CloudAccountConnection<?> connection) throws Exception;
}
