// Stand-in for the Flutter engine's method result: the plugin answers each method call on it.
package results;

/**
 * Flutter's Result also declares error(); this stub does not.
 */
public interface MethodReply {
    void success(Object result);

    void notImplemented();
}
