/*
 * Reads and writes a few user settings in the app's default shared preferences, obtained once in
 * the constructor. Each setter opens a fresh editor, stores one key and commits it before
 * returning. Each getter supplies a fallback value for when its key has never been stored.
 */
package com.renrinix.urlripper.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// Preferences
public class Preferences {

  private Context context;
  /**
   * Replaced on every setter call, so no edit carries over between calls.
   */
  private SharedPreferences.Editor editor;
  private SharedPreferences sharedPref;

  public Preferences(Context ctxt) {
    context = ctxt;
    sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public void setDefaultBrowser(String browser) {
    // Get Shared Preference Reference and store default browser
    editor = sharedPref.edit();
    editor.putString("selectedBrowser", browser);
    // commit writes synchronously, so a getDefaultBrowser call right after this sees the new
    // value.
    editor.commit();
  }

  public String getDefaultBrowser() {
    // Returns null until a browser has been stored, so callers must handle null.
    return sharedPref.getString("selectedBrowser", null);
  }

  public void setChromeCustomTab(boolean isEnabled) {
    editor = sharedPref.edit();
    editor.putBoolean("chromeCustomTabSelected", isEnabled);
    editor.commit();
  }

  public boolean getChromeCustomTab() {
    // Custom tabs count as enabled until the user turns them off.
    return sharedPref.getBoolean("chromeCustomTabSelected", true);
  }

  public boolean getIntermediateDialog() {
    // False unless something has stored this key.
    return sharedPref.getBoolean("showLongURLDialog", false);
  }

  public void setDialogDisplayTime(int milliseconds) {
    editor = sharedPref.edit();
    editor.putInt("dialogDisplayTime", milliseconds);
    editor.commit();
  }

  public int getDialogDisplayTime() {
    // In milliseconds; defaults to 4 seconds when nothing has been stored.
    return sharedPref.getInt("dialogDisplayTime", 4000);
  }

  public void setSplashShown(boolean shown) {
    editor = sharedPref.edit();
    editor.putBoolean("splashShown", shown);
    editor.commit();
  }

  public boolean getSplashShown() {
    // False until setSplashShown(true) has been committed.
    return sharedPref.getBoolean("splashShown", false);
  }

} // Preferences
