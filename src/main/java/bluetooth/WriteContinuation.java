/*
 * Suspend lambda that writes the whole byte array to the connection's output stream in a single
 * call. If that write throws IOException, a status map with isConnected false, the device address
 * and a WRITE_ERROR message is emitted through connection.streamHandler. The connection is then
 * disconnected.
 */
package bluetooth;

import connection.BluetoothConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class WriteContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BluetoothConnection connection;
    public final byte[] bytes;

    public WriteContinuation(BluetoothConnection connection, byte[] bArr, Continuation completion) {
        super(2, completion);
        this.connection = connection;
        this.bytes = bArr;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        // The copy shares the same byte array reference, so changes to the array before it runs
        // would be written.
        WriteContinuation continuation = (WriteContinuation) create(scope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new WriteContinuation(this.connection, this.bytes, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        BluetoothConnection connection = this.connection;
        // A failed resume value is rethrown before any write is attempted.
        ResultKt.throwOnFailure(obj);
        try {
            OutputStream outputStream = connection.outputStream;
            // With no output stream nothing is written and no status is emitted.
            if (outputStream != null) {
                outputStream.write(this.bytes);
            }
        } catch (IOException e) {
            // Report the failed write and drop the connection.
            Map status = MapsKt.mapOf(new Pair("isConnected", Boolean.FALSE), new Pair("deviceAddress", connection.device.getAddress()), new Pair("status", "WRITE_ERROR: " + e.getMessage()));
            connection.streamHandler.emit(status);
            connection.disconnect();
        }
        return Unit.INSTANCE;
    }
}
