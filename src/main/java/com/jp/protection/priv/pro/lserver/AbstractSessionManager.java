/*
 * Keeps a server's sessions in a list and hands out their ids, while subclasses decide through
 * newSession how a session is made. The methods here that read or change the list or the id
 * counter are synchronized on the manager, so removeSession can call getSession while holding the
 * same lock.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractSessionManager {

	protected LicensingServer server;
	protected List sessions;
	protected int lastSessionId;

	public AbstractSessionManager(LicensingServer server) {
		this.server = server;
		sessions = new ArrayList();
	}

	public LicensingServer getLicensingServer() {
		return server;
	}

	protected abstract Session newSession(Map reg);

	/**
	 * The counter is raised before it is read, so ids run "1", "2" and so on, and a removed
	 * session's id is never handed out again.
	 */
	protected synchronized String nextSessionId() {
		return String.valueOf(++lastSessionId);
	}

	/**
	 * A linear scan that returns null when no session has that id, including when the id is null.
	 */
	public synchronized Session getSession(String sessionID) {
		Iterator i = sessions.iterator();
		while (i.hasNext()) {
			Session s = (Session) i.next();
			if (s.getSessionID().equals(sessionID)) {
				return s;
			}
		}
		return null;
	}

	public synchronized void removeSession(String sessionID) {
		Session s = getSession(sessionID);
		if (s == null) {
			throw new IllegalArgumentException("No session " + sessionID);
		}
		sessions.remove(s);
		// Once removed from the list, the session reports isAlive() as false to anyone still
		// holding it.
		s.alive = false;
	}
}
