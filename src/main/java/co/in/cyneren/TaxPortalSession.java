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
				String requestId = "";
				String cookie = data[0].toString().trim();
				String shtml1 = data[2].toString().trim();

				requestId = extractInputValue(shtml1, "requestId", false, true, "name");

				currentUrl = SITE + "/e-Filing/CreateCaptcha.do?0.8535384903565983";
				String workingDir = new File("").getAbsolutePath();
				String capImageFile = workingDir + File.separator + "Capcha.png";

				String retStatus = downloadFile(currentUrl, cookie, capImageFile);
				if (retStatus.contains("Error"))
					return "Error Occured While Resolving Url :" + SITE;
				else if (retStatus.equals("Failed"))
					return "Capcha Not Received";
				// Keep the session cookie and request id for the captcha submission
				PrintWriter writer = new PrintWriter(workingDir + File.separator + "Cpct.dll");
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
		String csRequestId = new File("").getAbsolutePath();
		File currentFile = new File(csRequestId + File.separator + "Cpct.dll");

		try {
			// Read the saved cookie and request id
			br = new BufferedReader(new FileReader(currentFile));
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
			String pan = "";
			mainUrl = SITE + "/e-Filing/Services/KnowYourJurisdiction.html";
			currentUrl = mainUrl;
			String[] data = null;
			data = content.split(";");
			if (data != null) {
				if (data.length >= 3) {
					JSESSIONID = data[data.length - 2].toString().trim();
					cookies = content.substring(0, content.lastIndexOf(";")).trim();
					requestId = data[data.length - 1].toString().trim();
				} else if (data.length == 2) {
					JSESSIONID = data[0].toString().trim();
					cookies = JSESSIONID;
					requestId = data[1].toString().trim();
				}
				currentFile.delete();

				String shtml2 = "";
				shtml2 = shtml2 + "requestId=" + requestId;
				shtml2 = shtml2 + "&panOfDeductee=" + panNumber.trim();
				shtml2 = shtml2 + "&captchaCode=" + captchaCode;
				currentUrl = mainUrl + ";" + JSESSIONID;
				pan = postForm(currentUrl, mainUrl, cookies, shtml2);
				if (pan.equals("Error")) {
					return "ITAXError:Error Occured While Resolving Url :" + currentUrl;
				} else {
					if (pan.contains("class=\"reportsTopDiv\"")) {
						int innerHtmlS = pan.indexOf("<div class=\"reportsTopDiv\">") + 27;
						int innerHtmlE = pan.indexOf("</div>", innerHtmlS);
						pan = pan.substring(innerHtmlS, innerHtmlE);

					} else {
						return "ITAXError:PAN Does Not Exist";
					}
				}
				return pan;
			} else {
				return "ITAXError:Error Occured While Resolving Url :" + mainUrl;

			}
		} catch (Exception ex) {
			return "ITAXError: Error Occured While Resolving Url :" + currentUrl;
		}

	}

}
