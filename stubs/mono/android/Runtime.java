package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Xamarin's mono.android.Runtime. In a Xamarin host app each Java peer registers its
 * managed type and native methods with it when the peer class loads; that runtime comes only with
 * such an app and is not here. This keeps each registration, so the peers load.
 */
public final class Runtime {
    /** One call of register. */
    public static final class Registration {
        public final String managedType;
        public final Class<?> javaClass;
        /** The peer's method list, one "n_name:signature:handler" line per method. */
        public final String methods;

        Registration(String managedType, Class<?> javaClass, String methods) {
            this.managedType = managedType;
            this.javaClass = javaClass;
            this.methods = methods;
        }
    }

    /** The registrations, in the order they were made. */
    public static final List<Registration> registrations =
            Collections.synchronizedList(new ArrayList<Registration>());

    private Runtime() {}

    /**
     * Only records the call, unlike Xamarin's, which binds the peer's native methods.
     */
    public static void register(String managedType, Class<?> javaClass, String methods) {
        registrations.add(new Registration(managedType, javaClass, methods));
    }
}
