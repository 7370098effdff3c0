/*
 * HTTP helpers for a session against the portal at SITE: fetchPageWithCookies opens a page and
 * captures its cookies, extractInputValue pulls a form field out of the returned HTML,
 * downloadFile saves a resource using those cookies and postForm submits a form with them. Each
 * request carries the cookie string it is handed as a header rather than a shared cookie handler,
 * and failures come back as null or as the texts "Error" or "Failed" rather than as exceptions.
 */
package co.in.cyneren;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class HttpHelper {
	// Address of the tax portal, set with -Ditax.site=...
	public static final String SITE = System.getProperty("itax.site", "https://incometaxindiaefiling.gov.in");

	// HTTP POST request

	public final String postForm(String strUrl, String referer, String cookies, String postData) {
		HttpURLConnection con = null;
		String response = null;
		try {

			URL url = new URL(strUrl);

			con = (HttpURLConnection) url.openConnection();
			// Automatic redirects are off so that a 302 after the POST can be followed below as a
			// GET that carries the same cookies.
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod("POST");

			con.setRequestProperty("Accept",
					"image/gif, text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			con.setRequestProperty("Cookie", cookies);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
			
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(postData);
			wr.flush();
			wr.close();

			int responseCode = con.getResponseCode();

			// Only 302 is followed here; a Location without "http" is taken as a site-relative
			// path and prefixed with SITE, and a missing Location throws and ends in "Error".
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				String location = con.getHeaderField("Location");
				if (!location.contains("http")) {
					location = SITE + location;
				}
				response = getWithRedirects(location, referer, cookies);
			} else {
				InputStream input = new BufferedInputStream(con.getInputStream());
				response = readStream(input);
				input.close();
			}

			return response.trim();
		} catch (Exception e) {
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		// Reached only after an exception, which is swallowed; callers test for this exact text.
		return "Error";

	}

	// HTTP GET request, following 301 and 302 redirects
	private String getWithRedirects(String strUrl,  String referer,String cookies) {
		HttpURLConnection con = null;
		String response = null;
		try {

			URL url = new URL(strUrl);

			con = (HttpURLConnection) url.openConnection();

			con.setRequestMethod("GET");

			con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			con.setRequestProperty("Cookie", cookies);
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(false);

			con.connect();
			int responseCode = con.getResponseCode();

			// 301 and 302 are handled alike, recursing with the same cookies until a non-redirect
			// response body is read.
			if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
				String location = con.getHeaderField("Location");
				if (!location.contains("http")) {
					location = SITE + location;
				}
				response = getWithRedirects(location, referer, cookies);
			} else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				String location = con.getHeaderField("Location");
				if (!location.contains("http")) {
					location = SITE + location;
				}
				response = getWithRedirects(location,referer, cookies);
			} else {
				InputStream input = new BufferedInputStream(con.getInputStream());
				response = readStream(input);
				input.close();
			}

			return response.trim();
		} catch (Exception e) {
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return "Error";

	}

	// HTTP GET request returning the cookie header, the first cookie and the page body
	public final String[] fetchPageWithCookies(String strUrl) {
		HttpURLConnection con = null;
		URL url;
		URI uri;

		// A fresh store for each call, used only to parse and format the Set-Cookie values of this
		// one response.
		CookieManager manager = new CookieManager();

		try {
			url = new URL(strUrl);
			uri = new URI(strUrl);
			con = (HttpURLConnection) url.openConnection();

			con.setRequestMethod("GET");

			con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			int responseCode = con.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {

				Map<String, List<String>> headerFields = con.getHeaderFields();
				List<String> cookiesHeader = headerFields.get("Set-Cookie");

				if (cookiesHeader != null) {
					for (String cookie : cookiesHeader) {
						List<HttpCookie> cookies = HttpCookie.parse(cookie);

						// Only the first cookie parsed from each Set-Cookie value is kept.
						manager.getCookieStore().add(uri, cookies.get(0));

					}
				}

				// The store lists cookies as "[a=1, b=2]"; dropping the brackets and turning
				// commas into semicolons yields the request header "a=1; b=2".
				String cookieStringHeader = manager.getCookieStore().getCookies().toString();
				cookieStringHeader = cookieStringHeader.replace("[", "");
				cookieStringHeader = cookieStringHeader.replace("]", "");
				cookieStringHeader = cookieStringHeader.replace(",", ";");
				cookieStringHeader = cookieStringHeader.trim();

				// Throws when the response set no cookie, so such a page yields null.
				String firstCookie = manager.getCookieStore().getCookies().get(0).toString();

				InputStream input = new BufferedInputStream(con.getInputStream());
				String html = readStream(input);
				input.close();

				// Index 0 is the whole cookie header, 1 the first cookie and 2 the body.
				String[] data = { cookieStringHeader.trim(), firstCookie.trim(), html.trim() };
				return data;
			} else {

				return null;
			}

		} catch (Exception e) {
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

	}

	public static String downloadFile(String _url, String cookies, String _dest) {
		HttpURLConnection con = null;

		try {
			URL url = new URL(_url);
			con = (HttpURLConnection) url.openConnection();

			con.setRequestMethod("GET");

			con.setRequestProperty("Accept",
					"image/gif, text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			con.setRequestProperty("Cookie", cookies);
			con.setRequestProperty("Accept-Language", "en-US");

			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(false);
			InputStream is = con.getInputStream();

			byte[] buffer = new byte[4096];
			// The first read decides the outcome: an empty body returns "Failed" without creating
			// the destination file.
			int read = is.read(buffer);

			if (read != -1) {
				try (OutputStream os = new FileOutputStream(_dest)) {
					os.write(buffer, 0, read);

					while ((read = is.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
					os.flush();
				}

				is.close();
				return "OK";
			} else {
				is.close();
				return "Failed";
			}

		} catch (Exception e) {
			return "Error";
		} finally {

			if (con != null)
				con.disconnect();
		}

	}

	/**
	 * Finds the element whose attribute equals searchtext exactly, e.g. name="requestId", and
	 * returns its value attribute URL-encoded; returns "" when the pattern or value is absent and
	 * null when parsing throws.
	 */
	public static String extractInputValue(String html, String searchtext, boolean search, boolean usencode,
			String attribute) {
		String value = "";
		String Input = "";

		int start = 0;
		int end = 0;
		int index = 0;
		String pattern = attribute + "=\"" + searchtext + "\"";
		try {
			if (html.contains(pattern)) {
				index = html.indexOf(pattern);

				// The loop steps back one character at a time until the seven characters starting
				// there read "<input " in any case, leaving index on the '<'; with no such tag
				// before the match the substring index goes negative and the method returns null.
				if (index >= 0) {
					// Walk back to the opening <input tag of the matched attribute
					do {
						Input = html.substring(index - 1, index + 6);
						index -= 1;
					} while (!Input.toUpperCase().equals("<INPUT "));
					// The tag must be self-closing, since its text ends at the first "/>" after
					// the '<'.
					end = html.indexOf("/>", index);
				}
				start = index;

				if ((start >= 0) && (end >= 0)) {
					Input = html.substring(start, end);
					pattern = "value=\"";
					index = Input.indexOf(pattern);
					if (index >= 0) {
						start = index + pattern.length();
						end = Input.indexOf("\"", start);
						if (end >= 0) {
							value = Input.substring(start, end);
						}
					}
				}

			}
			// UTF-8 form encoding, e.g. a value of "a b/c" becomes "a+b%2Fc".
			value = URLEncoder.encode(value, "UTF-8");
			return value;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Reads line by line in the platform charset and ends every line with "\n", so CRLF bodies
	 * come out with LF only; an IOException is printed and the text read so far is returned.
	 */
	private static String readStream(InputStream in) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(in));

		StringBuilder result = new StringBuilder();

		String line;

		try {

			while ((line = reader.readLine()) != null) {

				result.append(line + "\n");
			}
		} catch (IOException e) {

			e.printStackTrace();
		} finally {

			try {

				reader.close();
				in.close();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		return result.toString();

	}

}
