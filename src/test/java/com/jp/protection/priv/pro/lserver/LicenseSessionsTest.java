/*
 * Drives the server through its text requests and checks the answers, the session counts and the
 * sessions' state. Each test starts a server with optional settings through start and sends lines
 * through run, both inherited from ServerTestBase. Session ids count up from 1 in each test.
 * SINGLE asks for model 4 and MULTIPLE for model 5, and each ends in a space so that client pairs
 * can be appended.
 */
package com.jp.protection.priv.pro.lserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jp.protection.pub.pro.lserver.LicenseDataImpl;

import dev.util.rule.Rule;
import dev.util.rule.RuleResult;

import java.util.HashMap;

import org.junit.Test;

public class LicenseSessionsTest extends ServerTestBase {

	static final String SINGLE = "obtain product=P license=L copies=2 model=4 ";
	static final String MULTIPLE = "obtain product=P license=L copies=1 model=5 ";

	@Test
	public void singleModelSharesASessionPerCustomerUpToTheCopies() throws Exception {
		start();
		// The second request differs only in the case of the host name, yet still shares session 1
		// and raises its use count to 2.
		assertEquals("SUCCEEDED (1), session 1", run(SINGLE + "hostName=h1 userName=ann"));
		assertEquals("SUCCEEDED (1), session 1", run(SINGLE + "hostName=H1 userName=ann"));
		assertEquals(2, ((ManagedSession) server.getLicenseSessionManager().getSession("1")).getUseCount());
		// Another customer takes the second copy in session 2; with copies=2 a third customer is
		// refused, and two sessions remain.
		assertEquals("SUCCEEDED (1), session 2", run(SINGLE + "hostName=h2 userName=bob"));
		assertEquals("FAILED (2): " + LicenseSessionManager.MSG_NUMBER_COPIES_LIMIT, run(SINGLE + "hostName=h3 userName=cy"));
		assertEquals("2", run("sessions"));
	}

	@Test
	public void sharingForbiddenAndStorageTotalsChangeTheSingleModel() throws Exception {
		start("copies.L=3");
		// Option 16 gives each obtain a new session even for the same customer. The copies.L=3
		// setting lets three through although the request says copies=2.
		assertEquals("SUCCEEDED (1), session 1", run(SINGLE + "options=16 hostName=h1 userName=ann"));
		assertEquals("SUCCEEDED (1), session 2", run(SINGLE + "options=16 hostName=h1 userName=ann"));
		assertEquals("SUCCEEDED (1), session 3", run(SINGLE + "options=16 hostName=h1 userName=ann"));
		// Once the three copies from the setting are taken, a further customer is refused.
		assertEquals("FAILED (2): " + LicenseSessionManager.MSG_NUMBER_COPIES_LIMIT, run(SINGLE + "hostName=h2 userName=bob"));
	}

	@Test
	public void multipleModelReusesItsPersistentSessionUnlessOption64() throws Exception {
		start();
		assertEquals("SUCCEEDED (1), session 1", run(MULTIPLE + "hostName=h1 userName=ann"));
		ManagedSession session = (ManagedSession) server.getLicenseSessionManager().getSession("1");
		// A model 5 session is marked persistent.
		assertTrue(session.isPersistent());
		// The same customer gets the persistent session back, its use count rises to 2, and the
		// new installId pair is added to its attributes.
		assertEquals("SUCCEEDED (1), session 1", run(MULTIPLE + "hostName=h1 userName=ann installId=7"));
		assertEquals(2, session.getUseCount());
		assertEquals("7", session.getAttributes().get("installId"));
		// Option 64 refuses the same customer a further copy with its own message, while another
		// customer hits the copies=1 limit.
		assertEquals("FAILED (2): " + LicenseSessionManager.MSG_NOT_ALLOWED_SEVERAL_COPIES, run(MULTIPLE + "options=64 hostName=h1 userName=ann"));
		assertEquals("FAILED (2): " + LicenseSessionManager.MSG_NUMBER_COPIES_LIMIT, run(MULTIPLE + "hostName=h2 userName=bob"));
	}

