/*
 * Checks the main screen at start: the listing shows files in the folder and the title begins with
 * the base and the traffic total. It also checks that the download command opens the "Download"
 * form with four items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class StartTest extends Phone {

    @Test
    public void mainScreenListsTheFolderAndOpensTheDownloadScreen() throws Exception {
        new File(root, "old.bin").createNewFile();
        App.afterTransfer();
        waitFor(() -> lists(m, "old.bin"));
        assertTrue(m.getTitle(), m.getTitle().startsWith("c/ Traffic: "));
        m.commandAction(m.downloadCommand, m);
        waitFor(() -> current() == m.downloadScreen);
        assertEquals("Download", m.downloadScreen.getTitle());
        assertEquals(4, m.downloadScreen.size());
    }
}
