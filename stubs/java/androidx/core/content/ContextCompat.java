/*
 * Stand-in for androidx.core.content.ContextCompat (androidx.core is not served here): the members this
 * project calls, over the plain framework calls.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    /**
     * Always uses the class lookup, which exists only from API 23; androidx maps classes to names
     * below that level.
     */
    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }
}
