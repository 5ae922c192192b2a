/*
 * Builds the browser picker shown on the second intro slide. It asks the package manager which
 * apps can view a web address and puts a Chrome Custom Tab entry first when Chrome is among them.
 * It then lists each handler by its label, except one labelled URL Ripper. Labels and package
 * names are kept in two parallel arrays, and one radio button is made per entry. A selection saves
 * the matching package and the custom-tab setting to Preferences and enables the intro's finish
 * button.
 */
package com.renrinix.urlripper.FirstRun;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.renrinix.urlripper.R;
import com.renrinix.urlripper.Utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class SplashSecond extends Fragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Parallel arrays: index i of browserDisplayName is the label for the package at index i of
     * browserIntentName.
     */
    private String[] browserDisplayName;
    private String[] browserIntentName;
    private LinearLayout linearLayout;
    private Preferences preferences;

    public static SplashSecond newInstance() {
        return new SplashSecond();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> browsers = new ArrayList<>();
        List<String> browserIntent = new ArrayList<>();
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> list;
        Intent intentTest = new Intent(Intent.ACTION_VIEW);
        intentTest.setData(Uri.parse("http://www.google.com"));
        // MATCH_ALL is available from API 23 and returns every matching activity, not only
        // default-category ones; earlier versions use MATCH_DEFAULT_ONLY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            list = packageManager.queryIntentActivities(intentTest, PackageManager.MATCH_DEFAULT_ONLY);
        } else {
            list = packageManager.queryIntentActivities(intentTest, PackageManager.MATCH_ALL);
        }
        // This first pass only places the custom-tab entry ahead of all others, so it sits at
        // index 0 when Chrome is installed; Chrome is listed again under its own label in the next
        // pass.
        for (ResolveInfo info : list) {
            String appIntent = info.activityInfo.applicationInfo.packageName;
            if (appIntent.equalsIgnoreCase("com.android.chrome")) {
                browsers.add("Chrome Custom Tab (Recommended)");
                browserIntent.add(appIntent);
            }
        }
        for (ResolveInfo info : list) {
            String appName = info.activityInfo.applicationInfo.loadLabel(packageManager).toString();
            String appIntent = info.activityInfo.applicationInfo.packageName;
            // Skips any handler labelled URL Ripper, comparing labels without regard to case.
            if (!appName.equalsIgnoreCase("URL Ripper")) {
                browsers.add(appName);
                browserIntent.add(appIntent);
            }
        }
        browserDisplayName = browsers.toArray(new String[browsers.size()]);
        browserIntentName = browserIntent.toArray(new String[browserIntent.size()]);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash_second, container, false);
        linearLayout = view.findViewById(R.id.linearLayoutSplashRadio);
        preferences = new Preferences(getActivity());
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs in onActivityCreated because it needs both the arrays from onCreate and
        // linearLayout from onCreateView.
        int availableBrowsers = browserDisplayName.length;
        AppCompatRadioButton[] radioButtons = new AppCompatRadioButton[availableBrowsers];
        RadioGroup radioGroup = new RadioGroup(getActivity());
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        // Buttons are added to the group in array order, so each button's child index equals its
        // array index.
        for (int i = 0; i < availableBrowsers; i++) {
            radioButtons[i] = new AppCompatRadioButton(getActivity());
            radioGroup.addView(radioButtons[i]);
            radioButtons[i].setText(browserDisplayName[i]);
            radioButtons[i].setTextColor(Color.WHITE);
            radioButtons[i].setSupportButtonTintList(ColorStateList.valueOf(Color.WHITE));
        }
        linearLayout.addView(radioGroup);
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        View radioButton = group.findViewById(checkedId);
        // The child index maps the checked button back to the arrays; for example, picking the
        // third button gives 2 and saves browserIntentName[2].
        int radioId = group.indexOfChild(radioButton);
        preferences.setDefaultBrowser(browserIntentName[radioId]);
        // Index 0 turns custom tabs on when it is the Chrome entry; any other choice turns them off.
        if (radioId == 0 && browserIntentName[0].equalsIgnoreCase("com.android.chrome")) {
            preferences.setChromeCustomTab(true);
        } else {
            preferences.setChromeCustomTab(false);
        }
        ((SplashMain) getActivity()).setProgressButtonEnabled(true);
    }

}
