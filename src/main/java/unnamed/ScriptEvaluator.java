/*
 * Evaluates its one script in its WebView when run, passing no result callback, so the script's
 * return value is discarded.
 */
package unnamed;

import android.webkit.WebView;

/**
 * Posted by MainActivity.dispatchWebEvent to run a script in the WebView on its UI thread.
 */
public final class ScriptEvaluator implements Runnable {
    private final WebView webView;
    private final String script;

    public ScriptEvaluator(WebView webView, String script) {
        this.webView = webView;
        this.script = script;
    }

    @Override
    public void run() {
        webView.evaluateJavascript(script, null);
    }
}
