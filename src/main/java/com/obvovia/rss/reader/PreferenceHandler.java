/*
 * Reads and writes the app's settings and bookkeeping flags as static methods over
 * SharedPreferences, with no state of their own. Every method accepts a null preferences object
 * and then falls back to the default SharedPreferences of the given context, so callers may pass
 * either. Some keys are the constants below and others come from string resources, so those depend
 * on the resource values. Several numeric settings are stored as strings and parsed on read, while
 * the rest use native boolean, int or long entries. Every setter writes through an editor and
 * apply().
 */
package com.obvovia.rss.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.news.mma.R;

import java.util.Date;

/**
 * Class for saving preferences.
 * 
 *
 */
public class PreferenceHandler {

	private static final String SHARED_PREF_APP_VISIBLE = "app_visible";

	private static final String SHARED_PREF_CLEANUP = "cleanup";

	private static final String SHARED_PREF_CLEANUP_DATE = "cleanup_date";

	private static final String SHARED_PREF_CLEAR_CACHE_ON_EXIT = "pref_clear_cache_on_exit";

	private static final String SHARED_PREF_DEFAULT_FEED = "default_feed";

	private static final String SHARED_PREF_EXTERNAL_BROWSER = "external_browser_checkbox";

	/**
	 * Read with a default of true, so a fresh install counts as first use until
	 * setFirstTimeUsingAppInPref stores false.
	 */
	private static final String SHARED_PREF_FIRST_TIME = "firstTime";
	
	/**
	 * Written by setShowExactAlarmDisabledDialogFirstTime and read with a default of true by
	 * showExactAlarmDisabledDialogFirstTime.
	 */
	private static final String SHARED_PREF_FIRST_TIME_EXACT_ALARM_DISABLED_DIALOG = "firstTimeExactAlarmDisabledDialog";

	private static final String SHARED_PREF_REFRESH = "refresh";

	/**
	 * Public, so code outside this class can use the same key name; the getter here defaults to
	 * true.
	 */
	public static final String SHARED_PREF_SHOW_IMAGES_IN_LIST = "show_images_in_list";

	private static final String SHARED_PREF_SHOW_NEXT_FEED = "show_next_feed_when_marked_all_read";

	private static final String SHARED_PREF_SHOW_READ = "show_read";

	private static final String SHARED_PREF_START_WITH_FEED = "start_with_feed";

	private static final String SHARED_PREF_START_WITH_LEFT_DRAWER_OPEN = "start_with_left_drawer_open";

	private static final String SHARED_PREF_SWIPE_ACTION = "pref_swipe_action";

	/**
	 * Public key whose value is stored as a string by setSyncInPref and parsed back to an int by
	 * getSyncFromPref.
	 */
	public static final String SHARED_PREF_SYNC = "sync";

	private static final String SHARED_PREF_SYNC_AT_START = "sync_at_start";

	/**
	 * Public key read as a string and parsed to an int, with "60" when nothing is stored.
	 */
	public static final String SHARED_PREF_SYNC_FREQUENCY = "sync_frequency";

	/**
	 * Public key holding a native int, unlike the string-backed numeric keys above.
	 */
	public static final String SHARED_PREF_VERSION_CODE = "version_code";

	/**
	 * The key is looked up from a string resource, and the result stays false until
	 * setCanRequestAds stores true under the same resource key.
	 */
	public static boolean canRequestAds(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		boolean returnValue = pref.getBoolean(context.getString(R.string.can_request_ads), false);
		return returnValue;
	}

	/**
	 * Returns the stored cleanup time in milliseconds as a Date. On the first call it also stores
	 * the current time, so later calls return that first time until setCleanupDateInPref changes
	 * it.
	 */
	public static Date getCleanupDateFromPref(SharedPreferences pref,
			Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		long date = pref.getLong(SHARED_PREF_CLEANUP_DATE, 0);

		// A stored 0 is treated the same as a missing entry. For example, with nothing stored the
		// current time is saved and returned, and a later call reads that saved value back instead
		// of the clock.
		if (date == 0) {
			date = System.currentTimeMillis();
			setCleanupDateInPref(pref, context, date);
		}
		return new Date(date);
	}

	/**
	 * The cleanup value is stored as a string and parsed here, so a non-numeric stored string
	 * throws NumberFormatException; with nothing stored the result is 1.
	 */
	public static int getCleanupFromPref(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return Integer.parseInt(pref.getString(SHARED_PREF_CLEANUP, "1"));
	}

	/**
	 * Parsed from a string entry like the cleanup value, giving 2 when nothing is stored.
	 */
	public static int getDefaultFeedFromPref(SharedPreferences pref,
			Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return Integer.parseInt(pref.getString(SHARED_PREF_DEFAULT_FEED, "2"));
	}

	/**
	 * Reads a native int under a resource-defined key, giving 0 when nothing has been saved by
	 * setConsentStatus.
	 */
	public static int getPreviousConsentStatus(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		int returnValue = pref.getInt(context.getString(R.string.consent_status), 0);
		return returnValue;
	}

