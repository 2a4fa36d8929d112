/*
 * handle runs each exchange through parse, which fills a Req with the host, up to three path
 * segments, the query, the form body and the OAuth parameters, and which checks the signature and
 * sets the user for a known access token. route then runs under the store's lock and returns a
 * map, a list or a Reply. Errors and answers that are not JSON travel as a thrown Reply. handle
 * writes the result as raw bytes, text, msgpack or JSON. Login goes through request_token, then
 * authorize, then access_token, which trades the verifier or a Facebook token for an access token.
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.Source;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import stubserver.Store.Comment;
import stubserver.Store.Event;
import stubserver.Store.Note;
import stubserver.Store.Shout;
import stubserver.Store.Token;
import stubserver.Store.User;

/**
 * Stands in for the community API server at http://api.community.example:80/ (and the shout web
 * pages at http://shouts.example/ that deep links scrape), which cannot be had: a small working
 * replacement on the JDK's HTTP server, data in memory (Store). Paths are the values of the app's
 * R.string API pieces (src/main/res/values/api.xml). URLs with the ".msgpack" suffix are answered
 * in msgpack, the others in JSON. OAuth 1.0a as signpost signs it (HMAC-SHA1 Authorization header).
 * The app reaches it through the JVM's proxy setting (-Dhttp.proxyHost/-Dhttp.proxyPort), so
 * requests arrive with absolute URIs; direct requests to the port are served as the API too.
 */
public class StubServer {
    // The same values as R.string.oauth_consumer_key / oauth_consumer_secret in api.xml.
    static final String CONSUMER_KEY = "renlabex-android";
    static final String CONSUMER_SECRET = "renlabex-android-secret";
    static final String CALLBACK = "renlabex://oauth/callback";
    static final String API_HOST = "api.community.example";
    static final String SHOUT_HOST = "shouts.example";
    static final int PAGE = 20;

    private final HttpServer server;
    public final Store store = new Store();
    private final Gson gson = new Gson();
    private final MessagePack msgpack = new MessagePack();
    private final SecureRandom random = new SecureRandom();
    /** Each request is logged when started from main; in-process (tests, the start) it stays quiet. */
    private boolean log;

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        s.log = true;
        System.out.println("Stub server on port " + s.getPort() + " (point the app at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + s.getPort() + ")");
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An answer other than 200 JSON/msgpack: a status with a body, a redirect or raw bytes. */
    static class Reply extends Exception {
        final int code;
        final Object body;
        String type, location;

