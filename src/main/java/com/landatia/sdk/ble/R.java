package com.landatia.sdk.ble;

public final class R {
	public final static class string {
        public static int app_name = 2131034112;
	}
	public final static class style {
		public static int AppBaseTheme = 2131099648;
		public static int AppTheme = 2131099649;
	}
	public final static class drawable {
		public static int ic_launcher = 2130837585;
	}
}
