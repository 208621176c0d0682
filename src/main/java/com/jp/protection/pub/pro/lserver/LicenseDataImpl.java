/*
 * Holds one licence request: product, product name, licence number, number of copies, licensing
 * model, options, and the licensee's name, company and e-mail. The server builds one for each
 * obtain or check line, leaving absent strings null and absent numbers 0. The copy constructor
 * takes the same nine values from any other request. Only the number of copies can be changed
 * after construction.
 */
package com.jp.protection.pub.pro.lserver;

import java.util.Objects;

public class LicenseDataImpl implements LicenseData.Request {

	protected String product;
	protected String productName;
	protected String licenseNumber;
	protected int numberCopies;
	protected int userLicensingModel;
	protected int licenseOptions;
	protected String licenseeName;
	protected String licenseeCompany;
	protected String licenseeEmail;

	public LicenseDataImpl(String product, String productName, String licenseNumber, int numberCopies, int userLicensingModel,
			int licenseOptions, String licenseeName, String licenseeCompany, String licenseeEmail) {
		this.product = product;
		this.productName = productName;
		this.licenseNumber = licenseNumber;
		this.numberCopies = numberCopies;
		this.userLicensingModel = userLicensingModel;
		this.licenseOptions = licenseOptions;
		this.licenseeName = licenseeName;
		this.licenseeCompany = licenseeCompany;
		this.licenseeEmail = licenseeEmail;
	}

	/**
	 * Reads all nine values from the given request, whatever its class.
	 */
	public LicenseDataImpl(LicenseData.Request data) {
		this(data.getProduct(), data.getProductName(), data.getLicenseNumber(), data.getNumberCopies(), data.getUserLicensingModel(),
				data.getLicenseOptions(), data.getLicenseeName(), data.getLicenseeCompany(), data.getLicenseeEmail());
	}

	public String getProduct() {
		return product;
	}

	public String getProductName() {
		return productName;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}

	public int getNumberCopies() {
		return numberCopies;
	}

	/**
	 * Changes what equals compares but not hashCode, which does not use the number of copies.
	 */
	public void setNumberCopies(int numberCopies) {
		this.numberCopies = numberCopies;
	}

	public int getUserLicensingModel() {
		return userLicensingModel;
	}

	public int getLicenseOptions() {
		return licenseOptions;
	}

	public String getLicenseeName() {
		return licenseeName;
	}

	public String getLicenseeCompany() {
		return licenseeCompany;
	}

	public String getLicenseeEmail() {
		return licenseeEmail;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also accepts subclasses and rejects null.
		if (!(o instanceof LicenseDataImpl)) {
			return false;
		}
		LicenseDataImpl d = (LicenseDataImpl) o;
		// All nine fields must match, and Objects.equals lets two nulls count as equal.
		return Objects.equals(product, d.product) && Objects.equals(productName, d.productName)
				&& Objects.equals(licenseNumber, d.licenseNumber) && numberCopies == d.numberCopies
				&& userLicensingModel == d.userLicensingModel && licenseOptions == d.licenseOptions
				&& Objects.equals(licenseeName, d.licenseeName) && Objects.equals(licenseeCompany, d.licenseeCompany)
				&& Objects.equals(licenseeEmail, d.licenseeEmail);
	}

	@Override
	public int hashCode() {
		// Uses three of the fields that equals compares, so equal objects always hash alike; two
		// requests differing only in copies share a hash code without being equal.
		return Objects.hash(product, licenseNumber, licenseeName);
	}
}
