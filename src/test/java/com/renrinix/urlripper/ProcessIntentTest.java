/*
 * Covers ProcessIntent, which takes a link from another app, follows it to where it leads and
 * opens the result in the saved browser. setUp starts the local shortener, installs both browsers
 * and creates a short link for LONG_URL, so each test opens a link the server knows.
 * browserStartedBy polls the main looper until a browser intent appears, then checks that the
 * activity has finished. The tests vary saved preferences, network state and proxy settings. They
 * cover custom tabs, the intermediate dialog and its timer, links that cannot be resolved, and the
 * hand-off through setup when none was saved.
 */
package com.renrinix.urlripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renrinix.urlripper.FirstRun.SplashMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

/** Links from other apps, started as the manifest starts ProcessIntent: a VIEW intent for a link. */
@RunWith(RobolectricTestRunner.class)
public class ProcessIntentTest {

    /**
     * The target that the short link must resolve back to.
     */
    private static final String LONG_URL = "http://example.com/where/it/leads";

    private String shortLink;

    @Before
    public void setUp() throws IOException {
        TestDevice.startShortener();
        TestDevice.installBrowsers();
        // Created over HTTP before any activity starts, through the same API the shrink screen
        // calls.
        shortLink = TestDevice.shortLinkFor(LONG_URL);
    }

    private ProcessIntent open(String link) {
        return Robolectric.buildActivity(ProcessIntent.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /** Waits for the browser to be started; returns its intent. */
    private Intent browserStartedBy(final ProcessIntent activity) throws InterruptedException {
        TestDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Handing the link to a browser also finishes ProcessIntent.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linkOpensWhereItLeadsInTheChosenBrowser() throws InterruptedException {
        TestDevice.finishSetup(TestDevice.CHROME, true);
        // With custom tabs saved, the resolved URL goes to the CHROME package with a session
        // extra.
        Intent customTab = browserStartedBy(open(shortLink));
        assertEquals(LONG_URL, customTab.getDataString());
        assertEquals(TestDevice.CHROME, customTab.getPackage());
        assertTrue(customTab.hasExtra("android.support.customtabs.extra.SESSION"));

        TestDevice.finishSetup(TestDevice.FIREFOX, false);
        // With a plain browser saved, the same link becomes a VIEW intent pinned to FIREFOX with
        // no session extra.
        Intent plain = browserStartedBy(open(shortLink));
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        assertEquals(LONG_URL, plain.getDataString());
        assertEquals(TestDevice.FIREFOX, plain.getPackage());
        assertTrue(!plain.hasExtra("android.support.customtabs.extra.SESSION"));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TestDevice.finishSetup("org.example.uninstalled", false);
        // An uninstalled package cannot be started once activities are checked, so the activity
        // just finishes after showing a toast.
        TestDevice.waitFor(open(shortLink)::isFinishing);
        assertEquals("Chosen browser not found. Pick another in Settings", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void intermediateDialogShowsTheLongUrlForTheChosenTime() throws InterruptedException {
        TestDevice.finishSetup(TestDevice.FIREFOX, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.select(main, R.id.action_settings);
        // Position 1 turns the long-url dialog on and position 2 opens its time picker.
        TestDevice.clickSetting(main, 1);
        TestDevice.clickSetting(main, 2);
        MaterialDialog timePicker = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 2 lies between SettingsTest's 4000 ms at index 1 and 6000 ms at index 3; the
        // timing below shows it is 5000 ms.
        timePicker.setSelectedIndex(2);
        timePicker.getActionButton(DialogAction.POSITIVE).performClick();

        final ProcessIntent denied = open(shortLink);
        // Compares with timePicker so the wait ends only when a new dialog has appeared.
        TestDevice.waitFor(() -> ShadowDialog.getLatestDialog() != timePicker);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(LONG_URL, dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // Idling ten seconds, well past the chosen time, shows that the negative button cancels
        // the timer: the activity finishes and starts no browser.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(denied.isFinishing());
        assertNull(shadowOf(denied).getNextStartedActivity());

        ProcessIntent timed = open(shortLink);
        TestDevice.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        // At 4900 ms the dialog is still showing; 200 ms more passes 5000 ms and the browser
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LONG_URL, browserStartedBy(timed).getDataString());
    }

    @Test
    public void linkThatCannotBeResolvedOpensAsItIs() throws Exception {
        TestDevice.finishSetup(TestDevice.FIREFOX, false);
        Runnable restore = TestDevice.breakProxy();
        try {
            // With the proxy broken the link cannot be followed, so it is opened unchanged.
            assertEquals(shortLink, browserStartedBy(open(shortLink)).getDataString());
        } finally {
            restore.run();
        }
        assertEquals("Unable to extract link. Opening without checking", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, resolving is skipped and the link is opened as it was given.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(shortLink, browserStartedBy(open(shortLink)).getDataString());
        assertEquals("No internet connectivity. Opening link without checking", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkBeforeSetupOpensOnceSetupIsDone() throws InterruptedException {
        ProcessIntent beforeSetup = open(shortLink);
        // With no setup saved, ProcessIntent shows a toast, starts the intro carrying the link in
        // redirectURL, and finishes.
        assertEquals("We'll open the link after completing this setup", ShadowToast.getTextOfLatestToast());
        assertTrue(beforeSetup.isFinishing());
        Intent intro = shadowOf(beforeSetup).getNextStartedActivity();
        assertEquals(SplashMain.class.getName(), intro.getComponent().getClassName());
        assertEquals(shortLink, intro.getStringExtra("redirectURL"));

        SplashMain splash = Robolectric.buildActivity(SplashMain.class, intro).setup().get();
        splash.getPager().setCurrentItem(1);
        ((RadioButton) TestDevice.browserChoices(splash).getChildAt(2)).performClick();
        // Index 2 was the FIREFOX entry, so done hands over with that browser saved.
        splash.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        Intent handedBack = shadowOf(splash).getNextStartedActivity();
        // Because a link is waiting, done starts ProcessIntent rather than MainActivity.
        assertEquals(ProcessIntent.class.getName(), handedBack.getComponent().getClassName());

        // Running the handed-back intent resolves and opens the original link.
        ProcessIntent afterSetup = Robolectric.buildActivity(ProcessIntent.class, handedBack).setup().get();
        Intent browser = browserStartedBy(afterSetup);
        assertEquals(LONG_URL, browser.getDataString());
        assertEquals(TestDevice.FIREFOX, browser.getPackage());
    }
}
