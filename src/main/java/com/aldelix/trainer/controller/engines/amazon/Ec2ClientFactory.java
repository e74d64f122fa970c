package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.ec2.AmazonEC2AsyncClientBuilder;

class Ec2ClientFactory {

	/**
	 * With reuse_existing the account's cached client is returned when there is one; otherwise a
	 * new client is built and cached.
	 */
	static synchronized AmazonEC2Async getAsyncClient(AmazonConfiguration account, boolean reuse_existing) {
		if(!reuse_existing || account._client==null) {
			account._client = AmazonEC2AsyncClientBuilder.standard()
					.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(account._access_key_id, account._secret_key)))
					.withEndpointConfiguration(new EndpointConfiguration(account._endpoint, account._region))
					.build();
		}
		return account._client;
	}
}
