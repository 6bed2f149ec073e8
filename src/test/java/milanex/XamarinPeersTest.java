/*
 * Checks the Java peers that a Xamarin host app gives the SDK. The first test pairs each peer with
 * the SDK type it extends or implements. It finds the peer's entry in Runtime.registrations and
 * compares the registered methods with that type's abstract methods. It then checks that
 * TypeManager.activations holds exactly one activation of the instance. The second test passes the
 * peer classes to Gallevo.setup and checks that the SDK's preferences hold them.
 */
package milanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.GallevoSettingsCallback;
import com.gallevo.sdk.SdkTestSupport;
import com.gallevo.sdk.config.GallevoSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mono.android.Runtime;
import mono.android.TypeManager;

/** The Java peers of a Xamarin host app, with Xamarin's runtime stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XamarinPeersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachPeerRegistersTheSdksCallbacksAndActivatesAsItsExactClass() throws Exception {
        // Even slots hold a peer instance, odd slots the SDK type whose abstract methods that peer
        // must register; the loop below steps by two.
        Object[] peers = {
                new MyGallevoBroadcastReceiver(), GallevoBroadcastReceiver.class,
                new MyGallevoNotificationProvider(), GallevoNotificationProvider.class,
                new GallevoOperationAction(), GallevoOperationCallback.class,
                new GalleVoSettingAction(), GallevoSettingsCallback.class};
        for (int i = 0; i < peers.length; i += 2) {
            Class<?> peer = peers[i].getClass();
            // The lookup matches the exact class, so null here means no registration was recorded
            // for that peer.
            Runtime.Registration registration = registrationOf(peer);
            assertNotNull(peer + " did not register", registration);

            // Each line names one of the SDK's callbacks with that callback's JNI signature.
            Map<String, String> callbacks = new HashMap<>();
            // Only methods declared on the SDK type itself, and only abstract ones, are expected;
            // each becomes an n_ name mapped to its JNI signature.
            for (Method method : ((Class<?>) peers[i + 1]).getDeclaredMethods()) {
                if (Modifier.isAbstract(method.getModifiers())) {
                    callbacks.put("n_" + method.getName(), signature(method));
                }
            }
            Map<String, String> registered = new HashMap<>();
            // Each line is name:signature; the map comparison ignores order but fails on a
            // missing, extra or differently typed method.
            for (String line : registration.methods.split("\n")) {
                String[] parts = line.split(":");
                registered.put(parts[0], parts[1]);
            }
            assertEquals(peer.getName(), callbacks, registered);

            // Activations are matched by identity, so only the instance made in the array counts.
            List<TypeManager.Activation> activations = activationsOf(peers[i]);
            assertEquals(1, activations.size());
            assertEquals(registration.managedType, activations.get(0).typeName);
            assertEquals("", activations.get(0).signature);
        }
        // A subclass activates its own managed peer.
        assertTrue(activationsOf(new MyGallevoBroadcastReceiver() {}).isEmpty());
    }

    @Test
    public void setupTakesThePeersAsTheAppsReceiverAndProvider() throws Exception {
        // The try/finally runs the teardown even if an assertion fails.
        SdkTestSupport.start();
        try {
            final GallevoOperationResult[] result = new GallevoOperationResult[1];
            Gallevo.setup(context, new GallevoConfiguration("standin-sdk-key", "driver-1"),
                    MyGallevoBroadcastReceiver.class, MyGallevoNotificationProvider.class,
                    operationResult -> result[0] = operationResult);
            SdkTestSupport.idle();

            assertTrue(result[0].getErrorMessage(), result[0].isSuccess());
            assertTrue(Gallevo.isSDKSetup(context));
            GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(context);
            assertSame(MyGallevoBroadcastReceiver.class, preferences.getAppIntentServiceClass());
            assertSame(MyGallevoNotificationProvider.class,
                    preferences.getNotificationProviderClass());
        } finally {
            // Teardown asks the provider for a notification, and the peers' managed side is not
            // here: the same setup first hands the SDK the test's own receiver and provider.
            SdkTestSupport.setup("driver-1");
            SdkTestSupport.stop();
        }
    }

    private static Runtime.Registration registrationOf(Class<?> peer) {
        // Iterates while holding the list's monitor and returns the first entry for the class, or
        // null.
        synchronized (Runtime.registrations) {
            for (Runtime.Registration registration : Runtime.registrations) {
                if (registration.javaClass == peer) {
                    return registration;
                }
            }
        }
        return null;
    }

    private static List<TypeManager.Activation> activationsOf(Object instance) {
        List<TypeManager.Activation> found = new ArrayList<>();
        synchronized (TypeManager.activations) {
            for (TypeManager.Activation activation : TypeManager.activations) {
                if (activation.instance == instance) {
                    found.add(activation);
                }
            }
        }
        return found;
    }

    /** The method's JNI signature, e.g. "(Landroid/content/Context;Z)V". */
    private static String signature(Method method) {
        // For onGallevoSettingsConfigChanged(Context, boolean, boolean) returning void, this
        // builds (Landroid/content/Context;ZZ)V.
        StringBuilder signature = new StringBuilder("(");
        for (Class<?> type : method.getParameterTypes()) {
            signature.append(descriptor(type));
        }
        return signature.append(')').append(descriptor(method.getReturnType())).toString();
    }

    private static String descriptor(Class<?> type) {
        // Void and boolean are the only primitives mapped; any other primitive throws
        // AssertionError and fails the test, and a class such as android.content.Context becomes
        // Landroid/content/Context;.
        if (type == void.class) {
            return "V";
        } else if (type == boolean.class) {
            return "Z";
        } else if (type.isPrimitive()) {
            throw new AssertionError("no descriptor for " + type);
        }
        return "L" + type.getName().replace('.', '/') + ";";
    }
}
