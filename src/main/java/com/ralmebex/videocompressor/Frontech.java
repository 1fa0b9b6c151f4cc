/*
 * Sets up app-wide storage when the process starts: onCreate opens the private "DLMVideo"
 * preferences and their editor into static fields, then installs a crash handler. The static
 * methods read and write the "First" flag and the "DATA" crash log there, so they need onCreate to
 * have run first. The handler saves each crash trace ahead of the older log, then passes the crash
 * on.
 */
package com.ralmebex.videocompressor;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

public class Frontech extends Application
{


    // Shared Preferences
    static SharedPreferences preferences;

    // Editor for Shared preferences
    static SharedPreferences.Editor prefEditor;

    public static String data = "MyPref";
    public static SharedPreferences data1;





    @Override

    public void onCreate() {

        super.onCreate();

        preferences = getSharedPreferences("DLMVideo",MODE_PRIVATE);

        prefEditor = preferences.edit();

        // The handler is built before it is installed, so its previous field holds the earlier
        // default handler and not itself.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());


    }


    public static void setRemove(boolean remove) {

        prefEditor.putBoolean("First", remove);
        prefEditor.commit();
    }
    public static boolean getRemove() {

        return preferences.getBoolean("First", false);

    }

    // Stores the crash stack trace in front of any previously stored log
    class UncaughtHandler implements Thread.UncaughtExceptionHandler {
        // The handler this one replaces; it still ends the process once the trace is stored.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // With no earlier log, getData returns null, and string concatenation appends it as
            // the text "null".
            setLog (Log.getStackTraceString(throwable)+"\n\n---------------------------------------------------------------------\n\n"+getData ());
            if (previous != null) previous.uncaughtException(thread, throwable);
        }
    }

    public static void setLog(String log) {

        prefEditor.putString("DATA", log);
        // commit finishes the write before it returns, which matters here because the crash
        // handler calls this just before the process ends.
        prefEditor.commit();
    }
    public static String getData() {

        return preferences.getString("DATA", null);

    }






}
