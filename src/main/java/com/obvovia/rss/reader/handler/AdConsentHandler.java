/*
 * Decides whether ads may be shown from the IAB TCF consent strings kept in the default shared
 * preferences, runs the User Messaging Platform consent flow, and shows a blocking dialog when
 * consent is missing. setupConsentInfo asks UMP for fresh consent information, lets UMP show its
 * form when required, and records canRequestAds and the consent status through PreferenceHandler.
 * showCustomConsentDialogIfRequired calls canShowAds and, for the unpaid app only, opens a
 * non-cancelable dialog whose three buttons unlock after a countdown. canShowAds reads the TCF
 * values directly from preferences rather than from consentInformation, so its answer follows
 * whatever is stored there.
 */
package com.obvovia.rss.reader.handler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.RssReaderApplication;
import com.news.mma.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AdConsentHandler {

    /**
     * Assigned only by setupConsentInfo. It stays null in the paid version and is read again later
     * inside the form callback.
     */
    private ConsentInformation consentInformation;
    /**
     * The most recently built dialog. It is kept so that a call made while this dialog is showing
     * returns false instead of opening a second one.
     */
    private Dialog mConsentDialog;

    /**
     * Reads a 1-based position in a TCF bit string. With "1101", index 3 gives false ('0'), index
     * 4 gives true, and index 5 gives false because the string has only four characters. An empty
     * or null string gives false for every index.
     */
    private boolean hasAttribute(String input, int index) {
        if (input == null) {
            return false;
        }
        return input.length() >= index && input.charAt(index-1) == '1';
    }

    /**
     * True only if every listed purpose has '1' in the consent string and vendor consent is also
     * true. It stops at the first missing purpose. With an empty list, vendor consent alone
     * decides the result.
     */
    private boolean hasConsentFor(List<Integer> indexes, String purposeConsent, boolean hasVendorConsent) {
        Iterator<Integer> iterator = indexes.iterator();
        boolean hasConsentFor = true;

        while (iterator.hasNext()) {
            Integer index = iterator.next();
            if (!hasAttribute(purposeConsent, index)) {
                hasConsentFor = false;
                break;
            }
        }
        return hasConsentFor && hasVendorConsent;
    }

    /**
     * Each purpose passes if it has purpose consent together with vendor consent, or purpose
     * legitimate interest together with vendor legitimate interest. A single failing purpose makes
     * the result false even though the loop does not break. An empty list gives true.
     */
    private boolean hasConsentOrLegitimateInterestFor(List<Integer> indexes, String purposeConsent, String purposeLI, boolean hasVendorConsent, boolean hasVendorLI) {
        Iterator<Integer> iterator = indexes.iterator();
        boolean hasConsentOrLegitimateInterestFor = true;

        while (iterator.hasNext()) {
            Integer index = iterator.next();
            boolean hasConsentOrLegIntForPurpose =
                    (hasAttribute(purposeConsent, index) && hasVendorConsent) ||
                            (hasAttribute(purposeLI, index) && hasVendorLI);
            if (!hasConsentOrLegIntForPurpose) {
                hasConsentOrLegitimateInterestFor = false;
            }
        }
        return hasConsentOrLegitimateInterestFor;
    }

    /**
     * Returns true when all four TCF strings are absent. Otherwise purpose 1 needs consent plus
     * vendor consent, and each of purposes 2, 7, 9 and 10 needs one of the two pairings described
     * at hasConsentOrLegitimateInterestFor.
     */
    public boolean canShowAds(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // --- Fetching the IAB purpose and vendor TC strings
        String purposeConsents = sharedPreferences.getString("IABTCF_PurposeConsents", "");
        String vendorConsents = sharedPreferences.getString("IABTCF_VendorConsents", "");
        String purposeLegintStr = sharedPreferences.getString("IABTCF_PurposeLegitimateInterests", "");
        String vendorLegintStr = sharedPreferences.getString("IABTCF_VendorLegitimateInterests", "");

        // If no IAB TC strings are stored, ads can be loaded without requesting consent.
        if (vendorConsents.isEmpty() && purposeConsents.isEmpty() && vendorLegintStr.isEmpty() && purposeLegintStr.isEmpty())
            return true;

        // --- Extracting the consent and legitimate interest of vendor 755
        boolean hasGoogleVendorConsent = hasAttribute(vendorConsents, 755);
        // A vendor position beyond the end of the stored string counts as absent, so either vendor
        // flag can be true only when its string reaches at least 755 characters.
        boolean hasGoogleVendorLegInt = hasAttribute(vendorLegintStr, 755);

        // Checking consent for the purposes 1
        List<Integer> indexesOfPurposesConsentToBeChecked = new ArrayList<>(1);
        indexesOfPurposesConsentToBeChecked.add(1);

        // Checking consent or legitimate interest for the purposes 2,7,9,10
        List<Integer> indexesOfPurposesLIToBeChecked = new ArrayList<>(4);
        indexesOfPurposesLIToBeChecked.add(2);
        indexesOfPurposesLIToBeChecked.add(7);
        indexesOfPurposesLIToBeChecked.add(9);
        // Example: purposeConsents "1000000000", purposeLegint "0100001011", and both vendor flags
        // true. Purpose 1 passes by consent, and 2, 7, 9 and 10 pass by legitimate interest, so
        // the result is true. With vendor legitimate interest false, purpose 2 fails and the
        // result is false.
        indexesOfPurposesLIToBeChecked.add(10);

        // Check if user has given consent
        return hasConsentFor(indexesOfPurposesConsentToBeChecked, purposeConsents, hasGoogleVendorConsent) &&
                hasConsentOrLegitimateInterestFor(indexesOfPurposesLIToBeChecked, purposeConsents, purposeLegintStr, hasGoogleVendorConsent, hasGoogleVendorLegInt);

    }

    /**
     * Asks UMP for the current consent state and shows its consent form when UMP requires one. The
     * paid version skips all of this.
     */
    public void setupConsentInfo(final Activity activity) {
        // Returns before consentInformation is assigned, so the field stays null for paid users.
        if(((RssReaderApplication)activity.getApplication()).isPaidVersion()) {
            return;
        }
        // Builds the request without marking the user as under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // Runs asynchronously. On success the form is loaded and shown only if UMP requires it. On
        // failure the error is only logged, and nothing is written to preferences.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity,
                        loadAndShowError -> {
                            // A form error is only logged. The code after it still runs, so
                            // preferences receive the latest UMP state whether or not the form
                            // failed.
                            if (loadAndShowError != null) {
                                // Consent gathering failed.
                                Log.w(AdConsentHandler.class.getName(), String.format("%s: %s",
                                        loadAndShowError.getErrorCode(),
                                        loadAndShowError.getMessage()));
                            }
                            PreferenceHandler.setCanRequestAds(null, activity, consentInformation.canRequestAds());
                            PreferenceHandler.setConsentStatus(null, activity, consentInformation.getConsentStatus());
                        }
                ),
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w(AdConsentHandler.class.getName(), String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });

        // Stores the value UMP reports right away, before the asynchronous update finishes. The
        // preference is therefore set even when the request fails, and the form callback
        // overwrites it later.
        PreferenceHandler.setCanRequestAds(null, activity, consentInformation.canRequestAds());
    }

    // Show the custom consent dialog if consent for ads is missing; its buttons
    // stay disabled until the countdown of the given milliseconds has finished
    public boolean showCustomConsentDialogIfRequired(Activity activity, final int countdownMillis) {
        // Returns false while an earlier dialog is still showing, in the paid version, or when
        // canShowAds is true. It returns true only after a new dialog has been shown.
        if(mConsentDialog != null && mConsentDialog.isShowing())
            return false;
        // Show the consent dialog to ask user to consent and upgrade to paid version.
        if(!((RssReaderApplication) activity.getApplication()).isPaidVersion() &&
                !canShowAds(activity)) {
            mConsentDialog = new Dialog(activity, R.style.DialogTheme);

            Window window = mConsentDialog.getWindow();
            // Without a window the method returns false and the new dialog is never shown,
            // although mConsentDialog already refers to it.
            if(window == null) {
                return false;
            }
            // Android requires window features to be requested before content is set, so this call
            // must stay ahead of setContentView.
            mConsentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(R.drawable.rounded_bg_dialog);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            mConsentDialog.setContentView(R.layout.consent_dialog);
            // Back presses and outside taps cannot close the dialog. Only the trial and consent
            // buttons dismiss it.
            mConsentDialog.setCancelable(false);
            Button trialVersionButton = (Button) mConsentDialog.findViewById(R.id.use_trial_version_button);
            trialVersionButton.setOnClickListener((v) -> {
                mConsentDialog.dismiss();
            });
            Button buyProVersionButton = (Button) mConsentDialog.findViewById(R.id.buy_pro_version_button);
            // Hidden in the science app. It still gets its listener and is still re-enabled when
            // the countdown ends.
            if(((RssReaderApplication) activity.getApplication()).isScienceApp()) {
                buyProVersionButton.setVisibility(View.GONE);
            }
            buyProVersionButton.setOnClickListener((v) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the paid app's store page, built from app_url plus the paid package name.
                // setPackage limits the intent to the Play Store app. The dialog stays open
                // afterwards.
                intent.setData(Uri.parse(activity.getString(R.string.app_url) + activity.getString(R.string.package_name_paid)));
                intent.setPackage("com.android.vending");
                activity.startActivity(intent);
            });
            Button consentButton = (Button) mConsentDialog.findViewById(R.id.consent_button);
            consentButton.setOnClickListener((v) -> {
                // Opens UMP's privacy options form and dismisses this dialog at once, without
                // waiting for the form's result.
                UserMessagingPlatform.showPrivacyOptionsForm(activity, consentFormError -> {
                    if(consentFormError != null) {
                        Log.w(AdConsentHandler.class.getName(), String.format("%s: %s",
                                consentFormError.getErrorCode(),
                                consentFormError.getMessage()));
                    }
                });
                mConsentDialog.dismiss();
            });
            // All three buttons start disabled and are enabled only by the countdown's onFinish.
            trialVersionButton.setEnabled(false);
            consentButton.setEnabled(false);
            buyProVersionButton.setEnabled(false);
            // start the countdown once the dialog is shown
            mConsentDialog.setOnShowListener(dialogInterface -> {
                // The countdown ticks every 100 ms, so the labels count down in steps of roughly
                // one second.
                CountDownTimer cTimer = new CountDownTimer(countdownMillis, 100) {
                    public void onFinish() {
                        // Re-enables the buttons only if the dialog is still on screen when the
                        // time runs out.
                        if(mConsentDialog.isShowing()) {
                            trialVersionButton.setText(activity.getString(R.string.use_trial_version));
                            trialVersionButton.setEnabled(true);
                            consentButton.setText(activity.getString(R.string.update_consent));
                            consentButton.setEnabled(true);
                            buyProVersionButton.setText(activity.getString(R.string.upgrade_to_pro_version));
                            buyProVersionButton.setEnabled(true);
                        }
                    }
                    public void onTick(long millisUntilFinished) {
                        // Adds one to the whole seconds left so the label never shows zero; for
                        // example, 2300 ms shows "(3)" and 900 ms shows "(1)".
                        trialVersionButton.setText(String.format(Locale.getDefault(), "%s (%d)",
                                activity.getString(R.string.use_trial_version),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                        consentButton.setText(String.format(Locale.getDefault(), "%s (%d)",
                                activity.getString(R.string.update_consent),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                        buyProVersionButton.setText(String.format(Locale.getDefault(), "%s (%d)",
                                activity.getString(R.string.upgrade_to_pro_version),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                    }
                };
                cTimer.start();
            });
            // Showing the dialog triggers the OnShowListener above, which starts the countdown.
            mConsentDialog.show();

            return true;
        }
        return false;
    }
}
