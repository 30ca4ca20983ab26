package common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's messenger: keeps the handler set on each channel name and
 * delivers a call from the Dart side to it.
 */
public class BinaryMessenger {
    /** The reply of a call that no handler implements. */
    public static final Object NOT_IMPLEMENTED = new Object();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Sends a call as the Dart side does and returns its reply. */
    public Object send(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return NOT_IMPLEMENTED;
        }
        Reply reply = new Reply();
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply.value;
    }

    /** A call takes one reply; the engine refuses a second. */
    private static final class Reply implements MethodChannel.Result {
        private boolean submitted;
        private Object value;

        @Override
        public void success(Object result) {
            submit(result);
        }

        @Override
        public void notImplemented() {
            submit(NOT_IMPLEMENTED);
        }

        private void submit(Object result) {
            if (submitted) {
                throw new IllegalStateException("Reply already submitted");
            }
            submitted = true;
            value = result;
        }
    }
}
