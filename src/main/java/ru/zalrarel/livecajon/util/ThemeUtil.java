/*
 * Resolves one theme attribute of the context to the resource id it points to, and frees the
 * TypedArray before returning that id.
 */
package ru.zalrarel.livecajon.util;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeUtil {
    public static int resolveResourceId(Context context, int attribute) {
        TypedArray arr = context.obtainStyledAttributes(new int[]{attribute});
        // It is 0 when the theme lacks the attribute.
        int resourceId = arr.getResourceId(0, 0);
        arr.recycle();

        return resourceId;
    }
}
