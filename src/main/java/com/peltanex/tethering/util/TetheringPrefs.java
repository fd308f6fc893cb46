/*
 * Stores two boolean flags in separate private preference files. Each is read with a default of
 * true, so a fresh install behaves as if both were set. The setters use apply, which updates the
 * in-memory value at once and writes to disk in the background.
 */
package com.peltanex.tethering.util;

import android.content.Context;

public class TetheringPrefs  {

    public static Boolean getAutoStartUp(Context context) {
          return context.getSharedPreferences("UsbTetheringPrefs", Context.MODE_PRIVATE)
            .getBoolean("AUTO_START_UP",true);
    }

    public static void setAutoStartUp(Context context, Boolean isAutoStart) {
        context.getSharedPreferences("UsbTetheringPrefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("AUTO_START_UP",isAutoStart)
            .apply();
    }


    public static Boolean getDownloadStartUp(Context context) {
        return context.getSharedPreferences("DownloadPrefs", Context.MODE_PRIVATE)
            .getBoolean("DOWNLOAD_START_UP",true);
    }

    public static void setDownloadStartUp(Context context, Boolean isDownloadStartUp) {
        context.getSharedPreferences("DownloadPrefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("DOWNLOAD_START_UP",isDownloadStartUp)
            .apply();
    }

}
