/*
 * Tests the history list and the saving of history and queue across an exit and restart. Entries
 * are four-string arrays, and each test starts with no history.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class HistoryTest extends Phone {
    @Before
    public void noHistory() throws Exception {
        // Without this, entries left by earlier tests would change the counts.
        Downloader.historyItems=null;
    }

    @Test
    public void downloadsAreListedOldestFirst() throws Exception {
        for (int i=1; i <= 2; i++) {
            serve("/files/h" + i + ".bin", 100);
            downloadScreen(url("/files/h" + i + ".bin"), m.downloadCommand);
            finish();
        }
        m.commandAction(m.historyCommand, m);
        List list=list();
        assertEquals("History", list.getTitle());
        assertEquals(2, list.size());
        // Index 1 holds the second download, so new entries are appended at the end.
        assertEquals(url("/files/h2.bin"), list.getString(1));
    }

    @Test
    public void historyAndQueueAreSavedOnExitAndLoadedAtStart() throws Exception {
        String[] done={"a", "http://h/a", "", "c/a"};
        String[] waiting={"b", "http://h/b", "r", "c/b"};
        Downloader.historyItems=new Vector();
        Downloader.historyItems.addElement(done);
        Downloader.pendingItems=new Vector();
        Downloader.pendingItems.addElement(waiting);
        // Set so that destroyApp has changes to write.
        App.listsChanged=true;
        App app=App.midlet;
        app.destroyApp(true);
        Downloader.historyItems=null;
        Downloader.pendingItems=null;
        // With both lists and App.midlet cleared, the entries found after startApp can only come
        // from what destroyApp stored.
        App.midlet=null;
        app.startApp();
        assertArrayEquals(done, (String[])Downloader.historyItems.elementAt(0));
        assertArrayEquals(waiting, (String[])Downloader.pendingItems.elementAt(0));
    }
}
