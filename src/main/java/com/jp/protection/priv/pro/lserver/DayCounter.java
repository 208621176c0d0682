package com.jp.protection.priv.pro.lserver;

// the requests of one day
public class DayCounter {

	protected int succeededCount;
	protected int failedCount;
	protected int errorCount;
}
