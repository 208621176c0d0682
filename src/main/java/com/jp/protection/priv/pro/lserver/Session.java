/*
 * A session holding its id, the manager that keeps it, the attribute map it was given and its
 * start time; the manager's removeSession clears alive.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Date;
import java.util.Map;

public class Session {

	protected AbstractSessionManager manager;
	protected String sessionID;
	protected Map attributes;
	protected Date startDate;
	protected boolean alive;

	public Session(AbstractSessionManager manager, String sessionID, Map attributes) {
		this.manager = manager;
		this.sessionID = sessionID;
		// The caller's map is kept rather than copied, so later changes to it show in the session.
		this.attributes = attributes;
		startDate = new Date();
		alive = true;
	}

	public String getSessionID() {
		return sessionID;
	}

	public Map getAttributes() {
		return attributes;
	}

	public Date getStartDate() {
		return startDate;
	}

	// true until its manager removes it
	public boolean isAlive() {
		return alive;
	}
}
