/*
 * Shared queue commands whose labels come from App.getText, plus a flag that gates menu commands
 * while a transfer runs.
 */
import javax.microedition.lcdui.Command;

public final class Ui {
    
    public static Command startQueueCommand=new Command(App.getText(3), Command.SCREEN, 4);
    public static Command enqueueCommand=new Command(App.getText(2), Command.SCREEN, 4);
    /**
     * False while a transfer runs: the menu commands other than Cancel and Stop do nothing.
     */
    public static boolean menuEnabled=true;
}
