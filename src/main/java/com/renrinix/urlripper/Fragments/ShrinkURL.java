/*
 * A click on the extract button hides the keyboard and checks connectivity. If the text matches
 * the platform WEB_URL pattern, the click stores it in longURL and starts the getShortURL task.
 * The task posts a JSON body built from GoogleShortenBody to an endpoint assembled from Constants,
 * reads the reply's id through GoogleShortenResult and shows it in the result card. The open, copy
 * and share buttons read the card's text, so they act on the last short url produced. The input
 * panel and result card take turns being visible, switched by the task and by its snackbar action.
 */
package com.renrinix.urlripper.Fragments;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renrinix.urlripper.MainActivity;
import com.renrinix.urlripper.R;
import com.renrinix.urlripper.Utils.Constants;
import com.renrinix.urlripper.Utils.Preferences;
import com.renrinix.urlripper.Utils.Utilities;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Screen that shortens a long url through the goo.gl urlshortener API, then lets the result be
 * opened, copied or shared.
 */
public class ShrinkURL extends Fragment implements View.OnClickListener {

    private RelativeLayout relativeLayoutLongURL;
    private EditText editTextLongURL;
    private ImageButton imageButtonExtractShortURL, imageButtonOpenInBrowser, imageButtonCopyURL, imageButtonShareURL;
    private CardView cardViewShowShortURL;
    private TextView textViewShowShortURL;

