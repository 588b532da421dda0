import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class SaveAsTest {
    MainScreen m;

    @Before
    public void reset() throws Exception {
        Phone.reset();
        m=App.mainScreen;
    }

    void choose(String folder) throws Exception {
        SaveDialog s=App.saveDialog;
        Phone.waitFor(() -> Phone.lists(s, folder));
        for (int i=0; i < s.size(); i++) {
            if (folder.equals(s.getString(i))) s.setSelectedIndex(i, true);
        }
        s.commandAction(List.SELECT_COMMAND, s);
    }

    @Test
    public void aChosenFolderIsWhereTheFileLands() throws Exception {
        Downloader.useFileNameFromUrl=false;
        new File(Phone.root, "sub").mkdir();
        byte[] b=Phone.serve("/files/sa.bin", 500);
        Phone.downloadScreen(Phone.url("/files/sa.bin"), m.saveAsCommand);
        choose("c/");
        choose("sub/");
        App.saveDialog.commandAction(App.saveDialog.chooseCommand, App.saveDialog);
        Phone.waitFor(() -> Phone.current() == m.downloadScreen);
        assertEquals("c/sub/sa.bin", App.saveDialog.path);
        m.commandAction(m.downloadCommand, m.downloadScreen);
        Phone.finish();
        assertArrayEquals(b, Phone.saved("sub/sa.bin"));
    }

    @Test
    public void aFileSelectedInTheListingIsTheTarget() throws Exception {
        Downloader.useFileNameFromUrl=false;
        Files.write(new File(Phone.root, "picked.bin").toPath(), new byte[1]);
        App.afterTransfer();
        Phone.waitFor(() -> Phone.lists(m, "picked.bin"));
        for (int i=0; i < m.size(); i++) {
            if ("picked.bin".equals(m.getString(i))) m.setSelectedIndex(i, true);
        }
        m.commandAction(m.selectCommand, m);
        Phone.waitFor(() -> Phone.current() == m.downloadScreen);
        assertEquals("c/picked.bin", App.downloader.targetPath);
        assertEquals("c/picked.bin", Downloader.resolveSavePath("http://h/other.bin"));
    }
}
