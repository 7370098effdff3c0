/*
 * Checks that HttpHelper.extractInputValue finds an input by its name attribute, even in an
 * upper-case INPUT tag, and answers empty for an absent name.
 */
package co.in.cyneren;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HttpHelperTest {

	@Test
	void extractInputValueFindsItsInputEncodesOrAnswersEmpty() {
		String html = "<form><input name=\"other\" value=\"1\"/>\n"
				+ "<INPUT type=\"hidden\" name=\"requestId\" value=\"a b/c\"/></form>";
		// Form encoding is expected to turn "a b/c" into "a+b%2Fc": the space becomes + and the
		// slash becomes %2F.
		assertEquals("a+b%2Fc", HttpHelper.extractInputValue(html, "requestId", false, true, "name"));
		assertEquals("", HttpHelper.extractInputValue(html, "captchaCode", false, true, "name"));
	}
}