	@Test
	public void checkAnswersAsObtainWouldAndCreatesNothing() throws Exception {
		start();
		// A check before any obtain succeeds with 0 in use.
		assertEquals("SUCCEEDED (1); in use 0", run("check product=P license=L copies=1 model=5 hostName=h1 userName=ann"));
		run(SINGLE.replace("copies=2", "copies=1") + "hostName=h1 userName=ann");
		// After the one copy of copies=1 is taken, the same customer may still obtain it and
		// another may not, and no check adds a session.
		assertEquals("SUCCEEDED (1); in use 1", run("check product=P license=L copies=1 model=4 hostName=h1 userName=ann"));
		assertEquals("FAILED (2): " + LicenseSessionManager.MSG_NUMBER_COPIES_LIMIT + "; in use 1",
				run("check product=P license=L copies=1 model=4 hostName=h2 userName=bob"));
		assertEquals(1, server.getLicenseSessionManager().sessions.size());
	}

	@Test
	public void customersMatchByMacAddressOrElseByHostAndUserName() throws Exception {
		// Customer option 8 compares MAC addresses. b2 is in the first request's list A1,B2, so a
		// different host and user still share session 1, while c3 matches no list and the same
		// host and user get session 2.
		start("customer.equals.options=8");
		assertEquals("SUCCEEDED (1), session 1", run(SINGLE + "hostName=h1 userName=ann macAddress=a1 macAddresses=A1,B2"));
		assertEquals("SUCCEEDED (1), session 1", run(SINGLE + "hostName=h9 userName=zed macAddress=b2 macAddresses=b2"));
		assertEquals("SUCCEEDED (1), session 2", run(SINGLE + "hostName=h1 userName=ann macAddress=c3 macAddresses=c3"));
		// Without MAC pairs, the host name (ignoring case) and the user name decide: H1 with ann
		// shares session 3, and bob gets session 4.
		assertEquals("SUCCEEDED (1), session 3", run("obtain product=P license=M copies=2 model=4 hostName=h1 userName=ann"));
		assertEquals("SUCCEEDED (1), session 3", run("obtain product=P license=M copies=2 model=4 hostName=H1 userName=ann"));
		assertEquals("SUCCEEDED (1), session 4", run("obtain product=P license=M copies=2 model=4 hostName=h1 userName=bob"));
	}

	@Test
	public void releaseFreesTheCopyAndReportsAnUnknownId() throws Exception {
		start();
		run(SINGLE.replace("copies=2", "copies=1") + "hostName=h1 userName=ann");
		assertEquals("released 1", run("release 1"));
		assertNull(server.getLicenseSessionManager().getSession("1"));
		assertEquals("0", run("sessions"));
		// The released copy is free again, but the new session takes id 2 rather than 1; releasing
		// 1 a second time is an error.
		assertEquals("SUCCEEDED (1), session 2", run(SINGLE.replace("copies=2", "copies=1") + "hostName=h2 userName=bob"));
		assertEquals("error: No session 1", run("release 1"));
	}

	@Test
	public void releaseFiresTheErrorRuleWhenRemovalFails() throws Exception {
		start();
		final Throwable[] fired = new Throwable[1];
		// Error rule 1 is stored directly in the map, since the rules object has no setter for
		// error rules, and it captures the context's error.
		server.getLicenseServerRules().errorRules.put(1, (Rule) context -> {
			fired[0] = ((ProcessRuleContext) context).error;
			return RuleResult.TRUE;
		});
		assertEquals("error: No session 5", run("release 5"));
		assertEquals("No session 5", fired[0].getMessage());
	}

	@Test
	public void revokeRemovesAnUnusedSessionAndKeepsAUsedOne() throws Exception {
		start();
		run(SINGLE + "hostName=h1 userName=ann");
		// The session is in use, so the revoke keeps it and records the reason, which is every
		// word after the id.
		assertEquals("revoked 1, kept while in use", run("revoke 1 contract ended"));
		ManagedSession used = (ManagedSession) server.getLicenseSessionManager().getSession("1");
		assertTrue(used.isLicenseRevoke());
		assertEquals("contract ended", used.getLicenseRevokeReason());
		LicenseDataImpl data = new LicenseDataImpl("P", null, "L", 2, 5, 0, null, null, null);
		// A session made directly by createSession has never been obtained, so the revoke removes
		// it.
		ManagedSession unused = server.getLicenseSessionManager().createSession(new HashMap(), data, true);
		assertEquals("revoked " + unused.getSessionID() + ", removed", run("revoke " + unused.getSessionID()));
		// An unknown id gets the manager's own error text, and only the used session remains.
		assertEquals("error: No licence session 9", run("revoke 9"));
		assertEquals("1", run("sessions"));
	}
}
