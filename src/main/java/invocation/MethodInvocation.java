package invocation;

import java.util.Map;

/** One call on a channel: the method's name and its arguments, usually a map. */
public final class MethodInvocation {
    public final String method;
    public final Object arguments;

    public MethodInvocation(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named entry of the arguments map; null when absent or when the arguments are no map. */
    public final Object argument(String key) {
        return this.arguments instanceof Map ? ((Map) this.arguments).get(key) : null;
    }
}
