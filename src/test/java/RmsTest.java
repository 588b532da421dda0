/*
 * Checks that with record-store storage a download is saved whole as record 1 of a store named
 * after the file, and that the main listing shows that name.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RmsTest extends Phone {

    @Test
    public void aDownloadLandsInARecordStore() throws Exception {
        App.storageType=4;
        App.baseDir="RMS:/";
        byte[] b=serve("/files/rms.bin", 7000);
        downloadScreen(url("/files/rms.bin"), m.downloadCommand);
        finish();
        RecordStore store=RecordStore.openRecordStore("rms.bin", false);
        assertArrayEquals(b, store.getRecord(1));
        store.closeRecordStore();
        waitFor(() -> lists(m, "rms.bin"));
    }
}
