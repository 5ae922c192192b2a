/*
 * Exercises MainActivity's shrink and expand screens against the local shortener server that
 * TestDevice starts, with setup saved as FIREFOX without custom tabs. Each check types into an
 * EditText and clicks the screen's button. It then either reads the snackbar, which input
 * validation shows at once, or idles the main looper until the result card appears after network
 * work. Failure cases point the process-wide proxy settings at a closed port or at a canned-reply
 * server, and restore them in finally so they cannot leak into later tests.
 */
package com.renrinix.urlripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The expand and shrink screens, and the result card's buttons, against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class LinkScreensTest {

    /**
     * Built fresh for each test, after setUp has saved preferences.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Only the first call starts the server; a system property marks it as started for the
        // rest of the run.
        TestDevice.startShortener();
        // Must run before the activity is built, because without a saved setup MainActivity hands
        // off to the intro instead.
        TestDevice.finishSetup(TestDevice.FIREFOX, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void showShrinkScreen() {
        TestDevice.select(activity, R.id.action_shrinkUrl);
    }

    /**
     * Returns the snackbar text after idling the main looper, or null if there is no snackbar;
     * validation messages appear here without waiting.
     */
    private String submit(int input, int button, String text) {
        ((EditText) activity.findViewById(input)).setText(text);
        activity.findViewById(button).performClick();
        return TestDevice.snackbar(activity);
    }

    /** Types the URL, presses the button and waits for the card; returns what it shows. */
    private String resultOf(int input, int button, int card, int result, String url) throws InterruptedException {
        submit(input, button, url);
        final View cardView = activity.findViewById(card);
        // waitFor idles and sleeps 10 ms up to 500 times, about five seconds, and then fails with
        // "timed out".
        TestDevice.waitFor(() -> cardView.getVisibility() == View.VISIBLE);
        return ((TextView) activity.findViewById(result)).getText().toString();
    }

    /**
     * Always switches to the shrink screen first, so a caller on the expand screen must select it
     * again afterwards.
     */
    private String shorten(String url) throws InterruptedException {
        showShrinkScreen();
        return resultOf(R.id.editTextLongURL, R.id.imageButtonExtractShortURL, R.id.cardViewShowShortURL,
                R.id.textViewShowShortURL, url);
    }

    private String expand(String url) throws InterruptedException {
        return resultOf(R.id.editTextShortURL, R.id.imageButtonExtractLongURL, R.id.cardViewShowLongURL,
                R.id.textViewShowLongURL, url);
    }

    @Test
    public void shrinkScreenShortensThroughTheApi() throws Exception {
        showShrinkScreen();
        // A lone space gets the empty-input message, not the invalid-url one.
        assertEquals("Enter a url", submit(R.id.editTextLongURL, R.id.imageButtonExtractShortURL, " "));
        assertEquals("Invalid url entered", submit(R.id.editTextLongURL, R.id.imageButtonExtractShortURL, "not a url"));
        // A JSON error reply and a 200 HTML page must both count as failures, so a success status
        // alone is not enough.
        shrinkFailsWhenTheReplyIs(403, "application/json", "{\"error\": {\"code\": 403, \"message\": \"Daily Limit Exceeded\"}}");
        shrinkFailsWhenTheReplyIs(200, "text/html", "<html><body>Sign in to this network</body></html>");

        String shortUrl = shorten("http://example.com/a/long/path?x=1&y=2");
        // The issued link must be the shortener host followed by word characters.
        assertTrue(shortUrl, shortUrl.matches("http://goo\\.gl/\\w+"));
        assertEquals("Create another short url?", TestDevice.snackbar(activity));
    }

    /**
     * Routes every request, the API's included, through a proxy giving this reply; the input
     * layout must come back and the result card must stay hidden.
     */
    private void shrinkFailsWhenTheReplyIs(int status, String contentType, String body) throws Exception {
        Runnable restore = TestDevice.proxyAnswering(status, contentType, body);
        try {
            submit(R.id.editTextLongURL, R.id.imageButtonExtractShortURL, "http://example.com/page");
            final View input = activity.findViewById(R.id.relativeLayoutLongURL);
            TestDevice.waitFor(() -> input.getVisibility() == View.VISIBLE
                    && "Couldn't generate short url. Try again".equals(TestDevice.snackbar(activity)));
        } finally {
            // Restoring in finally keeps the default ProxySelector off the canned proxy even when
            // the wait times out.
            restore.run();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.cardViewShowShortURL).getVisibility());
    }

    @Test
    public void expandScreenFollowsTheRedirects() throws Exception {
        // Shortening first yields a link the server knows; the drawer then returns to the expand
        // screen.
        String shortUrl = shorten("http://example.com/a/long/path?x=1&y=2");
        TestDevice.select(activity, R.id.action_main);

        assertEquals("Enter a valid short url", submit(R.id.editTextShortURL, R.id.imageButtonExtractLongURL, ""));
        assertEquals("Invalid url. Try using http:// before it",
                submit(R.id.editTextShortURL, R.id.imageButtonExtractLongURL, "no url here"));
        assertEquals("Invalid url. Try using www. before it",
                submit(R.id.editTextShortURL, R.id.imageButtonExtractLongURL, "GOO.GL/abc"));

        // Expanding follows the short link back to the original URL, query string included.
        assertEquals("http://example.com/a/long/path?x=1&y=2", expand(shortUrl));
        assertEquals("Expand another url?", TestDevice.snackbar(activity));
        // This turns activity checking on for the rest of the test.
        assertBrowserMissingOnOpen();
        // A successful expand hides the input layout until the snackbar action is pressed.
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutShortURL).getVisibility());

        // The snackbar action brings the input back before the failing attempt.
        activity.findViewById(R.id.snackbar_action).performClick();
        // http.proxyPort now names a port that was just closed, so fetching the link cannot
        // connect.
        Runnable restore = TestDevice.breakProxy();
        try {
            submit(R.id.editTextShortURL, R.id.imageButtonExtractLongURL, shortUrl);
            TestDevice.waitFor(() -> "Unable to fetch long url. Try again".equals(TestDevice.snackbar(activity)));
        } finally {
            restore.run();
        }
        // After a failed fetch the input layout is shown again so the user can retry.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayoutShortURL).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen refuses before sending any request, so the message
        // arrives without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("No internet connection found", submit(R.id.editTextShortURL, R.id.imageButtonExtractLongURL, shortUrl));
    }

    @Test
    public void resultCardOpensCopiesAndSharesTheLink() throws InterruptedException {
        String shortUrl = shorten("http://example.com/page");

        activity.findViewById(R.id.imageButtonOpenURL).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(shortUrl, open.getDataString());
        // With FIREFOX saved and custom tabs off, open sends a plain VIEW intent pinned to that
        // package with no session extra.
        assertEquals(TestDevice.FIREFOX, open.getPackage());
        assertTrue(!open.hasExtra("android.support.customtabs.extra.SESSION"));

        // The second click follows the new preferences, so the open button reads them at click
        // time.
        TestDevice.finishSetup(TestDevice.CHROME, true);
        activity.findViewById(R.id.imageButtonOpenURL).performClick();
        Intent customTab = shadowOf(activity).getNextStartedActivity();
        assertEquals(shortUrl, customTab.getDataString());
        assertEquals(TestDevice.CHROME, customTab.getPackage());
        assertTrue(customTab.hasExtra("android.support.customtabs.extra.SESSION"));

        activity.findViewById(R.id.imageButtonCopyURL).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shortUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.imageButtonShareURL).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing appends a signature to the link and wraps the send intent in a chooser.
        assertEquals(shortUrl + " -Created with URL Ripper", share.getStringExtra(Intent.EXTRA_TEXT));
        assertBrowserMissingOnOpen();
    }

    /** The saved browser, never installed here, is as good as uninstalled once launches resolve. */
    private void assertBrowserMissingOnOpen() {
        // With activity checking on, Robolectric refuses to start an intent that no installed
        // activity handles.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.imageButtonOpenURL).performClick();
        assertEquals("Chosen browser not found. Pick another in Settings", ShadowToast.getTextOfLatestToast());
    }
}
