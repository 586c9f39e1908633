// Stand-in for the Flutter engine's method result, the form of ReplyCallback the plugin answers on.
package results;

import channel.ReplyCallback;

public interface MethodReply extends ReplyCallback {
    void success(Object result);

    void notImplemented();
}
