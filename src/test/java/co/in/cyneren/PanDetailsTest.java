/*
 * Drives PanDetails against a TaxPortalStub that is started fresh for each test, on the port taken
 * from HttpHelper.SITE. A call with the code "NO" is expected only to fetch a captcha. That call
 * writes Capcha.png and a Cpct.dll file holding the session id. A later call with the code the
 * stub issued to that session is expected to do the lookup.
 */
package co.in.cyneren;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import taxportal.TaxPortalStub;

// Captcha and lookup as GetPPan joins them, against the portal stand-in at itax.site; runs in target/
class PanDetailsTest {

	private TaxPortalStub portal;

	@BeforeEach
	void startPortal() throws IOException {
		portal = new TaxPortalStub(URI.create(HttpHelper.SITE).getPort(), Path.of("../stubs/pans.csv"));
	}

	@AfterEach
	void stopPortal() throws IOException {
		// close joins the stub's serving thread, so the port is free before the next test binds
		// it.
		portal.close();
	}

	// Fetches a captcha and reads its code, as a person reads it off Capcha.png
	private String newCaptcha() throws IOException {
		assertEquals("OK", new PanDetails("AAAPZ1234C").getPanDetails("NO"));
		// The second token of the file, split on = and ;, is used as the session id, which codeOf
		// maps to the code drawn into the image.
		return portal.codeOf(Files.readString(Path.of("Cpct.dll")).split("[=;]")[1]);
	}

	@Test
	void captchaThenLookupPrintsNameAndArea() throws IOException {
		// Deleting the file first shows that the PNG read below was written by this run.
		Files.deleteIfExists(Path.of("Capcha.png"));
		String code = newCaptcha();
		byte[] png = Files.readAllBytes(Path.of("Capcha.png"));
		// Every PNG file begins with the byte 0x89 followed by the letters PNG.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		assertEquals("Name : SHARMA KUMAR RAVI\nArea Code : DEL\nAO Type : W\nRange Code : 52\nAO Number : 3",
				new PanDetails("AAAPZ1234C").getPanDetails(code));
		// A completed lookup is expected to delete the session file.
		assertFalse(Files.exists(Path.of("Cpct.dll")));
	}

	@Test
	void unknownPanAndWrongCodeAnswerPanDoesNotExist() throws IOException {
		assertEquals("PAN Does Not Exist", new PanDetails("ZZZPZ9999Z").getPanDetails(newCaptcha()));
		// The stub clears a session's code on every form post, so a new captcha is needed first;
		// "WRONG1" then fails the code check and is expected to give the same answer as an unknown
		// PAN.
		newCaptcha();
		assertEquals("PAN Does Not Exist", new PanDetails("AAAPZ1234C").getPanDetails("WRONG1"));
	}

	@Test
	void captchaWithNoPortalAnswersError() throws IOException {
		// With the port closed, the first request fails, and the message is expected to name the
		// link URL that the captcha step requests.
		portal.close();
		assertEquals("Error Occured While Resolving Url :" + HttpHelper.SITE
				+ "/e-Filing/Services/KnowYourJurisdictionLink.html", new PanDetails("AAAPZ1234C").getPanDetails("NO"));
	}
}
