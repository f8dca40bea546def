// Stand-in for the Capacitor bridge's plugin annotation: the real bridge is an AAR that this build
// can't fetch. It names a plugin for Bridge.getPlugin and callPluginMethod.
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
