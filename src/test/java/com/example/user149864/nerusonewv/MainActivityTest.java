/*
 * Builds MainActivity with the portal url in its URL extra and drives its WebView through
 * Robolectric's shadow: the loaded page, progress reported by the chrome client, links kept in the
 * view, logout clearing the saved url, and back walking page history before a double press leaves.
 * Activity and view are fields, so each test gets a fresh activity.
 */
package com.example.user149864.nerusonewv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import br.com.nerusconsultoria.nerusonewv.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PORTAL = "http://sales.example/sales_admin/portal/abc123";
    private static final String PEDIDOS = "http://sales.example/sales_admin/pedidos";

    /**
     * Started the way Login starts it, with the URL extra; setup() runs the lifecycle, so the page
     * is already loading when a test begins.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("URL", PORTAL)).setup().get();
    private final WebView webView = activity.findViewById(R.id.wvNerusOne);

    @Test
    public void portalLoadsTheUrlWithItsProgressBar() {
        ProgressBar progress = activity.findViewById(R.id.progressLoading);
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());

        // Below 100 the bar follows the value and the page stays hidden; at 100 the bar goes and
        // the page shows.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void linksLoadInThePageAndLogoutForgetsTheUrl() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("NERUSONEWV", Context.MODE_PRIVATE);
        // Seeded so the check below can tell that logout writes an empty string rather than
        // removing the key.
        preferences.edit().putString("URL_HASH", PORTAL).apply();

        // true means the client took the url itself and loaded it in this same WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PEDIDOS));
        assertEquals(PEDIDOS, shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // Logout is recognised by its url, which clears URL_HASH and finishes the activity.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://sales.example/sales_admin/login/logout");
        assertEquals("", preferences.getString("URL_HASH", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInThePageHistoryThenTwiceToLeave() {
        // under Robolectric a WebView's dispatchKeyEvent doesn't reach its listener: hand the key to it
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Two entries let back succeed once: the first moves from PEDIDOS to PORTAL and returns
        // true, the second finds no earlier page and returns false, leaving back to the activity.
        shadowOf(webView).pushEntryToHistory(PORTAL);
        shadowOf(webView).pushEntryToHistory(PEDIDOS);

        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));

        // A first press only toasts; after 2 seconds the window has lapsed, so the next press
        // toasts again and only a press right after it finishes.
        activity.onBackPressed();
        assertEquals("Clique novamente em voltar para sair", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
