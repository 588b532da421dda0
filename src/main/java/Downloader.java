/*
 * Downloads HTTP resources into files, or into record storage when storage type 4 is selected,
 * either one item at a time or as a batch from a pending queue; it can also fetch and report
 * response headers without saving anything. startDownload obtains file access and starts a worker
 * thread whose run method either loops over the queue calling transferFile per item or calls
 * reportHeaders. transferFile relies on openConnection, which repeats configureRequest,
 * readResponseHeaders and resolveUrl to follow up to five redirects, then picks the target name,
 * checks free space and range support, streams the body, and always tears down through
 * releaseStreams. Static settings plus the shared historyItems and pendingItems vectors are read
 * by the worker and edited from the List screens in showList and commandAction, and cancelled is
 * the flag both threads use to stop a transfer.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Serves as the command listener for the queue and history lists and as the body of the worker
 * thread; per-transfer state lives in instance fields that the worker writes and UI-thread calls
 * such as cancel, stopJob and stopAndRetry change while it runs.
 */
public final class Downloader implements CommandListener, Runnable {
    
    /**
     * Read buffer size in kilobytes for file storage; transferFile shifts it left by 10, so the
     * default 5 gives a 5120-byte buffer.
     */
    public static int bufferKb=5;
    /**
     * When true, openConnection and reportHeaders replace targetPath with baseDir plus a name
     * taken from Content-Disposition or from the URL.
     */
    public static boolean useFileNameFromUrl=true;
    /**
     * When true and the target already exists outside resume mode, transferFile picks a free
     * numbered name instead of asking to overwrite; in batch mode it also makes every item reuse
     * initialTarget unless useFileNameFromUrl is set.
     */
    public static boolean keepPrevName=true;
    public static boolean sendUserAgent;
    public static boolean sendReferer;
    public static boolean autoRetry;
    public String itemName="";
    private String redirectUrl="";
    private String url="";
    private String referer;
    /**
     * Set from the Accept-Ranges header, or Content-Range when that is missing; any value except
     * "NONE" in any case counts as support.
     */
    public boolean rangeSupported;
    /**
     * Last HTTP status read; transferFile resets it to -1 and readResponseHeaders to 0 before
     * asking the server.
     */
    private int responseCode;
    public static boolean autoStart;
    /**
     * Entries are String[4] holding name, url, referer and target path; addToHistory keeps at most
     * 30.
     */
    public static Vector historyItems;
    private Command detailsCommand=new Command(App.getText(257), Command.SCREEN, 3);
    /**
     * False makes run only report headers; the finally block in run sets it back to true after
     * every run.
     */
    public boolean fullDownload=true;
    public Thread worker=null;
    public String targetPath="";
    /**
     * Polled by the read loops and redirect loops; set by cancel, stopJob and stopAndRetry.
     */
    public boolean cancelled;
    private HttpConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    public DownloadSession session;
    public static boolean skipConfirm;
    public static boolean batchMode;
    /**
     * Predefined "from-to" byte range consumed by openConnection; readResponseHeaders fills it in
     * detailed mode, and run clears it after each full download.
     */
    public static String contentRange;
    public static boolean preallocate;
    private String errorMessage;
    public static boolean vibrateOnDone;
    public static boolean vibrateOnItem;
    /**
     * Start time of the current refresh task, or -1 while no timer runs.
     */
    public long timerStart;
    private DisplayController fileAccess;
    public String cookies;
    /**
     * One-based position of the current item, shown with itemCount as an "index/count" counter.
     */
    private int itemIndex;
    private int itemCount;
    /**
     * Path given to startDownload, reused for batch items when names are not taken from the URL
     * and keepPrevName is set.
     */
    private String initialTarget;
    /**
     * Progress marker from 0 to 15 that is appended to error messages as errcode; transferFile
     * reports success only when it reaches 15.
     */
    public int step;
    /**
     * Decided before connecting; when true, openConnection asks for the bytes after the existing
     * file size.
     */
    private boolean canResume;
    private boolean rangeRequested;
    /**
     * Byte offset where writing starts; after a predefined range is applied it becomes the
     * progress base of 0.
     */
    private long resumeOffset;
    /**
     * End of a predefined range, or -1 when the whole resource is fetched.
     */
    private long rangeEnd;
    /**
     * Header lines gathered only in detailed mode; reportHeaders sets it back to null when it
     * finishes.
     */
    private Vector headerLog;
    /**
     * Records which vector showList displayed last, so commandAction acts on the same one.
     */
    private boolean showingHistory;
    /**
     * Set by stopAndRetry so the error raised by tearing down streams under a running transfer is
     * not stored as errorMessage.
     */
    private boolean stopping;
    public Timer timer;
    /**
     * Queued items in the same String[4] layout as historyItems; run removes each item that
     * transfers completely.
     */
    public static Vector pendingItems;
    
    /**
     * Sets a default base directory for the chosen storage type only when none is configured, then
     * applies settings.
     */
    public Downloader() {        
        App.downloading=false;
        // define default dir according to files protocol
        if (App.storageType==1 || App.storageType==5) setBaseDirIfUnset("a/");
        else if (App.storageType==2) setBaseDirIfUnset("0:/");
        else if (App.storageType==3) {
            // Storage type 3 picks its root by device model, falling back to "c:/" for other
            // models.
            setBaseDirIfUnset((App.deviceModel==1)?"c/":((App.deviceModel==2)?"0:/":"c:/"));
        }
        else if (App.storageType==4) setBaseDirIfUnset("RMS:/");            
        App.applySettings();
        DownloadSession.label=App.getText(171);
    }
    
    private static void setBaseDirIfUnset(String dir){
        // A non-empty baseDir always wins over the default.
        App.baseDir=(App.baseDir.length()==0)?dir:App.baseDir;
    }
    
