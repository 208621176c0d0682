package com.jp.protection.pub.pro.lserver;

public interface LicenseData {

	String getProduct();

	String getProductName();

	String getLicenseNumber();

	int getNumberCopies();

	String getLicenseeName();

	String getLicenseeCompany();

	String getLicenseeEmail();

	// what a client asks for: the licence and how it is to be used
	public interface Request extends LicenseData {

		int getUserLicensingModel();

		int getLicenseOptions();
	}
}
