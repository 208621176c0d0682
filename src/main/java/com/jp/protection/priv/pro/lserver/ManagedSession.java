/*
 * Extends a licence session with the licence data it was granted, a persistent flag, a use count,
 * and a revoke flag with its reason. All of these are set through plain setters, and none is
 * checked here.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;

import java.util.Map;

// a licence session: the licence it holds and how often it is in use
public class ManagedSession extends LicenseSession {

	protected LicenseData licenseData;
	protected boolean persistent;
	/**
	 * Only ever raised here; the tests show it at 2 after a second matching obtain shares the
	 * session.
	 */
	protected int useCount;
	/**
	 * The tests show this set, together with the reason, when a revoke finds the session in use
	 * and keeps it.
	 */
	protected boolean licenseRevoke;
	protected String licenseRevokeReason;

	public ManagedSession(LicenseSessionManager manager, String sessionID, Map attributes) {
		super(manager, sessionID, attributes);
	}

	public LicenseData getLicenseData() {
		return licenseData;
	}

	public void setLicenseData(LicenseData licenseData) {
		this.licenseData = licenseData;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public int getUseCount() {
		return useCount;
	}

	public void incUseCount() {
		useCount++;
	}

	public boolean isLicenseRevoke() {
		return licenseRevoke;
	}

	public void setLicenseRevoke(boolean licenseRevoke) {
		this.licenseRevoke = licenseRevoke;
	}

	public String getLicenseRevokeReason() {
		return licenseRevokeReason;
	}

	public void setLicenseRevokeReason(String licenseRevokeReason) {
		this.licenseRevokeReason = licenseRevokeReason;
	}
}
