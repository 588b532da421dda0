/*
 * Runs the MIDlet and holds the program's shared state in static fields: the screens, the
 * downloader, the settings and the traffic counters. startApp reads the application properties
 * into the settings, builds the main screen, the save dialog and the downloader, loads the saved
 * history and queue from RMS, and shows the file listing. The other classes use the static helpers
 * here for texts, dates, paths, and URL encoding and decoding. The two lists are written back
 * after each transfer and on exit, but only while listsChanged is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class App extends MIDlet {

    public static MainScreen mainScreen;
    public static SaveDialog saveDialog;
    public static Command clearCommand;
    public static boolean downloading;
    public static boolean background;
    public static boolean keepSession;
    public static boolean resumeMode;
    public static boolean shortMessages;
    public static boolean headRequests;
    public static boolean useTimeouts;
    public static boolean connectBlocked;
    public static boolean settingsChanged;
    /**
     * When true, afterTransfer and destroyApp write both lists back; only a save that completes
     * clears it.
     */
    public static boolean listsChanged;
    /**
     * 3 = JSR-75 files, 4 = RMS.
     */
    public static int storageType=3;
    /**
     * 1 puts the base directory on the root "c/".
     */
    public static int deviceModel=1;
    public static String baseDir="";
    public static String userAgent="";
    public static long bytesSent;
    public static long bytesReceived;
    /**
     * Shown in the title of the file listing.
     */
    public static long trafficTotal;
    /**
     * Set by startApp; setting() reads the properties through it, so nothing may call
     * applySettings before that.
     */
    static App midlet;
    static Downloader downloader;
    /**
     * The record store that keeps the history (record 1) and the queue (record 2).
     */
    static final String LISTS="lists";
    /**
     * Null until the first getText call, then kept for good, even when the resource could not be
     * read.
     */
    private static Hashtable texts;
    
    protected void startApp() {
        if (midlet == this) return; // resumed after pauseApp
        // setting() calls midlet.getAppProperty, so this assignment has to come before
        // applySettings.
        midlet=this;
        applySettings();
        clearCommand=new Command(getText(10), Command.SCREEN, 7);
        mainScreen=new MainScreen(Display.getDisplay(this));
        // SaveDialog's constructor takes mainScreen.backCommand, so the main screen has to be
        // built first.
        saveDialog=new SaveDialog();
        downloader=new Downloader();
        // On the first start no store exists, and the lists keep whatever they held.
        loadLists();
        mainScreen.updateView(true, mainScreen.activeView);
        show(mainScreen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        downloader.stopJob();
        // Skipped when nothing has changed since the last save.
        if (listsChanged) saveLists();
    }

    /**
     * Texts come from the resource texts.txt, one "index=text" a line; an unknown index gives "".
     */
    public static String getText(int id) {
        // The resource is read and parsed once. A line "12=Save" maps 12 to "Save". A line without
        // '=', or with '=' as its first character, is skipped. A key that isn't a number throws,
        // which ends the reading but keeps the lines parsed before it.
        if (texts == null) {
            Hashtable t=new Hashtable();
            try {
                InputStream in=App.class.getResourceAsStream("/texts.txt");
                ByteArrayOutputStream bytes=new ByteArrayOutputStream();
                int b;
                while ((b=in.read()) != -1) bytes.write(b);
                in.close();
                String s=new String(bytes.toByteArray(), "UTF-8");
                int start=0;
                while (start < s.length()) {
                    int end=s.indexOf('\n', start);
                    if (end == -1) end=s.length();
                    // The '=' is searched from the line's start, so it may fall in a later line;
                    // the check eq < end rejects that case.
                    int eq=s.indexOf('=', start);
                    if (eq > start && eq < end) t.put(new Integer(Integer.parseInt(s.substring(start, eq))), s.substring(eq + 1, end));
                    start=end + 1;
                }
            } catch (Exception e) { // no texts
            }
            // A missing resource leaves the table empty, so every id then gives "".
            texts=t;
        }
        String s=(String)texts.get(new Integer(id));
        return (s == null) ? "" : s;
    }

    /**
     * 17458 is the download screen, 17462 the header report.
     */
    public static String getTitle(int screenId) {
        return getText(screenId);
    }

    /**
     * Reads the settings from the application properties (JAD or manifest); an absent or empty one
     * keeps the field's value. Without JSR-75 the files go to RMS.
     */
    public static void applySettings() {
        // A flag is true only when its property reads exactly "true" after trimming. "TRUE" or
        // "yes" give false, and an absent property keeps the current value.
        background=flag("background", background);
        keepSession=flag("keepSession", keepSession);
        resumeMode=flag("resumeMode", resumeMode);
        shortMessages=flag("shortMessages", shortMessages);
        headRequests=flag("headRequests", headRequests);
        useTimeouts=flag("useTimeouts", useTimeouts);
        // With a null default, an absent property gives null, and parseLong then falls back to the
        // current value.
        storageType=(int)parseLong(setting("storageType", null), storageType);
        // This check comes after the property is read, so it overrides any storageType setting on
        // a device without JSR-75.
        if (System.getProperty("microedition.io.file.FileConnection.version") == null) storageType=4;
        deviceModel=(int)parseLong(setting("deviceModel", null), deviceModel);
        baseDir=setting("baseDir", baseDir);
        userAgent=setting("userAgent", userAgent);
        Downloader.bufferKb=(int)parseLong(setting("bufferKb", null), Downloader.bufferKb);
        Downloader.useFileNameFromUrl=flag("useFileNameFromUrl", Downloader.useFileNameFromUrl);
        Downloader.keepPrevName=flag("keepPrevName", Downloader.keepPrevName);
        Downloader.sendUserAgent=flag("sendUserAgent", Downloader.sendUserAgent);
        Downloader.sendReferer=flag("sendReferer", Downloader.sendReferer);
        Downloader.autoRetry=flag("autoRetry", Downloader.autoRetry);
        Downloader.autoStart=flag("autoStart", Downloader.autoStart);
        Downloader.skipConfirm=flag("skipConfirm", Downloader.skipConfirm);
        Downloader.preallocate=flag("preallocate", Downloader.preallocate);
        Downloader.vibrateOnDone=flag("vibrateOnDone", Downloader.vibrateOnDone);
        Downloader.vibrateOnItem=flag("vibrateOnItem", Downloader.vibrateOnItem);
    }

    private static String setting(String name, String value) {
        // A property of only spaces counts as absent.
        String s=midlet.getAppProperty(name);
        return isBlank(s) ? value : s.trim();
    }

    private static boolean flag(String name, boolean value) {
        return "true".equals(setting(name, String.valueOf(value)));
    }

    /**
     * Null, after an error alert, when the storage type has no file access.
     */
    public static DisplayController getFileAccess(DisplayController current) {
        // Both storage types pass, so a DisplayController is returned unless storageType was set
        // to some other number.
        if (storageType != 3 && storageType != 4) {
            mainScreen.showError(getText(17));
            return null;
        }
        return (current == null) ? new DisplayController() : current;
    }

    /**
     * The view is the one the main screen has; with shown, the main screen is also on display.
     */
    public static boolean isViewActive(View view, boolean shown) {
        return view == mainScreen.activeView && (!shown || mainScreen.isShown());
    }

    public static void show(Displayable d) {
        mainScreen.display.setCurrent(d);
    }

    public static void runTask(ProgressTask task) {
        // Each call starts a new thread.
        new Thread(task).start();
    }

    /**
     * 23 starts the queue as a batch download, 24 adds the download screen's URL to the queue.
     */
    public static void runAction(int id) {
        if (id == 23) {
            // The batch flag is set before startTransfer, which starts the job.
            Downloader.batchMode=true;
            mainScreen.startTransfer(Downloader.resolveSavePath(""));
        } else if (id == 24) {
            String url=prepareUrl(mainScreen.urlField.getString());
            // The last argument is true here, while MainScreen's Save as and Download pass false.
            downloader.enqueue(url, mainScreen.cookiesField.getString(), mainScreen.refererField.getString(), Downloader.resolveSavePath(url), true);
        }
    }

    public static void releaseMemory() {
        System.gc();
    }

    public static void afterTransfer() {
        if (listsChanged) saveLists();
        mainScreen.updateView(true, mainScreen.activeView);
    }

    /**
     * The store is deleted and created again so that a fresh store numbers its records from 1. The
     * history then lands in record 1 and the queue in record 2, where loadLists reads them.
     */
    private static void saveLists() {
        try {
            try {
                RecordStore.deleteRecordStore(LISTS);
            } catch (Exception e) { // nothing saved yet
            }
            RecordStore rs=RecordStore.openRecordStore(LISTS, true);
            Vector[] lists={Downloader.historyItems, Downloader.pendingItems};
            for (int l=0; l < 2; l++) {
                ByteArrayOutputStream bytes=new ByteArrayOutputStream();
                DataOutputStream out=new DataOutputStream(bytes);
                // Each record is an int count followed by four UTF strings per item; a null list
                // is stored as count 0.
                int size=(lists[l] == null) ? 0 : lists[l].size();
                out.writeInt(size);
                for (int i=0; i < size; i++) {
                    String[] p=(String[])lists[l].elementAt(i);
                    for (int j=0; j < 4; j++) out.writeUTF(p[j]);
                }
                rs.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
            rs.closeRecordStore();
            listsChanged=false;
        } catch (Exception e) {
            mainScreen.showError(e.toString());
        }
    }

    private static void loadLists() {
        try {
            // With false, a store that was never saved throws, and the catch below leaves the
            // lists as they are.
            RecordStore rs=RecordStore.openRecordStore(LISTS, false);
            Downloader.historyItems=readList(rs.getRecord(1));
            Downloader.pendingItems=readList(rs.getRecord(2));
            rs.closeRecordStore();
        } catch (Exception e) { // nothing saved yet
        }
    }

    /**
     * Reads the layout saveLists writes: a count, then four strings per item, returned as
     * String[4] elements.
     */
    private static Vector readList(byte[] record) throws IOException {
        DataInputStream in=new DataInputStream(new ByteArrayInputStream(record));
        int size=in.readInt();
        Vector v=new Vector(size);
        for (int i=0; i < size; i++) {
            String[] p=new String[4];
            for (int j=0; j < 4; j++) p[j]=in.readUTF();
            v.addElement(p);
        }
        return v;
    }

    public static String nonNull(String s) {
        return (s == null) ? "" : s;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean startsWith(String s, char c) {
        return s != null && s.length() > 0 && s.charAt(0) == c;
    }

    public static long min(long a, long b) {
        return (a < b) ? a : b;
    }

    /**
     * A null string throws on trim and is caught, so null, blank or non-numeric text gives the
     * fallback value.
     */
    public static long parseLong(String s, long value) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * "2026-12-15", with time "2026-12-15 09:05:00".
     */
    public static String formatDate(long time, boolean withTime) {
        Calendar c=Calendar.getInstance();
        c.setTime(new Date(time));
        // Calendar.MONTH counts from 0, hence the +1. All fields use the default time zone.
        int[] f={c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        StringBuffer sb=new StringBuffer(19);
        for (int i=0; i < (withTime ? 6 : 3); i++) {
            // The character at index i is the separator written before field i. Index 0 is never
            // used, 1 and 2 give '-', 3 gives ' ', and 4 and 5 give ':'.
            if (i > 0) sb.append("--- ::".charAt(i));
            // Pads single digits: 9 becomes "09". The year is not padded beyond this.
            sb.append((f[i] < 10) ? "0" : "").append(f[i]);
        }
        return sb.toString();
    }

    /**
     * Drops "file:///"; without withDir only the part after the last '/' stays.
     */
    public static String nameFromPath(String path, boolean withDir) {
        if (!withDir) return StringUtils.fileName(path);
        path=nonNull(path);
        return path.startsWith("file:///") ? path.substring(8) : path;
    }

    public static String normalizePath(String path) {
        return path.replace('\\', '/');
    }

    public static String prepareUrl(String url) {
        url=nonNull(url).trim();
        return (url.indexOf("://") == -1) ? "http://" + url : url;
    }

    /**
     * Null when the URL has no user:password@; else [1] is the URL after the scheme without the
     * credentials, [3] the user and [4] the password.
     */
    public static String[] splitUrl(String url, int count) {
        int start=url.indexOf("://") + 3;
        int end=url.indexOf('/', start);
        if (end == -1) end=url.length();
        // The '@' is searched only up to end, so an '@' in the path doesn't count as credentials.
        int at=url.lastIndexOf('@', end);
        if (at < start) return null;
        int colon=url.indexOf(':', start);
        if (colon == -1 || colon > at) colon=at;
        String[] parts=new String[count];
        parts[1]=url.substring(at + 1);
        parts[3]=url.substring(start, colon);
        parts[4]=(colon < at) ? url.substring(colon + 1, at) : "";
        return parts;
    }

    /**
     * The URL up to and with its last '/'.
     */
    public static String parentUrl(String url) {
        return url.substring(0, url.lastIndexOf('/') + 1);
    }

    /**
     * Percent-encodes in UTF-8 (else the platform encoding) spaces, control and non-ASCII
     * characters, and with all every reserved character too.
     */
    public static String convertUrl(String s, boolean all, boolean utf8) {
        if (s == null) return null;
        byte[] b;
        try {
            b=utf8 ? s.getBytes("UTF-8") : s.getBytes();
        } catch (Exception e) {
            b=s.getBytes();
        }
        StringBuffer sb=new StringBuffer(b.length);
        for (int i=0; i < b.length; i++) {
            // The mask turns signed bytes into 0..255; without it the non-ASCII bytes would be
            // negative and escape the c > 126 test.
            int c=b[i] & 0xff;
            // With all, '%' itself is encoded too, so text already holding escapes is encoded a
            // second time.
            if (c <= ' ' || c > 126 || (all && ":/?#[]@!$&'()*+,;=%".indexOf(c) != -1)) {
                // Each byte becomes '%' and two uppercase hex digits: a space gives "%20", and "é"
                // in UTF-8 gives "%C3%A9".
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            } else sb.append((char)c);
        }
        return sb.toString();
    }

    /**
     * Percent-decoding of UTF-8 bytes; a '%' without two hex digits stays as it is.
     */
    public static String decodeName(String s) {
        if (s == null) return null;
        try {
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            for (int i=0; i < s.length(); i++) {
                int hex=-1;
                try {
                    // A '%' too near the end makes substring throw, and "%zz" makes parseInt
                    // throw; both leave hex at -1.
                    if (s.charAt(i) == '%') hex=Integer.parseInt(s.substring(i + 1, i + 3), 16);
                } catch (Exception e) { // not an escape
                }
                if (hex >= 0) {
                    out.write(hex);
                    // Skips the two hex digits just consumed.
                    i+=2;
                } else {
                    // Other characters are written as their UTF-8 bytes, so escaped and plain
                    // bytes join into one sequence before decoding.
                    byte[] b=s.substring(i, i + 1).getBytes("UTF-8");
                    out.write(b, 0, b.length);
                }
            }
            // "%C3%A9" decodes to the two bytes of "é" and becomes one character here.
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    public static void closeConnection(Connection c) {
        try {
            c.close();
        } catch (Exception e) { // closed already or null
        }
    }
}
