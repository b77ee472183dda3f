package esac.archive.nxsa.sl.web.servlet.samp;

import javax.servlet.http.Cookie;

/**<p>
 * A stored TINY URL request: the URL with its parameters and the cookies it was sent with.
 * </p>
 */
public class URLDetails {

	private final String url;
	private final Cookie[] cookies;

	public URLDetails(String url, Cookie[] cookies) {
		this.url = url;
		this.cookies = cookies;
	}

	public String getUrl() {
		return url;
	}

	/** The stored cookies, null when the request had none. */
	public Cookie[] getCookies() {
		return cookies;
	}
}
