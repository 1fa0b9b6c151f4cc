/*
 * Application subclass that runs the parent's setup first, then opens a second file,
 * "DLMVideoCompressor", into its own static fields, which hide Frontech's. Its setRemove and
 * getRemove use the "First" flag in that file, not the one in "DLMVideo".
 */
package com.ralmebex.videocompressor;

import android.content.SharedPreferences;

public class PreferenceManager extends Frontech {
    // Shared Preferences
    static SharedPreferences preferences;

    static SharedPreferences.Editor prefEditor;


    @Override
    public void onCreate() {

        super.onCreate();

        preferences = getSharedPreferences("DLMVideoCompressor", MODE_PRIVATE);

        prefEditor = preferences.edit();

    }


    public static void setRemove(boolean remove) {

        prefEditor.putBoolean("First", remove);
        prefEditor.commit();
    }

    public static boolean getRemove() {

        return preferences.getBoolean("First", false);

    }

}
