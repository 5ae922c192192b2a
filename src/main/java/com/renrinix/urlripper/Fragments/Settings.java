/*
 * A settings screen that loads its entries from the preferences XML and handles clicks on two of
 * them: the default browser and how long a dialog is shown. The browser picker lists the apps that
 * can view an http link. A custom-tab entry comes first when the com.android.chrome package is
 * among them, and the choice is stored as a package name plus a custom-tab flag. The time picker
 * maps between a millisecond value in Preferences and a position in the dialog_time string array.
 * Both pickers read Preferences to preselect an item and write the choice back from the dialog
 * callback.
 */
package com.renrinix.urlripper.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renrinix.urlripper.MainActivity;
import com.renrinix.urlripper.R;
import com.renrinix.urlripper.Utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class Settings extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    private Preference defaultBrowser, dialogTime;
    private Preferences preferences;
    private Context context;
    /**
     * Package stored as the default browser, reread each time the browser picker opens; the picker
     * checks it for null before matching.
     */
    private String selectedBrowser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML has to be added before findPreference is called, since the lookups below search
        // the entries it creates.
        addPreferencesFromResource(R.xml.preferences);

        context = getActivity();
        preferences = new Preferences(context);
        ((MainActivity) getActivity()).setToolbarTitleSubtitle(getString(R.string.app_settings), null);

        //Initialize preferences
        defaultBrowser = findPreference("DefaultBrowser");
        dialogTime = findPreference("pickDialogTime");

        // These keys must match both the XML and the string cases in onPreferenceClick, or a click
        // reaches no picker.
        defaultBrowser.setOnPreferenceClickListener(this);
        dialogTime.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case "DefaultBrowser":
                showBrowserPickerDialog();
                break;

            case "pickDialogTime":
                showDialogTimePicker();
                break;
        }

        // true marks the click as handled for every key, including any the switch does not list.
        return true;
    }

    private void showDialogTimePicker() {

        // The time is stored in milliseconds and the dialog_time array starts at 3 seconds, so a
        // stored 5000 preselects index 2, and choosing index 2 stores (2 + 3) * 1000.
        int selectedDisplayTime = preferences.getDialogDisplayTime() / 1000;
        selectedDisplayTime -= 3;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.intermediate_dialog_time_picker_title)
                .items(getResources().getStringArray(R.array.dialog_time))
                .itemsCallbackSingleChoice(selectedDisplayTime, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                        preferences.setDialogDisplayTime((which + 3) * 1000);
                        return true;
                    }
                })
                .positiveText(R.string.confirm_action)
                .show();
    }

    /**
     * Builds two parallel lists of display names and package names, where the same index names the
     * same entry, so the position chosen in the dialog maps straight to a package.
     */
    private void showBrowserPickerDialog() {
        String[] browserDisplayName;
        String[] browserIntentName;
        final List<String> browsers = new ArrayList<>();
        final List<String> browserIntent = new ArrayList<>();
        List<ResolveInfo> list;
        int index = -1; //Setting to invalid index

        //Getting previously selected browser
        selectedBrowser = preferences.getDefaultBrowser();
        PackageManager packageManager = getActivity().getPackageManager();

        //Check for installed web browsers
        final Intent intentTest = new Intent(Intent.ACTION_VIEW);
        // Any app that resolves an ACTION_VIEW intent for an http url counts as a browser here.
        intentTest.setData(Uri.parse("http://www.google.com"));

        // PackageManager.MATCH_ALL exists only from API 23 (M), so older releases query with
        // MATCH_DEFAULT_ONLY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            list = packageManager.queryIntentActivities(intentTest, PackageManager.MATCH_DEFAULT_ONLY);
        else
            list = packageManager.queryIntentActivities(intentTest, PackageManager.MATCH_ALL);


        //Adding Chrome Custom Tab entry
        for (ResolveInfo resolveInfo : list) {
            // This loop runs before the general one so that the custom-tab entry takes index 0,
            // which the selection callback relies on; Chrome is listed again under its own label
            // by the second loop.
            String appIntent = resolveInfo.activityInfo.applicationInfo.packageName;

            if(appIntent.equalsIgnoreCase("com.android.chrome")) {
                browsers.add("Chrome Custom Tab (Recommended)");
                browserIntent.add(appIntent);
            }
        }

        //Adding other installed browsers
        for(ResolveInfo resolveInfo : list) {
            String appName = resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString();
            String appIntent = resolveInfo.activityInfo.applicationInfo.packageName;

            //Not adding this app
            if(!appName.equalsIgnoreCase("URL Ripper")) {
                browsers.add(appName);
                browserIntent.add(appIntent);
            }
        }

        //Convert list to array for use in Dialog
        browserDisplayName = browsers.toArray(new String[browsers.size()]);
        browserIntentName = browserIntent.toArray(new String[browserIntent.size()]);

        //Find the currently selected browser to check it by default
        if (selectedBrowser != null) {
            // With the custom-tab flag set, index 0 is preselected without checking what sits
            // there.
            if(preferences.getChromeCustomTab()) {
                index = 0;
            } else {
                // The loop does not stop at the first match, so the last one wins. With Chrome
                // installed and the flag off, com.android.chrome matches at index 0 and again at
                // its plain entry, say index 1, so index ends at 1 and the plain entry is
                // preselected.
                for (int i = 0; i < browserIntentName.length; i++) {
                    if (selectedBrowser.equalsIgnoreCase(browserIntentName[i])) {
                        index = i;
                    }
                }
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.default_browser)
                .items(browserDisplayName)
                .itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        // Index 0 is the custom-tab entry only when Chrome is installed; otherwise
                        // the first ordinary browser sits there.
                        if(which == 0 && browserIntentName[0].equalsIgnoreCase("com.android.chrome")) {
                            //Selected Chrome Custom Tab, adding Chrome package name
                            updateBrowserPreference(browserIntentName[which], true);
                        } else {
                            //Selected browser other than Chrome
                            updateBrowserPreference(browserIntentName[which], false);
                        }

                        return true;
                    }
                })
                .positiveText(R.string.confirm_action)
                .show();
    }


    /**
     * Stores the package and the flag together, so the saved browser and the custom-tab setting
     * come from the same dialog choice.
     */
    private void updateBrowserPreference(String browser, boolean isChromeCustomTabSelected) {
        preferences.setDefaultBrowser(browser);
        preferences.setChromeCustomTab(isChromeCustomTabSelected);
    }
}
