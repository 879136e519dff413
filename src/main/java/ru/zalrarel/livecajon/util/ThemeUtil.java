package ru.zalrarel.livecajon.util;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeUtil {
    public static int resolveResourceId(Context context, int attribute) {
        TypedArray arr = context.obtainStyledAttributes(new int[]{attribute});
        // Despite the name, this is a resource id. It is 0 when the theme lacks the attribute.
        int color = arr.getResourceId(0, 0);
        arr.recycle();

        return color;
    }
}
