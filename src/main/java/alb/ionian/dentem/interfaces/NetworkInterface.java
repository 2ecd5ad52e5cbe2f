/*
 * Declares the HTTP API as a Retrofit service. Retrofit builds the implementation, and each method
 * returns a Call that sends nothing until the caller runs execute or enqueue. Fixed paths are
 * resolved against the Retrofit base URL, and @Path values fill the {name} slots. On methods
 * marked @FormUrlEncoded, @Field values make up an application/x-www-form-urlencoded body. The
 * methods share no state, and the type inside Call<...> is the class the response body is
 * converted into.
 */
package alb.ionian.dentem.interfaces;

import alb.ionian.dentem.event.response.AppointmentAddedResponse;
import alb.ionian.dentem.event.response.ClinicResponse;
import alb.ionian.dentem.event.response.DxVisionPredictionsResponse;
import alb.ionian.dentem.event.response.DxVisionResponse;
import alb.ionian.dentem.event.response.InvoicesResponse;
import alb.ionian.dentem.event.response.LoginResponse;
import alb.ionian.dentem.event.response.ServerResponse;
import alb.ionian.dentem.event.response.ServicePriceResponse;
import alb.ionian.dentem.event.response.ServicesResponse;
import alb.ionian.dentem.event.response.TimeSlotsResponse;
import alb.ionian.dentem.event.response.TimetableResponse;
import alb.ionian.dentem.event.response.TokenResponse;
import alb.ionian.dentem.event.response.UserResponse;
import alb.ionian.dentem.event.response.UsersResponse;
import alb.ionian.dentem.event.response.VisitAddedResponse;
import alb.ionian.dentem.event.v2.BookingRequestsResponse;
import alb.ionian.dentem.event.v2.NewStaffResponse;
import alb.ionian.dentem.event.v2.SignUpResponse;
import alb.ionian.dentem.models.v2.ClinicsResponse;
import alb.ionian.dentem.models.v2.PublicClinic;
import alb.ionian.dentem.models.wit.WitResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface NetworkInterface {

    /**
     * Email and password travel as form fields in the body, not in the URL. A null value is left
     * out of the form rather than sent empty.
     */
    @FormUrlEncoded
    @POST("auth/login")
    Call<LoginResponse> login(@Field("email") String email,
                              @Field("password") String password);


    /**
     * The timetable id goes into the path. Retrofit encodes path values by default, so a '/'
     * inside the id becomes %2F instead of adding a segment.
     */
    @POST("clinic/booking/cancel/{timetable_id}")
    Call<ServerResponse> declineAppointment(@Path("timetable_id") String timetable_id);

    /**
     * Same path scheme as declineAppointment, with approve in place of cancel. Both return the
     * generic ServerResponse, so the caller reads the outcome from that object.
     */
    @POST("clinic/booking/approve/{timetable_id}")
    Call<ServerResponse> acceptAppointment(@Path("timetable_id") String timetable_id);


    /**
     * Twelve String fields, and a null one is dropped from the form. Longitude is sent under the
     * key long and latitude under lat, unlike the latitude and longitude keys used by
     * updateClinic.
     */
    @FormUrlEncoded
    @POST("auth/signup")
    Call<LoginResponse> signUp(
            @Field("clinic_name") String clinic_name,
            @Field("clinic_state") String clinic_state,
            @Field("clinic_city") String clinic_city,
            @Field("clinic_address") String clinic_address,
            @Field("lat") String lat,
            @Field("long") String lng,
            @Field("name") String name,
            @Field("surname") String surname,
            @Field("email") String email,
            @Field("password") String password,
            @Field("country_code") String country_code,
            @Field("cel") String mobile
    );

    /**
     * clinic_hours is a single string, so any structure in the hours must be serialised by the
     * caller before the call.
     */
    @FormUrlEncoded
    @POST("clinic/hours")
    Call<ServerResponse> changeClinicHours(@Field("clinic_hours") String clinic_hours,
                                           @Field("mobile") String mobile
    );

    /**
     * A POST with no parameters: Retrofit sends an empty body, and nothing in this signature
     * selects the clinic.
     */
    @POST("clinic/retrieve")
    Call<ClinicResponse> getClinic();


    /**
     * user_id goes into the path, while the start time, end time and description go as form
     * fields. The time format is whatever string the caller builds.
     */
    @FormUrlEncoded
    @POST("user/book/{user_id}")
    Call<ServerResponse> book(@Path("user_id") String user_id,
                              @Field("starttime") String starttime,
                              @Field("endtime") String endtime,
                              @Field("description") String description
    );

    /**
     * changeClinicLogo and changeClinicCover differ only in path. Both send the image string under
     * data64, alongside a filename field.
     */
    @FormUrlEncoded
    @POST("clinic/profile/photo")
    Call<ServerResponse> changeClinicLogo(
            @Field("data64") String logo,
            @Field("filename") String filename
    );

    @FormUrlEncoded
    @POST("clinic/profile/cover")
    Call<ServerResponse> changeClinicCover(
            @Field("data64") String cover,
            @Field("filename") String filename
    );


    /**
     * Same data64 and filename pair as the clinic images, with the patient picked by user_id in
     * the path.
     */
    @FormUrlEncoded
    @POST("clinic/patient/profile/photo/{user_id}")
    Call<ServerResponse> addPatientProfileImage(@Path("user_id") String user_id,
                                                @Field("data64") String image,
                                                @Field("filename") String filename
    );

    /**
     * updateFcmToken posts both registration_id and device_id. Here the device id alone, in the
     * path, names what to remove.
     */
    @DELETE("clinic/fcm/{device_id}")
    Call<ServerResponse> deleteFcmToken(@Path("device_id") String device_id
    );

    /**
     * Old and new passwords go as separate form fields, password_old and password_new.
     */
    @FormUrlEncoded
    @POST("clinic/password/reset")
    Call<ServerResponse> changePassword(@Field("password_old") String oldPassword,
                                        @Field("password_new") String newPassword
    );

    /**
     * The price is a String, so the caller formats the number itself; for example 25.5 is passed
     * as "25.5". service_code is sent only here, not by updateService.
     */
    @FormUrlEncoded
    @POST("clinic/service/add")
    Call<ServerResponse> addService(
            @Field("service_name") String service_name,
            @Field("service_price") String service_price,
            @Field("service_currency") String service_currency,
            @Field("service_type_id") String service_type_id,
            @Field("service_code") String service_code
    );

    /**
     * Sends the same fields as addService except service_code, as a PUT with the service id in the
     * path.
     */
    @FormUrlEncoded
    @PUT("clinic/service/{service_id}")
    Call<ServerResponse> updateService(
            @Path("service_id") String service_id,
            @Field("service_name") String service_name,
            @Field("service_price") String service_price,
            @Field("service_currency") String service_currency,
            @Field("service_type_id") String service_type_id
    );

    /**
     * DELETE with only the path id; it has no form body.
     */
    @DELETE("clinic/service/{service_id}")
    Call<ServerResponse> deleteService(@Path("service_id") String service_id
    );

    /**
     * Parameterless POST; the whole service list comes back in ServicesResponse.
     */
    @POST("clinic/services")
    Call<ServicesResponse> getServices();

    /**
     * Parameterless POST returning UsersResponse, the same response type as getPatients.
     */
    @POST("clinic/staff")
    Call<UsersResponse> getStaff();

    /**
     * Returns NewStaffResponse, while updateStaff with the same seven fields returns only
     * ServerResponse.
     */
    @FormUrlEncoded
    @POST("clinic/staff/add")
    Call<NewStaffResponse> addStaff(
            @Field("email") String email,
            @Field("name") String name,
            @Field("surname") String surname,
            @Field("type") String type,
            @Field("gender") String gender,
            @Field("phone") String phone,
            @Field("password") String password
    );

    /**
     * Same seven fields as addStaff, plus staff_id in the path. A null password is left out of the
     * form rather than sent blank.
     */
    @FormUrlEncoded
    @PUT("clinic/staff/{staff_id}")
    Call<ServerResponse> updateStaff(
            @Path("staff_id") String staff_id,
            @Field("email") String email,
            @Field("name") String name,
            @Field("surname") String surname,
            @Field("type") String type,
            @Field("gender") String gender,
            @Field("phone") String phone,
            @Field("password") String password
    );

    /**
     * DELETE keyed only by the staff id in the path.
     */
    @DELETE("clinic/staff/{staff_id}")
    Call<ServerResponse> deleteStaff(@Path("staff_id") String staff_id
    );

    /**
     * smoker, drinker and pregnancy are boxed Integers, so null leaves that field out of the form.
     * A non-null value goes as decimal text; for example 1 is sent as "1".
     */
    @FormUrlEncoded
    @PUT("clinic/patient/{user_id}")
    Call<ServerResponse> updatePatient(@Path("user_id") String user_id,
                                       @Field("name") String name,
                                       @Field("surname") String surname,
                                       @Field("email") String email,
                                       @Field("birthday") String birthday,
                                       @Field("gender") String gender,
                                       @Field("cel") String mobile,
                                       @Field("country_code") String country_code,
                                       @Field("smoker") Integer smoker,
                                       @Field("drinker") Integer drinker,
                                       @Field("pregnancy") Integer pregnancy
    );

    /**
     * Coordinates use the keys latitude and longitude, not the lat and long of signUp.
     */
    @FormUrlEncoded
    @PUT("clinic/update")
    Call<ServerResponse> updateClinic(@Field("clinic_name") String clinic_name,
                                      @Field("clinic_address") String clinic_address,
                                      @Field("clinic_phone") String clinic_phone,
                                      @Field("description") String description,
                                      @Field("latitude") String latitude,
                                      @Field("longitude") String longitude
    );

    /**
     * DELETE keyed only by the user id in the path.
     */
    @DELETE("clinic/patient/{user_id}")
    Call<ServerResponse> deletePatient(@Path("user_id") String user_id
    );

    /**
     * Same ten fields as updatePatient, sent as a POST without an id in the path.
     */
    @FormUrlEncoded
    @POST("clinic/patient/add")
    Call<ServerResponse> addPatient(@Field("name") String name,
                                    @Field("surname") String surname,
                                    @Field("email") String email,
                                    @Field("birthday") String birthday,
                                    @Field("gender") String gender,
                                    @Field("cel") String mobile,
                                    @Field("country_code") String country_code,
                                    @Field("smoker") Integer smoker,
                                    @Field("drinker") Integer drinker,
                                    @Field("pregnancy") Integer pregnancy
    );

    /**
     * Both values travel as form fields; deleteFcmToken later refers to the device id through its
     * path instead.
     */
    @FormUrlEncoded
    @POST("clinic/fcm")
    Call<ServerResponse> updateFcmToken(
            @Field("registration_id") String token,
            @Field("device_id") String deviceId
    );

    /**
     * Parameterless POST whose result is BookingRequestsResponse.
     */
    @POST("user/bookings")
    Call<BookingRequestsResponse> getBookingHistory();

    /**
     * A null sendBefore leaves send_before out.
     */
    @FormUrlEncoded
    @POST("clinic/timetable/add/{staff_id}")
    Call<AppointmentAddedResponse> addAppointment(@Path("staff_id") String staff_id,
                                                  @Field("start_date") String startDate,
                                                  @Field("end_date") String endDate,
                                                  @Field("description") String description,
                                                  @Field("patient_id") String patientId,
                                                  @Field("send_before") Integer sendBefore
    );

    /**
     * The clinic is chosen in the path, while the user and date go as form fields. The date string
     * format is up to the caller.
     */
    @FormUrlEncoded
    @POST("public/timeslots/{clinic_id}")
    Call<TimeSlotsResponse> getTimeslots(@Path("clinic_id") String clinic_id,
                                         @Field("user_id") String user_id,
                                         @Field("date") String date
    );


    /**
     * Unlike addBeforeAfter, this also sends a description field; both carry the image under
     * data64.
     */
    @FormUrlEncoded
    @POST("clinic/upload-graph/{user_id}")
    Call<ServerResponse> addGraph(@Path("user_id") String user_id,
                                  @Field("description") String description,
                                  @Field("tags") String tags,
                                  @Field("data64") String image
    );

    /**
     * Sends only tags and the data64 image, with the user in the path.
     */
    @FormUrlEncoded
    @POST("clinic/before-after/{user_id}")
    Call<ServerResponse> addBeforeAfter(@Path("user_id") String user_id,
                                        @Field("tags") String tags,
                                        @Field("data64") String image
    );

    /**
     * tooth[] takes an Integer array, and Retrofit sends one tooth[] field per element. So {11,
     * 12} becomes two tooth[] pairs, and a null array sends none.
     */
    @FormUrlEncoded
    @PUT("clinic/visit/{visit_id}")
    Call<ServerResponse> updateVisit(@Path("visit_id") String visit_id,
                                     @Field("type") String visit_type,
                                     @Field("type_id") String type_id,
                                     @Field("service") String service,
                                     @Field("price") String price,
                                     @Field("date") String date,
                                     @Field("description") String description,
                                     @Field("treatment") String treatment,
                                     @Field("currency") String currency,
                                     @Field("tooth[]") Integer[] tooth_number,
                                     @Field("tooth_surface") String surface
    );

    /**
     * invoice_rows is a single String, so the rows must already be serialised by the caller. Total
     * and paid are Strings too.
     */
    @FormUrlEncoded
    @POST("clinic/invoices/add/{user_id}")
    Call<ServerResponse> addInnvoice(@Path("user_id") String user_id,
                                     @Field("total") String total,
                                     @Field("preventive") String preventive,
                                     @Field("invoice_number") String invoice_number,
                                     @Field("paid") String paid,
                                     @Field("invoice_rows") String invoice_rows
    );

    /**
     * Same five fields as addInnvoice, sent as a PUT with the invoice id in the path.
     */
    @FormUrlEncoded
    @PUT("clinic/invoice/{invoice_id}")
    Call<ServerResponse> editInnvoice(@Path("invoice_id") String invoice_id,
                                      @Field("total") String total,
                                      @Field("preventive") String preventive,
                                      @Field("invoice_number") String invoice_number,
                                      @Field("paid") String paid,
                                      @Field("invoice_rows") String invoice_rows
    );

    /**
     * Fetches with POST rather than GET and sends no fields; only the path carries the user id.
     */
    @POST("clinic/invoices/{user_id}")
    Call<InvoicesResponse> getInnvoices(@Path("user_id") String user_id);

    /**
     * DELETE keyed only by the invoice id.
     */
    @DELETE("clinic/invoice/{invoice_id}")
    Call<ServerResponse> deleteInnvoice(@Path("invoice_id") String invoice_id);

    /**
     * POST with only the user id in the path, returning UserResponse.
     */
    @POST("clinic/patient/{user_id}")
    Call<UserResponse> getPatient(@Path("user_id") String userId);
    /**
     * Sent as a POST with form fields, not a DELETE. The file is named by filename and the user by
     * the path.
     */
    @FormUrlEncoded
    @POST("clinic/patient/graph/{user_id}")
    Call<ServerResponse> deleteGraph(@Path("user_id") String user_id,
                                     @Field("filename") String filename,
                                     @Field("tags") String tags
    );

    /**
     * offset is a primitive int, so it is always sent; for example 0 goes as "0". sort is a String
     * and is dropped when null.
     */
    @FormUrlEncoded
    @POST("clinic/patients")
    Call<UsersResponse> getPatients(@Field("offset") int offset,@Field("sort") String sort);

    /**
     * The query text goes in the single search field.
     */
    @FormUrlEncoded
    @POST("clinic/patients/search")
    Call<UsersResponse> searchPatients(@Field("search") String query);

    /**
     * Uses visit_date, visit_diagnose and visit_treatment, where updateVisit sends date,
     * description and treatment. tooth[] is expanded per element as in updateVisit.
     */
    @FormUrlEncoded
    @POST("clinic/visit/add/{user_id}")
    Call<VisitAddedResponse> addVisit(@Path("user_id") String user_id,
                                      @Field("visit_date") String date,
                                      @Field("visit_diagnose") String diagnose,
                                      @Field("visit_treatment") String treatment,
                                      @Field("service") String service,
                                      @Field("type_id") String type_id,
                                      @Field("price") String price,
                                      @Field("currency") String currency,
                                      @Field("doctor") String doctor,
                                      @Field("service_type") String service_type,
                                      @Field("tooth[]") Integer[] tooth_number,
                                      @Field("tooth_surface") String surface
    );

    /**
     * No fixed path: the caller passes url, which is resolved against the base URL, or replaces it
     * when absolute. tooth is a single String here, unlike the tooth[] array of addVisit.
     */
    @FormUrlEncoded
    @POST
    Call<VisitAddedResponse> addTreatment(@Url String url,
                                          @Field("visit_date") String visit_date,
                                          @Field("start_date") String start_date,
                                          @Field("end_date") String end_date,
                                          @Field("service") String service,
                                          @Field("price") String price,
                                          @Field("currency") String currency,
                                          @Field("doctor") String doctor,
                                          @Field("service_type") String service_type,
                                          @Field("tooth") String tooth,
                                          @Field("type_id") String type_id
    );

    /**
     * PUT with tooth as one String field, the same as addTreatment, not the array used by the
     * visit methods.
     */
    @FormUrlEncoded
    @PUT("clinic/treatment/{treatment_id}")
    Call<ServerResponse> updateTreatment(@Path("treatment_id") String treatment_id,
                                         @Field("service") String service,
                                         @Field("doctor") String doctor,
                                         @Field("price") String price,
                                         @Field("visit_date") String visit_date,
                                         @Field("start_date") String start_date,
                                         @Field("end_date") String end_date,
                                         @Field("currency") String currency,
                                         @Field("service_type") String service_type,
                                         @Field("tooth") String tooth
    );

    /**
     * POST with only the staff id in the path.
     */
    @POST("clinic/timetable/{staff_id}")
    Call<TimetableResponse> getTimeTable(@Path("staff_id") String staff_id);

    /**
     * DELETE keyed only by the treatment id.
     */
    @DELETE("clinic/treatment/{treatment_id}")
    Call<ServerResponse> removeTreatment(@Path("treatment_id") String treatment_id);

    @GET
    Call<WitResponse> askWit(@Url String url);

    /**
     * Returns PublicClinic itself as the converted body, not a separate response class.
     */
    @POST("public/clinic/{clinic_id}")
    Call<PublicClinic> retrieveClinicFromLocation(@Path("clinic_id") String clinic_id);

    /**
     * POST to a caller-supplied address with no fields; Retrofit sends an empty body.
     */
    @POST
    Call<ServicePriceResponse> retrieveCanadaService(@Url String url);

    /**
     * POST with no fields; the treatment id in the path is the only input.
     */
    @POST("clinic/treatment/make/history/{treatment_id}")
    Call<ServerResponse> confirmTreatment(@Path("treatment_id") String treatmentId);

    /**
     * The four doubles are sent as their string form; for example 41.5 goes as "41.5". Only the
     * centre and the north-east corner are sent.
     */
    @FormUrlEncoded
    @POST("public/retrieve")
    Call<ClinicsResponse> retrieveClinicsFromLocation(@Field("centerLat") double centerLat,
                                                      @Field("centerLng") double centerLng,
                                                      @Field("neLat") double neLat,
                                                      @Field("neLng") double neLng);

    /**
     * The timetable id is a long here, unlike the String ids of acceptAppointment and
     * declineAppointment; its decimal text fills the path.
     */
    @FormUrlEncoded
    @PUT("clinic/timetable/{timetable_id}")
    Call<ServerResponse> editAppointment(@Path("timetable_id") long timetableId,
                                         @Field("start_date") String startDate,
                                         @Field("end_date") String endDate,
                                         @Field("description") String description,
                                         @Field("patient_id") String patientId,
                                         @Field("send_before") Integer sendBefore);

    /**
     * DELETE with the long timetable id in the path.
     */
    @DELETE("clinic/timetable/{timetable_id}")
    Call<ServerResponse> deleteAppointment(@Path("timetable_id") long timetableId);

    /**
     * The id fills the visit_id slot in clinic/visit/archive/.
     */
    @POST("clinic/visit/archive/{visit_id}")
    Call<ServerResponse> archiveTreatment(@Path("visit_id") String visitId);

    /**
     * Like signUp but without clinic fields, and with an added token field.
     */
    @FormUrlEncoded
    @POST("auth/signup/accountkit")
    Call<SignUpResponse> publicSignUp(
            @Field("name") String name,
            @Field("surname") String surname,
            @Field("email") String email,
            @Field("password") String password,
            @Field("country_code") String country_code,
            @Field("cel") String mobile,
            @Field("token") String token
    );

    /**
     * Sends the fid and access_token pair; gpLogin has the same shape with gid.
     */
    @FormUrlEncoded
    @POST("auth/login/fb")
    Call<LoginResponse> fbLogin(
            @Field("fid") String fid,
            @Field("access_token") String access_token
    );

    /**
     * Same shape as fbLogin, posted to auth/login/gp.
     */
    @FormUrlEncoded
    @POST("auth/login/gp")
    Call<LoginResponse> gpLogin(
            @Field("gid") String gid,
            @Field("access_token") String access_token
    );

    /**
     * The single email field is the only input.
     */
    @FormUrlEncoded
    @POST("auth/forgot/password")
    Call<ServerResponse> forgotPassword(
        @Field("email") String email
    );

    /**
     * Posts the current token and returns TokenResponse instead of LoginResponse.
     */
    @FormUrlEncoded
    @POST("auth/refresh/token")
    Call<TokenResponse> refreshToken(
            @Field("token") String token
    );

    /**
     * Same seven fields as continueWithGoogle; the two differ only in path.
     */
    @FormUrlEncoded
    @POST("auth/signup/fb")
    Call<LoginResponse> continueWithFacebook(
            @Field("social_name") String socialName,
            @Field("social_photo") String photo,
            @Field("name") String name,
            @Field("surname") String surname,
            @Field("sex") String sex,
            @Field("social_id") String socialId,
            @Field("email") String email
    );

    /**
     * Fields match continueWithFacebook, posted to auth/signup/gp.
     */
    @FormUrlEncoded
    @POST("auth/signup/gp")
    Call<LoginResponse> continueWithGoogle(
            @Field("social_name") String socialName,
            @Field("social_photo") String photo,
            @Field("name") String name,
            @Field("surname") String surname,
            @Field("sex") String sex,
            @Field("social_id") String socialId,
            @Field("email") String email
    );

    /**
     * Sends only a url field; dxVisionUpload sends the data itself.
     */
    @FormUrlEncoded
    @POST("clinic/dxvision")
    Call<DxVisionResponse> dxVision(@Field("url") String url);


    /**
     * Sends the image string under data64 with a filename, returning the same DxVisionResponse as
     * dxVision.
     */
    @FormUrlEncoded
    @POST("dxvision/upload")
    Call<DxVisionResponse> dxVisionUpload(@Field("data64") String bitmapString, @Field("filename") String filename);


    /**
     * Fixed-path version; the overload below lets the caller supply the full address instead.
     */
    @POST("dxvision/predictions")
    Call<DxVisionPredictionsResponse> dxVisionPredictions();
    @POST
    Call<DxVisionPredictionsResponse> dxVisionPredictions(@Url String url);

    /**
     * DELETE keyed only by the prediction id.
     */
    @DELETE("dxvision/predictions/{prediction_id}")
    Call<ServerResponse> dxVisionDelete(@Path("prediction_id") String prediction_id);


    /**
     * The type path slot lets one method serve several record kinds. The update and delete methods
     * put the record id in the second slot, while addAnamnesis puts the user id there.
     */
    @FormUrlEncoded
    @PUT("clinic/patients/{type}/{id_anamnesis}")
    Call<ServerResponse> updateAnamnesis(@Path("type") String type,
                                      @Path("id_anamnesis") String id,
                                      @Field("profile_data") String profileData,
                                      @Field("profile_type") String profileType);

    /**
     * Same path template as updateAnamnesis, but POST, with the user id in the second slot.
     */
    @FormUrlEncoded
    @POST("clinic/patients/{type}/{user_id}")
    Call<ServerResponse> addAnamnesis(@Path("type") String type,
                                   @Path("user_id") String user_id,
                                   @Field("profile_data") String profileData,
                                   @Field("profile_type") String profileType);

    /**
     * DELETE on the same template; it has no fields.
     */
    @DELETE("clinic/patients/{type}/{id_anamnesis}")
    Call<ServerResponse> deleteAnamnesis(@Path("type") String type,
                                      @Path("id_anamnesis") String id);


}
