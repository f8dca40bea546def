package unnamed;

import android.webkit.WebView;

/**
 * Posted by MainActivity.dispatchWebEvent to run a script in the WebView on its UI thread. The
 * byte picks the body; 0, evaluating the script, is the only one.
 */
public final class ScriptEvaluator implements Runnable {
    private final WebView a;
    private final String b;
    private final byte c;

    public ScriptEvaluator(WebView webView, String script, byte body) {
        this.a = webView;
        this.b = script;
        this.c = body;
    }

    @Override
    public final void run() {
        switch (c) {
            case 0:
                a.evaluateJavascript(b, null);
                break;
        }
    }
}
