/*
 * Robolectric checks of three secondary screens. Search puts its query into a fixed message, and
 * the about screen shows its content view. The content viewer is reached as a user reaches it: the
 * notices list's feedback menu item starts an Intent that builds ViewContentActivity, and its
 * WebViewClient decides which links stay inside.
 */
package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    @Test
    public void searchShowsItsMessageForTheQuery() {
        // The query travels as the SearchManager.QUERY extra of an ACTION_SEARCH Intent, the way a
        // search is delivered to the activity.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "exam");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        // The expected text ends with a space, so a change to the message must keep it or change
        // this string too.
        assertEquals("New powerful search capabilities for exam, coming soon to NoticApp ",
                ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void aboutShowsItsPage() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(activity.findViewById(android.R.id.content).isShown());
    }

    @Test
    public void contentKeepsOwnLinksInsideAndHandsOthersOut() throws Exception {
        // Clears state left by earlier tests and signs in a user of type S before the list is
        // built.
        TestData.reset();
        TestData.register("S");
        NoticesListActivity list = Robolectric.buildActivity(NoticesListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_feedback);
        Intent feedback = shadowOf(list).getNextStartedActivity();
        ViewContentActivity activity = Robolectric.buildActivity(ViewContentActivity.class, feedback).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals(NoticesListActivity.FEEDBACK_URL, shadowOf(web).getLastLoadedUrl());

        // A result of false means the WebView loads this link itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://web.campus-app.example/help"));
        OpenNoticeActivityTest.installApp(Intent.ACTION_VIEW, "https");
        // With an app for ACTION_VIEW on https installed, an outside link returns true and is
        // started as an Intent whose data is that link.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/page"));
        assertEquals(Uri.parse("https://elsewhere.example/page"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
