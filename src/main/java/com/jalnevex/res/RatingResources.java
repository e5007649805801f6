/*
 * Holds fixed integer resource ids for the rating prompt, grouped into nested classes by kind:
 * strings, integers, a boolean, views and one further id. Code for the prompt reads these
 * constants in place of looking names up at run time.
 */
package com.jalnevex.res;

/**
 * Resource ids used by the rating prompt.
 */
public final class RatingResources {
	/**
	 * The values are hard-coded, so they stay correct only while they equal the ids the build
	 * assigns to these resource names.
	 */
	public static final class StringIds {
		public static final int appirator_app_title = 2131623971;
		public static final int appirator_market_url = 2131623972;
		public static final int rate_title = 2131624004;
		public static final int rate_message = 2131624003;
		public static final int rate = 2131624000;
		public static final int rate_cancel = 2131624001;
		public static final int rate_later = 2131624002;
	}

	/**
	 * Integer resources that hold the prompt's day and launch thresholds.
	 */
	public static final class IntegerIds {
		public static final int appirator_days_before_reminding = 2131361795;
		public static final int appirator_days_until_prompt = 2131361796;
		public static final int appirator_launches_until_prompt = 2131361797;
	}

	public static final class BooleanIds {
		public static final int appirator_test_mode = 2131034117;
	}

	/**
	 * Ids of the views that the rating layout must contain for the prompt to find them.
	 */
	public static final class ViewIds {
		public static final int message = 2131296457;
		public static final int rate = 2131296494;
		public static final int rateLater = 2131296495;
		public static final int cancel = 2131296312;
	}

	public static final class MiscIds {
		public static final int appirater = 2131427359;
	}

}
