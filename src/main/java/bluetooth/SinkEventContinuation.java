/*
 * Suspend lambda that passes one event map to connection.streamHandler.emit. Because emit posts to
 * the main looper itself, this can run on any dispatcher.
 */
package bluetooth;

import connection.BluetoothConnection;

import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class SinkEventContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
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
        // Each invoke runs a new instance from create, so this object holds no state between calls.
        SinkEventContinuation continuation = (SinkEventContinuation) create(scope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        // The copy keeps the same connection and event and binds them to the new completion; the
        // scope argument is ignored.
        return new SinkEventContinuation(this.connection, (Map) this.event, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume value is rethrown before the event is emitted.
        ResultKt.throwOnFailure(obj);
        this.connection.streamHandler.emit(this.event);
        return Unit.INSTANCE;
    }
}
