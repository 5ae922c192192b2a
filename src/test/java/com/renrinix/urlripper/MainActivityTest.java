/*
 * Covers MainActivity's navigation drawer and its feedback item. setUp saves a finished setup, so
 * the main screen opens directly. start() builds the activity only after a test's resolver changes
 * are in place. The drawer test swaps fragments in FragmentHolder through TestDevice.select and
 * checks that the toolbar title follows each swap. The feedback test installs handler apps one at
 * a time to show which intent wins as more become available.
 */
package com.renrinix.urlripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.renrinix.urlripper.Fragments.Main;
import com.renrinix.urlripper.Fragments.Settings;
import com.renrinix.urlripper.Fragments.ShrinkURL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestDevice.finishSetup(TestDevice.CHROME, true);
    }

    private void start() {
        // Called inside each test so that package-manager changes made first are in place when the
        // activity starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Object shownFragment() {
        // The fragment occupying the holder, which each drawer selection replaces.
        return activity.getFragmentManager().findFragmentById(R.id.FragmentHolder);
    }

    @Test
    public void drawerSwapsScreensAndTitles() {
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        DrawerLayout drawer = activity.findViewById(R.id.navigation_drawer);
        // The main fragment is shown at launch, with the app name as the toolbar title.
        assertTrue(shownFragment() instanceof Main);
        assertEquals("URL Ripper", toolbar.getTitle().toString());

        TestDevice.select(activity, R.id.action_shrinkUrl);
        assertTrue(shownFragment() instanceof ShrinkURL);
        assertEquals("Shrink URL", toolbar.getTitle().toString());
        TestDevice.select(activity, R.id.action_settings);
        assertTrue(shownFragment() instanceof Settings);
        assertEquals("Settings", toolbar.getTitle().toString());
        TestDevice.select(activity, R.id.action_main);
        assertTrue(shownFragment() instanceof Main);
        assertEquals("URL Ripper", toolbar.getTitle().toString());

        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes the drawer instead of leaving, so the activity must not
        // be finishing.
        activity.onBackPressed();
        // Robolectric draws no frames: the closing slide is stepped as a frame would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void feedbackFallsBackFromStoreAppToWebPageToEmailToToast() {
        // Robolectric decides what resolves; the app's own link handler is taken off, so that
        // only the apps installed here answer web addresses.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .clearIntentFilterForActivity(new ComponentName(RuntimeEnvironment.getApplication(), ProcessIntent.class));
        start();

        TestDevice.select(activity, R.id.action_feedback);
        // With no handlers installed, every fallback fails and only the toast is left; no activity
        // is started.
        assertEquals("No email app found. Visit support.example to share feedback", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        TestDevice.installApp("com.example.mail", "Mail", "mailto");
        TestDevice.select(activity, R.id.action_feedback);
        // A mailto handler alone is enough for the email fallback.
        assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        TestDevice.installBrowsers();
        TestDevice.select(activity, R.id.action_feedback);
        // Once web browsers exist, the store's web page is preferred over email.
        assertEquals("https://play.google.com/store/apps/details?id=com.renrinix.urlripper",
                shadowOf(activity).getNextStartedActivity().getDataString());

        TestDevice.installApp("com.android.vending", "Play Store", "market");
        TestDevice.select(activity, R.id.action_feedback);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // A market: handler beats the web page, so it sits at the top of the order.
        assertEquals("market://details?id=com.renrinix.urlripper", store.getDataString());
    }
}
