// Stand-in for the Capacitor bridge's activity: creates the bridge from its builder and shows the
// bridge's WebView.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {
    public Bridge a;
    public final Bridge.Builder d = new Bridge.Builder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = d.create(this);
        setContentView(a.k);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (a != null) {
            a.onDestroy();
        }
    }
}
