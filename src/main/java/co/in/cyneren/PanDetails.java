package co.in.cyneren;

public final class PanDetails extends TaxPortalSession {

	public PanDetails(String pan) {
		super(pan);
	}

	/**
	 * Returns the name and area details of the PAN number as text. When the
	 * captcha code is "NO", a new captcha is downloaded instead.
	 * 
	 * @param capCode
	 *            the captcha code, or "NO" to fetch a new captcha
	 * @return the PAN details, a status text or an error message
	 */
	public final String getPanDetails(String capCode) {
		try {
			String panDetails = "";

			if (capCode.equals("NO")) {
				panDetails = prepareCaptcha();
			} else {
				boolean captchaReceived = false;
				panDetails = submitCaptcha(capCode);
				if (!panDetails.contains("ITAXError:")) {
					captchaReceived = true;
				} else {
					return panDetails.replace("ITAXError:", "");
				}

				if (captchaReceived) {
					if (panDetails.contains("class=\"grid bor0\""))
						return "PAN Does Not Exist";

					panDetails = panDetails.replace(
							"<table class=\"grid\" cellspacing=\"0\" width=\"100%\">", "");
					panDetails = panDetails.replace("</table>", "");
					panDetails = panDetails.replace("<tr>", "");
					panDetails = panDetails.replace("</tr>", "");
					panDetails = panDetails.replace("<td>", "");
					panDetails = panDetails.replace("</td>", "");
					panDetails = panDetails.replace("\n", "");
					panDetails = panDetails.replace("\r", "");
					panDetails = panDetails.replace("\t", "");
					panDetails = panDetails.replace("<caption></caption><strong>", "");

					int start = panDetails.indexOf("Sur") + 3;
					int end = panDetails.indexOf("Area", start);

					int areaStart = panDetails.indexOf("Area Code");

					String Name = panDetails.substring(start, end);
					String area = panDetails.substring(areaStart);

					Name = Name.replace("name</strong>", "Name : ");
					Name = Name.replace("Middle Name</strong>", " ");
					Name = Name.replace("First Name</strong>", " ");
					Name = Name.replace("<strong>", "");
					area = area.replace("</strong>", " : ");
					area = area.replace("<strong>", "\n");
					panDetails = Name + "\n" + area;
				}
			}

			return panDetails;
		} catch (Exception ex) {
			return "ITAXError: Error Occured While Resolving Url :";
		}
	}
}
