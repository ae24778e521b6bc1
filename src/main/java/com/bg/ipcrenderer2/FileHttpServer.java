/*
 * Serves files over HTTP with NanoHTTPD from a root directory set through setDirRoot. serve sends
 * an empty or "/" URI to a fixed greeting page and every other URI to responseFile. responseFile
 * answers any ".." segment with a 404, appends the URI to the root, and streams the file with a
 * MIME type from getMimeType. CreateFileServer starts an instance on the first port in a range
 * that binds.
 */
package com.bg.ipcrenderer2;

import android.text.TextUtils;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class FileHttpServer extends NanoHTTPD {
    private static final String REQUEST_ROOT = "/";

    /**
     * Mirrors the port given to the NanoHTTPD constructor so getPort can report it; the
     * no-argument constructor uses 8080.
     */
    int port = 0;
    /**
     * Should be set before requests arrive; while it is empty, the URI itself is used as the file
     * path.
     */
    String dirRoot = "";

    public final static String TAG = FileHttpServer.class.getSimpleName();

    private static Logger log4android = Logger.getLogger(FileHttpServer.class);

    public FileHttpServer() {
        super(8080);
        this.port = 8080;
    }

    public FileHttpServer(int port) {
        super(port);

        this.port = port;
    }

    public FileHttpServer(String hostname, int port) {
        super(hostname, port);

        this.port = port;
    }

    public void setDirRoot(String root) {
        this.dirRoot = root;
    }

    public String getDirRoot() {
        return this.dirRoot;
    }

    public int getPort() {
        return this.port;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String client = session.getRemoteHostName();
        String client_ip = session.getRemoteIpAddress();
        Log.i(TAG, "client:" + client + client_ip);

        Response res;
        // An empty URI is treated the same as "/".
        if (REQUEST_ROOT.equals(session.getUri()) || session.getUri().equals("")) {
            res = responseRootPage(session);
        } else {
            res = responseFile(session);
        }
        return res;
    }

    public Response responseRootPage(IHTTPSession session) {
        StringBuilder builder = new StringBuilder();
        builder.append("<!DOCTYPER html>");
        builder.append("<html><body>");

        builder.append("<div>");
        builder.append("Hello,RKTV!");
        builder.append("</div>");

        builder.append("</body></html>\n");
        return newFixedLengthResponse(String.valueOf(builder));
    }

    /**
     * Builds the path by plain concatenation, so dirRoot should not end in a separator: with
     * dirRoot "/sdcard/www" and URI "/js/app.js" the file is "/sdcard/www/js/app.js". The response
     * length is taken from available() on the newly opened stream. A missing or unreadable file
     * falls through to a 404.
     */
    public Response responseFile(IHTTPSession session) {
        try {
            String uri = session.getUri();
            Log.d(TAG, "responseFile:" + uri);

            // refuse paths that climb out of dirRoot
            for (String segment : uri.split("/")) {
                if (segment.equals("..")) {
                    return response404(session, uri);
                }
            }

            String absPath = dirRoot + uri;
            String mimeType = getMimeType(absPath);
            FileInputStream fis = new FileInputStream(absPath);
            Response response = newFixedLengthResponse(Response.Status.OK, mimeType, fis, fis.available());
            return response;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response404(session, session.getUri());
    }

    public Response response404(IHTTPSession session, String uri) {
        StringBuilder builder = new StringBuilder();
        // The URI is HTML-encoded so that it appears as plain text in the page.
        builder.append("Sorry,Can't Found " + TextUtils.htmlEncode(uri) + " !");

        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_HTML, "<!DOCTYPE html><html><body>" + builder + "</body></html>\n");
    }

    /**
     * Asks URLConnection first and falls back on the extension only when that returns null or an
     * empty string. The extension is everything after the last dot in the whole path, so
     * "/v1.2/readme" yields "2/readme" and therefore application/octet-stream.
     */
    public static String getMimeType(String absPath) {
        String mime_type = URLConnection.guessContentTypeFromName(absPath);
        if (mime_type == null || mime_type.equals("")) {
            int index = absPath.lastIndexOf('.');
            if (index < 0) {
                mime_type = "application/octet-stream";
            } else {
                String ext = absPath.substring(index + 1, absPath.length());

                if (ext.equals("html")) {
                    mime_type = "text/html";
                } else if (ext.equals("js")) {
                    mime_type = "text/javascript";
                } else if (ext.equals("wasm")) {
                    mime_type = "application/wasm";
                } else {
                    mime_type = "application/octet-stream";
                }
            }
        }

        return mime_type;
    }

    /**
     * Tries startPort, startPort+1 and so on for retryCnt attempts, for example 8080, 8081 and
     * 8082 when retryCnt is 3, and returns the first server that starts. Returns null when every
     * attempt throws or when retryCnt is 0 or less.
     */
    public static FileHttpServer CreateFileServer(String ipAddrStr, int startPort, int retryCnt) {
        FileHttpServer mInst = null;

        int startCheckPort = startPort;
        int maxRetryCnt = retryCnt;

        // try successive ports until one can be bound
        for (int i = 0; i < maxRetryCnt; i++) {
            int port = startCheckPort + i;

            mInst = new FileHttpServer(ipAddrStr, port);
            try {
                mInst.start();
                Log.d(TAG, "CreateFileServer ok on: " + port);
                log4android.info("loopStartFileServer ok on: " + port);
                break;
            } catch (Exception e) {
                // Cleared so that a failure on the last port returns null rather than an instance
                // that never started.
                mInst = null;
                e.printStackTrace();
                Log.e(TAG, "CreateFileServer exception: " + e.getMessage());
                log4android.error("CreateFileServer exception:" + e.getMessage());
            }
        }

        return mInst;
    }
}
