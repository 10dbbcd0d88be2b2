/*
 * Runs one HttpRequest over HttpURLConnection and streams the response to native code in chunks
 * tagged with a caller-supplied handle. Callers first call performRequest, which opens, configures
 * and sends the request and keeps the connection in a field; responseCode, HeaderIterator and
 * readBody then read from that same connection, and disconnect releases it. cancel sets a flag,
 * never cleared here, that stops readStream from delivering further chunks.
 */
package com.zf3.network;

import com.zf3.core.ZLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpWorker {
    // Only used when the request explicitly asks to ignore SSL errors.
    private static void trustAllCertificates(HttpsURLConnection httpsURLConnection) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            httpsURLConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            ZLog.errorThrowable("Network", "HttpsURLConnection: ", e);
        }
    }

    /**
     * Reads in 2048-byte passes and hands each pass to onChunk with its byte count; the same
     * buffer is reused, so only the first length bytes of each call are new. The cancel flag is
     * checked both before and after each read so that a chunk read while cancelling is not
     * delivered.
     */
    private void readStream(InputStream inputStream, long handle) throws IOException {
        byte[] buffer = new byte[2048];
        while (!this.cancelled) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                break;
            } else if (!this.cancelled) {
                onChunk(handle, buffer, read);
            }
        }
        inputStream.close();
    }

    private static native void onChunk(long handle, byte[] buffer, int length);

    public void cancel() {
        this.cancelled = true;
    }

    public HttpURLConnection connection() {
        return this.connection;
    }

    /**
     * Nulling the field afterwards makes a second call do nothing.
     */
    public void disconnect() {
        if (this.connection != null) {
            this.connection.disconnect();
        }
        this.connection = null;
    }

    public void performRequest(HttpRequest httpRequest) {
        try {
            // A malformed URL leaves url() null, and no connection is opened.
            if (httpRequest.url() == null) {
                throw new IOException("Malformed URL.");
            }
            // openConnection only builds the connection object; no network traffic happens until
            // the body is written or connect is called.
            this.connection = (HttpURLConnection) httpRequest.url().openConnection();
            this.connection.setDoInput(true);
            this.connection.setConnectTimeout(httpRequest.timeout());
            this.connection.setReadTimeout(httpRequest.timeout());
            boolean hasParameters = false;
            switch (httpRequest.method()) {
                case GET:
                    this.connection.setRequestMethod("GET");
                    break;
                case POST:
                    this.connection.setRequestMethod("POST");
                    // doOutput is set only for POST so that a body can be written.
                    this.connection.setDoOutput(true);
                    break;
                default:
                    throw new IOException("Unsupported HTTP method.");
            }
            if ((this.connection instanceof HttpsURLConnection) && httpRequest.ignoreSslErrors()) {
                trustAllCertificates((HttpsURLConnection) this.connection);
            }
            // Applies to this connection only, leaving the process-wide redirect default
            // untouched.
            this.connection.setInstanceFollowRedirects(httpRequest.followRedirects());
            Map<String, List<String>> headers = httpRequest.headers();
            if (headers != null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    // Each value is added with addRequestProperty rather than set, so earlier
                    // values under the same name are kept.
                    for (String value : entry.getValue()) {
                        this.connection.addRequestProperty(entry.getKey(), value);
                    }
                }
            }
            if (httpRequest.parameters() != null && httpRequest.parameters().size() > 0) {
                hasParameters = true;
            }
            // When both parameters and data are present, only the encoded parameters are written.
            if (hasParameters || httpRequest.data() != null) {
                DataOutputStream dataOutputStream = new DataOutputStream(this.connection.getOutputStream());
                if (hasParameters) {
                    // Form-encoded body: key=value pairs joined by '&'.
                    StringBuilder sb = new StringBuilder();
                    boolean first = true;
                    for (Map.Entry<String, List<String>> parameter : httpRequest.parameters().entrySet()) {
                        for (String value : parameter.getValue()) {
                            if (first) {
                                first = false;
                            } else {
                                sb.append("&");
                            }
                            // Keys and values are UTF-8 percent-encoded with spaces as '+':
                            // parameters {q: [a b, c]} produce q=a+b&q=c, and key order follows
                            // the HashMap's iteration.
                            sb.append(URLEncoder.encode(parameter.getKey(), "UTF-8"));
                            sb.append("=");
                            sb.append(URLEncoder.encode(value, "UTF-8"));
                        }
                    }
                    // writeBytes keeps only the low byte of each char, which is enough because the
                    // encoded string holds only ASCII.
                    dataOutputStream.writeBytes(sb.toString());
                } else if (httpRequest.data() != null) {
                    dataOutputStream.write(httpRequest.data());
                }
                dataOutputStream.flush();
                dataOutputStream.close();
            }
            this.connection.connect();
            this.connection.getInputStream();
        } catch (IOException e) {
            // Only IOException is caught; an error status that getInputStream throws is just logged, and the
            // connection stays set for responseCode().
            ZLog.errorThrowable("Network", String.format("HTTP request to %s failed: ", httpRequest.url()), e);
        }
    }

    /**
     * Returns true after the normal body has been streamed. If that read fails, for example on an
     * error status, the error body is streamed to the same handle instead and false is returned,
     * so native code must tell the two apart by the return value.
     */
    public boolean readBody(long handle) {
        try {
            readStream(this.connection.getInputStream(), handle);
            return true;
        } catch (IOException exception) {
            ZLog.errorThrowable("Network", "Read of input stream has failed.", exception);
            try {
                InputStream errorStream = this.connection.getErrorStream();
                if (errorStream != null) {
                    readStream(errorStream, handle);
                }
            } catch (IOException | IllegalStateException errorStreamException) {
                ZLog.errorThrowable("Network", "Read of error stream has failed.", errorStreamException);
            }
            return false;
        }
    }

    /**
     * Returns 0 when the code cannot be read, which is not a valid HTTP status.
     */
    public int responseCode() {
        int code;
        try {
            code = this.connection.getResponseCode();
        } catch (IOException e) {
            ZLog.errorThrowable("Network", "Read of HTTP response code has failed.", e);
            code = 0;
        }
        return code;
    }

    private HttpURLConnection connection;
    private boolean cancelled = false;

    /**
     * Walks the response headers one value at a time for native code: next must be called before
     * key or value, and it returns false once every value is used. A header with several values
     * gives one step per value under the same key, and a header with an empty value list gives one
     * step whose value is null. The header map is fetched lazily on the first next call.
     */
    public class HeaderIterator {
        private Map.Entry<String, List<String>> currentEntry;
        private String currentValue;
        private Iterator<Map.Entry<String, List<String>>> fieldIterator;
        private Iterator<String> valueIterator;

        public String key() {
            return this.currentEntry.getKey();
        }

        public boolean next() {
            if (this.fieldIterator == null) {
                Map<String, List<String>> headerFields = HttpWorker.this.connection.getHeaderFields();
                if (headerFields == null) {
                    return false;
                }
                this.fieldIterator = headerFields.entrySet().iterator();
            }
            if (this.valueIterator == null || !this.valueIterator.hasNext()) {
                if (!this.fieldIterator.hasNext()) {
                    return false;
                }
                this.currentEntry = this.fieldIterator.next();
                this.valueIterator = this.currentEntry.getValue().iterator();
                this.currentValue = this.valueIterator.hasNext() ? this.valueIterator.next() : null;
                return true;
            }
            this.currentValue = this.valueIterator.next();
            return true;
        }

        public String value() {
            return this.currentValue;
        }
    }
}
