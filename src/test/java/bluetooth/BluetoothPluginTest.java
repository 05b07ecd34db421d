/*
 * Checks the plugin's channel wiring and permission gate without opening connections. It covers
 * state broadcasts until detach, listing paired and discovered devices, the enable request and
 * every outcome of a permission prompt. Each test gets a fresh Engine, so the plugin is attached
 * to both the engine and an activity but holds no permissions unless they are granted.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    static final String STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";
    static final String FOUND = "android.bluetooth.device.action.FOUND";
    final Example.Engine engine = new Example.Engine();

    @Test
    public void attachRoutesCallsAndStateEventsUntilDetached() {
        // Attaching to the activity must register the plugin itself as the permission result
        // listener.
        assertSame(engine.plugin, engine.permissionsListener);
        engine.broadcast(STATE_CHANGED, "android.bluetooth.adapter.extra.STATE", 12);
        engine.broadcast(STATE_CHANGED, "android.bluetooth.adapter.extra.STATE", 11);
        // State 12 is reported as ON and 11 as TURNING_ON, in broadcast order.
        assertEquals(List.of(Map.of("isEnabled", true, "status", "ON"), Map.of("isEnabled", false, "status", "TURNING_ON")), engine.events.get("bluetooth/events"));
        assertEquals("notImplemented", engine.answer("pair", null));
        // After detach, the method handler is gone and the state receiver is unregistered, so the
        // later broadcast adds nothing.
        engine.plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(engine.activity.getApplication(), engine));
        assertNull(engine.handlers.get("bluetooth/methods"));
        engine.broadcast(STATE_CHANGED, "android.bluetooth.adapter.extra.STATE", 10);
        assertEquals(2, engine.events.get("bluetooth/events").size());
    }

    @Test
    public void pairedDevicesAreListedWithUnknownForNoName() {
        engine.grantPermissions();
        // A bonded device without a name is listed as Unknown.
        shadowOf(engine.plugin.bluetoothAdapter).setBondedDevices(Set.of(Example.device("00:11:22:33:44:01", null)));
        assertEquals(List.of(Map.of("name", "Unknown", "address", "00:11:22:33:44:01", "paired", true)), engine.answer("getPairedDevices", null));
    }

    @Test
    public void discoveryKeepsOneEntryPerAddressAndStops() {
        engine.grantPermissions();
        assertEquals(true, engine.answer("startDiscovery", null));
        engine.broadcast(FOUND, "android.bluetooth.device.extra.DEVICE", Example.device("00:11:22:33:44:02", "Old"));
        engine.broadcast(FOUND, "android.bluetooth.device.extra.DEVICE", Example.device("00:11:22:33:44:02", "New"));
        Map device = Map.of("name", "New", "address", "00:11:22:33:44:02", "paired", false);
        assertEquals(List.of(device), engine.answer("getDiscoveredDevices", null));
        assertEquals(2, engine.events.get("bluetooth/events").size());
        // Two FOUND broadcasts for one address leave one list entry carrying the later name, and
        // the last event announces that same device.
        assertEquals(Map.of("event", "deviceFound", "device", device), engine.events.get("bluetooth/events").get(1));
        assertEquals(true, engine.answer("stopDiscovery", null));
        engine.broadcast(FOUND, "android.bluetooth.device.extra.DEVICE", Example.device("00:11:22:33:44:03", "Late"));
        // After stopDiscovery, a further FOUND adds no event.
        assertEquals(2, engine.events.get("bluetooth/events").size());
    }

    @Test
    public void enableIsAskedOfTheActivity() {
        engine.grantPermissions();
        assertEquals(true, engine.answer("requestEnable", null));
        // requestEnable answers true once it has asked the activity, which starts an activity for
        // result with requestEnableBluetoothCode.
        assertEquals(engine.plugin.requestEnableBluetoothCode, shadowOf(engine.activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void missingPermissionsAreAskedAndAnsweredBothWays() {
        Example.Answer granted = engine.call("requestEnable", null);
        String[] asked = shadowOf(engine.activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, asked);
        // A result with another request code is refused and leaves the pending call unanswered.
        assertFalse(engine.plugin.onRequestPermissionsResult(engine.plugin.requestEnableBluetoothCode, asked, new int[]{0, 0}));
        assertNull(granted.answer);
        engine.permissionsListener.onRequestPermissionsResult(engine.plugin.requestPermissionsCode, asked, new int[]{0, 0});
        assertEquals(true, granted.answer);
        Example.Answer denied = engine.call("getPairedDevices", null);
        // One refusal among the answers is enough to deny the call.
        engine.permissionsListener.onRequestPermissionsResult(engine.plugin.requestPermissionsCode, asked, new int[]{0, -1});
        assertEquals("PERMISSION_DENIED", denied.answer);
        Example.Answer cancelled = engine.call("startDiscovery", null);
        // A cancelled prompt arrives as empty arrays and counts as a denial.
        engine.permissionsListener.onRequestPermissionsResult(engine.plugin.requestPermissionsCode, new String[0], new int[0]);
        assertEquals("PERMISSION_DENIED", cancelled.answer);
    }

    @Test
    public void noActivityAndNoPermissionIsDenied() {
        // With no activity and no granted permissions there is nobody to ask, so every gated call,
        // connect included, is denied at once.
        engine.plugin.onDetachedFromActivity();
        for (String method : new String[]{"requestEnable", "getPairedDevices", "startDiscovery", "stopDiscovery"}) {
            assertEquals("PERMISSION_DENIED", engine.answer(method, null));
        }
        assertEquals("PERMISSION_DENIED", engine.answer("connect", Map.of("address", "00:11:22:33:44:02")));
    }
}
