// Stand-in for the Flutter engine's method call: its name and its map of arguments.
package channel;

import java.util.Map;

public final class MethodInvocation {
    public final String method;
    private final Map<String, ?> arguments;

    public MethodInvocation(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
