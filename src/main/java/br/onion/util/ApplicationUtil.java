package br.onion.util;

import android.content.Context;

/**
 * Keeps the application context for code that has no Context of its own (set by OnionMenu).
 */
public class ApplicationUtil {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ApplicationUtil.context = context;
    }
}
