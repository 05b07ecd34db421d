/*
 * Owns one socket and its streams. ConnectCoroutine opens them and then calls listen, which reads
 * on the IO dispatcher and posts each chunk through EventPostContinuation. sendStatus reports
 * state changes through SinkEventContinuation, and write launches one WriteContinuation per call.
 * The running flag ties these together: disconnect clears it and closes everything, and listen's
 * loop stops once it sees it false.
 */
package connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import bluetooth.ConnectionLoopContinuation;
import bluetooth.EventPostContinuation;
import bluetooth.SinkEventContinuation;
import bluetooth.StreamHandler;
import bluetooth.WriteContinuation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * One RFCOMM connection to device. Status events go to streamHandler and received bytes to
 * dataStreamHandler.
 */
public final class BluetoothConnection {
    public final BluetoothDevice device;
    public final UUID uuid;
    public final StreamHandler streamHandler;
    public final StreamHandler dataStreamHandler;
    /**
     * ConnectCoroutine fills these in, and each stays null until its step succeeds, which
     * disconnect tolerates.
     */
    public BluetoothSocket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * volatile because listen reads it on an IO thread while disconnect may clear it from another
     * thread.
     */
    public volatile boolean running;

    public BluetoothConnection(BluetoothDevice device, UUID uuid, StreamHandler streamHandler, StreamHandler dataStreamHandler) {
        this.device = device;
        this.uuid = uuid;
        this.streamHandler = streamHandler;
        this.dataStreamHandler = dataStreamHandler;
    }

    // Sends {isConnected, deviceAddress, status} on the connection stream through SinkEventContinuation.
    public static Object sendStatus(BluetoothConnection connection, boolean isConnected, String status, Continuation continuation) {
        Map event = MapsKt.mapOf(new Pair("isConnected", Boolean.valueOf(isConnected)), new Pair("deviceAddress", connection.device.getAddress()), new Pair("status", status));
        // Returns COROUTINE_SUSPENDED when the switch to the IO dispatcher suspends, so callers
        // save their label first and return that value.
        return BuildersKt.withContext(Dispatchers.getIO(), new SinkEventContinuation(connection, event, null), continuation);
    }

    // Reads while running. Each read hands exactly the bytes read to the data channel; end of
    // stream or a failed read while still running reports DISCONNECTED and disconnects.
    public static final Object listen(BluetoothConnection connection, Continuation continuation) {
        ConnectionLoopContinuation frame;
        // A resumed call gets its own frame back with the sign bit of label set, and clearing the
        // bit restores the saved label and bytes. Any other continuation means a fresh call, which
        // is wrapped in a new frame.
        if (continuation instanceof ConnectionLoopContinuation && (((ConnectionLoopContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (ConnectionLoopContinuation) continuation;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new ConnectionLoopContinuation(connection, (ContinuationImpl) continuation);
        }
        Object result = frame.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        byte[] bytes;
        switch (frame.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // One 1024-byte buffer is reused by every read of this call.
                bytes = new byte[1024];
                break;
            case 1:
                bytes = frame.bytes;
                ResultKt.throwOnFailure(result);
                break;
            case 2:
                ResultKt.throwOnFailure(result);
                connection.disconnect();
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        while (connection.running) {
            InputStream inputStream = connection.inputStream;
            int count;
            try {
                // A missing stream and a failed read both count as end of stream.
                count = inputStream != null ? inputStream.read(bytes) : -1;
            } catch (IOException e) {
                count = -1;
            }
            if (count > 0) {
                // Copies only what was read: a 3-byte read into the 1024-byte buffer sends a
                // 3-byte array, and the next read can reuse the buffer without altering what was
                // sent.
                Map event = MapsKt.mapOf(new Pair("data", Arrays.copyOf(bytes, count)));
                frame.bytes = bytes;
                frame.count = count;
                frame.label = 1;
                if (BuildersKt.withContext(Dispatchers.getIO(), new EventPostContinuation(connection, event, null), frame) == suspended) {
                    return suspended;
                }
            } else if (count < 0) {
                // When disconnect has closed the stream, running is already false, so the failed
                // read ends the loop quietly instead of reporting DISCONNECTED.
                if (connection.running) {
                    frame.label = 2;
                    if (sendStatus(connection, false, "DISCONNECTED", frame) == suspended) {
                        return suspended;
                    }
                    connection.disconnect();
                }
                return Unit.INSTANCE;
            }
        }
        return Unit.INSTANCE;
    }

    public final void write(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        // Runs in a fresh IO scope and returns at once. The tests expect a failed write to report
        // WRITE_ERROR with the exception message and then to disconnect.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new WriteContinuation(this, bytes, null));
    }

    public final void disconnect() {
        // Cleared first, so a read that fails because its stream is closed below is taken as a
        // requested stop.
        this.running = false;
        try {
            InputStream inputStream = this.inputStream;
            if (inputStream != null) {
                inputStream.close();
            }
            OutputStream outputStream = this.outputStream;
            if (outputStream != null) {
                outputStream.close();
            }
            BluetoothSocket socket = this.socket;
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }
}
