// Stand-in for the Flutter engine's event channel stream handler.
package channel;

public interface StreamListener {
    void onListen(Object arguments, EventEmitter events);

    void onCancel();
}
