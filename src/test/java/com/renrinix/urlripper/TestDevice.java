package com.renrinix.urlripper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrinix.urlripper.Utils.Preferences;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import stubs.UrlShortenerServer;

/** What the tests' device holds: two browsers, the URL-shortener stand-in, a finished setup. */
final class TestDevice {

    static final String CHROME = "com.android.chrome";
    static final String FIREFOX = "org.mozilla.firefox";

    private TestDevice() {
    }

    static void installBrowsers() {
        installApp(CHROME, "Chrome", "http", "https");
        installApp(FIREFOX, "Firefox", "http", "https");
    }

    /** Installs an app whose one activity views links with these schemes. */
    static void installApp(String packageName, String label, String... schemes) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.name = packageName + ".View";
        activity.packageName = packageName;
        activity.applicationInfo = packageInfo.applicationInfo;
        packageManager.installPackage(packageInfo);
        packageManager.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packageManager.addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
    }

    /** The state that the first-run intro leaves behind. */
    static void finishSetup(String browser, boolean customTab) {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        preferences.setDefaultBrowser(browser);
        preferences.setChromeCustomTab(customTab);
        preferences.setSplashShown(true);
    }

    /**
     * Starts the stand-in once for the whole run and points the app at it: the API through the
     * googleapis.* settings, the short links that it issues through the JVM's proxy settings.
     */
    static synchronized void startShortener() throws IOException {
        if (System.getProperty("googleapis.authority") != null) {
            return;
        }
        HttpServer server = UrlShortenerServer.start(0);
        String port = String.valueOf(server.getAddress().getPort());
        System.setProperty("googleapis.scheme", "http");
        System.setProperty("googleapis.authority", "127.0.0.1:" + port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    /** Points the proxy at a closed port, so that fetching a link fails; undone by the result. */
    static Runnable breakProxy() throws IOException {
        final String port = System.getProperty("http.proxyPort");
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        return () -> System.setProperty("http.proxyPort", port);
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Text of the newest snackbar on the screen, or null. */
    static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View text = content.getChildAt(i).findViewById(R.id.snackbar_text);
            if (text != null) {
                return ((TextView) text).getText().toString();
            }
        }
        return null;
    }
}
