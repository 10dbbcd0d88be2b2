/*
 * Performs HTTP GET and POST requests and returns the response bytes to the caller or, for the
 * async variants, to native code. Async calls post to the main looper to start an AsyncTask whose
 * background step runs the same blocking _loadURL or _postURL as the synchronous methods. Its
 * completion forwards data, request id and status code to the game thread through
 * nativeAsyncLoadFinished. Status codes travel in one-element int arrays, and failures give a null
 * body. Further methods send authenticated HTTPS GETs and fire-and-forget POSTs, and
 * acceptAllCertificates installs a process-wide default TLS socket factory.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

import com.zf.util.AppLogger;
import com.zf.util.Base64Encoder;
import com.zf3.core.GameContext;
import com.zf3.threads.GameThreadRunner;

public class ZURLLoader {
	static final String TAG = "ZURLLoader";

	/**
	 * Receives null resultData when the request failed, and statusCode 0 when no response code was
	 * read.
	 */
	native private void nativeAsyncLoadFinished(byte[] resultData, int id, int statusCode);

	/**
	 * Both async post variants differ only in which of params and body is null.
	 */
	public void postUrlWithDataAsync(String urlStr, byte[] body, int id) {
		_asyncPostURL(urlStr, null, body, id);
	}

	public byte[] postUrlWithDataAndStatusCode(String urlStr, byte[] body, int[] outStatusCodeArray) {
		return _postURL(urlStr, null, body, outStatusCodeArray);
	}

	public void postUrlWithParamsAsync(String urlStr, Map<String, String> params, int id) {
		_asyncPostURL(urlStr, params, null, id);
	}

	public byte[] postUrlWithParamsAndStatusCode(String urlStr, Map<String, String> params, int[] outStatusCodeArray) {
		return _postURL(urlStr, params, null, outStatusCodeArray);
	}

	public void loadURLAsync(String urlStr, int id) {
		final int requestId = id;
		final String url = urlStr;

		// The AsyncTask is created and executed on the main thread, as the platform requires; id
		// comes back unchanged in the callback.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				LoadTask request = new LoadTask();
				request.requestId = requestId;
				request.execute(url);
			}
		});
	}

	/**
	 * outStatusCodeArray must hold at least one element; _loadURL writes to it without a null
	 * check.
	 */
	public byte[] loadURLWithStatusCode(String urlStr, int[] outStatusCodeArray) {
		return _loadURL(urlStr, outStatusCodeArray);
	}

	@SuppressLint("TrulyRandom")
	public void acceptAllCertificates() {
		// The factory installed below applies to every HttpsURLConnection created afterwards in
		// the process, including the ones in this class.
		SSLContext sc = null;

		// Install trust managers that validate certificate chains against the platform trust store
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
		} catch (KeyStoreException e) {
			AppLogger.error(TAG, "Could not init TrustManagerFactory");
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			AppLogger.error(TAG, "Could not get SSLContext for TLS");
			e.printStackTrace();
		} catch (KeyManagementException e) {
			AppLogger.error(TAG, "Could init SSLContex");
			e.printStackTrace();
		}

		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	private class LoadTask extends AsyncTask<String, Void, byte[]> {
		public int requestId;
		/**
		 * Filled by the background step and read in onPostExecute; stays 0 if no response code was
		 * obtained.
		 */
		private int[] statusCode = new int[1];

		@Override
		protected byte[] doInBackground(String... urls) {
			String url = urls[0];
			return _loadURL(url, statusCode);
		}

		@Override
		protected void onPostExecute(final byte[] result) {
			// onPostExecute runs on the main thread, so asyncLoadingFinished hands the result on
			// to the game thread.
			asyncLoadingFinished(result, requestId, statusCode[0]);
		}
	}

	/**
	 * Sends a GET with Basic authentication and strict host name checking. The cast to
	 * HttpsURLConnection lets only https URLs through; others throw and give null. statusCode is
	 * optional here, unlike in the other methods.
	 */
	public byte[] loadAuthURLWithStatusCode(String url, String userName, String password, int[] statusCode) {
		byte [] result = null;

		try {
			AppLogger.info(TAG, "loadAuthURLWithStatusCode url: " + url);

			URL url_ = new URL(url);
			HttpsURLConnection connection = (HttpsURLConnection) url_.openConnection();
			try {
				// User name and password are joined with a colon and Base64 encoded, the form
				// Basic authentication expects.
				final String basicAuth = "Basic " + Base64Encoder.encode(userName + ":" + password);
				connection.setRequestProperty ("Authorization", basicAuth);
				connection.setHostnameVerifier(new StrictHostnameVerifier());
				connection.connect();

				final int responseCode = connection.getResponseCode();

				AppLogger.info(TAG, "loadAuthURLWithStatusCode url: " + url + " responseCode: " + responseCode);
				
				if(null != statusCode) {
					statusCode[0] = responseCode;
				}

				// For error statuses getInputStream throws, so the code is still reported but the
				// result stays null.
				InputStream inputStream = connection.getInputStream();
				DataInputStream dataStream = new DataInputStream(new BufferedInputStream(inputStream));

				ByteArrayOutputStream os = new ByteArrayOutputStream();		

				// Reads one byte at a time from the buffered stream until -1 marks the end.
				while (true) {
					int value = dataStream.read();

					if (-1 == value) {
						break;
					}
					os.write(value);
				}
				
				AppLogger.info(TAG, "loadAuthURLWithStatusCode url: " + url + " bytesRead: " + Integer.toString(os.size()));

				result = os.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	//
	//
	// Private methods
	//
	//

	private void _asyncPostURL(final String url, final Map<String, String> params, final byte[] data, final int id) {
		final int requestId = id;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				PostTask request = new PostTask();
				request.params = params;
				request.body = data;
				request.requestId = requestId;
				request.execute(url);
			}
		});
	}

	/**
	 * Accepts only 200 and 301, 302 or 303; any other status returns null after disconnecting,
	 * with the code still written to outStatusCodeArray[0].
	 */
	protected byte[] _loadURL(String urlStr, int[] outStatusCodeArray) {
		byte[] result = null;
		URL url = null;
		HttpURLConnection conn = null;

		try {
			url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();

			final int responseCode = conn.getResponseCode();
			outStatusCodeArray[0] = responseCode;

			AppLogger.info(TAG, "_loadURL url: " + urlStr + ", responseCode: " + responseCode);

			boolean mustRedirect = false;

			switch (responseCode) {
			case HttpURLConnection.HTTP_MOVED_PERM:
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_SEE_OTHER:
				mustRedirect = true;
				break;

			case HttpURLConnection.HTTP_OK:
				mustRedirect = false;
				break;

			default:
				conn.disconnect();
				return null;
			}

			// A 3xx status reaches here only when the connection did not follow it, so its Location
			// is requested. The second status code overwrites the first but is not checked. An
			// error status makes getInputStream throw, and the outer catch turns that into null.
			if (mustRedirect) {
				final String redirectedUrlStr = new URL(url, conn.getHeaderField("Location")).toString();
				conn.disconnect();
				url = new URL(redirectedUrlStr);
				conn = (HttpURLConnection) url.openConnection();

				final int newResponseCode = conn.getResponseCode();
				outStatusCodeArray[0] = newResponseCode;

				AppLogger.info(TAG, "Original url \"" + urlStr + "\" was redirected to \"" + redirectedUrlStr + "\"");
			}

			InputStream inputStream = conn.getInputStream();
			DataInputStream dataStream = new DataInputStream(new BufferedInputStream(inputStream));

			ByteArrayOutputStream os = new ByteArrayOutputStream();

			try {
				while (true) {
					int value = dataStream.read();

					if (-1 == value) {
						break;
					}

					os.write(value);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// The finally block also runs on the early null return, so the stream and
				// connection are released either way.
				inputStream.close();
				conn.disconnect();
			}

			// conn.getURL() shows the final URL after any redirect.
			AppLogger.info(TAG, "_loadURL url: " + conn.getURL() + ", bytes read: " + os.size());
			result = os.toByteArray();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Public callers pass either params or data, never both. params become a form-encoded string
	 * such as a=1&b=x%20y, written as UTF-8.
	 */
	protected byte[] _postURL(String urlStr, Map<String, String> params, byte[] data, int[] outStatusCodeArray) {
		try {
			AppLogger.info(TAG, "_postURL url: " + urlStr);

			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// The body must be written before getResponseCode, which sends the request and reads
			// the reply.
			OutputStream os = conn.getOutputStream();

			try {
				if (null != params && !params.isEmpty()) {
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

					Uri.Builder builder = new Uri.Builder();

					for (Map.Entry<String, String> entry : params.entrySet()) {
						builder.appendQueryParameter(entry.getKey(), entry.getValue());
					}

					String encodedQuery = builder.build().getEncodedQuery();
					writer.write(encodedQuery);
					writer.flush();
					writer.close();
				}

				if (null != data) {
					os.write(data);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				os.close();
			}

			conn.connect();

			final int responseCode = conn.getResponseCode();
			outStatusCodeArray[0] = responseCode;

			AppLogger.info(TAG, "_postURL url: " + urlStr + ", responseCode: " + responseCode);

			// Only 200 yields a body; other codes give null with the code still reported. Only
			// MalformedURLException and IOException are caught; other exceptions reach the caller.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}

			InputStream inputStream = conn.getInputStream();
			DataInputStream dataStream = new DataInputStream(new BufferedInputStream(inputStream));

			ByteArrayOutputStream bytesOS = new ByteArrayOutputStream();

			try {
				while (true) {
					int value = dataStream.read();

					if (-1 == value) {
						break;
					}

					bytesOS.write(value);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				inputStream.close();
			}

			AppLogger.info(TAG, "_postURL url: " + urlStr + ", bytes read: " + bytesOS.size());

			return bytesOS.toByteArray();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Native code is always called on the game thread; id and status code pass through unchanged.
	 */
	void asyncLoadingFinished(final byte[] resultData, final int id, final int result) {
		final int requestId = id;
		final int resultCode = result;

		GameContext.getInstance().get(GameThreadRunner.class).runOnGameThread(new Runnable() {
			@Override
			public void run() {
				nativeAsyncLoadFinished(resultData, requestId, resultCode);
			}
		});
	}

	/**
	 * Same flow as LoadTask but as a POST; _asyncPostURL sets params or body before execute.
	 */
	private class PostTask extends AsyncTask<String, Void, byte[]> {
		public Map<String, String> params;
		public byte[] body;
		public int requestId;
		private int[] statusCode = new int[1];

		@Override
		protected byte[] doInBackground(String... urls) {
			AppLogger.info(TAG, "postURLTask::doInBackground");

			String url = urls[0];
			return _postURL(url, params, body, statusCode);
		}

		@Override
		protected void onPostExecute(final byte[] result) {
			asyncLoadingFinished(result, requestId, statusCode[0]);
		}
	}

	/**
	 * The response is discarded, and failures are only printed.
	 */
	public static void sendPostRequest(String url_, String type_, byte[] msg) {
		URL url;

		try {
			url = new URL(url_);
			URLConnection connection = url.openConnection();

			// Output must be enabled before getOutputStream is called; type_ becomes the
			// Content-Type header.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", type_);

			OutputStream os = null;

			try {
				os = connection.getOutputStream();
				os.write(msg);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != os) {
					try {
						os.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The request is sent only when the response is asked for.
			connection.getInputStream().close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
