/*
 * Holds a result code with an optional message and session id, both of which are null when a
 * shorter constructor is used; the server's answer leaves out each part that is null.
 */
package com.jp.protection.pub.pro.lserver;

public class LicensingServiceResultImpl implements LicensingServiceResult {

	protected int result;
	protected String message;
	protected String sessionID;

	public LicensingServiceResultImpl(int result) {
		this(result, null, null);
	}

	public LicensingServiceResultImpl(int result, String message) {
		this(result, message, null);
	}

	public LicensingServiceResultImpl(int result, String message, String sessionID) {
		this.result = result;
		this.message = message;
		this.sessionID = sessionID;
	}

	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	public String getSessionID() {
		return sessionID;
	}
}
