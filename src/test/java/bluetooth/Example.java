/*
 * Stands in for the Flutter engine so the plugin can run under Robolectric. Engine implements both
 * the messenger and the activity binding, so channels register their handlers with it by name. Its
 * constructor attaches the plugin and starts listening on all three event channels, and call sends
 * a method call to the stored method handler. Answer captures a call's outcome, which may arrive
 * later when a permission prompt is involved. await pumps the main looper, where events are
 * delivered, until enough have arrived.
 */
package bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Plays the Flutter engine's part under Robolectric, whose Bluetooth shadows are the device: it
 * attaches the plugin and an activity, listens on the event channels and sends the method calls,
 * printing the answers and events. Not a test: run it with mvn -B test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** The engine: each channel's handler by name, the events each channel got, the activity. */
    public static final class Engine implements BinaryMessenger, ActivityPluginBinding {
        public final BluetoothPlugin plugin = new BluetoothPlugin();
        /**
         * Holds whatever each channel registered, keyed by channel name; an entry becomes null
         * after the plugin detaches.
         */
        public final HashMap<String, Object> handlers = new HashMap<>();
        /**
         * Every event seen on each event channel, in arrival order, filled by the sinks the
         * constructor installs.
         */
        public final HashMap<String, List<Object>> events = new HashMap<>();
        public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        public PluginRegistry.RequestPermissionsResultListener permissionsListener;

        public Engine() {
            // Engine attach comes first because withPermissions needs the context it stores;
            // activity attach then registers the permission listener.
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), this));
            plugin.onAttachedToActivity(this);
            // Listening straight away gives every event channel a sink, so no event posted later
            // is dropped; each sink appends to that channel's list.
            for (String channel : new String[]{"bluetooth/events", "bluetooth/connection", "bluetooth/data"}) {
                events.put(channel, new ArrayList<>());
                ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, events.get(channel)::add);
            }
        }

        @Override
        public void setMessageHandler(String channel, Object handler) {
            handlers.put(channel, handler);
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            // Keeps only the latest listener, which the plugin test expects to be the plugin
            // itself.
            permissionsListener = listener;
        }

        public Answer call(String method, Object arguments) {
            // The Answer is returned even if the call has not finished, so permission tests can
            // check it after feeding in a result.
            Answer answer = new Answer();
            ((MethodChannel.MethodCallHandler) handlers.get("bluetooth/methods")).onMethodCall(new MethodCall(method, arguments), answer);
            return answer;
        }

        public Object answer(String method, Object arguments) {
            return call(method, arguments).answer;
        }

        public void grantPermissions() {
            // Grants the pair the plugin asks for from API S on, which is the pair the tests
            // expect to be requested.
            shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        }

        // Runs the main looper until channel has count events, for five seconds at most.
        public List<Object> await(String channel, int count) throws InterruptedException {
            // Idling the main looper runs the posted EventDelivery runnables. The list comes back
            // even when still short, so the callers' assertions report a timeout.
            for (int i = 0; i < 500 && events.get(channel).size() < count; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return events.get(channel);
        }

        public void broadcast(String action, String extra, Object value) {
            Intent intent = new Intent(action);
            // Integer values such as adapter states go in as int extras, and anything else as a
            // device. Idling then delivers the broadcast to the receivers before this returns.
            activity.getApplication().sendBroadcast(value instanceof Integer ? intent.putExtra(extra, (int) value) : intent.putExtra(extra, (BluetoothDevice) value));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A method call's answer: its value, or its error code, or notImplemented. */
    public static final class Answer implements MethodChannel.Result {
        public Object answer;

        @Override
        public void success(Object result) {
            answer = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the error code is kept, so tests compare error answers against strings such as
            // PERMISSION_DENIED.
            answer = errorCode;
        }

        @Override
        public void notImplemented() {
            answer = "notImplemented";
        }
    }

    public static BluetoothDevice device(String address, String name) {
        // Robolectric's shadow builds a device with this address; the name may be null, which
        // tests the Unknown fallback.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void run() throws Exception {
        Engine engine = new Engine();
        engine.grantPermissions();
        shadowOf(engine.plugin.bluetoothAdapter).setBondedDevices(Set.of(device("00:11:22:33:44:01", "Printer")));
        System.out.println("getPairedDevices -> " + engine.answer("getPairedDevices", null));
        System.out.println("requestEnable -> " + engine.answer("requestEnable", null));
        engine.broadcast("android.bluetooth.adapter.action.STATE_CHANGED", "android.bluetooth.adapter.extra.STATE", 12);
        System.out.println("startDiscovery -> " + engine.answer("startDiscovery", null));
        engine.broadcast("android.bluetooth.device.action.FOUND", "android.bluetooth.device.extra.DEVICE", device("00:11:22:33:44:02", "Scanner"));
        System.out.println("getDiscoveredDevices -> " + engine.answer("getDiscoveredDevices", null));
        System.out.println("stopDiscovery -> " + engine.answer("stopDiscovery", null));
        System.out.println("events: " + engine.events.get("bluetooth/events"));
        System.out.println("connect -> " + engine.answer("connect", Map.of("address", "00:11:22:33:44:02")));
        System.out.println("connection: " + engine.await("bluetooth/connection", 1));
        // Asking the device for a socket with the same UUID reaches the shadow that the plugin's
        // connection uses, which lets the run feed it bytes and read what it was sent.
        BluetoothSocket socket = engine.plugin.connection.device.createRfcommSocketToServiceRecord(engine.plugin.sppUuid);
        shadowOf(socket).getInputStreamFeeder().write("hello".getBytes());
        System.out.println("data: " + new String((byte[]) ((Map) engine.await("bluetooth/data", 1).get(0)).get("data")));
        System.out.println("write -> " + engine.answer("write", Map.of("data", "ping".getBytes())));
        byte[] sent = new byte[4];
        // Reads the four bytes of ping as the device would have received them.
        shadowOf(socket).getOutputStreamSink().read(sent);
        System.out.println("device received: " + new String(sent));
        System.out.println("disconnect -> " + engine.answer("disconnect", null) + ", socket connected: " + socket.isConnected());
    }
}
