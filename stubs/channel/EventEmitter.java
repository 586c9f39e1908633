// Stand-in for the Flutter engine's event sink: each success(event) reaches the Dart stream.
package channel;

public interface EventEmitter {
    void success(Object event);
}
