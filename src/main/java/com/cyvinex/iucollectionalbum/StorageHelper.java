/*
 * Reads the external storage state anew on each call; any other state, including mounted
 * read-only, gives false.
 */
package com.cyvinex.iucollectionalbum;

import android.os.Environment;

public class StorageHelper
{
    /** True when external storage is mounted for reading and writing. */
    public static boolean isAvailable()
    {
        return(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }
}
