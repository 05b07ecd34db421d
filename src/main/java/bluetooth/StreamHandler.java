/*
 * Flutter EventChannel handler that keeps the current sink. onListen stores it and onCancel clears
 * it, the same for every kind. emit posts an EventDelivery to the main looper, passing 20 for kind
 * 0 and 22 for any other kind.
 */
package bluetooth;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

public final class StreamHandler implements EventChannel.StreamHandler {
    /**
     * Null before onListen and after onCancel.
     */
    public EventChannel.EventSink sink;
    public final int kind;

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        switch (kind) {
            case 0:
                sink = events;
                return;
            default:
                sink = events;
                return;
        }
    }

    @Override
    public final void onCancel(Object arguments) {
        switch (kind) {
            case 0:
                sink = null;
                return;
            default:
                sink = null;
                return;
        }
    }

    public StreamHandler(int i) {
        this.kind = i;
    }

    // Posts the event on the main thread.
    public final void emit(Object event) {
        switch (this.kind) {
            case 0:
                new Handler(Looper.getMainLooper()).post(new EventDelivery(20, this, event));
                return;
            default:
                new Handler(Looper.getMainLooper()).post(new EventDelivery(22, this, event));
                return;
        }
    }
}
