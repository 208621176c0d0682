/*
 * Carries what a pre-process, post-process or error rule needs, filled by one of three
 * constructors. Each constructor leaves the fields it does not take as null or false, so a rule
 * must know which form it was fired with.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;

import java.util.Map;

// what a pre, post or error process rule is fired with
public class ProcessRuleContext {

	protected LicensingServer server;
	protected String sessionID;
	protected boolean noSession;
	protected Throwable error;
	protected LicenseData data;
	protected Map transportData;
	protected LicensingServiceResult result;

	public ProcessRuleContext(LicensingServer server, String sessionID, boolean noSession) {
		this.server = server;
		this.sessionID = sessionID;
		this.noSession = noSession;
	}

	/**
	 * The tests show error rule 1 receiving the removal's exception through error when a release
	 * names no session.
	 */
	public ProcessRuleContext(LicensingServer server, String sessionID, Throwable error) {
		this.server = server;
		this.sessionID = sessionID;
		this.error = error;
	}

	// a request that was answered (result) or failed (error)
	public ProcessRuleContext(LicensingServer server, LicenseData data, Map transportData, LicensingServiceResult result, Throwable error) {
		this.server = server;
		this.data = data;
		this.transportData = transportData;
		this.result = result;
		this.error = error;
	}
}
