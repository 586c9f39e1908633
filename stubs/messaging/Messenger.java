// Stand-in for the Flutter engine's binary messenger: it joins channel names to the handler and
// stream listener registered under them, and is the one way in for whoever plays the Dart side.
// No message codec: arguments, answers and events pass as Java objects.
package messaging;

import channel.EventEmitter;
import channel.MethodHandler;
import channel.MethodInvocation;
import channel.StreamListener;

import java.util.HashMap;
import java.util.Map;

import results.MethodReply;

public final class Messenger {
    private final Map<String, MethodHandler> handlers = new HashMap<>();
    private final Map<String, StreamListener> listeners = new HashMap<>();

    public void setMethodHandler(String channel, MethodHandler handler) {
        handlers.put(channel, handler);
    }

    public void setStreamListener(String channel, StreamListener listener) {
        listeners.put(channel, listener);
    }

    /** Sends a method call as the Dart side would. */
    public void invokeMethod(String channel, String method, Map<String, ?> arguments, MethodReply reply) {
        // A channel with no handler throws NullPointerException here, unlike Flutter, which
        // answers such a call with an empty reply.
        handlers.get(channel).onMethodCall(new MethodInvocation(method, arguments), reply);
    }

    public void listen(String channel, Object arguments, EventEmitter events) {
        listeners.get(channel).onListen(arguments, events);
    }

    public void cancel(String channel) {
        listeners.get(channel).onCancel();
    }
}
