/*
 * Stand-in for the app's backend (the JSON endpoints that data/ApiWorker calls), which can't be had
 * here. Written from ApiWorker's own calls and parsing: it keeps users, sessions, friendships, vings
 * with replies and uploads in memory and computes each answer per request. Runs on the JDK's HTTP
 * server; `main` starts it with the seed in stubs/data/seed.json.
 */
package com.alvirio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Runs an HTTP server on the loopback address whose one handler, serve, is synchronized, so
 * requests reach the in-memory maps of users, friendships, vings, sessions, subscriptions and
 * stored file bytes one at a time. Each request body is parsed as multipart or URL-encoded form
 * data, and the VMSessId cookie is looked up in sessions to find the caller. Paths under /json/
 * are dispatched by page name, while any other path returns the stored bytes for that path or a
 * 404. Login, password reset, name and email checks and new-user registration work without a
 * session, but any other /json/ path answers 200 with an empty body when the session is missing or
 * unknown. Answers are built as JSON from userJson and vingJson, and a ving is shown only where
 * visible allows it, which walks up through parents so that a reply follows the visibility of its
 * root ving; loadSeed clears every map before filling them and keeps nextId above each seeded id,
 * so ids handed out later are higher than any seeded one.
 */
public class BackendStub {

    public static final String NOT_ACCEPTED = "0000-00-00 00:00:00";

    public static class User {
        public int id;
        public String username, email, password, hash, picture = "", facebookId;
        public Map<String, String> gcm;
    }

    public static class Friendship {
        public int requester, other;
        public String accepted = NOT_ACCEPTED;
    }

    public static class Ving {
        public int id, userId, parentId, publicVing, publicWall, vingType, vingSave;
        public String title = "", created, expire = "null", thumbnail, video;
        public Set<Integer> recipients = new HashSet<Integer>();
        public Set<Integer> viewers = new HashSet<Integer>();
    }

    private final HttpServer server;
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final List<Friendship> friendships = new ArrayList<Friendship>();
    private final Map<Integer, Ving> vings = new LinkedHashMap<Integer, Ving>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Set<String> subscriptions = new HashSet<String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int nextId = 1000;

    public BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points ApiWorker's setting at this server. */
    public void configureClient() {
        String host = "127.0.0.1:" + getPort();
        System.setProperty("alvirio.api.protocol", "http://");
        System.setProperty("alvirio.api.server", host);
        System.setProperty("alvirio.picture.protocol", "http://");
        System.setProperty("alvirio.profile.pic.server", host + "/profilethumbs");
        System.setProperty("alvirio.thumbnail.server", host + "/thumbs");
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        stub.loadSeed();
        System.out.println("Backend stand-in on http://127.0.0.1:" + stub.getPort());
    }

    // ---- data ----

    /** Replaces all data with stubs/data/seed.json. */
    public synchronized void loadSeed() throws IOException {
        InputStream in = BackendStub.class.getResourceAsStream("/seed.json");
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        try {
            load((JSONObject) JSONValue.parse(reader));
        } finally {
            reader.close();
        }
    }

    private void load(JSONObject seed) {
        users.clear();
        friendships.clear();
        vings.clear();
        sessions.clear();
        subscriptions.clear();
        files.clear();
        for (Object o : (JSONArray) seed.get("users")) {
            JSONObject j = (JSONObject) o;
            User u = new User();
            u.id = num(j.get("id"));
            u.username = (String) j.get("username");
            u.email = (String) j.get("email");
            u.password = (String) j.get("password");
            u.hash = UUID.randomUUID().toString();
            u.facebookId = (String) j.get("facebook_id");
            users.put(u.id, u);
            nextId = Math.max(nextId, u.id + 1);
        }
        for (Object o : (JSONArray) seed.get("friendships")) {
            JSONObject j = (JSONObject) o;
            Friendship f = new Friendship();
            f.requester = num(j.get("requester"));
            f.other = num(j.get("other"));
            if (Boolean.TRUE.equals(j.get("accepted"))) {
                f.accepted = now();
            }
            friendships.add(f);
        }
        for (Object o : (JSONArray) seed.get("vings")) {
            JSONObject j = (JSONObject) o;
            Ving v = newVing(num(j.get("user")), num(j.get("parent")));
            v.id = num(j.get("id"));
            v.title = (String) j.get("title");
            v.publicWall = num(j.get("public_wall"));
            v.vingType = num(j.get("ving_type"));
            v.vingSave = num(j.get("ving_save"));
            if (j.get("to") != null) {
                for (Object r : (JSONArray) j.get("to")) {
                    v.recipients.add(num(r));
                }
            }
            v.video = (String) j.get("video");
            if (j.get("content") != null) {
                files.put("videos/" + v.video, ((String) j.get("content")).getBytes(StandardCharsets.UTF_8));
            }
            vings.put(v.id, v);
            nextId = Math.max(nextId, v.id + 1);
        }
    }

