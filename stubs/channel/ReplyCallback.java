// Stand-in for the Flutter engine's reply to a method call, as the handler receives it.
package channel;

public interface ReplyCallback {
}
