/*
 * Holds one lazily created LruCache of ContentProviderNavigation objects, shared through static
 * methods.
 */
package philips.myremote.simplyshare;

import android.support.v4.util.LruCache;

/**
 * Process-wide cache of browsed content provider folders
 *
 */
public class NavigationCache {
    private static LruCache<String, ContentProviderNavigation> mCache = null;

    private NavigationCache()
    {
    }

    public static LruCache<String, ContentProviderNavigation> getInstance()
    {
        if (mCache == null)
        {
            // sizeOf is not overridden, so each entry counts as 1 and this limit is a number of
            // entries.
            mCache = new LruCache<String, ContentProviderNavigation>(1024 * 1024 * 4);
        }

        return mCache;
    }

    public static void clearCache()
    {
        // Callers that still hold the old cache keep using it. The next getInstance call builds a
        // new, empty one.
        mCache = null;
    }
}
