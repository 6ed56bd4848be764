package com.brilario.mt.activity.main;

import static org.junit.Assert.assertTrue;

import com.brilario.mt.CustomExceptionHandler;
import com.brilario.stub.BackOffice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A crash, through the app's uncaught-exception handler, is posted to the back office's traceback
 * URL with the agent's name.
 */
@RunWith(RobolectricTestRunner.class)
public class TracebackTest {

    @Test
    public void crashIsPosted() throws Exception {
        BackOffice b = StandIn.start();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, "UTF-8"));
        try {
            // the handler hands the crash on to the one it found, which here must not end the run
            Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
            CustomExceptionHandler handler = new CustomExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(before);
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash on purpose"));
            MessagesTest.waitFor(() -> seen.toString("UTF-8").contains("IllegalStateException: crash on purpose"));
            String log = seen.toString("UTF-8");
            assertTrue(log, log.contains("traceback from CN=Петров Пётр Сергеевич"));
        } finally {
            System.setOut(out);
            b.stop();
        }
    }
}
