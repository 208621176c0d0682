/*
 * Runs LicensingServer.main with a settings file that sends statistics into the test's temporary
 * folder. Three command lines go in through a replaced System.in, and the answers are captured
 * from System.out. The expected answers show the session count before and after one granted
 * obtain.
 */
package com.jp.protection.priv.pro.lserver;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class LicensingServerTest extends ServerTestBase {

	@Test
	public void mainAnswersEachLineUntilTheEndOfInput() throws Exception {
		File settings = folder.newFile("server.properties");
		Files.writeString(settings.toPath(), "statistics.file=" + statisticsFile().getPath() + "\n");
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream answers = new ByteArrayOutputStream();
		// The original streams are restored in finally, so a failing run cannot leave later tests
		// reading or printing through the replaced streams.
		try {
			System.setIn(new ByteArrayInputStream("sessions\nobtain product=P license=L copies=1 model=4 hostName=h userName=u\nsessions\n".getBytes()));
			System.setOut(new PrintStream(answers, true));
			LicensingServer.main(new String[] { settings.getPath() });
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		// Platform line separators are turned into "\n" so the expected text matches on any
		// operating system.
		assertEquals("0\nSUCCEEDED (1), session 1\n1\n", answers.toString().replace(System.lineSeparator(), "\n"));
	}
}
