/*
 * Receives a link opened from another app, resolves where it finally leads, and opens that address
 * in the browser chosen during setup. When online, getHeaders requests the link on a background
 * thread and reads the final URL after redirects. When offline, or if the request fails, the
 * original link is used instead. openBrowser then either shows a timed dialog with the resolved
 * link or goes straight to startBrowserSession, and the activity finishes afterwards. The fields
 * read from Preferences in onCreate are shared by every later step, so they are filled before
 * getHeaders runs.
 */
package com.renrinix.urlripper;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renrinix.urlripper.FirstRun.SplashMain;
import com.renrinix.urlripper.Utils.Preferences;
import com.renrinix.urlripper.Utils.Utilities;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProcessIntent extends AppCompatActivity {

    private Preferences preferences;
    private Utilities utilities;
    /**
     * shortUrl is the incoming link; longUrl is written by the background task and read back in
     * onPostExecute.
     */
    private String browser, shortUrl, longUrl;
    /**
     * openBrowser is the flag that the dialog's dismiss listener reads to decide whether dismissal
     * launches the browser.
     */
    private boolean isChromeCustomTabEnabled, connectedToInternet, openBrowser;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            utilities = new Utilities(this);
            preferences = new Preferences(this);
            // Until setup has picked a browser there is no package to launch, so the link is
            // passed on to SplashMain as the redirectURL extra.
            if (preferences.getSplashShown()) {
                browser = preferences.getDefaultBrowser();
                isChromeCustomTabEnabled = preferences.getChromeCustomTab();
                connectedToInternet = utilities.isConnectedToInternet();
                shortUrl = data.toString();
                if (connectedToInternet) {
                    new getHeaders().execute();
                } else {
                    utilities.showShortToast("No internet connectivity. Opening link without checking");
                    // finish only marks the activity for closing, so the following openBrowser
                    // call can still launch the browser from it.
                    finish();
                    openBrowser(shortUrl);
                }
            } else {
                utilities.showLongToast("We'll open the link after completing this setup");
                Intent splashIntent = new Intent(this, SplashMain.class);
                splashIntent.putExtra("redirectURL", data.toString());
                startActivity(splashIntent);
                finish();
            }
        }
    }

    /**
     * Runs the request off the main thread because OkHttp's execute blocks; the result is
     * delivered to onPostExecute on the main thread.
     */
    private class getHeaders extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean fetchStatus;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(shortUrl)
                    .build();
            try {
                Response response = client.newCall(request).execute();
                // OkHttp follows redirects by default, so the final request's URL is where the
                // link ends up; for example, a short link answered with a redirect yields the
                // target address here.
                longUrl = response.request().url().toString();
                response.close();
                fetchStatus = true;
            } catch (Exception e) {
                fetchStatus = false;
            }
            return fetchStatus;
        }

        @Override
        protected void onPostExecute(Boolean fetchStatus) {
            if (fetchStatus) {
                openBrowser(longUrl);
            } else {
                utilities.showShortToast("Unable to extract link. Opening without checking");
                openBrowser(shortUrl);
            }
        }
    }

    private void openBrowser(String url) {
        // With the dialog enabled, the activity stays open until the dialog is dismissed;
        // otherwise it finishes right after launching the browser.
        if (preferences.getIntermediateDialog()) {
            // Offline, the dialog would only repeat the unresolved link, so it is skipped.
            if (connectedToInternet) {
                showDialogWithLongURL(url);
            } else {
                startBrowserSession(url);
            }
        } else {
            startBrowserSession(url);
            finish();
        }
    }

    private void showDialogWithLongURL(final String longURL) {
        // Starts true so that a timed-out dismissal opens the link; only the deny button clears
        // it.
        openBrowser = true;
        int dialogDisplayTime = preferences.getDialogDisplayTime();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.intermediate_dialog_title)
                .content(longURL)
                .negativeText(R.string.deny_action)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Clearing the flag before finishing means any later dismissal of the
                        // dialog does not launch the browser.
                        openBrowser = false;
                        finish();
                    }
                })
                .cancelable(false);

        final MaterialDialog dialog = builder.build();
        dialog.show();

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The check avoids dismissing a dialog that has already closed.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removing the callback stops the timer from firing after the dialog is gone.
                handler.removeCallbacks(runnable);
                if (openBrowser) {
                    startBrowserSession(longURL);
                }
                finish();
            }
        });
        // The delay is in milliseconds: a stored value of 3000 keeps the dialog up for three
        // seconds, after which it dismisses itself and the browser opens.
        handler.postDelayed(runnable, dialogDisplayTime);
    }

    private void startBrowserSession(String url) {
        utilities.openInBrowser(url, browser, isChromeCustomTabEnabled);
    }
}