        Reply(int code, Object body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    static Reply fail(int code, String message) {
        return new Reply(code, Store.map("code", String.valueOf(code), "message", message));
    }

    static Reply raw(String type, byte[] bytes) {
        Reply r = new Reply(200, bytes);
        r.type = type;
        return r;
    }

    static Map<String, Object> ok(String message) {
        return Store.map("code", "200", "message", message);
    }

    /** One parsed request. */
    static class Req {
        String method, host, contentType;
        URI uri;
        String[] seg;
        boolean msgpack;
        final Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>(), oauth = new LinkedHashMap<>();
        byte[] body = new byte[0];
        User user;

        String q(String name) {
            return query.containsKey(name) ? query.get(name) : form.get(name);
        }

        String arg() {
            return seg.length > 1 ? seg[1] : null;
        }

        int intQ(String name, int def) {
            try {
                return Integer.parseInt(q(name));
            } catch (RuntimeException e) {
                return def;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        Object result;
        try {
            parse(ex, r);
            synchronized (store) {
                result = route(r);
            }
        } catch (Reply reply) {
            result = reply;
        } catch (Exception e) {
            e.printStackTrace();
            result = fail(500, String.valueOf(e));
        }
        Reply reply = result instanceof Reply ? (Reply) result : new Reply(200, result);
        byte[] out;
        String type = reply.type;
        if (reply.body instanceof byte[]) {
            out = (byte[]) reply.body;
        } else if (reply.body instanceof String) {
            out = ((String) reply.body).getBytes(StandardCharsets.UTF_8);
        } else if (r.msgpack) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Packer packer = msgpack.createPacker(bytes);
            packer.write(toValue(reply.body));
            out = bytes.toByteArray();
            type = "application/x-msgpack";
        } else {
            out = (reply.body == null ? "" : gson.toJson(reply.body)).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        if (log) {
            System.out.println(r.method + " " + r.uri + " -> " + reply.code + (r.user != null ? " (" + r.user.nick + ")" : ""));
        }
        ex.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Value toValue(Object o) {
        if (o == null) {
            return ValueFactory.createNilValue();
        } else if (o instanceof Map) {
            List<Value> kv = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getValue() != null) {
                    kv.add(ValueFactory.createRawValue(String.valueOf(e.getKey())));
                    kv.add(toValue(e.getValue()));
                }
            }
            return ValueFactory.createMapValue(kv.toArray(new Value[0]));
        } else if (o instanceof Collection) {
            List<Value> items = new ArrayList<>();
            for (Object item : (Collection<?>) o) {
                items.add(toValue(item));
            }
            return ValueFactory.createArrayValue(items.toArray(new Value[0]));
        } else if (o instanceof Boolean) {
            return ValueFactory.createBooleanValue((Boolean) o);
        } else if (o instanceof Number) {
            return ValueFactory.createIntegerValue(((Number) o).longValue());
        }
        return ValueFactory.createRawValue(String.valueOf(o));
    }

    // ---- request parsing and OAuth ----

    private void parse(HttpExchange ex, Req r) throws IOException, Reply {
        r.method = ex.getRequestMethod();
        r.uri = ex.getRequestURI();
        String host = r.uri.isAbsolute() ? r.uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = r.uri.getRawPath() == null ? "" : r.uri.getRawPath().replaceFirst("^/+", "");
        if (path.endsWith(".msgpack")) {
            r.msgpack = true;
            path = path.substring(0, path.length() - ".msgpack".length());
        }
        r.seg = path.split("/", path.startsWith("imagews/") ? 2 : 3);
        for (int i = 1; i < r.seg.length && !path.startsWith("imagews/"); i++) {
            r.seg[i] = URLDecoder.decode(r.seg[i], "UTF-8");
        }
        // a client may send a query's non-ASCII characters as raw UTF-8 bytes, which the request line reads as Latin-1
        decodeForm(r.uri.getRawQuery() == null ? null : new String(r.uri.getRawQuery().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), r.query);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            r.body = bytes.toByteArray();
        }
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (r.contentType != null && r.contentType.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(r.body, StandardCharsets.UTF_8), r.form);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
            while (m.find()) {
                r.oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            if (e.getKey().startsWith("oauth_") && !r.oauth.containsKey(e.getKey())) {
                r.oauth.put(e.getKey(), e.getValue());
            }
        }
        String token = r.oauth.get("oauth_token");
        if (token != null && !r.seg[0].equals("oauth")) {
            Token t = store.accessTokens.get(token);
            if (t == null) {
                throw fail(401, "Token desconocido o revocado");
            }
            checkSignature(r, t.secret);
            r.user = t.user;
        } else if (r.oauth.containsKey("oauth_signature") && !r.seg[0].equals("oauth")) {
            checkSignature(r, null);
        }
    }

    private static void decodeForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HMAC-SHA1 over the OAuth base string, taken with and without the form body parameters. */
    private void checkSignature(Req r, String tokenSecret) throws Reply {
        if (!CONSUMER_KEY.equals(r.oauth.get("oauth_consumer_key"))) {
            throw fail(401, "Consumidor desconocido");
        }
        String given = r.oauth.get("oauth_signature");
        int port = r.uri.getPort();
        String url = "http://" + (r.uri.isAbsolute() ? r.uri.getHost() + (port > 0 && port != 80 ? ":" + port : "") : API_HOST)
                + (r.uri.getRawPath() == null || r.uri.getRawPath().isEmpty() ? "/" : r.uri.getRawPath());
        for (int withBody = 1; withBody >= 0; withBody--) {
            TreeMap<String, TreeSet<String>> params = new TreeMap<>();
            List<Map<String, String>> sources = new ArrayList<>();
            sources.add(r.query);
            sources.add(r.oauth);
            if (withBody == 1) {
                sources.add(r.form);
            }
            for (Map<String, String> source : sources) {
                for (Map.Entry<String, String> e : source.entrySet()) {
                    if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
                        params.computeIfAbsent(enc(e.getKey()), k -> new TreeSet<>()).add(enc(e.getValue()));
                    }
                }
            }
            StringBuilder normalized = new StringBuilder();
            for (Map.Entry<String, TreeSet<String>> e : params.entrySet()) {
                for (String v : e.getValue()) {
                    normalized.append(normalized.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(v);
                }
            }
            String base = r.method.toUpperCase(Locale.ROOT) + "&" + enc(url) + "&" + enc(normalized.toString());
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec((enc(CONSUMER_SECRET) + "&" + enc(tokenSecret == null ? "" : tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                if (Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(given)) {
                    return;
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        throw fail(401, "Firma OAuth inválida");
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private Object oauth(Req r) throws Reply {
        String step = r.arg() == null ? "" : r.arg();
        String token = r.oauth.containsKey("oauth_token") ? r.oauth.get("oauth_token") : r.q("oauth_token");
        Token t = token == null ? null : store.requestTokens.get(token);
        if (step.equals("request_token")) {
            checkSignature(r, null);
            t = new Token();
            t.token = newToken();
            t.secret = newToken();
            String callback = r.oauth.get("oauth_callback");
            t.callback = callback == null || callback.equals("oob") ? CALLBACK : callback;
            store.requestTokens.put(t.token, t);
            return form("oauth_token", t.token, "oauth_token_secret", t.secret, "oauth_callback_confirmed", "true");
        } else if (step.equals("authorize") && r.q("access_token") == null) {
            return loginPage(r, t);
        } else if (step.equals("authorized")) {
            return html(200, "<html><body><p>Sesión iniciada.</p></body></html>");
        } else if (step.equals("authorize")) {
            User u = store.userByFacebookToken(r.q("access_token"));
            if (u == null) {
                throw new Reply(404, Store.map("code", 404, "message", "No hay una cuenta para este usuario de Facebook"));
            }
            if (t == null) {
                throw new Reply(400, Store.map("code", 400, "message", "Token de solicitud desconocido"));
            }
            t.user = u;
            t.verifier = newToken();
            Reply redirect = new Reply(302, "");
            redirect.location = t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + enc(t.token) + "&oauth_verifier=" + enc(t.verifier);
            return redirect;
        } else if (step.equals("access_token")) {
            if (t == null) {
                throw fail(401, "Token de solicitud desconocido");
            }
            String fbToken = r.q("access_token");
            if (fbToken != null) {
                User u = store.userByFacebookToken(fbToken);
                t.user = u != null ? u : store.userByRef(fbToken);
            } else {
                checkSignature(r, t.secret);
                String verifier = r.oauth.containsKey("oauth_verifier") ? r.oauth.get("oauth_verifier") : r.q("oauth_verifier");
                if (t.verifier == null || !t.verifier.equals(verifier)) {
                    throw fail(401, "Verificador inválido");
                }
            }
            if (t.user == null) {
                throw fail(401, "Token no autorizado");
            }
            store.requestTokens.remove(t.token);
            Token access = new Token();
            access.token = newToken();
            access.secret = newToken();
            access.user = t.user;
            store.accessTokens.put(access.token, access);
            return form("oauth_token", access.token, "oauth_token_secret", access.secret, "user_id", String.valueOf(t.user.id), "nick", t.user.nick);
        }
        throw fail(404, "No existe");
    }

    /**
     * The e-mail login of the web flow: a form asking for the e-mail or nick; once posted, a page
     * whose own URL carries oauth_token and oauth_verifier (LoginWebViewActivity reads them there).
     */
    private Object loginPage(Req r, Token t) throws Reply {
        if (t == null) {
            return html(400, "<html><body><p>Token de solicitud desconocido.</p></body></html>");
        }
        String login = r.q("login");
        User u = null;
        for (User each : store.users.values()) {
            u = login != null && (login.equalsIgnoreCase(each.email) || login.equalsIgnoreCase(each.nick)) ? each : u;
        }
        if (u == null) {
            return html(200, "<html><body><form method=\"post\" action=\"authorize\"><p>" + (login == null ? "" : "No hay una cuenta con ese e-mail o nick.")
                    + "</p><input type=\"hidden\" name=\"oauth_token\" value=\"" + t.token + "\"><input name=\"login\" placeholder=\"E-mail o nick\">"
                    + "<button type=\"submit\">Entrar</button></form></body></html>");
        }
        t.user = u;
        t.verifier = newToken();
        Reply redirect = new Reply(302, "");
        redirect.location = Store.BASE + "oauth/authorized?oauth_token=" + enc(t.token) + "&oauth_verifier=" + enc(t.verifier);
        return redirect;
    }

    private static Reply html(int code, String page) {
        Reply r = new Reply(code, page);
        r.type = "text/html; charset=utf-8";
        return r;
    }

    private static Reply form(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i > 0 ? "&" : "").append(enc(kv[i])).append('=').append(enc(kv[i + 1]));
        }
        Reply r = raw("application/x-www-form-urlencoded", sb.toString().getBytes(StandardCharsets.UTF_8));
        return r;
    }

    // ---- routes ----

    private Object route(Req r) throws Exception {
        if (r.host.equals(SHOUT_HOST)) {
            return shoutPage(r);
        }
        if (r.uri.isAbsolute() && !r.host.equals(API_HOST)) {
            throw fail(404, "Host no servido: " + r.host);
        }
        String a = r.seg[0];
        switch (a) {
            case "oauth":
                return oauth(r);
            case "user_create_suggest":
                return suggestUser(r);
            case "user_create":
                return createUser(r);
            case "complaints_reasons":
                return Store.map("1", "Spam o publicidad", "2", "Contenido ofensivo", "3", "Contenido sexual", "4", "Violencia", "5", "Otro motivo");
            case "trending_topics":
                return store.trendingTopics();
            case "shoutcomment_one":
                return store.commentJson(comment(r.q("comment_id")));
            case "comment_replies":
                return replies(r);
            case "attachments":
                return attachmentFile(r.arg());
            case "avatars":
                return avatarPng(r.arg());
            case "imagews":
                return imageService(r);
        }
        User me = r.user;
        // Without a session (requests signed with the consumer only) the public lists and shouts can be read.
        switch (a) {
            case "popular":
                // popular/recent?sort_by=likes (popular tab); popular/<period> (TrendingApi) ranks by activity
                String sort = r.q("sort_by") != null ? r.q("sort_by") : "activity";
                return page(sortBy(since(live(), period(r.arg())), sort), r.intQ("page", 1), r.intQ("count", PAGE), me);
            case "public":
                return publicShouts(r, me);
            case "showshout":
                return store.shoutJson(shout(r.arg()), null, me);
            case "shoutcomment":
                return comments(r);
            case "hashtagshout_search":
                return Store.map("result", store.shoutList(page(search(r.q("q")), r.intQ("page", 1), r.intQ("count", PAGE)), me));
        }
        if (me == null) {
            throw fail(401, "Se necesita una sesión");
        }
        switch (a) {
            case "newsfeed":
                return newsFeed(r, me);
            case "createshout":
                return createShout(r, me);
            case "usershouts":
                return userShouts(r, r.arg() == null ? me : user(r.arg()), me);
            case "likeshout":
                return likeShout(shout(r.arg()), me);
            case "reshout":
                return reshout(shout(r.arg()), me);
            case "shoutfav":
                return favorite(shout(r.arg()), me, true);
            case "shoutunfav":
                return favorite(shout(r.arg()), me, false);
            case "shoutfav_list":
                return favorites(me);
            case "deleteshout":
                return deleteShout(shout(r.arg()), me);
            case "complaints":
                return complain(r, shout(r.arg()), me);
            case "commentshout":
                return addComment(r, me);
            case "replycommentshout":
                return addReply(r, me);
            case "like_comment":
            case "like_reply":
                return vote(comment(r.q("comment_id")), me, 1);
            case "dislike_comment":
            case "dislike_reply":
                return vote(comment(r.q("comment_id")), me, -1);
            case "userinfo":
            case "userinfobynick":
                return store.userInfo(r.arg() == null ? me : user(r.arg()), me);
            case "userstats":
                return store.stats(r.arg() == null ? me : user(r.arg()));
            case "trending_users":
                return trendingUsers(me);
            case "followuser":
                return follow(me, user(r.arg()), true);
            case "unfollowuser":
                return follow(me, user(r.arg()), false);
            case "followersusers":
            case "followingusers":
                return follows(user(r.arg()), a.equals("followersusers"), r, me);
            case "attachupload":
                return upload(r);
            case "linkupload":
                return linkUpload(r.q("url"));
            case "notifications":
                return notifications(r, me);
            case "notification_mark_as_read":
                return markAsRead(r.q("notification_id"), me);
            case "notification_receive":
                return ok("Recibida");
            case "notification_subscribe_android":
                me.devices.add(r.q("device_id"));
                return ok("Dispositivo suscripto");
            case "notification_unsubscribe":
                if (!me.devices.remove(r.arg())) {
                    throw fail(400, "Dispositivo no suscripto");
                }
                return ok("Dispositivo desuscripto");
            case "notifications_config_view":
                return me.notificationConfig;
            case "notifications_config_add":
                me.notificationConfig.put(String.valueOf(r.q("event_name")), r.q("from_who"));
                return ok("Configuración guardada");
        }
        throw fail(404, "No existe: " + r.uri.getPath());
    }

    private Shout shout(String id) throws Reply {
        Shout s = store.shout(id);
        if (s == null) {
            throw fail(404, "El shout no existe");
        }
        return s;
    }

    private Comment comment(String id) throws Reply {
        Comment c = store.comment(id);
        if (c == null) {
            throw fail(404, "El comentario no existe");
        }
        return c;
    }

    private User user(String ref) throws Reply {
        User u = store.userByRef(ref);
        if (u == null) {
            throw fail(404, "El usuario no existe");
        }
        return u;
    }

    /** The app URL-encodes free text before the form encoding; undo that second layer. */
    private static String text(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---- users ----

    private Object suggestUser(Req r) {
        String base = "usuario";
        int n = store.users.size() + 1;
        while (store.userByRef(base + n) != null) {
            n++;
        }
        return Store.map("nick", base + n, "name", "", "last_name", "", "email", "", "birthday", "", "gender", "", "country", "");
    }

    private Object createUser(Req r) throws Reply {
        String token = r.q("facebook_access_token"), nick = r.q("nick");
        if (token == null || token.isEmpty() || nick == null || !nick.matches("[A-Za-z]\\w{1,29}")) {
            throw new Reply(400, Store.map("code", 400, "message", "Faltan datos o el nick no es válido"));
        }
        if (store.userByRef(nick) != null) {
            throw new Reply(400, Store.map("code", 400, "message", "El nick ya está en uso"));
        }
        if (store.userByFacebookToken(token) != null) {
            throw new Reply(400, Store.map("code", 400, "message", "Ya hay una cuenta para este usuario de Facebook"));
        }
        User u = new User();
        u.id = store.next();
        u.nick = nick;
        u.name = r.q("name");
        u.lastName = r.q("last_name");
        u.email = r.q("email");
        u.birthday = r.q("birthday");
        u.gender = r.q("gender");
        u.country = r.q("country");
        u.fbToken = token;
        store.users.put(u.id, u);
        return store.userInfo(u, u);
    }

    private Object follow(User me, User other, boolean on) throws Reply {
        if (other == me) {
            throw fail(400, "No puedes seguirte a ti mismo");
        }
        if (on && me.following.add(other.id)) {
            other.followers.add(me.id);
            store.notify(other, me, "user-new-follower", "user", store.owner(me));
        } else if (!on) {
            me.following.remove(other.id);
            other.followers.remove(me.id);
        }
        return ok(on ? "Siguiendo" : "Dejaste de seguir");
    }

    private Object follows(User u, boolean followers, Req r, User me) {
        List<User> list = new ArrayList<>();
        for (int id : followers ? u.followers : u.following) {
            list.add(store.users.get(id));
        }
        return store.userList(page(list, r.intQ("page", 1), r.intQ("count", 25)), me);
    }

    private Object trendingUsers(User me) {
        List<User> list = new ArrayList<>();
        for (User u : store.users.values()) {
            if (u != me && !me.following.contains(u.id)) {
                list.add(u);
            }
        }
        list.sort(Comparator.comparingInt((User u) -> -u.followers.size()).thenComparingInt(u -> -store.shoutCount(u)));
        return store.userList(page(list, 1, PAGE), me);
    }

    // ---- shouts and lists ----

    private List<Shout> live() {
        List<Shout> list = new ArrayList<>();
        for (Shout s : store.shouts.values()) {
            if (!s.deleted) {
                list.add(s);
            }
        }
        Collections.reverse(list);
        return list;
    }

    private static long period(String p) {
        Matcher m = Pattern.compile("(\\d+)([mh])").matcher(p == null ? "" : p);
        return m.matches() ? Long.parseLong(m.group(1)) * (m.group(2).equals("m") ? 60000L : 3600000L) : 0;
    }

    private static List<Shout> since(List<Shout> list, long period) {
        if (period > 0) {
            long from = System.currentTimeMillis() - period;
            list.removeIf(s -> s.time < from);
        }
        return list;
    }

    private static List<Shout> sortBy(List<Shout> list, String key) {
        if ("likes".equals(key)) {
            list.sort(Comparator.comparingInt((Shout s) -> -s.likes.size()));
        } else if ("activity".equals(key)) {
            list.sort(Comparator.comparingInt((Shout s) -> -(s.likes.size() + s.reshouts.size() + s.favorites.size())));
        }
        return list;
    }

    static <T> List<T> page(List<T> list, int page, int count) {
        int from = Math.max(0, (page - 1) * count);
        return new ArrayList<>(list.subList(Math.min(from, list.size()), Math.min(from + count, list.size())));
    }

    private List<Object> page(List<Shout> list, int page, int count, User me) {
        return store.shoutList(page(list, page, count), me);
    }

    /** max_id gives what is newer than that id (refresh), since_id what is older (paging). */
    private static boolean inWindow(int id, Req r) {
        String max = r.q("max_id"), since = r.q("since_id");
        return (max == null || !max.matches("\\d+") || id > Integer.parseInt(max))
                && (since == null || !since.matches("\\d+") || id < Integer.parseInt(since));
    }

    private Object newsFeed(Req r, User me) {
        List<Object> res = new ArrayList<>();
        for (int i = store.events.size() - 1; i >= 0 && res.size() < r.intQ("count", PAGE); i--) {
            Event e = store.events.get(i);
            User actor = e.actor();
            if (!e.shout.deleted && (actor == me || me.following.contains(actor.id)) && inWindow(e.id, r)) {
                // an entry's time is that of the event that put it in the feed (a reshout's own time)
                Map<String, Object> shout = store.shoutJson(e.shout, e.by, me);
                shout.put("created", Store.iso(e.time));
                res.add(Store.map("id", String.valueOf(e.id), "object", shout));
            }
        }
        return res;
    }

    private Object publicShouts(Req r, User me) {
        List<Shout> list = new ArrayList<>();
        for (Shout s : live()) {
            if (inWindow(s.id, r)) {
                list.add(s);
            }
        }
        int count = r.intQ("count", PAGE);
        return store.shoutList(page(sortBy(list, r.q("sort_by")), r.intQ("start", 0) / Math.max(1, count) + 1, count), me);
    }

    private Object userShouts(Req r, User u, User me) {
        List<Object> res = new ArrayList<>();
        for (int i = store.events.size() - 1; i >= 0; i--) {
            Event e = store.events.get(i);
            if (!e.shout.deleted && e.actor() == u) {
                res.add(store.shoutJson(e.shout, e.by, me));
            }
        }
        return page(res, r.intQ("page", 1), r.intQ("count", PAGE));
    }

    private List<Shout> search(String q) {
        String query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<Shout> list = new ArrayList<>();
        for (Shout s : live()) {
            String body = s.body == null ? "" : s.body.toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && (query.startsWith("#") ? (" " + body + " ").matches("(?s).*" + Pattern.quote(query) + "\\b.*") : body.contains(query))) {
                list.add(s);
            }
        }
        return list;
    }

    private Object createShout(Req r, User me) throws Reply {
        String body = text(r.q("body")), attachment = r.q("attachment");
        Map<String, Object> att = null;
        if (attachment != null && !attachment.isEmpty()) {
            // attachment_type is AttachmentType.getApiName(): 1 picture, 2 video, 3 link
            String kind = String.valueOf(r.q("attachment_type")).toLowerCase(Locale.ROOT);
            if (store.links.containsKey(attachment)) {
                att = new LinkedHashMap<>(store.links.get(attachment));
            } else if (kind.equals("3") || kind.contains("link")) {
                att = new LinkedHashMap<>(store.links.get(String.valueOf(linkUpload(attachment).get("id"))));
            } else if (attachment.startsWith(Store.BASE + "attachments/") || kind.matches("1|.*(pic|im|photo).*")) {
                att = pictureAttachment(attachment);
            } else {
                att = Store.map("url", attachment, "type", Store.VIDEO);
            }
        }
        if ((body == null || body.trim().isEmpty()) && att == null) {
            throw new Reply(400, Store.map("error", "empty", "message", "El shout está vacío", "detail", "body"));
        }
        Shout s = store.addShout(me, body, att);
        return store.shoutJson(s, null, me);
    }

    private Map<String, Object> pictureAttachment(String url) {
        Map<String, Object> info = null;
        byte[] bytes = store.files.get(url.substring(url.lastIndexOf('/') + 1));
        if (bytes != null) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                info = img == null ? null : Store.map("width", img.getWidth(), "height", img.getHeight());
            } catch (IOException ignored) {
            }
        }
        return Store.map("url", url, "type", Store.PICTURE, "imageinfo", info);
    }

    private Object likeShout(Shout s, User me) throws Reply {
        if (!s.likes.add(me.id)) {
            throw fail(400, "Ya te gusta este shout");
        }
        store.notify(s.owner, me, "shout-new-vote", "shout", store.shoutJson(s, null, s.owner));
        return ok("Te gusta");
    }

    private Object reshout(Shout s, User me) throws Reply {
        if (s.owner == me || !s.reshouts.add(me.id)) {
            throw fail(400, "No se puede compartir este shout");
        }
        store.addEvent(s, me);
        store.notify(s.owner, me, "shout-new-spam", "shout", Store.map("id", String.valueOf(s.id), "parent", store.shoutJson(s, null, s.owner)));
        return ok("Compartido");
    }

    private Object favorite(Shout s, User me, boolean on) {
        if (on && s.favorites.add(me.id)) {
            store.notify(s.owner, me, "shout-new-favorite", "shout", store.shoutJson(s, null, s.owner));
        } else if (!on) {
            s.favorites.remove(me.id);
        }
        return ok(on ? "Agregado a favoritos" : "Quitado de favoritos");
    }

    private Object favorites(User me) {
        List<Shout> list = new ArrayList<>();
        for (Shout s : live()) {
            if (s.favorites.contains(me.id)) {
                list.add(s);
            }
        }
        return store.shoutList(list, me);
    }

    private Object deleteShout(Shout s, User me) throws Reply {
        if (s.owner != me) {
            throw fail(403, "Solo puedes borrar tus shouts");
        }
        s.deleted = true;
        return ok("Borrado");
    }

    private Object complain(Req r, Shout s, User me) {
        store.complaints.add(Store.map("shout", s.id, "user", me.id, "reason", r.q("reason"), "body", text(r.q("body"))));
        return ok("Denuncia recibida");
    }

    // ---- comments and replies ----

    private Object comments(Req r) throws Reply {
        Shout s = shout(r.q("object_id"));
        List<Object> res = new ArrayList<>();
        for (Comment c : store.comments.values()) {
            if (c.shout == s && c.parent == null) {
                res.add(store.commentJson(c));
            }
        }
        // the app reads 50 comments a page (CommentsFragment.pageSize)
        return page(res, r.intQ("page", 1), 50);
    }

    private Object replies(Req r) throws Reply {
        List<Object> res = new ArrayList<>();
        for (Comment c : comment(r.q("comment_id")).replies) {
            res.add(store.commentJson(c));
        }
        return page(res, r.intQ("page", 1), r.intQ("size", PAGE));
    }

    private Object addComment(Req r, User me) throws Reply {
        Shout s = shout(r.q("object_id"));
        String body = text(r.q("body"));
        if (body == null || body.trim().isEmpty()) {
            throw fail(400, "El comentario está vacío");
        }
        return store.commentJson(store.addComment(me, s, null, body));
    }

    private Object addReply(Req r, User me) throws Reply {
        Comment parent = comment(r.q("parent_comment"));
        String body = text(r.q("body"));
        if (body == null || body.trim().isEmpty()) {
            throw new Reply(200, Store.map("code", "400", "message", "La respuesta está vacía"));
        }
        return store.commentJson(store.addComment(me, parent.shout, parent.parent != null ? parent.parent : parent, body));
    }

    private Object vote(Comment c, User me, int vote) throws Reply {
        Integer old = c.votes.put(me.id, vote);
        if (old != null && old == vote) {
            throw fail(400, "Ya votaste este comentario");
        }
        if (vote > 0 && c.parent == null) {
            store.notify(c.owner, me, "comment-new-vote-positive", "shout", store.shoutJson(c.shout, null, c.owner));
        }
        return ok("Voto registrado");
    }

    // ---- notifications ----

    private Object notifications(Req r, User me) {
        List<Object> res = new ArrayList<>();
        for (int i = store.notes.size() - 1; i >= 0 && res.size() < r.intQ("count", PAGE); i--) {
            Note n = store.notes.get(i);
            if (n.to == me && inWindow(n.id, r)) {
                res.add(store.noteJson(n));
            }
        }
        return res;
    }

    private Object markAsRead(String id, User me) throws Reply {
        for (Note n : store.notes) {
            if (n.to == me && String.valueOf(n.id).equals(id)) {
                n.viewed = true;
                return ok("Leída");
            }
        }
        throw fail(404, "La notificación no existe");
    }

    // ---- uploads, files, images ----

    private Object upload(Req r) throws Reply {
        byte[] data = r.body;
        String type = r.contentType == null ? "" : r.contentType;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && m.find()) {
            data = filePart(r.body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1));
        }
        String ext = data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' ? ".gif"
                : data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' ? ".png" : ".jpg";
        if (data.length == 0) {
            throw new Reply(400, Store.map("code", "400", "message", "Archivo vacío", "error", "empty"));
        }
        String name = store.next() + ext;
        store.files.put(name, data);
        return Store.map("url", Store.BASE + "attachments/" + name, "type", Store.PICTURE);
    }

    /** The content of the first part that carries a file name (or else the last part). */
    private static byte[] filePart(byte[] body, byte[] boundary) {
        byte[] found = new byte[0];
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(body, boundary, headersEnd);
            if (end < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            found = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end - 2));
            if (headers.contains("filename=")) {
                break;
            }
            start = end;
        }
        return found;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Object attachmentFile(String name) throws Reply {
        byte[] data = name == null ? null : store.files.get(name);
        if (data == null) {
            throw fail(404, "El archivo no existe");
        }
        return raw(name.endsWith(".gif") ? "image/gif" : name.endsWith(".png") ? "image/png" : "image/jpeg", data);
    }

