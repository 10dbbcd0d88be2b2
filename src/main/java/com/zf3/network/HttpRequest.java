/*
 * Mutable description of one HTTP call that HttpWorker reads back through its accessors: method,
 * URL, headers, form parameters, raw body, timeout, and redirect and SSL flags. Headers and
 * parameters are multimaps created on first add, so their getters return null until something is
 * added, and a name added twice keeps both values in order.
 */
package com.zf3.network;

import com.zf3.core.ZLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HttpRequest {
    enum Method {
        GET,
        POST
    }

    public HttpRequest(int methodCode, String url) {
        // Code 0 means GET and any other value, such as 1 or -1, means POST.
        this(methodCode == 0 ? Method.GET : Method.POST, url);
    }

    public HttpRequest(Method method, String url) {
        this.method = method;
        try {
            // On a malformed URL the error is logged and url stays null, which
            // HttpWorker.performRequest turns into a failed request.
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            ZLog.errorThrowable("Network", String.format("Malformed URL: %s", url), e);
        }
    }

    /**
     * Appends rather than replaces: adding ("Accept", "a") then ("Accept", "b") leaves Accept
     * mapped to [a, b].
     */
    private static <T> void addToMultiMap(HashMap<T, List<T>> hashMap, T key, T value) {
        List<T> list = hashMap.get(key);
        if (list == null) {
            list = new ArrayList<>();
            hashMap.put(key, list);
        }
        list.add(value);
    }

    public void addHeader(String name, String value) {
        if (this.requestHeaders == null) {
            this.requestHeaders = new HashMap<>();
        }
        addToMultiMap(this.requestHeaders, name, value);
    }

    public void addParameter(String name, String value) {
        if (this.requestParameters == null) {
            this.requestParameters = new HashMap<>();
        }
        addToMultiMap(this.requestParameters, name, value);
    }

    public byte[] data() {
        return this.body;
    }

    public boolean followRedirects() {
        return this.followRedirectsEnabled;
    }

    public HashMap<String, List<String>> headers() {
        return this.requestHeaders;
    }

    public boolean ignoreSslErrors() {
        return this.ignoreSslErrorsEnabled;
    }

    public Method method() {
        return this.method;
    }

    public HashMap<String, List<String>> parameters() {
        return this.requestParameters;
    }

    /**
     * HttpWorker sends this body only when no parameters are set; parameters take precedence.
     */
    public void setData(byte[] data) {
        this.body = data;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirectsEnabled = followRedirects;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrorsEnabled = ignoreSslErrors;
    }

    /**
     * Milliseconds, used by HttpWorker for both the connect and read timeouts; 0 means no timeout
     * under HttpURLConnection.
     */
    public void setTimeout(int timeout) {
        this.timeoutMillis = timeout;
    }

    public int timeout() {
        return this.timeoutMillis;
    }

    public URL url() {
        return this.url;
    }

    private byte[] body;
    private boolean followRedirectsEnabled;
    private boolean ignoreSslErrorsEnabled;
    private Method method;
    private HashMap<String, List<String>> requestHeaders;
    private HashMap<String, List<String>> requestParameters;
    private int timeoutMillis;
    private URL url;
}
