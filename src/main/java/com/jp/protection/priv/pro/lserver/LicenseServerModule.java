/*
 * Extends the base module so that initialising it also builds, initialises and installs a default
 * rule set on the server, and releasing it frees that rule set before the base teardown runs.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Map;

public class LicenseServerModule extends LicenseServerBase {

    public static final String ID;

    static{
       char[] chars = "".toCharArray();
       for( int i = 0; i < chars.length; i++ ){
          chars[i] = (char)( chars[i] ^ ( ( i % 5 == 0 ) ? 0x7b : ( i % 5 == 1 ) ? 0x3c : ( i % 5 == 2 ) ? 0x30 : ( i % 5 == 3 ) ? 0x44 : 0x6d ) );
       }
       ID = new String( chars ).intern();
    }
    

	
    @Override
    public boolean init(LicensingServer server, Map params){
		// Runs before the rules are built from this.server, and its result is returned unchanged
		// whatever the rules do.
		boolean result = super.init(server, params);
		DefaultLicenseServerRules rules = new DefaultLicenseServerRules( this.server );
		rules.init();
		this.server.setLicensingServerRules( rules );
		return result;
	}

	@Override
	public void release() {
		server.getLicenseServerRules().release();
		super.release();
	}

}
