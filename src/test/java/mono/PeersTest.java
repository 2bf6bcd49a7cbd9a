/*
 * For each class in PEERS, builds an instance through its public constructor with the fewest
 * parameters and checks that it is an IGCUserPeer. It then compares the class's declared native
 * methods, written as name and JVM descriptor, with the leading name and signature of each line in
 * its static __md_methods string.
 */
package mono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Peers load (registering with the host) and construct; their n_* calls are the host's part and are not made. */
@RunWith(RobolectricTestRunner.class)
public class PeersTest {

    private static final Class<?>[] PEERS = {
        caldetra.ResponseListener.class,
        caldetra.ScannerControl.class,
        elsaren.BluetoothAdapterReceiver.class,
        elsaren.LeicaHandler.class,
        evrivik.BarcodeReceivedDelegate.class,
        evrivik.TransponderReadDelegate.class,
        evrivik.TransponderWriteDelegate.class,
        evrivik.TslMessageReceiver.class,
        evrivik.TslSwitchDelegate.class,
        lanvalin.CrashlyticsException.class,
        mono.ch.leica.sdk.Devices.DeviceManager_FoundAvailableDeviceListenerImplementor.class,
        mono.ch.leica.sdk.Devices.Device_ConnectionListenerImplementor.class,
        mono.ch.leica.sdk.Devices.Device_UpdateDeviceListenerImplementor.class,
        mono.ch.leica.sdk.Listeners.ErrorListenerImplementor.class,
        mono.ch.leica.sdk.Listeners.ReceivedDataListenerImplementor.class,
        mono.ch.leica.sdk.Reconnection.ReconnectionHelper_ReconnectListenerImplementor.class,
        mono.ch.leica.sdk.connection.BaseConnectionManager_BleReceivedDataListenerImplementor.class,
        mono.ch.leica.sdk.connection.BaseConnectionManager_ConnectionListenerImplementor.class,
        mono.ch.leica.sdk.connection.BaseConnectionManager_ScanDevicesListenerImplementor.class,
        mono.ch.leica.sdk.connection.BaseConnectionManager_WifiReceivedDataListenerImplementor.class,
    };

    @Test
    public void peersConstructAndListEachNativeMethodWithItsSignature() throws Exception {
        for (Class<?> peer : PEERS) {
            // get() throws NoSuchElementException if the class has no public constructor, failing
            // the whole test.
            Constructor<?> ctor = Arrays.stream(peer.getConstructors())
                    .min(Comparator.comparingInt(Constructor::getParameterCount)).get();
            // A Context parameter gets the Robolectric application and any other parameter gets
            // the string "message", so this works only where every other parameter accepts a
            // String; otherwise newInstance throws IllegalArgumentException.
            Object[] args = Arrays.stream(ctor.getParameterTypes())
                    .map(t -> t == Context.class ? RuntimeEnvironment.getApplication() : (Object) "message")
                    .toArray();
            assertTrue(peer.getName(), ctor.newInstance(args) instanceof mono.android.IGCUserPeer);

            // getField finds only public fields, and get(null) works because the field is static.
            String listed = (String) peer.getField("__md_methods").get(null);
            StringBuilder natives = new StringBuilder();
            // Each native method becomes "name:descriptor", sorted by name, so both sides are
            // compared in a fixed order.
            Arrays.stream(peer.getDeclaredMethods())
                    .filter(m -> Modifier.isNative(m.getModifiers()))
                    .sorted(Comparator.comparing(Method::getName))
                    .forEach(m -> natives.append(m.getName()).append(':').append(descriptor(m)).append('\n'));
            StringBuilder entries = new StringBuilder();
            // Each line is cut before its second colon, so an entry "n_run:()V:handler" gives
            // "n_run:()V". A line with only one colon gives an end index of -1 and throws
            // StringIndexOutOfBoundsException.
            listed.lines().sorted().forEach(l -> entries.append(l, 0, l.indexOf(':', l.indexOf(':') + 1)).append('\n'));
            // Equal strings need the same count of methods as entries, with the same names and
            // descriptors in the same order.
            assertEquals(peer.getName(), natives.toString(), entries.toString());
        }
    }

    /**
     * For example, void m(int, String) gives "(ILjava/lang/String;)V".
     */
    private static String descriptor(Method m) {
        StringBuilder d = new StringBuilder("(");
        for (Class<?> p : m.getParameterTypes()) {
            d.append(type(p));
        }
        return d.append(')').append(type(m.getReturnType())).toString();
    }

    private static String type(Class<?> c) {
        if (c.isArray()) {
            // An array's Class name is already in descriptor form, such as "[I" or
            // "[Ljava.lang.String;", so only the dots need changing.
            return c.getName().replace('.', '/');
        }
        if (!c.isPrimitive()) {
            return "L" + c.getName().replace('.', '/') + ";";
        }
        // The letter sits at the type's index in the list; for int, index 4 gives 'I'.
        return String.valueOf("ZBCSIJFDV".charAt(Arrays.asList(boolean.class, byte.class, char.class, short.class,
                int.class, long.class, float.class, double.class, void.class).indexOf(c)));
    }
}
