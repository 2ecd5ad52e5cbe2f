package alb.ionian.dentem;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.activity.SignInActivity;
import alb.ionian.dentem.event.response.LoginResponse;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;
import server.BackendServer;

/**
 * Shared test harness: the backend stand-in (stubs/server) started once per test class loader on a
 * free loopback port, the app's server settings pointed at it, Retrofit callbacks delivered on the
 * main looper as on a device, and sessions stored the way the app's sign-in stores them.
 */
public final class TestBackend {

    public static final String PASSWORD = "secret12";
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final BackendServer SERVER;

    static {
        // Retrofit 2.9 picks its Platform (and with it the main-looper callback executor) from
        // java.vm.name once, when retrofit2.Platform initialises; OkHttp must not see the change.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestBackend.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        try {
            SERVER = new BackendServer().start(0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Constants.SERVER_V2_BASE_URL = SERVER.baseUrl();
        Constants.WIT_SERVER_URL = SERVER.witUrl();
        Constants.IMAGES_BASE_URL = SERVER.imagesUrl();
        assertNotNull("Retrofit was set up before TestBackend: callbacks would not reach the main looper",
                new Retrofit.Builder().baseUrl(SERVER.baseUrl()).build().callbackExecutor());
    }

    private TestBackend() {
    }

    public static BackendServer server() {
        return SERVER;
    }

    /** Idles the main looper until cond holds; fails after about 10 s. */
    public static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met within 10 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A clinic account on the server; what its sign-in answered (the app would refuse it: expired). */
    public static final class Session {
        public final String email;
        public final String password = PASSWORD;
        public final LoginResponse login;

        Session(String email, LoginResponse login) {
            this.email = email;
            this.login = login;
        }
    }

    public static String signUpClinic() {
        return signUpClinic("Albania");
    }

    /** Signs a clinic of that state up through the HTTP API, as the app's registration sends it; returns its e-mail. */
    public static String signUpClinic(String state) {
        String email = "clinic" + COUNT.incrementAndGet() + "@test.example";
        JsonObject r = call("POST", "auth/signup", null, "clinic_name", "Clinic " + COUNT.get(), "clinic_state", state,
                "clinic_city", "Tirana", "clinic_address", "Rruga 1", "lat", "41.3275", "long", "19.8187", "name", "Ana",
                "surname", "Doctor", "email", email, "password", md5(PASSWORD), "country_code", "+355", "cel", "691234567");
        if (!"Success".equals(r.get("response").getAsString())) fail("sign-up failed: " + r);
        return email;
    }

    public static Session signInStored(Context ctx) {
        return signInStored(ctx, "Albania");
    }

    /** Signs a clinic of that state up, signs in through the HTTP API and stores the session as the app's sign-in does. */
    public static Session signInStored(Context ctx, String state) {
        String email = signUpClinic(state);
        LoginResponse login = new Gson().fromJson(
                call("POST", "auth/login", null, "email", email, "password", md5(PASSWORD)), LoginResponse.class);
        SignInActivity.storeSession(ctx, login);
        return new Session(email, login);
    }

    /** Signs a public user up through the HTTP API (as RegisterClientActivity) and stores token and user. */
    public static User signInPublicStored(Context ctx) {
        String email = "user" + COUNT.incrementAndGet() + "@test.example";
        JsonObject r = call("POST", "auth/signup/accountkit", null, "name", "Pat", "surname", "Public", "email", email,
                "password", md5(PASSWORD), "country_code", "+355", "cel", "699999999", "token", "phone-" + COUNT.get());
        User user = new Gson().fromJson(r.get("user"), User.class);
        Helper.getInstance().setToken(ctx, r.get("token").getAsString());
        Helper.getInstance().setUser(ctx, user);
        return user;
    }

    /** One request to the stand-in's API (form fields as key, value pairs); the JSON it answered. */
    public static JsonObject call(String method, String path, String token, String... form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Authorization", "Bearer " + token);
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < form.length; i += 2) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            if (body.length() > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's password hash: MD5, 32 lowercase hex digits. */
    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
