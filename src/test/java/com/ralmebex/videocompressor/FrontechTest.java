/*
 * Checks the crash handler that the application installs in onCreate. An uncaught exception on any
 * thread should have its trace stored in Frontech's log ahead of what was there before, and should
 * then be passed on to the handler that was the default when the app started.
 */
package com.ralmebex.videocompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrontechTest {

    @Test
    public void crashHandlerStoresTheNewTraceInFrontOfTheOldOneThenHandsItOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> phone = new ArrayList<>();
        try {
            // The phone's handler, which ends the process, is in place before the app starts.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> phone.add(e));
            // Runs onCreate after the recording handler is in place, so that handler, not the
            // runner's, is the one the app passes crashes on to.
            RuntimeEnvironment.getApplication().onCreate();
            Frontech.setLog("old trace");
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crashing.start();
            // The uncaught handler runs on the dying thread before it ends, so join waits until
            // the log and the list are filled.
            crashing.join();
        } finally {
            // Restores the default even if setup throws, so later tests keep the runner's handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        String log = Frontech.getData();
        // A trace's first line is the exception's toString, the class name then the message.
        assertTrue(log, log.startsWith("java.lang.IllegalStateException: crash"));
        assertTrue(log, log.endsWith("old trace"));
        assertEquals("crash", phone.get(0).getMessage());
    }
}
