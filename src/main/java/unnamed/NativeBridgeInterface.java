package unnamed;

import android.webkit.JavascriptInterface;

import com.belvodor.app.MainActivity;

/**
 * The page's "BelvoDorNativeBridge": lets it enter picture-in-picture now or on leaving the app.
 */
public final class NativeBridgeInterface {
    private final MainActivity a;

    public NativeBridgeInterface(MainActivity activity) {
        this.a = activity;
    }

    // The WebView calls these on its own thread, so PiP is entered on the UI thread.
    @JavascriptInterface
    public final void enterPipMode() {
        a.runOnUiThread(a::enterPipMode);
    }

    @JavascriptInterface
    public final void setEnterPipOnLeave(boolean enabled) {
        a.enterPipOnLeave = enabled;
    }
}
