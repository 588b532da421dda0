/*
 * Draws the main list from the active View. updateView queues run on the event thread, and run
 * then either lists App.baseDir, caching the names in files, or splits the view's text at '\0'
 * into rows. commandAction routes the list's, the download screen's and the confirm alert's
 * commands to the downloader; while Ui.menuEnabled is false, only Cancel and Stop get through.
 * confirm blocks the calling thread on this object's monitor until commandAction records Yes or
 * No. Every screen and alert goes through the one Display held here.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Shows the active view: in mode 0 the files of App.baseDir under the traffic total, else the
 * view's lines. It also holds the download screen and the alerts.
 */
public final class MainScreen extends List implements CommandListener, Runnable {
    
    public Display display;
    public View activeView=new View();
    public Command selectCommand=new Command(App.getText(8), Command.ITEM, 1);
    public Command deleteCommand=new Command(App.getText(9), Command.ITEM, 2);
    public Command backCommand=new Command(App.getText(4), Command.BACK, 1);
    Command downloadCommand=new Command(App.getTitle(17458), Command.SCREEN, 1);
    Command headersCommand=new Command(App.getTitle(17462), Command.SCREEN, 2);
    Command saveAsCommand=new Command(App.getText(1), Command.SCREEN, 3);
    Command queueCommand=new Command(App.getText(20), Command.SCREEN, 5);
    Command historyCommand=new Command(App.getText(289), Command.SCREEN, 6);
    Command exitCommand=new Command(App.getText(5), Command.EXIT, 1);
    Command cancelCommand=new Command(App.getText(6), Command.CANCEL, 1);
    Command stopCommand=new Command(App.getText(7), Command.STOP, 1);
    Command yesCommand=new Command(App.getText(11), Command.OK, 1);
    Command noCommand=new Command(App.getText(12), Command.CANCEL, 1);
    Form downloadScreen=new Form(App.getTitle(17458));
    TextField urlField=new TextField(App.getText(280), "", 1024, TextField.ANY);
    TextField refererField=new TextField(App.getText(13), "", 1024, TextField.ANY);
    TextField cookiesField=new TextField(App.getText(14), "", 1024, TextField.ANY);
    private StringItem targetItem=new StringItem(App.getText(15), "");
    /**
     * The names listed in mode 0; null until listed again.
     */
    private Vector files;
    /**
     * The answer to the confirm shown: -1 none yet, 1 yes, 0 no.
     */
    private int answer;
    
    public MainScreen(Display display) {
        super("", List.IMPLICIT);
        this.display=display;
        setCommandListener(this);
        downloadScreen.append(urlField);
        downloadScreen.append(refererField);
        downloadScreen.append(cookiesField);
        downloadScreen.append(targetItem);
        // These commands also come to commandAction, where d is the download screen rather than
        // this list.
        Command[] c={downloadCommand, headersCommand, saveAsCommand, Ui.enqueueCommand, Ui.startQueueCommand, queueCommand, historyCommand, backCommand};
        for (int i=0; i < c.length; i++) downloadScreen.addCommand(c[i]);
        downloadScreen.setCommandListener(this);
    }

    /**
     * Redraws the view when it is the active one, on the event thread; reload lists App.baseDir
     * again.
     */
    public final void updateView(boolean reload, View view) {
        // Requests for any view but the active one are dropped, so a background session never
        // draws over the shown one.
        if (view != activeView) return;
        if (reload) files=null;
        // run is queued on the event thread, after the events already pending, instead of drawing
        // on the caller's thread.
        display.callSerially(this);
    }

    /**
     * Draws the active view.
     */
    public final void run() {
        View view=activeView;
        deleteAll();
        // Mode 0 with text is a report, such as the header report, and is drawn as rows rather
        // than as the listing.
        boolean listing=(view.mode == 0 && view.text.length() == 0);
        if (listing) {
            Vector f=files;
            // The folder is read again only after a reload has set files to null.
            if (f == null) files=f=new DisplayController().list(App.baseDir);
            setTitle(App.baseDir + ' ' + App.getText(16) + App.trafficTotal);
            for (int i=0; i < f.size(); i++) append((String)f.elementAt(i), null);
        } else {
            setTitle(view.title);
            String text=view.text;
            int start=0;
            while (start < text.length()) {
                int end=text.indexOf('\0', start);
                if (end == -1) end=text.length();
                String line=text.substring(start, end);
                // separators between the report's parts and between redirect hops
                append(("\001".equals(line) || "\ufffd".equals(line)) ? "-----" : line, null);
                start=end + 1;
            }
        }
        // Mode 0 has the menu, with Back over a report; a transfer has Cancel and Stop.
        Command[] c={downloadCommand, queueCommand, historyCommand, exitCommand, backCommand, cancelCommand, stopCommand};
        for (int i=0; i < c.length; i++) {
            // Indices 0 to 4 are the menu and 5 and 6 are Cancel and Stop. So mode 0 listing shows
            // Download, Queue, History and Exit, a mode 0 report also gets Back, and any other
            // mode shows only Cancel and Stop.
            if ((i < 5) == (view.mode == 0) && (i != 4 || !listing)) addCommand(c[i]);
            else removeCommand(c[i]);
        }
        // Choosing a row counts as selectCommand only in the listing; the rows of a report are not
        // selectable.
        setSelectCommand(listing ? selectCommand : null);
    }

