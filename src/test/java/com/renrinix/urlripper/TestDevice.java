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
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.renrinix.urlripper.FirstRun.SplashMain;
import com.renrinix.urlripper.Utils.Preferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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
     * Starts the stand-in once for the whole run, on the port that the build's settings point the
     * app at: the API through googleapis.authority, the short links it issues through the proxy.
     */
    static synchronized void startShortener() throws IOException {
        if (System.getProperty("stub.started") == null) {
            UrlShortenerServer.start(Integer.getInteger("http.proxyPort"));
            System.setProperty("stub.started", "true");
        }
    }

    /** Has the stand-in shorten the URL, as the shrink screen does; returns the short link. */
    static String shortLinkFor(String longUrl) throws IOException {
        Request request = new Request.Builder()
                .url("http://" + System.getProperty("googleapis.authority") + "/urlshortener/v1/url?key=test")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"longUrl\": \"" + longUrl + "\"}"))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject().get("id").getAsString();
        }
    }

    /** Points the proxy at a closed port, so that fetching a link fails; undone by the result. */
    static Runnable breakProxy() throws IOException {
        final String port = System.getProperty("http.proxyPort");
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        return () -> System.setProperty("http.proxyPort", port);
    }

    /**
     * Sends every request, the API's too, through a proxy that gives each this reply, as a
     * captive portal or a failing gateway does; undone by the result.
     */
    static Runnable proxyAnswering(final int status, final String contentType, final String body) throws IOException {
        final HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        proxy.start();
        final ProxySelector selector = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(proxy.getAddress()));
        return () -> {
            ProxySelector.setDefault(selector);
            proxy.stop(0);
        };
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

    /** Taps the drawer item, as a user does, and lets the screen swap. */
    static void select(MainActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(com.renrinix.urlripper.R.id.navigation_view)).getMenu()
                .performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference at this position of the settings screen. */
    static void clickSetting(MainActivity activity, int position) {
        ListView list = activity.getFragmentManager().findFragmentById(com.renrinix.urlripper.R.id.FragmentHolder)
                .getView().findViewById(android.R.id.list);
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The radio buttons that the second intro slide adds after its heading. */
    static RadioGroup browserChoices(SplashMain splash) {
        ViewGroup slide = splash.getSlides().get(1).getView().findViewById(com.renrinix.urlripper.R.id.linearLayoutSplashRadio);
        return (RadioGroup) slide.getChildAt(slide.getChildCount() - 1);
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