    /**
     * With a non-null dir, rebuilds targetPath as dir plus the file name of the normalized URL (or
     * of the current path when URL names are off) with any query removed; it always shows the main
     * screen afterwards.
     */
    public final void updateTargetName(String dir) {
        if (dir!=null) {
            String name=(useFileNameFromUrl)?App.normalizePath(url):targetPath;
            targetPath=dir+stripQuery(StringUtils.fileName(name));
        }
        App.mainScreen.showScreen(17458);
    }
    
    /**
     * Returns null when the available space is at least the expected length, including when the
     * expected length is -1 (unknown), so the caller only asks the user when space is short. For
     * example 1000 available against 5000 expected gives a message listing both numbers: one
     * variant when ranges are unsupported, one with an extra line when they are supported, and a
     * third for record storage or short messages.
     */
    private static String buildRangeMessage(long actual, long expected, boolean supported) {
        StringBuffer sb=new StringBuffer(0);
        if (actual<expected) {
            if ((App.storageType!=4) && !supported && !App.shortMessages) {
                return sb.append(App.getText(261)).
                    append('\n').append(App.getText(262)).append(actual).
                    append('\n').append(App.getText(263)).append(expected).
                    toString();
            } else if ((App.storageType!=4) && !App.shortMessages) {
                    return sb.append(App.getText(265)).
                        append('\n').append(App.getText(262)).append(actual).
                        append('\n').append(App.getText(263)).append(expected).
                        append('\n').append(App.getText(266)).
                        toString();                               
            }
            else {
                return sb.append(App.getText(264)).
                    append('\n').append(App.getText(262)).append(actual).
                    append('\n').append(App.getText(263)).append(expected).
                    toString();
            }
        }
        return null;
    }
    
    /**
     * Starts the worker only when file access could be obtained; targetPath and initialTarget both
     * take the given path.
     */
    public final void startDownload(String path) {
        fileAccess=App.getFileAccess(fileAccess);
        if (fileAccess != null) {
            targetPath=path;
            initialTarget=path;
            worker=new Thread(this);
            worker.setPriority(Thread.MAX_PRIORITY);
            worker.start();
        }
    }

    /**
     * Only raises the flag and refreshes the view; the worker stops at its next check, so session
     * must already exist.
     */
    public final void cancel() {
        cancelled=true;
        App.mainScreen.updateView(false, session.view);
    }    

    public final void run() {
        try {
            // Reuses the existing session when its view is still active; otherwise a new,
            // unattached session is built on the active view.
            if(session==null||session.view==null||!App.isViewActive(session.view, false)){
                session=new DownloadSession(App.mainScreen.activeView);
                session.attached=false;
            }
            else session.view=App.mainScreen.activeView;
            
            App.mainScreen.updateView(false, session.view);                        
            cancelled=false;
            stopping=false;
            rangeSupported=false;
            App.releaseMemory();
            if (fullDownload) {
                App.downloading=true;
                // In background mode the view is closed; in the foreground it is switched to mode
                // 2 for the transfer.
                if(App.background)session.view.close(false); 
                else session.view.mode=2;
                
                // The assignment inside the condition sets itemCount to the queue size before
                // looping.
                if ((batchMode) && (pendingItems != null) && ((itemCount=pendingItems.size()) != 0)) {
                    itemIndex=1;
                    for (int i=0; i < pendingItems.size() && !cancelled; i++) {
                        String[] p=(String[])pendingItems.elementAt(i);
                        itemName=p[0];
                        url=p[1];
                        referer=p[2];
                        // Either the stored path of the item or the path first given to
                        // startDownload, depending on the naming settings.
                        targetPath=(useFileNameFromUrl || !keepPrevName) ? p[3] : initialTarget;
                        // The size check guards against the list shrinking from the UI thread;
                        // after a removal, i is decremented so the element that shifted into slot
                        // i is not skipped.
                        if (transferFile() && i < pendingItems.size()) {
                            pendingItems.removeElementAt(i);
                            i--;
                        }
                        itemIndex++;
                        if(vibrateOnItem) App.mainScreen.display.vibrate(500);
                    }
                } else {
                    itemIndex=1;
                    itemCount=1;
                    transferFile();
                }                
            } else {
                // Header-only mode: the view shows an empty report first and reportHeaders fills
                // it in.
                session.view.mode = 1;
                session.view.showReport(App.getTitle(17462), false, false, null, "");
                App.mainScreen.attachView(true, session.view);
                reportHeaders();
            }
        } catch (SecurityException se){ 
            App.mainScreen.showError(App.getText(267));
        }
         catch (Throwable t) {
             // Only fills an empty message, so the more detailed text from transferFile (with its
             // errcode) is kept; a null message, cancellation or end-of-stream is left alone.
             if (!cancelled && !(t instanceof EOFException) && "".equals(errorMessage)) {
                 errorMessage=t.toString();
             }
        } finally {
            if(App.downloading) App.downloading=false;
            App.mainScreen.updateView(true, session.view);
            // Errors are always shown outside batch mode; in batch mode only messages containing
            // ConnectionNotFoundException are shown.
            if (errorMessage != null && errorMessage.length()>0 &&
                (batchMode && errorMessage.indexOf("ConnectionNotFoundException") != -1 || !batchMode)
                ) {
                if(fullDownload){
                    session.finish(1);
                }
                else session.view.showReport(App.getTitle(17462), false, false, null, errorMessage);                
                App.mainScreen.showError(errorMessage);
            }
            else if (fullDownload) {
                // After a cancel the session is finished; a kept session without cancel ends
                // through finishJob(false) unless running in the background without autoStart.
                if (cancelled || App.keepSession) {                    
                    if ((!cancelled && App.keepSession) && 
                        (!App.background || (App.background && autoStart))
                        ) finishJob(false);
                    else if(cancelled) session.finish(1);
                }
                else { // no error message, but the job is not finished
                    // Reached when no error was recorded, nothing was cancelled and keepSession is
                    // off, so the user gets an informational message.
                    App.mainScreen.showInfo(null, App.getText(274), null, 0);
                    if (!App.background || (App.background && autoStart)) session.finish(1);
                }
            }
            // Runs on every exit path, so these resets happen after success, error and cancel
            // alike.
            App.afterTransfer();
            if (vibrateOnDone || vibrateOnItem) App.mainScreen.display.vibrate(500);
            if(fullDownload){ 
                contentRange="";targetPath="";
            }
            fullDownload=true;
            batchMode=false;
        }
    }

