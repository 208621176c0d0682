package com.jp.protection.priv.pro.lserver;

// the most licence sessions at once on one day
public class SessionCounter {

	protected int max;
}
