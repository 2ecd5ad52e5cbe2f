/*
 * Stand-in for the app's REST backend (the service Constants.SERVER_V2_BASE_URL names, which can't
 * be had) and for the language service behind Constants.WIT_SERVER_URL. Written from the app's own
 * calls (interfaces/NetworkInterface, the Communicator, TokenUpdateCommunicator and the models they
 * parse). Data is kept in memory: what a request stores is what later requests read.
 * Served on loopback: <root>/api/... (the backend), <root>/wit/message (see WitParser) and
 * <root>/images/<filename> (uploaded logos, covers and patient images, served back).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a JSON backend over HTTP on the loopback address and keeps everything in memory. start
 * binds the server, builds the route table and begins serving. Each /api/ request goes through
 * serve, which holds the object's lock so that handlers read and change the shared maps one at a
 * time. api decodes the path and merges the form body with the query string, with the body's keys
 * winning. It logs the call, applies any failure set through setFailure, and runs the first route
 * whose method and segment count match, checking the bearer token through authorize on every path
 * outside auth/ and public/. Nothing is written to disk, so accounts, clinics and files last only
 * as long as the process, and no mail, push message or outside sign-in check is ever sent.
 */
public class BackendServer {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    static final String PAGE = "dxvision/predictions?page=";

    private HttpServer http;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private long tokenLifetimeMillis = 60 * 60 * 1000L;
    private int nextId = 1;

