/*
 * Holds the shared log named "cloud" for cloud account code.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;

public class CloudAccounts {

	public static final Debug log = new Debug("cloud");
}
