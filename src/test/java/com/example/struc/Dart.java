/*
 * Plays Flutter's Dart side in tests: builds a MainActivity with Robolectric, then sends each
 * method call through its engine's messenger and collects the answer in a Reply. A handler that
 * answers on the calling thread leaves the Reply done by the time call returns. An answer coming
 * from another thread needs await, which keeps idling the main looper so that posted replies get
 * delivered.
 */
package com.example.struc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import org.robolectric.Robolectric;

/** Plays the Dart side: starts MainActivity and sends calls through its engine's messenger. */
final class Dart {
    /**
     * setup() takes the activity through create, start and resume, so onCreate has built the
     * engine before any call.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * The Reply is returned whether or not it is done yet; read value directly only when the
     * handler answers synchronously.
     */
    Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .invokeMethod(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** The reply of one call; await() idles the main looper until a worker thread's reply is in. */
    static final class Reply implements MethodChannel.Result {
        /**
         * Volatile because another thread may set it while await polls. Each callback writes it
         * last, so a reader that sees true also sees value or errorCode.
         */
        volatile boolean done;
        Object value;
        String errorCode;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        Reply await() throws InterruptedException {
            // Gives up after 15 seconds and returns anyway, leaving done false and value null.
            long deadline = System.currentTimeMillis() + 15_000;
            while (!done && System.currentTimeMillis() < deadline) {
                // Idling runs what has been posted to the main thread, such as a reply; the short
                // sleep leaves time to a thread still working.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }
}
