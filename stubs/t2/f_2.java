// Stand-in for the Firebase app registry (Google Play services can't be had here): the default app
// stands for a configured Firebase project and is registered when the class loads.
package t2;

import java.util.HashMap;
import java.util.Map;

public final class f_2 {
    public static final Object j = new Object();
    /** The apps by name. */
    public static final Map<String, f_2> k = new HashMap<>();

    static {
        k.put("[DEFAULT]", new f_2());
    }

    /** The default app; IllegalStateException when none is registered. */
    public static f_2 b() {
        synchronized (j) {
            f_2 app = k.get("[DEFAULT]");
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized");
            }
            return app;
        }
    }
}
