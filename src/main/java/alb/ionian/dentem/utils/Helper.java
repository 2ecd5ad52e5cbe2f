/*
 * Central utility reached through one shared instance: it builds Retrofit clients for the wit
 * endpoint and for the app's own server, shows the terms dialog, and reads and writes app state in
 * two SharedPreferences files. Settings such as language, patient sort order, notifications, plan
 * and the agenda flag go to the "preferences" file. Identity, tokens, counters and cached model
 * objects go to "UserData", with objects stored as Gson JSON strings and parsed back on read. The
 * class keeps no fields of its own, so each call takes a Context to open the file it needs.
 */
package alb.ionian.dentem.utils;

import alb.ionian.dentem.R;
import alb.ionian.dentem.interfaces.NetworkInterface;
import alb.ionian.dentem.models.Notification;
import alb.ionian.dentem.models.Predictions;
import alb.ionian.dentem.models.ServiceItem;
import alb.ionian.dentem.models.v2.Clinic;
import alb.ionian.dentem.models.v2.User;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Helper {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final Helper instance = new Helper();
    public static Helper getInstance() {
        return instance;
    }

    public NetworkInterface createWitInterface() {
        // Dates in responses are parsed with the yyyy-MM-dd pattern, while Timestamp fields arrive
        // as whole seconds and are multiplied by 1000 into milliseconds, so a value of 1500
        // becomes a Timestamp of 1500000 ms.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd").registerTypeAdapter(Timestamp.class, (JsonDeserializer<Timestamp>) (json, typeOfT, context) -> new Timestamp(json.getAsJsonPrimitive().getAsLong() * 1000)).create();

        // BODY level logs the headers and full bodies of every request and response passing
        // through this client.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // OkHttp runs application interceptors in the order they are added, so the logging
        // interceptor sees the request before the Content-Type header below is attached.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(chain -> {
                    Request original = chain.request();
                    Request request = original.newBuilder()
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .build();
                    return chain.proceed(request);
                });

        // A new Gson, OkHttp client and Retrofit instance is built on every call; responses are
        // adapted to RxJava2 types and bodies are parsed with the Gson configured above.
        return new Retrofit.Builder()
                .baseUrl("https://api.wit.ai/message")
                .client(httpClient.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(NetworkInterface.class);

    }

    /**
     * The token is captured by the interceptor lambda, so each returned interface keeps sending
     * the token it was built with; after setToken stores a new token, callers need a fresh
     * interface to use it.
     */
    public NetworkInterface createNetworkInterface(String token) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd").registerTypeAdapter(Timestamp.class, (JsonDeserializer<Timestamp>) (json, typeOfT, context) -> new Timestamp(json.getAsJsonPrimitive().getAsLong() * 1000)).create();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(chain -> {
                    Request original = chain.request();
                    Request request = original.newBuilder()
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .addHeader("Authorization", "Bearer " + token)
                            .build();
                    return chain.proceed(request);
                });

        return new Retrofit.Builder()
                .baseUrl(Constants.SERVER_V2_BASE_URL)
                .client(httpClient.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(NetworkInterface.class);

    }

    /**
     * The layout must contain a button with id closeTerms, otherwise findViewById returns null and
     * setting the click listener throws; that button only dismisses the dialog.
     */
    public void showTermsDialog(Context c) {
        final Dialog dialog = new Dialog(c);
        dialog.setTitle("Terms and Conditions");
        dialog.setContentView(R.layout.dialog_terms_and_conditions);
        final Button dialogButton = (Button) dialog.findViewById(R.id.closeTerms);
        dialogButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
        // Sized after show() so the dialog window fills the screen in both directions instead of
        // wrapping its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app; the same name always resolves to the
     * same file.
     */
    private SharedPreferences getGlobalPrefs(Context c){
        return c.getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getGlobalPrefsEditor(Context c){
        return getGlobalPrefs(c).edit();
    }

    private SharedPreferences getUserPrefs(Context c){
        return c.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getUserPrefsEditor(Context c){
        return getUserPrefs(c).edit();
    }

    public void shouldRecreateAgenda(Context c, boolean recreate){
        getUserPrefs(c).edit().putBoolean("recreate_agenda", recreate).apply();
    }

    /**
     * Defaults to true, so the agenda is treated as needing a rebuild until shouldRecreateAgenda
     * stores false.
     */
    public boolean recreateAgenda(Context c){
        return getUserPrefs(c).getBoolean("recreate_agenda", true);
    }

    public void setLanguage(Context c, String lang){
        Log.e("Lang", " "+lang);
        getUserPrefsEditor(c).putString("language", lang).apply();
    }

    public String getLanguage(Context c){
        return getUserPrefs(c).getString("language", "en");
    }

    public boolean likesNotifications(Context c){
        return getUserPrefs(c).getBoolean("notifications", true);
    }

    public void setLikesNotifications(Context c, boolean flag){
        getUserPrefsEditor(c).putBoolean("notifications", flag).apply();
    }

    public String getPatientsSort(Context c){
        return getUserPrefs(c).getString("sort_patients_by", "name ASC");
    }

    public void setPatientsSort(Context c, String sortBy){
        getUserPrefsEditor(c).putString("sort_patients_by", sortBy).apply();
    }

    public void setClinicPlan(Context c, String plan){
        getUserPrefsEditor(c).putString("clinic_plan", plan).apply();
    }

    public String getClinicPlan(Context c){
        return getUserPrefs(c).getString("clinic_plan", "pro_year");
    }

    /**
     * Setters using commit() write to disk synchronously on the calling thread, while those using
     * apply() update memory at once and write in the background; reads see the new value in both
     * cases.
     */
    public void setUsername(Context c, String username){
        getGlobalPrefsEditor(c).putString("username", username).commit();
    }

    public String getUsername(Context c){
        return getGlobalPrefs(c).getString("username", "");
    }

    public String getDeviceId(Context c){
        return getGlobalPrefs(c).getString("deviceId", "");
    }

    public void setDeviceId(Context c, String id){
        getGlobalPrefsEditor(c).putString("deviceId", id).commit();
    }

    public String getFcmToken(Context c){
        return getGlobalPrefs(c).getString("token_fcm", "");
    }
    public void setFcmToken(Context c, String token){
        getGlobalPrefsEditor(c).putString("token_fcm", token).commit();
    }

    public void setStaffType(Context c, String st){
        getGlobalPrefsEditor(c).putString("staff_type", st).commit();
    }

    public String getStaffType(Context c){
        return getGlobalPrefs(c).getString("staff_type", "d");
    }

    public String getRnd(Context c){
        return getGlobalPrefs(c).getString("rnd", "");
    }

    public void setRnd(Context c, String r){
        getGlobalPrefsEditor(c).putString("rnd", r).commit();
    }

    /**
     * Hands out bill numbers from a stored counter: it returns the current value and stores one
     * more, so with nothing stored the first call returns 1 and leaves 2 for the next call.
     */
    public int getBillNo(Context c){
        int bill = getGlobalPrefs(c).getInt("bill_no", 1);
        getGlobalPrefsEditor(c).putInt("bill_no", bill + 1).commit();
        return bill;
    }

    /**
     * Adds or subtracts one from the stored count with no lower bound, so decrementing from the
     * default 0 stores -1.
     */
    public void incrementWidgetCalls(Context c, boolean increment) {
        if (increment) getGlobalPrefsEditor(c).putInt("wid_count", getGlobalPrefs(c).getInt("wid_count", 0) + 1).apply();
        else getGlobalPrefsEditor(c).putInt("wid_count", getGlobalPrefs(c).getInt("wid_count", 0) - 1).apply();
    }

    public int getWidgetCallsCount(Context c){
        return getGlobalPrefs(c).getInt("wid_count", 0);
    }

    /**
     * With nothing stored the default is an empty string, which Gson parses to null, so callers
     * get null before setUser has run.
     */
    public User getUser(Context c) {
        return new Gson().fromJson(getGlobalPrefs(c).getString("user_key", ""), User.class);
    }

    public void setUser(Context c, User user) {
        getGlobalPrefsEditor(c).putString("user_key", new Gson().toJson(user)).apply();
    }

    void setUserType(Context c, String user) {
        getGlobalPrefsEditor(c).putString("user_type", user).apply();
    }

    public void setClinicId(Context c, String clinicId){
        getGlobalPrefsEditor(c).putString("clinic_id", clinicId).apply();
    }

    public void setStaffPosition(Context c, int position){
        getGlobalPrefsEditor(c).putInt("staff_position", position).apply();
    }

    public int getStaffPosition(Context c){
        return getGlobalPrefs(c).getInt("staff_position", 0);
    }

    public void setServices(Context c, ArrayList<ServiceItem> serviceItems){
        getGlobalPrefsEditor(c).putString("services", new Gson().toJson(serviceItems)).apply();
    }

    /**
     * The TypeToken keeps the element type so items come back as ServiceItem objects; the "[]"
     * default yields an empty list rather than null when nothing is cached.
     */
    public ArrayList<ServiceItem> getServices(Context c){
        Type type = new TypeToken<ArrayList<ServiceItem>>(){}.getType();
        return new Gson().fromJson(getGlobalPrefs(c).getString("services", "[]"), type);
    }

    public void setCanadaServicesItems(Context c, ArrayList<String> serviceItems){
        getGlobalPrefsEditor(c).putString("services_canada", new Gson().toJson(serviceItems)).apply();
    }

    public ArrayList<String> getCanadaServicesItems(Context c){
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        return new Gson().fromJson(getGlobalPrefs(c).getString("services_canada", "[]"), type);
    }

    public void setUsaServicesItems(Context c, ArrayList<String> serviceItems){
        getGlobalPrefsEditor(c).putString("services_usa", new Gson().toJson(serviceItems)).apply();
    }

    public ArrayList<String> getUsaServicesItems(Context c){
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        return new Gson().fromJson(getGlobalPrefs(c).getString("services_usa", "[]"), type);
    }

    public void setPredictions(Context c, Predictions serviceItems){
        getGlobalPrefsEditor(c).putString("predictions", new Gson().toJson(serviceItems)).apply();
    }

    public Predictions getPredictions(Context c){
        Type type = new TypeToken<Predictions>(){}.getType();
        // The "{}" default yields a Predictions object with Gson's default field values rather
        // than null.
        return new Gson().fromJson(getGlobalPrefs(c).getString("predictions", "{}"), type);
    }

    public String getClinicId(Context c){
        return getGlobalPrefs(c).getString("clinic_id", "");
    }

    public void setCurrencyIndex(Context c, int position){
        getGlobalPrefsEditor(c).putInt("currency_index", position).commit();
    }

    public int getCurrencyIndex(Context c){
        return getGlobalPrefs(c).getInt("currency_index", 0);
    }

    /**
     * Stores the clinic id under its own key and the full clinic as JSON through two separate
     * editors, so getClinicId works without parsing the clinic; clinic must not be null.
     */
    public void setClinic(Context c, Clinic clinic){
        setClinicId(c, clinic.getClinicId());
        getGlobalPrefsEditor(c).putString("Clinics", new Gson().toJson(clinic)).apply();
    }

    public Clinic getClinic(Context c){
        return new Gson().fromJson(getGlobalPrefs(c).getString("Clinics", ""), Clinic.class);
    }

    public void setNotificationContent(Context c, Notification n){
        getGlobalPrefsEditor(c).putString("notif_model", new Gson().toJson(n)).apply();
    }

    /**
     * Returns null when no notification has been stored, since the empty default parses to null.
     */
    public Notification getNotificationContent(Context c){
        return new Gson().fromJson(getGlobalPrefs(c).getString("notif_model", ""), Notification.class);
    }

    /**
     * Keys the staff by user id; when two users share an id the later one replaces the earlier, so
     * the stored map can hold fewer entries than the list.
     */
    public void setStaffList(Context c, ArrayList<User> staff) {
        HashMap<String, User> staffMap = new HashMap<>();
        for (User u : staff) {
            staffMap.put(u.getUserId(), u);
        }

        getGlobalPrefsEditor(c).putString("staff_list", new Gson().toJson(staffMap)).apply();
    }

    public HashMap<String, User> getStaffList(Context c){
        Type type = new TypeToken<HashMap<String, User>>(){}.getType();
        // Returns null rather than an empty map when no staff list was stored, because the default
        // is an empty string.
        return new Gson().fromJson(getGlobalPrefs(c).getString("staff_list", ""), type);
    }

    public void setToken(Context c, String token){
        // The token and the current time are written in one edit, and getLastRefreshTime reads
        // that time back.
        getGlobalPrefsEditor(c).putString("token", token).putLong("updated_token_time", System.currentTimeMillis()).apply();
    }

    public String getToken(Context c){
        return getGlobalPrefs(c).getString("token", "");
    }

    public void setWeekviewType(Context c, int type) {
        getGlobalPrefsEditor(c).putInt("weekviewType", type).apply();
    }

    public int getWeekviewType(Context c) {
        return getGlobalPrefs(c).getInt("weekviewType", 2);
    }

    public long getLastRefreshTime(Context c){
        // Returns 0 when no token has ever been stored through setToken.
        return getGlobalPrefs(c).getLong("updated_token_time", 0);
    }

    /**
     * Gives whole minutes since the given time, truncated toward zero, so a 125000 ms difference
     * gives 2.
     */
    private long getDifferenceInMinutes(long lastRefreshTime){
        long diff = System.currentTimeMillis() - lastRefreshTime;
        return TimeUnit.MILLISECONDS.toMinutes(diff);
    }
}
