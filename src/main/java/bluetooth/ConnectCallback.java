/*
 * Handles the permission result of a connect request for one address and answers the Flutter
 * result. A denial fails at once with PERMISSION_DENIED. Otherwise it stops discovery, disconnects
 * any current plugin.connection and builds a new BluetoothConnection that shares the plugin's
 * connection and data stream handlers. It then stores that connection on the plugin, marks it
 * running and launches ConnectCoroutine on the IO dispatcher.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import connection.BluetoothConnection;

import io.flutter.plugin.common.MethodChannel;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class ConnectCallback implements Function1 {
    public final BluetoothPlugin plugin;
    public final String address;
    public final MethodChannel.Result result;

    public ConnectCallback(BluetoothPlugin plugin, String address, MethodChannel.Result result) {
        this.plugin = plugin;
        this.address = address;
        this.result = result;
    }

    @Override
    public final Object invoke(Object obj) {
        BluetoothPlugin plugin = this.plugin;
        boolean granted = (Boolean) obj;
        String address = this.address;
        MethodChannel.Result result = this.result;
        if (!granted) {
            result.error("PERMISSION_DENIED", "Bluetooth permissions not granted", null);
            return Unit.INSTANCE;
        }
        try {
            BluetoothAdapter bluetoothAdapter = plugin.bluetoothAdapter;
            if (bluetoothAdapter != null) {
                // An active discovery scan slows connection attempts, so it is cancelled before
                // connecting.
                bluetoothAdapter.cancelDiscovery();
            }
            BluetoothConnection previous = plugin.connection;
            if (previous != null) {
                // The old connection is closed before plugin.connection is overwritten further
                // down, so it is not left open and unreferenced.
                previous.disconnect();
            }
            // A null adapter and an unknown address both end in DEVICE_NOT_FOUND. An address in an
            // invalid format makes getRemoteDevice throw IllegalArgumentException, which the catch
            // reports as CONNECTION_FAILED.
            BluetoothDevice remoteDevice = bluetoothAdapter != null ? bluetoothAdapter.getRemoteDevice(address) : null;
            if (remoteDevice == null) {
                result.error("DEVICE_NOT_FOUND", "Device with address " + address + " not found", null);
                return Unit.INSTANCE;
            }
            UUID uuid = plugin.sppUuid;
            Intrinsics.checkNotNullExpressionValue(uuid, "SPP_UUID");
            BluetoothConnection connection = new BluetoothConnection(remoteDevice, uuid, plugin.connectionStreamHandler, plugin.dataStreamHandler);
            plugin.connection = connection;
            // running is set on the calling thread before the coroutine is launched.
            connection.running = true;
            CoroutineDispatcher dispatcher = Dispatchers.getIO();
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(dispatcher), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConnectCoroutine(connection, null));
            // Success is sent as soon as the coroutine is launched; the outcome of the connection
            // attempt is not awaited here.
            result.success(Boolean.TRUE);
            return Unit.INSTANCE;
        } catch (Exception e) {
            // If the exception has no message, the text ends in "null".
            result.error("CONNECTION_FAILED", "Failed to connect to device: " + e.getMessage(), null);
            return Unit.INSTANCE;
        }
    }
}
