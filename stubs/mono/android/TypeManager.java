/*
 * Stand-in for mono.android.TypeManager of the .NET for Android runtime (not to be had here):
 * Activate records the managed peer a wrapper's constructor asks for in Runtime.log.
 */
package mono.android;

import java.util.Arrays;

public final class TypeManager {

    private TypeManager() {
    }

    public static void Activate(String typeName, String signature, Object instance, Object[] args) {
        // Only logs; the real Activate creates the managed peer.
        Runtime.log.add("activate " + typeName + " (" + signature + ") for " + instance + " " + Arrays.toString(args));
    }
}