    /**
     * Returns true only when the read loop finished and step reached 15; every failure is caught
     * below and turned into errorMessage with the step number, so callers see false rather than an
     * exception in most cases.
     */
    private boolean transferFile() throws Exception {
        responseCode=-1;
        errorMessage="";
        session.startTime=0;
        step=0;
        resumeOffset=0;
        rangeEnd=-1;

        // Status updates are drawn only in the foreground or when autoStart is set; the same rule
        // guards every progress call below.
        if (!App.background || autoStart) session.showStatus(true, "", App.getText(21), "", "", 0, 0, true, null);
        
        step=1;
        try { 
            canResume=App.resumeMode && StringUtils.isFilePath(targetPath) && fileAccess.open((App.storageType==4?"":"file:///")+targetPath) && fileAccess.exists();
            
            session.startWait();
            connection=openConnection();
            // A null connection is silent after a cancel; otherwise it becomes an error carrying
            // the message openConnection stored.
            if (connection == null) {
                session.stopWait();                
                if (!cancelled) throw new Exception(App.getText(269)+" "+errorMessage);
                return false; // stop downloading
            }
            session.stopWait();
            step=2;
            // Check the target path
            if ((StringUtils.fileName(targetPath).length() <= 0) || !fileAccess.open((App.storageType == 4 ? "" : "file:///")+targetPath)) {
                throw new Exception(App.getText(270));
            }
            step=3;
            // Now, the targetPath is full, with filename
            boolean exists=fileAccess.exists();
            if(!cancelled){

            // Apply file-name rule
                step=4;
                // Tries base[1]ext, base[2]ext and so on, where base is targetPath minus the
                // extension text, closing and reopening each candidate until one does not exist or
                // the transfer is cancelled.
                if (!App.resumeMode && rangeEnd == -1 && exists && keepPrevName) {
                    String baseName=StringUtils.fileName(targetPath);
                    String extension=StringUtils.extension(baseName);
                    baseName=targetPath.substring(0, targetPath.length() - extension.length());
                    int suffix=1;                
                    StringBuffer sb=new StringBuffer(0);
                    while(true) {
                        try {
                            fileAccess.close();
                        } catch (Exception e) { // ignore
                            }
                        sb.setLength(0);
                        targetPath=sb.append(baseName).append('[').append(suffix).append(']').append(extension).toString();
                        sb.setLength(0);
                        if (!fileAccess.open(sb.append(App.storageType == 4 ? "" : "file:///").append(targetPath).toString())) {
                            throw new Exception(App.getText(270));
                        }
                        suffix++;
                        if(cancelled || !(exists=fileAccess.exists())) break;
                    }
                }
                // If target file with same name exists
                else if (!App.resumeMode && rangeEnd == -1 && exists) {
                    // Answering no stops the transfer and returns to the main screen through
                    // stopAndRetry.
                    if (App.mainScreen.confirm(App.getText(260), false) == 1) { // Remove existing confirm (1-yes)
                        try {
                            fileAccess.delete();
                            exists=false;
                        } catch (Exception e) {
                            throw new Exception(App.getText(271)+e.toString());
                        }
                    } else {
                        stopAndRetry(true);
                        return false;
                    }     
                }                
                step=5;
                // Creates the file only when it does not exist, so a resumed file keeps its bytes.
                if (!exists) {
                    try {
                        fileAccess.create();
                    } catch (Exception e) {
                        throw new Exception(App.getText(272)+e.toString());
                    }
                }
                
                // The history entry is written before any body bytes arrive, replacing an
                // identical older entry.
                String[] p=new String[4];
                p[0]=App.nonNull(itemName);
                p[1]=App.nonNull(url);
                p[2]=App.nonNull(referer);
                p[3]=App.nonNull(targetPath);
                addToHistory(p, true);
                step=6;
            
                // Check available free space
                long maxBytes;
                // Record storage holds the whole body in memory, so the limit is the smaller of
                // free heap minus 15000 and storage space minus 1024.
                if(App.storageType==4) {             
                    App.releaseMemory();
                    maxBytes=App.min(Runtime.getRuntime().freeMemory() - 15000, fileAccess.availableSize() - 1024);
                }else  maxBytes=fileAccess.availableSize()-1024;                                
                step=7;
                // Current file size, used as the resume offset for storage types 3 and 2 and as
                // the base for zero-filling.
                long length=fileAccess.fileSize();
                startTimer();
                // Prepare Range header
                if (!rangeRequested && App.resumeMode && (App.storageType==3 || App.storageType==2)) {
                    step=8;
                    resumeOffset=length;
                    connection.setRequestProperty("Range", "bytes="+resumeOffset+'-');
                    responseCode=connection.getResponseCode();
                }
                // Check if server supports download from offset
                String ranges=connection.getHeaderField("Accept-Ranges");
                if (ranges == null) ranges=connection.getHeaderField("Content-Range");
                // In resume mode a missing or "NONE" range header aborts, since continuing would
                // append a full body to existing bytes.
                if (ranges != null && !"NONE".equals(ranges.toUpperCase())) {
                    rangeSupported=true;
                } else {
                    rangeSupported=false;
                    if (App.resumeMode) throw new IOException(App.getText(273));                        
                }
                stopTimer();
                
                step=9;
                outputStream=fileAccess.openOutput(resumeOffset);
                // With a predefined range starting past the current file end, the gap is filled
                // with zero bytes and the output reopened at the offset; for example a 100-byte
                // file and offset 1000 get 900 zeros.
                if(rangeEnd!=-1 && resumeOffset>length && preallocate && (App.storageType==3 || App.storageType==2) ) {
                    for(int i=0;i<(resumeOffset-length);i++) outputStream.write(0);
                    outputStream.flush();
                    outputStream.close();
                    outputStream=fileAccess.openOutput(resumeOffset);
                }
                step=10;
                startTimer();
                // May be -1 when the server sends no length.
                long targetFileLength=connection.getLength();
                step=11;
                inputStream=connection.openInputStream();
                stopTimer();
                step=12;
                String msg=buildRangeMessage(maxBytes, targetFileLength, App.storageType!=4 && rangeSupported);                
                if (msg != null && App.mainScreen.confirm(msg, false) != 1) {
                    stopAndRetry(true);
                    return false;
                }
                // When resuming without a predefined range the server reports only the remainder,
                // so the offset is added back; 4000 remaining from offset 1000 gives 5000.
                if (App.resumeMode && rangeEnd == -1) targetFileLength+=resumeOffset;
                // Case of predefined Range (not all file)
                if (rangeEnd != -1) {
                    targetFileLength=rangeEnd - resumeOffset;
                    resumeOffset=0;
                }                
                // Statuses other than 200 and 206 are only shown; the transfer still goes on.
                if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL) App.mainScreen.showError("HTTP "+responseCode+": "+connection.getResponseMessage());
                // With a known total at or below the offset nothing is read, step stays at 12 and
                // the method returns false.
                if (resumeOffset == 0 || (targetFileLength >= 0 && resumeOffset < targetFileLength)) {
                    long t=System.currentTimeMillis();
                    session.startTime=t;
                    long position=resumeOffset;
                    if (!App.background || autoStart) session.updateProgress(true, 0, targetFileLength, position, 0, true, session.formatCounter(itemIndex, "/", itemCount, null, -1, null)); // start 0%
                    step=13;
                    byte[] buffer;
                    try {
                        // Unknown length on record storage: the buffer is sized from the memory
                        // limit minus another 15000.
                        if (App.storageType==4 && targetFileLength==-1) targetFileLength=maxBytes-15000;
                        // RMS storage keeps the whole file in memory
                        buffer=new byte[(int)((App.storageType==4)?targetFileLength:(bufferKb<<10))];
                    }catch (Exception ee) {
                        throw new Exception(ee.toString());
                    } 
                    catch (OutOfMemoryError oome) {
                        System.gc(); 
                        if(App.storageType==4)
                            throw new Exception(oome.toString());
                        else buffer=new byte[1024];
                    }
                    step=14;
                    session.startWait();
                    if(App.storageType==4){
                        int len;
                        // startTimer always returns true; it sits in the condition to restart the
                        // one-second progress task before every read. RMS reads land in the single
                        // buffer at offset position and are written once after the loop, so the whole
                        // file must fit in memory.
                        while(startTimer() && !cancelled && (len=inputStream.read(buffer, (int)position, (int)(targetFileLength - position)))!=-1 && position<targetFileLength) {
                            // Each read advances the offset in the shared buffer; the counters add
                            // 40 bytes per read on top of the data.
                            position+=len;
                            App.bytesReceived+=(len+40);
                            App.trafficTotal+=(len+40);
                            // Every read is followed by a 40 ms pause.
                            Thread.sleep(40);
                            if (!App.background || autoStart) session.updateProgress(false, t, targetFileLength, position, resumeOffset, false, session.formatCounter(itemIndex, "/", itemCount, null, -1, null));
                            if (cancelled) break;
                        }
                        stopTimer();
                        // The whole received body is written in one call after the loop.
                        fileAccess.write(buffer, 0, (int)position);
                    }
                    else {
                        int len;
                        // File storage writes each chunk as it arrives, so position always equals
                        // bytes written plus the starting offset.
                        while(startTimer() && !cancelled && (len=inputStream.read(buffer))!=-1) {
                            position+=len;
                            App.bytesReceived+=(len+40);
                            App.trafficTotal+=(len+40);
                            Thread.sleep(40);
                            
                            outputStream.write(buffer, 0, len);
                            // Only device model 12 flushes after every chunk; others flush once
                            // after the loop.
                            if(App.deviceModel==12)outputStream.flush();
                            if (!App.background || autoStart) session.updateProgress(false, t, targetFileLength, position, resumeOffset, false, session.formatCounter(itemIndex, "/", itemCount, null, -1, null));
                            if (cancelled) break;
                        }
                        stopTimer();
                        outputStream.flush();
                    }    
                    step=15;
                // Fixed amounts are added per completed file for request and response overhead.
                App.bytesSent+=160;
                App.bytesReceived+=400;
                App.trafficTotal+=560;
                    return true;
                }
                                                
            }
     
            } catch (Throwable t) { 
                // The message records the step where the failure happened, for example errcode=11
                // when opening the input stream failed.
                if (!stopping) errorMessage=new StringBuffer(32).append(t).append(" errcode=").append(step).toString(); 
            } 
            finally {
                // Runs on every path, including the early returns, so the timer, wait state and
                // streams never outlive the call.
                stopTimer();
                session.stopWait();
                releaseStreams();
                Ui.menuEnabled=true;
            }
            
