package alb.ionian.dentem.communicator;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.SignInActivity;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.event.ClinicsEvent;
import alb.ionian.dentem.event.response.AppointmentAddedResponse;
import alb.ionian.dentem.event.response.ClinicResponse;
import alb.ionian.dentem.event.response.DxVisionPredictionsResponse;
import alb.ionian.dentem.event.response.DxVisionResponse;
import alb.ionian.dentem.event.response.ErrorResponse;
import alb.ionian.dentem.event.response.InvoicesResponse;
import alb.ionian.dentem.event.response.LoginResponse;
import alb.ionian.dentem.event.response.ServerResponse;
import alb.ionian.dentem.event.response.ServicePriceResponse;
import alb.ionian.dentem.event.response.ServicesResponse;
import alb.ionian.dentem.event.response.TimeSlotsResponse;
import alb.ionian.dentem.event.response.TimetableResponse;
import alb.ionian.dentem.event.response.UserResponse;
import alb.ionian.dentem.event.response.UsersResponse;
import alb.ionian.dentem.event.response.VisitAddedResponse;
import alb.ionian.dentem.event.v2.AddedAppointmentEvent;
import alb.ionian.dentem.event.v2.AddedVisitEvent;
import alb.ionian.dentem.event.v2.BookingRequestsEvent;
import alb.ionian.dentem.event.v2.BookingRequestsResponse;
import alb.ionian.dentem.event.v2.ClinicEvent;
import alb.ionian.dentem.event.v2.ClinicPublicEvent;
import alb.ionian.dentem.event.v2.DxVisionEvent;
import alb.ionian.dentem.event.v2.DxVisionPredictionsEvent;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.InvoiceEvent;
import alb.ionian.dentem.event.v2.LoginEvent;
import alb.ionian.dentem.event.v2.NewStaffEvent;
import alb.ionian.dentem.event.v2.NewStaffResponse;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.event.v2.ServicePriceEvent;
import alb.ionian.dentem.event.v2.ServicesEvent;
import alb.ionian.dentem.event.v2.SignUpEvent;
import alb.ionian.dentem.event.v2.SignUpResponse;
import alb.ionian.dentem.event.v2.TimeSlotsEvent;
import alb.ionian.dentem.event.v2.TimetableEvent;
import alb.ionian.dentem.event.v2.UserEvent;
import alb.ionian.dentem.event.v2.UsersEvent;
import alb.ionian.dentem.event.v2.WitResponseEvent;
import alb.ionian.dentem.interfaces.TokenUpdateListener;
import alb.ionian.dentem.models.v2.ClinicsResponse;
import alb.ionian.dentem.models.v2.PublicClinic;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.models.wit.WitResponse;
import alb.ionian.dentem.utils.Helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;
import com.squareup.otto.Produce;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends clinic and staff requests to the server, retries them with a fresh token
 * after a 401, logs the user out on a 400, and posts the results as events on the bus.
 */
public class Communicator {

    /**
     * Updates the clinic's details using the stored token. On a 401 it gets a new token and sends
     * the same six values once more. Success posts a ResponseEvent and every failure posts an
     * ErrorEvent, except a 400, which logs out.
     */
    public void updateClinic(final Context context,
                             final String name,
                             final String address,
                             final String phone,
                             final String description,
                             final String latitude,
                             final String longitude){
        // The outcome rules of the first attempt: success posts, 401 retries once with a new
        // token, 400 logs out, and anything else posts an ErrorEvent.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Success needs all three: a parsed body, a 2xx HTTP code, and the body's own
                // success flag. A 2xx reply whose body reports failure falls into the error branch
                // below.
                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                else{
                    // Only this first 401 triggers a token refresh. The retry's callback handles a
                    // 401 without refreshing, so the request is sent at most twice. A 400 logs the
                    // user out, and any other code posts an ErrorEvent with the server's message,
                    // or an empty one.
                    if(response.code() == 401) {
                        TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                        communicator.getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // The retry builds a network interface from the fresh token rather
                                // than the stored one. It repeats the captured arguments
                                // unchanged.
                                Helper.getInstance().createNetworkInterface(token)
                                        .updateClinic(name, address, phone, description, latitude, longitude)
                                        .enqueue(new Callback<ServerResponse>() {
                                            @Override
                                            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                                                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                                else
                                                {
                                                    // A second 401 means the new token was also
                                                    // rejected. The user sees a toast, and listeners get
                                                    // an ErrorEvent with an empty message instead of the
                                                    // server's.
                                                    if(response.code() == 401){
                                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                                    }
                                                    else if(response.code() == 400)
                                                        logout(context);
                                                    else
                                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage()!=null?response.body().getMessage():"")));
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ServerResponse> call, Throwable t) {
                                                // t.getMessage() can be null, so listeners may
                                                // receive an ErrorEvent that carries no message.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                            }
                                        });
                            }

