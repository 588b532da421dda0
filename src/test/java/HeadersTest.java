import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class HeadersTest {
    MainScreen m;

    @Before
    public void reset() throws Exception {
        Phone.reset();
        m=App.mainScreen;
    }

    @Test
    public void reportShowsTheResponseAndTheHeaderLog() throws Exception {
        Phone.serve("/files/report.bin", 1234);
        String url=Phone.url("/files/report.bin?cd=shown.bin");
        Phone.downloadScreen(url, m.headersCommand);
        Phone.waitFor(() -> Phone.lists(m, "GET " + url));
        assertEquals("Headers", m.getTitle());
        String[] expected={"URL", url, "File name", "shown.bin", "Date"};
        for (int i=0; i < expected.length; i++) assertEquals(expected[i], m.getString(i));
        assertTrue(Phone.lists(m, "1234"));
        assertTrue(Phone.lists(m, "Accept-ranges:bytes"));
        assertEquals("GET", Phone.method);
    }

    @Test
    public void headRequestsSendHead() throws Exception {
        App.headRequests=true;
        Phone.serve("/files/head.bin", 10);
        Phone.downloadScreen(Phone.url("/files/head.bin"), m.headersCommand);
        Phone.finish();
        assertEquals("HEAD", Phone.method);
    }

    @Test
    public void anUnreachableHostShowsTheErrorInTheReport() throws Exception {
        Phone.downloadScreen("http://127.0.0.1:1/x", m.headersCommand);
        String error=Phone.alert();
        assertTrue(error, error.contains("Connect"));
        Phone.waitFor(() -> m.size() > 0 && m.getString(0).endsWith("GET http://127.0.0.1:1/x"));
    }
}
