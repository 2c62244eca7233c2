/*
 * Performs HTTP GET or POST requests over MIDP connections, either through the WAP gateway or
 * straight to the host, as chosen by the static hostMode that all instances share. fetch retries
 * sendRequest, which opens the connection, sets headers, writes any body and calls readResponse to
 * fill responseCode, responseHeaders, cookies and status. After a STATUS_DONE fetch the connection
 * stays open, so the caller then calls readBody, which closes it. checkConnectivity runs this same
 * object as a thread, whose run method probes a fixed portal host in the current mode and switches
 * hostMode between 0 and 1 until a probe answers. The cancelled flag is checked between steps, and
 * each step ends early when it is set.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

final class HttpFetcher implements Runnable {
	/**
	 * fetch calls sendRequest at most this many times for one URL.
	 */
	static final int MAX_RETRY_COUNT = 3;
	/**
	 * Pause after an attempt that did not end in STATUS_DONE; skipped after success, a redirect or
	 * cancellation.
	 */
	static final int RETRY_WAIT_MILLIS = 500;
	// 0: through the WAP gateway proxy, 1: direct to the host; negative while probing
	static int hostMode = 0;
	// The WAP gateway as host[:port]: system property wap.gateway, read once, else 10.0.0.172.
	static final String GATEWAY = System.getProperty("wap.gateway") == null ? "10.0.0.172"
			: System.getProperty("wap.gateway");
	static final int STATUS_FAILURE = -1;
	static final int STATUS_READY = 0;
	static final int STATUS_DONE = 1;
	/**
	 * Set for response codes 201, 301 and 302; a 307 passes the code check but then goes on as
	 * normal content.
	 */
	static final int STATUS_REDIRECTED = 2;
	int status;
	/**
	 * When set, fetch and the request steps return at their next check, and readBody stops reading
	 * and returns null.
	 */
	boolean cancelled;
	private String contentKind;
	private Hashtable requestHeaders;
	/**
	 * Holds one entry per Set-Cookie header in arrival order, growing by one slot each time; it is
	 * null when no cookie was sent.
	 */
	String[] cookies;
	private OutputStream outputStream;
	private InputStream inputStream;
	private HttpConnection connection;
	int responseCode;
	/**
	 * Holds header names in lower case, plus extra entries: domain, uri, response-code,
	 * response-message, charset and response-type.
	 */
	Hashtable responseHeaders;
	/**
	 * Set to true only when gzip inflation in readBody succeeds; fetch does not clear it.
	 */
	boolean decoded;
	/**
	 * 0 means waiting, 1 means the probe connected and -1 means it failed. It is volatile because
	 * the probe thread writes it while checkConnectivity polls it.
	 */
	private volatile int probeResult;

	final void setRequestHeaders(Hashtable headers) {
		this.requestHeaders = headers;
	}

	/**
	 * Per-attempt state is reset before each try. For example, if attempts one and two fail and
	 * the third succeeds, the loop sleeps twice, about one second in total, and returns with
	 * STATUS_DONE and the connection left open for readBody.
	 */
	final void fetch(String url, byte[] postData, int method) {
		if (this.cancelled) {
			return;
		}
		if (url == null || url.length() == 0) {
			return;
		}
		var retry = 0;
		while (retry < MAX_RETRY_COUNT) {
			this.responseHeaders = new Hashtable();
			this.responseCode = 0;
			this.cookies = null;
			this.contentKind = null;
			this.status = STATUS_READY;
			retry++;
			this.sendRequest(url, postData, method);
			if (this.status == STATUS_DONE || this.status == STATUS_REDIRECTED || this.cancelled) {
				break;
			}
			// Each retry closes the previous connection and its streams first, so the next attempt
			// opens a fresh one.
			this.closeConnection();
			try {
				Thread.sleep(RETRY_WAIT_MILLIS);
			} catch (InterruptedException _ex) {
			}
		}
		// The connection is kept only when the response is content ready for readBody; redirects,
		// failures and cancellations release it here.
		if (this.cancelled || this.status != STATUS_DONE) {
			this.closeConnection();
		}
	}

	private void sendRequest(String url, byte[] postData, int method) {
		if (this.cancelled) {
			return;
		}
		if (this.requestHeaders == null) {
			this.requestHeaders = new Hashtable();
		}
		// When both domain and uri are already in the header table, the url argument is not parsed
		// again.
		if (this.requestHeaders.get("domain") == null || this.requestHeaders.get("uri") == null) {
			String[] urlParts = UrlUtil.splitDomainAndUri(url);
			// An unsplittable URL returns with status still STATUS_READY, which fetch treats as a
			// failed attempt, so it pauses and tries again.
			if (urlParts == null || urlParts[0] == null || urlParts[1] == null) {
				return;
			}
			this.requestHeaders.put("domain", urlParts[0]);
			this.requestHeaders.put("uri", urlParts[1]);
		}
		try {
			// Mode 0 opens the gateway address followed by the path, and mode 1 opens the domain
			// followed by the path; any other value opens no new connection.
			switch (hostMode) {
				case 0:
					this.connection = (HttpConnection) Connector
							.open(new StringBuffer("http://").append(GATEWAY)
									.append(this.requestHeaders.get("uri")).toString());
					break;

				case 1:
					this.connection = (HttpConnection) Connector
							.open(new StringBuffer("http://")
									.append(this.requestHeaders.get("domain")).append(this.requestHeaders.get("uri"))
									.toString());
					break;

				default:
					break;
			}
		} catch (Exception _ex) {
			this.status = STATUS_FAILURE;
			return;
		}
		if (this.cancelled) {
			return;
		}
		try {
			// Method code 100 means GET, and any other value sends POST with Content-Length taken
			// from the body size.
			if (method == 100) {
				this.connection.setRequestMethod("GET");
				this.requestHeaders.put("Content-Length", "0");
			} else {
				this.connection.setRequestMethod("POST");
				if (postData == null || postData.length < 1) {
					this.requestHeaders.put("Content-Length", "0");
				} else {
					this.requestHeaders.put("Content-Length", new StringBuffer().append(postData.length).toString());
				}
			}
		} catch (Exception _ex) {
			this.status = STATUS_FAILURE;
			return;
		}

		// Through the gateway, the real host goes in X-Online-Host; direct requests use the
		// standard Host header.
		if (hostMode == 0) {
			this.requestHeaders.put("X-Online-Host", this.requestHeaders.get("domain").toString());
		} else {
			this.requestHeaders.put("Host", this.requestHeaders.get("domain").toString());
		}
		var headerKeys = this.requestHeaders.keys();
		try {
			while (headerKeys.hasMoreElements()) {
				var headerKey = headerKeys.nextElement();
				// domain and uri are used only to build the URL and are not sent as headers; a
				// Method key is skipped as well.
				if (!headerKey.equals("Method") && !headerKey.equals("domain")
						&& !headerKey.equals("uri")) {
					this.connection.setRequestProperty(headerKey.toString(),
							this.requestHeaders.get(headerKey).toString());
				}
			}
		} catch (Exception _ex) {
			this.status = STATUS_FAILURE;
			return;
		}
		// A body is written only when the method code is 200.
		if (method == 200 && postData != null && postData.length > 0) {
			try {
				this.outputStream = ((OutputConnection) this.connection)
						.openOutputStream();
				this.outputStream.write(postData);
			} catch (Exception _ex) {
				this.status = STATUS_FAILURE;
				return;
			}
			Application.a.elapsedTime += postData.length;
		}
		if (this.cancelled) {
			return;
		}
		// These counters are raised by a flat 1024 around each response, whatever its size.
		Application.a.elapsedTime += 1024L;
		this.readResponse();
		Application.a.lastUpdateTime += 1024L;
		if (this.cancelled || this.status == STATUS_FAILURE || this.status == STATUS_REDIRECTED) {
			return;
		}
		this.status = STATUS_DONE;
	}

	private void readResponse() {
		String responseMessage = null;
		try {
			this.responseCode = this.connection.getResponseCode();
			responseMessage = this.connection.getResponseMessage();
		} catch (Exception _ex) {
			this.status = STATUS_FAILURE;
			return;
		}
		if (this.cancelled) {
			return;
		}
		this.responseHeaders.put("domain", this.requestHeaders.get("domain"));
		this.responseHeaders.put("uri", this.requestHeaders.get("uri"));
		this.responseHeaders.put("response-code", new StringBuffer(String.valueOf(this.responseCode)).toString());
		this.responseHeaders.put("response-message", responseMessage);
		// Only codes 200, 201, 206, 301, 302 and 307 are accepted; any other code is a failure.
		if (this.responseCode != 200 && this.responseCode != 206 && this.responseCode != 201 && this.responseCode != 301
				&& this.responseCode != 302 && this.responseCode != 307) {
			this.status = STATUS_FAILURE;
			return;
		}
		var headerIndex = 0;
		String key = null;
		String headerValue = null;
		while (true) {
			try {
				// Headers are read by index until the key comes back null. A header that appears
				// again under the same name overwrites the earlier value, except Set-Cookie, which
				// goes into cookies.
				if ((key = this.connection.getHeaderFieldKey(headerIndex)) == null) {
					break;
				}
				headerValue = this.connection.getHeaderField(headerIndex);
			} catch (Exception _ex) {
				this.status = STATUS_FAILURE;
				return;
			}
			var keyLower = key.toLowerCase();
			var value = UrlUtil.decodeHeaderValue(headerValue);
			if (keyLower.equals("set-cookie")) {
				if (this.cookies == null) {
					this.cookies = new String[1];
				} else {
					var cookieArray = new String[this.cookies.length + 1];
					System.arraycopy(this.cookies, 0, cookieArray, 0, this.cookies.length);
					this.cookies = cookieArray;
				}
				this.cookies[this.cookies.length - 1] = value;
			} else {
				this.responseHeaders.put(keyLower, value);
			}
			headerIndex++;
			if (this.cancelled) {
				return;
			}
		}
		if (this.cancelled) {
			return;
		}
		if (this.responseCode == 201 || this.responseCode == 301 || this.responseCode == 302) {
			this.status = STATUS_REDIRECTED;
			return;
		}
		// Without this placeholder the lower-casing below would fail on a missing Content-Type,
		// and the response is then classed as UTF-8 with kind nothing.
		if (this.responseHeaders.get("content-type") == null) {
			this.responseHeaders.put("content-type", "nothing");
		}
		if (this.cancelled) {
			return;
		}
		var contentType = ((String) this.responseHeaders.get("content-type")).toLowerCase();
		// Matching is by substring. For example, "text/html; charset=GB2312" gives charset GB2312
		// and kind html.
		if (contentType.indexOf("gb2312") >= 0) {
			this.responseHeaders.put("charset", "GB2312");
		} else if (contentType.indexOf("iso-8859-1") >= 0) {
			this.responseHeaders.put("charset", "ISO-8859-1");
		} else {
			this.responseHeaders.put("charset", "UTF-8");
		}
		// The first matching branch wins, so a type that contains "image" anywhere counts as an
		// image before the later checks run.
		if (contentType.indexOf("image") >= 0) {
			this.contentKind = "image";
		} else if (contentType.indexOf("audio") >= 0) {
			this.contentKind = "music";
		} else if (contentType.indexOf("text/vnd.wap.wml") >= 0 || contentType.indexOf("application/xhtml+xml") >= 0
				|| contentType.indexOf("application/vnd.wap.xhtml+xml") >= 0) {
			this.contentKind = "format";
		} else if (contentType.indexOf("application/octet-stream") >= 0) {
			this.contentKind = "app";
		} else if (contentType.indexOf("text/html") >= 0) {
			this.contentKind = "html";
		} else {
			this.contentKind = "nothing";
		}
		this.responseHeaders.put("response-type", this.contentKind);
		this.status = STATUS_DONE;
	}

	/**
	 * The mode "stream" returns the open input stream, and the caller must later call
	 * closeConnection. Any other mode reads to end of stream into a buffer that grows by 1024. For
	 * example, a 2500-byte body grows the buffer from 1024 to 2048 to 3072 and returns a copy of
	 * exactly 2500 bytes.
	 */
	final Object readBody(String responseMode) {
		var readBytesCount = 0;
		try {
			this.inputStream = ((InputConnection) this.connection)
					.openInputStream();
		} catch (Exception _ex) {
			this.closeConnection();
			return null;
		}
		if (responseMode.equals("stream")) {
			return this.inputStream;
		}
		var buffer = new byte[1024];
		var bytesRead = 0;
		while (!this.cancelled) {
			try {
				bytesRead = this.inputStream.read(buffer, readBytesCount, buffer.length - readBytesCount);
			} catch (Exception _ex) {
				this.closeConnection();
				return null;
			}
			if (bytesRead < 0) {
				break;
			}
			readBytesCount += bytesRead;
			Application.a.lastUpdateTime += bytesRead;
			// Growing as soon as the buffer is full keeps the next read length above zero, so the
			// loop keeps reading until end of stream.
			if (readBytesCount >= buffer.length) {
				var newBuffer = new byte[buffer.length + 1024];
				System.arraycopy(buffer, 0, newBuffer, 0, readBytesCount);
				buffer = newBuffer;
			}
		}
		this.closeConnection();
		// An empty body or a cancellation gives null, and by this point the connection is already
		// closed.
		if (this.cancelled || readBytesCount <= 0) {
			return null;
		}
		var result = new byte[readBytesCount];
		System.arraycopy(buffer, 0, result, 0, readBytesCount);
		if (this.cancelled) {
			return null;
		}
		// Any Content-Encoding value leads to a gzip inflate. If inflation throws, the raw bytes
		// are returned and decoded is left unchanged.
		if (this.responseHeaders.get("content-encoding") != null) {
			try {
				result = GzipInflater.inflate(result);
				this.decoded = true;
			} catch (Exception _ex) {
			}
		}
		return result;
	}

	/**
	 * Each resource is closed, close errors are ignored and the field is set to null, so repeated
	 * calls do nothing more.
	 */
	final void closeConnection() {
		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (Exception _ex) {
			}
			this.outputStream = null;
		}
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (Exception _ex) {
			}
			this.inputStream = null;
		}
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (Exception _ex) {
			}
			this.connection = null;
		}
	}

	/**
	 * Each round starts a probe thread and polls every 200 ms for up to 15 s. For example,
	 * starting at mode 0, a failure moves to mode 1; a second failure resets the mode to 0 and
	 * returns false. A success returns true and leaves hostMode on the mode that worked, and a
	 * negative mode is first reset to 0.
	 */
	final boolean checkConnectivity() {
		do {
			// Reset so this probe's poll loop waits, after an earlier call or probe.
			this.probeResult = 0;
			var startTime = System.currentTimeMillis();
			new Thread(this).start();
			while (this.probeResult == 0 && System.currentTimeMillis() - startTime < 15000L) {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException _ex) {
				}
			}
			if (this.probeResult >= 1) {
				break;
			}
			if (hostMode < 0) {
				hostMode = 0;
				continue;
			}
			if (hostMode < 1) {
				hostMode++;
			} else {
				hostMode = 0;
				return false;
			}
		} while (true);
		// A probe that succeeded while hostMode was negative leaves its absolute value.
		if (hostMode < 0) {
			hostMode = -hostMode;
		}
		return true;
	}

	/**
	 * Any HTTP response at all counts as success, and only an exception counts as failure. The
	 * result is stored only if hostMode has not changed since the probe started, so a late thread
	 * from a timed-out round cannot answer for the current one.
	 */
	public final void run() {
		var capturedHostMode = hostMode;
		var resolvedMode = hostMode;
		if (resolvedMode < 0) {
			resolvedMode = -resolvedMode;
		}
		HttpConnection checkConnection = null;
		try {
			checkConnection = (HttpConnection) Connector
					.open(new StringBuffer("http://").append(resolvedMode == 0 ? GATEWAY : "wap.portal.example")
							.append("/").toString());
			checkConnection.setRequestMethod("GET");
			if (resolvedMode == 0) {
				checkConnection.setRequestProperty("X-Online-Host", "wap.portal.example");
			} else {
				checkConnection.setRequestProperty("Host", "wap.portal.example");
			}
			checkConnection.setRequestProperty("User-Agent", Application.a.platform);
			checkConnection.getResponseCode();
			if (capturedHostMode == hostMode) {
				this.probeResult = 1;
			}
		} catch (Exception _ex) {
			if (capturedHostMode == hostMode) {
				this.probeResult = -1;
			}
		} finally {
			if (checkConnection != null) {
				try {
					checkConnection.close();
				} catch (Exception _ex) {
				}
			}
		}
	}
}
