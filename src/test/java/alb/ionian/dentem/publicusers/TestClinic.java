package alb.ionian.dentem.publicusers;

import static org.junit.Assert.assertEquals;

import alb.ionian.dentem.TestBackend;

import com.google.gson.JsonObject;

/** A clinic on the backend stand-in, signed up and run through the server's own HTTP calls. */
final class TestClinic {

    static final String EVERY_DAY = "[" + String.join(",", java.util.Collections.nCopies(7,
            "{\"openinghour\":\"09:00\",\"closinghour\":\"17:00\",\"closed\":0}")) + "]";

    final String email, token, clinicId, ownerId, name;

    private TestClinic(String email, JsonObject login) {
        this.email = email;
        token = login.get("token").getAsString();
        clinicId = login.getAsJsonObject("clinic").get("clinic_id").getAsString();
        name = login.getAsJsonObject("clinic").get("clinic_name").getAsString();
        ownerId = login.getAsJsonObject("user").get("user_id").getAsString();
    }

    /** A new clinic (owner "Ana Doctor", open Monday to Friday 09:00-17:00), signed in. */
    static TestClinic signUp() {
        String email = TestBackend.signUpClinic();
        return new TestClinic(email, TestBackend.call("POST", "auth/login", null, "email", email,
                "password", TestBackend.md5(TestBackend.PASSWORD)));
    }

    /** One call of the clinic's own, which must succeed. */
    JsonObject call(String method, String path, String... form) {
        JsonObject r = TestBackend.call(method, path, token, form);
        assertEquals(r.toString(), "Success", r.get("response").getAsString());
        return r;
    }

    TestClinic at(double lat, double lng) {
        call("PUT", "clinic/update", "latitude", String.valueOf(lat), "longitude", String.valueOf(lng));
        return this;
    }

    /** Opening hours as the clinic's hours screen sends them: a JSON list, one entry per day. */
    TestClinic hours(String json) {
        call("POST", "clinic/hours", "clinic_hours", json);
        return this;
    }
}
