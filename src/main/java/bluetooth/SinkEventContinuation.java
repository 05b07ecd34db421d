package bluetooth;

import G1.O5;

import connection.BluetoothConnection;

import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that sends one event map through the connection's stream handler, which posts it
 * to the main thread.
 */
public final class SinkEventContinuation extends SuspendLambda implements Function2 {
    public final BluetoothConnection connection;
    public final Object event;

    public SinkEventContinuation(BluetoothConnection connection, Map map, Continuation completion) {
        super(2, completion);
        this.connection = connection;
        this.event = map;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        // Each invoke runs a new instance from k, so this object holds no state between calls.
        SinkEventContinuation continuation = (SinkEventContinuation) k((Continuation) obj2, scope);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation k(Continuation completion, Object obj) {
        return new SinkEventContinuation(this.connection, (Map) this.event, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        O5.b(obj);
        ((StreamHandler) this.connection.streamHandler).emit(this.event);
        return Unit.INSTANCE;
    }
}