	/**
	 * Parses the string written by setStartWithFeedPref; for example a saved feed 42 is stored as
	 * "42" and returned as 42, and nothing stored gives 0.
	 */
	public static Long getStartWithFeedFromPref(SharedPreferences pref,
			Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return Long.parseLong(pref.getString(SHARED_PREF_START_WITH_FEED, "0"));
	}

	/**
	 * Stored as a string and parsed, giving 1 when nothing is stored.
	 */
	public static int getSyncAtStartFromPref(SharedPreferences pref,
			Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return Integer.parseInt(pref.getString(
				SHARED_PREF_SYNC_AT_START, "1"));
	}

	public static int getSyncFrequencyFromPref(SharedPreferences pref,
			Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return Integer.parseInt(pref.getString(
				SHARED_PREF_SYNC_FREQUENCY, "60"));
	}

	/**
	 * Retrieve the synchronization status from the shared preferences of the app
	 * 
	 * @param pref SharedPreferences where to find the requested information
	 * @param context application context
	 * @return the synchronization status stored in the preferences
	 */
	public static int getSyncFromPref(SharedPreferences pref,
			Context context) {
		if (pref == null) {
		    pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Paired with setSyncInPref, which writes the int as a string; writing it with putInt
		// under this key would make getString throw ClassCastException.
		return Integer.parseInt(pref.getString(
				SHARED_PREF_SYNC, "1"));
	}

	public static String getTheme(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Both the key and the fallback value come from string resources, so the result is the
		// resource default until setTheme stores another value.
		return pref.getString(
				context.getString(R.string.preference_key_theme),
				context.getString(R.string.theme_default_value));
	}

	public static int getVersionCode(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Gives -1 when nothing is stored, which lets callers tell a missing version code from a
		// saved one as long as -1 is never saved.
		return pref.getInt(SHARED_PREF_VERSION_CODE, -1);
	}

	public static boolean isAppVisible(SharedPreferences pref,
			Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Defaults to false and is changed only through setAppVisibleInPref.
		return pref.getBoolean(SHARED_PREF_APP_VISIBLE, false);
	}

	public static boolean isClearCacheEnabled(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return pref.getBoolean(SHARED_PREF_CLEAR_CACHE_ON_EXIT, false);
	}

	public static boolean isExternalBrowserSet(SharedPreferences pref,
			Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return pref.getBoolean(SHARED_PREF_EXTERNAL_BROWSER, false);
	}

	public static boolean isFirstTimeUsingAppSet(SharedPreferences pref,
			Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return pref.getBoolean(SHARED_PREF_FIRST_TIME, true);
	}

	public static boolean isMarkAllReadConfirmDialogEnabled(
			SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// The key comes from a string resource; the confirm dialog counts as enabled until a false
		// value is stored.
		return pref.getBoolean(
				context.getString(R.string.preference_key_mark_all_read_confirm_dialog), true);
	}

	public static boolean isNotificationSet(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Defaults to true, so notifications count as allowed until setNotificationPref stores
		// false.
		boolean returnValue = pref.getBoolean(context.getString(R.string.preference_key_notifications), true);
		return returnValue;
	}

	public static boolean isPrivacyOptionsRequired(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Defaults to true until setPrivacyOptionsRequired stores false under the same resource
		// key.
		boolean returnValue = pref.getBoolean(context.getString(R.string.privacy_options_required), true);
		return returnValue;
	}

	public static boolean isRefreshSet(SharedPreferences pref,
			Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Defaults to false and is changed only through setRefreshInPref.
		return pref.getBoolean(SHARED_PREF_REFRESH, false);
	}

	public static boolean isShowImagesInListSet(SharedPreferences pref,
			Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return pref.getBoolean(SHARED_PREF_SHOW_IMAGES_IN_LIST, true);
	}

	/**
	 * Checks if the read items are to be shown based on the status in the shared preferences
	 * 
	 * @param pref preferences where to look for the configuration
	 * @param context application context
	 * @return true if read items need to be shown
	 */
	public static boolean isShowReadSet(SharedPreferences pref,
			Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return pref.getBoolean(SHARED_PREF_SHOW_READ, false);
	}

	public static boolean isStartWithLeftDrawerOpenSet(
			SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Defaults to false, so the drawer counts as closed unless true has been stored.
		return pref.getBoolean(SHARED_PREF_START_WITH_LEFT_DRAWER_OPEN,
				false);
	}

	public static boolean isSwipeActionFromPrefActivated(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Reads a native boolean; a value stored under this key with another type would make
		// getBoolean throw ClassCastException.
		return pref.getBoolean(SHARED_PREF_SWIPE_ACTION, false);
	}

	public static boolean isVisitWebsiteButtonEnabled(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// The key comes from a string resource and the default is true.
		return pref.getBoolean(context.getString(R.string.preference_key_visit_website), true);
	}

	public static boolean ledWhenNotification(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// The LED option defaults to false like the sound and vibrate options below.
		return pref.getBoolean(context.getString(R.string.preference_key_notification_led), false);
	}

	public static boolean loadWebsiteDirectly(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return pref.getBoolean(context.getString(R.string.preference_key_go_directly_to_website), false);
	}

	public static void setAppVisibleInPref(SharedPreferences pref, Context context, boolean visible) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(SHARED_PREF_APP_VISIBLE, visible);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so getters called right after see the new value.
		edit.apply();
	}

