/*
 * Hosts the app's main screen: a toolbar and a navigation drawer whose items either swap fragments
 * into one container or start the feedback route. On creation it checks the stored splash flag. If
 * the first-run intro has not been completed, it hands off to SplashMain and finishes instead of
 * showing any fragment. Drawer selections go through onNavigationItemSelected, which maps menu ids
 * to the numeric ids that displayFragment understands. The feedback item tries the Play Store app,
 * then the Play Store web page, then an email client, and stops at the first one that starts.
 */
package com.renrinix.urlripper;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.renrinix.urlripper.FirstRun.SplashMain;
import com.renrinix.urlripper.Fragments.Main;
import com.renrinix.urlripper.Fragments.Settings;
import com.renrinix.urlripper.Fragments.ShrinkURL;
import com.renrinix.urlripper.Utils.Constants;
import com.renrinix.urlripper.Utils.Preferences;
import com.renrinix.urlripper.Utils.Utilities;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Kept as a field because the toolbar click listener and onBackPressed both act on the drawer
     * after onCreate returns.
     */
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private Preferences preferences;
    private Utilities utilities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.navigation_drawer);
        // The navigation icon only opens the drawer; it is closed again on item selection or on
        // back press.
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        preferences = new Preferences(this);
        utilities = new Utilities(this);
        if (preferences.getSplashShown()) {
            displayFragment(Constants.MAIN_FRAGMENT);
        } else {
            Intent i = new Intent(this, SplashMain.class);
            startActivity(i);
            // finish removes this activity, so leaving the intro does not come back to an empty
            // main screen.
            finish();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Closing the drawer first means every selection, feedback included, leaves the drawer
        // shut.
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.action_main:
                // The checked guard skips rebuilding the fragment when the item for the screen
                // already shown is tapped again.
                if (!item.isChecked()) {
                    item.setChecked(true);
                    displayFragment(Constants.MAIN_FRAGMENT);
                }
                break;
            case R.id.action_shrinkUrl:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    displayFragment(Constants.SHRINK_URL_FRAGMENT);
                }
                break;
            case R.id.action_settings:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    displayFragment(Constants.SETTING_FRAGMENT);
                }
                break;
            case R.id.action_feedback:
                // Feedback does not change the shown screen, so its item is left unchecked.
                item.setChecked(false);
                openPlayStoreIntent();
                break;
        }

        // Returning true tells the NavigationView that the selection was handled.
        return true;
    }

    // 0 = main, 1 = settings, 2 = shrink URL
    private void displayFragment(final int fragmentID) {
        // The id also indexes Constants.FRAGMENT_TAG, so it must be 0, 1 or 2; for example, 2
        // builds a ShrinkURL and tags it with FRAGMENT_TAG[2].
        Fragment newFragment = null;
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        switch (fragmentID) {
            case Constants.MAIN_FRAGMENT:
                newFragment = new Main();
                break;
            case Constants.SETTING_FRAGMENT:
                newFragment = new Settings();
                break;
            case Constants.SHRINK_URL_FRAGMENT:
                newFragment = new ShrinkURL();
                break;
        }
        // replace removes whatever fragment is in FragmentHolder, so only one screen is attached
        // there at a time.
        transaction.replace(R.id.FragmentHolder, newFragment, Constants.FRAGMENT_TAG[fragmentID]);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only otherwise performs the normal back action.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private void openPlayStoreIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.renrinix.urlripper"));
        // If no app handles the market scheme, the same intent is retried with the web address,
        // and email is the last resort.
        if (!PlayStoreActivity(intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.renrinix.urlripper"));
            if (!PlayStoreActivity(intent))
                openEmailIntent();
        }
    }

    /**
     * Returns true only when startActivity did not throw ActivityNotFoundException; the intent is
     * launched as a side effect of the check.
     */
    private boolean PlayStoreActivity(Intent intent) {
        boolean playStoreFound = false;
        try {
            startActivity(intent);
            playStoreFound = true;
        } catch (android.content.ActivityNotFoundException ignored) {
        }
        return playStoreFound;
    }

    private void openEmailIntent() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.parse("mailto:feedback@support.example?subject=URL Ripper App Feedback");
            intent.setData(data);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no app can take the mailto link, so the feedback tap always ends in a
            // visible result.
            utilities.showShortToast("No email app found. Visit support.example to share feedback");
        }
    }

    /**
     * Public so that code outside the activity can change both toolbar texts in one call.
     */
    public void setToolbarTitleSubtitle(String title, String subtitle) {
        toolbar.setTitle(title);
        toolbar.setSubtitle(subtitle);
    }

}
