/*
 * Null-safe check of whether an EC2 instance state carries the terminated name; a null state
 * counts as not terminated.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateName;

class InstanceStateTest {

	static boolean isTerminated(InstanceState state) {
		return state!=null && InstanceStateName.Terminated.toString().equals(state.getName());
	}
}