    private Ving newVing(int userId, int parentId) {
        Ving v = new Ving();
        v.id = nextId++;
        v.userId = userId;
        v.parentId = parentId;
        v.created = now();
        v.thumbnail = UUID.randomUUID().toString().replace("-", "").substring(0, 12) + ".jpg";
        return v;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized User userByName(String username) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    public synchronized List<Ving> vingsOf(int userId) {
        List<Ving> list = new ArrayList<Ving>();
        for (Ving v : vings.values()) {
            if (v.userId == userId) {
                list.add(v);
            }
        }
        return list;
    }

    public synchronized Ving ving(int id) {
        return vings.get(id);
    }

    public synchronized Friendship friendship(int a, int b) {
        for (Friendship f : friendships) {
            if ((f.requester == a && f.other == b) || (f.requester == b && f.other == a)) {
                return f;
            }
        }
        return null;
    }

    boolean friends(int a, int b) {
        Friendship f = friendship(a, b);
        return f != null && !NOT_ACCEPTED.equals(f.accepted);
    }

    boolean visible(Ving v, int me) {
        if (v.parentId > 0) {
            Ving parent = vings.get(v.parentId);
            return parent != null && visible(parent, me);
        }
        if (v.userId == me || v.recipients.contains(me)) {
            return true;
        }
        return v.recipients.isEmpty() && (friends(me, v.userId) || v.publicVing == 1 || v.publicWall == 1);
    }

    // ---- HTTP ----

    private synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = new HashMap<String, String>();
        Map<String, byte[]> uploads = new HashMap<String, byte[]>();
        parseBody(ex, params, uploads);
        Integer me = null;
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null && cookie.startsWith("VMSessId=")) {
            me = sessions.get(cookie.substring("VMSessId=".length()).split(";")[0]);
        }
        String[] segments = path.replaceFirst("^/", "").split("/");
        String page = segments.length > 1 && segments[0].equals("json") ? segments[1] : "";
        Object answer;
        if (!path.startsWith("/json/")) {
            byte[] data = files.get(path.substring(1));
            send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
            return;
        } else if (page.equals("login.php")) {
            answer = login(ex, params);
        } else if (page.equals("forgotpassword.php")) {
            answer = result(userByEmail(params.get("emailaddress")) != null);
        } else if (page.equals("confirmuser.php")) {
            answer = result("checkusername".equals(params.get("MM_insert"))
                    ? userByName(params.get("usernamecheck")) == null
                    : userByEmail(params.get("emailcheck")) == null);
        } else if (page.equals("register.php") && "newuser".equals(params.get("MM_insert"))) {
            answer = register(null, params, uploads);
        } else if (me == null || !users.containsKey(me)) {
            answer = null; // calls that need a session answer with an empty body
        } else if (page.equals("register.php")) {
            answer = register(users.get(me), params, uploads);
        } else if (page.equals("wall.php")) {
            answer = segments.length > 2 ? userWall(me, Integer.parseInt(segments[2])) : wall(me);
        } else if (page.equals("public.php")) {
            answer = publicWall(me);
        } else if (page.equals("managefriends.php") || page.equals("facebook.php")) {
            answer = friendsCall(me, params);
        } else if (page.equals("vingadd.php")) {
            answer = addVing(me, params, uploads);
        } else if (page.equals("vings.php")) {
            answer = vingCall(ex, me, Integer.parseInt(segments[2]), segments.length > 3);
        } else if (page.equals("deleteving.php")) {
            answer = deleteVing(me, Integer.parseInt(params.get("delete_ving_id")));
        } else if (page.equals("subscribeving.php")) {
            String key = me + ":" + params.get("subscribe_ving_id");
            answer = result("subscribeving".equals(params.get("MM_insert")) ? subscriptions.add(key) : subscriptions.remove(key));
        } else if (page.equals("gcmregister.php")) {
            answer = gcm(users.get(me), params);
        } else {
            send(ex, 404, new byte[0]);
            return;
        }
        send(ex, 200, answer == null ? new byte[0] : JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
    }

