/**
 * Writes a job's status and progress into its view.
 */
public final class DownloadSession {
    
    /**
     * Static, so every session shares one title prefix.
     */
    public static String label;
    public View view;
    public boolean attached;
    public long startTime;
    /**
     * Name, status, progress, speed and counter lines.
     */
    private String[] lines=new String[5];
    /**
     * Set by startWait and cleared by stopWait and finish; while it is set, refresh adds a line
     * with the seconds waited.
     */
    private boolean waiting;

    public DownloadSession(View view) {
        this.view=view;
    }

    /**
     * A null line stays as it is; the title is the label and, with a known total, the percent
     * done. show redraws at once.
     */
    public final void showStatus(boolean clear, String name, String status, String progress, String speed,
                                 long done, long total, boolean show, String counter) {
        // With clear, lines not given in this call become empty; without it they keep their
        // earlier text.
        if (clear) lines=new String[5];
        String[] s={name, status, progress, speed, counter};
        for (int i=0; i < s.length; i++) {
            if (s[i] != null) lines[i]=s[i];
        }
        // With done 512 and total 2048 the title reads the label followed by " 25%". A total of 0
        // or less shows the label alone.
        view.title=(total > 0) ? label + ' ' + (done * 100 / total) + '%' : label;
        if (show) refresh(0);
    }

    /**
     * Bytes done of the total (-1 unknown) and the speed since start, without the offset resumed.
     */
    public final void updateProgress(boolean first, long start, long total, long done, long offset,
                                     boolean show, String counter) {
        long time=System.currentTimeMillis() - start;
        // The speed counts only bytes fetched in this run. With done 150000, offset 50000 and 2000
        // ms elapsed it reads "50000 B/s". The first update shows no speed.
        String speed=(first || time <= 0) ? "" : ((done - offset) * 1000 / time) + " B/s";
        // The status is "" rather than null, so any earlier status line is cleared, and refresh
        // skips it as blank.
        showStatus(false, null, "", done + ((total < 0) ? "" : "/" + total) + " B", speed, done, total, show, counter);
    }

    /**
     * "2/5" from (2, "/", 5, null, -1, null): each further part is added when its separator is
     * not null.
     */
    public final String formatCounter(int a, String sep1, int b, String sep2, int c, String end) {
        StringBuffer sb=new StringBuffer(8).append(a);
        if (sep1 != null) sb.append(sep1).append(b);
        if (sep2 != null) sb.append(sep2).append(c);
        if (end != null) sb.append(end);
        return sb.toString();
    }

    public final void startWait() {
        waiting=true;
        refresh(0);
    }

    public final void stopWait() {
        waiting=false;
        refresh(0);
    }

    /**
     * The view goes back to idle; the code is not used here.
     */
    public final void finish(int code) {
        lines=new String[5];
        waiting=false;
        // Mode 0 with empty text makes MainScreen.run show the file listing again.
        view.mode=0;
        view.text="";
        App.mainScreen.updateView(true, view);
    }

    /**
     * Writes the lines into the view; while waiting a mark tells the seconds waited.
     */
    final void refresh(long waited) {
        StringBuffer sb=new StringBuffer(0);
        for (int i=0; i < lines.length; i++) {
            // The '\0' separators are what MainScreen.run splits into rows; blank lines leave no
            // row.
            if (!App.isBlank(lines[i])) sb.append(lines[i]).append('\0');
        }
        // The waiting mark is the last row, after the status lines.
        if (waiting) sb.append(App.getText(19)).append(waited / 1000).append(" s");
        view.text=sb.toString();
        App.mainScreen.updateView(false, view);
    }
}
