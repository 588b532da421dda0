/*
 * Gives the downloader and the screens one way to reach a file, whether it is a JSR-75 file or a
 * record store, branching on App.storageType in each method. open records the path and opens the
 * file connection. For RMS the store is opened only by exists or create, so one of them has to run
 * before fileSize, availableSize or write. The storage type has to stay the same from open to
 * close, since every call reads it again. open calls close first, so one object can move from path
 * to path.
 */
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

/**
 * The file access: a JSR-75 file, or with storage type 4 a record store named by the file that
 * keeps it whole in record 1.
 */
public final class DisplayController {
    
    /**
     * Package-private: MainScreen sets it directly for the file chosen in the listing, without
     * calling open.
     */
    String path;
    private FileConnection file;
    private RecordStore store;

    /**
     * False when the file can't be opened.
     */
    public final boolean open(String path) {
        try {
            close();
        } catch (Exception e) { // the previous file is left
        }
        this.path=path;
        try {
            // For RMS nothing is opened here, so open always returns true in that case.
            if (App.storageType != 4) file=(FileConnection)Connector.open(path, Connector.READ_WRITE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final String getPath() {
        return path;
    }

    public final boolean exists() {
        if (App.storageType != 4) return file.exists();
        try {
            // On success the store stays open for the calls that follow. Its name is the one
            // StringUtils.fileName gives for the path, so two paths with the same file name share
            // one store.
            store=RecordStore.openRecordStore(StringUtils.fileName(path), false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void create() throws Exception {
        if (App.storageType != 4) file.create();
        else store=RecordStore.openRecordStore(StringUtils.fileName(path), true);
    }

    public final void delete() throws Exception {
        if (App.storageType != 4) file.delete();
        else {
            // RMS deletes only a store that is not open, hence the close first.
            close();
            RecordStore.deleteRecordStore(StringUtils.fileName(path));
        }
    }

    public final long availableSize() throws Exception {
        return (App.storageType != 4) ? file.availableSize() : store.getSizeAvailable();
    }

    /**
     * 0 when the file does not exist or holds nothing yet.
     */
    public final long fileSize() throws Exception {
        if (App.storageType != 4) return file.exists() ? file.fileSize() : 0;
        // The whole content is record 1, so its size is the file size.
        return (store.getNumRecords() == 0) ? 0 : store.getRecordSize(1);
    }

    /**
     * Null for RMS, which takes the whole file through write.
     */
    public final OutputStream openOutput(long offset) throws Exception {
        return (App.storageType != 4) ? file.openOutputStream(offset) : null;
    }

    /**
     * RMS only: the whole file at once.
     */
    public final void write(byte[] data, int off, int len) throws Exception {
        // In a new or empty store the first addRecord gets id 1, which later writes replace and
        // fileSize reads.
        if (store.getNumRecords() == 0) store.addRecord(data, off, len);
        else store.setRecord(1, data, off, len);
    }

    public final void close() throws Exception {
        // Both fields are cleared before anything is closed, so the object holds nothing
        // afterwards even when a close throws.
        FileConnection f=file;
        RecordStore s=store;
        file=null;
        store=null;
        if (f != null) f.close();
        if (s != null) s.closeRecordStore();
    }

    /**
     * The names in a folder, files and folders ending in '/'; with RMS the record stores but the
     * one of the lists.
     */
    public final Vector list(String dir) {
        Vector v=new Vector(0);
        try {
            if (App.storageType == 4) {
                String[] names=RecordStore.listRecordStores();
                for (int i=0; names != null && i < names.length; i++) {
                    // Hides the store that keeps the history and the queue.
                    if (!App.LISTS.equals(names[i])) v.addElement(names[i]);
                }
            } else {
                FileConnection f=(FileConnection)Connector.open("file:///" + dir, Connector.READ);
                Enumeration e=f.list();
                while (e.hasMoreElements()) v.addElement(e.nextElement());
                f.close();
            }
        } catch (Exception e) { // nothing to list
        }
        return v;
    }
}
