/*
 * Keeps one shared list of cookies: addCookies parses Set-Cookie header strings for a request's
 * domain and path, fills in a default domain and path, drops expired or foreign-domain cookies and
 * merges by domain, path and name, and applyCookies later writes the matching, unexpired ones into
 * a request's header table as a Cookie header. Parsing runs through a small character scanner
 * whose array and position are instance fields, so only one parse may run at a time on the single
 * instance. An expiry time of 0 means no expiry was parsed, and such a cookie is kept until
 * replaced.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Stores cookies received in Set-Cookie headers and adds the matching ones to the headers of new requests.
 */
public final class CookieJar {

    private static CookieJar instance;

	/**
	 * Stored Cookie objects; a domain, path and name triple appears at most once because
	 * addCookies merges into an existing entry instead of adding a duplicate.
	 */
	private Vector cookies = new Vector();
	private char[] chars;
	/**
	 * Index of the next unread character in chars; peek treats any index past the end as end of
	 * input (-1).
	 */
	private int position;

	/**
	 * Creates the jar on the first call and returns that same one afterwards, so every caller
	 * shares one cookie list.
	 */
	public static CookieJar getInstance() {
		if (instance == null) {
			instance = new CookieJar();
		}
		return instance;
	}

	private CookieJar() {}

	/**
	 * The default path is the request path cut before its last slash, e.g. "/shop/cart.html" gives
	 * "/shop".
	 */
	final void addCookies(final String domain, String path, final String[] cookies) {

		if (cookies == null) {
			return;
		}
		if (path == null) {
			// A missing path becomes "/", which gives an empty default path, and every URI starts
			// with "", so such cookies match any request path.
			path = "/";
		}
		final String defaultPath = path.substring(0, path.lastIndexOf('/'));
		for (int g = 0; g < cookies.length; g++) {
			if (cookies[g] == null) {
				continue;
			}
			final Cookie[] parsed = this.parseCookies(cookies[g]);
			if (parsed == null) {
				continue;
			}
			for (int i = 0; i < parsed.length; i++) {
				// A header item without a name before its '=' leaves name null and is dropped
				// here.
				if (parsed[i].name == null) {
					continue;
				}
				// With no Domain attribute the cookie belongs to the request domain; with one, the
				// request domain must be that domain or a subdomain of it, or the cookie is
				// ignored.
				if (parsed[i].domain == null) {
					parsed[i].domain = domain;
				} else if (domain == null || !domainMatches(domain, parsed[i].domain)) {
					continue;
				}
				if (parsed[i].path == null) {
					parsed[i].path = defaultPath;
				}
				// Cookies whose parsed expiry has already passed are not stored; expiryTime 0
				// means no expiry was parsed.
				if (parsed[i].expiryTime != 0 && parsed[i].expiryTime <= System.currentTimeMillis()) {
					continue;
				}
				boolean merged = false;
				// Same domain, path and name updates the stored value and expiry in place, keeping
				// the cookie's position in the list.
				for (int j = 0; j < this.cookies.size(); j++) {
					final Cookie stored = (Cookie) this.cookies.elementAt(j);
					if (stored.domain.equals(parsed[i].domain) && stored.path.equals(parsed[i].path)
							&& stored.name.equals(parsed[i].name)) {
						merged = true;
						stored.value = parsed[i].value;
						stored.expires = parsed[i].expires;
						stored.expiryTime = parsed[i].expiryTime;
						break;
					}
				}
				if (!merged) {
					this.cookies.addElement(parsed[i]);
				}
			}
		}
	}

	/**
	 * Reads the "domain" and "uri" entries of headers; the table is changed only if at least one
	 * cookie or the ACCOUNT entry applies.
	 */
	final void applyCookies(final Hashtable headers) {

		final String domain = (String) headers.get("domain");
		final String path = (String) headers.get("uri");
		if (domain == null || path == null) {
			return;
		}
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < this.cookies.size(); i++) {
			final Cookie c = (Cookie) this.cookies.elementAt(i);
			if (c.expiryTime != 0 && System.currentTimeMillis() > c.expiryTime) {
				this.cookies.removeElementAt(i);
				// Step back so the element that shifted into slot i after the removal is not
				// skipped.
				--i;
			} else if (c.domain != null && c.path != null && c.name != null && domainMatches(domain, c.domain)
					&& path.startsWith(c.path)) {
				// A cookie applies when the request host is its domain or a subdomain and the
				// request URI starts with its path; each is written as "name=value; ".
				sb.append(c.name);
				sb.append("=");
				sb.append(c.value);
				sb.append("; ");
			}
		}
		// The account value is also sent as a cookie to the host of the current login URL.
		final String loginToken = Application.a.buildLoginToken();
		String loginHost;

