import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class QueueTest {
    MainScreen m;

    @Before
    public void reset() throws Exception {
        Phone.reset();
        m=App.mainScreen;
        Downloader.pendingItems=null;
    }

    void add(String url) {
        m.urlField.setString(url);
        m.commandAction(Ui.queueActionCommand, m.downloadScreen);
    }

    @Test
    public void startQueueDownloadsEachItemAndKeepsTheFailedOne() throws Exception {
        byte[] a=Phone.serve("/files/q1.bin", 3000);
        byte[] b=Phone.serve("/files/q2.bin", 4000);
        Downloader.pendingItems=new Vector();
        for (String name : new String[] {"q1.bin", "lost.bin", "q2.bin"}) {
            String url=Phone.url("/files/" + name);
            Downloader.pendingItems.addElement(new String[] {url, url, "", "c/" + name});
        }
        App.runAction(23);
        Phone.finish();
        assertArrayEquals(a, Phone.saved("q1.bin"));
        assertArrayEquals(b, Phone.saved("q2.bin"));
        assertEquals(1, Downloader.pendingItems.size());
        assertEquals(Phone.url("/files/lost.bin"), ((String[])Downloader.pendingItems.elementAt(0))[1]);
    }

    @Test
    public void anItemIsAddedOnceAndAnEmptyUrlNever() throws Exception {
        add(Phone.url("/files/q1.bin"));
        assertEquals("Added to the queue [1]\nStart queue downloads it.", Phone.alert());
        add(Phone.url("/files/q1.bin"));
        add("");
        add("http://");
        assertEquals(1, Downloader.pendingItems.size());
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
        d.showList(false, 1);
        List list=Phone.list();
        assertEquals("Queue: 3", list.getTitle());
        d.commandAction(m.selectCommand, list);
        Phone.waitFor(() -> Phone.current() == m.downloadScreen);
        assertEquals("http://host/f2.bin", m.urlField.getString());
        java.lang.reflect.Field details=Downloader.class.getDeclaredField("detailsCommand");
        details.setAccessible(true);
        d.commandAction((Command)details.get(d), list);
        assertEquals("http://host/f2.bin, saved as c/f2.bin", Phone.alert());
        d.commandAction(m.deleteCommand, list);
        Phone.waitFor(() -> Phone.current() != list);
        List shorter=Phone.list();
        assertEquals(2, shorter.size());
        assertEquals(0, shorter.getSelectedIndex());
        d.commandAction(m.backCommand, shorter);
        Phone.waitFor(() -> Phone.current() == m);
        d.commandAction(App.clearCommand, shorter);
        Phone.waitFor(() -> Phone.current() == m.downloadScreen);
        assertEquals(0, Downloader.pendingItems.size());
    }
}