    /**
     * Makes the view the active one.
     */
    public final void attachView(boolean show, View view) {
        activeView=view;
        // reload makes a listing view read the folder again.
        updateView(true, view);
        if (show) App.show(this);
    }

    /**
     * 17458: the download screen with the current item.
     */
    public final void showScreen(int id) {
        if (id == 17458) {
            Downloader d=App.downloader;
            urlField.setString(d.itemName);
            cookiesField.setString(App.nonNull(d.cookies));
            targetItem.setText(App.isBlank(d.targetPath) ? App.baseDir : d.targetPath);
            App.show(downloadScreen);
        }
    }

    /**
     * Starts a job; the menu stays off while a full download runs, transferFile turns it on.
     */
    final void startTransfer(String path) {
        Downloader d=App.downloader;
        App.show(this);
        Ui.menuEnabled=!d.fullDownload;
        d.startDownload(path);
        // If startDownload started no thread, or that thread has already ended, the menu is turned
        // back on here.
        if (d.worker == null || !d.worker.isAlive()) Ui.menuEnabled=true;
    }

    public final void commandAction(Command c, Displayable d) {
        // Handled before the menu check, so an answer counts even while the menu is off.
        if (c == yesCommand || c == noCommand) {
            synchronized (this) {
                answer=(c == yesCommand) ? 1 : 0;
                notifyAll();
            }
            return;
        }
        if (!Ui.menuEnabled && c != cancelCommand && c != stopCommand) return;
        Downloader dl=App.downloader;
        String url=App.prepareUrl(urlField.getString());
        if (c == cancelCommand) dl.cancel();
        else if (c == stopCommand) dl.stopAndRetry(false);
        else if (c == exitCommand) {
            App.midlet.destroyApp(true);
            App.midlet.notifyDestroyed();
        } else if (c == queueCommand || c == historyCommand) dl.showList(c == historyCommand, -1);
        else if (c == backCommand) {
            // On this list, Back closes the view shown; on the download screen or the save dialog
            // it returns to this list.
            if (d == this) activeView.close(true);
            else App.show(this);
        } else if (c == downloadCommand && d == this || c == selectCommand) {
            // A file chosen in the listing becomes the target.
            activeView.selected=null;
            if (c == selectCommand && getSelectedIndex() != -1) {
                activeView.selected=new DisplayController();
                activeView.selected.path=App.baseDir + getString(getSelectedIndex());
                // The save dialog's path is set to the same target, the base folder plus the
                // downloader's current file name.
                dl.targetPath=App.saveDialog.path=App.baseDir + dl.getCurrentFileName();
            }
            showScreen(17458);
        } else if (c == saveAsCommand) {
            dl.enqueue(url, cookiesField.getString(), refererField.getString(), Downloader.resolveSavePath(url), false);
            App.saveDialog.open("");
        } else if (c == Ui.enqueueCommand || c == Ui.startQueueCommand) {
            App.runAction((c == Ui.startQueueCommand) ? 23 : 24);
        } else if (c == downloadCommand || c == headersCommand) {
            dl.enqueue(url, cookiesField.getString(), refererField.getString(), "", false);
            // The item is queued before this check, so even an empty URL reaches enqueue.
            if ("http://".equals(url)) return;
            dl.fullDownload=(c == downloadCommand);
            // A header request gets the path "", so no save path is resolved for it.
            startTransfer(dl.fullDownload ? Downloader.resolveSavePath(url) : "");
        }
    }

    /**
     * Shows a Yes/No alert and blocks the calling thread until one is chosen; 1 is yes. The flag
     * is not used: every confirm waits for its answer.
     */
    public final int confirm(String text, boolean flag) {
        // The answer arrives through commandAction, so confirm has to be called from a worker
        // thread, not from the thread that delivers commands.
        Alert a=new Alert(null, text, null, AlertType.CONFIRMATION);
        a.setTimeout(Alert.FOREVER);
        a.addCommand(yesCommand);
        a.addCommand(noCommand);
        a.setCommandListener(this);
        Displayable back=display.getCurrent();
        // Reset before the alert is shown, so a Yes or No from an earlier confirm isn't taken as
        // this one's answer.
        answer=-1;
        display.setCurrent(a);
        synchronized (this) {
            // The loop waits again after an interrupt or a wake-up that came before the answer was
            // set.
            while (answer == -1) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // An alert or nothing shown before is replaced by this list, so the screen doesn't go back
        // to a closed alert.
        display.setCurrent((back == null || back instanceof Alert) ? this : back);
        return answer;
    }

    public final void showError(String text) {
        alert(null, text, AlertType.ERROR, Alert.FOREVER, null);
    }

    /**
     * The detail, when given, is a line below the text; a timeout of 0 keeps the default.
     */
    public final void showInfo(String title, String text, String detail, int timeout) {
        alert(title, (detail == null) ? text : text + '\n' + detail, AlertType.INFO, timeout, null);
    }

    /**
     * With wait the text stays until dismissed; then back is shown.
     */
    public final void showText(String title, String text, boolean wait, Displayable back) {
        alert(title, text, AlertType.INFO, wait ? Alert.FOREVER : 0, back);
    }

    private void alert(String title, String text, AlertType type, int timeout, Displayable back) {
        Alert a=new Alert(title, text, null, type);
        // A timeout of 0 leaves the Alert's default timeout.
        if (timeout != 0) a.setTimeout(timeout);
        // Both go through the event queue, in turn with the screens shown before.
        if (back != null) display.setCurrent(back);
        display.setCurrent(a);
    }
}
