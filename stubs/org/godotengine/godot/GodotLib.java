/*
 * Stand-in for the Godot engine's native bridge. calldeferred queues the call for the script, as
 * the engine does; here the queue can be read by whoever plays the script (the example, a test).
 */
package org.godotengine.godot;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class GodotLib {
    /** One call that a script instance is to receive. */
    public static class Call {
        public final int instanceId;
        public final String method;
        public final Object[] args;

        Call(int instanceId, String method, Object[] args) {
            this.instanceId = instanceId;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return instanceId + "." + method + Arrays.deepToString(args);
        }
    }

    public static final LinkedBlockingQueue<Call> calls = new LinkedBlockingQueue<>();

    public static void calldeferred(int instanceId, String method, Object[] args) {
        calls.add(new Call(instanceId, method, args));
    }
}
