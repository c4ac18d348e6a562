// Stand-in for the picture-book store's server (catalogue, accounts, payment, statistics); payment always answers unpaid unless a test calls setPaymentAnswersPaid(true).
package stub.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.IntStream;
import java.util.zip.*;
import javax.imageio.ImageIO;

public final class StoreServer {
    static final int SERIES_ID = 67, FIRST_BOOK = 1001, OFF_SALE_BOOK = 1014, BUNDLE_ID = 269, BUNDLE_GOODS = 9664;
    static final String SERIES_NAME = "三国演义", BUNDLE_KEY = "bundle:" + BUNDLE_GOODS;
    static final String[] TITLES = {"桃园结义", "三英战吕布", "煮酒论英雄", "千里走单骑", "三顾茅庐", "舌战群儒", "草船借箭",
            "借东风", "火烧赤壁", "单刀赴会", "水淹七军", "七擒孟获", "空城计", "六出祁山"};
    static final Set<String> EVENTS = Set.of("signup", "startup", "quit", "download", "downloaded", "purchase", "page", "quitread");
    static final int PACKAGE_FOLDER_INDEX = 71, PAGE_BYTES = 1_200_000;
    static final long ENTRY_TIME = 1433124000000L;
    static final Pattern PACKAGE = Pattern.compile("/files/pkg/p*(\\w{16})/(\\d+)\\.zip");
    static final Pattern COVER = Pattern.compile("/files/cover/(\\d+)\\.png");
    static final Pattern GALLERY = Pattern.compile("/files/gallery/(\\d+)_([0-3])\\.png");
    static final Pattern APK = Pattern.compile("/files/app-(.+)\\.apk");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-\\d*");

    record Book(int id, int sortOrder, String title) {
        boolean free() { return id < FIRST_BOOK + 4; }
        boolean offSale() { return id == OFF_SALE_BOOK; }
        String key() { return "book:" + id; }
        String folder() { return String.format("sgyybook%08d", id); }
        String orientation() { return id % 5 == 0 ? "2" : "1"; }
        String pubdate() { return String.format("2015-06-%02d", sortOrder); }
    }

    @SuppressWarnings("serial")
    static final class BadParam extends RuntimeException {
        BadParam(String name) { super("missing or malformed parameter: " + name); }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final Map<Integer, Book> books = new LinkedHashMap<>();
    private final Map<Integer, byte[]> packages = new HashMap<>();
    private final Map<String, Integer> accounts = new ConcurrentHashMap<>();
    private final Map<Integer, Set<String>> ownership = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(100);
    private final Map<Integer, AtomicInteger> downloads = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> eventCounters = new ConcurrentHashMap<>();
    private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Function<Map<String, String>, Map<String, Object>>> routes = Map.of(
            "/user/signupTemp", q -> signupTemp(),
            "/user/login", this::login,
            "/series/books", this::seriesBooks,
            "/book/detail", this::bookDetail,
            "/bundle", this::bundle,
            "/pay/check", this::payCheck,
            "/pay", this::pay,
            "/book/count", this::bookCount,
            "/push/token", this::pushToken,
            "/app/version", q -> appVersion());
    private volatile boolean paymentAnswersPaid, failingPackages;
    private volatile String newestVersion = "1.0";
    private volatile int packagePauseMillis;

