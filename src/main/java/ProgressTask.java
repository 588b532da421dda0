/*
 * Runs one of two jobs chosen by the code given to the constructor: refreshing the shown download
 * status, or closing a set of streams and connections. As a TimerTask it can be scheduled on a
 * Timer, and App.runTask also runs one on a new thread. Any other code does nothing.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * 20 refreshes the shown status (time waited since startTime); 26 closes each of objects.
 */
public final class ProgressTask extends TimerTask {
    
    public long startTime;
    public Vector objects=new Vector(3);
    private int code;

    public ProgressTask(int code) {
        this.code=code;
    }

    public final void run() {
        if (code == 20) {
            DownloadSession s=App.downloader.session;
            // Nothing is refreshed when no session is running.
            if (s != null) s.refresh(System.currentTimeMillis() - startTime);
        } else if (code == 26) {
            // Each object gets its own try, so one failing close doesn't stop the others; objects
            // of other types are skipped.
            for (int i=0; i < objects.size(); i++) {
                Object o=objects.elementAt(i);
                try {
                    if (o instanceof InputStream) ((InputStream)o).close();
                    else if (o instanceof OutputStream) ((OutputStream)o).close();
                    else if (o instanceof Connection) ((Connection)o).close();
                } catch (Exception e) { // ignored
                }
            }
        }
    }
}
