// Stand-in for the Flutter engine's event channel: registers a stream listener under its name.
package events;

import channel.StreamListener;

import messaging.Messenger;

public final class StreamChannel {
    private final Messenger messenger;
    private final String name;

    public StreamChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setListener(StreamListener listener) {
        messenger.setStreamListener(name, listener);
    }
}
