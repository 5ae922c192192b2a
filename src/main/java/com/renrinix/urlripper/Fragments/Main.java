/*
 * Turns a short link into the address it finally resolves to, then lets that address be opened,
 * copied or shared. A click on the extract button hides the keyboard and checks connectivity. It
 * then validates the typed text, normalizes it into the shortURL field and starts the getLongURL
 * task. That task hides the input panel, requests the url off the main thread and, on success,
 * shows the final address in a result card. The open, copy and share buttons all read the card's
 * text, so they act on the last result shown.
 */
package com.renrinix.urlripper.Fragments;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrinix.urlripper.MainActivity;
import com.renrinix.urlripper.R;
import com.renrinix.urlripper.Utils.Preferences;
import com.renrinix.urlripper.Utils.Utilities;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Main extends Fragment implements View.OnClickListener {

    private RelativeLayout relativeLayoutShortURL;
    private EditText editTextShortURL;
    private ImageButton imageButtonExtractLongURL, imageButtonOpenInBrowser, imageButtonCopyURL, imageButtonShareURL;
    private CardView cardViewShowLongURL;
    private TextView textViewShowLongURL;

    /**
     * Validated, scheme-prefixed input handed to getLongURL; the task reads this field rather than
     * taking a parameter, so it must be set before execute() is called.
     */
    private String shortURL;
    private Preferences preferences;
    private Context context;
    private Utilities utilities;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context and preferences are set here because onCreate runs before onCreateView, which
        // passes context on to Utilities; the host is cast to MainActivity below, so this fragment
        // assumes that activity hosts it.
        context = getActivity();
        preferences = new Preferences(context);
        ((MainActivity) getActivity()).setToolbarTitleSubtitle(getString(R.string.app_name), null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        // Utilities gets both the context and this fragment's root view, and every snackbar,
        // toast, progress dialog and browser launch in this class goes through this one instance.
        utilities = new Utilities(context, view);

        //Widgets
        relativeLayoutShortURL = view.findViewById(R.id.relativeLayoutShortURL);
        editTextShortURL = view.findViewById(R.id.editTextShortURL);
        imageButtonExtractLongURL = view.findViewById(R.id.imageButtonExtractLongURL);
        imageButtonOpenInBrowser = view.findViewById(R.id.imageButtonOpenURL);
        imageButtonCopyURL = view.findViewById(R.id.imageButtonCopyURL);
        imageButtonShareURL = view.findViewById(R.id.imageButtonShareURL);
        cardViewShowLongURL = view.findViewById(R.id.cardViewShowLongURL);
        textViewShowLongURL = view.findViewById(R.id.textViewShowLongURL);

        //Click listeners
        imageButtonExtractLongURL.setOnClickListener(this);
        imageButtonOpenInBrowser.setOnClickListener(this);
        imageButtonCopyURL.setOnClickListener(this);
        imageButtonShareURL.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onClick(View v) {
        // One handler serves all four buttons, dispatching on view id; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.imageButtonExtractLongURL:
                // The keyboard is hidden before the connectivity check, so it closes even when the
                // request is refused for lack of network.
                utilities.hideKeyboard(getActivity());
                if (utilities.isConnectedToInternet())
                    getShortURLFromEditText();
                else
                    utilities.showShortSnackbar("No internet connection found");
                break;

            case R.id.imageButtonOpenURL:
                openInBrowser();
                break;

            case R.id.imageButtonShareURL:
                shareLongURL();
                break;

            case R.id.imageButtonCopyURL:
                copyURLToClipboard();
                break;
        }
    }

    private void getShortURLFromEditText() {
        String temp = editTextShortURL.getText().toString().trim();

        if (temp.isEmpty()) {
            utilities.showShortSnackbar("Enter a valid short url");
        } else {
            if (Patterns.WEB_URL.matcher(temp).matches()) {
                Pattern p = Pattern.compile("^((https?|ftp)://|(www|ftp)\\.)[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(temp);

                if (m.find()) {
                    if (!temp.toLowerCase().startsWith("http://") && !temp.toLowerCase().startsWith("https://"))
                        temp = "http://" + temp;

                    shortURL = temp;
                    // A new task object is made for each run because an AsyncTask instance can be
                    // executed only once.
                    new getLongURL().execute();
                } else {
                    utilities.showShortSnackbar("Invalid url. Try using www. before it");
                }
            } else {
                utilities.showShortSnackbar("Invalid url. Try using http:// before it");
            }
        }
    }


    /**
     * Reads the card's text rather than shortURL, so it opens the resolved address; the toast
     * appears only when Utilities reports that the browser was opened.
     */
    private void openInBrowser() {
        String url = textViewShowLongURL.getText().toString();
        String browserPackage = preferences.getDefaultBrowser();

        if (utilities.openInBrowser(url, browserPackage, preferences.getChromeCustomTab())) {
            utilities.showShortToast("Opening link in web browser");
        }
    }

    private void copyURLToClipboard() {
        String url = textViewShowLongURL.getText().toString();

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Long URL", url);
        clipboard.setPrimaryClip(clip);

        utilities.showShortToast("Copied long url");
    }

    /**
     * The shared text is the address plus a fixed suffix, sent through a chooser so the receiving
     * app is picked each time.
     */
    private void shareLongURL() {
        String url = textViewShowLongURL.getText().toString();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url + " -Extracted with URL Ripper");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share Long URL to.."));
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread;
     * longURL is written in the background and read only in onPostExecute, after the work is done.
     */
    private class getLongURL extends AsyncTask<Void, Void, Boolean> {

        private String longURL;

        @Override
        protected void onPreExecute() {
            utilities.showProgressDialog("Fetching URL details...");
            // Clearing the field and hiding the panel keep a second url from being submitted while
            // this one runs; the panel comes back in onPostExecute on failure, or through the
            // snackbar action on success.
            editTextShortURL.setText("");
            relativeLayoutShortURL.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            OkHttpClient client = new OkHttpClient();
            Request request;
            Response response;
            Boolean b;

            try {
                // Request.Builder.url throws IllegalArgumentException for text it cannot parse as
                // an http or https url, which lands in the first catch; network errors and
                // timeouts arrive as IOException instead.
                request = new Request.Builder().url(shortURL).build();
                response = client.newCall(request).execute();
                // OkHttp follows redirects by default, so the url of the final response's request
                // is the end of the redirect chain. The response body is never read, only closed.
                longURL = response.request().url().toString();
                response.close();
                b = true;
            } catch (IllegalArgumentException e) {
                Log.v("URL Invalid", e.getLocalizedMessage());
                b = false;
            } catch (IOException e) {
                b = false;
            }

            // Both kinds of failure yield false, so onPostExecute shows the same message for each.
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                cardViewShowLongURL.setVisibility(View.VISIBLE);
                utilities.hideProgressDialog();
                textViewShowLongURL.setText(longURL);

                // The indefinite snackbar stays until acted on or replaced; its Yes action swaps
                // the result card back for the input panel, while the old address stays in the
                // card's text.
                Snackbar.make(getView(), "Expand another url?", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Yes", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cardViewShowLongURL.setVisibility(View.GONE);
                                relativeLayoutShortURL.setVisibility(View.VISIBLE);
                            }
                        }).show();
            } else {
                relativeLayoutShortURL.setVisibility(View.VISIBLE);
                utilities.hideProgressDialog();
                utilities.showShortSnackbar("Unable to fetch long url. Try again");
            }
        }
    }

}
