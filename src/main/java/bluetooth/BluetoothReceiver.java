/*
 * Turns Android Bluetooth broadcasts into event maps sent through plugin.eventStreamHandler, with
 * kind choosing the role. With kind 0 it handles adapter state changes and reports isEnabled plus
 * a status name. With any other kind it handles device-found broadcasts, keeps
 * plugin.discoveredDevices to one entry per address and emits a deviceFound event. Broadcasts with
 * any other action are ignored.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class BluetoothReceiver extends BroadcastReceiver {
    public final int kind;
    public final BluetoothPlugin plugin;

    public BluetoothReceiver(BluetoothPlugin plugin, int i) {
        this.kind = i;
        this.plugin = plugin;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                if (Intrinsics.areEqual(intent.getAction(), "android.bluetooth.adapter.action.STATE_CHANGED")) {
                    // A missing extra yields Integer.MIN_VALUE, which matches none of the four
                    // states, so status falls through to UNKNOWN and isEnabled is false.
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                    boolean isEnabled = state == BluetoothAdapter.STATE_ON;
                    // The nested ternary checks OFF, TURNING_ON, ON and TURNING_OFF in order. For
                    // example, STATE_TURNING_ON gives "TURNING_ON" while isEnabled stays false,
                    // because isEnabled is true only for STATE_ON.
                    String status = state != BluetoothAdapter.STATE_OFF ? state != BluetoothAdapter.STATE_TURNING_ON ? state != BluetoothAdapter.STATE_ON ? state != BluetoothAdapter.STATE_TURNING_OFF ? "UNKNOWN" : "TURNING_OFF" : "ON" : "TURNING_ON" : "OFF";
                    Map event = MapsKt.mapOf(new Pair("isEnabled", Boolean.valueOf(isEnabled)), new Pair("status", status));
                    this.plugin.eventStreamHandler.emit(event);
                    return;
                }
                return;
            default:
                // Every kind other than 0 lands here, so any nonzero kind acts as the discovery
                // receiver.
                BluetoothPlugin plugin = this.plugin;
                ArrayList arrayList = plugin.discoveredDevices;
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                if ("android.bluetooth.device.action.FOUND".equals(intent.getAction())) {
                    // From Android 13 (TIRAMISU) the typed getParcelableExtra overload is used.
                    // Older versions fall back to the untyped overload with a cast.
                    BluetoothDevice bluetoothDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE", BluetoothDevice.class) : (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    if (bluetoothDevice != null) {
                        String name = bluetoothDevice.getName();
                        if (name == null) {
                            // Only the name gets a fallback; the address is stored as returned.
                            name = "Unknown";
                        }
                        String address = bluetoothDevice.getAddress();
                        // paired is true only for BOND_BONDED, so a device still bonding is
                        // reported as not paired.
                        Map deviceInfo = MapsKt.mapOf(new Pair("name", name), new Pair("address", address), new Pair("paired", Boolean.valueOf(bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED)));
                        // Replace an already listed device with the same address, else append.
                        Iterator it = arrayList.iterator();
                        // i counts positions until an address match, or becomes -1 when the list
                        // runs out. For example, with [A, B] a repeat of B gives i = 1 and
                        // replaces index 1, while a new C gives -1 and is appended as the third
                        // entry.
                        int i = 0;
                        while (true) {
                            if (!it.hasNext()) {
                                i = -1;
                                break;
                            } else if (Intrinsics.areEqual(((Map) it.next()).get("address"), address)) {
                                break;
                            } else {
                                i++;
                            }
                        }
                        if (i >= 0) {
                            arrayList.set(i, deviceInfo);
                        } else {
                            arrayList.add(deviceInfo);
                        }
                        // The event is emitted for every FOUND broadcast, including repeats of a
                        // device already in the list.
                        Map event = MapsKt.mapOf(new Pair("event", "deviceFound"), new Pair("device", deviceInfo));
                        plugin.eventStreamHandler.emit(event);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
