// Small working replacement, for runs and tests, for the remote feed search service that
// GoogleFeedHandler calls (that service is not served here). Plain JVM code, no Android.
// It serves, on 127.0.0.1, from a small catalogue of feeds it is given:
//   GET /v3/search/feeds?count=N&q=WORDS      -> {"results":[{"feedId":"feed/<url>","title":..,"description":..},..]}
//       the entries whose title, url or description hold every query word (case-insensitive);
//       words are separated by spaces once the query is decoded
//   GET /ajax/services/feed/load?v=1.0&num=0&q=URL -> {"responseData":{"feed":{"feedUrl":..,"title":..,"description":..}}}
//       for the entry whose url equals q; 404 when there is none
// The handler's URL prefixes (settings rss.feedsearch.url and rss.feedload.url) are given by
// searchUrlPrefix() and loadUrlPrefix().
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedSearchServer extends LoopbackServer {

    public static final String SEARCH_PATH = "/v3/search/feeds";
    public static final String LOAD_PATH = "/ajax/services/feed/load";

    /** Most results a search answers when the request gives no count. */
    private static final int DEFAULT_COUNT = 50;

    /** One feed of the catalogue. */
    public static final class Entry {
        public final String title;
        public final String url;
        public final String description;

        public Entry(String title, String url, String description) {
            this.title = title == null ? "" : title;
            this.url = url == null ? "" : url;
            this.description = description == null ? "" : description;
        }

        @Override
        public String toString() {
            return title + ";;" + url + ";;" + description;
        }
    }

    private final List<Entry> mCatalogue;

    public FeedSearchServer(List<Entry> catalogue) {
        mCatalogue = Collections.unmodifiableList(new ArrayList<>(catalogue));
    }

    /** Value for the setting rss.feedsearch.url. */
    public String searchUrlPrefix() {
        return "http://127.0.0.1:" + port() + SEARCH_PATH + "?count=" + DEFAULT_COUNT + "&q=";
    }

    /** Value for the setting rss.feedload.url. */
    public String loadUrlPrefix() {
        return "http://127.0.0.1:" + port() + LOAD_PATH + "?v=1.0&num=0&q=";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Allow", "GET");
            send(exchange, 405, "{\"error\":\"only GET is served\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (SEARCH_PATH.equals(path)) {
            send(exchange, 200, search(query.get("q"), query.get("count")));
        } else if (LOAD_PATH.equals(path)) {
            Entry entry = find(query.get("q"));
            if (entry == null) {
                send(exchange, 404, "{\"responseData\":null,\"responseStatus\":404}");
            } else {
                send(exchange, 200, "{\"responseData\":{\"feed\":{"
                        + "\"feedUrl\":" + quote(entry.url)
                        + ",\"title\":" + quote(entry.title)
                        + ",\"description\":" + quote(entry.description) + "}}}");
            }
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private String search(String q, String count) {
        int limit = DEFAULT_COUNT;
        if (count != null) {
            try {
                limit = Math.max(0, Integer.parseInt(count.trim()));
            } catch (NumberFormatException ignored) {
                // the default stays
            }
        }
        List<String> words = new ArrayList<>();
        if (q != null) {
            for (String word : q.split("\\s+")) {
                if (!word.isEmpty()) {
                    words.add(word.toLowerCase(Locale.ROOT));
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"results\":[");
        int found = 0;
        if (!words.isEmpty()) {
            for (Entry entry : mCatalogue) {
                if (found >= limit) {
                    break;
                }
                if (matches(entry, words)) {
                    if (found > 0) {
                        json.append(',');
                    }
                    json.append("{\"feedId\":").append(quote("feed/" + entry.url))
                            .append(",\"title\":").append(quote(entry.title))
                            .append(",\"description\":").append(quote(entry.description))
                            .append('}');
                    found++;
                }
            }
        }
        return json.append("]}").toString();
    }

    private static boolean matches(Entry entry, List<String> words) {
        String text = (entry.title + "\n" + entry.url + "\n" + entry.description).toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private Entry find(String url) {
        if (url == null) {
            return null;
        }
        for (Entry entry : mCatalogue) {
            if (entry.url.equals(url)) {
                return entry;
            }
        }
        return null;
    }

    /** Decodes a raw query string; the first value of each name is kept. */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
            values.putIfAbsent(name, value);
        }
        return values;
    }

    /** A JSON string literal; everything outside printable ASCII is written as a unicode escape. */
    static String quote(String s) {
        StringBuilder out = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    /** Reads a catalogue file: lines "title;;url;;description" (description optional); blank
     *  lines and lines starting with "//" or "#" are skipped. */
    public static List<Entry> readCatalogue(String file) throws IOException {
        List<Entry> entries = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("//") || trimmed.startsWith("#")) {
                continue;
            }
            String[] fields = trimmed.split(";;", 3);
            if (fields.length < 2 || fields[1].trim().isEmpty()) {
                throw new IOException("not a catalogue line (title;;url;;description): " + line);
            }
            entries.add(new Entry(fields[0].trim(), fields[1].trim(),
                    fields.length > 2 ? fields[2].trim() : ""));
        }
        return entries;
    }

    /** A few made-up feeds, served (if at all) by a local feed server on port 8000. */
    public static List<Entry> sampleCatalogue() {
        return Arrays.asList(
                new Entry("Ringside Sample News", "http://127.0.0.1:8000/ringside.xml",
                        "Boxing results, fight reports and interviews (sample feed)"),
                new Entry("Heavyweight Notes", "http://127.0.0.1:8000/heavyweight.xml",
                        "Heavyweight boxing news and rankings (sample feed)"),
                new Entry("Local Gym Diary", "http://127.0.0.1:8000/gym.xml",
                        "Training tips and amateur boxing events (sample feed)"),
                new Entry("Science Sample Digest", "http://127.0.0.1:8000/science.atom",
                        "Short science news in an Atom feed (sample feed)"));
    }

    /** Usage: FeedSearchServer [port [catalogue-file]]; port 0 (the default) takes a free port. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        List<Entry> catalogue = args.length > 1 ? readCatalogue(args[1]) : sampleCatalogue();
        FeedSearchServer server = new FeedSearchServer(catalogue);
        server.start(port);
        System.out.println("rss.feedsearch.url=" + server.searchUrlPrefix());
        System.out.println("rss.feedload.url=" + server.loadUrlPrefix());
        System.out.println("Serving " + catalogue.size() + " feeds; stop with Ctrl-C.");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
