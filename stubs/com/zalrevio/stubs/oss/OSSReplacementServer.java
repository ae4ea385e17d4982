/*
 * Small replacement for the Aliyun OSS service and its federation token URL, which can't be had
 * here: an HTTP/1.1 server on 127.0.0.1 that keeps objects in memory and answers what the OSS SDK
 * sends to a path-style endpoint (PUT, GET with Range, HEAD, multipart upload) and, under
 * AUTH_PATH, a fresh STS token as JSON. Signatures are not checked.
 * It speaks HTTP over a plain socket because the SDK matches response header names in their exact
 * or lower case, which the JDK's com.sun.net.httpserver rewrites (Content-type).
 */
package com.zalrevio.stubs.oss;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OSSReplacementServer {
    public static final String AUTH_PATH = "/sts-token";

    private static final class StoredObject {
        final byte[] data;
        final String eTag;
        final Date lastModified = new Date();

        StoredObject(byte[] data) {
            this.data = data;
            this.eTag = "\"" + md5Hex(data) + "\"";
        }
    }

    private static final class Request {
        String method;
        String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];
    }

    /** Header names go out as they are written here. */
    private static final class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
            headers.put("x-oss-request-id", UUID.randomUUID().toString());
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    /** uploadId to its parts by number */
    private final Map<String, TreeMap<Integer, StoredObject>> uploads = new ConcurrentHashMap<>();
    private final ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Starts on the given port of 127.0.0.1; 0 lets the system choose one. */
    public OSSReplacementServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    executor.execute(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public OSSReplacementServer() throws IOException {
        this(0);
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public String getAuthUrl() {
        return getEndpoint() + AUTH_PATH;
    }

    /** The stored bytes of bucket/key, or null. */
    public byte[] getObject(String bucket, String key) {
        StoredObject object = objects.get(bucket + "/" + key);
        return object == null ? null : object.data;
    }

    public void stop() throws IOException {
        serverSocket.close();
        executor.shutdownNow();
    }

    /** One request a connection, then the connection closes. */
    private void serve(Socket socket) {
        try (Socket closing = socket) {
            Request request = read(new BufferedInputStream(socket.getInputStream()));
            Response response;
            try {
                response = handle(request);
            } catch (RuntimeException e) {
                response = error(500, "InternalError", String.valueOf(e));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + (response.status < 300 ? " OK" : " Error") + "\r\n");
            response.headers.putIfAbsent("Content-Length", String.valueOf(response.body.length));
            response.headers.put("Connection", "close");
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(request.method)) {
                out.write(response.body);
            }
            out.flush();
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static Request read(InputStream in) throws IOException {
        Request request = new Request();
        String[] requestLine = readLine(in).split(" ");
        request.method = requestLine[0];
        URI target = URI.create(requestLine[1]);
        request.path = target.getPath();
        if (target.getRawQuery() != null) {
            for (String pair : target.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                request.query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            request.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        // Only a body with a Content-Length is read; a chunked body, which an HTTP/1.1 server must
        // accept, is left unread and the request body stays empty.
        String length = request.headers.get("Content-Length");
        if (length != null) {
            request.body = in.readNBytes(Integer.parseInt(length));
        }
        return request;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private Response handle(Request request) {
        String method = request.method;
        if (AUTH_PATH.equals(request.path)) {
            return new Response(200, "application/json", tokenJson());
        }
        // path-style: /bucket/key
        String name = request.path.substring(1);
        int slash = name.indexOf('/');
        String bucket = slash < 0 ? name : name.substring(0, slash);
        String key = slash < 0 ? "" : name.substring(slash + 1);
        String uploadId = request.query.get("uploadId");

        if ("POST".equals(method) && request.query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            uploads.put(id, new TreeMap<>());
            return new Response(200, "application/xml", xml("InitiateMultipartUploadResult",
                    "<Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><UploadId>" + id + "</UploadId>"));
        }
        if (uploadId != null) {
            TreeMap<Integer, StoredObject> parts = "POST".equals(method) ? uploads.remove(uploadId) : uploads.get(uploadId);
            if (parts == null) {
                return error(404, "NoSuchUpload", "The specified upload does not exist.");
            }
            synchronized (parts) {
                return handleUpload(request, bucket, key, uploadId, parts);
            }
        }
        // Any bucket name is accepted without the bucket having been created, where real OSS
        // answers NoSuchBucket; a DELETE of an object gets 405 here, though OSS supports it.
        switch (method) {
            case "PUT":
                StoredObject object = new StoredObject(request.body);
                objects.put(bucket + "/" + key, object);
                return new Response(200, null, new byte[0]).header("ETag", object.eTag);
            case "GET":
            case "HEAD":
                StoredObject stored = objects.get(bucket + "/" + key);
                if (stored == null) {
                    return error(404, "NoSuchKey", "The specified key does not exist.");
                }
                return getObject(request, stored);
            default:
                return error(405, "MethodNotAllowed", method + " is not supported.");
        }
    }

    /** A part (PUT), the parts so far (GET), or the joined object (POST). */
    private Response handleUpload(Request request, String bucket, String key, String uploadId,
                                  TreeMap<Integer, StoredObject> parts) {
        switch (request.method) {
            case "PUT":
                StoredObject part = new StoredObject(request.body);
                // Part numbers and sizes are not checked here, unlike OSS, which takes numbers
                // from 1 to 10000 only and, on completing, rejects any part but the last that is
                // under 100 KB.
                parts.put(Integer.parseInt(request.query.get("partNumber")), part);
                return new Response(200, null, new byte[0]).header("ETag", part.eTag);
            case "GET":
                StringBuilder body = new StringBuilder("<Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><UploadId>"
                        + uploadId + "</UploadId><IsTruncated>false</IsTruncated>");
                for (Map.Entry<Integer, StoredObject> entry : parts.entrySet()) {
                    body.append("<Part><PartNumber>").append(entry.getKey()).append("</PartNumber><LastModified>")
                            .append(format("yyyy-MM-dd'T'HH:mm:ss'Z'", entry.getValue().lastModified))
                            .append("</LastModified><ETag>").append(entry.getValue().eTag).append("</ETag><Size>")
                            .append(entry.getValue().data.length).append("</Size></Part>");
                }
                return new Response(200, "application/xml", xml("ListPartsResult", body.toString()));
            case "POST":
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                // The request body, the list of parts and ETags that OSS checks on completion, is
                // ignored here: every uploaded part is joined in part-number order.
                for (StoredObject each : parts.values()) {
                    joined.writeBytes(each.data);
                }
                StoredObject object = new StoredObject(joined.toByteArray());
                objects.put(bucket + "/" + key, object);
                return new Response(200, "application/xml", xml("CompleteMultipartUploadResult",
                        "<Location>" + getEndpoint() + request.path + "</Location><Bucket>" + bucket + "</Bucket><Key>"
                                + key + "</Key><ETag>" + object.eTag + "</ETag>"));
            // A DELETE, which aborts the upload on OSS, gets 405 here and the upload stays open.
            default:
                return error(405, "MethodNotAllowed", request.method + " is not supported.");
        }
    }

    /** The object, or the inclusive byte range bytes=a-b or bytes=a- of it; HEAD gives only the headers. */
    private static Response getObject(Request request, StoredObject object) {
        int size = object.data.length;
        int from = 0;
        int to = size - 1;
        String range = request.headers.get("Range");
        boolean ranged = range != null && range.startsWith("bytes=") && "GET".equals(request.method);
        if (ranged) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            // A suffix range such as bytes=-500, which OSS serves as the last 500 bytes, fails to
            // parse here, so the request gets a 500.
            from = Integer.parseInt(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                to = Math.min(to, Integer.parseInt(bounds[1].trim()));
            }
            if (from > to) {
                return error(416, "InvalidRange", "The requested range is not valid.");
            }
        }
        byte[] body = new byte[to - from + 1];
        System.arraycopy(object.data, from, body, 0, body.length);
        Response response = new Response(ranged ? 206 : 200, "application/octet-stream", body)
                .header("ETag", object.eTag)
                .header("Last-Modified", format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", object.lastModified))
                .header("Accept-Ranges", "bytes");
        return ranged ? response.header("Content-Range", "bytes " + from + "-" + to + "/" + size) : response;
    }

    private static byte[] tokenJson() {
        String json = "{\"AccessKeyId\":\"STS." + UUID.randomUUID() + "\",\"AccessKeySecret\":\"" + UUID.randomUUID()
                + "\",\"SecurityToken\":\"" + UUID.randomUUID() + "\",\"Expiration\":\""
                + format("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date(System.currentTimeMillis() + 3600_000L)) + "\"}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] xml(String root, String content) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">" + content + "</" + root + ">")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static Response error(int status, String code, String message) {
        return new Response(status, "application/xml", xml("Error", "<Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId>"));
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
