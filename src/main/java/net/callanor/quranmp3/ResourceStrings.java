package net.callanor.quranmp3;

import android.content.Context;

/** String lookups: the app name's resource id, used as share fallback, and the names of the listed screens. */
public final class ResourceStrings {
    private ResourceStrings() {
    }

    /** Resource id of the application label (the app name). */
    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a string resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Entry {@code index} of {@code R.array.activity_000_classes}; "" for -1 or any index out of
     * range.
     */
    public static String getActivityName(Context context, int index) {
        // The array is loaded again on every call.
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
