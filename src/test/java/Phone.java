/*
 * Test base that shares one emulator and one HTTP server across all test classes. start runs once,
 * guarded by the null check on server under a lock. Before every test, reset waits for any
 * leftover job and restores settings and the idle view. Tests then drive commands through
 * downloadScreen, poll with waitFor, join the worker with finish and read results with saved. The
 * files map, lastRequest and method are static. Server threads write them and tests read them, so
 * a test reads the request data only after its job has ended.
 */
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts App once in MicroEmulator inside the test JVM, with the shipped JAD, and an HTTP server
 * on 127.0.0.1 that serves the bytes put into files, honours Range, and keeps the last request's
 * headers; ?to=name redirects to /name. Each test begins with no job running, the JAD's settings
 * and the main screen idle.
 */
public abstract class Phone {
    /**
     * Request path to body. It is never cleared, so files served by earlier tests stay reachable.
     */
    static final Map<String, byte[]> files=new HashMap<>();
    /**
     * Overwritten by every request, so only the latest one is kept.
     */
    static Headers lastRequest;
    static String method;
    static HttpServer server;
    static File root;

    static synchronized void start() throws Exception {
        if (server != null) return;
        root=new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        // Reverse order deletes children before their folders. The walk includes root itself,
        // which mkdirs then recreates empty.
        if (root.exists()) Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        root.mkdirs();
        // Port 0 picks a free port, which url reads back.
        server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            lastRequest=x.getRequestHeaders();
            method=x.getRequestMethod();
            String path=x.getRequestURI().getPath();
            String query=x.getRequestURI().getQuery();
            // The redirect is checked before the file lookup, so ?to= works on paths that serve
            // nothing, such as /files/go.
            if (query != null && query.startsWith("to=")) {
                x.getResponseHeaders().add("Location", "/" + query.substring(3));
                // Length -1 means no body.
                x.sendResponseHeaders(302, -1);
                x.close();
                return;
            }
            byte[] body=files.get(path);
            if (body == null) {
                x.sendResponseHeaders(404, -1);
                x.close();
                return;
            }
            if (query != null && query.startsWith("cd=")) x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + query.substring(3) + "\"");
            int from=0, to=body.length - 1, code=200;
            String range=lastRequest.getFirst("Range");
            // Paths under /norange/ ignore Range and answer 200 with the whole body and no
            // Accept-Ranges header.
            if (range != null && !path.startsWith("/norange/")) {
                // substring(6) drops "bytes=". The -1 limit keeps a trailing empty part, so
                // "bytes=12345-" gives "" as the end and `to` stays at the last byte. A 30000-byte
                // body is then sent from 12345 to 29999: 17655 bytes with 206.
                String[] r=range.substring(6).split("-", -1);
                from=Integer.parseInt(r[0]);
                if (!r[1].isEmpty()) to=Math.min(to, Integer.parseInt(r[1]));
                code=206;
                x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            if (!path.startsWith("/norange/")) x.getResponseHeaders().add("Accept-Ranges", "bytes");
            // A HEAD request gets length -1 and, through the loop condition, no body bytes.
            x.sendResponseHeaders(code, "HEAD".equals(x.getRequestMethod()) ? -1 : to - from + 1);
            try (OutputStream out=x.getResponseBody()) {
                // Bodies go out in 1024-byte chunks. On /slow/ each chunk waits 100 ms, so 100000
                // bytes take 98 chunks, about 9.8 s, which leaves room to cancel mid-transfer.
                for (int i=from; i <= to && !"HEAD".equals(x.getRequestMethod()); i+=1024) {
                    out.write(body, i, Math.min(1024, to + 1 - i));
                    if (path.startsWith("/slow/")) Thread.sleep(100);
                }
            } catch (Exception e) { // the phone closed the connection
            }
        });
        // Each exchange gets its own thread, so a slow body doesn't hold up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        // App is loaded through the system class loader, the one the tests use, so the static App
        // fields they read and set belong to the running MIDlet.
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "App", "--propertiesjad", "App.jad"});
        waitFor(() -> App.mainScreen != null && App.mainScreen.isShown());
    }

    MainScreen m;

    @Before
    public void idle() throws Exception {
        reset();
        m=App.mainScreen;
    }

    static void reset() throws Exception {
        start();
        // A job from the previous test may still be running, so it gets up to 10 s to end.
        if (App.downloader.worker != null) App.downloader.worker.join(10000);
        App.applySettings();
        // Set after applySettings, so these values replace whatever the settings hold.
        App.baseDir="c/";
        App.saveDialog.path="";
        Downloader.contentRange="";
        App.mainScreen.attachView(true, new View());
        boolean[] drawn={false};
        // callSerially runs after the UI events already queued. Once it has run and the main
        // screen is current, the view change above has been handled.
        App.mainScreen.display.callSerially(() -> drawn[0]=true);
        waitFor(() -> drawn[0] && current() == App.mainScreen);
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] serve(String path, int size) {
        byte[] b=new byte[size];
        // Bytes depend on index and size, so files of different sizes differ. Size 100 starts 100,
        // 131, 162 as unsigned values.
        for (int i=0; i < size; i++) b[i]=(byte)(i * 31 + size);
        files.put(path, b);
        return b;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about 10 s, then checks once more so a condition met
        // on the last sleep still passes.
        for (int i=0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /**
     * Items must match exactly.
     */
    static boolean lists(javax.microedition.lcdui.List list, String item) {
        for (int i=0; i < list.size(); i++) {
            if (item.equals(list.getString(i))) return true;
        }
        return false;
    }

    /**
     * The list shown over the main screen, once one is.
     */
    static javax.microedition.lcdui.List list() throws InterruptedException {
        // MainScreen is itself a List, so it is excluded to wait for the list opened over it.
        waitFor(() -> current() instanceof javax.microedition.lcdui.List && current() != App.mainScreen);
        return (javax.microedition.lcdui.List)current();
    }

    static Displayable current() {
        return App.mainScreen.display.getCurrent();
    }

    /**
     * The text of the alert shown, once one is.
     */
    static String alert() throws InterruptedException {
        waitFor(() -> current() instanceof Alert);
        return ((Alert)current()).getString();
    }

    /**
     * Chooses a command of the download screen, as the user would after typing the URL.
     */
    static void downloadScreen(String url, javax.microedition.lcdui.Command c) {
        MainScreen m=App.mainScreen;
        m.commandAction(m.downloadCommand, m);
        m.urlField.setString(url);
        m.commandAction(c, m.downloadScreen);
    }

    /**
     * Waits for the job's thread to end.
     */
    static void finish() throws InterruptedException {
        // Joins the worker of the latest job for at most 10 s and returns without failing if it is
        // still alive.
        App.downloader.worker.join(10000);
    }

    static byte[] saved(String name) throws Exception {
        // The name is relative to root and may include a subfolder, such as "sub/sa.bin".
        return Files.readAllBytes(new File(root, name).toPath());
    }
}
