/*
 * Calls both plug-in entry points the way a game would and prints what happens rather than
 * asserting. It opens the page named by the url property in WebActivity, then downloads the APK
 * named by the apk property with UpgradeManager, printing progress, errors and any installer
 * intent.
 */
package com.util.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnodex.sbd.plugins.UpgradeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity player's part: a resumed activity whose game script calls the plug-in.
 * mvn -q test -Dtest=UnityHostExample -Durl=... -Dapk=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();

        UnityApiservice.callAndroid(new String[]{"apiOpenWebView", System.getProperty("url", "")});
        Intent intent = shadowOf(unity).getNextStartedActivity();
        if (intent == null) {
            System.out.println("apiOpenWebView: nothing started");
        } else {
            WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            ViewGroup content = web.findViewById(android.R.id.content);
            System.out.println("WebView loaded: " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        }

        // A one-element array lets the anonymous listener set a flag that the polling loop below
        // reads.
        final boolean[] failed = {false};
        // The host activity is passed as the context here, while the unit tests pass the
        // application.
        new UpgradeManager(unity, System.getProperty("apk", ""), new UpgradeManager.UpgradeListener() {
            @Override
            public void onProgress(float progress) {
                System.out.println("onProgress: " + progress);
            }

            @Override
            public void onError(Exception e) {
                System.out.println("onError: " + e.getMessage());
                failed[0] = true;
            }
        }).start();
        // Cleared so that the earlier WebActivity intent is not taken for the installer.
        intent = null;
        // Polls every 100 ms for up to 600 rounds (about 60 s), stopping once an error is reported
        // or an activity has started.
        for (int i = 0; i < 600 && !failed[0] && intent == null; i++) {
            Thread.sleep(100);
            intent = shadowOf(unity).getNextStartedActivity();
        }
        System.out.println(intent == null ? "installer: none started"
                : "installer: " + intent.getData() + " " + intent.getType());
    }
}
