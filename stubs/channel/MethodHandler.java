// Stand-in for the Flutter engine's method call handler.
package channel;

import results.MethodReply;

public interface MethodHandler {
    void onMethodCall(MethodInvocation call, MethodReply reply);
}
