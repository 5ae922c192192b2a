/*
 * Runs the two-slide first-run intro. The finish button stays disabled until SplashSecond enables
 * it after a browser is chosen. Pressing it stores the splash flag and opens MainActivity, or, when
 * ProcessIntent handed in a link as "redirectURL", sends that link back to ProcessIntent to open.
 */
package com.renrinix.urlripper.FirstRun;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.github.paolorotolo.appintro.AppIntro2;
import com.renrinix.urlripper.MainActivity;
import com.renrinix.urlripper.ProcessIntent;
import com.renrinix.urlripper.Utils.Preferences;

public class SplashMain extends AppIntro2 {

    private Intent intent;
    private String data;

    @Override
    public void init(@Nullable Bundle bundle) {
        addSlide(SplashFirst.newInstance());
        addSlide(SplashSecond.newInstance());
        showStatusBar(false);
        // Disabled here so the intro cannot end without a browser selection.
        setProgressButtonEnabled(false);
    }

    @Override
    public void onDonePressed() {
        Preferences preferences = new Preferences(this);
        // With the flag set, MainActivity and ProcessIntent skip the intro from now on.
        preferences.setSplashShown(true);
        Intent i = new Intent(this, MainActivity.class);
        if (isRedirectURLSet()) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(getRedirectURL()), this, ProcessIntent.class);
        }
        startActivity(i);
        finish();
    }

    @Override
    public void onNextPressed() {

    }

    @Override
    public void onSlideChanged() {

    }

    public boolean isRedirectURLSet() {
        // isRedirectURLSet must run before getRedirectURL, because it is what reads the extra into
        // data.
        intent = getIntent();
        data = intent.getStringExtra("redirectURL");
        return data != null;
    }

    public String getRedirectURL() {
        return data;
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

}
