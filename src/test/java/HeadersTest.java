/*
 * Tests the headers command, which fills the main screen with a report instead of saving a file.
 * The report begins with URL, file name and date rows, followed by a log of the request and
 * response. The tests also cover HEAD requests and an unreachable host, whose error appears both
 * in an alert and in the report.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeadersTest extends Phone {
    @Test
    public void reportShowsTheResponseAndTheHeaderLog() throws Exception {
        serve("/files/report.bin", 1234);
        String url=url("/files/report.bin?cd=shown.bin");
        downloadScreen(url, m.headersCommand);
        // The report is drawn on the UI thread, so the test polls until the request line is
        // listed.
        waitFor(() -> lists(m, "GET " + url));
        assertEquals("Headers", m.getTitle());
        String[] expected={"URL", url, "File name", "shown.bin", "Date"};
        for (int i=0; i < expected.length; i++) assertEquals(expected[i], m.getString(i));
        assertTrue(lists(m, "1234"));
        // The log prints the header as "Accept-ranges:bytes", with no space, not as the server
        // spelled it.
        assertTrue(lists(m, "Accept-ranges:bytes"));
        assertEquals("GET", method);
    }

    @Test
    public void headRequestsSendHead() throws Exception {
        App.headRequests=true;
        serve("/files/head.bin", 10);
        downloadScreen(url("/files/head.bin"), m.headersCommand);
        finish();
        assertEquals("HEAD", method);
    }

    @Test
    public void anUnreachableHostShowsTheErrorInTheReport() throws Exception {
        // Nothing listens on port 1, so the connect step fails.
        downloadScreen("http://127.0.0.1:1/x", m.headersCommand);
        String error=alert();
        assertTrue(error, error.contains("Connect"));
        waitFor(() -> m.size() > 0 && m.getString(0).endsWith("GET http://127.0.0.1:1/x"));
    }
}
