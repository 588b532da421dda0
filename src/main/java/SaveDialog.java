/*
 * Lets the user pick a save folder. open lists the file system roots, or the subfolders of a
 * folder, and each selection opens the chosen folder in turn. The choose command hands the open
 * folder to the downloader, which sets its target path, and keeps that path for
 * Downloader.resolveSavePath. The constructor needs App.mainScreen, since it shares that screen's
 * Back command.
 */
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The folder chooser of Save as: the roots, then the folders of the one opened.
 */
public final class SaveDialog extends List implements CommandListener {
    
    /**
     * Folder and file name chosen, used once by Downloader.resolveSavePath.
     */
    public String path="";
    /**
     * The folder listed, "" for the roots.
     */
    private String folder="";
    /**
     * Only offered for a folder, not for the list of roots.
     */
    Command chooseCommand=new Command(App.getText(18), Command.SCREEN, 1);

    public SaveDialog() {
        super(App.getText(1), List.IMPLICIT);
        addCommand(chooseCommand);
        addCommand(App.mainScreen.backCommand);
        setCommandListener(this);
    }

    /**
     * Lists the folders of dir, or the roots when dir is empty.
     */
    final void open(String dir) {
        folder=dir;
        deleteAll();
        setTitle((dir.length() == 0) ? App.getText(1) : dir);
        // With RMS the list holds store names without a trailing '/', so the dialog stays empty.
        Enumeration e=(dir.length() == 0) ? FileSystemRegistry.listRoots() : new DisplayController().list(dir).elements();
        while (e.hasMoreElements()) {
            String name=(String)e.nextElement();
            // Only folders are shown; files are left out.
            if (name.endsWith("/")) append(name, null);
        }
        App.show(this);
    }

    /**
     * Select opens a folder; Save here takes the folder opened.
     */
    public final void commandAction(Command c, Displayable d) {
        // Folder paths build up one name at a time: "" plus "c/" gives "c/", then "c/" plus
        // "music/" gives "c/music/".
        if (c == SELECT_COMMAND && getSelectedIndex() != -1) open(folder + getString(getSelectedIndex()));
        else if (c == chooseCommand && folder.length() > 0) {
            App.downloader.updateTargetName(folder);
            // Takes the target path the downloader built from the folder, so Save as uses it.
            path=App.downloader.targetPath;
        } else if (c == App.mainScreen.backCommand) App.downloader.updateTargetName(null);
    }
}
