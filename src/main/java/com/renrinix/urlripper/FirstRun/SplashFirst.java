/*
 * The first intro slide: a plain welcome page. SplashMain adds it ahead of SplashSecond, where the
 * browser is chosen.
 */
package com.renrinix.urlripper.FirstRun;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.urlripper.R;

public class SplashFirst extends Fragment {

    public static SplashFirst newInstance() {
        return new SplashFirst();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash_first, container, false);
    }

}
