// Stand-in for the Flutter engine's method call handler.
package channel;

public interface MethodHandler {
    void onMethodCall(MethodInvocation call, ReplyCallback reply);
}
