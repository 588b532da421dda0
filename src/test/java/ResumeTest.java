import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ResumeTest {
    MainScreen m;

    @Before
    public void reset() throws Exception {
        Phone.reset();
        m=App.mainScreen;
        App.resumeMode=true;
    }

    @Test
    public void aPartialFileIsCompletedFromItsSize() throws Exception {
        byte[] b=Phone.serve("/files/part.bin", 30000);
        Files.write(new File(Phone.root, "part.bin").toPath(), Arrays.copyOf(b, 12345));
        Phone.downloadScreen(Phone.url("/files/part.bin"), m.downloadCommand);
        assertEquals("Download complete", Phone.alert());
        Phone.finish();
        assertEquals("bytes=12345-", Phone.lastRequest.getFirst("Range"));
        assertArrayEquals(b, Phone.saved("part.bin"));
    }

    @Test
    public void aServerWithoutRangesCannotResume() throws Exception {
        Phone.serve("/norange/plain.bin", 100);
        Phone.downloadScreen(Phone.url("/norange/plain.bin"), m.downloadCommand);
        String error=Phone.alert();
        assertTrue(error, error.contains("The server can't resume this file"));
    }

    @Test
    public void aPredefinedRangeIsFetchedAfterZeros() throws Exception {
        App.resumeMode=false;
        Downloader.preallocate=true;
        Downloader.contentRange="100-299";
        byte[] b=Phone.serve("/files/range.bin", 300);
        Phone.downloadScreen(Phone.url("/files/range.bin"), m.downloadCommand);
        Phone.finish();
        assertEquals("bytes=100-299", Phone.lastRequest.getFirst("Range"));
        byte[] saved=Phone.saved("range.bin");
        assertArrayEquals(new byte[100], Arrays.copyOf(saved, 100));
        assertArrayEquals(Arrays.copyOfRange(b, 100, 300), Arrays.copyOfRange(saved, 100, 300));
        assertEquals(300, saved.length);
    }
}
