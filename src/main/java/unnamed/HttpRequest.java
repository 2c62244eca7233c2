/*
 * Runs one HTTP request at a time through an HttpFetcher, following redirects and carrying cookies
 * and a Referer from one request to the next. getInstance cancels the previous request and hands
 * out a fresh one. The caller then calls setRequest, optionally setRange, then execute, and
 * afterwards reads result and the response through getValue, getHeader and getContentLength.
 * execute sets result to 100 on a final response; 300 on a failed or empty request or too many
 * redirects; 400 when it sees cancellation after the headers are built or after the fetch; and 500
 * on a redirect without a location. connectWithRetry separately probes connectivity.
 */
package unnamed;

import java.util.Hashtable;

public final class HttpRequest {

	/**
	 * Makes at most two connectivity checks with a 500 ms pause between them, and returns true on
	 * the first success.
	 */
	public static boolean connectWithRetry() {
		int retries = 0;
		do {
			if(Application.a.isWtk) HttpFetcher.hostMode = -1;
			HttpFetcher conn = new HttpFetcher();
			if(conn.checkConnectivity()) return true;
			retries += 1;
			if(retries < 2) {
				try {
                    Thread.sleep(500L);
                } catch (Exception e) {}
			}
		} while(retries < 2);
		return false;
	}

	private static HttpRequest instance = null;
	
	private HttpFetcher connection;
	public String url;                       // 原始地址
	private String requestUrl;               // url as requested (see UrlUtil.toRequestUrl)
	private int requestType;
	private byte[] body;
	private boolean isXml;
	private boolean cancelled;
	/**
	 * -1 in both range fields means no Range header is sent.
	 */
	private long rangeStart = -1;
	private long rangeEnd = -1;
	
	/**
	 * Static, so each new instance sends the URL of the last fetched request as its Referer.
	 */
	private static String lastReferer; // 上一请求URL地址
	
	public int result;

	private HttpRequest() {
		super();
	}

	public static HttpRequest getInstance() {
		// Cancelling the earlier instance sets its own cancelled flag and its connection's, so
		// that instance's execute loop stops at its next check.
		if(instance != null) instance.cancel();
		instance = new HttpRequest();
		return instance;
	}

	public final void setRequest(String req, int type, byte[] postData, boolean isxml) {
	    url = req;                    // URL地址
	    // requestUrl is the form sent to the fetcher. url keeps the form used to resolve redirect
	    // locations and to serve as the next Referer.
	    requestUrl = UrlUtil.toRequestUrl(url);
	    requestType = type;           // 请求类型
	    body = postData;              // Post参数列表
	    isXml = isxml;
	}

	public final void setRange(long start, long length) {
	    rangeStart = start;
	    if (length >= 0) {
	        // The end is inclusive: start 100 with length 50 gives rangeEnd 149. A negative length
	        // leaves the end open.
	        rangeEnd = start + length - 1;
	        return;
	    }
	    rangeEnd = -1;
	}
	
	public final void cancel() {
	    // Only sets flags. execute checks its flag between steps, and the connection gets the same
	    // flag.
	    cancelled = true;
	    if (connection != null) {
	        connection.cancelled = true;
	    }
	}

	public final void stop() {
		if (connection != null) {
			connection.closeConnection();
		}
	}

