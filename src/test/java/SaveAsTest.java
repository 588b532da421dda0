/*
 * Tests the two ways to choose a target: browsing folders in the save dialog, and picking a file
 * in the main listing. In both, the name from the URL is turned off, so the chosen path decides
 * where the file goes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class SaveAsTest extends Phone {
    /**
     * Selects the item, once the list shows it.
     */
    static void select(List list, String item) throws Exception {
        // Every matching item is selected once the list shows it.
        waitFor(() -> lists(list, item));
        for (int i=0; i < list.size(); i++) {
            if (item.equals(list.getString(i))) list.setSelectedIndex(i, true);
        }
    }

    void choose(String folder) throws Exception {
        SaveDialog s=App.saveDialog;
        select(s, folder);
        // Selecting a folder opens it, so choose("c/") and choose("sub/") walk down one level
        // each.
        s.commandAction(List.SELECT_COMMAND, s);
    }

    @Test
    public void aChosenFolderIsWhereTheFileLands() throws Exception {
        Downloader.useFileNameFromUrl=false;
        new File(root, "sub").mkdir();
        byte[] b=serve("/files/sa.bin", 500);
        downloadScreen(url("/files/sa.bin"), m.saveAsCommand);
        choose("c/");
        choose("sub/");
        // The choose command accepts the current folder, adds the file name and returns to the
        // download screen.
        App.saveDialog.commandAction(App.saveDialog.chooseCommand, App.saveDialog);
        waitFor(() -> current() == m.downloadScreen);
        assertEquals("c/sub/sa.bin", App.saveDialog.path);
        m.commandAction(m.downloadCommand, m.downloadScreen);
        finish();
        assertArrayEquals(b, saved("sub/sa.bin"));
    }

    @Test
    public void aFileSelectedInTheListingIsTheTarget() throws Exception {
        Downloader.useFileNameFromUrl=false;
        Files.write(new File(root, "picked.bin").toPath(), new byte[1]);
        // Refreshes the listing so the new file appears in it.
        App.afterTransfer();
        select(m, "picked.bin");
        m.commandAction(m.selectCommand, m);
        waitFor(() -> current() == m.downloadScreen);
        assertEquals("c/picked.bin", App.downloader.targetPath);
        // While a file is picked, the save path ignores the URL's own name.
        assertEquals("c/picked.bin", Downloader.resolveSavePath("http://h/other.bin"));
    }
}
