package com.ralmebex.videocompressor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrontechTest {

    @Test
    public void crashHandlerStoresTheNewTraceInFrontOfTheOldOne() throws Exception {
        Frontech.setLog("old trace");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();

        String log = Frontech.getData();
        assertTrue(log, log.startsWith("java.lang.IllegalStateException: crash"));
        assertTrue(log, log.endsWith("old trace"));
    }
}
