/*
 * Tests the download queue: running it, adding items and the commands of its list. Items are
 * four-string arrays, with the display text and the URL first and the saved path last. Each test
 * starts with no queue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class QueueTest extends Phone {
    @Before
    public void noQueue() throws Exception {
        Downloader.pendingItems=null;
    }

    /**
     * The URL is typed into the field and the enqueue command is given from the download screen,
     * without pressing download.
     */
    void add(String url) {
        m.urlField.setString(url);
        m.commandAction(Ui.enqueueCommand, m.downloadScreen);
    }

    @Test
    public void startQueueDownloadsEachItemAndKeepsTheFailedOne() throws Exception {
        byte[] a=serve("/files/q1.bin", 3000);
        byte[] b=serve("/files/q2.bin", 4000);
        Downloader.pendingItems=new Vector();
        for (String name : new String[] {"q1.bin", "lost.bin", "q2.bin"}) {
            String url=url("/files/" + name);
            Downloader.pendingItems.addElement(new String[] {url, url, "", "c/" + name});
        }
        // After the action runs and the worker ends, q1 and q2 are saved. Only lost.bin, which the
        // server answers with 404, stays queued, so a failing item doesn't stop the ones after it.
        App.runAction(23);
        finish();
        assertArrayEquals(a, saved("q1.bin"));
        assertArrayEquals(b, saved("q2.bin"));
        assertEquals(1, Downloader.pendingItems.size());
        assertEquals(url("/files/lost.bin"), ((String[])Downloader.pendingItems.elementAt(0))[1]);
    }

    @Test
    public void anItemIsAddedOnceAndAnEmptyUrlNever() throws Exception {
        add(url("/files/q1.bin"));
        // The alert shows the new queue size in brackets.
        assertEquals("Added to the queue [1]\nStart queue downloads it.", alert());
        add(url("/files/q1.bin"));
        // A repeated URL, an empty one and a bare scheme are all refused, so the queue still holds
        // one item.
        add("");
        add("http://");
        assertEquals(1, Downloader.pendingItems.size());
        // Lets the info alerts time out before the next test's reset checks the current screen.
        Thread.sleep(500); // the info alerts end
    }

    @Test
    public void listCommandsSelectShowDeleteClearAndGoBack() throws Exception {
        Downloader.pendingItems=new Vector();
        for (int i=1; i <= 3; i++) {
            String url="http://host/f" + i + ".bin";
            Downloader.pendingItems.addElement(new String[] {url, url, "", "c/f" + i + ".bin"});
        }
        Downloader d=App.downloader;
        // The list opens with the item at index 1 selected, which the select command below turns
        // into f2's URL.
        d.showList(false, 1);
        List list=list();
        assertEquals("Queue: 3", list.getTitle());
        d.commandAction(m.selectCommand, list);
        waitFor(() -> current() == m.downloadScreen);
        assertEquals("http://host/f2.bin", m.urlField.getString());
        // The details command is private to Downloader, so it is read by reflection.
        java.lang.reflect.Field details=Downloader.class.getDeclaredField("detailsCommand");
        details.setAccessible(true);
        d.commandAction((Command)details.get(d), list);
        assertEquals("http://host/f2.bin, saved as c/f2.bin", alert());
        // Delete removes the selected item and shows a new list, with the selection back at the
        // first item.
        d.commandAction(m.deleteCommand, list);
        waitFor(() -> current() != list);
        List shorter=list();
        assertEquals(2, shorter.size());
        assertEquals(0, shorter.getSelectedIndex());
        d.commandAction(m.backCommand, shorter);
        waitFor(() -> current() == m);
        // Clear works from the list even after Back, empties the queue and opens the download
        // screen.
        d.commandAction(App.clearCommand, shorter);
        waitFor(() -> current() == m.downloadScreen);
        assertEquals(0, Downloader.pendingItems.size());
    }
}
