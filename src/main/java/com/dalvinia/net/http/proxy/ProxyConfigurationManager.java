/*
 * Singleton whose default proxy settings are rebuilt from the JVM's https proxy properties on
 * every call, so a changed property applies to the next call.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

public class ProxyConfigurationManager {
    public static ProxyConfigurationManager getInstance() {
        return INSTANCE;
    }

    public BrowserProxySettings getDefaultProxyConfiguration() {
        return ProxyAddressFactoryFactory.createDefault();
    }

    private static final ProxyConfigurationManager INSTANCE = new ProxyConfigurationManager();
}
