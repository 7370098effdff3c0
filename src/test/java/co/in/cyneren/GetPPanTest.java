/*
 * Runs GetPPan.main with bad arguments, capturing what it prints, and expects a fixed refusal
 * message for each case.
 */
package co.in.cyneren;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class GetPPanTest {

	/**
	 * Swaps System.out for an autoflushing in-memory stream and restores the console in finally,
	 * so a throwing main cannot leave later tests printing into the buffer; trim removes the line
	 * end.
	 */
	private static String run(String... args) {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			GetPPan.main(args);
		} finally {
			System.setOut(console);
		}
		return out.toString().trim();
	}

	@Test
	void refusesTooFewArgumentsAndAWrongAccessKey() {
		assertEquals("Invalid Number of arguments", run("AAAPZ1234C", "991", "1"));
		assertEquals("UnAuthorised Access!", run("AAAPZ1234C", "991", "1", "NO"));
	}
}
