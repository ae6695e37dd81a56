// Stands in for the realm's REST server, written for this project (the real server can't be had).
// Serves what si.peldero.network.api.FacilityApi calls, from the data in a JSON file (system
// property "server.data", or given to start) kept in memory: realm lookup by code, login, realm
// switch, logout, device token, password reset, file upload (files kept in a folder, system
// property "server.files" or a fresh temporary one) and the cleanup assignments (a confirmed one is
// also written into the spaces' cleanups in the Firestore stand-in, as the realm's backend does).
// Listens on the loopback address over plain HTTP.
package server;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Answers HTTP requests on the loopback address from realm and account data held in memory,
 * through one running instance created by start. handle reads each request body, then route picks
 * the handler by method and decoded path while holding the instance's lock, so only one request
 * changes the state at a time. A handler reports an error by throwing Failure, which handle turns
 * into a JSON {"error": ...} answer with that status; any other RuntimeException, IOException or
 * LinkageError becomes status 500. Calls that need a login build a Session from the Authorization
 * header, checked by tokens.verify and by the user's membership in the token's realm. reset
 * reloads only the data and the reset ids taken from it, keeping device tokens, sent reset ids and
 * files, and stop clears the running instance so start can run again.
 */
public final class RealmServer {

    /** Path of the JSON data file read by start(port). */
    public static final String DATA_PROPERTY = "server.data";
    /** Folder for uploaded files; a new temporary folder when unset. */
    public static final String FILES_PROPERTY = "server.files";

    private static final String JSON = "application/json; charset=utf-8";
    private static final long DEFAULT_TOKEN_TTL_SECONDS = 8 * 60 * 60;

    private static RealmServer running;

    private RealmData data;
    private final AccessTokens tokens;
    private final File filesFolder;
    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    /** device_id -> token_value of the last clientdevice/token call. */
    private final Map<String, String> deviceTokens = new HashMap<>();
    /** Open reset ids -> user id. */
    private final Map<String, Long> resetIds = new HashMap<>();
    /** Lower-case e-mail -> the reset id last "mailed" to it. */
    private final Map<String, String> sentResetIds = new HashMap<>();
    private final Map<Long, StoredFile> files = new HashMap<>();
    private long nextFileId = 1;

    private static final class StoredFile {
        final String realm;
        final File file;
        final String contentType;

        StoredFile(String realm, File file, String contentType) {
            this.realm = realm;
            this.file = file;
            this.contentType = contentType;
        }
    }

    /** A checked access token: its claims and the user and realm it was issued for. */
    private static final class Session {
        final Claims claims;
        final RealmData.Realm realm;
        final RealmData.User user;

        Session(Claims claims, RealmData.Realm realm, RealmData.User user) {
            this.claims = claims;
            this.realm = realm;
            this.user = user;
        }
    }

    /** An error answer: the status with {"error": message}. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Answer {
        final int status;
        final byte[] body;
        final String contentType;

        Answer(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Answer json(JsonElement body) {
            return new Answer(200, body.toString().getBytes(StandardCharsets.UTF_8), JSON);
        }

        static Answer empty() {
            return new Answer(204, null, null);
        }
    }

    private RealmServer(RealmData data, int port) throws IOException {
        this.tokens = new AccessTokens(
                data.tokenTtlSeconds != null ? data.tokenTtlSeconds : DEFAULT_TOKEN_TTL_SECONDS);
        load(data);
        String folder = System.getProperty(FILES_PROPERTY);
        if (folder != null) {
            filesFolder = new File(folder);
            if (!filesFolder.isDirectory() && !filesFolder.mkdirs()) {
                throw new IOException("can't create the files folder " + folder);
            }
        } else {
            filesFolder = Files.createTempDirectory("realm-server-files").toFile();
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "realm-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        String host = loopback.getHostAddress();
        if (host.contains(":")) host = "[" + host + "]";
        baseUrl = "http://" + host + ":" + http.getAddress().getPort() + "/";
    }

    // ---- lifecycle and the few read-only accessors tests need ----

    /** Starts with the data file named by the system property server.data; returns the base URL. */
    public static synchronized String start(int port) throws IOException {
        String path = System.getProperty(DATA_PROPERTY);
        if (path == null) {
            throw new IllegalStateException("system property " + DATA_PROPERTY + " names no data file");
        }
        return start(new File(path), port);
    }