                            @Override
                            public void onTokenUpdateFailed() {

                            }
                        });
                    }
                    else if(response.code() == 400)
                        logout(context);
                    else
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage()!=null?response.body().getMessage():"")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // The first attempt uses the token Helper keeps for this context. Retrofit delivers the
        // callback on the main thread, which the Toast calls rely on.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .updateClinic(name, address, phone, description, latitude, longitude).enqueue(callback);
    }

    /**
     * Loads the staff list and posts it as a UsersEvent. It follows the same 401 retry and 400
     * logout rules as updateClinic.
     */
    public void getStaff(final Context context){
        Callback<UsersResponse> callback = new Callback<UsersResponse>() {
            @Override
            public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                    BusProvider.getInstance().post(produceUsersEvent(response.body()));
                else{
                    // Any exception thrown while handling the failed response is caught and
                    // dropped. When that happens, no event is posted for this request.
                    try {
                        if(response.code() == 401){
                            TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                            communicator.getToken(context, new TokenUpdateListener() {
                                @Override
                                public void onTokenReady(String token) {
                                    Helper.getInstance().createNetworkInterface(token).getStaff().enqueue(new Callback<UsersResponse>() {
                                        @Override
                                        public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                                            if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                                                BusProvider.getInstance().post(produceUsersEvent(response.body()));
                                            else
                                            {
                                                try {
                                                    if (response.code() == 401) {
                                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                                    }
                                                    else if (response.code() == 400)
                                                        logout(context);
                                                    else
                                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }catch (Exception e){
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<UsersResponse> call, Throwable t) {
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                        }
                                    });
                                }

                                @Override
                                public void onTokenUpdateFailed() {
                                    // In this method, a failed token refresh posts an ErrorEvent
                                    // with a fixed message. Listeners therefore always hear back
                                    // when the refresh cannot complete.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("An error occurred, Please try again later.")));
                                }
                            });
                        }
                        else if(response.code() == 400)
                            logout(context);
                        else
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }catch (Exception e){
                    }
                }
            }

            @Override
            public void onFailure(Call<UsersResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).getStaff().enqueue(callback);
    }

    /**
     * Creates a staff account from the user's email, name, surname, gender, phone and password.
     * The staff type sent is the type argument, not a value stored on the user.
     */
    public void addStaff(final Context context, final User user, final String type){
        Callback<NewStaffResponse> callback = new Callback<NewStaffResponse>(){
            @Override
            public void onResponse(Call<NewStaffResponse> call, Response<NewStaffResponse> response) {
                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                    BusProvider.getInstance().post(produceNewStaffEvent(response.body()));
                else{
                    if(response.code() == 401) {
                        TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                        communicator.getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // The retry sends the same captured user and type as the first
                                // attempt.
                                Helper.getInstance().createNetworkInterface(token)
                                        .addStaff(user.getEmail(), user.getName(), user.getSurname(), type, user.getGender(), user.getPhone(), user.getPassword())
                                        .enqueue(new Callback<NewStaffResponse>() {
                                            @Override
                                            public void onResponse(Call<NewStaffResponse> call, Response<NewStaffResponse> response) {
                                                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                                                    BusProvider.getInstance().post(produceNewStaffEvent(response.body()));
                                                else
                                                {
                                                    if(response.code() == 401){
                                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                                    }
                                                    else if(response.code() == 400)
                                                        logout(context);
                                                    else
                                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage()!=null?response.body().getMessage():"")));
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<NewStaffResponse> call, Throwable t) {
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                            }
                                        });
                            }

                            @Override
                            public void onTokenUpdateFailed() {

                            }
                        });
                    }
                    else if(response.code() == 400)
                        logout(context);
                    else
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage()!=null?response.body().getMessage():"")));
                }
            }

            @Override
            public void onFailure(Call<NewStaffResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .addStaff(user.getEmail(), user.getName(), user.getSurname(), type, user.getGender(), user.getPhone(), user.getPassword())
                .enqueue(callback);
    }

    /**
     * Sends the staff member's current fields, keyed by their user id. The staff type is read from
     * staff.getPivot(), so the pivot must be set or this throws before any request is made, on
     * both the first attempt and the retry.
     */
    public void updateStaff(final Context context,final User staff){
        Callback<ServerResponse> callback = new Callback<ServerResponse>(){
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                else{
                    if(response.code() == 401)
                    {
                        TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                        communicator.getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                Helper.getInstance().createNetworkInterface(token)
                                        .updateStaff(staff.getUserId(), staff.getEmail(), staff.getName(), staff.getSurname(), staff.getPivot().getStaffType(), staff.getGender(), staff.getPhone(), staff.getPassword())
                                        .enqueue(new Callback<ServerResponse>() {
                                            @Override
                                            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                                                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                                else
                                                {
                                                    if(response.code() == 401){
                                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                                    }
                                                    else if(response.code() == 400)
                                                        logout(context);
                                                    else
                                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage()!=null?response.body().getMessage():"")));
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ServerResponse> call, Throwable t) {
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                            }
                                        });
                            }

                            @Override
                            public void onTokenUpdateFailed() {

                            }
                        });
                    }
                    else if(response.code() == 400)
                        logout(context);
                    else
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage()!=null?response.body().getMessage():"")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .updateStaff(staff.getUserId(), staff.getEmail(), staff.getName(), staff.getSurname(), staff.getPivot().getStaffType(), staff.getGender(), staff.getPhone(), staff.getPassword())
                .enqueue(callback);
    }

    /**
     * Deletes the staff member with this id. Success posts the server's reply as a ResponseEvent.
     */
    public void deleteStaff(final Context context, final String staffId){
        Callback<ServerResponse> callback = new Callback<ServerResponse>(){
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                else{
                    if(response.code() == 401) {
                        TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                        communicator.getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                Helper.getInstance().createNetworkInterface(token)
                                        .deleteStaff(staffId).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        else
                                        {
                                            if(response.code() == 401){
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            }
                                            else if(response.code() == 400)
                                                logout(context);
                                            else
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage()!=null?response.body().getMessage():"")));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {

                            }
                        });
                    }
                    else if(response.code() == 400)
                        logout(context);
                    else
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage()!=null?response.body().getMessage():"")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .deleteStaff(staffId).enqueue(callback);
    }

    /**
     * Ends the session: clears every entry in the global preferences, then opens SignInActivity as
     * a fresh task.
     */
    private void logout(Context context) {
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background. The sign-in screen started next therefore already sees them empty.
            Helper.getInstance().getGlobalPrefsEditor(context).clear().apply();
            Intent logout = new Intent(context, SignInActivity.class);
            // These flags start the sign-in screen in a new task and remove the old back stack.
            // NEW_TASK also allows the start when context is not an Activity.
            logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // If context is not an Activity, the cast on the next line throws after the sign-in
            // screen has already started. The catch then logs it and the toast is not shown.
            context.startActivity(logout);
            ((Activity) context).finish();

            // finish() only asks for the activity to close, so the context can still show the
            // toast afterwards.
            Toast.makeText(context, context.getResources().getString(R.string.session_expired), Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {
            // A failure here is only logged. The preferences may already be cleared and the
            // sign-in screen started by the time it happens.
            Log.e("Error", "Error logging out");
        }
    }

    /**
     * Each producer wraps one kind of server reply in its matching event type. The callbacks in
     * this class call these methods directly and post the result on the shared bus.
     */
    @Produce
    private LoginEvent produceLoginEvent(LoginResponse response){
        return new LoginEvent(response);
    }

    @Produce
    private TimetableEvent produceTimeTableEvent(TimetableResponse response){
        return new TimetableEvent(response);
    }

    @Produce
    private ServicesEvent produceServicesEvent(ServicesResponse response){
        return new ServicesEvent(response);
    }

    @Produce
    private UserEvent produceUserEvent(UserResponse response){
        return new UserEvent(response);
    }

    @Produce
    private UsersEvent produceUsersEvent(UsersResponse response){
        return new UsersEvent(response);
    }

    @Produce
    private ClinicEvent produceClinicEvent(ClinicResponse response){
        return new ClinicEvent(response);
    }

    @Produce
    private ClinicPublicEvent produceClinicPublicEvent(PublicClinic response){
        return new ClinicPublicEvent(response);
    }

    @Produce
    private ClinicsEvent produceClinicsEvent(ClinicsResponse response){
        return new ClinicsEvent(response);
    }

    @Produce
    private SignUpEvent produceSignUpEvent(SignUpResponse response){
        return new SignUpEvent(response);
    }

    /**
     * Used for every plain ServerResponse, from the clinic update and the staff update and delete.
     */
    @Produce
    private ResponseEvent produceResponseEvent(ServerResponse response){
        return new ResponseEvent(response);
    }

    /**
     * Overloads produceResponseEvent: an InvoicesResponse yields an InvoiceEvent and a
     * ServerResponse yields a ResponseEvent. The argument's static type picks which one runs.
     */
    @Produce
    private InvoiceEvent produceResponseEvent(InvoicesResponse response){
        return new InvoiceEvent(response);
    }

    @Produce
    private TimeSlotsEvent produceTimeSlotsEvent(TimeSlotsResponse response){
        return new TimeSlotsEvent(response);
    }

    @Produce
    private NewStaffEvent produceNewStaffEvent(NewStaffResponse response){ return new NewStaffEvent(response); }

    @Produce
    private BookingRequestsEvent produceBookingRequestEvent(BookingRequestsResponse response){ return new BookingRequestsEvent(response); }

    @Produce
    private AddedVisitEvent produceAddedVisitEvent(VisitAddedResponse response){ return new AddedVisitEvent(response); }

    /**
     * Gives the same result as produceResponseEvent(ServerResponse), since both wrap a
     * ServerResponse in a ResponseEvent.
     */
    @Produce
    private ResponseEvent produceVisitAddedEvent(ServerResponse response){ return new ResponseEvent(response); }

    @Produce
    private ServicePriceEvent produceServicePriceEvent(ServicePriceResponse response){
        return new ServicePriceEvent(response);
    }

    /**
     * Every failure path above ends here: a repeated 401, other non-2xx codes, a reply that
     * reports failure, and network errors.
     */
    @Produce
    private ErrorEvent produceErrorEvent(ErrorResponse response){
        return new ErrorEvent(response);
    }

    @Produce
    private DxVisionEvent produceDxVisionEvent(DxVisionResponse response){
        return new DxVisionEvent(response);
    }

    @Produce
    private DxVisionPredictionsEvent produceDxVisionPredictionsEvent(DxVisionPredictionsResponse response){
        return new DxVisionPredictionsEvent(response);
    }

    @Produce
    private AddedAppointmentEvent produceAddedAppointmentEvent(AppointmentAddedResponse response){
        return new AddedAppointmentEvent(response);
    }

    @Produce
    private WitResponseEvent produceWitResponseEvent(WitResponse response){
        return new WitResponseEvent(response);
    }

    /**
     * Formats a millisecond epoch timestamp as "yyyy-MM-dd HH:mm" in the device's time zone. For
     * example, 0 gives "1970-01-01 00:00" when that zone is UTC, and 90000000 gives "1970-01-02
     * 01:00".
     */
    private String getDate(long timestamp) {
        // Locale.ENGLISH sets only the calendar's locale. The time zone stays the device default,
        // so the same timestamp prints different hours on devices in different zones.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(timestamp);
        return DateFormat.format("yyyy-MM-dd HH:mm", calendar).toString();
    }

}
