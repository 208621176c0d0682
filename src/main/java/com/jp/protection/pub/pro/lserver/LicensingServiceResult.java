package com.jp.protection.pub.pro.lserver;

// the answer to a licensing request: 1 succeeded, 2 failed, 3 error
public interface LicensingServiceResult {

	int getResult();

	String getMessage();

	String getSessionID();
}
