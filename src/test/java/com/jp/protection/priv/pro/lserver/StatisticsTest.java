/*
 * Tests the server's statistics. They cover the counts of granted, refused and erroring requests
 * and the CSV history written on release and reread by the next start. They also cover the daily,
 * succeeded, failed and detail downloads, revoked sessions, day scopes and the peak of overlapping
 * sessions. Each test starts a server through ServerTestBase and drives it with run.
 */
package com.jp.protection.priv.pro.lserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class StatisticsTest extends ServerTestBase {

	/**
	 * The trailing space lets a test append host, user and address settings.
	 */
	static final String OBTAIN = "obtain product=P productName=Editor license=L copies=1 model=4 user=Ann company=ACME ";

	@Test
	public void countsGrantedRefusedAndErroringRequests() throws Exception {
		start();
		run(OBTAIN + "hostName=h1 userName=ann");
		// With the single copy held by ann, this request is refused. The next one is an error, so
		// the counts read 1, 1, 1.
		run(OBTAIN + "hostName=h2 userName=bob");
		assertEquals("ERROR (3): Unsupported licensing model 3", run(OBTAIN.replace("model=4", "model=3") + "hostName=h3"));
		assertEquals("succeeded 1, failed 1, errors 1, most sessions at once 1", run("stats 0"));
		// No scope gives the same counts as scope 0 because every request happened today.
		assertEquals("succeeded 1, failed 1, errors 1, most sessions at once 1", run("stats"));
	}

	@Test
	public void theHistoryIsWrittenAndReadBackByTheNextStart() throws Exception {
		start();
		run(OBTAIN + "hostName=h1 userName=ann");
		run(OBTAIN.replace("Ann", "Bob").replace("copies=1", "copies=2") + "hostName=h2 userName=bob");
		run(OBTAIN + "hostName=h3 userName=cy");
		run("release 1");
		run("release 2");
		server.release();
		List<String> lines = Files.readAllLines(statisticsFile().toPath());
		assertEquals(5, lines.size());
		// The fourth line is the session record of session 1: a quoted date first, then the
		// product, name, license and user fields.
		assertTrue(lines.get(3).startsWith("\"") && lines.get(3).contains("\"session\",\"1\",\"P\",\"Editor\",\"L\",\"Ann\""));

		start();
		assertEquals("succeeded 2, failed 1, errors 0, most sessions at once 2", run("stats 0"));
		LicensingStatisticsModule statistics = LicensingStatisticsModule.getLicensingStatisticsModule(server);
		assertEquals(5, statistics.records.size());
		// Model 3 only adds an error. The third start reads it back from the file as "errors 1".
		run("obtain product=P license=L copies=1 model=3");
		server.release();
		start();
		assertEquals("succeeded 2, failed 1, errors 1, most sessions at once 2", run("stats"));
	}

	@Test
	public void downloadsTheFourStatistics() throws Exception {
		start();
		// With no traffic, a bare download still answers four lines.
		assertEquals(4, run("download").split("\n").length);
		assertEquals("no statistics daily for that scope", run("download daily"));
		run(OBTAIN + "hostName=h1 userName=ann ipAddress=10.0.0.1");
		run(OBTAIN + "hostName=h2 userName=bob");
		run("release 1");
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String[] daily = run("download daily 0").split("\n");
		assertEquals(2, daily.length);
		assertEquals(StatisticsRecord.getCSVHeader(false).split(",").length, daily[1].split(",").length);
		assertTrue(daily[1].contains("\"P\",\"Editor\",\"L\",\"Ann\",\"ACME\""));
		String header = "\"Date\",\"Product ID\",\"Product Name\",\"License Number\",\"Client\",\"Users\"";
		assertEquals(header + "\n" + day + ",\"P\",\"Editor\",\"L\",\"h110.0.0.1\",1", run("download succeeded"));
		assertEquals(header + "\n" + day + ",\"P\",\"Editor\",\"L\",\"h2\",1", run("download failed 0"));
		String[] detail = run("download detail").split("\n");
		assertEquals(StatisticsRecord.getCSVHeader(true), detail[0]);
		// The detail download repeats the file line for line under its own header.
		assertEquals(Files.readAllLines(statisticsFile().toPath()), Arrays.asList(detail).subList(1, detail.length));
	}

	@Test
	public void aRevokedSessionEndsWithResult5() throws Exception {
		start();
		run(OBTAIN + "hostName=h1 userName=ann");
		run("revoke 1 unpaid");
		run("release 1");
		StatisticsRecord record = LicensingStatisticsModule.getLicensingStatisticsModule(server).records.get(1);
		assertEquals(5, record.result);
		assertEquals("unpaid", record.message);
		assertEquals("REVOKED", LicensingStatisticsModule.getLicensingServiceResultName(record.result));
	}

	@Test
	public void scopesTodayAgainstOverallAndSkipsTheHeader() throws Exception {
		// The record is dated three days back (3 * 86400000 ms), so only scopes reaching that day
		// count it.
		String old = new SimpleDateFormat(StatisticsRecord.DATE_FORMAT).format(new Date(System.currentTimeMillis() - 3 * 86400000L));
		Files.write(statisticsFile().toPath(), Arrays.asList(StatisticsRecord.getCSVHeader(true),
				"\"" + old + "\",\"obtain\",\"2\",\"P\",\"\",\"L\",\"\",\"\",\"\",\"h\",\"\",\"0\",\"\""));
		start();
		assertEquals(1, LicensingStatisticsModule.getLicensingStatisticsModule(server).records.size());
		assertEquals("succeeded 0, failed 0, errors 0, most sessions at once 0", run("stats 0"));
		// Scope -3 reaches back three days and includes the old refusal. Scope 0 covers today only
		// and leaves it out.
		assertEquals("succeeded 0, failed 1, errors 0, most sessions at once 0", run("stats -3"));
		assertEquals("succeeded 0, failed 1, errors 0, most sessions at once 0", run("stats"));
	}

	@Test
	public void concurrentSessionsCountOnlyWhereTheyOverlap() throws Exception {
		start();
		LicensingStatisticsModule statistics = LicensingStatisticsModule.getLicensingStatisticsModule(server);
		long now = System.currentTimeMillis();
		List<StatisticsRecord> list = new ArrayList<StatisticsRecord>();
		list.add(session("ann", now, 10000));
		list.add(session("bob", now - 5000, 10000));
		list.add(session("cy", now - 20000, 1000));
		// Taking date as the end, ann runs now-10000 to now and bob runs now-15000 to now-5000.
		// These overlap between now-10000 and now-5000. cy, at now-21000 to now-20000, touches
		// neither, so the peak is 2.
		assertEquals(2, statistics.computeSessionStats(list, false)[0]);
	}

	/**
	 * Builds a granted session record directly, with result 1 and the date as its end, so no
	 * server traffic is needed.
	 */
	private StatisticsRecord session(String user, long end, long duration) {
		StatisticsRecord record = new StatisticsRecord();
		record.requestType = "session";
		record.result = 1;
		record.userName = user;
		record.date = new Date(end);
		record.duration = duration;
		return record;
	}
}
