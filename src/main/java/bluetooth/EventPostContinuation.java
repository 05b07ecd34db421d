/*
 * Suspend lambda that hands one event map to the connection's dataStreamHandler. It does so by
 * posting an EventDelivery to the main looper. invokeSuspend never suspends, so one pass runs it
 * to the end.
 */
package bluetooth;

import android.os.Handler;
import android.os.Looper;

import connection.BluetoothConnection;

import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class EventPostContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BluetoothConnection connection;
    public final Object event;

    public EventPostContinuation(BluetoothConnection connection, Map map, Continuation completion) {
        super(2, completion);
        this.connection = connection;
        this.event = map;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        // Each invoke runs a fresh copy built by create and bound to the given completion. The scope
        // argument is not kept.
        EventPostContinuation continuation = (EventPostContinuation) create(scope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new EventPostContinuation(this.connection, (Map) this.event, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume value is rethrown here, before anything is posted.
        ResultKt.throwOnFailure(obj);
        StreamHandler dataStreamHandler = this.connection.dataStreamHandler;
        // getClass() acts as a null check: a null dataStreamHandler throws NullPointerException
        // here rather than inside the posted task.
        dataStreamHandler.getClass();
        // The post returns at once, and the event reaches the handler later on the main thread.
        new Handler(Looper.getMainLooper()).post(new EventDelivery(21, dataStreamHandler, this.event));
        return Unit.INSTANCE;
    }
}
