package bluetooth;

import B.G_2;

import G1.O5;

import S2.v_2;

import android.os.Handler;
import android.os.Looper;

import connection.BluetoothConnection;

import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that hands one event map to the connection's data channel on the main thread.
 */
public final class EventPostContinuation extends SuspendLambda implements Function2 {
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
        // Each invoke runs a fresh copy built by k and bound to the given completion. The scope
        // argument is not kept.
        EventPostContinuation continuation = (EventPostContinuation) k((Continuation) obj2, scope);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation k(Continuation completion, Object obj) {
        return new EventPostContinuation(this.connection, (Map) this.event, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        O5.b(obj);
        v_2 dataChannel = (v_2) this.connection.dataChannel;
        // A null data channel throws here, before anything is posted.
        dataChannel.getClass();
        new Handler(Looper.getMainLooper()).post(new G_2(21, dataChannel, this.event));
        return Unit.INSTANCE;
    }
}
