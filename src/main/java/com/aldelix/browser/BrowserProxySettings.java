package com.aldelix.browser;

/**
 * The HTTPS proxy to use, if any.
 */
public class BrowserProxySettings {

	private final String _https_proxy_host;
	private final int _https_proxy_port;

	/**
	 * @param httpsProxyHost null for no proxy
	 */
	public BrowserProxySettings(String httpsProxyHost, int httpsProxyPort) {
		_https_proxy_host = httpsProxyHost;
		_https_proxy_port = httpsProxyPort;
	}

	public boolean useProxy() {
		return _https_proxy_host!=null;
	}

	public String getHttpsProxyHost() {
		return _https_proxy_host;
	}

	public int getHttpsProxyPort() {
		return _https_proxy_port;
	}
}