	public static void setCanRequestAds(SharedPreferences pref, Context context, boolean canRequestAds) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(context.getString(R.string.can_request_ads), canRequestAds);
		edit.apply();
	}

	/**
	 * The date is a boxed Long but putLong takes a primitive, so it must not be null.
	 */
	public static void setCleanupDateInPref(SharedPreferences pref, Context context, Long date) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong(SHARED_PREF_CLEANUP_DATE, date);
		edit.apply();
	}

	public static void setConsentStatus(SharedPreferences pref, Context context, int status) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		// Writes a native int under the same resource key that getPreviousConsentStatus reads.
		edit.putInt(context.getString(R.string.consent_status), status);
		edit.apply();
	}

	public static void setFirstTimeUsingAppInPref(SharedPreferences pref,
			Context context, boolean firstTime) {
		if (pref == null) {
		    pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		// Storing false here makes isFirstTimeUsingAppSet return false from then on.
		edit.putBoolean(SHARED_PREF_FIRST_TIME, firstTime);
		edit.apply();
	}

	public static void setNotificationPref(SharedPreferences pref, Context context, boolean allowNotifications) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(context.getString(R.string.preference_key_notifications), allowNotifications);
		edit.apply();
	}

	public static void setPrivacyOptionsRequired(SharedPreferences pref, Context context, boolean privacyOptionsRequired) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(context.getString(R.string.privacy_options_required), privacyOptionsRequired);
		edit.apply();
	}

	public static void setRefreshInPref(SharedPreferences pref, Context context,
			boolean refresh) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(SHARED_PREF_REFRESH, refresh);
		edit.apply();
	}

	public static void setShowExactAlarmDisabledDialogFirstTime(
			SharedPreferences pref, Context context, boolean firstTime) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(SHARED_PREF_FIRST_TIME_EXACT_ALARM_DISABLED_DIALOG,
                        firstTime);
		edit.apply();
	}

	public static void setShowReadInPref(SharedPreferences pref, Context context,
			boolean show) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(SHARED_PREF_SHOW_READ, show);
		edit.apply();
	}

	public static void setStartWithFeedPref(SharedPreferences pref, Context context, long feed) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		// Stored as a string so that getStartWithFeedFromPref can parse it with Long.parseLong.
		edit.putString(SHARED_PREF_START_WITH_FEED, String.valueOf(feed));
		edit.apply();
	}

	/**
	 * Set the synchronization status in the shared preferences
	 * 
	 * @param pref SharedPreferences where to save the synchronization status
	 * @param context application context
	 * @param sync synchronization status that is currently on
	 */
	public static void setSyncInPref(SharedPreferences pref, Context context, int sync) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		// The int is turned into its decimal string, for example 3 becomes "3", matching the parse
		// in getSyncFromPref.
		edit.putString(SHARED_PREF_SYNC, String.valueOf(sync));
		edit.apply();
	}

	public static void setTheme(SharedPreferences pref, Context context, String theme) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		// Stores under the same resource key that getTheme reads, so the value replaces the
		// resource default.
		edit.putString(context.getString(R.string.preference_key_theme), theme);
		edit.apply();
	}

	public static void setVersionCode(SharedPreferences pref, Context context, int versionCode) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = pref.edit();
		// A stored value replaces the -1 that getVersionCode returns when nothing is saved.
		edit.putInt(SHARED_PREF_VERSION_CODE, versionCode);
		edit.apply();
	}

	public static boolean showExactAlarmDisabledDialogFirstTime(
			SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Defaults to true until setShowExactAlarmDisabledDialogFirstTime stores false.
		return pref.getBoolean(SHARED_PREF_FIRST_TIME_EXACT_ALARM_DISABLED_DIALOG, true);
	}

	public static boolean showNextFeed(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Defaults to true, so moving to the next feed counts as on unless false is stored.
		return pref.getBoolean(SHARED_PREF_SHOW_NEXT_FEED, true);
	}

	public static boolean showTitleOnly(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Defaults to false, so full items are shown unless the title-only option has been stored
		// as true.
		return pref.getBoolean(context.getString(R.string.preference_key_only_title), false);
	}

	public static boolean soundWhenNotification(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return pref.getBoolean(context.getString(R.string.preference_key_notification_sound),  false);
	}

	public static boolean vibrateWhenNotification(SharedPreferences pref, Context context) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return pref.getBoolean(context.getString(R.string.preference_key_notification_vibrate), false);
	}
}
