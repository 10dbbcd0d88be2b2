/*
 * Stand-in for the game's native engine, which is not rebuilt here. The shadows beside this file
 * take the place of the project's native methods under Robolectric: each call is printed and
 * recorded here with its arguments, where tests read it.
 */
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Engine {

    /** One call that reached the engine. */
    public static final class Call {
        public final String name;
        public final List<Object> args;
        /** The name of the thread that made the call. */
        public final String thread = Thread.currentThread().getName();

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    private static final List<Call> calls = new ArrayList<Call>();

    public static void record(String name, Object... args) {
        Call call = new Call(name, args);
        System.out.println("engine <- " + call + " on " + call.thread);
        synchronized (calls) {
            calls.add(call);
        }
    }

    /** The calls of that name so far, oldest first. */
    public static List<Call> calls(String name) {
        List<Call> result = new ArrayList<Call>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.name.equals(name)) {
                    result.add(call);
                }
            }
        }
        return result;
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }
}
