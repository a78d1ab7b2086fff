/*
 * Stand-in for mono.MonoPackageManager of the .NET for Android runtime (not to be had here):
 * keeps the context the application wrapper hands it.
 */
package mono;

import android.content.Context;

public final class MonoPackageManager {

    public static Context context;

    private MonoPackageManager() {
    }

    public static void setContext(Context context) {
        MonoPackageManager.context = context;
    }
}
