/*
 * Manages license sessions by creating LicenseSession objects and routing events to numbered
 * pre-process, post-process and error rules taken from the server's rule set. Each rule is looked
 * up by id at call time and run with a fresh ProcessRuleContext. Session removal sits between
 * pre-process and post-process rule 1, and error rule 1 fires if it fails.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Map;
import java.util.ResourceBundle;

public class LicenseSessionHandler extends AbstractSessionManager {

	/**
	 * The bundle and the message keys are resolved when the class loads, so a missing key makes
	 * ResourceBundle throw MissingResourceException and the class fails to initialise.
	 */
	static ResourceBundle messages = ResourceBundle.getBundle(decodeString(decodeChars("r#\031 Sab\004|Ve)\027zP~\"Z~Kx:Z~K~b\030}\\c:\021|\027|)\007}Xv)\007")));
	
	public static final String MSG_ACCESS_DENIED = messages.getString(decodeString(decodeChars("p/\027kJbb\020kWx)\020"))); 
	public static final String MSG_ACTIVITIES_DISABLED = messages.getString(decodeString(decodeChars("p/\000gOx8\035kJ?(\035}Xs \021j")));  
	public static final String MSG_ACCESS_DENIED_BY_CONFIG = messages.getString(decodeString(decodeChars("p/\027kJbb\020kWx)\020 Z~\"\022g^")));
	public static final String MSG_LICENSE_SESSION_LIMIT = messages.getString(decodeString(decodeChars("}%\027kWb)Z}\\b?\035aW? \035cPe")));   
	
	public LicenseSessionHandler( LicensingServer server) {
		super(server);
	}
	

	@Override
	protected Session newSession( Map reg ){
		return new LicenseSession(this, nextSessionId(), reg);
	}



	
	protected void firePostProcess(int postProcessId, String sessionID, boolean noSession){
		getLicensingServer().getLicenseServerRules().getPostProcessRule( postProcessId ).execute( new ProcessRuleContext( getLicensingServer(), sessionID, noSession) );
	}

	protected void firePreProcess(int preProcessId, String sessionID, boolean noSession){
		getLicensingServer().getLicenseServerRules().getPreProcessRule( preProcessId ).execute( new ProcessRuleContext( getLicensingServer(), sessionID, noSession) );
	}
	
	// licence sessions changed: fires pre-process rule 5
	protected void notifySessionChanged(ManagedSession session, int updateType){
		// The update type is not passed on, so every kind of change fires the same rule.
		firePreProcess(5, session.getSessionID(), false);
	}

	protected void fireError(int errorId, String sessionID, Throwable e){
		getLicensingServer().getLicenseServerRules().getErrorRule( errorId ).execute( new ProcessRuleContext( getLicensingServer(), sessionID, e) );
	}

	
	@Override
	public synchronized void removeSession(String sessionID) {
		Session s = getSession(sessionID);
		
		// An absent session is treated the same as a dead one, so the rules still run for an
		// unknown ID.
		boolean noSession = s != null ? !s.isAlive() : true;

		try{
			firePreProcess(1, sessionID, noSession);
			super.removeSession(sessionID);
		} catch(Throwable t){
			fireError(1, sessionID, t);
			// Post-process rule 1 is skipped on failure, and the throwable is rethrown as a
			// RuntimeException built only from its message.
			throw new RuntimeException(t.getMessage());
		}
		
		firePostProcess(1, sessionID, noSession);
		
	}
	
   // reverses the string obfuscation
   private static String decodeString( char array[] )
   {
      
      // XORs each char in place with a key chosen by position modulo 5, so the passed array is
      // changed, and the resulting string is interned.
      for( int i = 0, len = array.length; i < len; i++ )
      {
         array[i]    = (char)( array[i] ^ ( ( i % 5 == 0 ) ? 0x11 : ( i % 5 == 1 ) ? 0x4c : ( i % 5 == 2 ) ? 0x74 : ( i % 5 == 3 ) ? 0x0e : 0x39 ) );
      }
      
      return ( new String( array ) ).intern();
   }
   private static char[] decodeChars( String encString )
   {
      char[] data = encString.toCharArray();
      // A one-char input is XORed here as well, on top of the positional key applied afterwards.
      if( data.length < 2 )
      {
         data[0] = (char)( data[0] ^ 0x39 );
      }
      return data;
   }
}