    private StoreServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        buildCatalogue();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static StoreServer start(int port) {
        try {
            StoreServer server = new StoreServer(port);
            server.http.start();
            return server;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public String getBaseUrl() { return baseUrl; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public void setPaymentAnswersPaid(boolean paid) { paymentAnswersPaid = paid; }
    public void setNewestVersion(String version) { newestVersion = version; }
    public void setFailingPackages(boolean failing) { failingPackages = failing; }
    /** Packages are sent in 64 KB pieces with this pause between them, so a download takes a while. */
    public void setPackagePauseMillis(int millis) { packagePauseMillis = millis; }
    public Set<String> tokens() { return Set.copyOf(tokens); }
    public int downloadCount(int bookId) { return downloads.getOrDefault(bookId, new AtomicInteger()).get(); }

    public List<Map<String, String>> events() {
        synchronized (events) { return events.stream().<Map<String, String>>map(LinkedHashMap::new).toList(); }
    }

    public static void main(String[] args) {
        StoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(server.getBaseUrl());
    }

    private void buildCatalogue() {
        for (int i = 0; i < TITLES.length; i++) {
            Book book = new Book(FIRST_BOOK + i, i + 1, "第" + (i + 1) + "集 " + TITLES[i]);
            books.put(book.id(), book);
            packages.put(book.id(), buildPackage(book));
            downloads.put(book.id(), new AtomicInteger());
        }
    }

    private byte[] buildPackage(Book book) {
        byte[] page = new byte[PAGE_BYTES];
        new Random(book.id()).nextBytes(page);
        return zip("book.json", utf8(gson.toJson(map("id", book.id(), "name", book.title()))), "page1.dat", page);
    }

    private static byte[] zip(Object... namesAndContents) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                ZipEntry entry = new ZipEntry((String) namesAndContents[i]);
                entry.setTime(ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write((byte[]) namesAndContents[i + 1]);
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return bytes.toByteArray();
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) serveFile(ex, path);
            else sendAnswer(ex, path, parseQuery(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            try { send(ex, 500, "text/plain", utf8(e.toString())); } catch (IOException | RuntimeException ignored) { }
        } finally {
            ex.close();
        }
    }

    private void sendAnswer(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        Function<Map<String, String>, Map<String, Object>> route =
                path.startsWith("/stat/") ? q -> recordEvent(path.substring(6), q) : routes.get(path);
        Map<String, Object> answer;
        try { answer = route == null ? null : route.apply(query); }
        catch (BadParam e) { answer = fail(1, e.getMessage()); }
        if (answer == null) send(ex, 404, "text/plain", utf8("not found"));
        else send(ex, 200, "application/json; charset=utf-8", utf8(gson.toJson(answer)));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (!nameValue[0].isEmpty()) query.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
        }
        return query;
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static int number(Map<String, String> query, String name) {
        try { return Integer.parseInt(query.getOrDefault(name, "").trim()); }
        catch (NumberFormatException e) { throw new BadParam(name); }
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> answer = map("status", 0);
        answer.putAll(map(pairs));
        return answer;
    }

    private static Map<String, Object> fail(int status, String message) { return map("status", status, "message", message); }

    private Map<String, Object> signupTemp() {
        return ok("user", map("userId", newUser(), "name", ""));
    }

    private Map<String, Object> login(Map<String, String> q) {
        String account = q.getOrDefault("account", ""), password = q.getOrDefault("password", "");
        if (account.isEmpty() || password.isEmpty()) return fail(1, "account and password are required");
        return ok("user", map("userId", accounts.computeIfAbsent(account, a -> newUser()), "name", account));
    }

    private int newUser() {
        int id = nextUserId.getAndIncrement();
        ownership.put(id, ConcurrentHashMap.newKeySet());
        return id;
    }

    private Set<String> owned(int userId) { return ownership.getOrDefault(userId, Set.of()); }

    private boolean owns(int userId, Book book) {
        Set<String> owned = owned(userId);
        return owned.contains(book.key()) || owned.contains(BUNDLE_KEY);
    }

    private Map<String, Object> seriesBooks(Map<String, String> q) {
        int userId = number(q, "userId");
        if (number(q, "seriesId") != SERIES_ID) return fail(1, "unknown series");
        return ok("books", books.values().stream().map(b -> bookJson(b, userId)).toList());
    }

    private Map<String, Object> bookDetail(Map<String, String> q) {
        Book book = books.get(number(q, "bookId"));
        int userId = number(q, "userId");
        if (book == null) return fail(1, "unknown book");
        if (book.offSale()) return fail(3, "book is off sale");
        return ok("book", bookJson(book, userId), "gallerys", IntStream.range(0, 4).mapToObj(n -> galleryJson(book, n)).toList());
    }

    private Map<String, Object> bookJson(Book book, int userId) {
        String date = book.pubdate(), cover = coverUrl(book);
        return map("id", book.id(), "name", book.title(), "publisher", "东软出版社", "publisher_short_name", "东软",
                "publisherId", 12, "pubdate", date, "pubdetaildate", date + " 10:00:00", "sort_order", book.sortOrder(),
                "orientation", book.orientation(), "desc", "三国故事绘本：" + TITLES[book.sortOrder() - 1] + "，适合亲子共读。",
                "filePath", packageUrl(book), "ext", "zip", "price", book.free() ? "0.00" : "3.00",
                "imagePath", cover, "thumbPath", cover, "totalSize", String.valueOf(packages.get(book.id()).length),
                "pay_status", owns(userId, book) ? 1 : 0, "ages", "3~6", "ages_from", "3", "ages_to", "6", "cateId", 5,
                "downloadNum", downloadCount(book.id()), "updatetime", 1433124000L + book.sortOrder() * 86400L,
                "series", map("id", SERIES_ID, "name", SERIES_NAME));
    }

    private Map<String, Object> galleryJson(Book book, int n) {
        String url = n == 0 ? coverUrl(book) : baseUrl + "/files/gallery/" + book.id() + "_" + n + ".png";
        return map("id", book.id() * 10 + n, "bookId", book.id(), "urlPath", url, "original_urlPath", url,
                "thumbnail_urlPath", url, "defaultImg", n == 0 ? 1 : 0);
    }

    private String coverUrl(Book book) { return baseUrl + "/files/cover/" + book.id() + ".png"; }

    private String packageUrl(Book book) {
        String prefix = baseUrl + "/files/pkg/";
        return prefix + "p".repeat(PACKAGE_FOLDER_INDEX - prefix.length()) + book.folder() + "/" + book.id() + ".zip";
    }

    private Map<String, Object> bundle(Map<String, String> q) {
        int userId = number(q, "userId");
        if (number(q, "bundleId") != BUNDLE_ID) return fail(1, "unknown bundle");
        return ok("bundle", map("id", BUNDLE_ID, "goodsId", BUNDLE_GOODS, "name", "三国演义全集", "price", "30.00",
                "pay_status", owned(userId).contains(BUNDLE_KEY) ? 1 : 0));
    }

    private Map<String, Object> payCheck(Map<String, String> q) {
        int userId = number(q, "userId"), goodsId = number(q, "goodsId");
        Book book = books.get(goodsId);
        boolean owned = goodsId == BUNDLE_GOODS ? owned(userId).contains(BUNDLE_KEY) : book != null && owns(userId, book);
        return owned ? ok() : fail(1, "not paid");
    }

    private Map<String, Object> pay(Map<String, String> q) {
        int userId = number(q, "userId"), id = number(q, "id");
        String type = q.getOrDefault("type", "");
        Set<String> owned = ownership.get(userId);
        if (owned == null) return fail(1, "unknown user");
        String goodsKey = goodsKey(type, id);
        if (goodsKey == null) return fail(1, "unknown goods");
        if (!paymentAnswersPaid) return ok("paid", false);
        owned.add(goodsKey);
        return ok("paid", true);
    }

    private String goodsKey(String type, int id) {
        Book book = books.get(id);
        if (type.equals("book") && book != null && !book.offSale()) return book.key();
        if (type.equals("bundle") && id == BUNDLE_ID) return BUNDLE_KEY;
        return null;
    }

    private Map<String, Object> bookCount(Map<String, String> q) {
        int bookId = number(q, "bookId"), type = number(q, "type");
        AtomicInteger count = downloads.get(bookId);
        if (count == null) return fail(1, "unknown book");
        return ok("downloadNum", type == 0 ? count.incrementAndGet() : count.get());
    }

    private Map<String, Object> pushToken(Map<String, String> q) {
        String token = q.getOrDefault("token", "");
        if (token.isEmpty()) return fail(1, "token is required");
        tokens.add(token);
        return ok();
    }

    private Map<String, Object> appVersion() {
        String version = newestVersion;
        return ok("version", version, "url", baseUrl + "/files/app-" + version + ".apk");
    }

    private Map<String, Object> recordEvent(String event, Map<String, String> q) {
        if (!EVENTS.contains(event)) return null;
        Map<String, String> record = new LinkedHashMap<>(q);
        record.put("event", event);
        events.add(record);
        int n = eventCounters.computeIfAbsent(event, e -> new AtomicInteger()).incrementAndGet();
        return ok("id", event + "-" + n);
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        Matcher m;
        if ((m = PACKAGE.matcher(path)).matches()) servePackage(ex, m.group(1), Integer.parseInt(m.group(2)));
        else if ((m = COVER.matcher(path)).matches()) serveImage(ex, Integer.parseInt(m.group(1)));
        else if ((m = GALLERY.matcher(path)).matches()) serveImage(ex, Integer.parseInt(m.group(1)));
        else if ((m = APK.matcher(path)).matches() && m.group(1).equals(newestVersion)) send(ex, 200, "application/vnd.android.package-archive", zip("version.txt", utf8(m.group(1))));
        else send(ex, 404, "text/plain", new byte[0]);
    }

    private void servePackage(HttpExchange ex, String folder, int bookId) throws IOException {
        Book book = books.get(bookId);
        if (book == null || !book.folder().equals(folder)) send(ex, 404, "text/plain", new byte[0]);
        else if (failingPackages) send(ex, 500, "text/plain", utf8("package store failing"));
        else sendRange(ex, packages.get(bookId));
    }

    private void sendRange(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher range = RANGE.matcher(Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Range"), ""));
        long from = range.matches() ? Long.parseLong(range.group(1)) : -1;
        if (from < 0) {
            sendPackage(ex, 200, body);
        } else if (from >= body.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(ex, 416, "text/plain", new byte[0]);
        } else {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            sendPackage(ex, 206, Arrays.copyOfRange(body, (int) from, body.length));
        }
    }

    private void sendPackage(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(code, body.length);
        for (int at = 0; at < body.length; at += 65536) {
            ex.getResponseBody().write(body, at, Math.min(65536, body.length - at));
            ex.getResponseBody().flush();
            try { Thread.sleep(packagePauseMillis); } catch (InterruptedException e) { return; }
        }
    }

    private void serveImage(HttpExchange ex, int bookId) throws IOException {
        if (!books.containsKey(bookId)) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, "image/png", solidPng(bookId));
    }

    private static byte[] solidPng(int bookId) throws IOException {
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(Color.getHSBColor((bookId * 37 % 360) / 360f, 0.6f, 0.9f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }
}