    private final Map<String, Long> sessions = new HashMap<>();               // token -> expiry (ms)
    private final Map<String, String> sessionUser = new HashMap<>();          // token -> user_id
    private final Map<String, JsonObject> users = new LinkedHashMap<>();      // staff, patients, public users
    private final Map<String, JsonObject> clinics = new LinkedHashMap<>();
    private final List<JsonObject> pivots = new ArrayList<>();                // staff memberships
    private final Map<String, JsonObject> timetable = new LinkedHashMap<>();
    private final Map<String, JsonObject> requests = new LinkedHashMap<>();   // online booking requests
    private final Map<String, JsonObject> services = new LinkedHashMap<>();
    private final Map<String, JsonObject> records = new LinkedHashMap<>();    // planned treatments and visits
    private final Map<String, JsonObject> invoices = new LinkedHashMap<>();
    private final Map<String, JsonObject> anamnesis = new LinkedHashMap<>();  // "type:id" -> entry
    private final List<JsonObject> graphs = new ArrayList<>();
    private final Map<String, JsonObject> predictions = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();            // "METHOD path" -> status
    private final List<Route> routes = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        System.out.println("wit: " + s.witUrl() + "  images: " + s.imagesUrl());
    }

    /** Binds 127.0.0.1; port 0 takes a free port. */
    public BackendServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", ex -> serve(ex, this::api));
        // Answers query q from WitParser without reading any Authorization header. Wit.ai's
        // message endpoint, by contrast, refuses calls that carry no access token.
        http.createContext("/wit/message", ex -> serve(ex, e -> new Reply(200,
                WitParser.parse(query(e.getRequestURI().getRawQuery()).getOrDefault("q", List.of("")).get(0), LocalDateTime.now()))));
        http.createContext("/images/", this::image);
        routes();
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String baseUrl() {
        return root() + "api/";
    }

    public String witUrl() {
        return root() + "wit/message";
    }

    public String imagesUrl() {
        return root() + "images/";
    }

    /** Lifetime of tokens issued from now on. */
    public synchronized void setTokenLifetimeMillis(long millis) {
        tokenLifetimeMillis = millis;
    }

    /** Makes "METHOD path" answer status with an error body, as a failing backend does; 0 restores it. */
    public synchronized void setFailure(String request, int status) {
        failures.put(request, status);
    }

    /** Makes a token expired: calls with it get 401 until auth/refresh/token renews it. */
    public synchronized void expireToken(String token) {
        if (sessions.containsKey(token)) sessions.put(token, 0L);
    }

    /** "METHOD path" of every request so far. */
    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    // ------------------------------------------------------------------------------------------
    // HTTP plumbing

    record Reply(int status, JsonObject body) {}

    interface Handler { Reply handle(HttpExchange ex) throws Exception; }

    interface Action { JsonObject run(Req r) throws Exception; }

    record Route(String method, String[] parts, Action action) {}

    static final class Req {
        String method, path, token;
        String[] seg;
        Map<String, List<String>> form;
        final Map<String, String> p = new HashMap<>();
        JsonObject user, clinic;

        String f(String key) {
            List<String> v = form.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String key) {
            return form.getOrDefault(key, List.of());
        }
    }

    static final class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void serve(HttpExchange ex, Handler h) throws IOException {
        Reply reply;
        synchronized (this) {
            try {
                reply = h.handle(ex);
            } catch (Fail f) {
                reply = new Reply(f.status, err(f.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                reply = new Reply(500, err(String.valueOf(e)));
            }
        }
        byte[] out = gson.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private void image(HttpExchange ex) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(ex.getRequestURI().getPath().substring("/images/".length()));
        }
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
        ex.close();
    }

    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.computeIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), x -> new ArrayList<>())
                    .add(URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private Reply api(HttpExchange ex) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawPath().substring("/api/".length());
        r.seg = raw.split("/");
        for (int i = 0; i < r.seg.length; i++) r.seg[i] = URLDecoder.decode(r.seg[i], StandardCharsets.UTF_8);
        r.path = String.join("/", r.seg);
        r.form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        query(ex.getRequestURI().getRawQuery()).forEach((k, v) -> r.form.putIfAbsent(k, v));
        log.add(r.method + " " + r.path);
        int failure = failures.getOrDefault(r.method + " " + r.path, 0);
        if (failure != 0) throw new Fail(failure, "Server error");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        r.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        for (Route route : routes) {
            if (!route.method().equals(r.method) || route.parts().length != r.seg.length) continue;
            boolean match = true;
            r.p.clear();
            for (int i = 0; i < r.seg.length && match; i++) {
                String part = route.parts()[i];
                if (part.startsWith("{")) r.p.put(part.substring(1, part.length() - 1), r.seg[i]);
                else match = part.equals(r.seg[i]);
            }
            if (!match) continue;
            if (!r.path.startsWith("auth/") && !r.path.startsWith("public/")) authorize(r);
            return new Reply(200, route.action().run(r));
        }
        return new Reply(404, err("Not Found"));
    }

    /** 400 for a token that is no good (the app logs out), 401 for an expired one (it refreshes). */
    private void authorize(Req r) throws Fail {
        Long expiry = r.token == null ? null : sessions.get(r.token);
        JsonObject user = expiry == null ? null : users.get(sessionUser.get(r.token));
        if (user == null) throw new Fail(400, "Invalid token");
        if (expiry < System.currentTimeMillis()) throw new Fail(401, "Token expired");
        r.user = user;
        JsonObject pivot = pivotOf(id(user));
        r.clinic = pivot == null ? null : clinics.get(s(pivot, "clinic_id"));
        if (r.clinic == null && (r.path.startsWith("clinic/") || r.path.startsWith("dxvision/")))
            throw new Fail(403, "No clinic");
    }

    private void on(String spec, Action a) {
        String[] s = spec.split(" ", 2);
        routes.add(new Route(s[0], s[1].split("/"), a));
    }

    // ------------------------------------------------------------------------------------------
    // Routes (literal paths before parameters)

    private void routes() {
        on("POST auth/login", this::login);
        // The fid (and the gid in the next route) is matched exactly as sent. Nothing asks
        // Facebook or Google whether the id is real.
        on("POST auth/login/fb", r -> socialLogin(r, "facebook_id", r.f("fid")));
        on("POST auth/login/gp", r -> socialLogin(r, "google_id", r.f("gid")));
        on("POST auth/signup", this::signUp);
        on("POST auth/signup/fb", r -> socialSignUp(r, "facebook"));
        on("POST auth/signup/gp", r -> socialSignUp(r, "google"));
        // The phone token is only stored as _phone_token. It is never checked with Account Kit, so
        // any email and password pair that is not yet taken signs up.
        on("POST auth/signup/accountkit", this::publicSignUp);
        on("POST auth/forgot/password", this::forgotPassword);
        on("POST auth/refresh/token", this::refresh);

        on("POST clinic/retrieve", this::clinicRetrieve);
        on("PUT clinic/update", this::clinicUpdate);
        on("POST clinic/hours", this::clinicHours);
        on("POST clinic/profile/photo", r -> clinicImage(r, "logo"));
        on("POST clinic/profile/cover", r -> clinicImage(r, "cover"));
        on("POST clinic/password/reset", this::passwordReset);
        // The registration id is only kept in devices. This code never sends a push message to it,
        // so the app's messaging service gets nothing from here.
        on("POST clinic/fcm", this::fcmAdd);
        on("DELETE clinic/fcm/{device_id}", this::fcmDelete);

        on("POST clinic/services", this::servicesList);
        on("POST clinic/service/add", this::serviceAdd);
        on("POST clinic/service/price/{code}", this::servicePrice);
        on("PUT clinic/service/{id}", this::serviceUpdate);
        on("DELETE clinic/service/{id}", this::serviceDelete);

        on("POST clinic/staff", r -> with(ok("Staff retrieved"), "staff", staffOf(id(r.clinic))));
        on("POST clinic/staff/add", this::staffAdd);
        on("PUT clinic/staff/{id}", this::staffUpdate);
        on("DELETE clinic/staff/{id}", this::staffDelete);

        on("POST clinic/timetable/add/{staff_id}", this::appointmentAdd);
        on("POST clinic/timetable/{staff_id}", this::timetableList);
        on("PUT clinic/timetable/{id}", this::appointmentUpdate);
        on("DELETE clinic/timetable/{id}", this::appointmentDelete);
        on("POST clinic/booking/approve/{id}", r -> booking(r, true));
        on("POST clinic/booking/cancel/{id}", r -> booking(r, false));

        on("POST clinic/patients", this::patientsList);
        on("POST clinic/patients/search", this::patientsSearch);
        on("POST clinic/patient/add", r -> patientSave(r, null));
        on("POST clinic/patient/profile/photo/{id}", this::patientPhoto);
        on("POST clinic/patient/graph/{id}", this::graphDelete);
        on("POST clinic/patient/{id}", this::patientGet);
        on("PUT clinic/patient/{id}", r -> patientSave(r, patient(r, r.p.get("id"))));
        on("DELETE clinic/patient/{id}", this::patientDelete);
        on("POST clinic/patients/{type}/{id}", this::anamnesisAdd);
        on("PUT clinic/patients/{type}/{id}", this::anamnesisUpdate);
        on("DELETE clinic/patients/{type}/{id}", this::anamnesisDelete);

        on("POST clinic/visit/add/{id}", this::visitAdd);
        on("PUT clinic/visit/{id}", this::visitUpdate);
        on("POST clinic/visit/archive/{id}", r -> move(r, "history", "archive", "Visit archived"));
        on("POST clinic/treatment/add/{id}", this::treatmentAdd);
        on("POST clinic/treatment/make/history/{id}", r -> move(r, "treatment", "history", "Treatment confirmed"));
        on("PUT clinic/treatment/{id}", this::treatmentUpdate);
        on("DELETE clinic/treatment/{id}", this::treatmentDelete);

        on("POST clinic/invoices/add/{id}", r -> invoiceSave(r, null));
        on("POST clinic/invoices/{id}", this::invoicesList);
        on("PUT clinic/invoice/{id}", r -> invoiceSave(r, invoice(r)));
        on("DELETE clinic/invoice/{id}", r -> {
            invoices.remove(s(invoice(r), "invoice_id"));
            return ok("Invoice Deleted");
        });

        on("POST clinic/upload-graph/{id}", r -> graphAdd(r, r.f("description")));
        on("POST clinic/before-after/{id}", r -> graphAdd(r, null));

        on("POST clinic/dxvision", this::dxVision);
        on("POST dxvision/upload", this::dxUpload);
        on("POST dxvision/predictions", this::dxList);
        on("DELETE dxvision/predictions/{id}", this::dxDelete);

        on("POST public/retrieve", this::publicRetrieve);
        on("POST public/clinic/{id}", this::publicClinic);
        on("POST public/timeslots/{id}", this::timeslots);
        on("POST user/book/{staff_id}", this::book);
        on("POST user/bookings", this::bookings);
    }

    // ------------------------------------------------------------------------------------------
    // Auth

    private JsonObject login(Req r) {
        JsonObject u = byEmail(r.f("email"));
        if (u == null || s(u, "_password") == null || !s(u, "_password").equalsIgnoreCase(String.valueOf(r.f("password"))))
            return err("Wrong email or password");
        return loginBody(u, "Login successful");
    }

    private JsonObject socialLogin(Req r, String key, String socialId) {
        for (JsonObject u : users.values())
            if (socialId != null && !socialId.isEmpty() && socialId.equals(s(u, key))) return loginBody(u, "Login successful");
        return err("User not found");
    }

    private JsonObject signUp(Req r) {
        if (blank(r.f("email")) || blank(r.f("password")) || blank(r.f("clinic_name")))
            return err("Please fill in the required fields");
        if (byEmail(r.f("email")) != null) return err("You have already signed up");
        String now = LocalDateTime.now().format(DATE_TIME);
        JsonObject c = new JsonObject();
        c.addProperty("clinic_id", newId());
        c.addProperty("clinic_name", r.f("clinic_name"));
        c.addProperty("state", nz(r.f("clinic_state")));
        c.addProperty("city", nz(r.f("clinic_city")));
        c.addProperty("adress", nz(r.f("clinic_address")));
        c.addProperty("latitude", dbl(r.f("lat")));
        c.addProperty("longitude", dbl(r.f("long")));
        c.addProperty("cel", nz(r.f("country_code")) + nz(r.f("cel")));
        c.addProperty("email", r.f("email"));
        c.addProperty("clinic_description", "");
        c.addProperty("registered", now);
        // Nobody has paid for a new clinic: its licence runs out when it signs up.
        c.addProperty("expires", now);
        c.addProperty("paid", 0);
        c.addProperty("shown", 1);
        c.addProperty("nr_licence", 1);
        c.addProperty("status", "active");
        c.addProperty("plan", "pro_year");
        for (String module : new String[]{"finance", "surgery", "ortodoncy", "consent_form"}) c.addProperty(module, 1);
        c.addProperty("agendatype", "clinic");
        JsonArray hours = new JsonArray();
        for (int i = 0; i < 7; i++) hours.add(hours(DAYS[i], "09:00:00", "17:00:00", i == 0 || i == 6 ? 1 : 0));
        c.add("_hours", hours);
        clinics.put(id(c), c);
        JsonObject u = newUser(r, "a");
        u.addProperty("_password", r.f("password"));
        addPivot(id(c), id(u), "s");
        // The message speaks of a confirmation email, but none is sent. The token in the answer
        // works at once, with no confirmation step.
        return loginBody(u, "Thank you for your registration an email has been sent to confirm your account");
    }

    private JsonObject socialSignUp(Req r, String kind) {
        String socialId = r.f("social_id");
        for (JsonObject u : users.values())
            if ((socialId != null && socialId.equals(s(u, kind + "_id"))) || (!blank(r.f("email")) && r.f("email").equalsIgnoreCase(s(u, "email"))))
                return "c".equals(s(u, "user_type")) ? loginBody(u, "Login successful") : err("You have already signed up");
        JsonObject u = newUser(r, "c");
        u.addProperty("gender", r.f("sex"));
        u.addProperty("username", r.f("social_name"));
        u.addProperty(kind + "_id", nz(socialId));
        u.addProperty(kind + "_photo", nz(r.f("social_photo")));
        return loginBody(u, "Thank you for your registration");
    }

    private JsonObject publicSignUp(Req r) {
        if (blank(r.f("email")) || blank(r.f("password"))) return err("Please fill in the required fields");
        if (byEmail(r.f("email")) != null) {
            JsonObject e = err("You have already signed up");
            e.addProperty("status_code", 500);
            return e;
        }
        JsonObject u = newUser(r, "c");
        u.addProperty("_password", r.f("password"));
        u.addProperty("_phone_token", r.f("token"));
        JsonObject o = ok("Thank you for your registration");
        o.add("user", pub(u));
        o.addProperty("token", newToken(id(u)));
        return o;
    }

    /**
     * Only checks that the address belongs to a user. No mail goes out, even though the success
     * message says one was sent.
     */
    private JsonObject forgotPassword(Req r) {
        return byEmail(r.f("email")) == null ? err("Email not found")
                : ok("An email has been sent with instructions to reset your password");
    }

    /** Renews any token this server issued, expired or not; one it never issued is no good (400). */
    private JsonObject refresh(Req r) throws Fail {
        String old = r.f("token") != null ? r.f("token") : r.token;
        if (old == null || !sessions.containsKey(old) || !users.containsKey(sessionUser.get(old)))
            throw new Fail(400, "Invalid token");
        JsonObject o = ok("Token refreshed");
        o.addProperty("token", newToken(sessionUser.get(old)));
        return o;
    }

    private JsonObject loginBody(JsonObject u, String message) {
        JsonObject o = ok(message);
        o.addProperty("token", newToken(id(u)));
        o.add("user", pub(u));
        JsonObject pivot = pivotOf(id(u));
        if (pivot != null) {
            JsonObject c = clinics.get(s(pivot, "clinic_id"));
            o.add("clinic", clinicOut(c));
            o.add("staff", staffOf(id(c)));
            JsonObject staffOf = new JsonObject();
            staffOf.addProperty("sfaffof_id", s(pivot, "_id"));
            staffOf.addProperty("user_id", id(u));
            staffOf.addProperty("clinic_id", id(c));
            staffOf.addProperty("staff_type", s(pivot, "staff_type"));
            staffOf.addProperty("admin", "s".equals(s(pivot, "staff_type")) ? "1" : "0");
            staffOf.addProperty("shifts", "");
            o.add("staff_of", staffOf);
        } else {
            // A public user has no clinic; the answer still carries one with an expiry, never a
            // later one than the account's sign-up.
            JsonObject c = new JsonObject();
            c.addProperty("expires", s(u, "_registered"));
            o.add("clinic", c);
            o.add("staff", new JsonArray());
        }
        return o;
    }

    // ------------------------------------------------------------------------------------------
    // Clinic

    private JsonObject clinicRetrieve(Req r) {
        JsonObject o = ok("Clinic retrieved");
        o.add("clinic", clinicOut(r.clinic));
        o.add("cover", image(r.clinic, "cover"));
        o.add("logo", image(r.clinic, "logo"));
        o.add("clinic_hours", r.clinic.get("_hours").deepCopy());
        o.add("staff", staffOf(id(r.clinic)));
        return o;
    }

    private JsonObject clinicUpdate(Req r) {
        JsonObject c = r.clinic;
        set(c, "clinic_name", r.f("clinic_name"));
        set(c, "adress", r.f("clinic_address"));
        set(c, "cel", r.f("clinic_phone"));
        set(c, "clinic_description", r.f("description"));
        if (r.f("latitude") != null) c.addProperty("latitude", dbl(r.f("latitude")));
        if (r.f("longitude") != null) c.addProperty("longitude", dbl(r.f("longitude")));
        return ok("Clinic Updated");
    }

    /** clinic_hours: a JSON list of {day, openinghour, closinghour, closed}, bare or under "clinic_hours". */
    private JsonObject clinicHours(Req r) {
        JsonElement e;
        try {
            e = JsonParser.parseString(nz(r.f("clinic_hours")));
        } catch (Exception ex) {
            return err("Invalid hours");
        }
        if (e.isJsonObject() && e.getAsJsonObject().has("clinic_hours")) e = e.getAsJsonObject().get("clinic_hours");
        if (!e.isJsonArray()) return err("Invalid hours");
        JsonArray hours = r.clinic.getAsJsonArray("_hours");
        JsonArray given = e.getAsJsonArray();
        for (int i = 0; i < given.size(); i++) {
            JsonObject h = given.get(i).getAsJsonObject();
            int day = dayIndex(s(h, "day"));
            if (day < 0) day = i;
            if (day > 6) continue;
            String closedText = s(h, "closed");
            int closed = "1".equals(closedText) || "true".equalsIgnoreCase(closedText) ? 1 : 0;
            JsonObject old = hours.get(day).getAsJsonObject();
            hours.set(day, hours(DAYS[day], time(s(h, "openinghour"), s(old, "openinghour")),
                    time(s(h, "closinghour"), s(old, "closinghour")), closed));
        }
        return ok("Hours updated");
    }

    private JsonObject clinicImage(Req r, String kind) {
        String name = store(r.f("data64"), r.f("filename"));
        if (name == null) return err("Invalid image");
        JsonObject img = new JsonObject();
        img.addProperty(kind + "_id", newId());
        img.addProperty("clinic_id", id(r.clinic));
        img.addProperty("filename", name);
        img.add("tags", null);
        r.clinic.add("_" + kind, img);
        return ok(kind.equals("logo") ? "Logo updated" : "Cover updated");
    }

    private JsonObject passwordReset(Req r) {
        if (!String.valueOf(r.f("password_old")).equalsIgnoreCase(s(r.user, "_password"))) return err("Old password is not correct");
        if (blank(r.f("password_new"))) return err("Please fill in the required fields");
        r.user.addProperty("_password", r.f("password_new"));
        return ok("Password changed");
    }

    private JsonObject fcmAdd(Req r) {
        if (blank(r.f("registration_id"))) return err("No registration id");
        JsonObject d = new JsonObject();
        d.addProperty("registration_id", r.f("registration_id"));
        d.addProperty("device_id", nz(r.f("device_id")));
        d.addProperty("user_id", id(r.user));
        devices.put(nz(r.f("device_id")), d);
        return ok("Device registered");
    }

    private JsonObject fcmDelete(Req r) {
        JsonObject d = devices.get(r.p.get("device_id"));
        if (d == null || !id(r.user).equals(s(d, "user_id"))) return err("Device not found");
        devices.remove(r.p.get("device_id"));
        return ok("Device removed");
    }

    // ------------------------------------------------------------------------------------------
    // Services

    private JsonObject servicesList(Req r) {
        JsonArray list = new JsonArray();
        for (JsonObject sv : services.values()) if (id(r.clinic).equals(s(sv, "clinic_id"))) list.add(sv.deepCopy());
        JsonObject wrap = new JsonObject();
        wrap.add("service_type_list", new JsonArray());
        wrap.add("service_list", list);
        return with(ok("Services retrieved"), "services", wrap);
    }

    /** A procedure code names one service per clinic: adding it again changes that service. */
    private JsonObject serviceAdd(Req r) {
        if (blank(r.f("service_name")) && blank(r.f("service_code"))) return err("Please fill in the required fields");
        JsonObject sv = null;
        if (!blank(r.f("service_code")))
            for (JsonObject x : services.values())
                if (id(r.clinic).equals(s(x, "clinic_id")) && r.f("service_code").equals(s(x, "service_code"))) sv = x;
        if (sv == null) {
            sv = new JsonObject();
            sv.addProperty("service_id", newId());
            sv.addProperty("clinic_id", id(r.clinic));
            services.put(s(sv, "service_id"), sv);
        }
        set(sv, "service_name", r.f("service_name"));
        set(sv, "service_price", r.f("service_price"));
        set(sv, "service_currency", r.f("service_currency"));
        set(sv, "service_type_id", r.f("service_type_id"));
        set(sv, "service_code", r.f("service_code"));
        return with(ok("Service Added!"), "service_id", s(sv, "service_id"));
    }

    private JsonObject servicePrice(Req r) {
        for (JsonObject sv : services.values())
            if (id(r.clinic).equals(s(sv, "clinic_id")) && r.p.get("code").equals(s(sv, "service_code"))) {
                JsonObject o = ok("Price retrieved");
                o.addProperty("price", s(sv, "service_price"));
                o.addProperty("currency", s(sv, "service_currency"));
                return o;
            }
        JsonObject e = err("Price not found");
        e.addProperty("status_code", 404);
        return e;
    }

    private JsonObject serviceUpdate(Req r) {
        JsonObject sv = service(r);
        if (sv == null) return err("Service not found");
        set(sv, "service_name", r.f("service_name"));
        set(sv, "service_price", r.f("service_price"));
        set(sv, "service_currency", r.f("service_currency"));
        set(sv, "service_type_id", r.f("service_type_id"));
        return ok("Service Updated!");
    }

    private JsonObject serviceDelete(Req r) {
        JsonObject sv = service(r);
        if (sv == null) return err("Service not found");
        services.remove(s(sv, "service_id"));
        return ok("Service Deleted!");
    }

    private JsonObject service(Req r) {
        JsonObject sv = services.get(r.p.get("id"));
        return sv != null && id(r.clinic).equals(s(sv, "clinic_id")) ? sv : null;
    }

    // ------------------------------------------------------------------------------------------
    // Staff

    /** New staff send the password in plain text; it is kept as the MD5 the login sends. */
    private JsonObject staffAdd(Req r) {
        if (blank(r.f("email")) || blank(r.f("name")) || blank(r.f("password"))) return err("Please fill in the required fields");
        if (byEmail(r.f("email")) != null) return err("Email already exists");
        JsonObject u = newUser(r, "d");
        u.addProperty("cel", r.f("phone"));
        u.addProperty("_password", md5(r.f("password")));
        addPivot(id(r.clinic), id(u), blank(r.f("type")) ? "d" : r.f("type"));
        return with(ok("Staff Added"), "user_id", id(u));
    }

    private JsonObject staffUpdate(Req r) {
        JsonObject pivot = staffPivot(r.clinic, r.p.get("id"));
        if (pivot == null) return err("Staff not found");
        JsonObject u = users.get(r.p.get("id"));
        if (!blank(r.f("email")) && byEmail(r.f("email")) != null && byEmail(r.f("email")) != u) return err("Email already exists");
        set(u, "email", r.f("email"));
        set(u, "name", r.f("name"));
        set(u, "surname", r.f("surname"));
        set(u, "gender", r.f("gender"));
        set(u, "cel", r.f("phone"));
        if (!blank(r.f("password"))) u.addProperty("_password", r.f("password"));
        if (!blank(r.f("type")) && !"s".equals(s(pivot, "staff_type"))) pivot.addProperty("staff_type", r.f("type"));
        return ok("Staff Updated");
    }

    private JsonObject staffDelete(Req r) {
        JsonObject pivot = staffPivot(r.clinic, r.p.get("id"));
        if (pivot == null) return err("Staff not found");
        if ("s".equals(s(pivot, "staff_type"))) return err("The clinic owner cannot be deleted");
        pivots.remove(pivot);
        return ok("Staff Deleted");
    }

    private JsonObject staffPivot(JsonObject clinic, String userId) {
        JsonObject pivot = pivotOf(userId);
        return pivot != null && id(clinic).equals(s(pivot, "clinic_id")) ? pivot : null;
    }

    // ------------------------------------------------------------------------------------------
    // Timetable and online bookings

    private JsonObject timetableList(Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject t : timetable.values())
            if (id(r.clinic).equals(s(t, "_clinic")) && r.p.get("staff_id").equals(s(t, "_staff"))) rows.add(t);
        rows.sort(Comparator.comparingLong((JsonObject t) -> t.get("startdate").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject t : rows) out.add(pub(t));
        return with(ok("Timetable retrieved"), "timetable", out);
    }

    private JsonObject appointmentAdd(Req r) {
        if (staffPivot(r.clinic, r.p.get("staff_id")) == null) return err("Staff not found");
        JsonObject t = new JsonObject();
        t.addProperty("timetable_id", Integer.parseInt(newId()));
        t.addProperty("_clinic", id(r.clinic));
        t.addProperty("_staff", r.p.get("staff_id"));
        t.addProperty("agendatype", "clinic");
        t.addProperty("send_before", 0);
        String problem = fillAppointment(r, t);
        if (problem != null) return err(problem);
        timetable.put(s(t, "timetable_id"), t);
        return with(ok("Appointment Added"), "timetable_id", s(t, "timetable_id"));
    }

    private JsonObject appointmentUpdate(Req r) {
        JsonObject t = appointment(r);
        if (t == null) return err("Appointment not found");
        JsonObject copy = t.deepCopy();
        String problem = fillAppointment(r, copy);
        if (problem != null) return err(problem);
        timetable.put(s(t, "timetable_id"), copy);
        return ok("Timetable Updated");
    }

    private String fillAppointment(Req r, JsonObject t) {
        LocalDateTime start = parseDateTime(r.f("start_date")), end = parseDateTime(r.f("end_date"));
        if (r.f("start_date") != null || !t.has("startdate")) {
            if (start == null || end == null) return "Invalid date";
            if (!end.isAfter(start)) return "The end must be after the start";
            t.addProperty("startdate", epoch(start));
            t.addProperty("enddate", epoch(end));
        }
        if (r.f("description") != null || !t.has("description")) t.addProperty("description", nz(r.f("description")));
        if (r.f("send_before") != null) t.addProperty("send_before", (int) dbl(r.f("send_before")));
        if (r.f("patient_id") != null || !t.has("patient_id")) {
            String pid = nz(r.f("patient_id"));
            JsonObject patient = pid.isEmpty() ? null : users.get(pid);
            if (!pid.isEmpty() && (patient == null || !id(r.clinic).equals(s(patient, "_clinic")))) return "Patient not found";
            t.addProperty("patient_id", pid);
            t.addProperty("name", patient == null ? null : s(patient, "name"));
            t.addProperty("surname", patient == null ? null : s(patient, "surname"));
        }
        return null;
    }

    private JsonObject appointmentDelete(Req r) {
        JsonObject t = appointment(r);
        if (t == null) return err("Appointment not found");
        timetable.remove(s(t, "timetable_id"));
        for (JsonObject q : requests.values())
            if (s(t, "timetable_id").equals(s(q, "_timetable")) && "unread".equals(s(q, "status"))) q.addProperty("status", "canceled");
        return ok("Timetable Deleted");
    }

    /** Approve: the booking becomes a normal appointment. Cancel: it is removed from the agenda. */
    private JsonObject booking(Req r, boolean approve) {
        JsonObject t = appointment(r);
        if (t == null) return err("Appointment not found");
        for (JsonObject q : requests.values())
            if (s(t, "timetable_id").equals(s(q, "_timetable"))) q.addProperty("status", approve ? "approved" : "canceled");
        if (approve) t.addProperty("agendatype", "clinic");
        else timetable.remove(s(t, "timetable_id"));
        return ok(approve ? "Booking Approved" : "Booking Canceled");
    }

    private JsonObject appointment(Req r) {
        JsonObject t = timetable.get(r.p.get("id"));
        return t != null && id(r.clinic).equals(s(t, "_clinic")) ? t : null;
    }

    // ------------------------------------------------------------------------------------------
    // Patients and anamnesis

    private JsonObject patientsList(Req r) {
        String sort = nz(r.f("sort"));
        String key = sort.startsWith("surname") ? "surname" : "name";
        Comparator<JsonObject> by = Comparator.comparing((JsonObject u) -> nz(s(u, key)).toLowerCase())
                .thenComparing(u -> nz(s(u, key.equals("name") ? "surname" : "name")).toLowerCase());
        if (sort.endsWith("DESC")) by = by.reversed();
        List<JsonObject> list = patientsOf(r);
        list.sort(by);
        int offset = Math.max(0, (int) dbl(r.f("offset")));
        JsonArray out = new JsonArray();
        for (int i = offset; i < list.size() && i < offset + 20; i++) out.add(patientOut(list.get(i)));
        return with(ok("Patients retrieved"), "patients", out);
    }

    private JsonObject patientsSearch(Req r) {
        String q = nz(r.f("search")).trim().toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonObject u : patientsOf(r)) {
            String name = nz(s(u, "name")).toLowerCase(), surname = nz(s(u, "surname")).toLowerCase();
            if (!q.isEmpty() && (name.contains(q) || surname.contains(q) || (name + " " + surname).contains(q) || (surname + " " + name).contains(q)))
                out.add(patientOut(u));
        }
        return with(ok("Patients retrieved"), "patients", out);
    }

    private JsonObject patientSave(Req r, JsonObject u) {
        if (r.method.equals("PUT") && u == null) return err("Patient not found");
        if (u == null && (blank(r.f("name")) || blank(r.f("surname")))) return err("Please fill in the required fields");
        if (u == null) {
            u = newUser(r, "c");
            u.addProperty("_clinic", id(r.clinic));
        }
        for (String k : new String[]{"name", "surname", "email", "birthday", "gender", "cel", "country_code"}) set(u, k, r.f(k));
        for (String k : new String[]{"smoker", "drinker", "pregnancy"})
            if (r.f(k) != null) u.addProperty(k, (int) dbl(r.f(k)));
        return with(ok(r.method.equals("PUT") ? "Patient Updated" : "Patient Added"), "user_id", id(u));
    }

    private JsonObject patientGet(Req r) {
        JsonObject u = patient(r, r.p.get("id"));
        if (u == null) return err("Patient not found");
        JsonObject o = ok("Patient retrieved");
        o.add("user", patientOut(u));
        o.add("patient", patientOut(u));
        return o;
    }

    private JsonObject patientDelete(Req r) {
        JsonObject u = patient(r, r.p.get("id"));
        if (u == null) return err("Patient not found");
        users.remove(id(u));
        return ok("Patient Deleted");
    }

    private JsonObject patientPhoto(Req r) {
        JsonObject u = patient(r, r.p.get("id"));
        if (u == null) return err("Patient not found");
        String name = store(r.f("data64"), r.f("filename"));
        if (name == null) return err("Invalid image");
        u.addProperty("photo", name);
        return ok("Photo updated");
    }

    private List<JsonObject> patientsOf(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : users.values()) if (id(r.clinic).equals(s(u, "_clinic"))) list.add(u);
        return list;
    }

    private JsonObject patient(Req r, String userId) {
        JsonObject u = userId == null ? null : users.get(userId);
        return u != null && id(r.clinic).equals(s(u, "_clinic")) ? u : null;
    }

    /** A patient with the lists the record screens read: visits, plans, archive, images, anamnesis. */
    private JsonObject patientOut(JsonObject u) {
        JsonObject o = pub(u);
        JsonArray history = new JsonArray(), treatment = new JsonArray(), archive = new JsonArray();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject x : records.values()) if (id(u).equals(s(x, "user_id"))) mine.add(x);
        mine.sort(Comparator.comparing((JsonObject x) -> nz(s(x, "date"))).reversed());
        for (JsonObject x : mine) {
            switch (s(x, "_kind")) {
                case "treatment" -> treatment.add(treatmentOut(x));
                case "history" -> history.add(visitOut(x));
                default -> archive.add(archiveOut(x));
            }
        }
        o.add("history", history);
        o.add("treatment", treatment);
        o.add("archive", archive);
        JsonArray g = new JsonArray();
        for (JsonObject x : graphs) if (id(u).equals(s(x, "_user"))) g.add(pub(x));
        o.add("graphs", g);
        for (String type : new String[]{"allergy", "surgery", "disease"}) {
            JsonArray list = new JsonArray();
            for (JsonObject a : anamnesis.values()) if (type.equals(s(a, "_type")) && id(u).equals(s(a, "_user"))) list.add(pub(a));
            o.add(type.equals("allergy") ? "allergies" : type.equals("surgery") ? "surgeries" : "diseases", list);
        }
        return o;
    }

    private JsonObject anamnesisAdd(Req r) {
        String type = r.p.get("type");
        if (!List.of("allergy", "surgery", "disease").contains(type)) return err("Unknown type");
        JsonObject u = patient(r, r.p.get("id"));
        if (u == null) return err("Patient not found");
        if (blank(r.f("profile_data"))) return err("Please fill in the required fields");
        JsonObject a = new JsonObject();
        int entryId = Integer.parseInt(newId());
        a.addProperty(type + "_id", entryId);
        a.addProperty(type, r.f("profile_data"));
        if (type.equals("disease")) a.addProperty("disease_type", nz(r.f("profile_type")));
        a.addProperty("_type", type);
        a.addProperty("_user", id(u));
        a.addProperty("_clinic", id(r.clinic));
        anamnesis.put(type + ":" + entryId, a);
        return ok(cap(type) + " added!");
    }

    private JsonObject anamnesisUpdate(Req r) {
        JsonObject a = anamnesisEntry(r);
        if (a == null) return err("Entry not found");
        set(a, r.p.get("type"), r.f("profile_data"));
        if (r.p.get("type").equals("disease") && !blank(r.f("profile_type"))) a.addProperty("disease_type", r.f("profile_type"));
        return ok(cap(r.p.get("type")) + " updated!");
    }

    private JsonObject anamnesisDelete(Req r) {
        JsonObject a = anamnesisEntry(r);
        if (a == null) return err("Entry not found");
        anamnesis.remove(r.p.get("type") + ":" + r.p.get("id"));
        return ok(cap(r.p.get("type")) + " deleted!");
    }

    private JsonObject anamnesisEntry(Req r) {
        JsonObject a = anamnesis.get(r.p.get("type") + ":" + r.p.get("id"));
        return a != null && id(r.clinic).equals(s(a, "_clinic")) ? a : null;
    }

    // ------------------------------------------------------------------------------------------
    // Visits and planned treatments (one id space: a confirmed treatment keeps its id as a visit)

    private JsonObject visitAdd(Req r) {
        JsonObject u = patient(r, r.p.get("id"));
        if (u == null) return err("Patient not found");
        JsonObject v = newRecord(r, u, "history");
        set(v, "date", day(r.f("visit_date")));
        set(v, "description", r.f("visit_diagnose"));
        set(v, "treatment", r.f("visit_treatment"));
        fillVisit(r, v, "service_type");
        if (v.get("date") == null) return err("Invalid date");
        records.put(s(v, "_id"), v);
        return with(ok("Visit added"), "visit_id", s(v, "_id"));
    }

    private JsonObject visitUpdate(Req r) {
        JsonObject v = record(r, "history");
        if (v == null) return err("Visit not found");
        set(v, "date", day(r.f("date")));
        set(v, "description", r.f("description"));
        set(v, "treatment", r.f("treatment"));
        fillVisit(r, v, "type");
        return ok("Visit Updated");
    }

    private void fillVisit(Req r, JsonObject v, String typeKey) {
        set(v, "service_id", r.f("service"));
        set(v, "service_type_id", r.f("type_id"));
        set(v, "type", r.f(typeKey));
        set(v, "price", r.f("price"));
        set(v, "currency", r.f("currency"));
        if (r.f("doctor") != null) doctor(v, r.f("doctor"));
        if (r.form.containsKey("tooth[]") || !v.has("teeth")) {
            List<String> teeth = r.all("tooth[]");
            v.addProperty("teeth", teeth.isEmpty() ? "0" : String.join(",", teeth));
        }
        if (r.f("tooth_surface") != null) {
            for (String k : new String[]{"M", "O", "I", "D", "B", "L", "V"}) v.remove(k);
            try {
                JsonObject surface = JsonParser.parseString(r.f("tooth_surface")).getAsJsonObject();
                for (String k : new String[]{"M", "O", "I", "D", "B", "L", "V"})
                    v.addProperty(k, surface.has(k) ? surface.get(k).getAsInt() : 0);
            } catch (Exception notJson) {
                // "" or anything else: no surface data
            }
        }
    }

    private JsonObject treatmentAdd(Req r) {
        JsonObject u = patient(r, r.p.get("id"));
        if (u == null) return err("Patient not found");
        JsonObject t = newRecord(r, u, "treatment");
        String problem = fillTreatment(r, t);
        if (problem != null) return err(problem);
        set(t, "service_type_id", r.f("type_id"));
        records.put(s(t, "_id"), t);
        return with(ok("Treatment added"), "treatment_id", s(t, "_id"));
    }

    private JsonObject treatmentUpdate(Req r) {
        JsonObject t = record(r, "treatment");
        if (t == null) return err("Treatment not found");
        JsonObject copy = t.deepCopy();
        String problem = fillTreatment(r, copy);
        if (problem != null) return err(problem);
        records.put(s(t, "_id"), copy);
        return ok("Treatment Updated");
    }

    private String fillTreatment(Req r, JsonObject t) {
        if (r.f("visit_date") != null) {
            if (day(r.f("visit_date")) == null) return "Invalid date";
            t.addProperty("date", day(r.f("visit_date")));
        }
        for (String k : new String[]{"start_date", "end_date"})
            if (r.f(k) != null) {
                LocalDateTime at = parseDateTime(r.f(k));
                if (at == null) return "Invalid time";
                t.addProperty(k.equals("start_date") ? "start_time" : "end_time", at.toLocalTime().withSecond(0).format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            }
        if (t.get("date") == null || t.get("start_time") == null || t.get("end_time") == null) return "Invalid date";
        set(t, "service_id", r.f("service"));
        set(t, "type", r.f("service_type"));
        set(t, "price", r.f("price"));
        set(t, "currency", r.f("currency"));
        if (r.f("doctor") != null) doctor(t, r.f("doctor"));
        if (r.f("tooth") != null) t.addProperty("teeth", r.f("tooth").equals("[]") || r.f("tooth").isEmpty() ? "0" : r.f("tooth"));
        return null;
    }

    private JsonObject treatmentDelete(Req r) {
        JsonObject t = record(r, "treatment");
        if (t == null) return err("Treatment not found");
        records.remove(s(t, "_id"));
        return ok("Treatment Removed");
    }

    private JsonObject move(Req r, String from, String to, String message) {
        JsonObject x = record(r, from);
        if (x == null) return err(from.equals("history") ? "Visit not found" : "Treatment not found");
        x.addProperty("_kind", to);
        return ok(message);
    }

    private JsonObject newRecord(Req r, JsonObject patient, String kind) {
        JsonObject x = new JsonObject();
        x.addProperty("_id", newId());
        x.addProperty("_kind", kind);
        x.addProperty("user_id", id(patient));
        x.addProperty("clinic_id", id(r.clinic));
        return x;
    }

    private JsonObject record(Req r, String kind) {
        JsonObject x = records.get(r.p.get("id"));
        return x != null && kind.equals(s(x, "_kind")) && id(r.clinic).equals(s(x, "clinic_id")) ? x : null;
    }

    private void doctor(JsonObject x, String doctorId) {
        JsonObject d = users.get(doctorId);
        x.addProperty("doctor", doctorId);
        x.addProperty("name", d == null ? null : s(d, "name"));
        x.addProperty("surname", d == null ? null : s(d, "surname"));
    }

    private JsonObject treatmentOut(JsonObject x) {
        JsonObject o = new JsonObject();
        o.addProperty("treatment_id", s(x, "_id"));
        o.addProperty("treatment_date", s(x, "date"));
        o.addProperty("start_time", s(x, "start_time"));
        o.addProperty("end_time", s(x, "end_time"));
        o.addProperty("service_code", s(x, "service_id"));
        o.addProperty("service_type", s(x, "type"));
        o.addProperty("tooth", s(x, "teeth"));
        for (String k : new String[]{"doctor", "name", "surname", "currency", "price", "user_id", "service_id", "type", "clinic_id", "service_type_id"})
            o.add(k, x.get(k));
        return o;
    }

    private JsonObject visitOut(JsonObject x) {
        JsonObject o = pub(x);
        o.addProperty("visit_id", s(x, "_id"));
        o.remove("date");
        o.addProperty("visit_date", s(x, "date"));
        return o;
    }

    private JsonObject archiveOut(JsonObject x) {
        JsonObject o = new JsonObject();
        o.addProperty("visit_id", s(x, "_id"));
        o.addProperty("visit_date", s(x, "date"));
        o.addProperty("treatment_date", s(x, "date"));
        o.addProperty("service_code", s(x, "service_id"));
        o.addProperty("service_type", s(x, "type"));
        for (String k : new String[]{"doctor", "currency", "price", "user_id", "service_id", "service_type_id", "name", "surname", "teeth", "description", "treatment", "type"})
            o.add(k, x.get(k));
        return o;
    }

    // ------------------------------------------------------------------------------------------
    // Invoices

    private JsonObject invoicesList(Req r) {
        JsonObject u = patient(r, r.p.get("id"));
        if (u == null) return err("Patient not found");
        JsonArray out = new JsonArray();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject i : invoices.values()) if (id(u).equals(s(i, "_user"))) list.add(i);
        Collections.reverse(list);
        for (JsonObject i : list) out.add(pub(i));
        return with(ok("Invoices retrieved"), "invoices", out);
    }

    /** invoice_rows arrive as JSON text and are kept and returned as the list they hold. */
    private JsonObject invoiceSave(Req r, JsonObject inv) {
        if (r.method.equals("PUT") && inv == null) return err("Invoice not found");
        JsonArray rows;
        try {
            JsonElement e = JsonParser.parseString(r.f("invoice_rows") == null ? (inv == null ? "[]" : "null") : r.f("invoice_rows"));
            rows = e.isJsonNull() ? null : e.getAsJsonArray();
        } catch (Exception e) {
            return err("Invalid invoice rows");
        }
        if (inv == null) {
            JsonObject u = patient(r, r.p.get("id"));
            if (u == null) return err("Patient not found");
            inv = new JsonObject();
            inv.addProperty("invoice_id", newId());
            inv.addProperty("date", LocalDateTime.now().format(DATE_TIME));
            inv.addProperty("_user", id(u));
            inv.addProperty("_clinic", id(r.clinic));
            invoices.put(s(inv, "invoice_id"), inv);
        }
        for (String k : new String[]{"total", "preventive", "invoice_number", "paid"}) set(inv, k, r.f(k));
        if (rows != null) inv.add("invoice_rows", rows);
        return ok(r.method.equals("PUT") ? "Invoice Updated" : "Invoice Inserted");
    }

    private JsonObject invoice(Req r) {
        JsonObject i = invoices.get(r.p.get("id"));
        return i != null && id(r.clinic).equals(s(i, "_clinic")) ? i : null;
    }

    // ------------------------------------------------------------------------------------------
    // Patient images

    private JsonObject graphAdd(Req r, String description) {
        JsonObject u = patient(r, r.p.get("id"));
        if (u == null) return err("Patient not found");
        String name = store(r.f("data64"), null);
        if (name == null) return err("Invalid image");
        JsonObject g = new JsonObject();
        g.addProperty("gallery_id", newId());
        g.addProperty("clinic_id", id(r.clinic));
        g.addProperty("filename", name);
        g.addProperty("tags", r.f("tags"));
        g.addProperty("description", description);
        g.addProperty("_user", id(u));
        graphs.add(g);
        return with(ok("Image uploaded"), "filename", name);
    }

    private JsonObject graphDelete(Req r) {
        JsonObject u = patient(r, r.p.get("id"));
        if (u == null) return err("Patient not found");
        boolean removed = graphs.removeIf(g -> id(u).equals(s(g, "_user")) && String.valueOf(r.f("filename")).equals(s(g, "filename")));
        return removed ? ok("Image deleted") : err("Image not found");
    }

    // ------------------------------------------------------------------------------------------
    // DxVision: uploads are stored and listed; findings are worked out from the image (XrayFindings)

    private JsonObject dxVision(Req r) {
        String url = nz(r.f("url"));
        if (url.isEmpty()) return err("No image");
        return dxAnswer(dxRecord(r, url.substring(url.lastIndexOf('/') + 1)));
    }

    private JsonObject dxUpload(Req r) {
        String name = store(r.f("data64"), r.f("filename"));
        if (name == null) return err("Invalid image");
        return dxAnswer(dxRecord(r, name));
    }

    private JsonObject dxRecord(Req r, String filename) {
        JsonObject p = new JsonObject();
        p.addProperty("prediction_id", newId());
        p.addProperty("filename", filename);
        p.addProperty("user_id", id(r.user));
        p.addProperty("prediction", XrayFindings.of(files.get(filename)).toString());
        p.addProperty("_clinic", id(r.clinic));
        predictions.put(s(p, "prediction_id"), p);
        return p;
    }

    private JsonObject dxAnswer(JsonObject p) {
        JsonObject o = ok("Image analysed");
        o.addProperty("prediction_id", s(p, "prediction_id"));
        o.addProperty("filename", s(p, "filename"));
        o.add("predictions", JsonParser.parseString(s(p, "prediction")).getAsJsonObject().get("predictions"));
        return o;
    }

    private JsonObject dxList(Req r) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject p : predictions.values()) if (id(r.clinic).equals(s(p, "_clinic"))) mine.add(p);
        Collections.reverse(mine);
        int page = Math.max(1, (int) dbl(r.f("page")));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * 20; i < mine.size() && i < page * 20; i++) data.add(pub(mine.get(i)));
        JsonObject pg = new JsonObject();
        pg.addProperty("current_page", page);
        pg.add("data", data);
        pg.addProperty("next_page_url", page * 20 < mine.size() ? PAGE + (page + 1) : null);
        pg.addProperty("per_page", 20);
        pg.addProperty("total", mine.size());
        return with(ok("Predictions retrieved"), "predictions", pg);
    }

    private JsonObject dxDelete(Req r) {
        JsonObject p = predictions.get(r.p.get("id"));
        if (p == null || !id(r.clinic).equals(s(p, "_clinic"))) return err("Prediction not found");
        predictions.remove(r.p.get("id"));
        return ok("Prediction deleted");
    }

    // ------------------------------------------------------------------------------------------
    // Public: clinic search, clinic page, free time slots, booking

    /** Clinics inside the box with north-east corner ne and south-west corner 2 * center - ne. */
    private JsonObject publicRetrieve(Req r) {
        double cLat = dbl(r.f("centerLat")), cLng = dbl(r.f("centerLng")), neLat = dbl(r.f("neLat")), neLng = dbl(r.f("neLng"));
        double swLat = 2 * cLat - neLat, swLng = 2 * cLng - neLng;
        JsonArray out = new JsonArray();
        for (JsonObject c : clinics.values()) {
            double lat = c.get("latitude").getAsDouble(), lng = c.get("longitude").getAsDouble();
            if (lat < Math.min(swLat, neLat) || lat > Math.max(swLat, neLat) || lng < Math.min(swLng, neLng) || lng > Math.max(swLng, neLng))
                continue;
            JsonObject item = new JsonObject();
            for (String k : new String[]{"clinic_id", "clinic_name", "cel", "email", "paid", "latitude", "longitude"}) item.add(k, c.get(k));
            item.addProperty("logo", s(c.getAsJsonObject("_logo"), "filename"));
            item.addProperty("cover", s(c.getAsJsonObject("_cover"), "filename"));
            out.add(item);
        }
        return with(ok("Clinics retrieved"), "clinics", out);
    }

    private JsonObject publicClinic(Req r) {
        JsonObject c = clinics.get(r.p.get("id"));
        if (c == null) {
            JsonObject e = err("Clinic not found");
            e.addProperty("status_code", 404);
            return e;
        }
        JsonObject o = clinicOut(c);
        o.remove("clinichours");
        for (String kind : new String[]{"logo", "cover"}) if (!c.has("_" + kind)) o.remove(kind);
        o.add("description", o.remove("clinic_description"));
        o.add("clinic_hours", c.get("_hours").deepCopy());
        o.add("staff", staffOf(id(c)));
        o.addProperty("response", "Success");
        o.addProperty("message", "Clinic retrieved");
        o.addProperty("status_code", 200);
        return o;
    }

    /** 30-minute starts inside the clinic's hours that day, less the staff member's appointments and the past. */
    private JsonObject timeslots(Req r) {
        JsonObject o = ok("Timeslots retrieved");
        JsonArray out = new JsonArray();
        o.add("timeslots", out);
        JsonObject c = clinics.get(r.p.get("id"));
        JsonObject pivot = pivotOf(r.f("user_id"));
        LocalDate date = parseDate(r.f("date"));
        if (c == null || pivot == null || !id(c).equals(s(pivot, "clinic_id"))) return with(err("Staff not found"), "timeslots", out);
        if (date == null) return with(err("Invalid date"), "timeslots", out);
        JsonObject h = c.getAsJsonArray("_hours").get(date.getDayOfWeek().getValue() % 7).getAsJsonObject();
        if (h.get("closed").getAsInt() == 1) return o;
        LocalTime open = LocalTime.parse(s(h, "openinghour")), close = LocalTime.parse(s(h, "closinghour"));
        for (LocalDateTime t = date.atTime(open); !t.plusMinutes(30).isAfter(date.atTime(close)); t = t.plusMinutes(30)) {
            if (t.isBefore(LocalDateTime.now()) || busy(r.f("user_id"), epoch(t), epoch(t.plusMinutes(30)))) continue;
            JsonObject slot = new JsonObject();
            slot.addProperty("date", t.format(DATE_TIME) + ".000000");
            slot.addProperty("timezone_type", 3);
            slot.addProperty("timezone", ZoneId.systemDefault().getId());
            out.add(slot);
        }
        return o;
    }

    private boolean busy(String staffId, long start, long end) {
        for (JsonObject t : timetable.values())
            if (staffId.equals(s(t, "_staff")) && t.get("startdate").getAsLong() < end && t.get("enddate").getAsLong() > start) return true;
        return false;
    }

    /** A public user's request: an appointment marked "user" in the staff member's agenda, and a request to follow. */
    private JsonObject book(Req r) {
        JsonObject pivot = pivotOf(r.p.get("staff_id"));
        if (pivot == null || "r".equals(s(pivot, "staff_type"))) return err("Staff not found");
        LocalDateTime start = parseDateTime(r.f("starttime")), end = parseDateTime(r.f("endtime"));
        if (start == null || end == null || !end.isAfter(start)) return err("Invalid date");
        if (start.isBefore(LocalDateTime.now())) return err("This time has passed");
        if (busy(r.p.get("staff_id"), epoch(start), epoch(end))) return err("This time is no longer available");
        JsonObject t = new JsonObject();
        t.addProperty("timetable_id", Integer.parseInt(newId()));
        t.addProperty("startdate", epoch(start));
        t.addProperty("enddate", epoch(end));
        t.addProperty("description", nz(r.f("description")));
        t.addProperty("patient_id", id(r.user));
        t.addProperty("agendatype", "user");
        t.addProperty("send_before", 0);
        t.addProperty("name", s(r.user, "name"));
        t.addProperty("surname", s(r.user, "surname"));
        t.addProperty("_clinic", s(pivot, "clinic_id"));
        t.addProperty("_staff", r.p.get("staff_id"));
        timetable.put(s(t, "timetable_id"), t);
        JsonObject q = new JsonObject();
        q.addProperty("request_id", newId());
        q.addProperty("start_date", start.format(DATE_TIME));
        q.addProperty("end_date", end.format(DATE_TIME));
        q.addProperty("clinic_id", s(pivot, "clinic_id"));
        q.addProperty("user_id", id(r.user));
        q.addProperty("status", "unread");
        q.addProperty("request_date", LocalDateTime.now().format(DATE_TIME));
        q.addProperty("description", nz(r.f("description")));
        q.addProperty("_staff", r.p.get("staff_id"));
        q.addProperty("_timetable", s(t, "timetable_id"));
        requests.put(s(q, "request_id"), q);
        return ok("Booking request sent");
    }

    private JsonObject bookings(Req r) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject q : requests.values()) if (id(r.user).equals(s(q, "user_id"))) mine.add(q);
        mine.sort(Comparator.comparing((JsonObject q) -> s(q, "start_date")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject q : mine) {
            JsonObject o = pub(q);
            JsonObject doctor = users.get(s(q, "_staff"));
            o.addProperty("name", doctor == null ? null : s(doctor, "name"));
            o.addProperty("surname", doctor == null ? null : s(doctor, "surname"));
            out.add(o);
        }
        return with(ok("Bookings retrieved"), "requests", out);
    }

    // ------------------------------------------------------------------------------------------
    // Shared helpers

    private JsonObject newUser(Req r, String type) {
        JsonObject u = new JsonObject();
        u.addProperty("user_id", newId());
        for (String k : new String[]{"name", "surname", "email", "gender", "cel", "country_code"}) set(u, k, r.f(k));
        for (String k : new String[]{"facebook_id", "facebook_photo", "google_id", "google_photo"}) u.addProperty(k, "");
        u.addProperty("user_type", type);
        u.addProperty("_registered", LocalDateTime.now().format(DATE_TIME));
        users.put(id(u), u);
        return u;
    }

    private void addPivot(String clinicId, String userId, String staffType) {
        JsonObject p = new JsonObject();
        p.addProperty("_id", newId());
        p.addProperty("clinic_id", clinicId);
        p.addProperty("user_id", userId);
        p.addProperty("staff_type", staffType);
        pivots.add(p);
    }

    private JsonObject pivotOf(String userId) {
        for (JsonObject p : pivots) if (s(p, "user_id").equals(userId) && users.containsKey(userId)) return p;
        return null;
    }

    private JsonArray staffOf(String clinicId) {
        JsonArray out = new JsonArray();
        for (JsonObject p : pivots) if (s(p, "clinic_id").equals(clinicId) && users.containsKey(s(p, "user_id"))) {
            JsonObject u = pub(users.get(s(p, "user_id")));
            out.add(u);
        }
        return out;
    }

    /** A user as the app reads it: no internal fields, no password, and the staff pivot if any. */
    private JsonObject pub(JsonObject x) {
        JsonObject o = x.deepCopy();
        for (String k : new ArrayList<>(x.keySet())) if (k.startsWith("_")) o.remove(k);
        if (x.has("user_type")) {
            JsonObject p = pivotOf(s(x, "user_id"));
            if (p != null) o.add("pivot", pub(p));
        }
        return o;
    }

    private JsonObject clinicOut(JsonObject c) {
        JsonObject o = pub(c);
        o.add("logo", image(c, "logo"));
        o.add("cover", image(c, "cover"));
        o.add("clinichours", c.get("_hours").deepCopy());
        return o;
    }

    /** The clinic's logo or cover; "Not Found" as the file name when there is none. */
    private JsonObject image(JsonObject c, String kind) {
        if (c.has("_" + kind)) return c.getAsJsonObject("_" + kind).deepCopy();
        JsonObject none = new JsonObject();
        none.addProperty("clinic_id", id(c));
        none.addProperty("filename", "Not Found");
        return none;
    }

    private static JsonObject hours(String day, String open, String close, int closed) {
        JsonObject h = new JsonObject();
        h.addProperty("day", day);
        h.addProperty("openinghour", open);
        h.addProperty("closinghour", close);
        h.addProperty("closed", closed);
        return h;
    }

    /** Decodes base64 image data (line breaks allowed) and keeps it under the given or a new name. */
    private String store(String data64, String filename) {
        if (blank(data64)) return null;
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(data64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String name = blank(filename) || filename.contains("/") ? new BigInteger(40, random).toString(36) + ".jpg" : filename;
        files.put(name, data);
        return name;
    }

    private JsonObject byEmail(String email) {
        if (blank(email)) return null;
        for (JsonObject u : users.values()) if (email.trim().equalsIgnoreCase(s(u, "email")) && !u.has("_clinic")) return u;
        return null;
    }

    private String newToken(String userId) {
        String token = new BigInteger(160, random).toString(36);
        sessions.put(token, System.currentTimeMillis() + tokenLifetimeMillis);
        sessionUser.put(token, userId);
        return token;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("response", "Success");
        o.addProperty("message", message);
        o.addProperty("status_code", 200);
        return o;
    }

    static JsonObject err(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("response", "Error");
        o.addProperty("message", message);
        o.addProperty("status_code", 422);
        return o;
    }

    static JsonObject with(JsonObject o, String key, Object value) {
        if (value instanceof JsonElement e) o.add(key, e);
        else o.addProperty(key, (String) value);
        return o;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String id(JsonObject o) {
        return s(o, o.has("clinic_name") ? "clinic_id" : "user_id");
    }

    /** Sets a stored field from a sent one; a key the app left out keeps its value. */
    static void set(JsonObject o, String key, String value) {
        if (value != null) o.addProperty(key, value);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String cap(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int dayIndex(String day) {
        for (int i = 0; i < 7; i++) if (DAYS[i].equalsIgnoreCase(day)) return i;
        return -1;
    }

    /** "9:00" or "09:00:00" to "09:00:00"; unreadable text keeps the old value. */
    static String time(String text, String old) {
        Matcher m = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?").matcher(nz(text).trim());
        if (!m.matches()) return old;
        return String.format("%02d:%s:%s", Integer.parseInt(m.group(1)), m.group(2), m.group(3) == null ? "00" : m.group(3));
    }

    static long epoch(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static final Pattern YMD = Pattern.compile("(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?.*");
    static final Pattern DMY = Pattern.compile("(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{2,4})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?.*");

    /** Zone-less times as the app sends them (device time): yyyy-M-d or d-M-yyyy, then H:mm[:ss]. */
    static LocalDateTime parseDateTime(String text) {
        if (text == null) return null;
        String t = text.trim();
        try {
            Matcher m = YMD.matcher(t);
            int y, mo, d;
            if (m.matches()) {
                y = Integer.parseInt(m.group(1));
                mo = Integer.parseInt(m.group(2));
                d = Integer.parseInt(m.group(3));
            } else if ((m = DMY.matcher(t)).matches()) {
                d = Integer.parseInt(m.group(1));
                mo = Integer.parseInt(m.group(2));
                y = Integer.parseInt(m.group(3));
                if (y < 100) y += 2000;
            } else {
                return null;
            }
            int h = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
            int mi = m.group(5) == null ? 0 : Integer.parseInt(m.group(5));
            int se = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
            return LocalDateTime.of(y, mo, d, h, mi, se);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static LocalDate parseDate(String text) {
        LocalDateTime t = parseDateTime(text);
        return t == null ? null : t.toLocalDate();
    }

    /** A date as yyyy-MM-dd, or null when unreadable. */
    static String day(String text) {
        LocalDate d = parseDate(text);
        return d == null ? null : d.toString();
    }
}
