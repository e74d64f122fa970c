package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

public class ProxyAddressFactoryFactory {
    /**
     * The default proxy: the JVM's https.proxyHost and https.proxyPort (443 when not set).
     */
    public static BrowserProxySettings createDefault() {
        return new BrowserProxySettings(System.getProperty("https.proxyHost"), Integer.getInteger("https.proxyPort", 443));
    }
}