	public final void execute() {
		int redirects = 0;
		// Each pass builds a new connection and header table. A redirect loops back with the
		// resolved URL; every other outcome leaves the loop or the method.
		while(true) {
		    if(cancelled) break;
			if(requestUrl == null || requestUrl.length() < 1) {
				result = 300;
				break;
			}

			connection = new HttpFetcher();
            if(cancelled) break;
			Hashtable headers = new Hashtable();
			// 处理Accept字段
			if (HttpFetcher.hostMode == 1) {
				headers.put("Accept",
						"application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6");
			} else {
				headers.put("Accept",
						"application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*");
			}
			headers.put("Accept-Encoding", "gzip"); // 支持gzip
			headers.put("Connection", "close");
			String ua = null;
			if(Application.a.isWtk) {
				headers.put("User-Agent", "Opera/9.64 (Windows NT 5.1; U; Edition IBIS; zh-cn) Presto/2.1.1");
			} else {
				ua = Application.a.platformCopy;
				if(ua == null) ua = "";
				// When flagAq is set, userAgentString is appended to the platform string.
				headers.put("User-Agent", Application.a.flagAq ? ua + Application.a.userAgentString : ua);
			}
			if (lastReferer != null) {
				headers.put("Referer", lastReferer);
			}
			if (requestType == 200) {                          // 处理Content_type字段
				headers.put("Content-Type", isXml ? "text/xml"
						: "application/x-www-form-urlencoded");
			}
			// Example: rangeStart 100 and rangeEnd 149 give "bytes=100-149". A start of 0 or -1
			// with end 149 gives "bytes=0-149". Start 100 with no end gives "bytes=100-".
			if(rangeStart >= 0 || rangeEnd >= 0) {
			    String v1 = "0";
			    String v2 = "-";
			    if(rangeStart > 0) v1 = new StringBuffer().append(rangeStart).toString(); // 从文件的哪个字节开始读起
			    if(rangeEnd >= 0) v2 += rangeEnd;
			    headers.put("Range", new StringBuffer("bytes=").append(v1).append(v2).toString());
			}
			// domain and uri go into the same header table, so applyCookies can match stored
			// cookies against them.
			String[] domainAndUri = UrlUtil.splitDomainAndUri(requestUrl);
			if (domainAndUri != null && domainAndUri[0] != null
					&& domainAndUri[1] != null) {
				headers.put("domain", domainAndUri[0]);        // 添加domain字段
				headers.put("uri", domainAndUri[1]);           // 添加uri字段
				CookieJar.getInstance().applyCookies(headers); // 添加"Cookie"字段
			}
			connection.setRequestHeaders(headers);                 // Set headers for this request
			if(cancelled) {
			    result = 400;
			    break;
			}
						
			// Fetch the document
			connection.fetch(requestUrl, body, requestType);
			// Set before the outcome is checked, so even a failed fetch becomes the next Referer.
			lastReferer = url;
			if(cancelled) {
			    result = 400;
                break;
            }
			// Any failure status ends the loop with result 300, whatever the response code.
			if(connection.status == HttpFetcher.STATUS_FAILURE) {
			    result = 300;
				if (connection.responseCode >= 400
						&& connection.responseCode < 500) {
					String message = new StringBuffer("请求错误(响应码:")
							.append(connection.responseCode).append(").")
							.toString();
				} else if (connection.responseCode >= 500) {
					String message = new StringBuffer("服务器错误(响应码:")
							.append(connection.responseCode).append(").")
							.toString();
				} else {
					String message = new StringBuffer("未知类型的网络错误(响应码:")
							.append(connection.responseCode).append(").")
							.toString();
				}
				break;
			}
			
			// Cookies are stored under the domain and uri the connection reports in its response
			// headers.
			String domain = (String) connection.responseHeaders.get("domain");
			String uri = (String) connection.responseHeaders.get("uri");
			CookieJar.getInstance().addCookies(domain, uri,
					connection.cookies);
			switch (connection.status) {
			case HttpFetcher.STATUS_REDIRECTED:
				if (connection.responseHeaders.get("location") == null) {
				    result = 500;
				    return;
				}
				// redirects counts the hops already followed, so five redirects are followed and a
				// sixth ends with 300.
				if (redirects > 4) {
				    result = 300;
                    return;
                }
				redirects++;
				url = UrlUtil.resolveUrl(url, (String) connection.responseHeaders.get("location"));
				requestUrl = UrlUtil.toRequestUrl(url);
				connection.closeConnection();
	            connection = null;
				// A followed redirect drops the body and switches the type to 100, so the original
				// body is not sent again.
				requestType = 100;
				body = null;
				break;
			default:
				result = 100;
				return;
			}
		}
	}

	/**
	 * 根据传入的请求属性获取对应的属性值
	 * @param name 请求属性
	 * @return 属性值,未建立连接时返回null
	 */
	public final Object getValue(String name) {
		if (connection == null) {
			return null;
		}
		return connection.readBody(name);
	}

	public final boolean isDecoded() {
		return connection.decoded;
	}
	
	/**
	 * 根据传入的请求属性从响应头获取对应的属性值
	 * 
	 * @param name 请求属性
	 * @return 响应头中对应的值,不存在时返回null
	 */
	public final String getHeader(String name) {
		if (connection != null && connection.responseHeaders != null &&
				connection.responseHeaders.get(name) != null) {
			return (String) connection.responseHeaders.get(name);
		} else {
			return null;
		}
	}

	/**
	 * 获取响应内容的总长度
	 * 
	 * @return long 内容长度,无法获取时为0
	 */
	public final long getContentLength() {
		// Returns 0 when there is no connection or no response code, for codes other than 200 and
		// 206, or when a 206 total is unknown.
		if (connection == null || 
				connection.responseHeaders.get("response-code") == null) {
			return 0;
		}
		long len = 0;
		if (connection.responseHeaders.get("response-code").
				equals("206")
				&& connection.responseHeaders.get("content-range") != null) {
			String cr = (String) connection.responseHeaders.
					get("content-range");
			int begin = cr.indexOf('/');
			// "*" marks an unknown total.
			if (begin < 0 || cr.indexOf('*', begin) > 0) {
				return 0;
			}
			cr = cr.substring(begin + 1);
			len = Long.parseLong(UrlUtil.trimValue(cr));
		} else if (connection.responseHeaders.get("response-code").equals("200") && 
				connection.responseHeaders.get("content-length") != null) {
			len = Long.parseLong((String) connection.responseHeaders.get("content-length"));
		}
		return len;
	}
}
