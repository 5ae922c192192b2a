/*
 * Drives the settings screen through its list positions and the MaterialDialog pickers behind
 * them, checking what Preferences holds after each pick. setUp installs both browsers, saves
 * FIREFOX without custom tabs and opens settings. pick reports the index the dialog opened on
 * before it chooses. That shows each picker is preselected from the saved value every time it
 * opens.
 */
package com.renrinix.urlripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renrinix.urlripper.Utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * List positions of the three preferences on the settings screen.
     */
    private static final int BROWSER = 0, LONG_URL_DIALOG = 1, DIALOG_TIME = 2;

    private MainActivity activity;
    private Preferences preferences;

    @Before
    public void setUp() {
        TestDevice.installBrowsers();
        TestDevice.finishSetup(TestDevice.FIREFOX, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        preferences = new Preferences(activity);
        TestDevice.select(activity, R.id.action_settings);
    }

    private void click(int position) {
        TestDevice.clickSetting(activity, position);
    }

    /** Opens the picker behind the preference; returns the preselected index, then picks choice. */
    private int pick(int position, int choice) {
        click(position);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        int preselected = dialog.getSelectedIndex();
        dialog.setSelectedIndex(choice);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return preselected;
    }

    @Test
    public void browserPickerPreselectsAndSavesTheChoice() {
        click(BROWSER);
        assertEquals("[Chrome Custom Tab (Recommended), Chrome, Firefox]",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().toString());
        // The picker opens on 2, the FIREFOX entry saved in setUp; choosing 0 saves CHROME with
        // custom tabs on.
        assertEquals(2, pick(BROWSER, 0));
        assertEquals(TestDevice.CHROME, preferences.getDefaultBrowser());
        assertTrue(preferences.getChromeCustomTab());

        // Index 1 keeps CHROME but as a plain browser, so custom tabs turn off; reopening then
        // preselects 1 rather than 0, although the package is the same.
        assertEquals(0, pick(BROWSER, 1));
        assertEquals(TestDevice.CHROME, preferences.getDefaultBrowser());
        assertFalse(preferences.getChromeCustomTab());
        assertEquals(1, pick(BROWSER, 1));
    }

    @Test
    public void longUrlDialogSwitchAndTimeAreSaved() {
        // The dialog switch is off by default, and one tap on its row turns it on.
        assertFalse(preferences.getIntermediateDialog());
        click(LONG_URL_DIALOG);
        assertTrue(preferences.getIntermediateDialog());

        // Indexes map to display times: 0 is 3000 ms, 1 is the 4000 ms default and 3 is 6000 ms.
        assertEquals("4 seconds: the default", 1, pick(DIALOG_TIME, 3));
        assertEquals(6000, preferences.getDialogDisplayTime());
        assertEquals(3, pick(DIALOG_TIME, 0));
        assertEquals(3000, preferences.getDialogDisplayTime());
    }
}