		if (Application.a.loginUrls == null || Application.a.loginUrls.length < 1) {
			loginHost = null;
		} else {
			// The first element of the split login URL at the current index is matched against the
			// request domain, like a cookie domain.
			final String loginUrlParsed[] = UrlUtil.splitDomainAndUri(
					Application.a.loginUrls[Application.a.index]);
			loginHost = (loginUrlParsed == null) ? null : loginUrlParsed[0];
		}

		if (loginToken != null && loginHost != null && domainMatches(domain, loginHost)) {
			sb.append("ACCOUNT=");
			sb.append(loginToken);
			sb.append("; ");
		}

		// Every entry ends in "; ", so a non-empty buffer always has those two characters to clip,
		// e.g. "a=1; b=2; " becomes "a=1; b=2".
		if (sb.length() > 1) {

			// Clip off the trailing space and ; from the last entry.
			sb.deleteCharAt(sb.length() - 1);
			sb.deleteCharAt(sb.length() - 1);
			headers.put("Cookie", sb.toString());
			headers.put("Cookie2", "$Version=1");
		}
	}

	private static boolean domainMatches(final String host, final String cookieDomain) {

		final String h = host.toLowerCase();
		String d = cookieDomain.toLowerCase();
		if (d.startsWith(".")) {
			d = d.substring(1);
		}
		if (d.length() == 0) {
			return false;
		}
		return h.equals(d) || h.endsWith("." + d);
	}

	private int peek() {

		if (this.position > this.chars.length - 1) {
			return -1;
		}
		return this.chars[this.position];
	}

	/**
	 * Returns the current character and advances with no bounds check, so callers peek first.
	 */
	private char next() {

		return this.chars[this.position++];
	}

	/**
	 * Splits one header value into cookies separated by commas outside expires dates; each starts
	 * with name=value, then ';'-separated attributes. Returns null only when the string holds
	 * nothing but whitespace.
	 */
	private Cookie[] parseCookies(final String cookie) {

		this.chars = cookie.toCharArray();
		this.position = 0;
		Cookie[] parsed = null;
		Loop:
		while (this.peek() >= 0) {
			this.skipWhitespace();
			if (this.peek() < 0) {
				break Loop;
			}
			if (this.peek() == ',') {
				this.position++;
			}
			this.skipWhitespace();

			final Cookie curr = new Cookie();
			String attr = this.readToken();

			final int indexEq;

			// An '=' at index 0, or none at all, leaves name and value null.
			if ((indexEq = attr.indexOf('=')) > 0) {

				curr.name = attr.substring(0, indexEq);
				curr.value = attr.substring(indexEq + 1);
			}
			while (true) {
				this.skipWhitespace();
				// Attributes are told apart by their first letter only: P for path, D for domain,
				// E for expires; any other attribute is skipped up to the next ';'.
				switch (this.peek()) {
					case ',':
					case -1:
						// A comma or end of input closes the current cookie; the array grows by
						// one slot per cookie.
						if (parsed == null) {
							parsed = new Cookie[1];
						} else {
							final Cookie[] grown = new Cookie[parsed.length + 1];
							System.arraycopy(parsed, 0, grown, 0, parsed.length);
							parsed = grown;
						}
						parsed[parsed.length - 1] = curr;
						continue Loop;
					case 'P':
					case 'p':
						this.skipToValue();
						// An empty value is ignored, leaving the default that addCookies fills in.
						if ((attr = this.readToken()) != null && !attr.equals("")) {
							curr.path = UrlUtil.decodeValue(attr);
						}
						break;
					case 'D':
					case 'd':
						this.skipToValue();
						if ((attr = this.readToken()) != null && !attr.equals("")) {
							curr.domain = UrlUtil.decodeValue(attr);
						}
						break;
					case 'E':
					case 'e':
						this.skipToValue();
						attr = this.readToken();
						// The comma after the weekday is part of the date; one after a whole date starts
						// the next cookie.
						if (this.peek() == ',' && attr.indexOf(' ') < 0) {
							this.position++;
							attr += ',' + this.readToken();
						}
						curr.expires = UrlUtil.decodeValue(attr);
						break;
					default:
						// Other attributes, such as Secure or Max-Age, are skipped; a ';' is
						// consumed, but a ',' is left for the cookie-ending case.
						while (this.peek() != ';' && this.peek() != ',' && this.peek() >= 0) {
							this.position++;
						}
						if (this.peek() == ';') {
							this.position++;
						}
						continue;
				}
			}
		}
		// The header scan is done; the same fields are reused below to scan each expires string.
		this.chars = null;
		this.position = 0;
		if (parsed != null) {
			for (int i = 0; i < parsed.length; i++) {
				if (parsed[i].expires == null) {
					continue;
				}
				// Any malformed date throws somewhere below and is caught, leaving that cookie's
				// expiryTime at 0, so it is treated as having no expiry.
				try {
					final Cookie curr = parsed[i];

					// Parses a GMT date of the form "Wdy, DD-Mon-YYYY HH:MM:SS" into the expiry time.
					if (parsed[i].expires != null) {
						this.chars = parsed[i].expires.toCharArray();
						this.position = 0;
						// Skip the weekday and its comma, then read the day number up to the '-'
						// or space.
						while (this.peek() >= 0 && this.peek() != ',') {
							this.position++;
						}
						this.position++;
						this.skipWhitespace();
						final StringBuffer sb = new StringBuffer();
						while (this.peek() > 32 && this.peek() < 127 && this.peek() != '-') {
							sb.append(this.next());
						}
						final int day = Integer.parseInt(sb.toString());
						while ((this.peek() >= 0 && this.peek() <= 32) || this.peek() >= 127 || this.peek() == '-') {
							this.position++;
						}
						int month = 0;
						// The month is read from as few letters as tell it apart, and Calendar
						// months count from 0: "Jul" steps past 'J' and 'u', sees 'l' and gives 6,
						// and "May" steps two letters to see 'y' and gives 4.
						switch (this.peek()) {
							case 'J':
							case 'j':
								this.position++;
								if (this.peek() == 'a' || this.peek() == 'A') {
									month = 0;
								} else {
									this.position++;
									if (this.peek() == 'l' || this.peek() == 'L') {
										month = 6;
									} else {
										month = 5;
									}
								}
								break;
							case 'F':
							case 'f':
								month = 1;
								break;
							case 'M':
							case 'm':
								this.position += 2;
								if (this.peek() == 'y' || this.peek() == 'Y') {
									month = 4;
								} else {
									month = 2;
								}
								break;
							case 'A':
							case 'a':
								this.position++;
								if (this.peek() == 'p' || this.peek() == 'P') {
									month = 3;
								} else {
									month = 7;
								}
								break;
							case 'S':
							case 's':
								month = 8;
								break;
							case 'O':
							case 'o':
								month = 9;
								break;
							case 'N':
							case 'n':
								month = 10;
								break;
							case 'D':
							case 'd':
								month = 11;
								break;
						}
						// Skip the rest of the month name and the separator before the year.
						while (this.peek() > 32 && this.peek() < 127 && this.peek() != '-') {
							this.position++;
						}
						while ((this.peek() >= 0 && this.peek() <= 32) || this.peek() >= 127 || this.peek() == '-') {
							this.position++;
						}
						sb.setLength(0);
						while (this.peek() != '-' && this.peek() > 32 && this.peek() < 127) {
							sb.append(this.next());
						}
						final int year = Integer.parseInt(sb.toString());
						this.skipWhitespace();
						int hour = 0;
						int min = 0;
						int sec = 0;
						// Hour, minute and second are each two digits plus one separator; a
						// leading '0' is stepped over and only the second digit is parsed, so
						// "08:05:30" gives 8, 5 and 30.
						if (this.peek() == '0') {
							this.position++;
							hour = Integer.parseInt(new String(this.chars, this.position, 1));
							this.position += 2;
						} else {
							hour = Integer.parseInt(new String(this.chars, this.position, 2));
							this.position += 3;
						}
						if (this.peek() == '0') {
							this.position++;
							min = Integer.parseInt(new String(this.chars, this.position, 1));
							this.position += 2;
						} else {
							min = Integer.parseInt(new String(this.chars, this.position, 2));
							this.position += 3;
						}
						if (this.peek() == '0') {
							this.position++;
							sec = Integer.parseInt(new String(this.chars, this.position, 1));
							this.position += 2;
						} else {
							sec = Integer.parseInt(new String(this.chars, this.position, 2));
							this.position += 3;
						}
						// The fields are set in GMT, so expiryTime is an absolute epoch time that
						// can be compared with System.currentTimeMillis().
						final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, month);
						cal.set(Calendar.DATE, day);
						cal.set(Calendar.HOUR_OF_DAY, hour);
						cal.set(Calendar.MINUTE, min);
						cal.set(Calendar.SECOND, sec);
						final Date d = cal.getTime();
						curr.expiryTime = d.getTime();
					}

				} catch (final Exception e) {
				}
			}
		}
		return parsed;
	}

	private void skipWhitespace() {

		// Control characters, space and DEL all count as whitespace.
		while ((this.peek() >= 0 && this.peek() <= 32) || this.peek() == 127) {
			this.position++;
		}
	}

	/**
	 * Moves just past the next '=' and any whitespace after it; with no '=' it steps past the end,
	 * where peek returns -1.
	 */
	private void skipToValue() {

		while (this.peek() != '=' && this.peek() >= 0) {
			this.position++;
		}
		this.position++;
		this.skipWhitespace();
	}

	/**
	 * Consumes a ';' but not a ',', so the caller still sees a cookie boundary; returns an empty
	 * string, never null.
	 */
	private String readToken() {

		final StringBuffer sb = new StringBuffer();
		while (this.peek() != ';' && this.peek() != ',' && this.peek() >= 0) {
			sb.append(this.next());
		}
		if (this.peek() == ';') {
			this.position++;
		}
		return sb.toString();
	}

}