    private Object login(HttpExchange ex, Map<String, String> params) {
        User u = userByEmail(params.get("email"));
        boolean typed = "true".equals(params.get("loginstatus"));
        String given = params.get("password");
        if (u == null || given == null || !given.equals(typed ? u.password : u.hash)) {
            return result(false);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        ex.getResponseHeaders().add("Set-Cookie", "VMSessId=" + token + "; path=/");
        JSONObject o = result(true);
        o.put("hash", u.hash);
        return o;
    }

    private Object register(User u, Map<String, String> params, Map<String, byte[]> uploads) {
        String username = params.get("username");
        String email = params.get("email");
        User byName = userByName(username);
        User byEmail = userByEmail(email);
        JSONObject o = new JSONObject();
        if (username == null || username.trim().isEmpty() || (byName != null && byName != u)) {
            o.put("success", "usernameDuplicate");
        } else if (email == null || email.trim().isEmpty() || (byEmail != null && byEmail != u)) {
            o.put("success", "emailDuplicate");
        } else {
            if (u == null) {
                u = new User();
                u.id = nextId++;
                u.hash = UUID.randomUUID().toString();
                users.put(u.id, u);
            }
            u.username = username;
            u.email = email;
            if (params.get("password") != null) {
                u.password = params.get("password");
                u.hash = UUID.randomUUID().toString();
            }
            if (uploads.containsKey("uploadedfile")) {
                u.picture = u.id + "_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
                files.put("profilethumbs/" + u.picture, uploads.get("uploadedfile"));
            }
            o.put("success", "true");
        }
        return o;
    }

    private JSONObject wall(int me) {
        JSONObject o = new JSONObject();
        o.put("userProfile", list(userJson(users.get(me))));
        JSONArray vingList = new JSONArray();
        for (Ving v : vings.values()) {
            if (v.parentId == 0 && visible(v, me)) {
                vingList.add(0, vingJson(v, me));
            }
        }
        o.put("vingList", vingList);
        JSONArray friends = new JSONArray();
        Set<Integer> known = new HashSet<Integer>();
        known.add(me);
        for (Friendship f : friendships) {
            if (f.requester == me || f.other == me) {
                int other = f.requester == me ? f.other : f.requester;
                known.add(other);
                JSONObject row = userJson(users.get(other));
                row.put("user_id_1", String.valueOf(f.requester));
                row.put("date_accepted", f.accepted);
                friends.add(row);
            }
        }
        o.put("friends", friends);
        JSONArray suggest = new JSONArray();
        for (User u : users.values()) {
            if (!known.contains(u.id)) {
                suggest.add(userJson(u));
            }
        }
        o.put("friendsSuggest", suggest);
        return o;
    }

    private JSONObject userWall(int me, int userId) {
        User u = users.get(userId);
        if (u == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        o.put("userProfile", list(userJson(u)));
        JSONArray vingList = new JSONArray();
        for (Ving v : vings.values()) {
            if (v.parentId == 0 && v.userId == userId && visible(v, me)) {
                vingList.add(0, vingJson(v, me));
            }
        }
        o.put("vingList", vingList);
        o.put("vingListChild", children(vingList, me));
        return o;
    }

    private JSONObject publicWall(int me) {
        JSONArray vingList = new JSONArray();
        for (Ving v : vings.values()) {
            if (v.parentId == 0 && v.recipients.isEmpty() && (v.publicVing == 1 || v.publicWall == 1)) {
                vingList.add(0, vingJson(v, me));
            }
        }
        JSONObject o = new JSONObject();
        o.put("vingList", vingList);
        o.put("vingListChild", children(vingList, me));
        return o;
    }

    private JSONObject children(JSONArray parents, int me) {
        JSONObject children = new JSONObject();
        for (Object p : parents) {
            String id = (String) ((JSONObject) p).get("ving_id");
            children.put(id, replies(Integer.parseInt(id), me));
        }
        return children;
    }

    private JSONArray replies(int parentId, int me) {
        JSONArray list = new JSONArray();
        for (Ving v : vings.values()) {
            if (v.parentId == parentId) {
                list.add(vingJson(v, me));
            }
        }
        return list;
    }

    private Object friendsCall(int me, Map<String, String> params) {
        String action = params.get("MM_insert");
        if ("searchfriend".equals(action) || "facebookfriends".equals(action)) {
            Set<String> fbIds = new HashSet<String>();
            if ("facebookfriends".equals(action)) {
                for (Object o : (JSONArray) JSONValue.parse(params.get("facebookfriend_id"))) {
                    fbIds.add(String.valueOf(((JSONObject) o).get("id")));
                }
            }
            String term = String.valueOf(params.get("friendsearch")).toLowerCase();
            JSONArray found = new JSONArray();
            for (User u : users.values()) {
                boolean match = "searchfriend".equals(action) ? u.username.toLowerCase().contains(term)
                        : u.facebookId != null && fbIds.contains(u.facebookId);
                if (u.id != me && match) {
                    found.add(userJson(u));
                }
            }
            JSONObject o = new JSONObject();
            o.put("friendSearch", found.isEmpty() ? (Object) Boolean.FALSE : found);
            return o;
        }
        if ("facebookuserid".equals(action)) {
            users.get(me).facebookId = params.get("facebookuser_id");
            return result(true);
        }
        int other = num(firstNonNull(params.get("addfriend_id"), params.get("rejectfriend_id"),
                params.get("removefriend_id"), params.get("addfriend_fb_id")));
        Friendship f = friendship(me, other);
        if (!users.containsKey(other) || other == me) {
            return result(false);
        } else if ("addfriend".equals(action) && f == null) {
            f = new Friendship();
            f.requester = me;
            f.other = other;
            friendships.add(f);
        } else if ("addfriendfb".equals(action)) {
            if (f == null) {
                f = new Friendship();
                f.requester = me;
                f.other = other;
                friendships.add(f);
            }
            f.accepted = now();
        } else if ("confirmfriend".equals(action) && f != null && f.requester == other && NOT_ACCEPTED.equals(f.accepted)) {
            f.accepted = now();
        } else if (("rejectfriend".equals(action) || "removefriend".equals(action)) && f != null) {
            friendships.remove(f);
        } else {
            return result(false);
        }
        return result(true);
    }

    private Object addVing(int me, Map<String, String> params, Map<String, byte[]> uploads) {
        byte[] video = uploads.get("uploadedfile");
        int parentId = "vingreply".equals(params.get("MM_insert")) ? num(params.get("parentvingid")) : 0;
        if (video == null || (parentId > 0 && (!vings.containsKey(parentId) || !visible(vings.get(parentId), me)))) {
            return result(false);
        }
        Ving v = newVing(me, parentId);
        v.title = params.get("title") == null ? "" : params.get("title");
        v.publicVing = num(params.get("public"));
        v.vingType = num(params.get("vingtype"));
        v.vingSave = num(params.get("vingsave"));
        for (String to : String.valueOf(params.get("user_id_to")).split(",")) {
            if (to.trim().matches("\\d+")) {
                v.recipients.add(Integer.parseInt(to.trim()));
            }
        }
        v.video = v.id + ".mp4";
        files.put("videos/" + v.video, video);
        vings.put(v.id, v);
        JSONObject o = result(true);
        o.put("ving_id", String.valueOf(v.id));
        return o;
    }

    private Object vingCall(HttpExchange ex, int me, int id, boolean backInformation) {
        Ving v = vings.get(id);
        boolean visible = v != null && visible(v, me);
        JSONObject o = new JSONObject();
        if (!backInformation) {
            o.put("vingURL", visible ? "http://" + ex.getRequestHeaders().getFirst("Host") + "/videos/" + v.video : "");
            if (visible) {
                v.viewers.add(me);
            }
            return o;
        }
        if (!visible) {
            return o;
        }
        JSONObject children = new JSONObject();
        children.put(String.valueOf(id), replies(id, me));
        o.put("vingListChild", children);
        JSONArray recipients = new JSONArray();
        for (int r : v.recipients) {
            recipients.add(userJson(users.get(r)));
        }
        o.put("privateVingUserID", recipients);
        return o;
    }

    private Object deleteVing(int me, int id) {
        Ving v = vings.get(id);
        if (v == null || v.userId != me) {
            return result(false);
        }
        vings.remove(id);
        vings.values().removeIf(reply -> reply.parentId == id);
        return result(true);
    }

    private Object gcm(User u, Map<String, String> params) {
        String action = params.get("MM_insert");
        if ("gcmunregister".equals(action)) {
            if (u.gcm != null && u.gcm.get("register_id").equals(params.get("unregister_id"))) {
                u.gcm = null;
            }
        } else if ("gcmregister".equals(action) || u.gcm != null) {
            u.gcm = new HashMap<String, String>(params);
            u.gcm.remove("MM_insert");
        } else {
            return result(false);
        }
        return result(true);
    }

    // ---- JSON ----

    private JSONObject userJson(User u) {
        JSONObject o = new JSONObject();
        o.put("user_id", String.valueOf(u.id));
        o.put("username", u.username);
        o.put("email", u.email);
        o.put("profile_picture", u.picture);
        return o;
    }

    private JSONObject vingJson(Ving v, int me) {
        JSONObject o = userJson(users.get(v.userId));
        o.remove("email");
        int replies = 0, fresh = 0;
        for (Ving r : vings.values()) {
            if (r.parentId == v.id) {
                replies++;
                if (r.userId != me && !r.viewers.contains(me)) {
                    fresh++;
                }
            }
        }
        o.put("ving_id", String.valueOf(v.id));
        o.put("public_ving", String.valueOf(v.publicVing));
        o.put("public_wall", String.valueOf(v.publicWall));
        o.put("private_ving", v.recipients.isEmpty() ? "0" : "1");
        o.put("title", v.title);
        o.put("date_created", v.created);
        o.put("date_expire", v.expire);
        o.put("expire_flag", "0");
        o.put("ving_type", String.valueOf(v.vingType));
        o.put("ving_save", String.valueOf(v.vingSave));
        o.put("ving_subscribe", subscriptions.contains(me + ":" + v.id) ? "1" : "0");
        o.put("vingback_count", String.valueOf(replies));
        o.put("vingback_count_new", String.valueOf(fresh));
        o.put("ving_views", String.valueOf(v.viewers.size()));
        if (v.userId == me || v.viewers.contains(me)) {
            o.put("vings_watched_id", String.valueOf(v.id));
        }
        o.put("ving_thumbnail", v.thumbnail);
        return o;
    }

    private static JSONObject result(boolean success) {
        JSONObject o = new JSONObject();
        o.put("success", success);
        return o;
    }

    private static JSONArray list(Object item) {
        JSONArray a = new JSONArray();
        a.add(item);
        return a;
    }

    // ---- helpers ----

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(String.valueOf(email))) {
                return u;
            }
        }
        return null;
    }

    private static String firstNonNull(String... values) {
        for (String v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static int num(Object o) {
        try {
            return o == null ? 0 : Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void parseBody(HttpExchange ex, Map<String, String> params, Map<String, byte[]> uploads) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        byte[] body = buf.toByteArray();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String value = part.substring(split + 4, part.length() - 2);
                String name = head.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    uploads.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else if (body.length > 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
    }
}
