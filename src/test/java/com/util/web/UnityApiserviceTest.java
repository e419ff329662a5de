/*
 * Checks under Robolectric that UnityApiservice.callAndroid starts nothing for "apiCloseWebView",
 * and that for "apiOpenWebView" it starts WebActivity, whose WebView then loads the given URL.
 */
package com.util.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityApiserviceTest {

    @Test
    public void apiOpenWebViewShowsTheUrlInWebActivity() {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        // callAndroid takes no context, yet the started intent is looked up on the resumed
        // activity built above.
        UnityApiservice.callAndroid(new String[]{"apiCloseWebView", "https://example.org/"});
        assertNull(shadowOf(unity).getNextStartedActivity());

        UnityApiservice.callAndroid(new String[]{"apiOpenWebView", "https://example.org/news"});
        Intent intent = shadowOf(unity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // Builds WebActivity from the captured intent; the first child of its content view is the
        // WebView it set as content.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ViewGroup content = web.findViewById(android.R.id.content);
        assertEquals("https://example.org/news", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
