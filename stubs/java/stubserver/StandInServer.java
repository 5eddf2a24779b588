// Stand-in for the app's server (which can't be had), for the start and the tests: a small HTTP server on
// 127.0.0.1 (free port) that serves page bundles and files from folders and answers the app's API paths
// (WithTokenApi, CommonApi downloads) from what it holds: the music files in its files folder, the videos
// created and uploaded to it, the like/favourite state, the images sent to it. It keeps every request.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Every request is recorded first; handle then checks the one-shot failures set by failNext, and
 * then routes on method and path to file serving or an API branch. Any exception becomes a 500
 * whose body is the exception text. Video records carry the upload flow: create issues an id and
 * an auth, a PUT to the returned address stores the file only with that auth, refresh replaces the
 * auth, uploadcomplete marks the video done, and GetPlayInfo derives its status from those fields.
 * Call start before clients send requests and stop to free the port; the public collections are
 * shared with the handler threads.
 */
public class StandInServer {
    /** One request as it arrived. */
    public static class Request {
        /**
         * query is the raw, still percent-encoded query string, or null when the URI has none.
         */
        public final String method, path, query;
        /**
         * A copy of the exchange's headers; look names up with header(), which ignores case.
         */
        public final Map<String, List<String>> headers;
        /**
         * The whole body, read before any answer is sent; empty when none was sent.
         */
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /**
         * Returns the first value of the first header whose name matches ignoring case, or null; a
         * null key is skipped rather than dereferenced.
         */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue().get(0);
            }
            return null;
        }

        /**
         * Used for the JSON body of /app/video/create.
         */
        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A video record made by /app/video/create. */
    public static class Video {
        /**
         * Fixed at create; a field missing from the JSON becomes "" through str.
         */
        public final String videoId, title, fileName, description;
        /**
         * Replaced by refreshVideoUploadAuth and read by the upload PUT on other handler threads,
         * hence volatile.
         */
        public volatile String uploadAuth;
        /**
         * file stays null until an authorized PUT stores the upload, and complete is set by
         * uploadcomplete; together they decide the status playInfo reports.
         */
        public volatile File file;
        public volatile boolean complete;

        Video(String videoId, String title, String fileName, String description) {
            this.videoId = videoId;
            this.title = title;
            this.fileName = fileName;
            this.description = description;
        }
    }

    /**
     * Holds every request in arrival order, including 404s and injected failures; lock it while
     * iterating, as received does.
     */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by the 32-hex-digit id that create makes from a UUID without dashes.
     */
    public final Map<String, Video> videos = new ConcurrentHashMap<>();
    /** Images stored by /app/oss/upload/image, in order. */
    public final List<File> images = Collections.synchronizedList(new ArrayList<>());
    /**
     * Ids whose like or favourite is currently on; each request flips membership through toggle.
     */
    public final Set<String> liked = Collections.synchronizedSet(new HashSet<>());
    public final Set<String> favorites = Collections.synchronizedSet(new HashSet<>());

    private final File pages, files;
    /**
     * Maps a path prefix to the status its next matching request gets; each entry is removed on
     * first use, and a second failNext for the same prefix replaces the first.
     */
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    /** Pages from the project's stubs/pages, files in a new temp folder. */
    public StandInServer() throws IOException {
        // A relative path, so it resolves against the working directory.
        this(new File("stubs/pages"));
    }

    public StandInServer(File pages) throws IOException {
        // A new temp folder per server, so each server starts with an empty music list.
        this(pages, Files.createTempDirectory("stand-in-files").toFile());
    }

    /** @param pages holds dist/app/<page>; @param files holds what /files/ serves (music/ is the music list) */
    public StandInServer(File pages, File files) throws IOException {
        this.pages = pages;
        this.files = files;
        // Created up front so callers can drop tracks into musicDir() before requests arrive.
        musicDir().mkdirs();
        // Port 0 lets the system pick a free port, bound already here, so url() works even before
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Daemon threads keep a server that was never stopped from holding the JVM open; the
        // cached pool serves concurrent requests.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        // A single context for every path; handle does all routing.
        server.createContext("/", this::handle);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        // Ends with a slash, so paths are appended without one, e.g. url() + "files/music/a.mp3".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public File filesDir() {
        return files;
    }

    public File musicDir() {
        return new File(files, "music");
    }

    /** The next request whose path starts with pathPrefix is answered with httpStatus and no body. */
    public void failNext(String pathPrefix, int httpStatus) {
        failures.put(pathPrefix, httpStatus);
    }

    /** The requests received on a path starting with pathPrefix. */
    public List<Request> received(String pathPrefix) {
        List<Request> list = new ArrayList<>();
        // A synchronized list must be locked while iterated, since handler threads may add to it
        // meanwhile.
        synchronized (requests) {
            for (Request r : requests) if (r.path.startsWith(pathPrefix)) list.add(r);
        }
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        // Headers are copied and the body read in full so the record stays usable after the
        // exchange closes.
        Request req = new Request(method, path, query, new LinkedHashMap<>(ex.getRequestHeaders()),
                ex.getRequestBody().readAllBytes());
        // Recorded before the failure check, so received() also lists requests that got an
        // injected failure.
        requests.add(req);
        try {
            for (Map.Entry<String, Integer> f : failures.entrySet()) {
                // Acting only when remove returns non-null makes each failure fire once, even when
                // two requests race for it.
                if (path.startsWith(f.getKey()) && failures.remove(f.getKey()) != null) {
                    send(ex, f.getValue(), new byte[0], "text/plain");
                    return;
                }
            }
            // The last segment is the id for routes like /app/video/praise/42, which gives "42";
            // the path "/" gives "".
            String[] p = path.substring(1).split("/");
            String last = p[p.length - 1];
            if (method.equals("GET") && path.startsWith("/dist/app/")) {
                // The path is kept whole, so /dist/app/x.js maps to pages/dist/app/x.js.
                serveFile(ex, new File(pages, path.substring(1)));
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                serveFile(ex, new File(files, path.substring("/files/".length())));
            } else if (method.equals("GET") && path.equals("/app/music/page")) {
                // Defaults are page 1 and size 10; a non-numeric value throws and the client gets
                // 500.
                music(ex, param(query, "pageNumber", 1), param(query, "pageSize", 10));
            } else if (method.equals("POST") && path.equals("/app/video/create")) {
                // An empty body makes gson return null, so body.get throws and the client gets
                // 500.
                Map<?, ?> body = gson.fromJson(req.bodyText(), Map.class);
                String id = UUID.randomUUID().toString().replace("-", "");
                Video v = new Video(id, str(body.get("newstitle")), str(body.get("fileName")), str(body.get("description")));
                // A separate random token that the upload PUT must send as its Authorization
                // header.
                v.uploadAuth = UUID.randomUUID().toString();
                videos.put(id, v);
                json(ex, result(0, auth(v)));
            } else if (method.equals("PUT") && path.startsWith("/vod/upload/")) {
                Video v = videos.get(last);
                if (v == null) {
                    send(ex, 404, new byte[0], "text/plain");
                } else if (!v.uploadAuth.equals(req.header("Authorization"))) {
                    send(ex, 401, new byte[0], "text/plain");
                } else {
                    // Stored under vod/<id>/<fileName>, the same path playInfo builds its playURL
                    // from; a repeated PUT overwrites the file.
                    File file = new File(files, "vod/" + v.videoId + "/" + v.fileName);
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), req.body);
                    v.file = file;
                    send(ex, 200, new byte[0], "text/plain");
                }
            } else if (method.equals("POST") && path.startsWith("/app/video/refreshVideoUploadAuth/")) {
                Video v = videos.get(last);
                // An unknown id gives status 1 with null data; a known one gets a new auth, after
                // which the old one fails the PUT with 401.
                if (v != null) v.uploadAuth = UUID.randomUUID().toString();
                json(ex, result(v == null ? 1 : 0, v == null ? null : auth(v)));
            } else if (method.equals("GET") && path.startsWith("/app/video/uploadcomplete/")) {
                Video v = videos.get(last);
                if (v != null) v.complete = true;
                json(ex, result(v == null ? 1 : 0, new LinkedHashMap<>()));
            } else if (method.equals("GET") && path.startsWith("/app/video/praise/")) {
                // The reply's message tells the state after the flip: "on" when the id is now
                // liked.
                json(ex, option(toggle(liked, last)));
            } else if (method.equals("GET") && path.startsWith("/app/video/favorite/")) {
                json(ex, option(toggle(favorites, last)));
            } else if (method.equals("POST") && path.equals("/app/oss/upload/image")) {
                image(ex, req);
            } else if (method.equals("GET") && path.startsWith("/app/vod/GetPlayInfo/")) {
                playInfo(ex, videos.get(last));
            } else {
                // Any other method or path, such as a POST to a file path, gets 404.
                send(ex, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    /**
     * Pages through the sorted music files: pageNumber 2 with pageSize 10 covers indices 10 to 19,
     * cut off at the file count; musicid and sortby are 1-based positions in the full sorted list,
     * not in the page.
     */
    private void music(HttpExchange ex, int pageNumber, int pageSize) throws IOException {
        File[] all = musicDir().listFiles(File::isFile);
        // listFiles gives null when the folder is missing or unreadable.
        if (all == null) all = new File[0];
        // Sorting by path keeps the order, and so the ids, the same from one page to the next.
        Arrays.sort(all);
        List<Map<String, Object>> list = new ArrayList<>();
        // The i >= 0 test ends the loop at once for pageNumber 0 or less, whose start index is
        // negative (0 with size 10 starts at -10), so the list comes back empty.
        for (int i = (pageNumber - 1) * pageSize; i >= 0 && i < Math.min(all.length, pageNumber * pageSize); i++) {
            String name = all[i].getName();
            String url = url() + "files/music/" + name;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("musicfileurl", url);
            m.put("musicid", i + 1);
            // Only the last extension is dropped: "a.b.mp3" gives "a.b".
            m.put("musicname", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            m.put("musictag", null);
            m.put("musictime", seconds(all[i]));
            m.put("musictype", null);
            m.put("musictypename", null);
            m.put("musicuse", 0);
            m.put("playURL", url);
            m.put("singer", null);
            m.put("sortby", i + 1);
            list.add(m);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("list", list);
        // total counts all files, not just this page.
        data.put("total", all.length);
        json(ex, result(0, data));
    }

    /**
     * Parses the multipart body by hand: it walks the boundaries in order, reads each part's
     * header up to the blank line, and stores the first part named image, answering with its id,
     * URL, MD5 and size; if no such part is found the status is 1.
     */
    private void image(HttpExchange ex, Request req) throws Exception {
        String type = req.header("Content-Type");
        // The boundary from the Content-Type header, with quotes dropped and "--" prefixed as it
        // appears in the body; a missing header throws and gives 500.
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = req.body;
        for (int start = indexOf(b, boundary, 0); start >= 0; ) {
            int next = indexOf(b, boundary, start + boundary.length);
            // The closing boundary has no part after it, so the loop stops there.
            if (next < 0) break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            if (head.contains("name=\"image\"")) {
                // The content runs from after the blank line to before the CRLF that precedes the
                // next boundary, hence +4 and -2.
                byte[] content = Arrays.copyOfRange(b, headEnd + 4, next - 2);
                String name = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                String partType = head.replaceAll("(?s).*Content-Type: *([^\\r\\n]+).*", "$1");
                String id = UUID.randomUUID().toString().replace("-", "");
                File file = new File(files, "images/" + id + "/" + name);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), content);
                images.add(file);
                StringBuilder md5 = new StringBuilder();
                // Two lowercase hex digits per digest byte.
                for (byte x : MessageDigest.getInstance("MD5").digest(content)) md5.append(String.format("%02x", x));
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("file_id", id);
                data.put("file_name", name);
                data.put("file_url", url() + "files/images/" + id + "/" + name);
                data.put("filemd5", md5.toString());
                data.put("filesize", String.valueOf(content.length));
                // When the part has no Content-Type line the regex leaves head unchanged, which
                // this test detects, and the type is then given as "".
                data.put("filetype", partType.equals(head) ? "" : partType);
                json(ex, result(0, data));
                return;
            }
            start = next;
        }
        json(ex, result(1, null));
    }

    /**
     * An unknown id gives status 1; before the upload the play list is empty and the duration
     * null.
     */
    private void playInfo(HttpExchange ex, Video v) throws IOException {
        if (v == null) {
            json(ex, result(1, null));
            return;
        }
        List<Map<String, Object>> plays = new ArrayList<>();
        if (v.file != null) {
            Map<String, Object> play = new LinkedHashMap<>();
            play.put("playURL", url() + "files/vod/" + v.videoId + "/" + v.fileName);
            play.put("definition", "OD");
            play.put("duration", String.valueOf(seconds(v.file)));
            // The text after the last dot, so "clip.mp4" gives "mp4"; "" when there is no dot.
            play.put("format", v.fileName.contains(".") ? v.fileName.substring(v.fileName.lastIndexOf('.') + 1) : "");
            play.put("size", v.file.length());
            plays.add(play);
        }
        Map<String, Object> base = new LinkedHashMap<>();
        base.put("videoId", v.videoId);
        base.put("title", v.title);
        base.put("coverURL", null);
        base.put("duration", v.file == null ? null : String.valueOf(seconds(v.file)));
        // complete wins even when no file was stored; otherwise a stored file gives UploadSucc and
        // none gives Uploading.
        base.put("status", v.complete ? "Normal" : v.file != null ? "UploadSucc" : "Uploading");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("playInfoList", plays);
        data.put("requestId", UUID.randomUUID().toString());
        data.put("videoBase", base);
        json(ex, result(0, data));
    }

    /**
     * Same keys as PreAndFreshData; the upload address points back at this server's PUT route.
     */
    private Map<String, Object> auth(Video v) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("videoId", v.videoId);
        m.put("uploadAuth", v.uploadAuth);
        m.put("uploadAddress", url() + "vod/upload/" + v.videoId);
        return m;
    }

    private static Map<String, Object> result(int status, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", data);
        // Any nonzero status gets "not found".
        m.put("message", status == 0 ? "ok" : "not found");
        m.put("status", status);
        return m;
    }

    private static Map<String, Object> option(boolean on) {
        Map<String, Object> m = new LinkedHashMap<>();
        // code is always 0, which OptionResult reads as success.
        m.put("code", 0);
        m.put("message", on ? "on" : "off");
        return m;
    }

    private static boolean toggle(Set<String> set, String id) {
        // Locked so remove and add act as one step: a present id is removed and gives false, an
        // absent one is added and gives true.
        synchronized (set) {
            return set.remove(id) ? false : set.add(id);
        }
    }

    /** ffprobe's answers by file content (MD5): one ffprobe run takes ~0.3 s here, and a page of 100 tracks must
     *  come back within the app's 10 s read timeout. */
    private static final Map<String, Integer> SECONDS = new ConcurrentHashMap<>();

    /** Seconds of an audio or video file as ffprobe reads it; 0 when it can't. */
    private static int seconds(File file) {
        try {
            // The key is the unsigned hex MD5 of the whole file, so the same content under another
            // name hits the cache.
            String key = new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))).toString(16);
            Integer known = SECONDS.get(key);
            if (known != null) return known;
            // ffprobe must be on the PATH; if it isn't, start throws and 0 is returned. Since
            // stderr is merged, an error message fails the parse and also gives 0.
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Output is read to its end before waiting, so a full pipe can't stall the process.
            p.waitFor();
            // Rounded, so 12.6 s gives 13; failures aren't cached, so an unreadable file reruns
            // ffprobe each time.
            int seconds = (int) Math.round(Double.parseDouble(out));
            SECONDS.put(key, seconds);
            return seconds;
        } catch (Exception e) {
            return 0;
        }
    }

    private void serveFile(HttpExchange ex, File file) throws IOException {
        // Missing paths and folders both give 404.
        if (!file.isFile()) {
            send(ex, 404, new byte[0], "text/plain");
        } else {
            send(ex, 200, Files.readAllBytes(file.toPath()), file.getName().endsWith(".js") ? "application/javascript" : "application/octet-stream");
        }
    }

    private void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, gson.toJson(value).getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells the HttpServer there is no body, whereas 0 would mean a chunked one.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static int param(String query, String name, int otherwise) {
        if (query != null) {
            for (String kv : query.split("&")) {
                // The first matching key wins; "=" is part of the match, so "pageSize" can't match
                // "pageSizeX=".
                if (kv.startsWith(name + "=")) return Integer.parseInt(kv.substring(name.length() + 1));
            }
        }
        return otherwise;
    }

    private static String str(Object o) {
        // Gson reads JSON numbers in a Map as Double, so 1 becomes "1.0".
        return o == null ? "" : o.toString();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