    public static synchronized String start(File dataFile, int port) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            return start(reader, port);
        }
    }

    /** Port 0 takes a free port. Returns the base URL, e.g. "http://127.0.0.1:40123/". */
    public static synchronized String start(Reader data, int port) throws IOException {
        if (running != null) {
            throw new IllegalStateException("the realm server stand-in already runs at " + running.baseUrl);
        }
        running = new RealmServer(RealmData.read(data), port);
        return running.baseUrl;
    }

    /**
     * Not a server call: the realms and accounts read again from the file named by server.data, as
     * it gives them (for tests, beside FirebaseFirestore.reset()); tokens, files and device tokens stay.
     */
    public static void reset() throws IOException {
        RealmServer server = current();
        try (Reader reader = new InputStreamReader(new FileInputStream(System.getProperty(DATA_PROPERTY)), StandardCharsets.UTF_8)) {
            RealmData data = RealmData.read(reader);
            synchronized (server) {
                server.load(data);
            }
        }
    }

    private void load(RealmData data) {
        this.data = data;
        resetIds.clear();
        for (RealmData.User user : data.users) {
            if (user.resetId != null && !user.resetId.isEmpty()) {
                resetIds.put(user.resetId, user.id);
            }
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** The base URL of the running server, or null. */
    public static synchronized String baseUrl() {
        return running != null ? running.baseUrl : null;
    }

    /**
     * An OkHttp interceptor sending every request to the running server. FacilityInterceptor
     * turns each request into https on the realm's host, so it has to come after that one.
     */
    public static Interceptor redirect() {
        return chain -> {
            String base = baseUrl();
            if (base == null) throw new IOException("the realm server stand-in is not running");
            HttpUrl target = HttpUrl.get(base);
            Request request = chain.request();
            HttpUrl url = request.url().newBuilder()
                    .scheme(target.scheme()).host(target.host()).port(target.port()).build();
            return chain.proceed(request.newBuilder().url(url).build());
        };
    }

    /** The FCM token last registered for the device, or null. */
    public static String deviceToken(String deviceId) {
        RealmServer server = current();
        synchronized (server) {
            return server.deviceTokens.get(deviceId);
        }
    }

    /** The reset id last sent to that e-mail address by requestresetpasswordbyemail, or null. */
    public static String sentResetId(String email) {
        RealmServer server = current();
        synchronized (server) {
            return server.sentResetIds.get(email.toLowerCase(Locale.ROOT));
        }
    }

    /** The users a cleanup is assigned to (empty for an unknown cleanup). */
    public static List<Long> assignedTo(long cleanupId) {
        RealmServer server = current();
        synchronized (server) {
            for (RealmData.Realm realm : server.data.realms) {
                for (RealmData.Facility facility : realm.facilities) {
                    RealmData.Cleanup cleanup = RealmData.cleanup(facility, cleanupId);
                    if (cleanup != null) return new ArrayList<>(cleanup.assignedTo);
                }
            }
            return new ArrayList<>();
        }
    }

    public static File filesFolder() {
        return current().filesFolder;
    }

    private static synchronized RealmServer current() {
        if (running == null) throw new IllegalStateException("the realm server stand-in is not running");
        return running;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        long started = System.nanoTime();
        try {
            Answer answer;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                synchronized (this) {
                    answer = route(exchange, body, started);
                }
            } catch (Failure failure) {
                answer = error(failure.status, failure.getMessage());
            } catch (RuntimeException | IOException | LinkageError e) {
                answer = error(500, String.valueOf(e));
            }
            if (answer.body == null) {
                exchange.sendResponseHeaders(answer.status, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", answer.contentType);
                exchange.sendResponseHeaders(answer.status, answer.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Answer route(HttpExchange exchange, byte[] body, long started) throws IOException {
        String method = exchange.getRequestMethod();
        List<String> segments = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) segments.add(decode(segment));
        }
        String path = String.join("/", segments);
        if (segments.size() == 4 && path.startsWith("api/flex/deviceconfig/")) {
            expect(method, "GET");
            return deviceConfig(segments.get(3));
        }
        switch (path) {
            case "api/v2/account/login":
                expect(method, "POST");
                return login(object(body));
            case "api/v2/account/realm_switch":
                expect(method, "POST");
                return realmSwitch(session(exchange), object(body));
            case "api/v2/account/logout":
                expect(method, "POST");
                tokens.revoke(session(exchange).claims);
                return Answer.empty();
            case "api/v2/clientdevice/token":
                expect(method, "PUT");
                return deviceToken(session(exchange), object(body));
            case "api/v2/account/requestresetpasswordbyemail":
                expect(method, "POST");
                return requestResetPassword(object(body), started);
            case "api/v2/account/checkresetpasswordid":
                expect(method, "POST");
                return checkResetPasswordId(object(body), started);
            case "api/v2/account/resetpassword":
                expect(method, "POST");
                return resetPassword(object(body), started);
            case "api/v2/files":
                expect(method, "POST");
                return upload(session(exchange), exchange.getRequestHeaders().getFirst("Content-Type"), body);
            case "files":
                expect(method, "GET");
                return download(session(exchange), query(exchange.getRequestURI().getRawQuery()));
            case "api/v2/cleanups/space_auto_assign":
                expect(method, "POST");
                return autoAssign(session(exchange), object(body));
            case "api/v2/cleanups/space_assign":
                expect(method, "POST");
                return spaceAssign(session(exchange), object(body));
            default:
                throw new Failure(404, "No such endpoint: " + path);
        }
    }

    // ---- realm and account ----

    private Answer deviceConfig(String code) {
        RealmData.Realm realm = data.realmByCode(code);
        if (realm == null) throw new Failure(404, "Unknown realm code");
        return Answer.json(realmJson(realm));
    }

    private Answer login(JsonObject body) {
        RealmData.Realm realm = data.realmByName(string(body, "realm"));
        if (realm == null) throw new Failure(404, "Unknown realm");
        String type = string(body, "login_type");
        RealmData.User found = null;
        if ("userpass".equals(type)) {
            JsonElement login = body.get("login");
            JsonObject credentials = login != null && login.isJsonObject() ? login.getAsJsonObject() : new JsonObject();
            String username = string(credentials, "username");
            String password = string(credentials, "password");
            for (RealmData.User user : data.users) {
                if (user.realms.contains(realm.realm) && user.username.equalsIgnoreCase(username)
                        && user.password != null && user.password.equals(password)) {
                    found = user;
                }
            }
        } else if ("pin".equals(type) || "nfc".equals(type)) {
            String key = string(body, type);
            for (RealmData.User user : data.users) {
                String userKey = "pin".equals(type) ? user.pin : user.nfc;
                if (user.realms.contains(realm.realm) && key != null && !key.isEmpty() && key.equals(userKey)) {
                    found = user;
                }
            }
        } else {
            throw new Failure(400, "Unknown login_type");
        }
        if (found == null) throw new Failure(401, "Invalid credentials");
        if (found.resetId != null && !found.resetId.isEmpty()) {
            // the password has to be set first: no token yet
            JsonObject answer = new JsonObject();
            answer.addProperty("id_user", String.valueOf(found.id));
            answer.addProperty("reset_id", found.resetId);
            return Answer.json(answer);
        }
        return Answer.json(accessToken(found, realm));
    }

    private Answer realmSwitch(Session session, JsonObject body) {
        Claims target;
        try {
            target = tokens.verify(String.valueOf(string(body, "realm_token")));
        } catch (JwtException | IllegalArgumentException e) {
            throw new Failure(401, "Invalid realm token");
        }
        RealmData.Realm realm = data.realmByName(target.get(AccessTokens.CLAIM_REALM, String.class));
        if (realm == null || !target.getSubject().equals(session.claims.getSubject())
                || data.member(realm, session.user.id) == null) {
            throw new Failure(401, "Invalid realm token");
        }
        return Answer.json(accessToken(session.user, realm));
    }

    private Answer deviceToken(Session session, JsonObject body) {
        String deviceId = string(body, "device_id");
        String token = string(body, "token_value");
        if (deviceId == null || deviceId.isEmpty() || token == null || token.isEmpty()) {
            throw new Failure(400, "device_id and token_value are required");
        }
        deviceTokens.put(deviceId, token);
        return Answer.empty();
    }

    /** The AccessToken answer: a token for the realm, which comes first in "realms". */
    private JsonObject accessToken(RealmData.User user, RealmData.Realm realm) {
        String token = tokens.issue(user.id, realm.realm);
        JsonObject answer = new JsonObject();
        answer.addProperty("id_user", String.valueOf(user.id));
        answer.addProperty("default_id_facility",
                String.valueOf(realm.facilities.isEmpty() ? -1 : realm.facilities.get(0).id));
        answer.addProperty("access_token", token);
        answer.addProperty("reset_id", "");
        answer.addProperty("is_cloud_api", realm.isCloud);
        if (user.language != null) answer.add("language", user.language);
        if (user.firebaseEmail != null) {
            JsonObject firebase = new JsonObject();
            firebase.addProperty("username", user.firebaseEmail);
            firebase.addProperty("password", tokens.firebasePassword(user.firebaseEmail, user.id));
            answer.add("firebase_user", firebase);
        }
        JsonArray realms = new JsonArray();
        JsonObject first = realmJson(realm);
        first.addProperty("access_token", token);
        realms.add(first);
        for (String name : user.realms) {
            RealmData.Realm other = data.realmByName(name);
            if (other != null && other != realm) {
                JsonObject json = realmJson(other);
                json.addProperty("access_token", tokens.issue(user.id, other.realm));
                realms.add(json);
            }
        }
        answer.add("realms", realms);
        JsonObject person = new JsonObject();
        person.addProperty("username", user.username);
        person.addProperty("firstname", user.firstname);
        person.addProperty("lastname", user.lastname);
        person.addProperty("email", user.email);
        answer.add("user", person);
        return answer;
    }

    private static JsonObject realmJson(RealmData.Realm realm) {
        JsonObject json = new JsonObject();
        json.addProperty("api_url", realm.apiUrl);
        json.addProperty("hotel_name", realm.hotelName);
        json.addProperty("is_cloud", realm.isCloud);
        json.addProperty("logo_url", realm.logoUrl);
        json.addProperty("realm", realm.realm);
        return json;
    }

    // ---- password reset ----

    private Answer requestResetPassword(JsonObject body, long started) {
        String email = string(body, "email");
        RealmData.User user = email == null ? null : data.userByEmail(email);
        if (user == null) throw new Failure(404, "Unknown e-mail address");
        String resetId = UUID.randomUUID().toString();
        resetIds.put(resetId, user.id);
        sentResetIds.put(email.toLowerCase(Locale.ROOT), resetId);
        return resetAnswer("Reset link sent to " + email, started);
    }

    private Answer checkResetPasswordId(JsonObject body, long started) {
        if (!resetIds.containsKey(string(body, "id"))) throw new Failure(406, "Unknown reset id");
        return resetAnswer("Reset id is valid", started);
    }

    private Answer resetPassword(JsonObject body, long started) {
        Long userId = resetIds.get(string(body, "id"));
        if (userId == null) throw new Failure(406, "Unknown reset id");
        String password = string(body, "password");
        if (password == null || password.isEmpty()) throw new Failure(400, "The password is empty");
        RealmData.User user = data.user(userId);
        user.password = password;
        user.resetId = null;
        resetIds.values().removeIf(userId::equals);
        return resetAnswer("Password changed", started);
    }

    private static Answer resetAnswer(String result, long started) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        answer.addProperty("execution_time",
                String.format(Locale.ROOT, "%.4f", (System.nanoTime() - started) / 1e9));
        return Answer.json(answer);
    }

    // ---- files ----

    private Answer upload(Session session, String contentType, byte[] body) throws IOException {
        List<Multipart.Part> parts = Multipart.parse(contentType, body);
        if (parts == null) throw new Failure(400, "The body is not multipart/form-data");
        JsonObject bind = null;
        List<Multipart.Part> fileParts = new ArrayList<>();
        for (Multipart.Part part : parts) {
            if (part.filename != null) {
                fileParts.add(part);
            } else if (part.name.equals("bind")) {
                bind = object(part.data);
            }
        }
        if (bind == null) throw new Failure(400, "The bind part is missing");
        if (fileParts.isEmpty()) throw new Failure(400, "No file in the upload");
        JsonObject bound = bindFields(bind);

        JsonObject userFiles = new JsonObject();
        long now = System.currentTimeMillis();
        for (Multipart.Part part : fileParts) {
            long id = nextFileId++;
            String mime = part.contentType != null ? part.contentType : "application/octet-stream";
            String extension = extension(part.filename, mime);
            File file = new File(filesFolder, extension.isEmpty() ? String.valueOf(id) : id + "." + extension);
            Files.write(file.toPath(), part.data);
            files.put(id, new StoredFile(session.realm.realm, file, mime));

            JsonObject userFile = new JsonObject();
            userFile.addProperty("id", id);
            JsonObject created = new JsonObject();
            created.addProperty("seconds", now / 1000);
            created.addProperty("nanoseconds", (int) (now % 1000) * 1_000_000);
            userFile.add("created", created);
            userFile.addProperty("id_created_by", session.user.id);
            userFile.addProperty("filename", file.getName());
            userFile.addProperty("originalname", part.filename);
            userFile.addProperty("type", mime.startsWith("image/") ? "image" : mime.startsWith("video/") ? "video" : "document");
            userFile.addProperty("extension", extension);
            for (Map.Entry<String, JsonElement> field : bound.entrySet()) {
                userFile.add(field.getKey(), field.getValue());
            }
            userFiles.add(part.name, userFile);
        }
        JsonObject answer = new JsonObject();
        answer.add("userfiles", userFiles);
        return Answer.json(answer);
    }

    /** The UserFile fields a bind part sets (Bind: assignment, lostfound, question_answered). */
    private static JsonObject bindFields(JsonObject bind) {
        JsonObject fields = new JsonObject();
        try {
            String type = bind.get("type").getAsString();
            JsonArray ids = bind.get("ids_bind").getAsJsonArray();
            JsonArray fireIds = bind.get("fire_bind").getAsJsonArray();
            switch (type) {
                case "assignment":
                    if (ids.size() > 0) fields.addProperty("id_assignment", ids.get(0).getAsLong());
                    if (fireIds.size() > 0) fields.addProperty("id_fire_assignment", fireIds.get(0).getAsString());
                    break;
                case "question_answered":
                    if (ids.size() > 0) {
                        JsonObject ref = ids.get(0).getAsJsonObject();
                        fields.addProperty("id_question", Long.parseLong(ref.get("id_question").getAsString()));
                        fields.addProperty("id_questionnaire_answered",
                                Long.parseLong(ref.get("id_questionnaire_answered").getAsString()));
                    } else if (fireIds.size() > 0) {
                        JsonObject ref = fireIds.get(0).getAsJsonObject();
                        fields.addProperty("id_question", Long.parseLong(ref.get("id_question").getAsString()));
                    }
                    break;
                case "lostfound":
                    // a UserFile has no lost-and-found field
                    break;
                default:
                    throw new Failure(400, "Unknown bind type " + type);
            }
        } catch (NullPointerException | IllegalStateException | UnsupportedOperationException
                | NumberFormatException e) {
            throw new Failure(400, "Malformed bind part");
        }
        return fields;
    }

    private static String extension(String filename, String mime) {
        int dot = filename.lastIndexOf('.');
        String extension = dot >= 0 ? filename.substring(dot + 1) : mime.substring(mime.indexOf('/') + 1);
        extension = extension.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return extension.equals("jpeg") ? "jpg" : extension;
    }

    /** GET files?id_userfile=N, as UserFile builds its URLs; the file as uploaded. */
    private Answer download(Session session, Map<String, String> query) throws IOException {
        StoredFile stored;
        try {
            stored = files.get(Long.parseLong(String.valueOf(query.get("id_userfile"))));
        } catch (NumberFormatException e) {
            stored = null;
        }
        if (stored == null || !stored.realm.equals(session.realm.realm) || !stored.file.isFile()) {
            throw new Failure(404, "Unknown file");
        }
        return new Answer(200, Files.readAllBytes(stored.file.toPath()), stored.contentType);
    }

    // ---- cleanups ----

    /**
     * Proposes workers for the facility's unassigned cleanups of the type: each goes to the worker
     * with the fewest credits so far (then the fewest cleanups), counting what he already has.
     * Nothing is stored; space_assign confirms.
     */
    private Answer autoAssign(Session session, JsonObject body) {
        RealmData.Facility facility = RealmData.facility(session.realm, number(body, "id_facility").longValue());
        if (facility == null) throw new Failure(404, "Unknown facility");
        int type = number(body, "cleanup_type").intValue();
        JsonElement workersJson = body.get("ids_workers");
        if (workersJson == null || !workersJson.isJsonArray() || workersJson.getAsJsonArray().size() == 0) {
            throw new Failure(400, "ids_workers is empty");
        }
        Map<Long, long[]> load = new LinkedHashMap<>(); // worker -> {credits, cleanups}
        for (JsonElement worker : workersJson.getAsJsonArray()) {
            long id = asLong(worker);
            if (data.member(session.realm, id) == null) throw new Failure(400, "Unknown worker " + id);
            load.put(id, new long[2]);
        }
        List<RealmData.Cleanup> open = new ArrayList<>();
        List<Long> openSpaces = new ArrayList<>();
        for (RealmData.Space space : facility.spaces) {
            for (RealmData.Cleanup cleanup : space.cleanups) {
                if (cleanup.type != type) continue;
                if (cleanup.assignedTo.isEmpty()) {
                    open.add(cleanup);
                    openSpaces.add(space.id);
                }
                for (Long user : cleanup.assignedTo) {
                    long[] worker = load.get(user);
                    if (worker != null) {
                        worker[0] += cleanup.cleaningCredits;
                        worker[1]++;
                    }
                }
            }
        }
        JsonArray proposal = new JsonArray();
        for (int i = 0; i < open.size(); i++) {
            RealmData.Cleanup cleanup = open.get(i);
            Long best = null;
            for (Map.Entry<Long, long[]> worker : load.entrySet()) {
                long[] bestLoad = best == null ? null : load.get(best);
                long[] l = worker.getValue();
                if (bestLoad == null || l[0] < bestLoad[0] || (l[0] == bestLoad[0] && l[1] < bestLoad[1])) {
                    best = worker.getKey();
                }
            }
            load.get(best)[0] += cleanup.cleaningCredits;
            load.get(best)[1]++;
            JsonObject item = new JsonObject();
            item.addProperty("id_user", best);
            item.addProperty("id_space", openSpaces.get(i));
            item.addProperty("id_cleanup", cleanup.id);
            item.addProperty("id_cleanup_type", cleanup.cleanupTypeId);
            item.addProperty("cleanup_type", cleanup.type);
            item.addProperty("cleaning_credits", cleanup.cleaningCredits);
            proposal.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("auto_assign", proposal);
        return Answer.json(answer);
    }

    /** Sets the users of each listed cleanup; an empty user list unassigns it. All or nothing. */
    private Answer spaceAssign(Session session, JsonObject body) {
        RealmData.Facility facility = RealmData.facility(session.realm, number(body, "id_facility").longValue());
        if (facility == null) throw new Failure(404, "Unknown facility");
        Map<RealmData.Cleanup, List<Long>> changes = new LinkedHashMap<>();
        try {
            for (JsonElement element : body.get("cleanups").getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                long cleanupId = number(item, "id_cleanup").longValue();
                RealmData.Cleanup cleanup = RealmData.cleanup(facility, cleanupId);
                if (cleanup == null) throw new Failure(404, "Unknown cleanup " + cleanupId);
                for (JsonElement typeElement : item.get("cleanup_types").getAsJsonArray()) {
                    JsonObject cleanupType = typeElement.getAsJsonObject();
                    if (number(cleanupType, "cleanup_type").intValue() != cleanup.type) {
                        throw new Failure(400, "Cleanup " + cleanupId + " is not of type " + cleanupType.get("cleanup_type"));
                    }
                    List<Long> users = new ArrayList<>();
                    for (JsonElement userElement : cleanupType.get("cleanup_users").getAsJsonArray()) {
                        long userId = number(userElement.getAsJsonObject(), "id_user").longValue();
                        if (data.member(session.realm, userId) == null) throw new Failure(400, "Unknown user " + userId);
                        if (!users.contains(userId)) users.add(userId);
                    }
                    changes.put(cleanup, users);
                }
            }
        } catch (NullPointerException | IllegalStateException e) {
            throw new Failure(400, "Malformed cleanups");
        }
        for (Map.Entry<RealmData.Cleanup, List<Long>> change : changes.entrySet()) {
            change.getKey().assignedTo = change.getValue();
        }
        writeAllocation(session, facility, changes);
        return Answer.empty();
    }

    /**
     * The realm backend's step on a confirmed allocation: each changed cleanup's entry in its space's
     * Firestore document (realms/<realm>/spaces/<space>, cleanups.<type>) gets its first user as
     * id_assigned_to and the confirming user as id_assigner; an unassigned cleanup loses both.
     */
    private static void writeAllocation(Session session, RealmData.Facility facility, Map<RealmData.Cleanup, List<Long>> changes) {
        CollectionReference spaces = FirebaseFirestore.getInstance().collection("realms")
                .document(session.realm.realm).collection("spaces");
        for (RealmData.Space space : facility.spaces) {
            for (RealmData.Cleanup cleanup : space.cleanups) {
                List<Long> users = changes.get(cleanup);
                if (users == null) continue;
                String entry = "cleanups." + cleanup.type + ".";
                spaces.document(String.valueOf(space.id)).update(
                        entry + "id_assigned_to", users.isEmpty() ? FieldValue.delete() : users.get(0),
                        entry + "id_assigner", users.isEmpty() ? FieldValue.delete() : session.user.id);
            }
        }
    }

    // ---- helpers ----

    /** The session of the request's access token (the Authorization value, as the app sends it). */
    private Session session(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null || token.isEmpty()) throw new Failure(401, "Missing access token");
        if (token.startsWith("Bearer ")) token = token.substring(7);
        Claims claims;
        try {
            claims = tokens.verify(token);
        } catch (JwtException | IllegalArgumentException e) {
            throw new Failure(401, "Invalid or expired access token");
        }
        RealmData.Realm realm = data.realmByName(claims.get(AccessTokens.CLAIM_REALM, String.class));
        RealmData.User user = realm == null ? null : data.member(realm, Long.parseLong(claims.getSubject()));
        if (user == null) throw new Failure(401, "Invalid or expired access token");
        return new Session(claims, realm, user);
    }

    private static void expect(String method, String expected) {
        if (!expected.equals(method)) throw new Failure(405, "Use " + expected);
    }

    private static Answer error(int status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return new Answer(status, answer.toString().getBytes(StandardCharsets.UTF_8), JSON);
    }

    private static JsonObject object(byte[] body) {
        try {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) return json.getAsJsonObject();
        } catch (JsonParseException e) {
            // answered below
        }
        throw new Failure(400, "The body is not a JSON object");
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value instanceof JsonNull || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static Number number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value instanceof JsonPrimitive && ((JsonPrimitive) value).isNumber()) return value.getAsNumber();
        throw new Failure(400, key + " must be a number");
    }

    private static long asLong(JsonElement element) {
        if (element instanceof JsonPrimitive && ((JsonPrimitive) element).isNumber()) return element.getAsLong();
        throw new Failure(400, "ids_workers must hold numbers");
    }

    /** Decodes a path segment or query value; "+" stays a plus in a path. */
    private static String decode(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
