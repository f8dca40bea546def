// Stand-in for the outside secure-storage plugin, which is built for the real bridge: it only
// registers under its name. Nothing here calls any of its methods, so it has none.
package com.whitestein.securestorage;

import unnamed.CapacitorPlugin;
import unnamed.Plugin;

@CapacitorPlugin(name = "SecureStoragePlugin")
public class SecureStoragePluginPlugin extends Plugin {
}
