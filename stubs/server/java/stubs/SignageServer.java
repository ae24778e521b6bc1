/*
 * Stand-in for the signage server the app talks to, which can't be had here: serves the files of
 * a folder (with Range, as media downloads resume) and stores what is uploaded to it (the app's
 * multipart log uploads, sent chunked) under uploads/, answering {"code":0,"msg":"ok"}.
 */
package stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class SignageServer extends NanoHTTPD {
    private final File root;

    public SignageServer(int port, File root) throws IOException {
        super("127.0.0.1", port);
        this.root = root;
        new File(root, "uploads").mkdirs();
        start(SOCKET_READ_TIMEOUT, false);
    }

    public String address() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            return session.getMethod() == Method.POST ? upload(session) : download(session);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }

    private Response download(IHTTPSession session) throws IOException {
        File file = new File(root, session.getUri());
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
        }
        long from = 0;
        String range = session.getHeaders().get("range");
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        InputStream in = new FileInputStream(file);
        in.skip(from);
        Response response = newFixedLengthResponse(from > 0 ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                "application/octet-stream", in, file.length() - from);
        if (from > 0) {
            response.addHeader("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
        }
        return response;
    }

    /** Keeps the file part of a multipart POST as uploads/<path with '_' for '/'>-<file name>. */
    private Response upload(IHTTPSession session) throws IOException {
        Map<String, String> headers = session.getHeaders();
        byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding"))
                ? readChunked(session.getInputStream())
                : session.getInputStream().readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + headers.get("content-type").replaceFirst(".*boundary=", "");
        int name = text.indexOf("filename=\"") + 10;
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        String fileName = session.getUri().substring(1).replace('/', '_') + "-" + text.substring(name, text.indexOf('"', name));
        Files.write(new File(root, "uploads/" + fileName).toPath(), text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"code\":0,\"msg\":\"ok\"}");
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16);
            if (size == 0) {
                readLine(in);
                return out.toByteArray();
            }
            out.write(in.readNBytes(size));
            readLine(in);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
