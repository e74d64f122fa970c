/*
 * Collects a support question's fields and file attachments and posts them as a multipart form to
 * the support host's ticket path, returning the pending response. The constructor and setters
 * store text values in a map, while attachFile adds parts straight to the shared multipart
 * builder. send reads the email, title and description back from the map and appends them as text
 * parts. It then builds the request with basic credentials, an optional proxy and preemptive auth,
 * and runs it on a background thread. Title and description must be set, and attachments added,
 * before send.
 */
package com.dalvinia.support;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.privilege.SupportForm;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Simple class representing SupportQuestion submission.
 */
public class SupportQuestion {
    /**
     * Constructor.
     */
    public SupportQuestion(SupportForm form_, String email_) {
        set("v", VER_NUMBER);
        // The email is stored as given; send later calls toString on it, so a null email fails
        // there with a NullPointerException.
        setEmail(email_);
    }

    /**************************
     * methods to set params
     **************************/

    public SupportQuestion setEmail(String email_) {
        set("email", email_);
        return this;
    }

    public SupportQuestion setTitle(String s_) {
        set("title", s_.replace("\n", " ").replace("\r", " "));
        return this;
    }

    public SupportQuestion setDescription(String s_) {
        set("description", s_.replace("\n", " ").replace("\r", " "));
        return this;
    }

    private void set(String name_, String value_) {
        _map.put(name_, value_);
    }

    public void attachFile(String field_name_, String name_, File file_, String file_type_) throws IOException {
        // Files larger than MAX_FILE_SIZE are still attached but get the prefix in their part
        // name: a 20,000,001-byte "log.txt" is sent as "p_log.txt", while one of exactly
        // 20,000,000 bytes keeps its name.
        name_ = file_.length() > MAX_FILE_SIZE ? ATT_PREFIX + name_ : name_;
        // Add the file attachment part
        _meb.addBinaryBody("helpdesk_ticket[attachments][][resource]", file_,
                ContentType.create(file_type_), name_);
    }

    /**
     * Connects and submits the question.
     * @return The response data.
     */
    public ListenableFuture<HttpResponse> send() throws Exception {
        ProxyAddressFactoryFactory.createDefault();

        RequestBuilder rb = RequestBuilder.post();
        HttpClientBuilder hc_builder = HttpClientBuilder.create();
        RequestConfig.Builder rc_builder = RequestConfig.custom();
        // The configured host string is joined directly to the ticket path, so it must carry a
        // scheme or the URL constructor throws MalformedURLException.
        URL url = new URL(SystemProperties.getInstance().getSupportRequestFormHOST() + FRESHDESK_UPLOAD_PATH);
        rb.setUri(url.toURI());

        // build param data
        List<String> target_auth_types = new ArrayList<String>();

        // Set authentication schemes.
        target_auth_types.add(AuthSchemes.BASIC);
        // Only basic auth is listed as the preferred scheme for the target server.
        rc_builder.setTargetPreferredAuthSchemes(target_auth_types);

        CredentialsProvider cp = new BasicCredentialsProvider();
        // Creds are provided by authentication section to FreshDesk.com
        cp.setCredentials(new AuthScope(url.getHost(), url.getPort(), AuthScope.ANY_REALM), new UsernamePasswordCredentials(
                FRESHDESK_API_KEY, "X"));
        // "X" is the password - any string can be specified here.

        // Add proxy.
        BrowserProxySettings proxy_settings = ProxyConfigurationManager.getInstance().getDefaultProxyConfiguration();
        if (proxy_settings.useProxy()) {
            // When a proxy is enabled, the HTTPS proxy host and port are used whatever the URL's
            // scheme.
            rc_builder.setProxy(new HttpHost(proxy_settings.getHttpsProxyHost(), proxy_settings.getHttpsProxyPort()));
        }

        // Credentials.
        hc_builder.setDefaultCredentialsProvider(cp);

        // AuthCache section.
        AuthCache ac = new BasicAuthCache();
        BasicScheme ba = new BasicScheme();
        // Caching a BasicScheme for the target host makes the client send the credentials with the
        // first request instead of waiting for a 401 challenge.
        ac.put(new HttpHost(url.getHost(), url.getPort(), url.getProtocol()), ba);
        final HttpClientContext hcc_context = HttpClientContext.create();
        hcc_context.setAuthCache(ac);

        // Add entities.
        _meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // These reads need setTitle and setDescription to have run first; a missing key yields
        // null and toString throws a NullPointerException.
        _meb.addTextBody("helpdesk_ticket[email]", _map.get("email").toString());
        _meb.addTextBody("helpdesk_ticket[subject]", _map.get("title").toString());
        _meb.addTextBody("helpdesk_ticket[description]", _map.get("description").toString());
        // The entity is built from everything added to _meb so far, so attachFile calls made after
        // send are not part of this request.
        rb.setEntity(_meb.build());

        rb.setConfig(rc_builder.build());

        final CloseableHttpClient hc = hc_builder.build();

        final HttpUriRequest req = rb.build();
        // Kept only so getRequestForDebugging can return it; it stays null until send has run.
        _request = req;

        // Each send starts its own single-thread executor, shut down so that its thread ends once
        // the request is done. The returned future completes with the response or with the
        // exception from execute.
        ListeningExecutorService r = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        ListenableFuture<HttpResponse> response = r.submit(new Callable<HttpResponse> () { public HttpResponse call() throws Exception {
                return hc.execute(req, hcc_context);
        }});
        r.shutdown();
        return response;
    }

    /**
     * Provided for testing purposes.
     *
     * @return Request.
     */
    public HttpRequest getRequestForDebugging() {
        return _request;
    }

    @Override
    public String toString() {
        return _map.toString();
    }


    private HttpRequest _request = null;
    private final HashMap<String, Object> _map = new HashMap<String, Object>();
    private MultipartEntityBuilder _meb = MultipartEntityBuilder.create();

    public static final String VER_NUMBER = "1";
    private static final int MAX_FILE_SIZE = 20 * 1000 * 1000; // bytes
    private static final String ATT_PREFIX = "p_";
    private static final String FRESHDESK_UPLOAD_PATH = "/helpdesk/tickets.json";
    private static final String FRESHDESK_API_KEY = "YOUR_FRESHDESK_API_KEY";
}
