// Stand-in for the Flutter engine's method channel: registers a handler under its name.
package channel;

import messaging.Messenger;

public final class CallChannel {
    private final Messenger messenger;
    private final String name;

    public CallChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(MethodHandler handler) {
        messenger.setMethodHandler(name, handler);
    }
}
