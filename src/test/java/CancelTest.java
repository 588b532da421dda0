/*
 * Checks that both Cancel and Stop end a running download without an alert and leave a partial
 * file. Each run serves a slow file and starts it from the download screen. It waits until bytes
 * reach the disk, gives the history menu command, then the ending command. It then checks that the
 * worker is gone and the idle main screen is back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;

public class CancelTest extends Phone {
    /**
     * Starts a slow download, uses the menu, then the command; the partial file stays.
     */
    void interrupt(String name, Command c) throws Exception {
        serve("/slow/" + name, 100000);
        downloadScreen(url("/slow/" + name), m.downloadCommand);
        File f=new File(root, name);
        // A non-empty file proves the transfer is under way before any command is given.
        waitFor(() -> f.length() > 0);
        m.commandAction(m.historyCommand, m);
        m.commandAction(c, m);
        finish();
        // finish joins for up to 10 s, so a live worker here means the command did not end the
        // job.
        assertFalse(App.downloader.worker.isAlive());
        assertTrue(f.length() < 100000);
        assertEquals(0, m.activeView.mode);
        // Gives a late alert time to appear before the screen is checked.
        Thread.sleep(300);
        assertFalse(current() instanceof Alert);
        assertTrue(current() == m);
    }

    @Test
    public void cancelEndsTheDownloadQuietly() throws Exception {
        interrupt("cancel.bin", m.cancelCommand);
    }

    @Test
    public void stopEndsTheDownloadQuietly() throws Exception {
        interrupt("stop.bin", m.stopCommand);
    }
}
