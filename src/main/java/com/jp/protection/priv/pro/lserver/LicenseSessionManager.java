/*
 * Decides whether a client may obtain a license session and hands sessions out: user licensing
 * model 4 goes through the single-session methods and model 5 through the multiple-session ones.
 * Each request is checked against the inherited sessions collection. A rule-driven count of equal
 * sessions is held against the allowed copies, and an existing session whose product, license
 * number and customer attributes match may be reused instead of a new one being created. The
 * can-obtain methods make the same decision without changing any session. The public entry points
 * synchronize on this manager, while the protected helpers take no lock of their own.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.pub.pro.lserver.LicenseDataImpl;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResultImpl;
import com.jp.protection.utils.LicenseUtils;

import dev.util.StringUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

public class LicenseSessionManager extends LicenseSessionHandler {
	
	static ResourceBundle messages;
	
	
	public static final int UPDATE_TYPE_SESSION_DATA = 1;
	public static final int UPDATE_TYPE_LICENSE_DATA = 2;
	public static final int UPDATE_TYPE_ATTRIBUTES = 4;
	
	public static final String ATTR_DATE;
	
	public static final int CEO_AVAILABLE_PROCESSORS = 1;
	public static final int CEO_IP_ADDRESS = 2;
	public static final int CEO_HOST_NAME = 4;
	public static final int CEO_MAC_ADDRESS = 8;
	public static final int CEO_INSTALL_ID = 16;
	public static final int CEO_USER_NAME = 32;

	/**
	 * Bit mask of the CEO_ flags read by matchesAttributes; the default 4|8|32 = 44 compares MAC,
	 * host name and user name.
	 */
	protected int customerEqualsOptions =  CEO_HOST_NAME | CEO_MAC_ADDRESS | CEO_USER_NAME;
	

	private static final long[] EMPTY_LONGS;
	public static final String MSG_NUMBER_COPIES_LIMIT;
	public static final String MSG_NOT_ALLOWED;
	public static final String MSG_NOT_ALLOWED_SEVERAL_COPIES;

   private static final String[] ENCODED_STRINGS;
   /**
    * The superclass's static initialisation runs first. Within this block the bundle must be
    * loaded before the three message lookups that read it, and the array size of 11 covers indices
    * 0 to 10 used below.
    */
   static
   {
        String[] strings = new String[11];
        ATTR_DATE =  decodeString( decodeChars( "eIf2" ) );
        strings[0] =  decodeString( decodeChars( "OG2;&bM|4*![w$<hG|w" ) );
        strings[1] =  decodeString( decodeChars( "TFa\"?qG`#*e\010~>,dFa>!f\010\1778+dD2" ) );
        strings[2] =  decodeString( decodeChars( "qZ}4*r[}%<" ) );
        strings[3] =  decodeString( decodeChars( "lIq\026+eZw$<" ) );
        strings[4] =  decodeString( decodeChars( "iGa#\001`Ew" ) );
        strings[5] =  decodeString( decodeChars( "lIq\026+eZw$<d[" ) );
        strings[6] =  decodeString( decodeChars( "hFa#.mD[3" ) );
        strings[7] =  decodeString( decodeChars( "t[w%\001`Ew" ) );
        strings[8] =  decodeString( decodeChars( "hXS3+sMa$" ) );
        strings[9] =  decodeString( decodeChars( "U@ww#hKw9,d\010w&:`Daw=tDww)`A~2+!_z>#d\010q8:o\\{9(![w$<hG|$" ) );
        strings[10] =  decodeString( decodeChars( "U@ww#hKw9,d\010w&:`Daw=tDww)`A~2+!_z>#d\010q8:o\\{9(!\\z2omAq2!bM2\"<d" ) );
        ENCODED_STRINGS = strings;
		// This messages field hides the one in LicenseSessionHandler, so the constants below come
		// from a separate bundle; a missing key fails class initialisation.
		messages = ResourceBundle.getBundle(decodeString(decodeChars("bG\177y%q\006b% uMq#&nF<'=h^<'=n\006~$*s^w%alMa$.fMa")));
		EMPTY_LONGS = new long[0];
		MSG_NUMBER_COPIES_LIMIT = messages.getString(decodeString(decodeChars("o]\1775*s\006q8?hMay#hE{#")));
		MSG_NOT_ALLOWED = messages.getString(decodeString(decodeChars("oGfy.mD} *e"))); 
		MSG_NOT_ALLOWED_SEVERAL_COPIES = messages.getString(decodeString(decodeChars("oGfy.mD} *e\006a29dZs;abGb>*r"))); 
   }

	/**
	 * Counts the sessions in the collection for which the license-equals rule is true, whatever
	 * their use count. One context object is re-initialised for each pair, and an error result
	 * aborts the count with IllegalStateException instead of being skipped.
	 */
	protected int countEqualSessions(LicenseSession s, LicenseData data, Map transportData){
		int count = 0;
		
		LicenseRuleContext ruleContext = new LicenseRuleContext();
		
		dev.util.rule.RuleResult ruleResult;
		
    	
		Iterator i = sessions.iterator();
		while( i.hasNext() ){
			ManagedSession otherSession = (ManagedSession)i.next();
			
			ruleContext.init(s, otherSession, data, transportData);
			ruleResult = getLicenseEqualsRule().execute( ruleContext);
			if( ruleResult.isTrue()  ){
				count++;
			} else if( ruleResult.isError() ){
				throw new IllegalStateException( ENCODED_STRINGS[9] );
			}
		}
		return count;
	}

	public int getLicenseUseCount(  LicenseSession s, LicenseData data, Map transportData ){
		int count = 0;
		
    	LicenseRuleContext ruleContext = new LicenseRuleContext();
		dev.util.rule.RuleResult ruleResult;
		
		Iterator i = sessions.iterator();
		while( i.hasNext() ){
			ManagedSession otherSession = (ManagedSession)i.next();			

        	ruleContext.init( s, otherSession, data, transportData) ;
            
        	ruleResult = getLicenseEqualsRule().execute( ruleContext);
            
			// Unlike countEqualSessions, an equal session counts here only while its use count is
			// above zero.
			if( ruleResult.isTrue() && otherSession.getUseCount() > 0){
				count++;
			} else if( ruleResult.isError() ){
				throw new IllegalStateException(ENCODED_STRINGS[10]);
			}
		}
		return count;
	}

	
	
	public int getCustomerEqualsOptions() {
		return customerEqualsOptions;
	}
	
	public void setCustomerEqualsOptions(int x) {
		customerEqualsOptions = x;
	}
	
	protected boolean equalsAttribute(Map current, Map other, String key){
		// Values are cast to String, so a non-String attribute value throws ClassCastException.
		String s0 = (String) current.get(key);
		String s1 = (String) other.get(key);
		return StringUtils.equals(s0, s1);
	}
	protected boolean equalsAttributeIgnoreCase(Map current, Map other, String key){
		String s0 = (String) current.get(key);
		String s1 = (String) other.get(key);
		return StringUtils.equalsIgnoreCase(s0, s1);
	}
	
	/**
	 * Builds the answer as a nullable Boolean. The MAC check starts it at FALSE. Each other
	 * enabled check starts it at TRUE if it is still unset, then ANDs in its own comparison with
	 * the non-short-circuit &, so every comparison runs. With the default options and MAC data
	 * present, the result is true only when the lists share a value, the host names match ignoring
	 * case and the user names match. The final return unboxes, so at least one checked flag must
	 * be set.
	 */
	protected boolean matchesAttributes( ManagedSession session, Map transportData){
		Boolean equals = null;
		Map currentATTRS = session.getAttributes();
		int options = customerEqualsOptions;

		if ( dev.BitFlags.isSet(options, CEO_MAC_ADDRESS)) {
			// The flags change only on the local copy, so customerEqualsOptions keeps its value;
			// with the default mask the host and user bits are already set, which leaves just
			// those two checks.
			if ( transportData.get( ENCODED_STRINGS[3] ) == null  ) {
				// no address data from the client: compare host and user name instead
				options = dev.BitFlags.set(options, CEO_HOST_NAME | CEO_USER_NAME );	
			} else {				
				if ( equals == null ) {
					equals = Boolean.FALSE;
				}
				String s0 = (String) currentATTRS.get( ENCODED_STRINGS[5] );
				String s1 =	(String) transportData.get(ENCODED_STRINGS[5] );
				// An absent value becomes the empty array, so a missing list on either side leaves
				// the result FALSE. Both arrays are sorted because binarySearch needs sorted
				// input: session {7,3} and client {5,3} sort to {3,7} and {3,5}, and 3 is found on
				// the first pass.
				long[] s0s = ( s0 != null ) ? LicenseUtils.toLongs( s0 ) : EMPTY_LONGS;
				long[] s1s = ( s1 != null ) ? LicenseUtils.toLongs( s1 ) : EMPTY_LONGS;
				Arrays.sort( s0s );
				Arrays.sort( s1s );
				// equal as soon as both lists share one value
				for ( int i = 0; equals == Boolean.FALSE && i < s1s.length; i++ ) {
					equals = ( Arrays.binarySearch( s0s, s1s[i] ) > -1 ) ? Boolean.TRUE : Boolean.FALSE;
				}
			}
		}
	
	if ( dev.BitFlags.isSet( options, CEO_AVAILABLE_PROCESSORS ) ) {		
		if ( equals == null ) {
				equals = Boolean.TRUE;
			}
			equals = equals.booleanValue() & equalsAttribute( currentATTRS, transportData, ENCODED_STRINGS[2] ) ? Boolean.TRUE : Boolean.FALSE ;
		}	
	
		if ( dev.BitFlags.isSet( options, CEO_IP_ADDRESS ) ) {		
			if ( equals == null ) {
			equals = Boolean.TRUE;
			}
		equals = equals.booleanValue() & equalsAttribute( currentATTRS, transportData, ENCODED_STRINGS[8] ) ? Boolean.TRUE : Boolean.FALSE;
		}
	
		
		if ( dev.BitFlags.isSet( options, CEO_HOST_NAME )) {
		
		if ( equals == null ) {
				equals = Boolean.TRUE;
				}
		equals = equals.booleanValue() & equalsAttributeIgnoreCase( currentATTRS, transportData, ENCODED_STRINGS[4]
				) ? Boolean.TRUE : Boolean.FALSE;
		}
		if ( dev.BitFlags.isSet( options, CEO_USER_NAME) ){
			if ( equals == null ) {
			equals = Boolean.TRUE;
			}
			equals = equals.booleanValue() & equalsAttribute(currentATTRS, transportData, ENCODED_STRINGS[7]
					) ? Boolean.TRUE : Boolean.FALSE;
		}
		if ( dev.BitFlags.isSet( options, CEO_INSTALL_ID )) {
			if ( equals == null ) {
			equals = Boolean.TRUE;
			}
			equals = equals.booleanValue() & equalsAttribute( currentATTRS, transportData, ENCODED_STRINGS[6]
			) ? Boolean.TRUE : Boolean.FALSE;
		}
		return equals;
	}
	
	protected boolean matchesLicense(ManagedSession session, LicenseData data){
		// Both the product and the license number must match; attributes are left to
		// matchesAttributes.
		boolean equals = StringUtils.equals(session.getLicenseData().getProduct(), data.getProduct());
		boolean equalsL = StringUtils.equals(session.getLicenseData().getLicenseNumber(), data.getLicenseNumber());
		return equals && equalsL;
	}
	
	/**
	 * Returns the first matching session in iteration order, or null; matchesAttributes runs only
	 * when the license matches, because && short-circuits.
	 */
	protected ManagedSession findSession(LicenseSession s, LicenseData data, Map transportData){
		ManagedSession ms = null;
		
		Iterator i = sessions.iterator();
		while( ms == null && i.hasNext() ){
			ManagedSession otherSession = (ManagedSession)i.next();			

			if( matchesLicense(otherSession, data) && matchesAttributes( otherSession, transportData ) ){
				ms = otherSession; 
			}
		}
		
		return ms;
	}
	
	
	public dev.util.rule.Rule getLicenseEqualsRule() {
		return server.getLicenseServerRules().getLicenseEqualsRule();
	}

		
	public dev.util.rule.Rule getCustomerEqualsRule() {
		return server.getLicenseServerRules().getCustomerEqualsRule();
	}
	public LicenseSessionManager( LicensingServer server ){
		super(server);
	}

	public synchronized LicensingServiceResult obtainSession( LicenseSession s, LicenseData.Request data, Map transportData ) {
		// Models 4 and 5 are the only ones served; any other value throws
		// UnsupportedOperationException with the model appended to the message.
		switch (data.getUserLicensingModel()) {
		case 4:
			return obtainSingleSession(  s, data, transportData );
		case 5:
			return obtainMultipleSession( s, data, transportData );
		}
		throw new UnsupportedOperationException(ENCODED_STRINGS[1] + data.getUserLicensingModel() );
	}

	
	public synchronized LicensingServiceResult canObtainSession( LicenseSession s, LicenseData.Request data, Map transportData ){
		switch (data.getUserLicensingModel()) {
		case 4:
			return canObtainSingleSession( s, data, transportData );
		case 5:
			return canObtainMultipleSession( s, data, transportData );
		}
		throw new UnsupportedOperationException(ENCODED_STRINGS[1] + data.getUserLicensingModel() );
	}
	
	protected boolean isSharingAllowed(LicenseData.Request data){
		// When option bit 16 is set, sharing is refused: single-session requests never reuse an
		// existing session and always need a free copy.
		return !dev.BitFlags.isSet(data.getLicenseOptions(), 16 );
	}

	
	protected LicensingServiceResult obtainSingleSession( LicenseSession s, LicenseData.Request data, Map transportData ){

		ManagedSession ls = null;
		
		// Reuse is tried first, and a copy is counted against the limit only when no reusable
		// session exists.
		if( isSharingAllowed(data) ) {
			ls = findSession(s, data, transportData);
		}
		if( ls == null){
			int count = countEqualSessions(s, data, transportData);
			int numberCopies = getAllowedCopies( data, transportData );

			// With 3 allowed copies and 3 equal sessions, count < 3 fails, so no session is made
			// and code 2 is returned.
			if(  count < numberCopies   ){
				//adjust ls number copies
				LicenseDataImpl licenseData = new LicenseDataImpl(data);
				licenseData.setNumberCopies(numberCopies);
				ls = createSession(transportData, licenseData, false);
			}
		}
		
		
		LicensingServiceResultImpl result = null;
		if( ls == null ){
			result = new LicensingServiceResultImpl( 2, MSG_NUMBER_COPIES_LIMIT );
			return result;
		}
		ls.incUseCount();
		// A change is notified only once the use count passes 1, so the first use of a session
		// fires nothing here.
		if ( ls.getUseCount() > 1 ) {
			notifySessionChanged(ls, UPDATE_TYPE_SESSION_DATA);
		}
		result = new LicensingServiceResultImpl( 1, null, ls.getSessionID() );
		return result;
	}
	

	
	public ManagedSession createSession( Map reg, LicenseData data, boolean isPersistent ){

		// The cast holds because this class's newSession override returns a ManagedSession, and
		// the session is registered in sessions before it is returned.
		ManagedSession ls = (ManagedSession)newSession(reg);
			ls.setLicenseData(data);
			ls.setPersistent(isPersistent);
			sessions.add( ls );

		return ls;
	}
	
	public ManagedSession createSession(String sessionID,  Map reg, LicenseData data ){
			// Uses the caller's ID instead of nextSessionId and does not set the persistent flag.
			ManagedSession ls = new ManagedSession(this, sessionID, reg);
			ls.setLicenseData(data);
			sessions.add(ls);
		return ls;
	}
	
	
	
	
	protected LicensingServiceResult canObtainSingleSession( LicenseSession s, LicenseData.Request data, Map transportData ){
		int numberCopies = getAllowedCopies( data, transportData );

		LicensingServiceResultImpl result = null;
		// Mirrors obtainSingleSession without creating a session or changing use counts; the count
		// runs only when no reusable session is found.
		if ( ( isSharingAllowed(data) && findSession(s, data, transportData) != null )||
			countEqualSessions(s, data, transportData) < numberCopies
		){
			result = new LicensingServiceResultImpl( 1);
		} else {
			result = new LicensingServiceResultImpl( 2, MSG_NUMBER_COPIES_LIMIT);
		}
		
		
		return result;
	}
	

	@Override
	protected Session newSession( Map reg ){
		return new ManagedSession(this, nextSessionId(), reg);
	}
	/**
	 * A protected hook that is always true here, so the MSG_NOT_ALLOWED branches are reached only
	 * through an override.
	 */
	protected boolean isMultipleCopiesAllowed(){
	    return true;
	}
	protected LicensingServiceResult obtainMultipleSession( LicenseSession s, LicenseData.Request data, Map transportData ){
		
		int numberCopies = getAllowedCopies( data, transportData );
		
		LicensingServiceResultImpl result = null;
		
		// Here a matching session is looked up whatever option bit 16 says, and any session
		// created below is persistent.
		ManagedSession ls = findSession(s, data, transportData);
		
		if ( ls == null ) {
			if ( isMultipleCopiesAllowed() ) {
		
				int count = countEqualSessions( s, data, transportData );
		
				if( count < numberCopies ) {
					LicenseDataImpl licenseData = new LicenseDataImpl(data);
					licenseData.setNumberCopies(numberCopies);
					ls = createSession(transportData, licenseData, true);
				} else {
					result = new LicensingServiceResultImpl( 2, MSG_NUMBER_COPIES_LIMIT );
				}
			}
			else {
				result = new LicensingServiceResultImpl(2, MSG_NOT_ALLOWED );
			}					
		}
		
		if(ls != null){					
			// The count is taken again after a possible creation, so the new session can be in it,
			// which is why the test is > rather than >=. For example, with 2 allowed and 1 equal
			// session, 1 < 2 creates a session, and the recount gives 2, which passes.
			int count = countEqualSessions(s, data, transportData);
			if ( count > numberCopies ) {
				result = new LicensingServiceResultImpl( 2, MSG_NUMBER_COPIES_LIMIT );
				return result;
			}
			// Option bit 64 forbids a second use of one session, so a session that is already in
			// use is refused.
			if ( ( ls.getUseCount() > 0 ) && dev.BitFlags.isSet( data.getLicenseOptions(), 64 ) ) {
				result = new LicensingServiceResultImpl( 2, MSG_NOT_ALLOWED_SEVERAL_COPIES );
				return result;
			}
			ls.incUseCount();
			updateSession(ls, data, transportData);
			result = new LicensingServiceResultImpl( 1, null, ls.getSessionID() );
		}
		return result;		
	}
	
	
	/**
	 * Builds a mask of what changed, starting from UPDATE_TYPE_SESSION_DATA: unchanged license
	 * data with new attributes gives 1|4 = 5. The session is notified on every call, whether
	 * anything changed or not.
	 */
	protected void updateSession( ManagedSession ls, LicenseData.Request data, Map transportData ){

		int mask = UPDATE_TYPE_SESSION_DATA;
		
		if( !ls.getLicenseData().equals(data) ) {
			mask |= UPDATE_TYPE_LICENSE_DATA;
			int numberCopies = getAllowedCopies( data, transportData );
			
			LicenseDataImpl licenseData = new LicenseDataImpl(data);
			licenseData.setNumberCopies(numberCopies);
			ls.setLicenseData(licenseData);
		}
		// The attributes differ when the sizes differ or when any session key maps to a value not
		// equal to the client's; equal sizes with equal values mean nothing is copied.
		boolean differs = ls.getAttributes().size() != transportData.size(); 
		if(!differs){
			Iterator i = ls.getAttributes().keySet().iterator();
			while ( !differs && i.hasNext() ) {
				Object k = i.next();
				differs = !ls.getAttributes().get(k).equals( transportData.get(k) );
			}
		}
		if ( differs ) {
			mask |= UPDATE_TYPE_ATTRIBUTES;
			// The attributes are replaced wholesale with the client's transport data, not merged.
			ls.getAttributes().clear();
			ls.getAttributes().putAll( transportData );
		}
		notifySessionChanged(ls, mask);
	}

	
	/**
	 * The side-effect-free twin of obtainMultipleSession. A found session is checked with > as on
	 * the obtain path, while a new one is checked with < because no session has been added yet.
	 */
	protected LicensingServiceResult canObtainMultipleSession( LicenseSession s, LicenseData.Request data, Map transportData ){
		int numberCopies = getAllowedCopies( data, transportData );

		ManagedSession ls = findSession(s, data, transportData);
		LicensingServiceResultImpl result = null;
		if ( ls == null ) {
			if ( isMultipleCopiesAllowed() ) {
				int count = countEqualSessions(s, data, transportData);
				if( count < numberCopies) {
							result = new LicensingServiceResultImpl( 1 );					
				} else {
					result = new LicensingServiceResultImpl( 2, MSG_NUMBER_COPIES_LIMIT );
				}
			}
			else {
				result = new LicensingServiceResultImpl(2, MSG_NOT_ALLOWED );
			}
		}
		else {
			int count = countEqualSessions(s, data, transportData);
			if ( count > numberCopies ) {
				result = new LicensingServiceResultImpl( 2, MSG_NUMBER_COPIES_LIMIT);
			} else	if ( ( ls.getUseCount() > 0 ) && dev.BitFlags.isSet( data.getLicenseOptions(), 64 ) ) {
				result = new LicensingServiceResultImpl( 2, MSG_NOT_ALLOWED_SEVERAL_COPIES);
			} else
				result = new LicensingServiceResultImpl( 1 );
		}
		return result;	
	}
	/**
	 * A positive total from the storage module overrides the requested copies: a request of 1
	 * gives 5 when storage holds 5, and 1 when storage holds 0.
	 */
	protected int getAllowedCopies( LicenseData.Request data, Map transportData ){
		int numberCopies = data.getNumberCopies();
		int totalNumber = getLicensingServer().getLicenseStorageModule().getTotalNumberOfCopies( data.getLicenseNumber() );
		if( totalNumber > 0 ){
			numberCopies = totalNumber;
		}
		return numberCopies;
	}
	
	/**
	 * Marks the session revoked with its reason, then removes it if it is unused or notifies it
	 * otherwise; an unknown ID throws IllegalArgumentException unless noApp is true.
	 */
	public synchronized void revokeLicenseSession(String sessionID, String reason, boolean noApp) {
		ManagedSession ls = null;
		Session s = getSession(sessionID);
		if(s != null){					
			ls = (ManagedSession)s;	
			ls.setLicenseRevoke(true);
			ls.setLicenseRevokeReason( reason );                
			// With the revoke flag just set, the persistent clause holds as long as
			// isLicenseRevoke reports that flag, so removal then hinges on the use count being
			// zero or less.
			if ( ls.getUseCount() <= 0
					&& ( !ls.isPersistent() || ( ls.isPersistent() && ls.isLicenseRevoke() ) ) ) {
				// Goes through the overridden removeSession, so pre-process and post-process rule
				// 1 fire; the monitor is reentrant, so the nested synchronized call does not
				// block.
				removeSession(sessionID);
			} else {
				notifySessionChanged(ls, UPDATE_TYPE_SESSION_DATA);    					
			}
		} else {
		   if( ! noApp)	throw new IllegalArgumentException(ENCODED_STRINGS[0] + sessionID );
		}
	}
	
	/**
	 * Counts the sessions currently in use, meaning those with a use count above zero.
	 */
	public synchronized int getActiveSessionCount() {
		int count = 0;
		Iterator itr = sessions.iterator();		
		while( itr.hasNext()) {
			ManagedSession m = (ManagedSession)itr.next();
			if( m.getUseCount() > 0 ) {
				count++;
			}            
		}
		return count;	
	}

   // reverses the string obfuscation
   private static String decodeString( char array[] )
   {
      
      for( int i = 0, len = array.length; i < len; i++ )
      {
         array[i]    = (char)( array[i] ^ ( ( i % 5 == 0 ) ? 0x01 : ( i % 5 == 1 ) ? 0x28 : ( i % 5 == 2 ) ? 0x12 : ( i % 5 == 3 ) ? 0x57 : 0x4f ) );
      }
      
      return ( new String( array ) ).intern();
   }
   private static char[] decodeChars( String encString )
   {
      char[] data = encString.toCharArray();
      if( data.length < 2 )
      {
         data[0] = (char)( data[0] ^ 0x4f );
      }
      return data;
   }
}
