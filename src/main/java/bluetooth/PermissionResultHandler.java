/*
 * Handles a permission-granted Boolean for one of four plugin actions chosen by kind. Kind 0
 * requests enabling Bluetooth, 1 lists bonded devices, 2 starts discovery and any other kind stops
 * it. In every branch a false grant answers result with PERMISSION_DENIED. Otherwise the branch
 * performs its action and answers result. Start registers plugin.discoveryReceiver for
 * ACTION_FOUND after clearing plugin.discoveredDevices. Stop unregisters that receiver and cancels
 * the scan.
 */
package bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionResultHandler implements Function1 {
    public final int kind;
    public final BluetoothPlugin plugin;
    public final MethodChannel.Result result;

    public PermissionResultHandler(BluetoothPlugin plugin, MethodChannel.Result result, int i) {
        this.kind = i;
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                {
                    // Ask the user to enable Bluetooth.
                    boolean granted = (Boolean) obj;
                    MethodChannel.Result result = this.result;
                    if (granted) {
                        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                        BluetoothPlugin plugin = this.plugin;
                        Activity activity = plugin.activity;
                        if (activity != null) {
                            // If activity is null no enable dialog is shown, yet success is still
                            // sent. TRUE means only that the request was issued, not that
                            // Bluetooth is on. The request code lets the activity result be
                            // matched later.
                            activity.startActivityForResult(intent, plugin.requestEnableBluetoothCode);
                        }
                        result.success(Boolean.TRUE);
                    } else {
                        result.error("PERMISSION_DENIED", "Bluetooth permissions not granted", null);
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    // List the bonded devices.
                    boolean granted = (Boolean) obj;
                    MethodChannel.Result result = this.result;
                    Iterable bondedDevices = null;
                    if (granted) {
                        BluetoothAdapter adapter = this.plugin.bluetoothAdapter;
                        if (adapter != null) {
                            // A null adapter leaves bondedDevices null, which produces an empty
                            // list rather than an error.
                            bondedDevices = adapter.getBondedDevices();
                        }
                        ArrayList list = new ArrayList<>();
                        if (bondedDevices != null) {
                            for (BluetoothDevice device : (Iterable<BluetoothDevice>) bondedDevices) {
                                // Each device gets its own map with the same name, address and
                                // paired keys as the discovery events.
                                HashMap map = new HashMap<>();
                                String name = device.getName();
                                if (name == null) {
                                    name = "Unknown";
                                }
                                map.put("name", name);
                                map.put("address", device.getAddress());
                                // paired is always TRUE here because the list comes from the
                                // bonded set.
                                map.put("paired", Boolean.TRUE);
                                list.add(map);
                            }
                        }
                        result.success(list);
                    } else {
                        result.error("PERMISSION_DENIED", "Bluetooth permissions not granted", null);
                    }
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    // Start discovery.
                    boolean granted = (Boolean) obj;
                    MethodChannel.Result result = this.result;
                    if (granted) {
                        BluetoothPlugin plugin = this.plugin;
                        // The list is cleared before the receiver is registered, so it holds only
                        // devices found in this scan.
                        plugin.discoveredDevices.clear();
                        IntentFilter filter = new IntentFilter("android.bluetooth.device.action.FOUND");
                        Context context = plugin.context;
                        if (context == null) {
                            // An uninitialized context throws
                            // UninitializedPropertyAccessException, and result is not answered.
                            // The throw null that follows is never reached.
                            Intrinsics.throwUninitializedPropertyAccessException("context");
                            throw null;
                        }
                        context.registerReceiver(plugin.discoveryReceiver, filter);
                        BluetoothAdapter adapter = plugin.bluetoothAdapter;
                        // startDiscovery returns false when the scan could not start; a null
                        // adapter also gives false.
                        result.success(adapter != null ? adapter.startDiscovery() : false);
                    } else {
                        result.error("PERMISSION_DENIED", "Bluetooth permissions not granted", null);
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    // Stop discovery.
                    BluetoothPlugin plugin = this.plugin;
                    boolean granted = (Boolean) obj;
                    MethodChannel.Result result = this.result;
                    if (granted) {
                        try {
                            Context context = plugin.context;
                            if (context == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            // unregisterReceiver throws IllegalArgumentException when the receiver
                            // is not registered, for example when stop comes without a start.
                            context.unregisterReceiver(plugin.discoveryReceiver);
                        } catch (IllegalArgumentException e) {}
                        BluetoothAdapter adapter = plugin.bluetoothAdapter;
                        // Replies with cancelDiscovery's Boolean, or false when there is no
                        // adapter.
                        result.success(adapter != null ? adapter.cancelDiscovery() : false);
                    } else {
                        result.error("PERMISSION_DENIED", "Bluetooth permissions not granted", null);
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
