/*
 * Holds the activity and relays the page's calls to it. enterPipMode moves to the UI thread before
 * calling the activity, while setEnterPipOnLeave only stores a flag on the activity, which
 * MainActivity acts on when the user leaves the app.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.belvodor.app.MainActivity;

/**
 * The page's "BelvoDorNativeBridge": lets it enter picture-in-picture now or on leaving the app.
 */
public final class NativeBridgeInterface {
    private final MainActivity activity;

    public NativeBridgeInterface(MainActivity activity) {
        this.activity = activity;
    }

    // The WebView calls these on its own thread, so PiP is entered on the UI thread.
    @JavascriptInterface
    public void enterPipMode() {
        activity.runOnUiThread(activity::enterPipMode);
    }

    @JavascriptInterface
    public void setEnterPipOnLeave(boolean enabled) {
        activity.enterPipOnLeave = enabled;
    }
}
