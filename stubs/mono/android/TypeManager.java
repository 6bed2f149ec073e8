package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Xamarin's mono.android.TypeManager. In a Xamarin host app a Java peer built from
 * Java asks it to create the managed object behind it; that runtime comes only with such an app
 * and is not here. This keeps each activation, so the peers can be constructed.
 */
public final class TypeManager {
    /** One call of Activate. */
    public static final class Activation {
        public final String typeName;
        /** The managed constructor's signature, "" for the no-argument one. */
        public final String signature;
        public final Object instance;
        public final Object[] args;

        Activation(String typeName, String signature, Object instance, Object[] args) {
            this.typeName = typeName;
            this.signature = signature;
            this.instance = instance;
            this.args = args;
        }
    }

    /** The activations, in the order they were made. */
    public static final List<Activation> activations =
            Collections.synchronizedList(new ArrayList<Activation>());

    private TypeManager() {}

    /**
     * Only records the call; Xamarin's creates the managed object behind the peer.
     */
    public static void Activate(String typeName, String sig, Object instance, Object[] args) {
        activations.add(new Activation(typeName, sig, instance, args));
    }
}
