/*
 * Replacement server (stubs/server): stands in for the app's backend and for Google's Distance
 * Matrix in tests and runs on this machine, which can reach neither. An HTTPS server on
 * 127.0.0.1:443 (JDK com.sun.net.httpserver and Gson only) that answers every endpoint the app
 * calls from its own in-memory state and the event's data file. The app's URLs stay as they are:
 * the JVM resolves their host names to 127.0.0.1 through -Djdk.net.hosts.file=stubs/server/hosts
 * and trusts the server's certificate through -Djavax.net.ssl.trustStore (stubs/server/make-keystore.sh).
 *
 * This file: start/stop, TLS, the routes, and the hooks for tests.
 *
 * System properties (all optional):
 *   stubserver.keystore           PKCS12 key store of the server (default target/server/keystore.p12)
 *   stubserver.keystore.password  its password (default "stubserver")
 *   stubserver.data               the event's data file (default stubs/server/event.json)
 *   stubserver.cacheLinkAbove     data longer than this many bytes goes by cacheLink (default 8192)
 *   stubserver.log                "true" prints one line per request to stderr
 *
 * Error bodies have the app's ErrorMessage shape {"statusCode":"<text>","message":"…"}:
 *   400 "1" fields missing or malformed body   400 "2" invalid e-mail   409 "3" e-mail registered
 *   400 "4" invalid value / already activated  400 "5" unknown account  400 "6" wrong password
 *   400 "17" account not activated             401 "8" access token expired or replaced (app refreshes)
 *   401 "9" token missing or unknown, refresh token invalid (app logs out)
 *   403 "30" voucher already used  403 "31" no such voucher  403 "32" voucher not valid now
 *   403 "33" voucher for paid users only       409 "20" already paid   404 "404" unknown event or path
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import stubserver.Accounts.Account;

import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ReplacementServer implements ReplacementServerMBean {

    /** How long the app shows a voucher's code, in seconds (UseVoucherResponseModel.useTime). */
    static final int USE_TIME_SECONDS = 300;

    private static final ObjectName NAME = objectName();
    /** The server as this class loader sees it: the running one, or a proxy to it (see start()). */
    private static ReplacementServer current;

    private static final Pattern AGGREGATE = Pattern.compile("^/events/([^/]+)/aggregate$");
    private static final Pattern DATA_ME = Pattern.compile("^/events/([^/]+)/data/me$");
    private static final Pattern PAYMENT = Pattern.compile("^/events/([^/]+)/payment/me/(gopay|magazine)$");
    private static final Pattern USE = Pattern.compile("^/vouchers/(-?\\d+)/use$");
    private static final Pattern FILE = Pattern.compile("^/files/([A-Za-z0-9._-]+)$");
    private static final Pattern IMAGE = Pattern.compile("^/img/[A-Za-z0-9._/-]+\\.png$");
    private static final Pattern WEB = Pattern.compile("^/web/([a-z0-9-]+)$");
    private static final Pattern ARTICLE = Pattern.compile("^/magazine/clanek/(\\d+)$");

    /** Magazine articles: title, text, the voucher they point to. */
    private static final String[][] ARTICLES = {
            {"Kde v Praze na nejlepší croissant", "Obešli jsme pražské pekárny a ochutnali jejich croissanty.", "1"},
            {"Káva, která voní", "Jak se praží výběrová káva a proč na vodě záleží.", "2"},
            {"Bratislava na talíři", "Bryndzové halušky, kompot a polední menu v centru Bratislavy.", "5"}};

    // A proxy (this class loaded again by another class loader) forwards through JMX.
    private final MBeanServer proxyTo;

    private HttpsServer http;
    private ExecutorService pool;
    private Accounts accounts;
    private EventStore events;
    /** Payment page sessions: id → {e-mail, "gopay" | "magazine"}. */
    private final Map<String, String[]> paySessions = new HashMap<>();
    private final CountDownLatch stoppedLatch = new CountDownLatch(1);
    private volatile boolean stopped;
    private boolean log;

    private ReplacementServer(MBeanServer proxyTo) {
        this.proxyTo = proxyTo;
    }

    // ---------------------------------------------------------------------------------------------
    // Start and stop

    /**
     * Starts the server once per JVM and returns it; later calls return the running one. The
     * running server is registered as a JMX bean, so a copy of this class in another class loader
     * (a Robolectric sandbox) gets a proxy to it instead of a second server on the same port.
     */
    public static ReplacementServer start() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        synchronized (mbs) {
            if (current != null && current.isRunning()) return current;
            if (mbs.isRegistered(NAME)) return current = new ReplacementServer(mbs);
            ReplacementServer s = new ReplacementServer(null);
            try {
                s.open();
                mbs.registerMBean(s, NAME);
            } catch (IOException | JMException | GeneralSecurityException e) {
                if (s.http != null) s.http.stop(0);
                if (s.pool != null) s.pool.shutdownNow();
                throw new IllegalStateException("Replacement server could not start: " + e, e);
            }
            return current = s;
        }
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        ReplacementServer s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Replacement server on https://127.0.0.1:443, event " + s.eventId()
                + ", data generated " + s.generationDate());
        s.stoppedLatch.await();
    }

    private boolean isRunning() {
        return proxyTo != null ? proxyTo.isRegistered(NAME) : !stopped;
    }

    private void open() throws IOException, GeneralSecurityException {
        log = Boolean.getBoolean("stubserver.log");
        Path data = Path.of(System.getProperty("stubserver.data", "stubs/server/event.json"));
        events = new EventStore(data, Integer.getInteger("stubserver.cacheLinkAbove", 8192));
        accounts = new Accounts();

        Path ksPath = Path.of(System.getProperty("stubserver.keystore", "target/server/keystore.p12"));
        char[] pw = System.getProperty("stubserver.keystore.password", "stubserver").toCharArray();
        if (!Files.isRegularFile(ksPath))
            throw new IOException("No key store at " + ksPath.toAbsolutePath()
                    + "; make it with: bash stubs/server/make-keystore.sh " + ksPath.getParent());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ksPath)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443), 64);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubserver-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        // The dispatcher thread takes its daemon flag from the thread that starts it: started
        // from a daemon thread, the server does not keep a JVM alive once its tests are done.
        Thread starter = new Thread(http::start, "stubserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() {
        if (proxyTo != null) {
            call("stop", new Object[0]);
            return;
        }
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        synchronized (mbs) {
            if (stopped) return;
            stopped = true;
            try {
                mbs.unregisterMBean(NAME);
            } catch (JMException ignored) {
                // not registered
            }
            http.stop(0);
            pool.shutdownNow();
            stoppedLatch.countDown();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Hooks for tests (ReplacementServerMBean)

    @Override
    public void markPaid(String email) {
        if (proxyTo != null) call("markPaid", new Object[]{email}, String.class);
        else accounts.markPaid(email);
    }

    @Override
    public String activationLink(String email) {
        if (proxyTo != null) return (String) call("activationLink", new Object[]{email}, String.class);
        return accounts.activationLink(email);
    }

    /** The e-mail of the account a Facebook ("facebook") or Apple ("apple") token logs in to. */
    public static String socialEmail(String provider, String token) {
        return Accounts.socialEmail(provider, token);
    }

    @Override
    public void updateItem(String list, String itemJson) {
        if (proxyTo != null) call("updateItem", new Object[]{list, itemJson}, String.class, String.class);
        else events.updateItem(list, JsonParser.parseString(itemJson).getAsJsonObject());
    }

    @Override
    public boolean deleteItem(String list, int id) {
        if (proxyTo != null) return (Boolean) call("deleteItem", new Object[]{list, id}, String.class, int.class);
        return events.deleteItem(list, id);
    }

    @Override
    public String bumpGenerationDate() {
        if (proxyTo != null) return (String) call("bumpGenerationDate", new Object[0]);
        return events.bumpGeneration();
    }

    @Override
    public void changeEventId(int id) {
        if (proxyTo != null) call("changeEventId", new Object[]{id}, int.class);
        else events.setEventId(id);
    }

    @Override
    public int eventId() {
        if (proxyTo != null) return (Integer) call("eventId", new Object[0]);
        return events.eventId();
    }

    @Override
    public String generationDate() {
        if (proxyTo != null) return (String) call("generationDate", new Object[0]);
        return events.generationDate();
    }

    @Override
    public void useCacheLinkAbove(int bytes) {
        if (proxyTo != null) call("useCacheLinkAbove", new Object[]{bytes}, int.class);
        else events.setCacheLinkThreshold(bytes);
    }

    @Override
    public void expireAccessTokens() {
        if (proxyTo != null) call("expireAccessTokens", new Object[0]);
        else accounts.expireAccessTokens();
    }

    private Object call(String operation, Object[] args, Class<?>... types) {
        String[] signature = Arrays.stream(types).map(Class::getName).toArray(String[]::new);
        try {
            return proxyTo.invoke(NAME, operation, args, signature);
        } catch (RuntimeMBeanException e) {
            throw e.getTargetException();
        } catch (MBeanException e) {
            throw new IllegalStateException(e.getTargetException());
        } catch (JMException e) {
            throw new IllegalStateException("The replacement server is not running", e);
        }
    }

    private static ObjectName objectName() {
        try {
            return new ObjectName("stubserver:type=ReplacementServer");
        } catch (MalformedObjectNameException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Http.ApiError e) {
            Http.error(ex, e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.error(ex, new Http.ApiError(500, "500", "Chyba serveru: " + e));
        } finally {
            if (log) System.err.println("[stubserver] " + ex.getRequestMethod() + " "
                    + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        Matcher m;
        switch (path) {
            case "/account/registration":
                method(ex, "POST");
                accounts.register(Http.jsonBody(ex));
                Http.json(ex, 200, message("Registrace proběhla. Účet aktivujete odkazem z e-mailu."));
                return;
            case "/account/login":
                method(ex, "POST");
                Http.json(ex, 200, accounts.login(Http.jsonBody(ex)));
                return;
            case "/account/facebook":
                method(ex, "POST");
                Http.json(ex, 200, accounts.socialLogin("facebook", Http.str(Http.jsonBody(ex), "facebookAccessToken")));
                return;
            case "/account/apple":
                method(ex, "POST");
                Http.json(ex, 200, accounts.socialLogin("apple", Http.str(Http.jsonBody(ex), "appleJWTToken")));
                return;
            case "/account/refresh":
                method(ex, "POST");
                Http.json(ex, 200, accounts.refresh(Http.jsonBody(ex)));
                return;
            case "/account/resendactivation":
                method(ex, "POST");
                accounts.resendActivation(Http.jsonBody(ex));
                Http.json(ex, 200, message("Aktivační e-mail byl znovu odeslán."));
                return;
            case "/account/recovery":
                method(ex, "POST");
                accounts.recovery(Http.jsonBody(ex));
                Http.json(ex, 200, message("Pokyny k obnovení hesla byly odeslány e-mailem."));
                return;
            case "/account/activate":
                method(ex, "GET");
                if (accounts.activate(q.get("token")))
                    Http.html(ex, 200, Pages.page("Účet je aktivní", "<p>Děkujeme, účet je aktivní. Přihlaste se v aplikaci.</p>"));
                else
                    Http.html(ex, 404, Pages.page("Neplatný odkaz", "<p>Tento aktivační odkaz neznáme.</p>"));
                return;
            case "/account/me":
                method(ex, "GET", "PATCH");
                Account me = accounts.user(q.get("accesstoken"));
                Http.json(ex, 200, "GET".equals(ex.getRequestMethod()) ? accounts.info(me) : accounts.patch(me, Http.jsonBody(ex)));
                return;
            case "/maps/api/distancematrix/json":
                method(ex, "GET");
                Http.json(ex, 200, DistanceMatrix.answer(q));
                return;
            case "/gopay/gateway":
            case "/magazine/unlock/gateway":
                method(ex, "GET");
                gatewayPage(ex, q.get("session"));
                return;
            case "/gopay/return":
            case "/magazine/unlock/return":
                method(ex, "GET");
                returnPage(ex, q.get("session"));
                return;
            case "/magazine":
                method(ex, "GET");
                magazinePage(ex);
                return;
            default:
                break;
        }
        if ((m = AGGREGATE.matcher(path)).matches()) {
            method(ex, "GET");
            Http.json(ex, 200, events.aggregate(m.group(1), q.get("lastupdate")));
        } else if ((m = FILE.matcher(path)).matches()) {
            method(ex, "GET");
            byte[] file = events.cacheFile(m.group(1));
            if (file == null) throw new Http.ApiError(404, "404", "Soubor neexistuje.");
            Http.send(ex, 200, "application/json; charset=utf-8", file);
        } else if ((m = DATA_ME.matcher(path)).matches()) {
            method(ex, "GET", "POST");
            int eventId = knownEvent(m.group(1));
            Account a = accounts.user(q.get("accesstoken"));
            if ("POST".equals(ex.getRequestMethod()))
                accounts.applyQueue(a, eventId, Http.jsonBody(ex), events.voucherIds());
            Http.json(ex, 200, accounts.dataJson(a, eventId));
        } else if ((m = PAYMENT.matcher(path)).matches()) {
            method(ex, "GET");
            knownEvent(m.group(1));
            payment(ex, accounts.user(q.get("accesstoken")), m.group(2));
        } else if ((m = USE.matcher(path)).matches()) {
            method(ex, "POST");
            useVoucher(ex, Integer.parseInt(m.group(1)), q);
        } else if (IMAGE.matcher(path).matches()) {
            method(ex, "GET");
            Http.send(ex, 200, "image/png", Pages.image(path));
        } else if ((m = WEB.matcher(path)).matches()) {
            method(ex, "GET");
            webPage(ex, m.group(1));
        } else if ((m = ARTICLE.matcher(path)).matches()) {
            method(ex, "GET");
            articlePage(ex, Integer.parseInt(m.group(1)));
        } else {
            throw new Http.ApiError(404, "404", "Neznámá adresa: " + path);
        }
    }

    private static void method(HttpExchange ex, String... allowed) {
        if (!Arrays.asList(allowed).contains(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Allow", String.join(", ", allowed));
            throw new Http.ApiError(405, "405", "Metoda " + ex.getRequestMethod() + " zde není povolena.");
        }
    }

    private int knownEvent(String id) {
        if (!events.isKnownEvent(id)) throw new Http.ApiError(404, "404", "Neznámá akce: " + id);
        return Integer.parseInt(id);
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    // ---------------------------------------------------------------------------------------------
    // Vouchers

    /**
     * POST /vouchers/{id}/use?accesstoken=&deviceUuid= with {"latitude","longitude"}. The rules:
     * the voucher exists and is valid now; type 2 needs a paid account (type 1 a logged-in one,
     * which the token is); uses null, 0 or 1 means once per user, more means without limit (as
     * Voucher.isInfinite). A refusal is 403; a use answers {useTime, codeType, code}, codeType 3
     * with the code as a PNG data URL.
     */
    private void useVoucher(HttpExchange ex, int voucherId, Map<String, String> q) throws IOException {
        Account a = accounts.user(q.get("accesstoken"));
        String device = q.get("deviceUuid");
        if (device == null || device.isBlank()) throw new Http.ApiError(400, "1", "Chybí identifikátor zařízení.");
        JsonObject body = Http.jsonBody(ex);
        for (String coord : new String[]{"latitude", "longitude"}) {
            if (body.has(coord) && !body.get(coord).isJsonNull()
                    && !(body.get(coord).isJsonPrimitive() && body.get(coord).getAsJsonPrimitive().isNumber()))
                throw new Http.ApiError(400, "1", "Souřadnice musí být čísla.");
        }
        JsonObject v = events.voucher(voucherId);
        if (v == null) throw new Http.ApiError(403, "31", "Tento kupón neexistuje.");
        if (!EventStore.isValidNow(v)) throw new Http.ApiError(403, "32", "Kupón teď neplatí.");
        int type = v.has("type") && !v.get("type").isJsonNull() ? v.get("type").getAsInt() : 0;
        int uses = v.has("uses") && !v.get("uses").isJsonNull() ? v.get("uses").getAsInt() : 1;
        int eventId = events.eventId();
        String code;
        synchronized (accounts) {
            if (type == 2 && !a.paid) throw new Http.ApiError(403, "33", "Kupón je jen pro předplatitele.");
            Accounts.UserData d = accounts.data(a, eventId);
            if (uses <= 1 && d.used.contains(voucherId)) throw new Http.ApiError(403, "30", "Kupón už byl uplatněn.");
            int count = d.useCounts.merge(voucherId, 1, Integer::sum);
            d.used.add(voucherId);
            code = String.format("AP%d-%d-%02d", voucherId, a.id, count);
        }
        int codeType;
        try {
            codeType = Integer.parseInt(Http.str(v, "codeType"));
        } catch (RuntimeException e) {
            codeType = 1;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("useTime", USE_TIME_SECONDS);
        answer.addProperty("codeType", codeType);
        answer.addProperty("code", codeType == 3
                ? "data:image/png;base64," + Base64.getEncoder().encodeToString(Pages.barcode(code)) : code);
        Http.json(ex, 200, answer);
    }

    // ---------------------------------------------------------------------------------------------
    // Payment

    /** The gateway page and redirect URL of a payment; nothing here pays (see markPaid). */
    private void payment(HttpExchange ex, Account a, String kind) throws IOException {
        if (a.paid) throw new Http.ApiError(409, "20", "Předplatné je už zaplaceno.");
        String session = Accounts.randomToken();
        synchronized (paySessions) {
            paySessions.put(session, new String[]{a.email, kind});
        }
        String base = kind.equals("gopay") ? "https://payments.example/gopay/" : "https://app.magazine-portal.example/magazine/unlock/";
        JsonObject o = new JsonObject();
        o.addProperty("gwUrl", base + "gateway?session=" + session);
        o.addProperty("redirectionUrl", base + "return?session=" + session);
        Http.json(ex, 200, o);
    }

    private String[] paySession(String id) {
        synchronized (paySessions) {
            return id == null ? null : paySessions.get(id);
        }
    }

    /**
     * Unlike GoPay's real gateway, which takes the payment before sending the user back, this page
     * only shows the amount and a link back to the return page. Neither this page nor the return
     * page changes the account. The return page therefore shows its unpaid text unless the account
     * was already paid by other means.
     */
    private void gatewayPage(HttpExchange ex, String session) throws IOException {
        String[] s = paySession(session);
        if (s == null) {
            Http.html(ex, 404, Pages.page("Neplatná platba", "<p>Tuto platbu neznáme.</p>"));
            return;
        }
        boolean gopay = s[1].equals("gopay");
        String back = (gopay ? "/gopay/return" : "/magazine/unlock/return") + "?session=" + session;
        Http.html(ex, 200, Pages.page(gopay ? "Platební brána GoPay" : "Odemčení magazínu",
                "<p>" + (gopay ? "Předplatné akce Apetit piknik: 49 Kč." : "Odemčení kupónů z magazínu.") + "</p>"
                        + "<p>Účet: " + Pages.esc(s[0]) + "</p>"
                        + "<p>Platby tato brána v testovacím prostředí nepřijímá.</p>"
                        + "<p><a id=\"zpet\" href=\"" + back + "\">Zpět do aplikace</a></p>"));
    }

    private void returnPage(HttpExchange ex, String session) throws IOException {
        String[] s = paySession(session);
        if (s == null) {
            Http.html(ex, 404, Pages.page("Neplatná platba", "<p>Tuto platbu neznáme.</p>"));
            return;
        }
        boolean paid = accounts.isPaid(s[0]);
        Http.html(ex, 200, Pages.page(paid ? "Zaplaceno" : "Platba nebyla dokončena",
                "<p>" + (paid ? "Děkujeme, předplatné je zaplaceno." : "Platba neproběhla, předplatné zůstává nezaplacené.")
                        + "</p><script>reloadData();</script>"));
    }

    // ---------------------------------------------------------------------------------------------
    // Web pages

    private static Map<String, String> headers(HttpExchange ex) {
        Map<String, String> h = new HashMap<>();
        for (String name : new String[]{"X-EM-Language", "X-EM-Country", "X-EM-Visual-Mode", "X-EM-User-Token"}) {
            String v = ex.getRequestHeaders().getFirst(name);
            if (v != null) h.put(name, v);
        }
        return h;
    }

    private List<JsonObject> validVouchers(int max) {
        return events.vouchers().stream().filter(EventStore::isValidNow).limit(max).collect(Collectors.toList());
    }

    private void webPage(HttpExchange ex, String slug) throws IOException {
        JsonObject webview = events.webviewByLink("https://app.example/web/" + slug);
        String title = webview != null ? Http.str(webview, "name") : slug.substring(0, 1).toUpperCase() + slug.substring(1).replace('-', ' ');
        Http.html(ex, 200, Pages.page(title, Pages.settings(headers(ex)) + Pages.webText(slug)
                + "<h2>Kupóny akce</h2>" + Pages.voucherButtons(validVouchers(3)) + Pages.RELOAD_BUTTON));
    }

    private void magazinePage(HttpExchange ex) throws IOException {
        StringBuilder b = new StringBuilder(Pages.settings(headers(ex))).append("<ul>");
        for (int i = 0; i < ARTICLES.length; i++)
            b.append("<li><a href=\"/magazine/clanek/").append(i + 1).append("\">").append(Pages.esc(ARTICLES[i][0])).append("</a></li>");
        b.append("</ul>").append(Pages.RELOAD_BUTTON);
        JsonObject webview = events.webviewByLink("https://app.magazine-portal.example/magazine");
        Http.html(ex, 200, Pages.page(webview != null ? Http.str(webview, "name") : "Magazín", b.toString()));
    }

    private void articlePage(HttpExchange ex, int n) throws IOException {
        if (n < 1 || n > ARTICLES.length) {
            Http.html(ex, 404, Pages.page("Článek nenalezen", "<p>Tento článek neexistuje.</p>"));
            return;
        }
        String[] art = ARTICLES[n - 1];
        JsonObject v = events.voucher(Integer.parseInt(art[2]));
        Http.html(ex, 200, Pages.page(art[0], Pages.settings(headers(ex)) + "<p>" + Pages.esc(art[1]) + "</p>"
                + (v == null ? "" : Pages.voucherButtons(List.of(v))) + "<p><a href=\"/magazine\">Zpět na magazín</a></p>"));
    }
}
