import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class RmsTest {

    @After
    public void files() {
        App.storageType=3;
    }

    @Test
    public void aDownloadLandsInARecordStore() throws Exception {
        Phone.reset();
        App.storageType=4;
        App.baseDir="RMS:/";
        byte[] b=Phone.serve("/files/rms.bin", 7000);
        Phone.downloadScreen(Phone.url("/files/rms.bin"), App.mainScreen.downloadCommand);
        Phone.finish();
        RecordStore store=RecordStore.openRecordStore("rms.bin", false);
        assertArrayEquals(b, store.getRecord(1));
        store.closeRecordStore();
        Phone.waitFor(() -> Phone.lists(App.mainScreen, "rms.bin"));
    }
}
