package com.jp.protection.priv.pro.lserver;

import java.util.Map;

// a module of the licensing server: initialised at the start, released at the end
public class LicenseServerBase {

	protected LicensingServer server;

	public boolean init(LicensingServer server, Map params) {
		this.server = server;
		return true;
	}

	public void release() {
	}
}
