/*
 * Holds the app's shared constants: int request and mode codes, string keys, server route paths
 * and a few base addresses. Nothing here runs logic. The only computed values are strings built at
 * class initialisation by concatenating another constant, such as the Clinics_ keys and the DX
 * vision routes. Nested classes group related values, and callers reach them by qualified name;
 * for example, Constants.UserType.DENTIST yields "d". Most fields are public static final, but
 * three address fields are non-final and three fields are package-private.
 */
package alb.ionian.dentem.utils;

public class Constants {
    /**
     * The int fields are compile-time constants, so Java inlines their values into every class
     * that reads them. Changing one means rebuilding all of its users, or they keep the old
     * number.
     */
    public final static int EDIT_PATIENT_PROFILE = 1731;
    public final static int GRAPH_ADD = 1372;
    public final static int PREVENTIVE_INTENT = 18;
    public final static int STAFF_ADD = 1925;
    public final static int STAFF_PROFILE = 1905;
    public final static int PATIENT_PROFILE = 536;
    public final static int VISIT_REQUEST = 101;
    public final static int DX_VISION = 176;
    public final static int CAMERA_REQUEST = 111;
    public final static int CROP_WITH_SIZE = 3; //1 :: crop square, 2:: crop without aspect ratio, 3 :: crop with specific size
    /**
     * Mode 1 of the scheme in the comment above; mode 2 exists only as
     * RequestCode.CROP_AS_RECTANGLE.
     */
    public final static int CROP_AS_SQUARE = 1;
    public final static int CONTRAST = 2;
    public final static int BRIGHTNESS = 1;
    /**
     * SERVICES_USA and SERVICES_CANADA build on this field. Java rejects a simple-name forward
     * reference in a static initializer, so it must stay above them.
     */
    public final static String SERVICES = "services";
    /**
     * Every string key below is matched only as an exact string, so changing a value means data
     * keyed by the old value no longer matches.
     */
    public static final String PREF_FILE = "UserData";
    public static final String USER_TYPE = "user_type";
    public static final String TOKEN = "token";
    public static final String USER_EXTRA = "user";
    public static final String USER_ID = "user_id";
    /**
     * Not final, so this is an ordinary static field read at run time: any code may reassign it,
     * and later readers see the new value. The trailing slash lets a file name be appended
     * directly.
     */
    public static String IMAGES_BASE_URL = "https://storage.googleapis.com/clinic-app-graphs/";
    public static final String RESPONSE_SUCCESS = "Success";
    public static final String TYPE = "type";
    public static final String PATIENT_FULLNAME = "patient_fullname";
    public static final String EMAIL = "email";
    public static final String SURNAME = "surname";
    public static final String NAME = "name";
    /**
     * These keys differ from the returned_ keys below, so an outgoing and a returned coordinate
     * never collide under one key.
     */
    public static final String LATITUDE = "lat_signup";
    public static final String LONGITUDE = "lon_signup";
    public static final String RETURN_LATITUDE = "returned_lat_signup";
    public static final String RETURN_LONGITUDE = "returned_lon_signup";
    public static final String URL = "url";
    public static final String PASSWORD = "password";
    public static final String ADD_VISIT = "add_visit";
    public static final String LIKES_NOTIFICATIONS = "notifications";
    public static final String ACTION = "action";
    public static final String FILE_NAME = "file_name";
    public static final String ASK_EXTRA_INFO = "ask_extra";
    /**
     * Differs from GCM_TOKEN ("gcm_token") and from Routing.FCM_TOKEN, which is a route path
     * rather than a key.
     */
    public static final String FCM_TOKEN = "token_fcm";
    public static final String CLINIC_PLAN = "clinic_plan";
    public static final String PUBLIC_USER = "public_user";
    public static final String PATIENT_NAME = "patient_name";
    public static final String USERNAME = "username";
    public static final String PATIENT_ID = "patient_id";
    public static final String CLINIC_ID = "clinic_id";
    public static final String CLINIC_DATA = "clinic_data";
    public static final String VISIT_ID = "visit_id";
    public static final String VISIT_POSITION = "visit_position";
    public static final String STAFF_ID = "staff_id";
    public static final String CLINIC_TYPE = "clinic_type";
    public static final String SHARED_PREF_USER_KEY = "user_key";
    public static final String GCM_TOKEN = "gcm_token";
    public static final String UPDATED_TIME = "updated_token_time";
    public static final String DEVICE_ID = "deviceId";
    public static final String USER_PREFERENCES = "preferences";
    public static final String USER_LANGUAGE = "language";
    /**
     * Package-private, so it is visible only to classes in alb.ionian.dentem.utils.
     */
    static final String CURRENT_STAFF_ID = "current_staff_id";
    public static final String STAFF_LIST = "staff_list";
    public static final String CLINIC = "Clinics";
    /**
     * Built from CLINIC; for example, CLINIC + "_lat" gives "Clinics_lat", and the keys below give
     * "Clinics_lon", "Clinics_name" and so on.
     */
    public static final String CLINICS_LAT = CLINIC + "_lat";
    public static final String CLINICS_LON = CLINIC + "_lon";
    public static final String CLINICS_NAME = CLINIC + "_name";
    public static final String CLINICS_ADDRESS = CLINIC + "_address";
    public static final String CLINICS_PHONE_NUMBER = CLINIC + "_number";
    public static final String CLINICS_CITY = CLINIC + "_city";
    public static final String CLINICS_COUNTRY = CLINIC + "_country";
    public static final String FROM_ASSISTANT = "from_assistant";
    public static final String VIEW_VISIT = "view_visit";
    public static final String NOTIFICATION_MODEL = "notif_model";
    public static final String SERVICES_DATA = "ServiceItem";
    public static final String CURRENCY_INDEX = "currency_index";
    public static final String WIDGET_COUNT = "wid_count";
    public static final String PATIENT_SORT_BY = "sort_patients_by";
    /**
     * This and the next value are readable message text, not keys.
     */
    public static final String FAV_CLINIC_ADDED = "Clinic has been set as favorite";
    public static final String FAV_CLINIC_REMOVED = "Favorite Clinic Removed";
    public static final String BILL_NO = "bill_no";
    /**
     * Concatenation gives "services_usa"; the next line gives "services_canada".
     */
    public static final String SERVICES_USA = SERVICES + "_usa";
    public static final String SERVICES_CANADA = SERVICES + "_canada";
    public static final String SERVICE_CURRENT_PAGE = "service_current_page";
    public static final String GRAPH_POSITION = "graph_position";
    public static final String PATIENT_POSITION = "patientPosition";
    public static final String STAFF_POSITION = "staff_position";
    public static final String STAFF_TYPE = "staff_type";
    public static final String WEEKVIEW_TYPE = "weekviewType";
    public static final String PATIENT_POS = "patient_pos";
    public static final String PATIENT_EDIT_PROFILE = "patient_edit";
    public static final String RECREATE_AGENDA = "recreate_agenda";
    /**
     * A readable message rather than a key, so its exact wording is the value compared or shown.
     */
    public static final String TOKEN_EXPIRED = "Token Expired!";
    /**
     * Package-private like the next address, so only this package can read them.
     */
    static final String PREVIEW_IMAGE_URL = "https://www.clinic-app.example/img/platfrom-mockup.jpg";
    static final String APP_LINK_URL = "https://fb.me/APP_LINK_ID";
    public static final String RND = "rnd";
    public static final String TREATMENT_TYPE = "treatment_type";
    public static final String PREDICTIONS = "predictions";
    /**
     * Non-final like IMAGES_BASE_URL, so it can be changed at run time. It ends in "/" so a
     * Routing path, which has no leading slash, joins onto it directly.
     */
    public static String SERVER_V2_BASE_URL = "https://api.clinic-app.example/api/";
    /**
     * The Wit.ai message endpoint; this field is also non-final.
     */
    public static String WIT_SERVER_URL = "https://api.wit.ai/message";
    public class Source {
        public static final String DENTEM = "dentem";
    }
    /**
     * Short codes for account roles. Being strings, they must be compared with equals; "sa" and
     * "dx" are two-letter codes, unlike the rest.
     */
    public class UserType {
        public static final String CLIENT = "c";
        public static final String DENTIST = "d";
        public static final String ADMIN = "a";
        public static final String SUPER_ADMIN = "sa";
        public static final String DX = "dx";
    }
    /**
     * Field names in a profile payload. Inside this class, EMAIL shadows the outer EMAIL, though
     * both hold "email".
     */
    public class FacebookData {
        public static final String ID = "id";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String EMAIL = "email";
        public static final String GENDER = "gender";
        public static final String BIRTHDAY = "birthday";
    }
    /**
     * CROP_WITH_SIZE and CAMERA_REQUEST repeat outer fields with the same values, so both
     * qualified names yield the same number.
     */
    public class RequestCode {
        public static final int CROP_WITH_SIZE = 3; //1 :: crop square, 2:: crop without aspect ratio, 3 :: crop with specific size
        public static final int CROP_AS_RECTANGLE = 2;
        public static final int NO_CROP = 4;
        public static final int REQUEST_CHECK_SETTINGS = 1;
        public static final int REQUEST_ENABLE_GPS = 10;
        public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 123;
        public static final int CAMERA_PERMISSION_REQUESTS = 123;
        public static final int CAMERA_REQUEST = 111;
        public static final int GOOGLE_SIGN_IN = 0;
        public static final int STORAGE_REQUEST = 112;
        public static final int REQUEST_LOCATION = 199;
        public static final int REQUEST_FULLSCREEN_MAP = 121;
    }
    /**
     * Relative endpoint paths with no leading slash. Each {name} segment is a placeholder that
     * must be replaced with a real id before a request is made.
     */
    public class Routing {
        public static final String SIGN_UP_EMAIL = "auth/signup";
        public static final String SIGN_UP_GP = "auth/signup/gp";
        public static final String SIGN_UP_FB = "auth/signup/fb";
        public static final String LOGIN = "auth/login";
        public static final String LOGIN_FB = "auth/login/fb";
        public static final String LOGIN_GP = "auth/login/gp";
        public static final String PASSWORD_FORGOT = "auth/forgot/password";
        public static final String PASSWORD_RESET = "clinic/password/reset";
        public static final String REFRESH_TOKEN = "auth/refresh/token";
        public static final String CLINIC_RETRIEVE = "clinic/retrieve";
        public static final String PUBLIC_CLIENT_SIGNUP = "auth/signup/accountkit";
        public static final String CLINIC_UPDATE = "clinic/update";
        public static final String CLINIC_HOURS = "clinic/hours";
        public static final String COVER_ADD = "clinic/profile/cover";
        public static final String LOGO_ADD = "clinic/profile/photo";
        public static final String SERVICE_ADD = "clinic/service/add";
        /**
         * Holds the same string as SERVICE_DELETE, so nothing in the path itself tells the two
         * apart.
         */
        public static final String SERVICE_UPDATE = "clinic/service/{service_id}";
        public static final String SERVICES_RETRIEVE = "clinic/services";
        public static final String SERVICE_DELETE = "clinic/service/{service_id}";
        public static final String STAFF_RETRIEVE = "clinic/staff";
        public static final String STAFF_ADD = "clinic/staff/add";
        public static final String STAFF_DELETE = "clinic/staff/{staff_id}";
        public static final String STAFF_UPDATE = "clinic/staff/{staff_id}";
        public static final String TIMETABLE_RETRIEVE = "clinic/timetable/{staff_id}";
        public static final String TIMETABLE_ADD = "clinic/timetable/add/{staff_id}";
        public static final String TIMETABLE_UPDATE = "clinic/timetable/{timetable_id}";
        public static final String TIMETABLE_DELETE = "clinic/timetable/{timetable_id}";
        public static final String PATIENT_ADD = "clinic/patient/add";
        public static final String PATIENTS_RETRIEVE = "clinic/patients";
        public static final String PATIENTS_PHOTO = "clinic/patient/profile/photo/{user_id}";
        public static final String PATIENTS_SEARCH = "clinic/patients/search";
        public static final String PATIENT_RETRIEVE = "clinic/patient/{user_id}";
        public static final String PATIENT_UPDATE = "clinic/patient/{user_id}";
        public static final String PATIENT_DELETE = "clinic/patient/{user_id}";
        public static final String VISIT_ADD = "clinic/visit/add/{user_id}";
        public static final String VISIT_RETRIEVE = "clinic/visit/{visit_id}";
        public static final String VISIT_UPDATE = "clinic/visit/{visit_id}";
        public static final String TREATMENT_ADD = "clinic/treatment/add/";
        public static final String TREATMENT_UPDATE = "clinic/treatment/{treatment_id}";
        public static final String TREATMENT_REMOVE = "clinic/treatment/{treatment_id}";
        public static final String TREATMENT_ARCHIVE = "clinic/visit/archive/{visit_id}";
        public static final String TREATMENT_CONFIRM = "clinic/treatment/make/history/{treatment_id}";
        public static final String GRAPH_ADD = "clinic/upload-graph/{user_id}";
        public static final String GRAPH_DELETE = "clinic/patient/graph/{user_id}";
        public static final String CLINICS_FROM_LOCATION = "public/retrieve";
        public static final String CLINIC_FROM_LOCATION = "public/clinic/{clinic_id}";
        public static final String BOOKING_HISTORY = "user/bookings";
        public static final String CANCEL_BOOKING = "clinic/booking/cancel/{timetable_id}";
        public static final String APPROVE_BOOKING = "clinic/booking/approve/{timetable_id}";
        public static final String INVOICE = "clinic/invoices/{user_id}";
        public static final String INVOICE_ADD = "clinic/invoices/add/{user_id}";
        public static final String INVOICE_EDIT = "clinic/invoice/{invoice_id}";
        public static final String INVOICE_DELETE = "clinic/invoice/{invoice_id}";
        /**
         * Inside Routing, this field shadows the outer FCM_TOKEN key, so code here needs
         * Constants.FCM_TOKEN to reach "token_fcm".
         */
        public static final String FCM_TOKEN = "clinic/fcm";
        public static final String FCM_TOKEN_DELETE = "clinic/fcm/{device_id}";
        public static final String TIMESLOTS = "public/timeslots/{clinic_id}";
        public static final String USER_BOOK = "user/book/{user_id}";
        public static final String DXVISION = "clinic/dxvision";
        public static final String DXVISION_UPLOAD = "dxvision/upload";
        public static final String DXVISION_PREDICTIONS = "dxvision/predictions";
        /**
         * Gives "dxvision/predictions?page={page_number}", so the page goes in a query string and
         * its placeholder must still be filled.
         */
        public static final String DXVISION_PREDICTIONS_PAGING = DXVISION_PREDICTIONS + "?page={page_number}";
        /**
         * Gives "dxvision/predictions/{prediction_id}".
         */
        public static final String DXVISION_DELETE = DXVISION_PREDICTIONS + "/{prediction_id}";
        public static final String PATIENT_BEFORE_AFTER_ADD = "clinic/before-after/{user_id}";
        /**
         * Takes two placeholders: {type} and either an anamnesis id (for update) or a user id (for
         * add).
         */
        public static final String ANAMNESIS_UPDATE = "clinic/patients/{type}/{id_anamnesis}";
        public static final String ANAMNESIS_ADD = "clinic/patients/{type}/{user_id}";
        public static final String CANADA_SERVICE_PRICE = "clinic/service/price/";
    }
    /**
     * Two-letter ISO 639-1 language codes: Italian, English, German and Albanian.
     */
    public class Language {
        public static final String IT = "it";
        public static final String EN = "en";
        public static final String DE = "de";
        public static final String SQ = "sq";
    }
}
