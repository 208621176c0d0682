package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;

import java.util.Map;

// what the licence-equals and customer-equals rules compare: another session against a request
public class LicenseRuleContext {

	protected LicenseSession session;
	protected ManagedSession otherSession;
	protected LicenseData data;
	protected Map transportData;

	public void init(LicenseSession session, ManagedSession otherSession, LicenseData data, Map transportData) {
		this.session = session;
		this.otherSession = otherSession;
		this.data = data;
		this.transportData = transportData;
	}
}
