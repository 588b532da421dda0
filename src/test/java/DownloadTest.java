/*
 * Drives whole downloads against the local server and checks what lands in the folder. These tests
 * cover the saved bytes and the history entry, the traffic counter in the title, and a host-rooted
 * redirect. They also cover naming from Content-Disposition, numbering or overwriting an existing
 * file, the request headers sent, and the error for a missing file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DownloadTest extends Phone {
    @Test
    public void downloadsTheServedBytesIntoTheFolder() throws Exception {
        byte[] b=serve("/files/job.bin", 20000);
        long traffic=App.trafficTotal;
        // The query is dropped from the saved name, so the file is job.bin, not job.bin?v=1.
        downloadScreen(url("/files/job.bin?v=1"), m.downloadCommand);
        assertEquals("Download complete", alert());
        finish();
        assertArrayEquals(b, saved("job.bin"));
        String[] entry=(String[])Downloader.historyItems.lastElement();
        // The fourth element of a history entry is the saved path, relative to the "c/" base set
        // by reset.
        assertEquals("c/job.bin", entry[3]);
        // The total must exceed the body size, so the counter counts more than the body bytes
        // alone.
        assertTrue(App.trafficTotal > traffic + b.length);
        // The title is redrawn after the job, so it is polled until it ends with the new total.
        waitFor(() -> m.getTitle().endsWith(" " + App.trafficTotal));
    }

    @Test
    public void aHostRootedRedirectIsFetchedFromTheHostRoot() throws Exception {
        byte[] b=serve("/moved.bin", 100);
        // The server answers ?to=moved.bin with Location "/moved.bin", so the file must come from
        // the root, not from /files/.
        downloadScreen(url("/files/go?to=moved.bin"), m.downloadCommand);
        assertEquals("Download complete", alert());
        finish();
        assertArrayEquals(b, saved("moved.bin"));
    }

    @Test
    public void contentDispositionNamesTheFile() throws Exception {
        byte[] b=serve("/files/cd.bin", 100);
        downloadScreen(url("/files/cd.bin?cd=named.txt"), m.downloadCommand);
        finish();
        assertArrayEquals(b, saved("named.txt"));
    }

    @Test
    public void anExistingFileIsKeptAndTheNewOneNumbered() throws Exception {
        // A one-byte file already there must survive, and the download goes to the name with "[1]"
        // before the extension.
        Files.write(new File(root, "twice.bin").toPath(), new byte[] {1});
        byte[] b=serve("/files/twice.bin", 100);
        downloadScreen(url("/files/twice.bin"), m.downloadCommand);
        finish();
        assertArrayEquals(new byte[] {1}, saved("twice.bin"));
        assertArrayEquals(b, saved("twice[1].bin"));
    }

    @Test
    public void noToOverwriteLeavesTheFileAndReopensTheDownloadScreen() throws Exception {
        // With this off, an existing name prompts instead of being numbered.
        Downloader.keepPrevName=false;
        Files.write(new File(root, "keep.bin").toPath(), new byte[] {1});
        serve("/files/keep.bin", 100);
        downloadScreen(url("/files/keep.bin"), m.downloadCommand);
        assertEquals("The file exists. Overwrite it?", alert());
        m.commandAction(m.noCommand, current());
        finish();
        waitFor(() -> current() == m.downloadScreen);
        assertArrayEquals(new byte[] {1}, saved("keep.bin"));
    }

    @Test
    public void requestCarriesCredentialsCookiesRefererAndUserAgent() throws Exception {
        Downloader.sendReferer=true;
        Downloader.sendUserAgent=true;
        serve("/files/auth.bin", 10);
        m.commandAction(m.downloadCommand, m);
        m.refererField.setString("http://from/");
        m.cookiesField.setString("a=1");
        // The credentials placed in the URL must turn into a Basic Authorization header, not be
        // sent as part of the host.
        m.urlField.setString(url("/files/auth.bin").replace("//", "//user:pw@"));
        m.commandAction(m.downloadCommand, m.downloadScreen);
        finish();
        assertEquals("Basic dXNlcjpwdw==", lastRequest.getFirst("Authorization"));
        assertEquals("a=1", lastRequest.getFirst("Cookie"));
        assertEquals("http://from/", lastRequest.getFirst("Referer"));
        assertTrue(lastRequest.getFirst("User-Agent").startsWith("Opera"));
    }

    @Test
    public void aMissingFileShowsAnErrorWithItsStep() throws Exception {
        downloadScreen(url("/files/none.bin"), m.downloadCommand);
        String error=alert();
        // The message ends with the code of the step that failed, here the 404.
        assertTrue(error, error.endsWith("errcode=11"));
    }
}
