/*
 * Tests resuming and range downloads. Resume mode is on for each test unless the test turns it
 * off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ResumeTest extends Phone {
    @Before
    public void resume() throws Exception {
        App.resumeMode=true;
    }

    @Test
    public void aPartialFileIsCompletedFromItsSize() throws Exception {
        byte[] b=serve("/files/part.bin", 30000);
        Files.write(new File(root, "part.bin").toPath(), Arrays.copyOf(b, 12345));
        downloadScreen(url("/files/part.bin"), m.downloadCommand);
        assertEquals("Download complete", alert());
        finish();
        // The existing 12345 bytes make the request start there, with the end left open, and the
        // finished file equals the whole body.
        assertEquals("bytes=12345-", lastRequest.getFirst("Range"));
        assertArrayEquals(b, saved("part.bin"));
    }

    @Test
    public void aServerWithoutRangesCannotResume() throws Exception {
        serve("/norange/plain.bin", 100);
        downloadScreen(url("/norange/plain.bin"), m.downloadCommand);
        String error=alert();
        // The /norange/ path sends no Accept-Ranges and ignores Range, which makes the job fail
        // with this message.
        assertTrue(error, error.contains("The server can't resume this file"));
    }

    @Test
    public void aPredefinedRangeIsFetchedAfterZeros() throws Exception {
        App.resumeMode=false;
        Downloader.preallocate=true;
        // reset clears this before each test, so the range only affects this one.
        Downloader.contentRange="100-299";
        byte[] b=serve("/files/range.bin", 300);
        downloadScreen(url("/files/range.bin"), m.downloadCommand);
        finish();
        assertEquals("bytes=100-299", lastRequest.getFirst("Range"));
        byte[] saved=saved("range.bin");
        // With preallocation, the bytes before the range are zeros and the file keeps the full
        // 300-byte size.
        assertArrayEquals(new byte[100], Arrays.copyOf(saved, 100));
        assertArrayEquals(Arrays.copyOfRange(b, 100, 300), Arrays.copyOfRange(saved, 100, 300));
        assertEquals(300, saved.length);
    }
}
