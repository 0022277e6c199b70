package com.selvotra.resources;

public final class R {
	
	public static final class string {
		public final static int gcm_defaultSenderId = 0x7f050037;
		public final static int default_web_client_id = 0x7f050035;
		public final static int firebase_database_url = 0x7f050036;
		public final static int google_api_key = 0x7f050038;
		public final static int google_app_id = 0x7f050039;
		public final static int google_crash_reporting_api_key = 0x7f05003a;
		public final static int project_id = 0x7f05003b;
	}

	public static final class drawable {
		public final static int lightseekers_notification = 0x7f02006c;
	}
}
