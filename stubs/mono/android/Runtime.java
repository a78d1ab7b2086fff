/*
 * Stand-in for mono.android.Runtime of the .NET for Android runtime (the host of the .NET MAUI wrappers
 * in brinetro, syvilio, dradelor; not to be had here). register binds the native methods a wrapper lists
 * to the handlers of stubs/native/mono_runtime.c, which do what a managed override's base call does.
 * Registrations, activations (TypeManager) and dispatched calls are recorded in log.
 */
package mono.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Runtime {

    /** What the runtime was handed, in order: "register ...", "activate ...", "call ..." lines. */
    public static final List<String> log = new ArrayList<>();
    private static final Map<Class<?>, String> managedTypes = new HashMap<>();

    static {
        System.loadLibrary("monoruntime");
    }

    private Runtime() {
    }

    /** methods: lines "n_name:signature:handler[:invoker]"; a method with no handler stays unbound. */
    public static void register(String managedType, Class<?> type, String methods) {
        // In .NET for Android, register is native and binds every listed method to managed code;
        // here bind decides for each line, and only the methods it binds are logged.
        managedTypes.put(type, managedType);
        for (String line : methods.split("\n")) {
            String[] m = line.split(":");
            if (m.length > 1 && bind(type, m[0], m[1])) log.add("register " + managedType + ": " + m[0] + ":" + m[1]);
        }
    }

    private static native boolean bind(Class<?> type, String name, String signature);

    /** Called by the native handlers: records the call, returns the Java base class of the registered wrapper. */
    static Class<?> dispatched(Object self, String method, Object[] args) {
        Class<?> type = self.getClass();
        while (!managedTypes.containsKey(type)) type = type.getSuperclass();
        log.add("call " + managedTypes.get(type) + ": " + method + " " + Arrays.toString(args));
        return type.getSuperclass();
    }
}
