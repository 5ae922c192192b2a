/*
 * Drives the first-run path under Robolectric. With two browsers installed and no setup saved,
 * MainActivity starts the SplashMain intro and finishes itself. On the intro's browser slide the
 * test reads the radio labels, clicks choices and checks what Preferences stores after each click.
 * It then presses done and checks that the splash flag is set and MainActivity is started again.
 * The done button stays hidden until a choice exists, so the visibility checks depend on the order
 * of the clicks.
 */
package com.renrinix.urlripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.github.paolorotolo.appintro.R;
import com.renrinix.urlripper.FirstRun.SplashMain;
import com.renrinix.urlripper.Utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void setupListsBrowsersAndSavesTheChoice() {
        // Registers both browser packages with VIEW filters for http and https; the slide lists
        // them after its custom tab entry.
        TestDevice.installBrowsers();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashMain.class.getName(), intro.getComponent().getClassName());
        // Handing off to the intro finishes MainActivity rather than leaving it under the intro.
        assertTrue(main.isFinishing());

        SplashMain splash = Robolectric.buildActivity(SplashMain.class, intro).setup().get();
        // Page 1 is the browser picker; page 0 is the plain welcome slide.
        splash.getPager().setCurrentItem(1);
        View done = splash.findViewById(R.id.done);
        // Before any browser is picked, neither the progress button nor done may be usable.
        assertFalse(splash.isProgressButtonEnabled());
        assertFalse(done.getVisibility() == View.VISIBLE);

        RadioGroup group = TestDevice.browserChoices(splash);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            labels.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        // Three entries: the custom tab option first, then the two installed browsers.
        assertEquals("[Chrome Custom Tab (Recommended), Chrome, Firefox]", labels.toString());

        Preferences preferences = new Preferences(splash);
        ((RadioButton) group.getChildAt(2)).performClick();
        // Index 2, a plain browser, saves its own package and turns the custom-tab flag off.
        assertEquals("org.mozilla.firefox", preferences.getDefaultBrowser());
        assertFalse(preferences.getChromeCustomTab());
        ((RadioButton) group.getChildAt(0)).performClick();
        // Index 0 saves the CHROME package with custom tabs on, and a saved choice makes done
        // visible.
        assertEquals("com.android.chrome", preferences.getDefaultBrowser());
        assertTrue(preferences.getChromeCustomTab());
        assertTrue(done.getVisibility() == View.VISIBLE);

        assertFalse(preferences.getSplashShown());
        // Pressing done records that setup ran and then starts MainActivity.
        done.performClick();
        assertTrue(preferences.getSplashShown());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
