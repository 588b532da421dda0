import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void mainScreenListsTheFolderAndOpensTheDownloadScreen() throws Exception {
        new File(Phone.root, "old.bin").createNewFile();
        App.afterTransfer();
        MainScreen m=App.mainScreen;
        assertTrue(m.getTitle(), m.getTitle().startsWith("c/ Traffic: "));
        boolean listed=false;
        for (int i=0; i < m.size(); i++) listed|="old.bin".equals(m.getString(i));
        assertTrue(listed);
        m.commandAction(m.downloadCommand, m);
        Phone.waitFor(() -> Phone.current() == m.downloadScreen);
        assertEquals("Download", m.downloadScreen.getTitle());
        assertEquals(4, m.downloadScreen.size());
    }
}
