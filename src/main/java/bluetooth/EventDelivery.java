/*
 * Delivers one event to a StreamHandler's sink on the main looper.
 */
package bluetooth;

import io.flutter.plugin.common.EventChannel;

/**
 * Posted to the main looper by StreamHandler.emit (kinds 20 and 22) and EventPostContinuation
 * (kind 21). Every kind hands the event to the handler's sink, when one listens.
 */
public final class EventDelivery implements Runnable {
    public final int kind;
    public final StreamHandler handler;
    public final Object event;

    public EventDelivery(int kind, StreamHandler handler, Object event) {
        this.kind = kind;
        this.handler = handler;
        this.event = event;
    }

    @Override
    public final void run() {
        // The sink is read when the runnable runs, not when it is posted, so the event is dropped
        // if nobody is listening by then.
        EventChannel.EventSink sink = this.handler.sink;
        if (sink != null) {
            sink.success(this.event);
        }
    }
}
