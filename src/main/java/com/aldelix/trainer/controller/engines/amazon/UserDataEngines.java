/*
 * Encodes a recipe's user data as UTF-8 bytes; the user data must not be null.
 */
package com.aldelix.trainer.controller.engines.amazon;

import java.nio.charset.StandardCharsets;

class UserDataEngines {

	static byte[] getUserDataFor(AmazonAMICloudMachineLaunchRecipe recipe, AmazonConnection connection) {
		return recipe.getUserData().getBytes(StandardCharsets.UTF_8);
	}
}