    /**
     * Set by getLongURLFromEditText just before the task starts, and read in doInBackground as the
     * url to shorten.
     */
    private String longURL;
    private Preferences preferences;
    private Context context;
    private Utilities utilities;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both fields are set here, before onCreateView, which hands context to Utilities; the
        // cast below assumes MainActivity is the host.
        context = getActivity();
        preferences = new Preferences(context);
        ((MainActivity) getActivity()).setToolbarTitleSubtitle(getString(R.string.app_shrink_url), "Using goo.gl");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shrinkurl_fragment, container, false);
        // This Utilities instance, built with the root view, carries every snackbar, toast,
        // progress dialog and browser launch in this class.
        utilities = new Utilities(context, view);

        //Widgets
        relativeLayoutLongURL = view.findViewById(R.id.relativeLayoutLongURL);
        editTextLongURL = view.findViewById(R.id.editTextLongURL);
        imageButtonExtractShortURL = view.findViewById(R.id.imageButtonExtractShortURL);
        imageButtonOpenInBrowser = view.findViewById(R.id.imageButtonOpenURL);
        imageButtonCopyURL = view.findViewById(R.id.imageButtonCopyURL);
        imageButtonShareURL = view.findViewById(R.id.imageButtonShareURL);
        cardViewShowShortURL = view.findViewById(R.id.cardViewShowShortURL);
        textViewShowShortURL = view.findViewById(R.id.textViewShowShortURL);

        //Click listeners
        imageButtonExtractShortURL.setOnClickListener(this);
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
        // One handler serves all four buttons, chosen by view id; the keyboard is hidden before
        // the connectivity check so it closes even when no request is made.
        switch (v.getId()) {
            case R.id.imageButtonOpenURL:
                openInBrowser();
                break;

            case R.id.imageButtonShareURL:
                shareShortURL();
                break;

            case R.id.imageButtonCopyURL:
                copyURLToClipboard();
                break;

            case R.id.imageButtonExtractShortURL:
                utilities.hideKeyboard(getActivity());
                if (utilities.isConnectedToInternet())
                    getLongURLFromEditText();
                else
                    utilities.showShortSnackbar("No internet connection found");
                break;
        }
    }

    private void getLongURLFromEditText() {
        String temp = editTextLongURL.getText().toString().trim();

        if (temp.isEmpty()) {
            utilities.showShortSnackbar("Enter a url");
        } else {
            if (Patterns.WEB_URL.matcher(temp).matches()) {
                longURL = temp;
                // A fresh task per run, since an AsyncTask instance can be executed only once.
                new getShortURL().execute();
            } else {
                utilities.showShortSnackbar("Invalid url entered");
            }
        }
    }


    /**
     * Opens whatever short url the card shows; the toast appears only when Utilities.openInBrowser
     * returns true.
     */
    private void openInBrowser() {
        String url = textViewShowShortURL.getText().toString();
        String browserPackage = preferences.getDefaultBrowser();

        if (utilities.openInBrowser(url, browserPackage, preferences.getChromeCustomTab())) {
            utilities.showShortToast("Opening link in web browser");
        }
    }

    private void copyURLToClipboard() {
        String url = textViewShowShortURL.getText().toString();

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Short URL", url);
        clipboard.setPrimaryClip(clip);

        utilities.showShortToast("Copied short url");
    }

    /**
     * The shared text is the short url plus a fixed suffix, offered through a chooser so the
     * receiving app is picked each time.
     */
    private void shareShortURL() {
        String url = textViewShowShortURL.getText().toString();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url + " -Created with URL Ripper");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share Short URL to.."));
    }

    /**
     * shortURL here is the task's own field, separate from the fragment's longURL; it is filled on
     * the worker thread and read in onPostExecute, on the main thread, once doInBackground has
     * returned.
     */
    private class getShortURL extends AsyncTask<Void, Void, Boolean> {

        private String shortURL;

        @Override
        protected void onPreExecute() {
            utilities.showProgressDialog("Creating short url...");
            editTextLongURL.setText("");
            // Clearing and hiding the input keeps a second url from being submitted while this
            // request runs; failure restores the panel, and success restores it only through the
            // snackbar action.
            relativeLayoutLongURL.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            OkHttpClient client = new OkHttpClient();
            Boolean b;

            // scheme, encodedAuthority and appendEncodedPath take their constants without escaping
            // them, while appendQueryParameter encodes both the parameter name and the key value;
            // builder.toString() then gives the full url posted to.
            Uri.Builder builder = new Uri.Builder()
                    .scheme(Constants.GOOGLE_SCHEME)
                    .encodedAuthority(Constants.GOOGLE_AUTHORITY)
                    .appendEncodedPath(Constants.GOOGLE_ENCODED_PATH)
                    .appendQueryParameter(Constants.GOOGLE_API_KEY_PLACEHOLDER, Constants.GOOGLE_API_KEY);

            final MediaType jsonMediaType = MediaType.parse(Constants.GOOGLE_MEDIA_TYPE);

            // Gson serializes the object by field name, so the body is a JSON object with one
            // longUrl member holding the text from longURL.
            final RequestBody requestBody = RequestBody.create(jsonMediaType, new Gson().toJson(new GoogleShortenBody(longURL)));
            final Request request = new Request.Builder()
                    .url(builder.toString())
                    .post(requestBody)
                    .build();

            // try-with-resources closes the response and its body on every path, including the
            // IOException thrown for a non-success status.
            try (Response response = client.newCall(request).execute()) {
                // An error reply, such as a refused key or an exceeded quota, holds no id, so it
                // fails here; so does a body that isn't JSON, such as an HTML error page.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // Gson fills the private id field by reflection from the reply member of the same
                // name, so GoogleShortenResult needs no setter, and members it does not declare
                // are ignored.
                final GoogleShortenResult googleShortenResult = new Gson().fromJson(response.body().charStream(), GoogleShortenResult.class);
                shortURL = googleShortenResult.getId();
                b = true;
            } catch (IOException | JsonParseException e) {
                b = false;
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Hiding the progress dialog before the branch closes it on both outcomes.
            utilities.hideProgressDialog();
            if (result) {
                cardViewShowShortURL.setVisibility(View.VISIBLE);
                utilities.hideProgressDialog();
                textViewShowShortURL.setText(shortURL);

                // The indefinite snackbar stays until acted on or replaced; its Yes action hides
                // the card and shows the input panel again, keeping the old short url in the card.
                Snackbar.make(getView(), "Create another short url?", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Yes", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cardViewShowShortURL.setVisibility(View.GONE);
                                relativeLayoutLongURL.setVisibility(View.VISIBLE);
                            }
                        }).show();
            } else {
                relativeLayoutLongURL.setVisibility(View.VISIBLE);
                utilities.hideProgressDialog();
                utilities.showShortSnackbar("Couldn't generate short url. Try again");
            }
        }
    }

    /**
     * Request model: its one field name becomes the JSON key the service receives, so renaming it
     * changes the request.
     */
    protected static class GoogleShortenBody {

        private final String longUrl;

        private GoogleShortenBody(String longUrl) {
            this.longUrl = longUrl;
        }
    }

    /**
     * Reply model: only id is mapped, and any other members of the reply are dropped while
     * parsing.
     */
    private static class GoogleShortenResult {

        private String id;

        public String getId() {
            return id;
        }
    }

}
