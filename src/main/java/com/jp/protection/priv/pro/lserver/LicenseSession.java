/*
 * A Session made by a licence session handler, adding nothing of its own.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Map;

public class LicenseSession extends Session {

	public LicenseSession(LicenseSessionHandler handler, String sessionID, Map attributes) {
		super(handler, sessionID, attributes);
	}
}
