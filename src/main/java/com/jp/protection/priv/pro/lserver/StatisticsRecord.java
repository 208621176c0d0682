/*
 * Turns a licensing request or a session end into one row of the statistics file, and reads such
 * rows back. The constructor fills the licence fields from the licence data, and the client fields
 * and duration from an attribute map. toCSVString writes the thirteen columns in HEADER order, and
 * fromValues parses a split row back. join drops the Request, Result and Message columns for the
 * summary form, so the header and the rows stay aligned in either form.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;

import dev.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

// one request or ended session, a line of the statistics file
public class StatisticsRecord {

	/**
	 * Both writing and parsing use this pattern, so a date survives the round trip only to the
	 * second.
	 */
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * The column order here fixes the index of every value in toCSVString and fromValues.
	 */
	static final String[] HEADER = { "Date", "Request", "Result", "Product ID", "Product Name", "License Number", "User", "Company",
			"E-mail", "Host", "Address", "Duration", "Message" };

	protected Date date;
	protected String requestType;
	protected int result;
	protected String productId;
	protected String productName;
	protected String licenseNumber;
	protected String userName;
	protected String userCompany;
	protected String userEmail;
	protected String clientHost;
	protected String clientAddress;
	/**
	 * Milliseconds from the session's start to the record's date; 0 when no start was given.
	 */
	protected long duration;
	protected String message;

	public StatisticsRecord() {
	}

	// attributes: the client's (host name, IP address), and the session's start under LicenseSessionManager.ATTR_DATE
	public StatisticsRecord(String requestType, LicenseData data, Map attributes, int result, String message) {
		date = new Date();
		this.requestType = requestType;
		this.result = result;
		this.message = message;
		if (data != null) {
			productId = data.getProduct();
			productName = data.getProductName();
			licenseNumber = data.getLicenseNumber();
			userName = data.getLicenseeName();
			userCompany = data.getLicenseeCompany();
			userEmail = data.getLicenseeEmail();
		}
		if (attributes != null) {
			clientHost = (String) attributes.getOrDefault("hostName", "");
			clientAddress = (String) attributes.getOrDefault("ipAddress", "");
			Object start = attributes.get(LicenseSessionManager.ATTR_DATE);
			if (start instanceof Date) {
				// E.g. a session started at 10:00:00 and recorded at 10:05:00 gets a duration of
				// 300000.
				duration = date.getTime() - ((Date) start).getTime();
			}
		}
	}

	/**
	 * Recovers the session start as the record's date less the duration, which is simply the
	 * record's date when the duration is 0.
	 */
	public Date startDate() {
		return new Date(date.getTime() - duration);
	}

	public long getUserHashCode() {
		// Joins the three user fields with newlines, so records with the same name, company and
		// e-mail share a value; a null field contributes the text "null".
		return (String.valueOf(userName) + '\n' + userCompany + '\n' + userEmail).hashCode();
	}

	// detail: every field, as the statistics file keeps it; else the fields of a session summary
	public static String getCSVHeader(boolean detail) {
		return join(HEADER, detail);
	}

	public String toCSVString(boolean detail) {
		String[] values = { new SimpleDateFormat(DATE_FORMAT).format(date), requestType, String.valueOf(result), productId, productName,
				licenseNumber, userName, userCompany, userEmail, clientHost, clientAddress, String.valueOf(duration), message };
		return join(values, detail);
	}

	private static String join(String[] values, boolean detail) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			// Indices 1, 2 and 12 are Request, Result and Message, so the summary header starts
			// with Date followed by Product ID.
			if (detail || (i != 1 && i != 2 && i != 12)) {
				buffer.append(buffer.length() > 0 ? "," : "").append(StringUtils.quote(values[i]));
			}
		}
		return buffer.toString();
	}

	// reads a line of toCSVString(true); false for a line that is no record, such as the header
	public boolean fromValues(String[] values) {
		// Exactly thirteen values are needed; any other count, such as a blank line split into one
		// value, is not a record.
		if (values.length != HEADER.length) {
			return false;
		}
		try {
			// The header row fails here, because "Date" does not parse as a date.
			date = new SimpleDateFormat(DATE_FORMAT).parse(values[0]);
			result = Integer.parseInt(values[2]);
			duration = Long.parseLong(values[11]);
		} catch (ParseException | NumberFormatException e) {
			return false;
		}
		// Request type, host and address are kept as read; the other text fields become null when
		// StringUtils.noValue says they hold no value.
		requestType = values[1];
		productId = value(values[3]);
		productName = value(values[4]);
		licenseNumber = value(values[5]);
		userName = value(values[6]);
		userCompany = value(values[7]);
		userEmail = value(values[8]);
		clientHost = values[9];
		clientAddress = values[10];
		message = value(values[12]);
		return true;
	}

	private static String value(String s) {
		return StringUtils.noValue(s) ? null : s;
	}
}