            // Only a path that reached step 15 counts as success.
            return step==15;        
    }

    /**
     * Hands the streams and connection to a ProgressTask of kind 26 and clears the fields so
     * nothing reuses them; a null fileAccess is ignored, other close failures are rethrown with
     * explanatory text.
     */
    private void releaseStreams() throws Exception {
        stopTimer();
        ProgressTask t=new ProgressTask(26);
        t.objects.addElement(inputStream);
        t.objects.addElement(outputStream);
        t.objects.addElement(connection);
        App.runTask(t);
        inputStream=null;
        outputStream=null;
        connection=null;
        try {
            fileAccess.close();
        }catch(NullPointerException npe){
        } 
        catch (Exception e) {
            throw new Exception(new StringBuffer(App.getText(276)).append(e.toString()).append(App.getText(277)).toString());
        }
        App.releaseMemory();
    }

    /* Open connection, following redirects as needed */
    private HttpConnection openConnection() {
        HttpConnection connection=null;
        String contentDisposition=null;
        int count=0;
        String cookie=this.cookies;
        String requestReferer=referer;
        try {
            do {
                // The first pass keeps url; later passes move url to the resolved redirect target
                // and return the previous URL as the referer.
                requestReferer=resolveUrl(requestReferer, count);
                startTimer();
                String[] urlParts;
                if((urlParts=App.splitUrl(App.prepareUrl(url), 5))!=null)url = "http://" + urlParts[1];
                connection=(HttpConnection)Connector.open(url, Connector.READ_WRITE, App.useTimeouts);
                if (connection==null || App.connectBlocked) break;
                // create the Range header
                String range="";
                if (canResume) {
                    resumeOffset=fileAccess.fileSize();
                    range="bytes="+resumeOffset+'-';
                }
                int delim;
                // predefined range "from-to"
                if (contentRange != null && 
                    contentRange.length()>2 &&
                    (delim=contentRange.indexOf('-'))!=-1) {
                        resumeOffset=App.parseLong(contentRange.substring(0, delim), -1);
                        rangeEnd=App.parseLong(contentRange.substring(delim + 1), -1);
                        if(rangeEnd < 0 || resumeOffset < 0 || rangeEnd <= resumeOffset)
                            throw new ArrayIndexOutOfBoundsException("check Range");
                        range="bytes="+resumeOffset+'-'+(rangeEnd!=-1?String.valueOf(rangeEnd):"");
                }
                configureRequest(connection, cookie, requestReferer, range, urlParts);
                count++;
                if (cancelled) { App.closeConnection(connection); connection=null; break; }
                // The Set-Cookie value of each reply replaces the cookie sent with the next
                // request.
                cookie = readResponseHeaders(connection, false);
                if (cancelled) { App.closeConnection(connection); connection=null; break; }
                if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT || responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {                        
                    redirectUrl=connection.getHeaderField("Location");
                    redirectUrl=App.convertUrl(redirectUrl, false, true);
                    if(redirectUrl != null){
                        int x=redirectUrl.length();
                        App.bytesReceived+=x;
                        App.trafficTotal+=x;
                    }                    
                }else {
                    // Get file name from server response
                    contentDisposition=connection.getHeaderField("Content-Disposition");
                    // For storage types 3 and 2 in resume mode the connection is reopened without
                    // any headers except an optional User-Agent, so transferFile can add the Range
                    // itself.
                    if(!rangeRequested && App.resumeMode && (App.storageType==3 || App.storageType==2)) {
                        // reopen the connection for the ranged request
                        App.closeConnection(connection);
                        connection=(HttpConnection)Connector.open(url, Connector.READ_WRITE, App.useTimeouts);
                        int x=220+url.length();
                        App.bytesSent+=x;
                        App.trafficTotal+=x;
                        if(App.deviceModel!=0) {
                            connection.setRequestProperty("User-Agent", App.userAgent);
                            x=14+App.userAgent.length();
                            App.bytesSent+=x;
                            App.trafficTotal+=x;
                        }
                    }
                    break;
                }                
                // A redirect reply is closed; the loop continues while a Location was found and
                // fewer than five requests were made.
                App.closeConnection(connection);
                connection=null;
            } while (redirectUrl != null && count < 5);
        } catch (Exception e) {
            App.closeConnection(connection); connection=null;
            errorMessage=e.toString();
        }
    
        stopTimer();

        // The name comes from Content-Disposition when present, otherwise from the URL without its
        // query; if still empty it becomes the host, an underscore, the formatted date with spaces
        // replaced and ".ext".
        if (connection != null) {
            String fileName=extractFileName(contentDisposition, true);
            if(fileName.length()!=0 && useFileNameFromUrl) targetPath=App.baseDir+fileName;
            else if(useFileNameFromUrl) targetPath=App.baseDir+stripQuery(StringUtils.fileName(url));            
            targetPath=App.normalizePath(targetPath);
            if (StringUtils.fileName(targetPath) == null || StringUtils.fileName(targetPath).length()==0) targetPath=App.baseDir+connection.getHost()+'_'+StringUtils.safeName(App.formatDate(System.currentTimeMillis(), true)).replace(' ','_')+".ext";
        }        
        return connection;
    }

    /**
     * For `attachment; filename="a/b.zip"` the text after "filename=" loses its quotes to give
     * a/b.zip and lastSegment returns b.zip; an unquoted value runs to the end of the header, and
     * no "filename=" gives an empty name.
     */
    private static String extractFileName(String contentDisposition, boolean decoded) {
        String fileName="";
        if (contentDisposition != null) {
            int pos=contentDisposition.indexOf("filename=");
            if (pos != -1) fileName=contentDisposition.substring(pos + 9);
            if(App.startsWith(fileName, '"')) fileName=fileName.substring(1);
            pos=fileName.indexOf('"');
            if (pos != -1) fileName=fileName.substring(0, pos);            
        }
        if(fileName!=null && fileName.length()>1 && fileName.charAt(0)=='/') fileName=fileName.substring(1);
        return lastSegment(decoded?App.decodeName(fileName):fileName);
    }

    /**
     * Keeps only the part after the last forward or back slash and turns "." or ".." into an empty
     * name, so the result cannot point outside the base directory.
     */
    private static String lastSegment(String name) {
        if (name == null) return "";
        int i=Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (i != -1) name=name.substring(i + 1);
        if (".".equals(name) || "..".equals(name)) return "";
        return name;
    }

    /**
     * Sets the request headers and adds an estimated request size to the traffic counters: 220
     * bytes plus the URL plus each header added.
     */
    private void configureRequest(HttpConnection connection,
                                  String cookie,
                                  String referer,
                                  String range,
                                  String[] urlParts) throws IOException {
        // HEAD is used only for a null range, which reportHeaders passes; openConnection always
        // passes a string, so downloads use the default method.
        if (range == null && App.headRequests) {
            connection.setRequestMethod(HttpConnection.HEAD);
        }
        // Set keep-alive request property
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        // calc outgoing bytes for counters
        int len=220+url.length();
        if (cookie != null && cookie.length() > 0) {
            len+=10+cookie.length();
            connection.setRequestProperty("Cookie", cookie);
        }
        if (sendReferer && referer != null && referer.length() > 0) {
            len+=11+referer.length();
            connection.setRequestProperty("Referer", referer);
        }
        if (sendUserAgent) {
            if (App.userAgent == null || App.userAgent.length() == 0) {
                // An empty agent setting is filled with a built-in string and settingsChanged is
                // raised.
                App.userAgent="Opera/8.01 (J2ME/MIDP; Opera Mini/2.0.4509/1630; ru; U; ssr)"; 
                App.settingsChanged=true;
            }
            connection.setRequestProperty("User-Agent", App.userAgent);
            len+=14+App.userAgent.length();
        }
        // Add Range header to query
        rangeRequested=(range != null && range.length() > 0);        
        if (rangeRequested) { 
            connection.setRequestProperty("Range", range);
            len+=range.length();
        }
        // Are credentials set?        
        if(urlParts!=null){
            String login=new StringBuffer().append(App.nonNull(urlParts[3])).append(':').append(App.nonNull(urlParts[4])).toString();
            // Empty user and password give ":" of length 1, so the Authorization header is only
            // sent when some credential is present.
            if (login.length() > 1) {
                String logAndPass=new String(StringUtils.base64Encode(login.getBytes(), 0, login.length()));
                connection.setRequestProperty("Authorization", "Basic " + logAndPass);
                len+=19+logAndPass.length();
            }
        }
        App.bytesSent+=len;
        App.trafficTotal+=len;
    }

    /* Calculates file url for next redirection (absolute/relative) */
    private String resolveUrl(String source, int count) {
        if(source==null||source.length()==0) source=url;
        if (count > 0) {
            source=url;
            if (!isAbsoluteUrl(redirectUrl)) {
                redirectUrl=App.startsWith(redirectUrl, '/') ? baseUrl(url) + redirectUrl.substring(1) : App.parentUrl(source) + redirectUrl;
            }
            url=redirectUrl;
        }
        return source;
    }

    private static boolean isAbsoluteUrl(String url) {
        return (url != null && (url.startsWith("http://") || url.startsWith(App.convertUrl("http://", true, true))));
    }

    private static String baseUrl(String s) {
        int end=s.indexOf('/', isAbsoluteUrl(s)?7:0);
        return s.substring(0, (end != -1 ? end + 1 : s.length()));
    }

    /* Read server response, all headers in loop, put into logger */
    private String readResponseHeaders(HttpConnection connection, boolean detailed) throws IOException {
        String cookie=null;
        int wholeHeaderSize=0;
        responseCode=0;
        if (detailed) {
            try {
                if (headerLog == null) headerLog=new Vector(0);
                String headerKey=null;
                String headerField=null;
                int i=0;
                StringBuffer sb=new StringBuffer(0);
                headerLog.addElement("GET " + url);
                while ((headerKey=connection.getHeaderFieldKey(i)) != null && (headerField=connection.getHeaderField(i)) != null) {
                    headerLog.addElement(sb.append(headerKey).append(':').append(headerField).toString());
                    sb.setLength(0);
                    wholeHeaderSize+=headerKey.length() + headerField.length();
                    i++;
                }
                App.bytesReceived+=wholeHeaderSize;
                App.trafficTotal+=wholeHeaderSize;
            } catch (Exception e) {            
            }
        }
        try {
            responseCode=connection.getResponseCode();
            cookie=connection.getHeaderField("Set-Cookie");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) { 
        }
        
        String ranges=null;
        try {
            // Whether range supported: usually "Accept-Ranges" or "Content-Range"
            ranges=connection.getHeaderField("Accept-Ranges");
            if (ranges == null) ranges=connection.getHeaderField("Content-Range");
            if(detailed){
                // Detailed mode stores the range text between index 6 and the '/', so "bytes
                // 0-999/5000" becomes "0-999"; a missing header fails inside the try and leaves
                // contentRange as it was.
                contentRange=(ranges!=null && !ranges.startsWith("bytes=")) ? connection.getHeaderField("Content-Range") : ranges;
                contentRange=contentRange.substring(6,contentRange.indexOf('/'));
            }
        }catch(Exception e) { 
        }
        rangeSupported=(ranges!=null && !ranges.toUpperCase().equals("NONE"));
        return cookie;
    }

    /**
     * Repeats the redirect loop of openConnection without a Range (so HEAD when enabled), allowing
     * up to six requests, then builds a '\0'-separated list of label and value pairs followed by
     * the header log. On failure the thrown message carries the log, two '\0' separators and the
     * error text.
     */
    private void reportHeaders() throws Exception {
        errorMessage="";
        String requestReferer=referer;
        int stage=0;
        String contentDisposition=null;
        StringBuffer sb=new StringBuffer(0);
        try {
            String cookie=this.cookies;

            do {
                requestReferer=resolveUrl(requestReferer, stage);
                if (cancelled) return;
                startTimer();
                
                String[] urlParts;
                if((urlParts=App.splitUrl(App.prepareUrl(url), 5))!=null)url = "http://" + urlParts[1];
                connection=(HttpConnection)Connector.open(url, Connector.READ_WRITE, App.useTimeouts);
                if (connection == null) {
                    throw new Exception();
                }
                if (cancelled) return;
                configureRequest(connection, cookie, requestReferer, null, urlParts);
                stage++;
                if (cancelled) return;
                cookie=readResponseHeaders(connection, true);
                stopTimer();
                if (cancelled) return;
                
                if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT || responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
                    redirectUrl=connection.getHeaderField("Location");
                    if(redirectUrl != null){                    
                        redirectUrl=isAbsoluteUrl(redirectUrl)?redirectUrl:App.convertUrl(redirectUrl, false, true);
                    }
                    if(redirectUrl != null){                    
                        int x=redirectUrl.length();
                        App.bytesReceived+=x;
                        App.trafficTotal+=x;
                    }                    
                    App.closeConnection(connection);
                    connection=null;
                    // Marks the end of one redirect's headers in the log.
                    if (headerLog != null) headerLog.addElement("\ufffd");
                } else {
                    // Get file name
                    contentDisposition=connection.getHeaderField("Content-Disposition");
                    break;
                }                
            } while (redirectUrl != null && stage <= 5);
            
            String fileName=extractFileName(contentDisposition, true);
            if (cancelled) return;
            long length=connection.getLength();
            // Without a Content-Length the body stream is opened and its available byte count is
            // shown instead.
            if (length == -1) {
                inputStream = connection.openInputStream();
                length=inputStream.available();
            }
            sb.append(App.getText(280)).append('\0').append(url).append('\0');            
            if(fileName.length()>0) sb.append(App.getText(375)).append('\0').append(fileName).append('\0');
            sb.append(App.getText(281)).append('\0').append(App.formatDate(connection.getDate(), true)).append('\0').
            append(App.getText(282)).append('\0').append(App.formatDate(connection.getLastModified(), true)).append('\0').
            append(App.getText(283)).append('\0').append(connection.getResponseMessage()).append('\0').
            append(App.getText(284)).append('\0').append(connection.getResponseCode()).append('\0').  
            append(App.getText(285)).append('\0').append(length).append('\0').
            append(App.getText(286)).append('\0').append(App.getText(rangeSupported?11:12)).append('\0').append('\001').append('\0');            
            sb.append(buildHeaderLog());
            if(useFileNameFromUrl) targetPath=App.baseDir+(fileName.length()!=0 ? fileName : stripQuery(StringUtils.fileName(App.normalizePath(url))));
        } catch (Throwable t) {
            throw new Exception(new StringBuffer().append(buildHeaderLog()).append('\0').append('\0').append(t.toString()).toString());
        } 
        finally {            
            // Always resets the view, drops the log and releases the connection; the report is
            // shown unless cancelled.
            session.view.mode = 0;
            headerLog=null;
            releaseStreams();
            App.mainScreen.updateView(false, session.view);
            // Push statistics data into listener
            if (!cancelled) session.view.showReport(App.getTitle(17462), false, false, null, sb.toString());
        }
    }

    /**
     * Each log line is followed by '\0', so an absent or empty log yields an empty string.
     */
    private String buildHeaderLog() {
        StringBuffer sb=new StringBuffer(0);
        int size; 
        if (headerLog != null && (size=headerLog.size()) > 0) { 
            for (int i=0; i < size; i++) {
                sb.append(headerLog.elementAt(i)).append('\0');
            }
        }
        return sb.toString();
    }
    
    private static String getBaseDir() {
        return App.baseDir;
    }


    /**
     * Creates the needed vector on demand; the queue title includes its size and only the queue
     * gets the start and enqueue commands. A focus index outside the list is ignored.
     */
    public final void showList(boolean history, int focusAtIndex) {
        if (!history && pendingItems == null) pendingItems=new Vector(0);
        if (history && historyItems == null) historyItems=new Vector(0);
        List list=new List(history ? App.getText(289) : new StringBuffer().append(App.getText(481)).append(pendingItems.size()).toString(), List.IMPLICIT);
        list.setSelectCommand(App.mainScreen.selectCommand);
        list.addCommand(App.mainScreen.deleteCommand);
        list.addCommand(detailsCommand);
        list.addCommand(App.mainScreen.backCommand);
        if (!history) {
            list.addCommand(Ui.startQueueCommand);
            list.addCommand(Ui.enqueueCommand);
        }
        list.addCommand(App.clearCommand);
        list.setCommandListener(this);
        Vector v=history ? historyItems : pendingItems;
        int size=v.size();
        for (int i=0; i < size; i++) {
            list.append(((String[])v.elementAt(i))[0], null);
        }
        if (focusAtIndex != -1 && focusAtIndex < list.size()) {
            list.setSelectedIndex(focusAtIndex, true);
        }
        this.showingHistory=history;
        App.show(list);
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == App.mainScreen.selectCommand) {
            if (d instanceof List) {
                // Copies the selected entry into the instance fields so a following download uses
                // its URL, referer and path.
                int i=((List)d).getSelectedIndex();
                if (i != -1) {
                    Vector v=showingHistory ? historyItems : pendingItems;
                    this.itemName=((String[])v.elementAt(i))[0];
                    this.url=((String[])v.elementAt(i))[1];
                    this.referer=((String[])v.elementAt(i))[2];
                    this.targetPath=((String[])v.elementAt(i))[3];
                    App.mainScreen.showScreen(17458);
                }
            }
        } else if (cmd == detailsCommand) {
            if (d instanceof List) {
                int i=((List)d).getSelectedIndex();
                if (i != -1) { 
                    Vector v=showingHistory ? historyItems : pendingItems;
                    App.mainScreen.showText(App.getText(280), new StringBuffer().
                        append(((String[])v.elementAt(i))[0]).append(App.getText(290)).
                        append(((String[])v.elementAt(i))[3]).toString(), true, d);
                }
            }
        } else if (cmd == Ui.startQueueCommand) {
            // Starting the queue is ignored while it is empty.
            if (d instanceof List && !pendingItems.isEmpty()) App.runAction(23);
        } else if (cmd == Ui.enqueueCommand) {
            if (d instanceof List) App.runAction(24);            
        } else if (cmd == App.mainScreen.deleteCommand || cmd == App.clearCommand) {
            if (d instanceof List) {                
                List list=(List)d;
                if(list.size()!=0){
                int index=list.getSelectedIndex();
                if (index != -1) {
                    Vector v=showingHistory ? historyItems : pendingItems;
                    try {
                        if (cmd == App.clearCommand)
                            v.removeAllElements();
                        else
                            v.removeElementAt(index);
                        App.listsChanged=true;
                    } catch (ArrayIndexOutOfBoundsException e) {
                    }
                    // After removing entry i the list is rebuilt focused on i-1; removing the
                    // first entry passes -1, which sets no focus, and an empty list returns to the
                    // main screen.
                    if (!v.isEmpty()) showList(showingHistory, index -1);
                    else {
                        App.mainScreen.showScreen(17458);
                    }
                }
                }
            }
        } else if (cmd == App.mainScreen.backCommand) { 
            App.show(App.mainScreen);
        }
    }

    /**
     * Marks the job as cancelled and stopping so transferFile keeps no error, tears down streams,
     * and with retry brings the application to the foreground and reopens the main screen.
     */
    public final void stopAndRetry(boolean retry) {
        App.mainScreen.activeView.mode=0;
        cancelled=true;
        stopping=true;
        try {
            releaseStreams();
        } catch (Exception re) { }
        session.stopWait();
        App.mainScreen.updateView(false, session.view);
        if (retry) { 
            App.background=false;
            finishJob(true);
        }      
    }

    /**
     * Only raises the cancel flag and leaves background mode; cleanup happens in the worker.
     */
    public final void stopJob() {
    cancelled=true;        
    App.background=false;
     }

    /**
     * Clears autoStart; without autokill the session view is closed, otherwise the active view
     * opens the main screen.
     */
    public final void finishJob(boolean autokill) {
        autoStart=false;
        App.mainScreen.activeView.mode=0;
        if (!autokill) {
            session.view.close(false);
        }
        else App.mainScreen.activeView.open(17458);
    }    
    
    /**
     * Falls back to referer when the selected item's name is blank, and returns null with no
     * selection.
     */
    public final String getCurrentFileName() {
        if (App.mainScreen.activeView.selected != null) {
            String fileName=App.nameFromPath(App.mainScreen.activeView.selected.getPath(), false);
            if(App.isBlank(fileName)) return referer;
            return fileName;
        }
        return null;
    }

    /**
     * Drops everything from the first '?', so "f.zip?x=1" becomes "f.zip".
     */
    private static String stripQuery(String urlAsFilename) {
        int i=urlAsFilename.indexOf('?');
        if (i != -1) {
            return urlAsFilename.substring(0, i);
        } else {
            return urlAsFilename;
        }
    }
    
    /**
     * Always builds a new Timer because stopTimer cancels the old one and a cancelled
     * java.util.Timer cannot schedule again; the refresh task runs at once and then every second.
     * Always returns true so it can sit inside loop conditions.
     */
    private boolean startTimer() {
        stopTimer();
        ProgressTask refreshTimerTask = new ProgressTask(20);
        timerStart = refreshTimerTask.startTime = System.currentTimeMillis();
        if (timer == null) timer = new Timer();        
        timer.scheduleAtFixedRate(refreshTimerTask, 0, 1000);
        return true;
    }
    
    public final void stopTimer() {
        timerStart = -1;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    
    /**
     * An identical entry is removed only when overwriteExisting is true, then the new one is
     * appended; past 30 entries the oldest is dropped.
     */
    private static void addToHistory(String[] entry, boolean overwriteExisting) {
        if (historyItems == null) {
            historyItems=new Vector(1);
        }
        int i=indexOfItem(historyItems, entry);
        if (i != -1 && overwriteExisting) 
            historyItems.removeElementAt(i);
        historyItems.addElement(entry);
        if (historyItems.size() > 30) 
            historyItems.removeElementAt(0);
        App.listsChanged = true;
    }
    
    /**
     * Takes the path set in the save dialog and clears it so it is used once; an empty one gives
     * baseDir plus the URL's file name without its query.
     */
    public static String resolveSavePath(String currentUrl) {
        String path=App.saveDialog.path; // from dialog
        App.saveDialog.path="";
        String defaultPath=new StringBuffer().append(getBaseDir()).
                append(stripQuery(StringUtils.fileName(currentUrl))).toString();
        if(path==null||path.length()==0) return defaultPath;
        else return path;
    }
    
    public final void enqueue(String itemUrl, String cookies, String itemReferer, String fileName, boolean addToQueue) {
        if(session==null||session.view==null||!App.isViewActive(session.view, false)){
            session=new DownloadSession(App.mainScreen.activeView);
            
            session.attached=false;
        }
        
        session.view.mode = 0;
        App.mainScreen.updateView(false, session.view);
        
        itemUrl=App.nonNull(itemUrl);
        if(itemUrl.length()<1 || "http://".equals(itemUrl)) return;
        
        String[] p=new String[4];
        p[0]=p[1]=itemName=url=itemUrl;
        p[2]=referer=App.nonNull(itemReferer);
        p[3]=targetPath=App.normalizePath(App.nonNull(fileName));
        this.cookies=App.nonNull(cookies);
        if(addToQueue) {
            if (pendingItems == null) {
                pendingItems=new Vector(1);
            }
            if(indexOfItem(pendingItems, p)==-1) {
                pendingItems.addElement(p);
                App.mainScreen.showInfo("info",(new StringBuffer().append(App.getText(0)).append(" [").append(pendingItems.size()).append("]").toString()), App.getText(482), 400);
            }            
            App.listsChanged = true;
            targetPath="";
            contentRange="";
        }         
    }
    
    /**
     * Searches from the end and matches only when all four fields are equal, returning -1 for a
     * null or empty vector.
     */
    private static int indexOfItem(Vector v, String[] p) {
        if (v == null || v.isEmpty()) return -1;
        int size=v.size();
        while (--size >= 0) {
            String[] q=(String[])v.elementAt(size);
            if (q != null && q[0].equals(p[0]) && q[1].equals(p[1]) && q[2].equals(p[2]) && q[3].equals(p[3])) return size;
        }
        return -1;
    }
}
