package com.belvodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.whitestein.securestorage.SecureStoragePluginPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsBridgeWithPluginsAndShowsItsWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.a.getPlugin("CartInjector") instanceof CartInjectorPlugin);
        assertTrue(activity.a.getPlugin("AudioSpeaker") instanceof AudioSpeakerPlugin);
        assertTrue(activity.a.getPlugin("SecureStoragePlugin") instanceof SecureStoragePluginPlugin);
        WebView webView = activity.a.k;
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(webView, content.getChildAt(0));
        assertNotNull(shadowOf(webView).getJavascriptInterface("BelvoDorNativeBridge"));
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }
}