    /** A plain one-colour square for each user. */
    private Object avatarPng(String name) throws Reply, IOException {
        User u = store.userByRef(name == null ? null : name.replace(".png", ""));
        if (u == null) {
            throw fail(404, "El usuario no existe");
        }
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((u.id * 0.13f) % 1f, 0.5f, 0.85f);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return raw("image/png", out.toByteArray());
    }

    /** The image service of R.string.non_kn3_image_ws: json/<url>, resizeW/<w>/<url>, crop/<w>x<h>/<url>. */
    private Object imageService(Req r) throws Reply {
        String rest = r.arg() == null ? "" : r.arg();
        String url = rest.replaceFirst("^(json|resizeW/\\d+|crop/\\d+x\\d+)/", "");
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (rest.startsWith("json/")) {
            Object info = pictureAttachment(name).get("imageinfo");
            if (info == null) {
                throw fail(404, "Imagen desconocida");
            }
            return Store.map("img", info);
        }
        return attachmentFile(name);
    }

    /** Title and description from the page when it can be fetched, else from the URL itself. */
    private Map<String, Object> linkUpload(String url) throws Reply {
        if (url == null || !url.matches("(?i)https?://\\S+")) {
            throw new Reply(400, Store.map("code", "400", "message", "URL no válida"));
        }
        String title = null, description = null;
        try {
            URLConnection c = new URL(url).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            try (InputStream in = c.getInputStream()) {
                Source page = new Source(in);
                Element t = page.getFirstElement(HTMLElementName.TITLE);
                title = t == null ? null : t.getTextExtractor().toString().trim();
                for (Element meta : page.getAllElements(HTMLElementName.META)) {
                    String key = String.valueOf(meta.getAttributeValue("name")) + String.valueOf(meta.getAttributeValue("property"));
                    if (description == null && key.toLowerCase(Locale.ROOT).contains("description")) {
                        description = meta.getAttributeValue("content");
                    }
                }
            }
        } catch (Exception e) {
            // offline or not a page: the URL speaks for itself
        }
        URI u = URI.create(url.replace(" ", "%20"));
        if (title == null || title.isEmpty()) {
            String path = u.getPath() == null ? "" : u.getPath().replaceAll("/+$", "");
            title = u.getHost() + (path.isEmpty() ? "" : " - " + path.substring(path.lastIndexOf('/') + 1));
        }
        Map<String, Object> link = Store.map("id", String.valueOf(store.next()), "url", url, "title", title,
                "description", description != null ? description : url);
        Map<String, Object> attachment = new LinkedHashMap<>(link);
        attachment.remove("id");
        attachment.put("type", Store.LINK);
        store.links.put((String) link.get("id"), attachment);
        return link;
    }

    /** The shout's web page, reduced to what the app's deep link reads (class shout-action-activity, data-id). */
    private Object shoutPage(Req r) throws Reply {
        String path = r.uri.getPath() == null ? "" : r.uri.getPath().replaceAll("/+$", "");
        Shout s = store.shout(path.substring(path.lastIndexOf('/') + 1));
        if (s == null) {
            throw html(404, "<html><body>No existe</body></html>");
        }
        String html = "<html><head><title>" + s.owner.nick + "</title></head><body><div class=\"shout-action-activity\" data-id=\""
                + s.id + "\">" + (s.body == null ? "" : s.body.replace("<", "&lt;")) + "</div></body></html>";
        return raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
