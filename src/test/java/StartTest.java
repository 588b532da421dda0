import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class StartTest {

    @Test
    public void mainScreenListsTheFolderAndOpensTheDownloadScreen() throws Exception {
        Phone.reset();
        new File(Phone.root, "old.bin").createNewFile();
        App.afterTransfer();
        MainScreen m=App.mainScreen;
        Phone.waitFor(() -> Phone.lists(m, "old.bin"));
        assertTrue(m.getTitle(), m.getTitle().startsWith("c/ Traffic: "));
        m.commandAction(m.downloadCommand, m);
        Phone.waitFor(() -> Phone.current() == m.downloadScreen);
        assertEquals("Download", m.downloadScreen.getTitle());
        assertEquals(4, m.downloadScreen.size());
    }
}
