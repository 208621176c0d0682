package com.jp.protection.priv.pro.lserver;

import java.util.Map;

// the licence storage: the total number of copies of each licence number, from the settings (copies.<licence number>)
public class LicenseStorageModule extends LicenseServerBase {

	public static final String ID = "licenseStorage";

	protected Map params;

	@Override
	public boolean init(LicensingServer server, Map params) {
		this.params = params;
		return super.init(server, params);
	}

	// 0 when the settings give no total
	public int getTotalNumberOfCopies(String licenseNumber) {
		Object total = params.get("copies." + licenseNumber);
		return total != null ? Integer.parseInt(total.toString().trim()) : 0;
	}
}
