package com.belvodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.whitestein.securestorage.SecureStoragePluginPlugin;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.JSObject;
import unnamed.NativeBridgeInterface;
import unnamed.PluginCall;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** The script that the page last received, after the posted work has run. */
    private static String lastScript(MainActivity activity) {
        // The main looper is paused under Robolectric, so posted ScriptEvaluator tasks run only
        // here; reading first would give an older script or null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.a.k).getLastEvaluatedJavascript();
    }

    /** The detail of the event in a dispatched script. */
    private static JSONObject detail(String script) throws Exception {
        // The detail JSON starts after the literal '{ detail: ', which is 10 characters long
        // (hence +10), and ends at the last ' }));'.
        return new JSONObject(script.substring(script.indexOf("{ detail: ") + 10, script.lastIndexOf(" }));")));
    }

    private static String promptOnLaunch(Intent intent) throws Exception {
        String script = lastScript(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        // A null here means no script was sent at all, which shows the intent was ignored.
        return script == null ? null : detail(script).getString("promptText");
    }

    @Test
    public void startBuildsBridgeWithPluginsAndShowsItsWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.a.getPlugin("CartInjector") instanceof CartInjectorPlugin);
        assertTrue(activity.a.getPlugin("AudioSpeaker") instanceof AudioSpeakerPlugin);
        assertTrue(activity.a.getPlugin("SecureStoragePlugin") instanceof SecureStoragePluginPlugin);
        WebView webView = activity.a.k;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // setContentView made the bridge's WebView the first content child, and the page's bridge
        // object is registered on that WebView.
        assertSame(webView, content.getChildAt(0));
        assertNotNull(shadowOf(webView).getJavascriptInterface("BelvoDorNativeBridge"));
        // Media may play without a user gesture, and the volume keys drive the music stream.
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }

    @Test
    public void sharedTextBecomesAPromptEvent() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, share(" buy milk ")).setup();
        MainActivity activity = controller.get();

        String script = lastScript(activity);
        assertTrue(script.startsWith("window.__pendingExternalAgentPrompt = {"));
        assertTrue(script.contains("new CustomEvent('belvodor:external-agent-prompt'"));
        // Shared text is trimmed, and sourceModel carries the fixed share-sheet label.
        assertEquals("buy milk", detail(script).getString("promptText"));
        assertEquals("Phone AI Share Sheet", detail(script).getString("sourceModel"));

        controller.newIntent(share("buy eggs"));
        assertEquals("buy eggs", detail(lastScript(activity)).getString("promptText"));
        // A share that arrives while the activity runs is dispatched too, and its text extra is
        // removed from the intent the activity holds.
        assertFalse(activity.getIntent().hasExtra(Intent.EXTRA_TEXT));
        // Text made only of whitespace produces no script.
        assertNull(promptOnLaunch(share("   ")));
    }

    @Test
    public void deepLinksBecomePromptEvents() throws Exception {
        String script = lastScript(Robolectric.buildActivity(MainActivity.class,
                link("belvodor://agent?prompt=plan%20dinner&source=Assistant")).setup().get());
        // The prompt and source query values are URL-decoded into promptText and sourceModel.
        assertEquals("plan dinner", detail(script).getString("promptText"));
        assertEquals("Assistant", detail(script).getString("sourceModel"));

        // An add link builds a fixed sentence from items, so milk,eggs gives 'Add milk,eggs to my
        // shopping list'.
        assertEquals("Add milk,eggs to my shopping list", promptOnLaunch(link("belvodor://add?items=milk,eggs")));
        // The host matches regardless of case, and text serves in place of prompt.
        assertEquals("from text", promptOnLaunch(link("belvodor://AGENT?text=from%20text")));
        // Other hosts, and agent links without prompt or text, send nothing.
        assertNull(promptOnLaunch(link("belvodor://other?prompt=hi")));
        assertNull(promptOnLaunch(link("belvodor://agent?source=Assistant")));
    }

    @Test
    public void promptWaitsForTheWebViewAndIsSentOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.a.k;
        // Without a WebView the activity holds the prompt in pendingExternalPrompt rather than
        // dispatching it.
        activity.a.k = null;

        controller.newIntent(share("first"));
        controller.newIntent(share("second"));
        // Only the latest prompt is held: the second share overwrites the first, stored as the
        // detail's JSON text.
        assertEquals("second", new JSONObject(activity.pendingExternalPrompt).getString("promptText"));

        activity.a.k = webView;
        // Resume sends the held prompt once the WebView is back, then clears the field.
        controller.pause().resume();
        assertEquals("second", detail(lastScript(activity)).getString("promptText"));
        assertNull(activity.pendingExternalPrompt);
    }

    @Test
    public void pipModeChangeIsSentToThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Called directly; both active and isInPip in the detail carry the new state.
        activity.onPictureInPictureModeChanged(true, new Configuration());

        String script = lastScript(activity);
        assertTrue(script.contains("new CustomEvent('belvodor:pip-mode-changed'"));
        assertTrue(detail(script).getBoolean("active"));
        assertTrue(detail(script).getBoolean("isInPip"));
    }

    @Test
    public void pageEntersPipNowOrOnLeavingTheApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NativeBridgeInterface page = (NativeBridgeInterface)
                shadowOf(controller.get().a.k).getJavascriptInterface("BelvoDorNativeBridge");
        // Leaving without the page's flag stays out of PiP; after setEnterPipOnLeave(true),
        // leaving enters it.
        controller.userLeaving();
        assertFalse(controller.get().isInPictureInPictureMode());

        page.setEnterPipOnLeave(true);
        controller.userLeaving();
        assertTrue(controller.get().isInPictureInPictureMode());

        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NativeBridgeInterface) shadowOf(other.a.k).getJavascriptInterface("BelvoDorNativeBridge")).enterPipMode();
        // enterPipMode is posted to the UI thread, so the mode shows only after the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isInPictureInPictureMode());
    }

    @Test
    public void mainIntentsKeepNoDataAndPauseRetiresTheHeldIntent() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN, Uri.parse("https://shop.example"))).setup();
        MainActivity activity = controller.get();
        // A MAIN intent is kept without its data Uri, both at launch and through onNewIntent.
        assertNull(activity.getIntent().getData());
        controller.newIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("https://shop.example")));
        assertNull(activity.getIntent().getData());

        controller.newIntent(link("belvodor://agent?prompt=hi"));
        assertTrue(lastScript(activity).contains("\"promptText\":\"hi\""));
        controller.pause();
        // Pause swaps the handled deep-link intent for a bare MAIN one.
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        assertNull(activity.getIntent().getData());
        activity.a.k.evaluateJavascript("marker", null);
        controller.resume();
        // Had resume dispatched the old prompt again, its script would come after marker; marker
        // being last shows the retired intent was not replayed.
        assertEquals("marker", lastScript(activity));
    }

    @Test
    public void setSpeakerOnRoutesAudioToTheLoudspeakerAndBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AtomicReference<JSObject> answer = new AtomicReference<>();

        // The stub bridge runs the method on this thread, so answer is set before the next line
        // runs.
        activity.a.callPluginMethod("AudioSpeaker", "setSpeakerOn",
                new PluginCall(new JSObject().k("enabled", true), (data, error) -> answer.set(data)));
        // The check is made on the system AudioManager too, so it shows the routing itself
        // changed, not just the plugin's answer.
        assertTrue(audioManager.isSpeakerphoneOn());
        assertTrue(answer.get().getBoolean("speakerOn"));

        activity.a.callPluginMethod("AudioSpeaker", "setSpeakerOn",
                new PluginCall(new JSObject().k("enabled", false), (data, error) -> answer.set(data)));
        assertFalse(audioManager.isSpeakerphoneOn());
        assertFalse(answer.get().getBoolean("speakerOn"));
    }
}
