package B;

import bluetooth.StreamHandler;

import io.flutter.plugin.common.EventChannel;

/**
 * Posted to the main looper by StreamHandler.emit (kinds 20 and 22) and EventPostContinuation
 * (kind 21). Every kind hands the event to the handler's sink, when one listens.
 */
public final class G_2 implements Runnable {
    public final int kind;
    public final Object handler;
    public final Object event;

    public G_2(int i, Object obj, Object obj2) {
        this.kind = i;
        this.handler = obj;
        this.event = obj2;
    }

    @Override
    public final void run() {
        EventChannel.EventSink sink = ((StreamHandler) this.handler).sink;
        if (sink != null) {
            sink.success(this.event);
        }
    }
}
