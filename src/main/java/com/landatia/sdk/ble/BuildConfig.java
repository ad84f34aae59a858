package com.landatia.sdk.ble;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
