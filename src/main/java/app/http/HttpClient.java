/*
 * Sends HTTPS GET and POST requests through HttpsURLConnection and returns the response body in a
 * TextHolder. Each call builds a fresh TLS context and sets 20-second timeouts. It reads the whole
 * body as UTF-8 through readText, then closes the stream and disconnects in finally blocks. GET
 * sends the map as headers, while POST form-encodes it into the body through encodeParams. Checked
 * failures escape unwrapped through rethrow, although no throws clause lists them.
 */
package app.http;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.model.TextHolder;
import app.taskqueue.TaskException;

public class HttpClient {

	/**
	 * Encode any parameters passed in a list so they are easily parsed by a
	 * server-side script.
	 * @param params List of name/value pairs to encode and pass to server
	 * @return String of encoded params
	 */
	private String encodeParams(List<NameValuePair> params) {
		try {
			StringBuilder encoded = new StringBuilder();

			boolean first = true;
			for (NameValuePair param : params) {
				// Puts & only between pairs, and each name and value is URL-encoded: pairs (a, "x
				// y") and (b, 2) give a=x+y&b=2.
				if (first) {
					first = false;
				} else {
					encoded.append("&");
				}
				encoded.append(URLEncoder.encode(param.getName(), "UTF-8"));
				encoded.append("=");
				encoded.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			return encoded.toString();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Send a GET request using HTTPS and return the results.
	 * @param url URL to resolve the get request
	 * @param values Request headers to set on the request
	 * @return TextHolder that wraps the response String
	 */
	
	public TextHolder sendGet(String url, Hashtable<String, String> values) {
		TextHolder retVal = new TextHolder();
		InputStream stream = null;
		
		URL urlObj = null;
		try {
			urlObj = new URL(url);
			HttpsURLConnection conn = null;
			try {
				// Default key and trust managers; the factory is set on this connection only, so
				// the global default is untouched.
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new SecureRandom());
				// The cast needs an https URL; an http one throws ClassCastException, which
				// rethrow passes on.
				conn = (HttpsURLConnection) urlObj.openConnection();	
				// Milliseconds: 20 seconds to connect and 20 seconds for each blocking read.
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				conn.setSSLSocketFactory(sc.getSocketFactory());
				conn.setRequestMethod("GET");

				// Every entry becomes a request header; a null map throws NullPointerException
				// here.
				Enumeration<String> it = values.keys();
				while (it.hasMoreElements()) {
					String key = it.nextElement();
					conn.setRequestProperty(key, values.get(key));
				}
				try {
					// Sends the request; an error status of 400 or above throws IOException here,
					// after which the finally block still disconnects.
					stream = conn.getInputStream();

					try {
						retVal.setText(readText(stream));
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException e) {

							}
						}
					}

				} finally {
					// Runs on every path once the connection is open, including failed reads.
					conn.disconnect();
				}
			} catch (NoSuchAlgorithmException e) {
				throw new TaskException(e.getMessage(), e);
			} catch (KeyManagementException e) {
				throw new TaskException(e.getMessage(), e);
			}

		} catch (Throwable t) {
			throw rethrow(t);
		}
		return retVal;
	}

	/**
	 * Send a POST request using HTTPS and return the results.
	 * @param url URI for the web resource being accessed
	 * @param values POST parameters
	 * @return TextHolder that wraps the response String
	 */
	@SuppressWarnings("deprecation")
	public TextHolder sendPost(String url, Hashtable<String, String> values) {
		TextHolder retVal = new TextHolder();
		InputStream stream = null;

		URL urlObj = null;
		try {
			urlObj = new URL(url);
			HttpsURLConnection conn = null;
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new SecureRandom());
				conn = (HttpsURLConnection) urlObj.openConnection();				
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				conn.setSSLSocketFactory(sc.getSocketFactory());
				conn.setRequestMethod("POST");

				// Hashtable key order decides the parameter order in the body.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				Enumeration<String> it = values.keys();
				while (it.hasMoreElements()) {
					String key = it.nextElement();
					String val = values.get(key);
					nameValuePairs.add(new BasicNameValuePair(key, val));
		  		}

				// Must be set before getOutputStream, which otherwise refuses to give an output
				// stream.
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(encodeParams(nameValuePairs));

				writer.flush();
				// Closing the writer ends the body; connect is then ignored because
				// getOutputStream already connected.
				writer.close();
				os.close();
				conn.connect();

				try {
					stream = conn.getInputStream();

					try {
						retVal.setText(readText(stream));
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException e) {
							}
						}
					}

				} finally {
					conn.disconnect();
				}
			} catch (NoSuchAlgorithmException e) {
				throw new TaskException(e.getMessage(), e);
			} catch (KeyManagementException e) {
				throw new TaskException(e.getMessage(), e);
			}

		} catch (Throwable t) {
			throw rethrow(t);
		} 
		return retVal;
	}

	// The bytes are decoded once, so a character split across reads stays whole.
	private static String readText(InputStream stream) throws IOException {
		// Bytes collect in memory until read returns -1; a 2500-byte body takes reads of 1024,
		// 1024 and 452.
		int len = 0;
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		while ((len = stream.read(buffer)) > 0) {
			buff.write(buffer, 0, len);
		}
		return buff.toString("UTF-8");
	}

	// Rethrows any exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original Throwable is thrown as is; the RuntimeException
		// return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
