/**
 * What the main screen shows: mode 0 idle, 1 header report, 2 download.
 */
public final class View {
    
    public int mode;
    /**
     * The file under the cursor in the listing, when one was chosen.
     */
    public DisplayController selected;
    /**
     * The heading that showReport stores for the report.
     */
    String title;
    /**
     * '\0'-separated lines shown instead of the listing; empty in an idle view.
     */
    String text="";

    /**
     * Delegates to the main screen, which decides what the id shows.
     */
    public final void open(int id) {
        App.mainScreen.showScreen(id);
    }

    /**
     * The view ends; the main screen gets a fresh idle one.
     */
    public final void close(boolean show) {
        // A new View object replaces this one rather than resetting its fields, so any other
        // holder of this view keeps its old title and text.
        App.mainScreen.attachView(show, new View());
    }

    /**
     * The text is label and value pairs, '\001' a separator, or a plain message, all separated
     * by '\0'. The flags and the icon are not used by this view.
     */
    public final void showReport(String title, boolean flag1, boolean flag2, Object icon, String text) {
        this.title=title;
        this.text=text;
        // Title and text are set before the update so the main screen reads the new values from
        // this view.
        App.mainScreen.updateView(false, this);
    }
}
