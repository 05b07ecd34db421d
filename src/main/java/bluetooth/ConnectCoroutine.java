/*
 * Runs one connect attempt as a resumable state machine. label records where to continue after a
 * suspended call: 0 at start, 1 after the CONNECTED status, 2 after listen, 3 after the failure
 * status. Both branches end the attempt with a disconnect, made either by listen or explicitly
 * here.
 */
package bluetooth;

import android.bluetooth.BluetoothSocket;

import connection.BluetoothConnection;

import java.io.IOException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body that opens the connection's RFCOMM socket, reports CONNECTED and then listens, or
 * reports CONNECTION_FAILED and disconnects.
 */
public final class ConnectCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BluetoothConnection connection;
    public int label;

    public ConnectCoroutine(BluetoothConnection connection, Continuation completion) {
        super(2, completion);
        this.connection = connection;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // create makes a fresh copy for each invocation, so every run starts at label 0 with its
        // own state.
        return ((ConnectCoroutine) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new ConnectCoroutine(this.connection, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        BluetoothConnection connection = this.connection;
        switch (this.label) {
            case 0:
                ResultKt.throwOnFailure(obj);
                try {
                    BluetoothSocket socket = connection.device.createRfcommSocketToServiceRecord(connection.uuid);
                    // The socket is stored before connect, so disconnect can close it even when
                    // connect fails.
                    connection.socket = socket;
                    socket.connect();
                    connection.inputStream = socket.getInputStream();
                    connection.outputStream = socket.getOutputStream();
                } catch (IOException e) {
                    // Set before sendStatus so that a suspended send resumes in case 3, which
                    // still disconnects. The status carries the exception message, for example
                    // CONNECTION_FAILED: refused.
                    this.label = 3;
                    if (BluetoothConnection.sendStatus(connection, false, "CONNECTION_FAILED: " + e.getMessage(), this) == suspended) {
                        return suspended;
                    }
                    connection.disconnect();
                    return Unit.INSTANCE;
                }
                this.label = 1;
                if (BluetoothConnection.sendStatus(connection, true, "CONNECTED", this) == suspended) {
                    return suspended;
                }
            // Reached either by falling through, when the CONNECTED status was sent without
            // suspending, or by resuming after it was.
            case 1:
                ResultKt.throwOnFailure(obj);
                // listen returns only once the connection stops or its stream ends, so this
                // coroutine lives as long as the connection.
                this.label = 2;
                if (BluetoothConnection.listen(connection, this) == suspended) {
                    return suspended;
                }
                return Unit.INSTANCE;
            case 2:
                ResultKt.throwOnFailure(obj);
                return Unit.INSTANCE;
            case 3:
                ResultKt.throwOnFailure(obj);
                connection.disconnect();
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
