/*
 * Two-step PAN lookup on the portal's jurisdiction service, split across separate calls that share
 * state only through a file in the working directory. prepareCaptcha must run first: it opens the
 * search page for its cookies and requestId, saves the captcha image as Capcha.png and writes
 * "cookie;requestId" to Cpct.dll. submitCaptcha then reads and deletes that file and posts the PAN
 * with the captcha code typed by the user.
 */
package co.in.cyneren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class TaxPortalSession extends HttpHelper {

	private String panNumber;

	public TaxPortalSession(String pan) {

		panNumber = pan;

	}

	public final String prepareCaptcha() {
		String currentUrl = null;
		try {

			currentUrl = SITE + "/e-Filing/Services/KnowYourJurisdictionLink.html";

			String[] data = fetchPageWithCookies(currentUrl);

			if (data != null) {
				String cookie = data[0].trim();
				String html = data[2].trim();

				String requestId = extractInputValue(html, "requestId", false, true, "name");

				currentUrl = SITE + "/e-Filing/CreateCaptcha.do?0.8535384903565983";
				String workingDir = new File("").getAbsolutePath();
				String capImageFile = workingDir + File.separator + "Capcha.png";

				String retStatus = downloadFile(currentUrl, cookie, capImageFile);
				// downloadFile reports "Error" or "Failed"; "OK" means the image was written.
				if (retStatus.contains("Error"))
					return "Error Occured While Resolving Url :" + SITE;
				else if (retStatus.equals("Failed"))
					return "Capcha Not Received";
				// Keep the session cookie and request id for the captcha submission
				PrintWriter writer = new PrintWriter(workingDir + File.separator + "Cpct.dll");
				// The cookie header may itself hold several ";"-separated cookies, so
				// submitCaptcha takes the requestId from the last part.
				writer.println(cookie + ";" + requestId);
				writer.close();

				return "OK";
			}

			else {

				return "Error Occured While Resolving Url :" + currentUrl;
			}
		} catch (Exception ex) {
			return "ITAXError: Error Occured While Resolving Url :" + currentUrl;
		}

	}

	public final String submitCaptcha(String captchaCode) {
		String currentUrl = null;
		String mainUrl = null;
		String cookies = null;
		String content = null;
		String requestId = null;
		String JSESSIONID = null;
		BufferedReader br = null;
		String workingDir = new File("").getAbsolutePath();
		File sessionFile = new File(workingDir + File.separator + "Cpct.dll");

		try {
			// Read the saved cookie and request id
			br = new BufferedReader(new FileReader(sessionFile));
			String line;
			StringBuilder sb = new StringBuilder();

			line = br.readLine();
			while (line != null) {
				sb.append(line);
				sb.append(System.lineSeparator());
				line = br.readLine();
			}
			content = sb.toString();

			br.close();

		} catch (FileNotFoundException fe) {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}

		} catch (IOException e) {
			try {
				br.close();
			} catch (IOException ex) {
			}
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}

		try {
			mainUrl = SITE + "/e-Filing/Services/KnowYourJurisdiction.html";
			currentUrl = mainUrl;
			String[] data = content.split(";");
			if (data != null) {
				// Example: content "a=1; JSESSIONID=x;r9" gives JSESSIONID "JSESSIONID=x", cookies
				// "a=1; JSESSIONID=x" and requestId "r9"; with a single cookie the two-part branch
				// uses it as both cookie and session.
				if (data.length >= 3) {
					JSESSIONID = data[data.length - 2].trim();
					cookies = content.substring(0, content.lastIndexOf(";")).trim();
					requestId = data[data.length - 1].trim();
				} else if (data.length == 2) {
					JSESSIONID = data[0].trim();
					cookies = JSESSIONID;
					requestId = data[1].trim();
				}
				// Deleted before posting, so each saved captcha session serves one attempt.
				sessionFile.delete();

				String postData = "requestId=" + requestId
						+ "&panOfDeductee=" + panNumber.trim()
						+ "&captchaCode=" + captchaCode;
				// The session cookie is also appended to the URL after ";" as a path parameter.
				currentUrl = mainUrl + ";" + JSESSIONID;
				String page = postForm(currentUrl, mainUrl, cookies, postData);
				if (page.equals("Error")) {
					return "ITAXError:Error Occured While Resolving Url :" + currentUrl;
				} else {
					if (page.contains("class=\"reportsTopDiv\"")) {
						// 27 is the length of the opening div tag, so only its inner HTML is kept
						// for PanDetails to parse.
						int innerHtmlS = page.indexOf("<div class=\"reportsTopDiv\">") + 27;
						int innerHtmlE = page.indexOf("</div>", innerHtmlS);
						page = page.substring(innerHtmlS, innerHtmlE);

					} else {
						// The "ITAXError:" prefix marks failures so PanDetails can tell them apart
						// and strip it.
						return "ITAXError:PAN Does Not Exist";
					}
				}
				return page;
			} else {
				return "ITAXError:Error Occured While Resolving Url :" + mainUrl;

			}
		} catch (Exception ex) {
			return "ITAXError: Error Occured While Resolving Url :" + currentUrl;
		}

	}

}
