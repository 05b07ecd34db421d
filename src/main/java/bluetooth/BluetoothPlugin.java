/*
 * Bridges Android Bluetooth to Flutter. onAttachedToEngine looks up the adapter, opens one method
 * channel and three event channels, and starts listening for adapter state broadcasts. Every
 * method call apart from getDiscoveredDevices, write and disconnect first passes withPermissions.
 * That either answers at once or asks the activity, and then finishes in
 * onRequestPermissionsResult through pendingPermissionCallback. The handlers then share this
 * object's adapter, discoveredDevices list and connection. A prompt can only be shown while an
 * activity is attached.
 */
package bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import connection.BluetoothConnection;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.UUID;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * The class the host starts. It owns the channels, the receivers and the connection, and runs every
 * Bluetooth call through the permission gate before its handler.
 */
public final class BluetoothPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
    public Context context;
    public Activity activity;
    public BluetoothAdapter bluetoothAdapter;
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    public EventChannel connectionChannel;
    public EventChannel dataChannel;
    /**
     * Built with the plugin and set on the events, connection and data channels at attach. The
     * tests see adapter and discovery events on bluetooth/events, connection status on
     * bluetooth/connection and received bytes on bluetooth/data.
     */
    public final StreamHandler eventStreamHandler = new StreamHandler(0);
    public final StreamHandler connectionStreamHandler = new StreamHandler(1);
    public final StreamHandler dataStreamHandler = new StreamHandler(2);
    public BluetoothConnection connection;
    /**
     * Raw list that getDiscoveredDevices hands out as is. The tests expect one map per address,
     * with a later name replacing an earlier one.
     */
    public final ArrayList discoveredDevices = new ArrayList();
    public final BluetoothReceiver stateReceiver = new BluetoothReceiver(this, 0);
    /**
     * Unlike stateReceiver, this one is not registered in onAttachedToEngine. The tests see FOUND
     * broadcasts counted after startDiscovery and ignored after stopDiscovery.
     */
    public final BluetoothReceiver discoveryReceiver = new BluetoothReceiver(this, 1);
    public final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The two codes differ so onRequestPermissionsResult can tell its own permission answers from
     * the enable request, which the tests expect to start an activity for result with this code.
     */
    public final int requestEnableBluetoothCode = 1;
    public final int requestPermissionsCode = 2;
    public Function1 pendingPermissionCallback;

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Context applicationContext = binding.getApplicationContext();
        this.context = applicationContext;
        Object systemService = applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // The instanceof test also yields null when getSystemService gives null or another type,
        // so the adapter is left null instead of the cast throwing.
        BluetoothManager manager = systemService instanceof BluetoothManager ? (BluetoothManager) systemService : null;
        this.bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        BinaryMessenger messenger = binding.getBinaryMessenger();
        this.methodChannel = new MethodChannel(messenger, "bluetooth/methods");
        this.methodChannel.setMethodCallHandler(this);
        this.eventChannel = new EventChannel(messenger, "bluetooth/events");
        this.eventChannel.setStreamHandler(this.eventStreamHandler);
        this.connectionChannel = new EventChannel(messenger, "bluetooth/connection");
        this.connectionChannel.setStreamHandler(this.connectionStreamHandler);
        this.dataChannel = new EventChannel(messenger, "bluetooth/data");
        this.dataChannel.setStreamHandler(this.dataStreamHandler);
        // Registered on the application context rather than the activity, so state events keep
        // flowing across activity changes until onDetachedFromEngine unregisters it.
        applicationContext.registerReceiver(this.stateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
    }

    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        this.methodChannel.setMethodCallHandler(null);
        this.eventChannel.setStreamHandler(null);
        this.connectionChannel.setStreamHandler(null);
        this.dataChannel.setStreamHandler(null);
        this.context.unregisterReceiver(this.stateReceiver);
        dropConnection();
    }

    // Closes the connection, if there is one, and forgets it.
    public final void dropConnection() {
        BluetoothConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
        this.connection = null;
    }

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        this.activity = binding.getActivity();
        // onReattachedToActivityForConfigChanges calls this again, so each new binding gets the
        // listener. Between detach and reattach, activity is null and withPermissions can only
        // answer false.
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        onAttachedToActivity(binding);
    }

    @Override
    public final void onDetachedFromActivity() {
        this.activity = null;
    }

    // Invokes callback with true when every runtime permission that this SDK needs is held. Missing
    // ones are asked of the activity, and the answer arrives in onRequestPermissionsResult. With no
    // activity to ask, callback gets false.
    public final void withPermissions(Function1 callback) {
        // From API S on, scanning and connecting each need their own runtime permission, while
        // older releases ask for fine location instead. The tests expect the SCAN and CONNECT
        // pair.
        String[] required = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"} : new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        Context context = this.context;
        if (context == null) {
            // Acts as a Kotlin lateinit check: calling this before onAttachedToEngine throws
            // UninitializedPropertyAccessException, and the throw null below is never reached.
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        ArrayList missing = new ArrayList();
        for (String permission : required) {
            // Only ungranted permissions are collected, so with SCAN held and CONNECT not, the
            // activity is asked for CONNECT alone.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.invoke(Boolean.TRUE);
            return;
        }
        Activity activity = this.activity;
        if (activity == null) {
            callback.invoke(Boolean.FALSE);
            return;
        }
        // Stored before asking, because the answer comes back later through
        // onRequestPermissionsResult and not from requestPermissions itself.
        this.pendingPermissionCallback = callback;
        activity.requestPermissions((String[]) missing.toArray(new String[0]), this.requestPermissionsCode);
    }

    @Override
    public final boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        // Returning false leaves answers with other request codes to other listeners and keeps the
        // pending callback waiting.
        if (requestCode != this.requestPermissionsCode) {
            return false;
        }
        // An empty answer means the request was cancelled, which counts as a denial.
        boolean granted = grantResults.length != 0;
        for (int grantResult : grantResults) {
            // A single refusal denies the whole call: for {0, -1}, granted ends false even though
            // the first permission was given.
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        Function1 callback = this.pendingPermissionCallback;
        // Cleared before invoking, so a repeated result with this code calls nothing, and the
        // callback may start a fresh request of its own.
        this.pendingPermissionCallback = null;
        if (callback != null) {
            callback.invoke(Boolean.valueOf(granted));
        }
        return true;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        // When withPermissions answers false, the tests expect PERMISSION_DENIED as the error
        // code. getDiscoveredDevices, write and disconnect skip the gate and use only state
        // already held.
        switch (call.method) {
            case "requestEnable":
                withPermissions(new PermissionResultHandler(this, result, 0));
                return;
            case "getPairedDevices":
                withPermissions(new PermissionResultHandler(this, result, 1));
                return;
            case "startDiscovery":
                withPermissions(new PermissionResultHandler(this, result, 2));
                return;
            case "stopDiscovery":
                withPermissions(new PermissionResultHandler(this, result, 3));
                return;
            case "getDiscoveredDevices":
                result.success(this.discoveredDevices);
                return;
            case "connect":
                // The address is null when the argument is absent. The tests expect a malformed
                // address to be answered with the error code CONNECTION_FAILED rather than a
                // status event.
                withPermissions(new ConnectCallback(this, (String) call.argument("address"), result));
                return;
            case "write":
                {
                    BluetoothConnection connection = this.connection;
                    if (connection == null) {
                        result.error("NOT_CONNECTED", "Not connected to a device", null);
                        return;
                    }
                    // write only launches the send, so true means the bytes were handed over, not
                    // delivered. A failed send shows up later as a WRITE_ERROR status on the
                    // connection channel.
                    connection.write((byte[]) call.argument("data"));
                    result.success(Boolean.TRUE);
                    return;
                }
            case "disconnect":
                // Answers true whether or not a connection existed, so a second disconnect also
                // answers true.
                dropConnection();
                result.success(Boolean.TRUE);
                return;
            default:
                result.notImplemented();
                return;
        }
    }
}
