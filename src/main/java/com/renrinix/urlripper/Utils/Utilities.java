package com.renrinix.urlripper.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

// Utilities
public class Utilities {

  private Context context;
  private View view;
  private ProgressDialog mProgressDialog;

  // Constructor to initialize context
  public Utilities(Context context) {
    this.context = context;
  }

  // Constructor to initialize context and view
  public Utilities(Context context, View view) {
    this.context = context;
    this.view = view;
  }

  // Checks if Internet connectivity is available
  public Boolean isConnectedToInternet() {
    // Getting connectivity manager
    ConnectivityManager cm =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

    /* If Internet connection is not available or if
     * current active connection is in NOT CONNECTED mode
     * return false.
     */
    if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
      return false;
    }
    return true;
  }

  public void showShortToast(String message) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }


  public void showLongToast(String message) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
  }

  public void showShortSnackbar(String message) {
    // Requires the two-argument constructor, since view stays null otherwise.
    Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
  }

  // Opens url in the given browser package, as a custom tab or a plain view; returns false, after
  // telling the user, when that browser has since been uninstalled or disabled
  public boolean openInBrowser(String url, String browserPackage, boolean chromeCustomTab) {
    try {
      if (chromeCustomTab) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        // Setting the package pins the launch to the chosen browser, so the system does not ask
        // the user to choose one.
        customTabsIntent.intent.setPackage(browserPackage);
        customTabsIntent.launchUrl(context, Uri.parse(url));
      } else {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.setPackage(browserPackage);
        context.startActivity(i);
      }
      return true;
    } catch (ActivityNotFoundException e) {
      showShortToast("Chosen browser not found. Pick another in Settings");
      return false;
    }
  }

  public void hideKeyboard(Activity activity) {
    View focusedView = activity.getCurrentFocus();
    // Nothing focused means no keyboard to hide
    if (focusedView == null) {
      return;
    }
    InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  public void showProgressDialog(String progressMessage) {
    // The dialog is built once, so a later call shows the first message again and ignores the new
    // one.
    if (mProgressDialog == null) {
      mProgressDialog = new ProgressDialog(context);
      mProgressDialog.setMessage(progressMessage);
      mProgressDialog.setIndeterminate(true);
    }

    mProgressDialog.show();
  }

  public void hideProgressDialog() {
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      // hide() keeps the dialog alive so the next show can reuse it; it is never dismissed here.
      mProgressDialog.hide();
    }
  }
} // Utilities
