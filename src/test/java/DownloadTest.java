import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class DownloadTest {
    MainScreen m;

    @Before
    public void reset() throws Exception {
        Phone.reset();
        m=App.mainScreen;
    }

    @Test
    public void downloadsTheServedBytesIntoTheFolder() throws Exception {
        byte[] b=Phone.serve("/files/job.bin", 20000);
        long traffic=App.trafficTotal;
        Phone.downloadScreen(Phone.url("/files/job.bin?v=1"), m.downloadCommand);
        assertEquals("Download complete", Phone.alert());
        Phone.finish();
        assertArrayEquals(b, Phone.saved("job.bin"));
        String[] entry=(String[])Downloader.historyItems.lastElement();
        assertEquals("c/job.bin", entry[3]);
        assertTrue(App.trafficTotal > traffic + b.length);
        Phone.waitFor(() -> m.getTitle().endsWith(" " + App.trafficTotal));
    }

    @Test
    public void contentDispositionNamesTheFile() throws Exception {
        byte[] b=Phone.serve("/files/cd.bin", 100);
        Phone.downloadScreen(Phone.url("/files/cd.bin?cd=named.txt"), m.downloadCommand);
        Phone.finish();
        assertArrayEquals(b, Phone.saved("named.txt"));
    }

    @Test
    public void anExistingFileIsKeptAndTheNewOneNumbered() throws Exception {
        Files.write(new File(Phone.root, "twice.bin").toPath(), new byte[] {1});
        byte[] b=Phone.serve("/files/twice.bin", 100);
        Phone.downloadScreen(Phone.url("/files/twice.bin"), m.downloadCommand);
        Phone.finish();
        assertArrayEquals(new byte[] {1}, Phone.saved("twice.bin"));
        assertArrayEquals(b, Phone.saved("twice[1].bin"));
    }

    @Test
    public void noToOverwriteLeavesTheFileAndReopensTheDownloadScreen() throws Exception {
        Downloader.keepPrevName=false;
        Files.write(new File(Phone.root, "keep.bin").toPath(), new byte[] {1});
        Phone.serve("/files/keep.bin", 100);
        Phone.downloadScreen(Phone.url("/files/keep.bin"), m.downloadCommand);
        assertEquals("The file exists. Overwrite it?", Phone.alert());
        m.commandAction(m.noCommand, Phone.current());
        Phone.finish();
        Phone.waitFor(() -> Phone.current() == m.downloadScreen);
        assertArrayEquals(new byte[] {1}, Phone.saved("keep.bin"));
    }

    @Test
    public void requestCarriesCredentialsCookiesRefererAndUserAgent() throws Exception {
        Downloader.sendReferer=true;
        Downloader.sendUserAgent=true;
        Phone.serve("/files/auth.bin", 10);
        m.commandAction(m.downloadCommand, m);
        m.refererField.setString("http://from/");
        m.cookiesField.setString("a=1");
        m.urlField.setString(Phone.url("/files/auth.bin").replace("//", "//user:pw@"));
        m.commandAction(m.downloadCommand, m.downloadScreen);
        Phone.finish();
        assertEquals("Basic dXNlcjpwdw==", Phone.lastRequest.getFirst("Authorization"));
        assertEquals("a=1", Phone.lastRequest.getFirst("Cookie"));
        assertEquals("http://from/", Phone.lastRequest.getFirst("Referer"));
        assertTrue(Phone.lastRequest.getFirst("User-Agent").startsWith("Opera"));
    }

    @Test
    public void aMissingFileShowsAnErrorWithItsStep() throws Exception {
        Phone.downloadScreen(Phone.url("/files/none.bin"), m.downloadCommand);
        String error=Phone.alert();
        assertTrue(error, error.endsWith("errcode=11"));
    }
}
