/*
 * Checks the app's crash handler end to end. It saves a crash log named fx-crash- plus 14 digits
 * and .log in the app's files folder, then posts it to the log path with platform and content. The
 * file is kept while the server answers with a non-zero code and removed after a code 0 answer.
 * The crash is also handed on to the default handler that was in place when init ran. Each test
 * starts and ends with the JVM-wide default cleared and the app's handler freshly installed.
 */
package com.cyrozo.keeper.exception;

import com.cyrozo.keeper.ServerTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FxUncaughtExceptionHandlerTest extends ServerTestCase {

    private static String[] crashLogs() {
        // Only names of exactly this shape are counted, so other files in the folder don't change
        // the counts.
        return RuntimeEnvironment.getApplication().getFilesDir().list((dir, name) -> name.matches("fx-crash-\\d{14}\\.log"));
    }

    /** The default handler is JVM-wide: drop what the apps of earlier tests (and sandboxes) left behind it. */
    @Before
    @After
    public void installWithNoDefaultBehind() {
        // Clearing first leaves init no handler from an earlier test to pass crashes to.
        Thread.setDefaultUncaughtExceptionHandler(null);
        FxUncaughtExceptionHandler.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void crashIsWrittenPostedAndRemovedOnceTheServerTakesIt() throws Exception {
        // Code 1 with a desc is a refusal in the server's answer form, so after the first upload
        // the file is expected to stay.
        answers.put("log", answer(1, "busy", null));
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof FxUncaughtExceptionHandler);
        installed.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in the test"));

        waitFor(() -> request("log") != null);
        assertEquals("android", param("log", "platform"));
        String content = param("log", "content");
        assertTrue(content, content.contains("stack_trace=java.lang.IllegalStateException: boom in the test"));
        assertTrue(content, content.contains("version_code=100"));
        // Refused: the log stays for the next upload.
        Thread.sleep(300);
        // The 300 ms pause gives the refused upload time to finish before the files are counted.
        assertEquals(1, crashLogs().length);

        answers.put("log", ok(null));
        // Old requests are dropped so that param reads the retry, not the refused upload.
        requests.clear();
        // sendFiles uploads the saved logs again without a new crash.
        FxUncaughtExceptionHandler.getInstance().sendFiles();
        waitFor(() -> crashLogs().length == 0);
        assertTrue(param("log", "content").contains("boom in the test"));
    }

    @Test
    public void crashGoesOnToThePreviousDefaultHandlerOnceSaved() {
        List<String> handedOn = new ArrayList<>();
        // The earlier handler records the message together with the number of crash logs at the
        // moment it runs. "1 log" therefore shows the file was written before the crash was handed
        // on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e.getMessage() + " after " + crashLogs().length + " log"));
        FxUncaughtExceptionHandler handler = FxUncaughtExceptionHandler.getInstance();
        handler.init(RuntimeEnvironment.getApplication());
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("fatal"));

        assertEquals("[fatal after 1 log]", handedOn.toString());
        // Confirms that the upload also starts on this path.
        waitFor(() -> request("log") != null);
    }
}
