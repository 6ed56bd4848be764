package com.brilario.mt.activity.main;

import static org.junit.Assert.assertTrue;

import com.brilario.mt.MT;
import com.brilario.stub.BackOffice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A crash's stack trace is posted to the back office's traceback URL with the agent's certificate. */
@RunWith(RobolectricTestRunner.class)
public class TracebackTest {

    @Test
    public void crashIsPosted() throws Exception {
        BackOffice b = StandIn.start();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, "UTF-8"));
        try {
            MT.sendTraceback(new IllegalStateException("crash of issue 10"));
            MessagesTest.waitFor(() -> seen.toString("UTF-8").contains("IllegalStateException: crash of issue 10"));
            String log = seen.toString("UTF-8");
            assertTrue(log, log.contains("traceback from CN=Петров Пётр Сергеевич"));
        } finally {
            System.setOut(out);
            b.stop();
        }
    }
}
