/*
 * Chooses and applies the activity theme from the stored preference and keeps the choice in static
 * fields that any part of the app can read. onActivityCreateSetTheme fills styleId and the three
 * colour resource IDs. isDarkTheme and isDefaultTheme compare styleId against the known styles, so
 * both return false until it has run once. changeToTheme restarts the current activity so that a
 * newly chosen theme takes effect.
 */
package com.obvovia.rss.reader.theme;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;

import com.obvovia.rss.reader.PreferenceHandler;
import com.news.mma.R;

public class ThemeUtils {

    public static final String INTENT_CHANGE_THEME = "changeTheme";
    /**
     * These hold resource IDs, not colour values, for the current theme; 0 means no theme has been
     * applied yet.
     */
    public static int styleId = 0;
    public static int primaryColor = 0;
    public static int primaryColorDark = 0;
    public static int windowBackground = 0;

    public static void changeToTheme(Activity activity) {
        changeToTheme(activity, true);
    }

    public static void changeToTheme(Activity activity, boolean transition) {

        // The activity is finished and relaunched with its own intent, which now carries the
        // change-theme extra set to true.
        activity.finish();

        Intent intent = activity.getIntent();
        intent.putExtra(ThemeUtils.INTENT_CHANGE_THEME, true);

        activity.startActivity(intent);

        // With transition false, both animations are set to 0, so the restart happens without an
        // animation.
        if (!transition)
            activity.overridePendingTransition(
                    0, 0); //Remove transition

    }

    public static int getThemeColor(Activity activity, int id) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();

        // Resolving references means an attribute that points to a colour resource yields the
        // final colour in data.
        theme.resolveAttribute(
                id, typedValue, true);
        return typedValue.data;
    }

    public static boolean isDarkTheme() {
        return (ThemeUtils.styleId == R.style.myPreferenceThemeDark ||
                ThemeUtils.styleId == R.style.myAppThemeDark);
    }

    public static boolean isDefaultTheme() {
        return (ThemeUtils.styleId == R.style.myPreferenceThemeDefault ||
                ThemeUtils.styleId == R.style.myAppThemeDefault);
    }

    public static void onActivityCreateSetTheme(Activity activity, boolean preferenceActivity) {

        String theme = PreferenceHandler.getTheme(null, activity);

        if (theme.equals(activity.getString(R.string.theme_default_value))) {

            ThemeUtils.styleId = (preferenceActivity) ? R.style.myPreferenceThemeDefault : R.style.myAppThemeDefault;
            ThemeUtils.primaryColor = R.color.primaryColor;
            ThemeUtils.primaryColorDark = R.color.primaryColorDark;
            ThemeUtils.windowBackground = R.color.windowBackgroundDefault;

        } else if (theme.equals(activity.getString(R.string.theme_dark_value))) {

            ThemeUtils.styleId = (preferenceActivity) ? R.style.myPreferenceThemeDark : R.style.myAppThemeDark;
            ThemeUtils.primaryColor = R.color.primaryColorBlack;
            ThemeUtils.primaryColorDark = R.color.primaryColorDarkBlack;
            ThemeUtils.windowBackground = R.color.windowBackgroundDark;
        }
        else
        {
            // An unrecognised theme value gets the same styles and colours as the default value.
            ThemeUtils.styleId = (preferenceActivity) ? R.style.myPreferenceThemeDefault : R.style.myAppThemeDefault;
            ThemeUtils.primaryColor = R.color.primaryColor;
            ThemeUtils.primaryColorDark = R.color.primaryColorDark;
            ThemeUtils.windowBackground = R.color.windowBackgroundDefault;
        }

        // setTheme must run before the activity inflates its views for the style to take effect.
        activity.getWindow().setBackgroundDrawableResource(ThemeUtils.windowBackground);

        //noinspection WrongThread
        activity.setTheme(ThemeUtils.styleId);
    }

}
