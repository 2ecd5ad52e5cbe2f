/*
 * Sends the app's server requests, from sign-in and clinic search to appointments, patients,
 * invoices, visits, staff and X-ray analysis, each through a NetworkInterface built by Helper.
 * Calls that need a session pass the token Helper stores for the given Context; sign-in, sign-up,
 * clinic search and Wit calls pass null. Callbacks wrap each reply through one of the private
 * produce methods and post the result on BusProvider's bus. A fresh token comes from
 * TokenUpdateCommunicator through a TokenUpdateListener, and the request is rebuilt from the
 * arguments the method captured. logout clears the global preferences and returns the user to
 * SignInActivity.
 */
package alb.ionian.dentem.communicator;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.event.response.ErrorResponse;
import alb.ionian.dentem.event.response.LoginResponse;
import alb.ionian.dentem.event.response.ServerResponse;
import alb.ionian.dentem.event.response.TimeSlotsResponse;
import alb.ionian.dentem.event.v2.BookingRequestsResponse;
import alb.ionian.dentem.event.v2.SignUpResponse;
import alb.ionian.dentem.interfaces.TokenUpdateListener;
import alb.ionian.dentem.models.v2.ClinicsResponse;
import alb.ionian.dentem.models.v2.PublicClinic;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.models.wit.WitResponse;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import alb.ionian.dentem.event.response.AppointmentAddedResponse;
import alb.ionian.dentem.event.response.TimetableResponse;
import alb.ionian.dentem.models.agenda.Appointment;
import com.alamkanak.weekview.WeekViewEvent;
import alb.ionian.dentem.event.response.ServicePriceResponse;
import alb.ionian.dentem.event.response.ServicesResponse;
import alb.ionian.dentem.models.ServiceItem;
import alb.ionian.dentem.event.response.UserResponse;
import alb.ionian.dentem.event.response.InvoicesResponse;
import alb.ionian.dentem.event.response.UsersResponse;
import alb.ionian.dentem.event.response.VisitAddedResponse;
import alb.ionian.dentem.interfaces.NetworkInterface;
import alb.ionian.dentem.models.v2.Visit;
import java.util.ArrayList;
import alb.ionian.dentem.event.response.ClinicResponse;
import alb.ionian.dentem.event.response.DxVisionPredictionsResponse;
import alb.ionian.dentem.event.response.DxVisionResponse;
import alb.ionian.dentem.activity.SignInActivity;
import alb.ionian.dentem.event.ClinicsEvent;
import alb.ionian.dentem.event.v2.AddedAppointmentEvent;
import alb.ionian.dentem.event.v2.AddedVisitEvent;
import alb.ionian.dentem.event.v2.BookingRequestsEvent;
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
import alb.ionian.dentem.event.v2.TimeSlotsEvent;
import alb.ionian.dentem.event.v2.TimetableEvent;
import alb.ionian.dentem.event.v2.UserEvent;
import alb.ionian.dentem.event.v2.UsersEvent;
import alb.ionian.dentem.event.v2.WitResponseEvent;
import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;
import com.squareup.otto.Produce;
import java.util.Calendar;
import java.util.Locale;

/**
 * Sends the app's requests to the server with the stored token. Every method enqueues its call and
 * returns at once; the outcome reaches callers only as events posted on BusProvider's bus (a
 * response event on success, an error event otherwise), never as a return value, so subscribers
 * must be registered before the call completes. Most methods answer a 401 by fetching a fresh
 * token and retrying once, and a 400 logs the user out. The class holds no fields, so a new
 * instance per call behaves the same as a shared one.
 */
public class Communicator {

    /**
     * Queries the Wit service at Constants.WIT_SERVER_URL by building the full URL by hand: the
     * request text goes in q and the caller's accessToken in access_token. For request "hi" and
     * token "t", the URL ends in ?q=hi&access_token=t. The reply is posted as a WitResponseEvent.
     */
    public void askWit(String request, String accessToken) {
        // Passing null builds the interface with no session token; the only credential in this
        // request is the access token carried in the URL.
        Call<WitResponse> call = Helper.getInstance().createNetworkInterface(null)
                .askWit(Constants.WIT_SERVER_URL + "?q=" + request + "&access_token=" + accessToken);
        // No try wraps this enqueue, so anything enqueue throws reaches the caller of askWit.
        call.enqueue(new Callback<WitResponse>() {
            @Override
            public void onResponse(Call<WitResponse> call, Response<WitResponse> response) {
                // The body is posted whatever the HTTP status. Retrofit leaves body() null for a
                // non-2xx reply, so subscribers can receive a WitResponseEvent that wraps null.
                BusProvider.getInstance().post(produceWitResponseEvent(response.body()));
            }

            @Override
            public void onFailure(Call<WitResponse> call, Throwable t) {
                // The leading space keeps the message from being empty. A throwable with no
                // message gives " null", because string concatenation renders a null reference as
                // the word null.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(" " + t.getMessage())));
            }
        });
    }

    /**
     * Signs in with email and password. The password goes out as Utils.md5 of the text, not as the
     * text itself, and the login is accepted only while the clinic's expiry date is still in the
     * future.
     */
    public void login(String email, String password) {
        // No session exists yet, so the interface is built with a null token.
        Call<LoginResponse> call = Helper.getInstance().createNetworkInterface(null).login(
                email, Utils.md5(password));
        // The try guards only the enqueue call. The callbacks run after this method has returned,
        // so anything they throw is not caught here.
        try {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    // All three checks must pass: a body exists, the HTTP status is 2xx, and the
                    // body's own flag reports success. Testing body() for null first keeps the
                    // later body() calls from throwing.
                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                        // The clinic attached to the login reply supplies the expiry date that
                        // decides, below, whether the login is accepted at all.
                        String exp = response.body().getClinic().getExpiryDate();
                        //yyyy-MM-dd hh:mm:ss
                        Log.e("Expiry", exp);
                        // A new SimpleDateFormat per reply; the pattern uses the device's default
                        // locale and time zone.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd hh:mm:ss");
                        // Starts as the current time, so an expiry string that fails to parse
                        // leaves a value that is not in the future, and the check below reports
                        // the clinic as expired.
                        Date expire = new Date();
                        try {
                            // parse throws ParseException on text it cannot read. The catch only
                            // prints the trace and keeps the default value.
                            expire = dateFormat.parse(exp);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // compareTo is negative only when now is strictly before the expiry. An
                        // expiry one day ahead gives a negative result and a LoginEvent; an expiry
                        // equal to now, already past, or unparseable gives zero or more and the
                        // expiry error.
                        if (new Date().compareTo(expire) < 0) {
                            // Subscribers get a LoginEvent only after both the server's success
                            // flags and the expiry check have passed.
                            BusProvider.getInstance().post(produceLoginEvent(response.body()));
                        } else {
                            // Posted even though the server accepted the credentials, so a
                            // subscriber sees the same ErrorEvent type as for a rejected login and
                            // tells them apart only by the text.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("Clinic has expired")));
                        }
                    } else
                        try {
                            // Posts the server's own message when the body carries one, else an
                            // empty string. The surrounding catch drops any exception from
                            // building or posting it, and in that case no event is posted at all.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        } catch (Exception e) {
                        }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    // A network or conversion failure. The throwable's message, which may be null,
                    // becomes the error text.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            // Reached only when enqueue itself throws; an empty error is posted before the log
            // line.
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
            // Logs under the method's own name as tag.
            Log.e("login", e.getMessage());
        }
    }

    /**
     * Signs in with a Facebook id and access token, both passed through unchanged, then applies
     * the same clinic-expiry gate as login before posting a LoginEvent.
     */
    public void fbLogin(String fbId, String accessToken) {
        // The interface is built without a session token, as for every sign-in request.
        Call<LoginResponse> call = Helper.getInstance().createNetworkInterface(null).fbLogin(fbId, accessToken);
        // As in login, this try covers only the enqueue call; callback exceptions surface later
        // and are not caught here.
        try {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    // A LoginEvent needs a body, a 2xx status and the body's success flag. Failing
                    // any one of them goes to the error branch below.
                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                        // The expiry date comes from the clinic inside the reply and decides
                        // whether the login goes through.
                        String exp = response.body().getClinic().getExpiryDate();
                        // Logs the raw expiry text before it is parsed.
                        Log.e("Expiry", exp);
                        // The pattern is the same as in login and gpLogin; a string in another
                        // shape fails to parse and counts as expired.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd hh:mm:ss");
                        // Defaults to now, so a parse failure leaves an expiry that the later
                        // comparison treats as already passed.
                        Date expire = new Date();
                        try {
                            // On success this replaces the default with the parsed instant.
                            expire = dateFormat.parse(exp);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Accepts only when now is strictly earlier than the parsed expiry; equal
                        // or later posts the expiry error instead of a LoginEvent.
                        if (new Date().compareTo(expire) < 0) {
                            // Only here does a Facebook sign-in reach subscribers as a LoginEvent.
                            BusProvider.getInstance().post(produceLoginEvent(response.body()));
                        } else {
                            // Same message as login uses, so screens can handle expiry the same
                            // way for every sign-in route.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("Clinic has expired")));
                        }
                    } else {
                        try {
                            // Falls back to an empty message when there is no body or it has no
                            // message, as on a non-2xx reply whose error payload Retrofit keeps
                            // out of body().
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    // Network failure: the throwable's message, possibly null, is the error text.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            // Covers a throw from enqueue itself by posting an empty error.
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
            // Logged under the fbLogin tag after the error event has been posted.
            Log.e("fbLogin", e.getMessage());
        }
    }

    /**
     * Google counterpart of fbLogin: sends the Google id and access token unchanged and gates
     * success on the clinic expiry in the same way.
     */
    public void gpLogin(String googleId, String accessToken) {
        // Built with a null token, since sign-in happens before any session exists.
        Call<LoginResponse> call = Helper.getInstance().createNetworkInterface(null).gpLogin(googleId, accessToken);
        // Guards enqueue only; the callbacks below run later, outside this try.
        try {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    // Success needs a body, a 2xx status and body.isSuccessful(); otherwise the
                    // server message, if any, is posted as an error.
                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                        // The clinic's expiry date from the reply drives the accept-or-reject
                        // decision below.
                        String exp = response.body().getClinic().getExpiryDate();
                        // Logs the raw expiry text under the Expiry tag.
                        Log.e("Expiry", exp);
                        // Same pattern as the other two sign-in methods.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd hh:mm:ss");
                        // Initialised to now so an unparseable date cannot let the login through.
                        Date expire = new Date();
                        try {
                            // A ParseException leaves expire at its default; the catch only prints
                            // the stack trace.
                            expire = dateFormat.parse(exp);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // A parsed expiry later today makes now.compareTo(expire) negative and
                        // posts a LoginEvent; yesterday's expiry gives a positive value and the
                        // expiry error.
                        if (new Date().compareTo(expire) < 0) {
                            BusProvider.getInstance().post(produceLoginEvent(response.body()));
                        } else {
                            // The server accepted the Google credentials, but the clinic's
                            // subscription date has passed.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("Clinic has expired")));
                        }
                    } else {
                        try {
                            // Posts the body's message when present, else an empty string; the
                            // catch below drops any exception silently, posting nothing.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    // Network or conversion failure; the throwable's message becomes the error
                    // text.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            // Only a throw from enqueue itself reaches this catch.
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
            // Logged under the gpLogin tag.
            Log.e("gpLogin", e.getMessage());
        }
    }

    /**
     * Registers a user without a clinic. Unlike signUp and login, the password goes out exactly as
     * given, with no Utils.md5 step, along with the caller's token argument.
     */
    public void publicSignUp(String name, String surname, String email, String password, String countryCode, String mobile, String token) {
        // No session token is attached; the token parameter travels as an ordinary request
        // argument.
        Call<SignUpResponse> call = Helper.getInstance().createNetworkInterface(null).
                publicSignUp(name, surname, email, password, countryCode, mobile, token);
        // Guards the enqueue call only.
        try {
            call.enqueue(new Callback<SignUpResponse>() {
                @Override
                public void onResponse(Call<SignUpResponse> call, Response<SignUpResponse> response) {
                    // Success here needs only a body and a 2xx status. The body's own success flag
                    // is not consulted, so the SignUpEvent may carry a rejection the server
                    // reported inside a 200 reply.
                    if (response.body() != null && response.isSuccessful()) {
                        // Subscribers inspect the SignUpResponse themselves to learn what the
                        // server decided.
                        BusProvider.getInstance().post(produceSignUpEvent(response.body()));
                    } else {
                        try {
                            // Any failed reply is reduced to an empty error message; no server
                            // text is passed on.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<SignUpResponse> call, Throwable t) {
                    // Network failure: the throwable's message becomes the error text.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            // A throw from enqueue posts an empty error; nothing is logged here.
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
        }
    }

    /**
     * Creates a clinic and its first account in one request. lat and lng travel as strings, the
     * password is hashed with Utils.md5, and a successful reply is treated as a login.
     */
    public void signUp(String clinicName, String clinicState, String clinicCity, String clinicAddress, String lat, String lng, String name, String surname, String email, String password, String countryCode, String mobile) {
        // No session token yet, so the interface is built with null.
        Call<LoginResponse> call = Helper.getInstance().createNetworkInterface(null)
                .signUp(clinicName, clinicState, clinicCity, clinicAddress, lat, lng, name, surname, email, Utils.md5(password), countryCode, mobile);
        // Guards the enqueue call only.
        try {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    // Posts a LoginEvent, the same event login produces, but without the body
                    // success-flag check and without the clinic-expiry check that login applies.
                    if (response.body() != null && response.isSuccessful()) {
                        // Subscribers listening for LoginEvent receive this reply the same way as
                        // a normal sign-in.
                        BusProvider.getInstance().post(produceLoginEvent(response.body()));
                    } else {
                        try {
                            // The error text is Response.toString() prefixed by an empty string,
                            // so subscribers get a description of the HTTP reply rather than a
                            // server message.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("" + response.toString())));
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    // Network failure: the throwable's message is passed on.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            // A throw from enqueue posts an empty error before logging.
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
            // Logged under the signUp tag.
            Log.e("signUp", e.getMessage());
        }
    }

    /**
     * Signs in or registers through Facebook profile data held in a User and posts a LoginEvent on
     * success. No expiry check is made here, unlike fbLogin.
     */
    public void continueWithFacebook(User user) {
        // The first argument joins name and surname with one space: name "A" and surname "B" give
        // "A B". A null part appears as the word null in the joined text.
        Call<LoginResponse> call = Helper.getInstance().createNetworkInterface(null)
                .continueWithFacebook(user.getName() + " " + user.getSurname(), user.getFacebookPhoto(), user.getName(), user.getSurname(), user.getGender(), user.getFacebookId(), user.getEmail());
        // Guards the enqueue call only.
        try {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    // Body, 2xx status and body success flag must all hold before the LoginEvent
                    // is posted.
                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                        // Posted as soon as the server agrees, without reading the clinic's expiry
                        // date.
                        BusProvider.getInstance().post(produceLoginEvent(response.body()));
                    } else {
                        // Unlike the sign-in methods, this post has no surrounding try, so an
                        // exception here propagates out of onResponse.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    // Network failure: the throwable's message becomes the error text.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            // A throw from enqueue posts an empty error.
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
            // Logged under the continueWithFacebook tag.
            Log.e("continueWithFacebook", e.getMessage());
        }
    }

    /**
     * Google version of continueWithFacebook: the same seven fields, with the Google photo and id
     * in place of the Facebook ones, sent to continueWithGoogle.
     */
    public void continueWithGooglePlus(User user) {
        // Joins name and surname with a single space for the first field, as the Facebook variant
        // does.
        Call<LoginResponse> call = Helper.getInstance().createNetworkInterface(null)
                .continueWithGoogle(user.getName() + " " + user.getSurname(), user.getGooglePhoto(), user.getName(), user.getSurname(), user.getGender(), user.getGoogleId(), user.getEmail());
        // Guards the enqueue call only.
        try {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    // All three success conditions are required: body, 2xx status and body flag.
                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                        // No expiry gate here; the LoginEvent goes out on the server's word alone.
                        BusProvider.getInstance().post(produceLoginEvent(response.body()));
                    } else {
                        // The server's message when present, else empty; no try surrounds this
                        // post.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    // Network failure: the throwable's message becomes the error text.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            // A throw from enqueue posts an empty error.
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
            // Logged under the continueWithGooglePlus tag.
            Log.e("continueWithGooglePlus", e.getMessage());
        }
    }

    /**
     * Asks the server to start a password reset for email and posts a ResponseEvent on success. No
     * try wraps enqueue, so a throw from enqueue reaches the caller.
     */
    public void forgotPassword(String email) {
        // Sent without a session token.
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(null).forgotPassword(email);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // The body flag must also be true, so a 200 reply that reports failure is posted
                // as an error with its message.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The ServerResponse is wrapped as a ResponseEvent, the event shared by most
                    // simple server replies in this class.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else
                    try {
                        // The server's message, or empty when there is no body or no message;
                        // exceptions while posting are swallowed.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    } catch (Exception e) {
                    }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure: the throwable's message becomes the error text.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        });
    }

    /**
     * Fetches the booking history for the signed-in session and posts a BookingRequestsEvent. The
     * callback is declared first and the request is sent last; on a 401 it asks for a fresh token
     * and sends the same request once more with a new callback.
     */
    public void getBookingHistory(final Context context) {
        // This callback handles only the first attempt; the retry installs its own, so a second
        // 401 cannot loop back here.
        Callback<BookingRequestsResponse> callback = new Callback<BookingRequestsResponse>() {
            @Override
            public void onResponse(Call<BookingRequestsResponse> call, Response<BookingRequestsResponse> response) {
                // Only the HTTP status is checked, not body() for null and not any success flag,
                // so a 2xx reply with no body posts an event that wraps null.
                if (response.isSuccessful()) {
                    // Subscribers get a BookingRequestsEvent holding the parsed body.
                    BusProvider.getInstance().post(produceBookingRequestEvent(response.body()));
                } else if (response.code() == 401) {
                    // A new TokenUpdateCommunicator per refresh; this class keeps none between
                    // calls.
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    // getToken reports back through the listener: onTokenReady carries the token
                    // to retry with, and onTokenUpdateFailed ends the attempt with an empty error.
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // The retry uses the token handed to the listener, not the stored one
                            // read through Helper.getToken, and installs its own callback, so a
                            // second 401 cannot start another refresh.
                            Helper.getInstance().createNetworkInterface(token)
                                    .getBookingHistory()
                                    .enqueue(new Callback<BookingRequestsResponse>() {
                                        // Callback for the retried request only.
                                        @Override
                                        public void onResponse(Call<BookingRequestsResponse> call, Response<BookingRequestsResponse> response) {
                                            // Same success test as the first attempt: the HTTP
                                            // status alone.
                                            if (response.isSuccessful()) {
                                                BusProvider.getInstance().post(produceBookingRequestEvent(response.body()));
                                            } else if (response.code() == 401) {
                                                // The user sees the token_expired toast and
                                                // subscribers get an empty error; nothing is tried
                                                // again.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                // A 400 on the retry ends the session through
                                                // logout; no event is posted.
                                                logout(context);
                                            } else {
                                                // Any other failing status posts an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<BookingRequestsResponse> call, Throwable t) {
                                            // Network failure on the retry: the throwable's
                                            // message becomes the error text.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                        }
                                    });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // With no fresh token, subscribers get an empty error and the request
                            // is not repeated.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });
                } else if (response.code() == 400) {
                    // A 400 on the first attempt skips the refresh and ends the session through
                    // logout; the bus gets no event.
                    logout(context);
                } else {
                    // Any other failing status, such as 404 or 500, posts an empty error.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<BookingRequestsResponse> call, Throwable t) {
                // The stack trace is printed before the error goes out, which helps tell timeouts
                // from conversion problems.
                t.printStackTrace();
                // The throwable's message, possibly null, becomes the error text.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // The first attempt reads the stored token through Helper.getToken(context); only a 401
        // here leads to the refresh path above.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .getBookingHistory()
                .enqueue(callback);
    }

    /**
     * Requests a booking with a staff member between startTime and endTime, both sent as the given
     * strings, and posts a ResponseEvent on success. All five parameters are final so the retry
     * can rebuild the same request.
     */
    public void book(final Context context, final String staffId, final String startTime, final String endTime, final String description) {
        // Handles the first attempt; the retry below has its own callback.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Success needs a body, 2xx and the body's success flag. A 2xx reply whose flag is
                // false falls past the 401 and 400 checks to the final error branch.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The server's reply is wrapped as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    // A stale token triggers one refresh through a fresh TokenUpdateCommunicator.
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    // The listener's two methods decide between retrying and giving up.
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Rebuilds the booking call with the refreshed token and the captured
                            // staffId, times and description.
                            Helper.getInstance().createNetworkInterface(token)
                                    .book(staffId, startTime, endTime, description)
                                    .enqueue(new Callback<ServerResponse>() {
                                        // Callback for the retried booking only.
                                        @Override
                                        public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                            // The same three-part success test as the first
                                            // attempt.
                                            if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                                // Retry succeeded; subscribers see the same
                                                // ResponseEvent as a first-time success.
                                                BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                            } else if (response.code() == 401) {
                                                // Second 401: the refreshed token was refused as
                                                // well, so the user is told and the attempt ends.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers receive an empty error alongside the
                                                // toast.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                // A 400 on the retry signs the user out with no
                                                // event.
                                                logout(context);
                                            } else
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }

                                        @Override
                                        public void onFailure(Call<ServerResponse> call, Throwable t) {
                                            // Network failure on the retry: the throwable's
                                            // message is passed on.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                        }
                                    });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });
                } else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session without trying a refresh.
                    logout(context);
                } else {
                    // Here the fallback text is "Token Expired!" rather than empty, so a failed
                    // reply without a message shows that text whatever its status, a 500 included.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "Token Expired!")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt; the throwable's message is the error text.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // First attempt with the stored token; a 401 reply leads to the refresh path above.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .book(staffId, startTime, endTime, description)
                .enqueue(callback);
    }

    /**
     * Looks up clinics for a map area given by a centre point and a north-east corner, without a
     * session token, and posts a ClinicsEvent. The four coordinates pass straight through as
     * doubles.
     */
    public void retrieveClinicsFromLocation(double centerLat, double centerLng, double neLat, double neLng) {
        // Public request: the interface is built with a null token.
        Call<ClinicsResponse> call = Helper.getInstance().createNetworkInterface(null).
                retrieveClinicsFromLocation(centerLat, centerLng, neLat, neLng);
        // Guards the enqueue call only.
        try {
            call.enqueue(new Callback<ClinicsResponse>() {
                @Override
                public void onResponse(Call<ClinicsResponse> call, Response<ClinicsResponse> response) {

                    // Requires a body, 2xx and the body's success flag before posting.
                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                        // The ClinicsResponse is wrapped as a ClinicsEvent for map screens to
                        // consume.
                        BusProvider.getInstance().post(produceClinicsEvent(response.body()));
                    } else {
                        try {
                            // Every non-successful reply gives an empty error; server text is
                            // dropped.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<ClinicsResponse> call, Throwable t) {
                    // Posts before logging, so subscribers learn of the failure even if logging
                    // misbehaves.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                    // The logged text is the message after a space, " null" when the throwable has
                    // none.
                    Log.e("Response", " " + t.getMessage());
                }
            });
        } catch (Exception e) {
            // A throw from enqueue posts an empty error.
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
        }
    }

    /**
     * Fetches a single public clinic that matches filter, without a session token, and posts a
     * ClinicPublicEvent.
     */
    public void retrieveClinicFromLocation(String filter) {
        // filter passes to the network interface unchanged.
        Call<PublicClinic> call = Helper.getInstance().createNetworkInterface(null).retrieveClinicFromLocation(filter);
        // Guards the enqueue call only.
        try {
            call.enqueue(new Callback<PublicClinic>() {
                @Override
                public void onResponse(Call<PublicClinic> call, Response<PublicClinic> response) {

                    // Besides a body and HTTP 2xx, the status code carried inside the body must
                    // equal 200; an HTTP 200 whose body reports 404 posts an empty error.
                    if (response.body() != null && response.isSuccessful() && response.body().getStatusCode() == 200) {
                        // Only a reply whose own status is 200 reaches subscribers as a
                        // ClinicPublicEvent.
                        BusProvider.getInstance().post(produceClinicPublicEvent(response.body()));
                    } else {
                        try {
                            // All failed replies give an empty message.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<PublicClinic> call, Throwable t) {
                    // Network failure: the throwable's message is the error text.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            // A throw from enqueue posts an empty error.
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
        }
    }

    /**
     * Fetches time slots for one clinic, staff member and date, passing all three strings
     * unchanged and no session token, and posts a TimeSlotsEvent.
     */
    public void retrieveClinicTimeslots(String clinicId, String staffId, String date) {
        // Public request, so the interface carries no token.
        Call<TimeSlotsResponse> call = Helper.getInstance().createNetworkInterface(null).
                getTimeslots(clinicId, staffId, date);
        // Guards the enqueue call only.
        try {
            call.enqueue(new Callback<TimeSlotsResponse>() {
                @Override
                public void onResponse(Call<TimeSlotsResponse> call, Response<TimeSlotsResponse> response) {

                    // A body and 2xx suffice; there is no body success-flag check here.
                    if (response.body() != null && response.isSuccessful()) {
                        // Subscribers read the available slots from the TimeSlotsEvent.
                        BusProvider.getInstance().post(produceTimeSlotsEvent(response.body()));
                    } else {
                        try {
                            // Failed replies reduce to an empty error.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<TimeSlotsResponse> call, Throwable t) {
                    // Network failure: the throwable's message becomes the error text.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            // A throw from enqueue posts an empty error.
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
        }
    }


    // ******************************************************** //
    //  TIME TABLE
    //  fetching whole timetable
    // ******************************************************** //

    public void getTimetable(final Context context, final String staffId) {
        // Callback for the first timetable request for staffId. Success posts a TimetableEvent;
        // the refresh-and-retry path reuses staffId from the enclosing call.
        Callback<TimetableResponse> callback = new Callback<TimetableResponse>() {
            @Override
            public void onResponse(Call<TimetableResponse> call, Response<TimetableResponse> response) {
                // As in getBookingHistory, only the HTTP status is tested, so a body-less 2xx
                // reply posts an event with null inside.
                if (response.isSuccessful()) {
                    // Subscribers receive the whole timetable in one event.
                    BusProvider.getInstance().post(produceTimeTableEvent(response.body()));

                } else if (response.code() == 401) {

                    // One refresh is attempted through a new TokenUpdateCommunicator.
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    // The listener decides between a retry and an empty error.
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Retries getTimeTable for the same staffId with the token handed back
                            // by getToken, using a callback of its own.
                            Helper.getInstance().createNetworkInterface(token).getTimeTable(staffId).enqueue(new Callback<TimetableResponse>() {
                                @Override
                                public void onResponse(Call<TimetableResponse> call, Response<TimetableResponse> response) {
                                    // The retry's success test matches the first attempt: status
                                    // only.
                                    if (response.isSuccessful()) {
                                        BusProvider.getInstance().post(produceTimeTableEvent(response.body()));

                                    } else {
                                        // Inside the retry, a 401 means the fresh token was
                                        // refused too.
                                        if (response.code() == 401) {
                                            // The user is told the token expired and subscribers
                                            // get an empty error; no further refresh.
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            // A 400 on the retry signs the user out.
                                            logout(context);
                                        } else {
                                            // Other retry failures pass on the body's message when
                                            // there is one. For non-2xx replies Retrofit leaves
                                            // body() null, so this usually posts an empty string.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
                                    }

                                }

                                @Override
                                public void onFailure(Call<TimetableResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message is
                                    // passed on.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error ends the attempt.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });

                } else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session with no refresh.
                    logout(context);

                } else {
                    // Other failing statuses post the body's message, or empty when there is none.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<TimetableResponse> call, Throwable t) {
                // Prints the trace before posting so timeouts and parse failures show up in the
                // log.
                t.printStackTrace();
                // The throwable's message, possibly null, becomes the error text.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // Reads the stored session token for this context; the refresh path replaces it only for
        // the retried call.
        String authToken = Helper.getInstance().getToken(context);
        // The call object is built but not sent until the next line.
        Call<TimetableResponse> call = Helper.getInstance().createNetworkInterface(authToken).getTimeTable(staffId);
        // enqueue returns at once; the timetable arrives only through the bus.
        call.enqueue(callback);
    }


    // ******************************************************** //
    //  APPOINTMENTS
    //  accept / decline / add / reschedule
    // ******************************************************** //

    public void acceptAppointment(final Context context, final String timetableId) {
        // Callback that accepts the appointment identified by timetableId. A plain 2xx is enough
        // to post a ResponseEvent; the body's success flag is not checked on either attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Status only: a 2xx reply with no body posts a ResponseEvent that wraps null.
                if (response.isSuccessful()) {
                    // Subscribers learn of the acceptance through a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {

                    // One refresh through a new TokenUpdateCommunicator.
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    // The listener either retries with the new token or gives up with an empty
                    // error.
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Retries acceptAppointment for the captured timetableId with the
                            // refreshed token.
                            Helper.getInstance().createNetworkInterface(token).acceptAppointment(timetableId).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                    // Same status-only success test as the first attempt.
                                    if (response.isSuccessful()) {
                                        // Retry succeeded; subscribers see the same event as on
                                        // first success.
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else {
                                        // A second 401 means the fresh token is not accepted
                                        // either.
                                        if (response.code() == 401) {
                                            // Toast plus an empty error; nothing further is tried.
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            // A 400 on the retry signs the user out.
                                            logout(context);
                                        } else {
                                            // Other retry failures: the body's message or empty.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message is
                                    // passed on.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });

                } else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session without a refresh.
                    logout(context);

                } else {
                    // Other failing statuses: the body's message, or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Trace printed before the error event goes out.
                t.printStackTrace();
                // The throwable's message becomes the error text.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // Stored session token for the first attempt.
        String authToken = Helper.getInstance().getToken(context);
        // Builds the accept request for timetableId.
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(authToken).acceptAppointment(timetableId);
        // Sent asynchronously; the outcome reaches subscribers as a ResponseEvent or an
        // ErrorEvent.
        call.enqueue(callback);
    }

    public void declineAppointment(final Context context, final String timetableId) {
        // Callback that declines the appointment identified by timetableId. Like
        // acceptAppointment, a plain 2xx is treated as success without reading the body's flag.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Status only, so a 2xx reply without a body posts a ResponseEvent wrapping null.
                if (response.isSuccessful()) {
                    // Subscribers see a ResponseEvent, the same event type an accepted appointment
                    // produces.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));

                } else if (response.code() == 401) {

                    // One refresh through a new TokenUpdateCommunicator.
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    // The listener chooses between retrying and an empty error.
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Retries declineAppointment for the same timetableId with the fresh
                            // token.
                            Helper.getInstance().createNetworkInterface(token).declineAppointment(timetableId).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                    // Retry success test: HTTP status only.
                                    if (response.isSuccessful()) {
                                        // Subscribers receive the retry's reply as a
                                        // ResponseEvent.
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else {
                                        // A 401 here follows a refresh, so no further attempt is
                                        // made.
                                        if (response.code() == 401) {
                                            // The token_expired toast tells the user to sign in
                                            // again.
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            // Subscribers receive an empty error alongside the
                                            // toast.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            // A 400 on the retry signs the user out.
                                            logout(context);
                                        } else {
                                            // Other failures: the body's message or empty.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error ends the attempt.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });

                } else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);

                } else {
                    // Other failing statuses: the body's message or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Trace printed before posting the failure.
                t.printStackTrace();
                // The throwable's message becomes the error text.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // Stored session token for the first attempt.
        String authToken = Helper.getInstance().getToken(context);
        // Builds the decline request for timetableId.
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(authToken).declineAppointment(timetableId);
        // Sent asynchronously; no result is returned to the caller.
        call.enqueue(callback);
    }

    public void addAppointment(final Context context, final Appointment appointment, final String currentStaffId, final String patientId, final Integer sendBefore) {
        // Creates an appointment for currentStaffId and patientId from the Appointment's start,
        // end and description plus sendBefore, and posts an AddedAppointmentEvent.
        Callback<AppointmentAddedResponse> callback = new Callback<AppointmentAddedResponse>() {
            @Override
            public void onResponse(Call<AppointmentAddedResponse> call, Response<AppointmentAddedResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The reply is wrapped as an AddedAppointmentEvent, not the generic
                    // ResponseEvent.
                    BusProvider.getInstance().post(produceAddedAppointmentEvent(response.body()));
                } else if (response.code() == 401) {

                    // One refresh through a new TokenUpdateCommunicator.
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    // The listener either rebuilds the request or posts an empty error.
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // The retry converts start and end through getDate again and reads the
                            // appointment's fields again, so it sends what the Appointment holds
                            // at retry time.
                            Helper.getInstance().createNetworkInterface(token).addAppointment(currentStaffId, getDate(appointment.getStartDate().getTime()), getDate(appointment.getEndDate().getTime()), appointment.getDescription(), patientId, sendBefore).enqueue(new Callback<AppointmentAddedResponse>() {
                                @Override
                                public void onResponse(Call<AppointmentAddedResponse> call, Response<AppointmentAddedResponse> response) {
                                    // Retry success uses the same three checks.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        // Subscribers see the same AddedAppointmentEvent as on
                                        // first success.
                                        BusProvider.getInstance().post(produceAddedAppointmentEvent(response.body()));
                                    } else {
                                        // A 401 after a refresh ends the attempt.
                                        if (response.code() == 401) {
                                            // The user gets the token_expired toast.
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            // Subscribers receive an empty error.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            // A 400 on the retry signs the user out.
                                            logout(context);
                                        } else {
                                            // Other retry failures: the body's message or empty.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<AppointmentAddedResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });

                } else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);

                } else {
                    // As in book, a failed reply without a message shows "Token Expired!" whatever
                    // its status.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "Token Expired!")));
                }
            }

            @Override
            public void onFailure(Call<AppointmentAddedResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // Stored session token for the first attempt.
        String authToken = Helper.getInstance().getToken(context);
        // Start and end go through getDate, which takes epoch milliseconds and yields "yyyy-MM-dd
        // HH:mm" text in the device's time zone; an end at 14:30 local time is sent with time part
        // 14:30.
        Call<AppointmentAddedResponse> call = Helper.getInstance().createNetworkInterface(authToken).addAppointment(currentStaffId, getDate(appointment.getStartDate().getTime()), getDate(appointment.getEndDate().getTime()), appointment.getDescription(), patientId, sendBefore);
        // Sent asynchronously; the result comes back on the bus.
        call.enqueue(callback);
    }

    public void editAppointment(final Context context, final WeekViewEvent event, final String description, final String patientID, final Integer sendBefore) {
        // Callback for saving changes to an existing WeekView event. The event supplies its id,
        // start and end times; description, patient and sendBefore come from the arguments.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The edit result is posted as a generic ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {

                    // One refresh through a new TokenUpdateCommunicator.
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    // The listener either retries or posts an empty error.
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // The retry uses the same Utils.getStandardTime conversion of the
                            // event's start and end as the first attempt.
                            Helper.getInstance().createNetworkInterface(token).editAppointment(event.getId(), Utils.getStandardTime(event.getStartTime()), Utils.getStandardTime(event.getEndTime()), description, patientID, sendBefore).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                    // Same three-part success test on the retry.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        // Subscribers see the retry's reply exactly as they would
                                        // a first-time success.
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else {
                                        // A 401 after the refresh ends the attempt.
                                        if (response.code() == 401) {
                                            // The user gets the token_expired toast.
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            // Subscribers get an empty error.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            // A 400 on the retry signs the user out.
                                            logout(context);
                                        } else {
                                            // Other retry failures: the body's message or empty.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });

                } else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);

                } else {
                    // Other failing statuses: the body's message or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // Stored session token for the first attempt.
        String authToken = Helper.getInstance().getToken(context);
        // Sends the event's id and its start and end times converted by Utils.getStandardTime.
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(authToken).editAppointment(event.getId(), Utils.getStandardTime(event.getStartTime()), Utils.getStandardTime(event.getEndTime()), description, patientID, sendBefore);
        // Sent asynchronously; the outcome arrives on the bus.
        call.enqueue(callback);
    }



    // ******************************************************** //
    //  IMAGES
    //  patient profile / clinic logo / clinic cover
    // ******************************************************** //

    public void addPatientProfileImage(final Context context, final String userId, final String base64, final String filename) {
        // Callback for uploading a profile picture for userId as base64 text with a filename;
        // posts a ResponseEvent on success.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // Subscribers see the upload result as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {

                    // One refresh through a new TokenUpdateCommunicator.
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    // The listener either re-sends the image or posts an empty error.
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Re-sends the same base64 payload and filename for userId with the
                            // fresh token, so the image travels twice when a refresh is needed.
                            Helper.getInstance().createNetworkInterface(token).addPatientProfileImage(userId, base64, filename).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                    // Retry success uses the same three checks.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        // Subscribers see the retry's reply as a ResponseEvent.
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else {
                                        // A 401 after the refresh ends the attempt.
                                        if (response.code() == 401) {
                                            // The user gets the token_expired toast.
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            // Subscribers get an empty error.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            // A 400 on the retry signs the user out.
                                            logout(context);
                                        } else {
                                            // Other retry failures: the body's message or empty.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });

                } else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);

                } else {
                    // Other failing statuses: the body's message or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // Stored session token for the first attempt.
        String authToken = Helper.getInstance().getToken(context);
        // Builds the upload for userId with the image text and filename.
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(authToken).addPatientProfileImage(userId, base64, filename);
        // Sent asynchronously; the result comes back on the bus.
        call.enqueue(callback);
    }

    public void changeClinicLogo(final Context context, final String base64, final String filename) {
        // Callback for replacing the clinic logo with base64 image data. No clinic id is passed;
        // only the image data, the filename and the session token go out.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The change is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {

                    // One refresh through a new TokenUpdateCommunicator.
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    // The listener either re-sends or posts an empty error.
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Re-sends the same image and filename with the fresh token.
                            Helper.getInstance().createNetworkInterface(token).changeClinicLogo(base64, filename).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                    // Retry success uses the same three checks.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        // Subscribers see the retry's reply as a ResponseEvent.
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        // A 401 after the refresh: the user gets the token_expired
                                        // toast.
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        // Subscribers get an empty error.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    } else if (response.code() == 400) {
                                        // A 400 on the retry signs the user out.
                                        logout(context);
                                    } else {
                                        // On the retry, a failed reply without a message shows
                                        // "Token Expired!", while the first attempt's fallback
                                        // below is an empty string.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "Token Expired!")));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });

                } else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);

                } else {
                    // First-attempt failures: the body's message or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // Stored session token for the first attempt.
        String authToken = Helper.getInstance().getToken(context);
        // Builds the logo change with the image text and filename.
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(authToken).changeClinicLogo(base64, filename);
        // Sent asynchronously.
        call.enqueue(callback);
    }

    public void changeClinicCover(final Context context, final String base64, final String filename) {
        // Callback for replacing the clinic cover image with base64 data and a filename; like the
        // logo change, no clinic id is sent.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The change is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {

                    // One refresh through a new TokenUpdateCommunicator.
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    // The listener either re-sends or posts an empty error.
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Re-sends the same cover image and filename with the fresh token.
                            Helper.getInstance().createNetworkInterface(token).changeClinicCover(base64, filename).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                    // Retry success uses the same three checks.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        // Subscribers see the retry's reply as a ResponseEvent.
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else {
                                        // A 401 after the refresh ends the attempt.
                                        if (response.code() == 401) {
                                            // The user gets the token_expired toast.
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            // Subscribers get an empty error.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            // A 400 on the retry signs the user out.
                                            logout(context);
                                        } else {
                                            // Other retry failures: the body's message or empty.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });

                } else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);

                } else {
                    // Other failing statuses: the body's message or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // Stored session token for the first attempt.
        String authToken = Helper.getInstance().getToken(context);
        // Builds the cover change with the image text and filename.
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(authToken).changeClinicCover(base64, filename);
        // Sent asynchronously.
        call.enqueue(callback);
    }




    /**
     * Sends the clinic's opening hours as a JSON string the caller has already built; this method
     * neither reads nor checks it.
     */
    public void changeClinicHours(final Context context, final String json) {
        // Callback for the first attempt at saving the hours.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The save is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    // The refresher is created inline and used for this one refresh only.
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // The retry sends the same json and the same constant "mobile" second
                            // argument as the first attempt.
                            Helper.getInstance().createNetworkInterface(token).changeClinicHours(json, "mobile").enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call,
                                                       Response<ServerResponse> response) {
                                    // Retry success uses the same three checks.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        // Subscribers see the retry's reply as a ResponseEvent.
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        // A 401 after the refresh: the user gets the token_expired
                                        // toast.
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        // Subscribers get an empty error.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        // A 400 on the retry signs the user out.
                                        logout(context);
                                    } else {
                                        // Other retry failures: the body's message or empty.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });
                }else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);
                } else {
                    // Other failing statuses: the body's message or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token, json and the "mobile" argument; sent
        // asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).changeClinicHours(json, "mobile").enqueue(callback);
    }

    /**
     * Changes the account password. Old and new values go out as given, with no Utils.md5 step
     * here, unlike login.
     */
    public void changePassword(final Context context, final String oldPassword, final String newPassword) {
        // Callback for the first attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag; a wrong old password reported
                // inside a 200 reply ends up in the error branch.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The change is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    // The refresher is created inline for this single refresh.
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Retries with the same old and new passwords and the fresh token.
                            Helper.getInstance().createNetworkInterface(token).changePassword(oldPassword, newPassword).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call,
                                                       Response<ServerResponse> response) {
                                    // Retry success uses the same three checks.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        // Subscribers see the retry's reply as a ResponseEvent.
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        // A 401 after the refresh: the user gets the token_expired
                                        // toast.
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        // Subscribers get an empty error.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        // A 400 on the retry signs the user out.
                                        logout(context);
                                    } else {
                                        // Other retry failures: the body's message or empty.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });
                }else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);
                } else {
                    // Other failing statuses: the body's message or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).changePassword(oldPassword, newPassword).enqueue(callback);
    }

    /**
     * Deletes the appointment with the given numeric id; the long goes straight to the network
     * interface.
     */
    public void deleteAppointment(final Context context, final long appointmentId) {
        // Callback for the first delete attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The deletion is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    // The refresher is created inline for this single refresh.
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Retries the delete for the same appointmentId with the fresh token.
                            Helper.getInstance().createNetworkInterface(token).deleteAppointment(appointmentId).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call,
                                                       Response<ServerResponse> response) {
                                    // Retry success uses the same three checks.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        // Subscribers see the retry's reply as a ResponseEvent.
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        // A 401 after the refresh: the user gets the token_expired
                                        // toast.
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        // Subscribers get an empty error.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        // A 400 on the retry signs the user out.
                                        logout(context);
                                    } else {
                                        // Other retry failures: the body's message or empty.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });
                }else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);
                } else {
                    // Other failing statuses: the body's message or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).deleteAppointment(appointmentId).enqueue(callback);
    }

    /**
     * Loads the clinic's list of services and posts a ServicesEvent. The request takes no
     * arguments, so the retry needs only context from the enclosing call.
     */
    public void getServices(final Context context) {
        // Callback for the first attempt.
        Callback<ServicesResponse> callback = new Callback<ServicesResponse>() {
            @Override
            public void onResponse(Call<ServicesResponse> call,
                                   Response<ServicesResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The list is posted as a ServicesEvent.
                    BusProvider.getInstance().post(produceServicesEvent(response.body()));
                } else if (response.code() == 401) {
                    // The refresher is created inline for this single refresh.
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Repeats the argument-free request with the fresh token.
                            Helper.getInstance().createNetworkInterface(token).getServices().enqueue(new Callback<ServicesResponse>() {
                                @Override
                                public void onResponse(Call<ServicesResponse> call,
                                                       Response<ServicesResponse> response) {
                                    // Retry success uses the same three checks.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        // Subscribers see the retried list as a ServicesEvent.
                                        BusProvider.getInstance().post(produceServicesEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        // A 401 after the refresh: the user gets the token_expired
                                        // toast.
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        // Subscribers get an empty error.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        // A 400 on the retry signs the user out.
                                        logout(context);
                                    } else {
                                        // Other retry failures: the body's message or empty.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServicesResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });
                }else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);
                } else {
                    // Other failing statuses: the body's message or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServicesResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).getServices().enqueue(callback);
    }

    /**
     * Adds a service built from a ServiceItem's name, price, currency and type id, together with
     * serviceCode, and posts a ResponseEvent on success.
     */
    public void addService(final Context context, final ServiceItem service, final String serviceCode) {
        // Callback for the first attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The addition is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    // The refresher is created inline for this single refresh.
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Rebuilds the request from the ServiceItem's getters at retry time,
                            // so it sends whatever the item holds then.
                            Helper.getInstance().createNetworkInterface(token).addService(service.getName(), service.getPrice(), service.getCurrency(), service.getServiceTypeId(), serviceCode).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call,
                                                       Response<ServerResponse> response) {
                                    // Retry success uses the same three checks.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        // Subscribers see the retry's reply as a ResponseEvent.
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        // A 401 after the refresh: the user gets the token_expired
                                        // toast.
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        // Subscribers get an empty error.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        // A 400 on the retry signs the user out.
                                        logout(context);
                                    } else {
                                        // Other retry failures: the body's message or empty.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });
                }else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);
                } else {
                    // Other failing statuses: the body's message or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt: name, price, currency, service type id and serviceCode in that order,
        // with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).addService(service.getName(), service.getPrice(), service.getCurrency(), service.getServiceTypeId(), serviceCode).enqueue(callback);
    }

    /**
     * Looks up a price for serviceCode by building the relative path "clinic/service/price/" +
     * serviceCode; code "X1" requests clinic/service/price/X1. Success needs only a body and a 2xx
     * status.
     */
    public void retrieveCanadaService(final Context context, final String serviceCode) {
        // Callback for the first attempt.
        Callback<ServicePriceResponse> callback = new Callback<ServicePriceResponse>() {
            @Override
            public void onResponse(Call<ServicePriceResponse> call,
                                   Response<ServicePriceResponse> response) {
                // No body success flag is read here, unlike most ServerResponse calls.
                if (response.body() != null && response.isSuccessful()) {
                    // The price reply is posted as a ServicePriceEvent.
                    BusProvider.getInstance().post(produceServicePriceEvent(response.body()));
                } else if (response.code() == 401) {
                    // The refresher is created inline for this single refresh.
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // The retry builds the same path from the captured serviceCode.
                            Helper.getInstance().createNetworkInterface(token).retrieveCanadaService("clinic/service/price/" + serviceCode).enqueue(new Callback<ServicePriceResponse>() {
                                @Override
                                public void onResponse(Call<ServicePriceResponse> call,
                                                       Response<ServicePriceResponse> response) {
                                    // Retry success: a body and 2xx only.
                                    if (response.body() != null && response.isSuccessful()) {
                                        // Subscribers see the retried price as a
                                        // ServicePriceEvent.
                                        BusProvider.getInstance().post(produceServicePriceEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        // A 401 after the refresh: the user gets the token_expired
                                        // toast.
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        // Subscribers get an empty error.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        // A 400 on the retry signs the user out.
                                        logout(context);
                                    } else {
                                        // Other retry failures post an empty error; no server
                                        // message is read.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServicePriceResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });
                }else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);
                } else {
                    // Other failing statuses post an empty error.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<ServicePriceResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token and the built path; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).retrieveCanadaService("clinic/service/price/"+serviceCode).enqueue(callback);
    }

    /**
     * Saves changes to an existing service identified by the ServiceItem's service id, sending its
     * name, price, currency and type id.
     */
    public void updateService(final Context context, final ServiceItem service) {
        // Callback for the first attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The update is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    // The refresher is created inline for this single refresh.
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Reads the ServiceItem's getters again at retry time, service id
                            // first.
                            Helper.getInstance().createNetworkInterface(token).updateService(service.getServiceId(), service.getName(), service.getPrice(), service.getCurrency(), service.getServiceTypeId()).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call,
                                                       Response<ServerResponse> response) {
                                    // Retry success uses the same three checks.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        // Subscribers see the retry's reply as a ResponseEvent.
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        // A 401 after the refresh: the user gets the token_expired
                                        // toast.
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        // Subscribers get an empty error.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        // A 400 on the retry signs the user out.
                                        logout(context);
                                    } else {
                                        // Other retry failures: the body's message or empty.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });
                }else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);
                } else {
                    // Other failing statuses: the body's message or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt: id, name, price, currency and type id with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).updateService(service.getServiceId(), service.getName(), service.getPrice(), service.getCurrency(), service.getServiceTypeId()).enqueue(callback);
    }

    /**
     * Deletes the service with serviceId and posts a ResponseEvent on success.
     */
    public void deleteService(final Context context, final String serviceId) {
        // Callback for the first attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The deletion is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    // The refresher is created inline for this single refresh.
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Retries the delete for the same serviceId with the fresh token.
                            Helper.getInstance().createNetworkInterface(token).deleteService(serviceId).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call,
                                                       Response<ServerResponse> response) {
                                    // Retry success uses the same three checks.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        // Subscribers see the retry's reply as a ResponseEvent.
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        // A 401 after the refresh: the user gets the token_expired
                                        // toast.
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        // Subscribers get an empty error.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        // A 400 on the retry signs the user out.
                                        logout(context);
                                    } else {
                                        // Other retry failures: the body's message or empty.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network failure on the retry: the throwable's message.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {
                            // Refresh failed: an empty error, no retry.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    });
                }else if (response.code() == 400) {
                    // A 400 on the first attempt ends the session.
                    logout(context);
                } else {
                    // Other failing statuses: the body's message or empty.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).deleteService(serviceId).enqueue(callback);
    }


    /**
     * Archives the visit with visitID through the archiveTreatment endpoint. context and visitID
     * are captured by the callbacks without final, which compiles only while they stay effectively
     * final, so neither may be reassigned in this method.
     */
    public void archiveVisit(Context context, String visitID) {
        // A raw Callback type, so the compiler does not check it against the call's ServerResponse
        // type when it is passed to enqueue below.
        Callback callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The archive result is posted as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 leads to the refresh; other failures are handled in the outer
                    // else below.
                    if (response.code() == 401) {
                        // Refresh the token and retry the request once
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // The retry calls archiveTreatment with the refreshed token and
                                // the same visitID.
                                Helper.getInstance().createNetworkInterface(token).archiveTreatment(visitID).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as a
                                            // ResponseEvent.
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else {
                                                // Nested form of the 400 check used elsewhere.
                                                if (response.code() == 400) {
                                                    // A 400 on the retry signs the user out.
                                                    logout(context);
                                                } else {
                                                    // Other retry failures: the body's message or empty.
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else {
                        // First-attempt failures that are not 401.
                        if (response.code() == 400) {
                            // A 400 ends the session without a refresh.
                            logout(context);
                        } else {
                            // Other failing statuses: the body's message or empty.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).archiveTreatment(visitID).enqueue(callback);
    }

    /**
     * Removes the treatment with treatmentId and posts a ResponseEvent on success. Like
     * archiveVisit, it captures non-final parameters that must stay effectively final.
     */
    public void removeTreatment(Context context, String treatmentId) {
        // Raw Callback type, so enqueue accepts it without a generic type check.
        Callback callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The removal is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Retries the removal for the same treatmentId with the fresh
                                // token.
                                Helper.getInstance().createNetworkInterface(token).removeTreatment(treatmentId).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as a
                                            // ResponseEvent.
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else {
                                                if (response.code() == 400) {
                                                    // A 400 on the retry signs the user out.
                                                    logout(context);
                                                } else {
                                                    // Other retry failures: the body's message or empty.
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else {
                        if (response.code() == 400) {
                            // A 400 on the first attempt ends the session.
                            logout(context);
                        } else {
                            // Other failing statuses: the body's message or empty.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).removeTreatment(treatmentId).enqueue(callback);
    }

    /**
     * Confirms the treatment with treatmentId and posts a ResponseEvent on success; its
     * parameters, too, must stay effectively final for the callbacks.
     */
    public void confirmTreatment(Context context, String treatmentId) {
        // Raw Callback type; no generic check against the call's type.
        Callback callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The confirmation is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Retries the confirmation for the same treatmentId with the fresh
                                // token.
                                Helper.getInstance().createNetworkInterface(token).confirmTreatment(treatmentId).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as a
                                            // ResponseEvent.
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else {
                                                if (response.code() == 400) {
                                                    // A 400 on the retry signs the user out.
                                                    logout(context);
                                                } else {
                                                    // Other retry failures: the body's message or empty.
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else {
                        if (response.code() == 400) {
                            // A 400 on the first attempt ends the session.
                            logout(context);
                        } else {
                            // Other failing statuses: the body's message or empty.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).confirmTreatment(treatmentId).enqueue(callback);
    }

    /**
     * Loads one patient by patientId and posts a UserEvent. Parameters are captured without final
     * and must stay effectively final.
     */
    public void getPatient(Context context, String patientId) {
        // Raw Callback type; enqueue takes it without a generic check.
        Callback callback = new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The patient is posted as a UserEvent, not the generic ResponseEvent.
                    BusProvider.getInstance().post(produceUserEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Retries the lookup for the same patientId with the fresh token.
                                Helper.getInstance().createNetworkInterface(token).getPatient(patientId).enqueue(new Callback<UserResponse>() {
                                    @Override
                                    public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retried patient as a UserEvent.
                                            BusProvider.getInstance().post(produceUserEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else {
                                                if (response.code() == 400) {
                                                    // A 400 on the retry signs the user out.
                                                    logout(context);
                                                } else {
                                                    // Other retry failures: the body's message or empty.
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<UserResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else {
                        if (response.code() == 400) {
                            // A 400 on the first attempt ends the session.
                            logout(context);
                        } else {
                            // Other failing statuses: the body's message or empty.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).getPatient(patientId).enqueue(callback);
    }

    /**
     * Creates a patient from ten User fields in the order name, surname, email, birthday, gender,
     * phone, country code, smoker, drinker, pregnancy, and posts a ResponseEvent on success.
     */
    public void addPatient(Context context, User patient) {
        // Raw Callback type; enqueue takes it without a generic check.
        Callback callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The new patient is reported as a generic ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // The retry calls the same ten getters again, so changes made to
                                // patient before the refresh completes are what get sent.
                                Helper.getInstance().createNetworkInterface(token).addPatient(
                                        patient.getName(),
                                        patient.getSurname(),
                                        patient.getEmail(),
                                        patient.getBirthday(),
                                        patient.getGender(),
                                        patient.getPhone(),
                                        patient.getCountryCode(),
                                        patient.getSmoker(),
                                        patient.getDrinker(),
                                        patient.getPregnancy())
                                        .enqueue(new Callback<ServerResponse>() {
                                            // Callback for the retried creation only.
                                            @Override
                                            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                                // Retry success uses the same three checks.
                                                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                                    // Subscribers see the retry's reply as a
                                                    // ResponseEvent.
                                                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                                } else {
                                                    // A 401 after the refresh ends the attempt.
                                                    if (response.code() == 401) {
                                                        // The user gets the token_expired toast.
                                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                        // Subscribers get an empty error.
                                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                                    } else {
                                                        if (response.code() == 400) {
                                                            // A 400 on the retry signs the user out.
                                                            logout(context);
                                                        } else {
                                                            // Other retry failures: the body's message or empty.
                                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ServerResponse> call, Throwable t) {
                                                // Network failure on the retry: the throwable's
                                                // message.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                            }
                                        });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else {
                        if (response.code() == 400) {
                            // A 400 on the first attempt ends the session.
                            logout(context);
                        } else {
                            // Other failing statuses: the body's message or empty.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token and the ten fields in the order listed above.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).addPatient(
                patient.getName(),
                patient.getSurname(),
                patient.getEmail(),
                patient.getBirthday(),
                patient.getGender(),
                patient.getPhone(),
                patient.getCountryCode(),
                patient.getSmoker(),
                patient.getDrinker(),
                patient.getPregnancy())
                .enqueue(callback);

    }

    /**
     * Updates an existing patient: the User's id comes first, followed by the same ten fields
     * addPatient sends, in the same order.
     */
    public void updatePatient(Context context, User patient) {
        // Raw Callback type; enqueue takes it without a generic check.
        Callback callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The update is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Re-reads the id and all ten fields from patient at retry time.
                                Helper.getInstance().createNetworkInterface(token).updatePatient(patient.getUserId(),
                                        patient.getName(),
                                        patient.getSurname(),
                                        patient.getEmail(),
                                        patient.getBirthday(),
                                        patient.getGender(),
                                        patient.getPhone(),
                                        patient.getCountryCode(),
                                        patient.getSmoker(),
                                        patient.getDrinker(),
                                        patient.getPregnancy()).enqueue(new Callback<ServerResponse>() {
                                    // Callback for the retried update only.
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as a
                                            // ResponseEvent.
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else {
                                                if (response.code() == 400) {
                                                    // A 400 on the retry signs the user out.
                                                    logout(context);
                                                } else {
                                                    // Other retry failures: the body's message or empty.
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else {
                        if (response.code() == 400) {
                            // A 400 on the first attempt ends the session.
                            logout(context);
                        } else {
                            // Other failing statuses: the body's message or empty.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; the id precedes the ten fields.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).updatePatient(patient.getUserId(),
                patient.getName(),
                patient.getSurname(),
                patient.getEmail(),
                patient.getBirthday(),
                patient.getGender(),
                patient.getPhone(),
                patient.getCountryCode(),
                patient.getSmoker(),
                patient.getDrinker(),
                patient.getPregnancy()).enqueue(callback);
    }

    /**
     * Creates an invoice for userId. Its arguments go to the network call addInnvoice in the same
     * order this method receives them: total, preventive, invoice, paid, invoiceRows.
     */
    public void addInvoice(Context context, String userId, String total, String preventive, String invoice, String paid, String invoiceRows) {
        // Raw Callback type; enqueue takes it without a generic check.
        Callback callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Logs every first-attempt reply's string form before any branch runs, successful
                // ones included.
                Log.e("Response", response.toString());
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The new invoice is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Retries with the same six values and the fresh token.
                                Helper.getInstance().createNetworkInterface(token).addInnvoice(userId, total, preventive, invoice, paid, invoiceRows).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks; the retry
                                        // reply is not logged.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as a
                                            // ResponseEvent.
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else {
                                                if (response.code() == 400) {
                                                    // A 400 on the retry signs the user out.
                                                    logout(context);
                                                } else {
                                                    // Other retry failures: the body's message or empty.
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else {
                        if (response.code() == 400) {
                            // A 400 on the first attempt ends the session.
                            logout(context);
                        } else {
                            // Other failing statuses: the body's message or empty.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message is posted first.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                // Then logged with a leading space, " null" when there is no message.
                Log.e("Error", " " + t.getMessage());
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).addInnvoice(userId, total, preventive, invoice, paid, invoiceRows).enqueue(callback);
    }


    /**
     * Updates the invoice with invoiceId. Note the parameter list puts paid before invoice; both
     * calls below swap them back for the network interface.
     */
    public void editInvoice(final Context context, final String invoiceId, final String total, final String preventive,
            final String paid, final String invoice, final String invoiceRows) {
        // Callback for the first attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Logs the first-attempt reply before any checks.
                Log.e("Response", response.toString());
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The change is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // the network interface takes the invoice before the paid amount
                                Helper.getInstance().createNetworkInterface(token).editInnvoice(invoiceId, total, preventive, invoice, paid, invoiceRows).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as a
                                            // ResponseEvent.
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: the body's message or empty.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else if (response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message is posted.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                // Logged afterwards with a leading space.
                Log.e("Error", " " + t.getMessage());
            }
        };
        // First attempt with the stored token; argument order matches the retry exactly.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).editInnvoice(invoiceId, total, preventive, invoice, paid, invoiceRows).enqueue(callback);
    }

    /**
     * Deletes the invoice with invoiceId through deleteInnvoice and posts a ResponseEvent on
     * success.
     */
    public void deleteInvoice(final Context context, final String invoiceId) {
        // Callback for the first attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Logs the first-attempt reply before any checks.
                Log.e("Response", response.toString());
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The deletion is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Retries the delete for the same invoiceId with the fresh token.
                                Helper.getInstance().createNetworkInterface(token).deleteInnvoice(invoiceId).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as a
                                            // ResponseEvent.
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: the body's message or empty.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else if (response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message is posted.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                // Logged afterwards with a leading space.
                Log.e("Error", " " + t.getMessage());
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).deleteInnvoice(invoiceId).enqueue(callback);
    }

    /**
     * Lists the invoices of patientId through getInnvoices and posts an InvoiceEvent. A body and
     * 2xx are enough, and failed replies post an empty error rather than a server message.
     */
    public void getInvoices(final Context context, final String patientId) {
        // Callback for the first attempt.
        Callback<InvoicesResponse> callback = new Callback<InvoicesResponse>() {
            @Override
            public void onResponse(Call<InvoicesResponse> call, Response<InvoicesResponse> response) {
                // No body success flag is read for invoice lists.
                if (response.body() != null && response.isSuccessful()) {
                    // The list is posted as an InvoiceEvent.
                    BusProvider.getInstance().post(produceInvoiceEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Retries the list for the same patientId with the fresh token.
                                Helper.getInstance().createNetworkInterface(token).getInnvoices(patientId).enqueue(new Callback<InvoicesResponse>() {
                                    @Override
                                    public void onResponse(Call<InvoicesResponse> call, Response<InvoicesResponse> response) {
                                        // Retry success: a body and 2xx only.
                                        if (response.body() != null && response.isSuccessful()) {
                                            // Subscribers see the retried list as an InvoiceEvent.
                                            BusProvider.getInstance().post(produceInvoiceEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<InvoicesResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else if (response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: an empty error.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                    }
                }
            }

            @Override
            public void onFailure(Call<InvoicesResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).getInnvoices(patientId).enqueue(callback);
    }

    /**
     * Fetches one page of patients starting at offset, with the order string passed through
     * unchanged, and posts a UsersEvent.
     */
    public void getPatients(final Context context, final int offset, final String order) {
        // Callback for the first attempt.
        Callback<UsersResponse> callback = new Callback<UsersResponse>() {
            @Override
            public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The page is posted as a UsersEvent, the same event type searchPatients and
                    // getStaff produce.
                    BusProvider.getInstance().post(produceUsersEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Retries the same page, with the same offset and order, using the
                                // fresh token.
                                Helper.getInstance().createNetworkInterface(token).getPatients(offset, order).enqueue(new Callback<UsersResponse>() {
                                    @Override
                                    public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retried page as a UsersEvent.
                                            BusProvider.getInstance().post(produceUsersEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: the body's message or empty.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<UsersResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else if (response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<UsersResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).getPatients(offset, order).enqueue(callback);
    }

    /**
     * Searches patients by query and posts a UsersEvent. A subscriber that also listens for
     * getPatients pages receives both through the same event type.
     */
    public void searchPatients(final Context context, final String query) {
        // Callback for the first attempt.
        Callback<UsersResponse> callback = new Callback<UsersResponse>() {
            @Override
            public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // Results are posted as a UsersEvent.
                    BusProvider.getInstance().post(produceUsersEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Repeats the same query with the fresh token.
                                Helper.getInstance().createNetworkInterface(token).searchPatients(query).enqueue(new Callback<UsersResponse>() {
                                    @Override
                                    public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retried results as a UsersEvent.
                                            BusProvider.getInstance().post(produceUsersEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: the body's message or empty.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<UsersResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else if (response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<UsersResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).searchPatients(query).enqueue(callback);
    }

    /**
     * Removes this device's push registration on the server. A successful reply posts nothing, so
     * subscribers hear only about failures.
     */
    public void deleteFcmToken(Context context, final String deviceId) {
        // Callback for the first attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Success posts no event.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {

                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Retries the removal for the same deviceId with the fresh token.
                                Helper.getInstance().createNetworkInterface(token).deleteFcmToken(deviceId).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // A successful retry also posts no event.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {

                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: the body's message or empty.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else if (response.code() == 400) {
                        // A 400 ends the session; first-attempt statuses other than 401 and 400
                        // post nothing.
                        logout(context);
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).deleteFcmToken(deviceId).enqueue(callback);
    }

    /**
     * Sends the push registration id for deviceId. The first attempt posts a ResponseEvent on
     * success; the retry posts nothing on success, and network failures and a failed refresh post
     * nothing on either attempt.
     */
    public void updateFcmToken(Context context, final String registrationId, final String deviceId) {
        // Callback for the first attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // Only a first-attempt success produces an event.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Retries with the same registrationId and deviceId and the fresh
                                // token.
                                Helper.getInstance().createNetworkInterface(token).updateFcmToken(registrationId, deviceId).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // The negation of the usual success test, so a good reply
                                        // falls through without an event and only 401 and 400 are
                                        // acted on; other failure codes are ignored.
                                        if (response.body() == null || !response.isSuccessful() || !response.body().isSuccessful()) {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            }
                                        }
                                    }

                                    // A network failure on the retry posts nothing.
                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    }
                                });
                            }

                            // A failed refresh posts nothing.
                            @Override
                            public void onTokenUpdateFailed() {

                            }
                        });
                    } else if (response.code() == 400) {
                        // A 400 ends the session; first-attempt failures other than 401 and 400
                        // post nothing.
                        logout(context);
                    }
                }
            }

            // A network failure on the first attempt posts nothing.
            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
            }
        };
        // First attempt with the stored token; sent asynchronously.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).updateFcmToken(registrationId, deviceId).enqueue(callback);
    }

    /**
     * Deletes a patient with no token refresh: a 401 on the single attempt shows the token_expired
     * toast and posts an empty error straight away.
     */
    public void deletePatient(final Context context, final String patientId) {
        // The only callback for this request.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The deletion is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // There is no retry, so a stale token ends the request here.
                    if (response.code() == 401) {
                        // The user gets the token_expired toast.
                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                        // Subscribers get an empty error.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                    } else if (response.code() == 400) {
                        // A 400 signs the user out.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // The only attempt, made with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).deletePatient(patientId).enqueue(callback);
    }


    //Add new visit
    public void addVisit(final Context context, final Visit visit, final String type,
                         final ArrayList<Integer> clickedTeeth, final String treatmentAreas) {
        // Callback for creating a visit for the Visit's user with the caller's type, the selected
        // tooth numbers and treatmentAreas; success posts an AddedVisitEvent.
        Callback<VisitAddedResponse> callback = new Callback<VisitAddedResponse>() {
            @Override
            public void onResponse(Call<VisitAddedResponse> call, Response<VisitAddedResponse> response) {
                // Logs the whole first-attempt reply before any check; the "" + " " prefix puts a
                // single space before it.
                Log.e("VisitResponse", ""+ " "+response);
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The new visit is posted as an AddedVisitEvent.
                    BusProvider.getInstance().post(produceAddedVisitEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if(response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Builds an interface that carries the refreshed token.
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // clickedTeeth is copied into an Integer array sized to the list,
                                // so [11, 12] becomes a two-element array; the array is built
                                // afresh from the list at retry time.
                                ni.addVisit(visit.getUserId(), visit.getDate(), visit.getVisitDiagnose(), visit.getTreatment(), visit.getServiceId(), visit.getServiceId(),
                                        visit.getPrice(), visit.getCurrency(), visit.getDoctorId(), type, clickedTeeth.toArray(new Integer[clickedTeeth.size()]),
                                        treatmentAreas).enqueue(new Callback<VisitAddedResponse>() {
                                    // Callback for the retried creation only.
                                    @Override
                                    public void onResponse(Call<VisitAddedResponse> call, Response<VisitAddedResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as an
                                            // AddedVisitEvent.
                                            BusProvider.getInstance().post(produceAddedVisitEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: the body's message or empty.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<VisitAddedResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else if(response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<VisitAddedResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // Interface for the first attempt, built with the stored token.
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        // Same argument list as the retry; an empty clickedTeeth list sends an empty array.
        ni.addVisit(visit.getUserId(), visit.getDate(), visit.getVisitDiagnose(), visit.getTreatment(), visit.getServiceId(), visit.getServiceId(),
                visit.getPrice(), visit.getCurrency(), visit.getDoctorId(), type, clickedTeeth.toArray(new Integer[clickedTeeth.size()]), treatmentAreas).enqueue(callback);
    }

    //Add new treatment
    public void addTreatment(final Context context, final Visit visit, final ArrayList<Integer> clickedTeeth) {
        // Callback for creating a treatment through a path built from the visit's user id; start
        // and end stamps join the visit date and each time with a space, and only the first
        // selected tooth is sent.
        Callback<VisitAddedResponse> callback = new Callback<VisitAddedResponse>() {
            @Override
            public void onResponse(Call<VisitAddedResponse> call, Response<VisitAddedResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The new treatment is posted as an AddedVisitEvent, the same event addVisit
                    // produces.
                    BusProvider.getInstance().post(produceAddedVisitEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if(response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Builds an interface that carries the refreshed token.
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // The path is "clinic/treatment/add/" + user id, so user id 7
                                // gives clinic/treatment/add/7. Date "D" with start "10:00" gives
                                // "D 10:00". The tooth argument is the first element as text, such
                                // as "14", or the literal "[]" when clickedTeeth is empty.
                                ni.addTreatment("clinic/treatment/add/" + visit.getUserId(), visit.getDate(), visit.getDate() + " " + visit.getStartTime(), visit.getDate() + " " + visit.getEndTime(),
                                        visit.getServiceId(), visit.getPrice(), visit.getCurrency(), visit.getDoctorId(), visit.getServiceId(), clickedTeeth.size()>0 ? clickedTeeth.get(0)+"" : "[]",
                                        visit.getServiceId()).enqueue(new Callback<VisitAddedResponse>() {
                                    // Callback for the retried creation only.
                                    @Override
                                    public void onResponse(Call<VisitAddedResponse> call, Response<VisitAddedResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as an
                                            // AddedVisitEvent.
                                            BusProvider.getInstance().post(produceAddedVisitEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: the body's message or empty.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<VisitAddedResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else if(response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<VisitAddedResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // Interface for the first attempt, built with the stored token.
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        // Same path, stamps and tooth rule as the retry; a list of three teeth still sends only
        // the first.
        ni.addTreatment("clinic/treatment/add/" + visit.getUserId(), visit.getDate(), visit.getDate() + " " + visit.getStartTime(), visit.getDate() + " " + visit.getEndTime(),
                visit.getServiceId(), visit.getPrice(), visit.getCurrency(), visit.getDoctorId(), visit.getServiceId(), clickedTeeth.size()>0 ? clickedTeeth.get(0)+"" : "[]",
                visit.getServiceId()).enqueue(callback);
    }

    //Update visit
    public void updateVisit(final Context context, final Visit visit, final ArrayList<Integer> clickedTeeth,
                            final String treatmentAreas) {
        // Callback for updating a visit by id with its type, service type, service, price, date,
        // diagnosis, treatment, currency, teeth and treatmentAreas; success posts a ResponseEvent.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The update is reported as a generic ResponseEvent, not an AddedVisitEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if(response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Builds an interface that carries the refreshed token.
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // Teeth go as an Integer array copied from the list on each
                                // attempt; the other fields are read from visit at retry time.
                                ni.updateVisit(visit.getVisitId(), visit.getType(), visit.getServiceTypeId(), visit.getServiceId(),
                                        visit.getPrice(), visit.getDate(), visit.getVisitDiagnose(), visit.getTreatment(),
                                        visit.getCurrency(), clickedTeeth.toArray(new Integer[clickedTeeth.size()]), treatmentAreas).enqueue(new Callback<ServerResponse>() {
                                    // Callback for the retried update only.
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as a
                                            // ResponseEvent.
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: the body's message or empty.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }


                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else  if(response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // Interface for the first attempt, built with the stored token.
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        // Same argument order as the retry, visit id first and treatmentAreas last.
        ni.updateVisit(visit.getVisitId(), visit.getType(), visit.getServiceTypeId(), visit.getServiceId(),
                visit.getPrice(), visit.getDate(), visit.getVisitDiagnose(), visit.getTreatment(),
                visit.getCurrency(), clickedTeeth.toArray(new Integer[clickedTeeth.size()]), treatmentAreas).enqueue(callback);
    }


    //Update treatment
    public void updateTreatment(final Context context, final Visit visit, final String clickedTeeth) {
        // Callback for updating a treatment by visit id. clickedTeeth arrives already as a string
        // here and passes unchanged; start and end are the visit date joined with each time by a
        // space.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The update is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if(response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Builds an interface that carries the refreshed token.
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // Rebuilds both stamps from the visit at retry time, for example
                                // date "D" and end "11:30" give "D 11:30".
                                ni.updateTreatment(visit.getVisitId(), visit.getServiceId(), visit.getDoctorId(), visit.getPrice(), visit.getDate(), visit.getDate() + " " + visit.getStartTime(),
                                        visit.getDate() + " " + visit.getEndTime(), visit.getCurrency(), visit.getServiceId(), clickedTeeth).enqueue(new Callback<ServerResponse>() {
                                    // Callback for the retried update only.
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as a
                                            // ResponseEvent.
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: the body's message or empty.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }


                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else if(response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // Interface for the first attempt, built with the stored token.
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        // Logs the start stamp as it is built below, after a leading space.
        Log.e("Visit", " " + visit.getDate() + " " + visit.getStartTime());
        // Logs the end stamp the same way.
        Log.e("Visit", " " + visit.getDate() + " " + visit.getEndTime());
        // First attempt; the arguments match the retry's.
        ni.updateTreatment(visit.getVisitId(), visit.getServiceId(), visit.getDoctorId(), visit.getPrice(), visit.getDate(), visit.getDate() + " " + visit.getStartTime(),
                visit.getDate() + " " + visit.getEndTime(), visit.getCurrency(), visit.getServiceId(), clickedTeeth).enqueue(callback);
    }

    //Add new anamnesis
    public void addAnamnesis(final Context context, final String userId, final String type, final String profileData, final String profileType) {
        // Callback for adding an anamnesis entry of the given type for userId, with profileData
        // and profileType passed unchanged; success posts a ResponseEvent.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The addition is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if(response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Builds an interface that carries the refreshed token.
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // type goes before userId, the reverse of this method's
                                // parameter order. Keep that order when editing either call.
                                ni.addAnamnesis(type, userId, profileData, profileType).enqueue(new Callback<ServerResponse>() {
                                    // Callback for the retried addition only.
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as a
                                            // ResponseEvent.
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: the body's message or empty.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else if(response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // Interface for the first attempt, built with the stored token.
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        // Same argument order as the retry above: type first, then userId.
        ni.addAnamnesis(type, userId, profileData, profileType).enqueue(callback);
    }

    //Update anamnesis
    public void updateAnamnesis(final Context context, final String id, final String type, final String profileData, final String profileType) {
        // Callback for updating the anamnesis entry with id, sending type, profileData and
        // profileType; success posts a ResponseEvent.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The update is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if(response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Builds an interface that carries the refreshed token.
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // type goes before id, unlike this method's parameters. The
                                // call at the end of the method uses the same order.
                                ni.updateAnamnesis(type, id, profileData, profileType).enqueue(new Callback<ServerResponse>() {
                                    // Callback for the retried update only.
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as a
                                            // ResponseEvent.
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: the body's message or empty.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else if(response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // Interface for the first attempt, built with the stored token.
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        // First attempt, sent asynchronously with the stored token.
        ni.updateAnamnesis(type, id, profileData, profileType).enqueue(callback);
    }

    //Delete anamnesis
    public void deleteAnamnesis(final Context context, final String anamnesisId, final String type) {
        // Callback for deleting the anamnesis entry anamnesisId of the given type; success posts a
        // ResponseEvent.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The deletion is reported as a ResponseEvent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if(response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Builds an interface that carries the refreshed token.
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // type goes before anamnesisId, the reverse of this method's
                                // parameter order. The first attempt below uses the same order.
                                ni.deleteAnamnesis(type, anamnesisId).enqueue(new Callback<ServerResponse>() {
                                    // Callback for the retried deletion only.
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks.
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers see the retry's reply as a
                                            // ResponseEvent.
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after the refresh ends the attempt.
                                            if (response.code() == 401) {
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
                                                // A 400 on the retry signs the user out.
                                                logout(context);
                                            } else {
                                                // Other retry failures: the body's message or empty.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                            }
                        });
                    } else if(response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // Interface for the first attempt, built with the stored token.
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        // First attempt, sent asynchronously.
        ni.deleteAnamnesis(type, anamnesisId).enqueue(callback);
    }

    /**
     * Deletes an image record for userID identified by filename and tags, and posts a
     * ResponseEvent on success.
     */
    public void deleteGraph(Context context, String userID, String filename, String tags) {
        // First-attempt callback. Inside onTokenReady a second local named cb shadows this one;
        // that inner cb handles only the retried call.
        Callback<ServerResponse> cb = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if ((response.body() != null) && (response.isSuccessful()) && (response.body()
                        .isSuccessful())) {
                    // The deletion is reported as a ResponseEvent.
                    BusProvider.getInstance().post(
                            produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new
                                TokenUpdateListener() {
                                    @Override
                                    public void onTokenReady(String token) {
                                        // Retry callback, declared before the retried call is
                                        // built.
                                        Callback<ServerResponse> cb = new Callback<ServerResponse>() {
                                            @Override
                                            public void onResponse(Call<ServerResponse> call,
                                                                   Response<ServerResponse> response) {
                                                // Retry success uses the same three checks.
                                                if ((response.body() != null) && (response
                                                        .isSuccessful()) && (response
                                                        .body().isSuccessful())) {
                                                    // Subscribers see the retry's reply as a
                                                    // ResponseEvent.
                                                    BusProvider.getInstance().post(
                                                            produceResponseEvent(response
                                                                    .body()));
                                                } else {
                                                    // A 401 after the refresh ends the attempt.
                                                    if (response.code() == 401) {
                                                        // The user gets the token_expired toast.
                                                        Toast.makeText(context, R.string
                                                                        .token_expired,
                                                                Toast.LENGTH_LONG).show();
                                                        // Subscribers get an empty error.
                                                        BusProvider.getInstance().post(
                                                                produceErrorEvent(new
                                                                        ErrorResponse("")));
                                                    } else if (response.code() == 400) {
                                                        // A 400 on the retry signs the user out.
                                                        logout(context);
                                                    } else {
                                                        // Other retry failures: the body's message or empty.
                                                        BusProvider.getInstance().post(
                                                                produceErrorEvent(new
                                                                        ErrorResponse(
                                                                        response.body() != null && response.body().getMessage() != null ? response.body()
                                                                                .getMessage() : "")));
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ServerResponse> call,
                                                                  Throwable t) {
                                                // Network failure on the retry: the throwable's
                                                // message.
                                                BusProvider.getInstance().post(
                                                        produceErrorEvent(
                                                                new ErrorResponse(t.getMessage())));
                                            }
                                        };
                                        // Reuses the userID, filename and tags captured from the
                                        // outer call with the fresh token and the inner cb.
                                        Helper.getInstance().createNetworkInterface(token)
                                                .deleteGraph(userID, filename, tags)
                                                .enqueue(cb);
                                    }

                                    @Override
                                    public void onTokenUpdateFailed() {
                                        // Refresh failed: an empty error, no retry.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }
                                });
                    } else if (response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(
                                produceErrorEvent(new ErrorResponse(
                                        response.body() != null && response.body().getMessage() != null ? response.body()
                                                .getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(
                        produceErrorEvent(
                                new ErrorResponse(t.getMessage())));
            }
        };

        // First attempt with the stored token and the outer cb.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .deleteGraph(userID, filename, tags)
                .enqueue(cb);
    }

    /**
     * Uploads an image for userID as base64 text with a description and tags, and posts a
     * ResponseEvent on success.
     */
    public void addGraph(Context context, String userID, String description, String tags, String
            base64image) {
        // First-attempt callback; the retry declares its own cb that shadows this name inside
        // onTokenReady.
        Callback<ServerResponse> cb = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if ((response.body() != null) && (response.isSuccessful()) && (response.body()
                        .isSuccessful())) {
                    // The upload is reported as a ResponseEvent.
                    BusProvider.getInstance().post(
                            produceResponseEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new
                                TokenUpdateListener() {
                                    @Override
                                    public void onTokenReady(String token) {
                                        // Retry callback, distinct from the outer cb despite the
                                        // shared name.
                                        Callback<ServerResponse> cb = new Callback<ServerResponse>() {
                                            @Override
                                            public void onResponse(Call<ServerResponse> call,
                                                                   Response<ServerResponse> response) {
                                                // Retry success uses the same three checks.
                                                if ((response.body() != null) && (response
                                                        .isSuccessful()) && (response
                                                        .body().isSuccessful())) {
                                                    // Subscribers see the retry's reply as a
                                                    // ResponseEvent.
                                                    BusProvider.getInstance().post(
                                                            produceResponseEvent(response
                                                                    .body()));
                                                } else {
                                                    // A 401 after the refresh ends the attempt.
                                                    if (response.code() == 401) {
                                                        // The user gets the token_expired toast.
                                                        Toast.makeText(context, R.string
                                                                        .token_expired,
                                                                Toast.LENGTH_LONG).show();
                                                        // Subscribers get an empty error.
                                                        BusProvider.getInstance().post(
                                                                produceErrorEvent(new
                                                                        ErrorResponse("")));
                                                    } else if (response.code() == 400) {
                                                        // A 400 on the retry signs the user out.
                                                        logout(context);
                                                    } else {
                                                        // Other retry failures: the body's message or empty.
                                                        BusProvider.getInstance().post(
                                                                produceErrorEvent(new
                                                                        ErrorResponse(
                                                                        response.body() != null && response.body().getMessage() != null ? response.body()
                                                                                .getMessage() : "")));
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ServerResponse> call,
                                                                  Throwable t) {
                                                // Network failure on the retry: the throwable's
                                                // message.
                                                BusProvider.getInstance().post(
                                                        produceErrorEvent(
                                                                new ErrorResponse(t.getMessage())));
                                            }
                                        };
                                        // Re-sends the same description, tags and image data with
                                        // the fresh token, so the image travels twice when a
                                        // refresh is needed.
                                        Helper.getInstance().createNetworkInterface(token)
                                                .addGraph(userID, description, tags, base64image)
                                                .enqueue(cb);
                                    }

                                    @Override
                                    public void onTokenUpdateFailed() {
                                        // Refresh failed: an empty error, no retry.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }
                                });
                    } else if (response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(
                                produceErrorEvent(new ErrorResponse(
                                        response.body() != null && response.body().getMessage() != null ? response.body()
                                                .getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(
                        produceErrorEvent(
                                new ErrorResponse(t.getMessage())));
            }
        };

        // First attempt with the stored token and the outer cb.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .addGraph(userID, description, tags, base64image)
                .enqueue(cb);
    }

    /**
     * Sends a before/after image with its tags. Unlike the other requests here, this one has no
     * token-refresh step. A 401 on the first and only attempt goes straight to the token_expired
     * toast and an empty error event.
     */
    public void addBeforeAfter(Context context, String userID, String tags, String base64image) {
        // The single callback for this request, covering success, the 401 and 400 cases and other
        // failures.
        Callback<ServerResponse> cb = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if ((response.body() != null) && (response.isSuccessful()) && (response.body()
                        .isSuccessful())) {
                    // The upload is reported as a ResponseEvent.
                    BusProvider.getInstance().post(
                            produceResponseEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        // Shown on the first 401, since there is no retry to wait for.
                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG)
                                .show();
                        // Subscribers get an empty error alongside the toast.
                        BusProvider.getInstance().post(
                                produceErrorEvent(new ErrorResponse("")));
                    } else if (response.code() == 400) {
                        // A 400 signs the user out.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(
                                produceErrorEvent(new ErrorResponse(
                                        response.body() != null && response.body().getMessage() != null ? response.body()
                                                .getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network failure: the throwable's message.
                BusProvider.getInstance().post(
                        produceErrorEvent(
                                new ErrorResponse(t.getMessage())));
            }
        };

        // The stored token is the only one used.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .addBeforeAfter(userID, tags, base64image)
                .enqueue(cb);
    }

    /**
     * Asks the X-ray analysis endpoint about the image at url and posts a DxVisionEvent. Success
     * is judged by predictions being present, not by a success flag, and each callback body sits
     * in a try so a throw posts an empty error instead of escaping.
     */
    public void dxVision(Context context, String url) {
        // First-attempt callback; the retry declares its own cb under the same name.
        Callback<DxVisionResponse> cb = new Callback<DxVisionResponse>() {
            @Override
            public void onResponse(Call<DxVisionResponse> call,
                                   Response<DxVisionResponse> response) {
                // Catches anything thrown while checking or posting and turns it into an empty
                // error.
                try {
                    // A 2xx reply whose body has null predictions counts as a failure; with status
                    // 200 it reaches the final else and posts an empty error.
                    if ((response.body() != null) && (response.isSuccessful()) &&
                            (response.body()
                                    .getPredictions() != null)) {
                        // Only a reply with predictions becomes a DxVisionEvent.
                        BusProvider.getInstance().post(
                                produceDxVisionEvent(response.body()));
                    } else {
                        // Only a 401 starts the refresh.
                        if (response.code() == 401) {
                            // The refresher is created inline for this single refresh.
                            new TokenUpdateCommunicator().getToken(context, new
                                    TokenUpdateListener() {
                                        @Override
                                        public void onTokenReady(String token) {
                                            // Retry callback with the same predictions-based
                                            // success test.
                                            Callback<DxVisionResponse> cb = new
                                                    Callback<DxVisionResponse>() {
                                                        @Override
                                                        public void onResponse(Call<DxVisionResponse>
                                                                                       call, Response<DxVisionResponse> response) {
                                                            // Guards the retry's handling the same way as the
                                                            // first attempt's.
                                                            try {
                                                                // Predictions must be present on the retry too.
                                                                if ((response.body() != null) && (response
                                                                        .isSuccessful()) && (response
                                                                        .body().getPredictions() != null)) {
                                                                    // Subscribers see the retried analysis as a
                                                                    // DxVisionEvent.
                                                                    BusProvider.getInstance().post(
                                                                            produceDxVisionEvent(response
                                                                                    .body()));
                                                                } else {
                                                                    // A 401 after the refresh ends the attempt.
                                                                    if (response.code() == 401) {
                                                                        // The user gets the token_expired toast.
                                                                        Toast.makeText(context,
                                                                                R.string
                                                                                        .token_expired, Toast.LENGTH_LONG).show();
                                                                        // Subscribers get an empty error.
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    } else if (response.code() == 400) {
                                                                        // A 400 on the retry signs the user out.
                                                                        logout(context);
                                                                    } else {
                                                                        // Other retry failures, a 200 without predictions
                                                                        // included, post an empty error.
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                // Anything thrown in the retry's handling becomes an
                                                                // empty error.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(new
                                                                                ErrorResponse("")));
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<DxVisionResponse>
                                                                                      call, Throwable t) {
                                                            // Guards the post itself.
                                                            try {
                                                                // Uses t.toString(), which carries the throwable's
                                                                // class name before its message, rather than
                                                                // getMessage() as most methods here do.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse(t.toString())));
                                                            } catch (Exception e) {
                                                                // If posting the detailed error throws, an empty one
                                                                // is tried instead.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse("")));
                                                            }
                                                        }
                                                    };
                                            // Re-sends the same url with the fresh token and the
                                            // inner cb.
                                            Helper.getInstance().createNetworkInterface(token)
                                                    .dxVision(url)
                                                    .enqueue(cb);
                                        }

                                        @Override
                                        public void onTokenUpdateFailed() {
                                            // Refresh failed: an empty error, no retry.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        }
                                    });
                        } else if (response.code() == 400) {
                            // A 400 on the first attempt ends the session.
                            logout(context);
                        } else {
                            // Other first-attempt failures post an empty error.
                            BusProvider.getInstance().post(
                                    produceErrorEvent(new ErrorResponse("")));
                        }
                    }
                } catch (Exception e) {
                    // Anything thrown while handling the first reply becomes an empty error.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<DxVisionResponse> call, Throwable t) {
                // Guards the failure post.
                try {
                    // The throwable's class name and message, via toString().
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse(t.toString())));
                } catch (Exception e) {
                    // Fallback if the first post throws.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }
        };

        // First attempt with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .dxVision(url)
                .enqueue(cb);
    }

    /**
     * Fetches the stored X-ray predictions list and posts a DxVisionPredictionsEvent; a body and
     * 2xx are enough.
     */
    public void retrieveDxVisionPredictions(Context context) {
        // First-attempt callback; the retry declares its own cb under the same name.
        Callback<DxVisionPredictionsResponse> cb = new Callback<DxVisionPredictionsResponse>() {
            @Override
            public void onResponse(Call<DxVisionPredictionsResponse> call,
                                   Response<DxVisionPredictionsResponse> response) {
                // Any throw while handling the reply becomes an empty error.
                try {
                    // No success flag or field check, only a body and 2xx.
                    if ((response.body() != null) && (response.isSuccessful())) {
                        // The list is posted as a DxVisionPredictionsEvent.
                        BusProvider.getInstance().post(
                                produceDxVisionPredictionsEvent(response.body()));
                    } else {
                        // Only a 401 starts the refresh.
                        if (response.code() == 401) {
                            // The refresher is created inline for this single refresh.
                            new TokenUpdateCommunicator().getToken(context, new
                                    TokenUpdateListener() {
                                        @Override
                                        public void onTokenReady(String token) {
                                            // Retry callback with the same success test.
                                            Callback<DxVisionPredictionsResponse> cb = new
                                                    Callback<DxVisionPredictionsResponse>() {
                                                        @Override
                                                        public void onResponse(Call<DxVisionPredictionsResponse>
                                                                                       call, Response<DxVisionPredictionsResponse> response) {
                                                            // Guards the retry's handling.
                                                            try {
                                                                // Retry success: a body and 2xx only.
                                                                if ((response.body() != null) && (response
                                                                        .isSuccessful())) {
                                                                    // Subscribers see the retried list as a
                                                                    // DxVisionPredictionsEvent.
                                                                    BusProvider.getInstance().post(
                                                                            produceDxVisionPredictionsEvent(response
                                                                                    .body()));
                                                                } else {
                                                                    // A 401 after the refresh ends the attempt.
                                                                    if (response.code() == 401) {
                                                                        // The user gets the token_expired toast.
                                                                        Toast.makeText(context,
                                                                                R.string
                                                                                        .token_expired,
                                                                                Toast.LENGTH_LONG)
                                                                                .show();
                                                                        // Subscribers get an empty error.
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    } else if (response.code() == 400) {
                                                                        // A 400 on the retry signs the user out.
                                                                        logout(context);
                                                                    } else {
                                                                        // Other retry failures post an empty error.
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                // Anything thrown in the retry's handling becomes an
                                                                // empty error.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(new
                                                                                ErrorResponse("")));
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<DxVisionPredictionsResponse>
                                                                                      call, Throwable t) {
                                                            // Guards the failure post.
                                                            try {
                                                                // The throwable's class name and message, via
                                                                // toString().
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse(t.toString())));
                                                            } catch (Exception e) {
                                                                // Fallback if the detailed post throws.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse("")));
                                                            }
                                                        }
                                                    };
                                            // Repeats the argument-free request with the fresh
                                            // token.
                                            Helper.getInstance().createNetworkInterface(token)
                                                    .dxVisionPredictions()
                                                    .enqueue(cb);
                                        }

                                        @Override
                                        public void onTokenUpdateFailed() {
                                            // Refresh failed: an empty error, no retry.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        }
                                    });
                        } else if (response.code() == 400) {
                            // A 400 on the first attempt ends the session.
                            logout(context);
                        } else {
                            // Other first-attempt failures post an empty error.
                            BusProvider.getInstance().post(
                                    produceErrorEvent(new ErrorResponse("")));
                        }
                    }
                } catch (Exception e) {
                    // Logs the exception under the Error1 tag before posting an empty error.
                    Log.e("Error1", " " + e.getMessage());
                    // Subscribers see only an empty error.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<DxVisionPredictionsResponse> call, Throwable t) {
                // Guards the failure post.
                try {
                    // The throwable's class name and message, via toString().
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse(t.toString())));
                } catch (Exception e) {
                    // Fallback if the detailed post throws.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }
        };

        // First attempt with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .dxVisionPredictions()
                .enqueue(cb);
    }

    /**
     * Uploads an X-ray as base64 text with a filename and posts the analysis as a DxVisionEvent.
     * Unlike dxVision, a body without predictions still counts as success.
     */
    public void uploadDxVisionXray(Context context, String base64image, String filename) {
        // First-attempt callback; the retry declares its own cb under the same name.
        Callback<DxVisionResponse> cb = new Callback<DxVisionResponse>() {
            @Override
            public void onResponse(Call<DxVisionResponse> call,
                                   Response<DxVisionResponse> response) {
                // Any throw while handling the reply becomes an empty error.
                try {
                    // Only a body and 2xx are required.
                    if ((response.body() != null) && (response.isSuccessful())) {
                        // The analysis is posted as a DxVisionEvent, the same event dxVision
                        // produces.
                        BusProvider.getInstance().post(
                                produceDxVisionEvent(response.body()));
                    } else {
                        // Only a 401 starts the refresh.
                        if (response.code() == 401) {
                            // The refresher is created inline for this single refresh.
                            new TokenUpdateCommunicator().getToken(context, new
                                    TokenUpdateListener() {
                                        @Override
                                        public void onTokenReady(String token) {
                                            // Retry callback with the same success test.
                                            Callback<DxVisionResponse> cb = new
                                                    Callback<DxVisionResponse>() {
                                                        @Override
                                                        public void onResponse(Call<DxVisionResponse>
                                                                                       call, Response<DxVisionResponse> response) {
                                                            // Guards the retry's handling.
                                                            try {
                                                                // Retry success: a body and 2xx only.
                                                                if ((response.body() != null) && (response
                                                                        .isSuccessful())) {
                                                                    // Subscribers see the retried analysis as a
                                                                    // DxVisionEvent.
                                                                    BusProvider.getInstance().post(
                                                                            produceDxVisionEvent(response
                                                                                    .body()));
                                                                } else {
                                                                    // A 401 after the refresh ends the attempt.
                                                                    if (response.code() == 401) {
                                                                        // The user gets the token_expired toast.
                                                                        Toast.makeText(context,
                                                                                R.string
                                                                                        .token_expired, Toast.LENGTH_LONG).show();
                                                                        // Subscribers get an empty error.
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    } else if (response.code() == 400) {
                                                                        // A 400 on the retry signs the user out.
                                                                        logout(context);
                                                                    } else {
                                                                        // Other retry failures post an empty error.
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                // Anything thrown in the retry's handling becomes an
                                                                // empty error.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(new
                                                                                ErrorResponse("")));
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<DxVisionResponse>
                                                                                      call, Throwable t) {
                                                            // Guards the failure post.
                                                            try {
                                                                // The throwable's class name and message, via
                                                                // toString().
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse(t.toString())));
                                                            } catch (Exception e) {
                                                                // Fallback if the detailed post throws.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse("")));
                                                            }
                                                        }
                                                    };
                                            // Re-sends the same image data and filename with the
                                            // fresh token, so the upload happens twice when a
                                            // refresh is needed.
                                            Helper.getInstance().createNetworkInterface(token)
                                                    .dxVisionUpload(base64image, filename)
                                                    .enqueue(cb);
                                        }

                                        @Override
                                        public void onTokenUpdateFailed() {
                                            // Refresh failed: an empty error, no retry.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        }
                                    });
                        } else if (response.code() == 400) {
                            // A 400 on the first attempt ends the session.
                            logout(context);
                        } else {
                            // Other first-attempt failures post an empty error.
                            BusProvider.getInstance().post(
                                    produceErrorEvent(new ErrorResponse("")));
                        }
                    }
                } catch (Exception e) {
                    // Logs the exception under the ResponseError tag before posting an empty
                    // error.
                    Log.e("ResponseError", " " + e.getMessage());
                    // Subscribers see only an empty error.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<DxVisionResponse> call, Throwable t) {
                // Guards the failure post.
                try {
                    // The throwable's class name and message, via toString().
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse(t.toString())));
                } catch (Exception e) {
                    // Fallback if the detailed post throws.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }
        };

        // First attempt with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .dxVisionUpload(base64image, filename)
                .enqueue(cb);
    }

    /**
     * Deletes the X-ray analysis for predictionId. A body and 2xx are enough for a ResponseEvent;
     * the body's own flag is not checked.
     */
    public void deleteDxVisionXray(Context context, String predictionId) {
        // First-attempt callback; the retry declares its own cb under the same name.
        Callback<ServerResponse> cb = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                // Any throw while handling the reply becomes an empty error.
                try {
                    // Only a body and 2xx are required.
                    if ((response.body() != null) && (response.isSuccessful())) {
                        // The deletion is reported as a ResponseEvent.
                        BusProvider.getInstance().post(
                                produceResponseEvent(response.body()));
                    } else {
                        // Only a 401 starts the refresh.
                        if (response.code() == 401) {
                            // The refresher is created inline for this single refresh.
                            new TokenUpdateCommunicator().getToken(context, new
                                    TokenUpdateListener() {
                                        @Override
                                        public void onTokenReady(String token) {
                                            // Retry callback with the same success test.
                                            Callback<ServerResponse> cb = new
                                                    Callback<ServerResponse>() {
                                                        @Override
                                                        public void onResponse(Call<ServerResponse>
                                                                                       call, Response<ServerResponse> response) {
                                                            // Guards the retry's handling.
                                                            try {
                                                                // Retry success: a body and 2xx only.
                                                                if ((response.body() != null) && (response
                                                                        .isSuccessful())) {
                                                                    // Subscribers see the retry's reply as a
                                                                    // ResponseEvent.
                                                                    BusProvider.getInstance().post(
                                                                            produceResponseEvent(response
                                                                                    .body()));
                                                                } else {
                                                                    // A 401 after the refresh ends the attempt.
                                                                    if (response.code() == 401) {
                                                                        // The user gets the token_expired toast.
                                                                        Toast.makeText(context,
                                                                                R.string
                                                                                        .token_expired, Toast.LENGTH_LONG).show();
                                                                        // Subscribers get an empty error.
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    } else if (response.code() == 400) {
                                                                        // A 400 on the retry signs the user out.
                                                                        logout(context);
                                                                    } else {
                                                                        // Other retry failures post an empty error.
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                // Anything thrown in the retry's handling becomes an
                                                                // empty error.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(new
                                                                                ErrorResponse("")));
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<ServerResponse>
                                                                                      call, Throwable t) {
                                                            // Guards the failure post.
                                                            try {
                                                                // The throwable's class name and message, via
                                                                // toString().
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse(t.toString())));
                                                            } catch (Exception e) {
                                                                // Fallback if the detailed post throws.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse("")));
                                                            }
                                                        }
                                                    };
                                            // Repeats the delete for the same predictionId with
                                            // the fresh token.
                                            Helper.getInstance().createNetworkInterface(token)
                                                    .dxVisionDelete(predictionId)
                                                    .enqueue(cb);
                                        }

                                        @Override
                                        public void onTokenUpdateFailed() {
                                            // Refresh failed: an empty error, no retry.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        }
                                    });
                        } else if (response.code() == 400) {
                            // A 400 on the first attempt ends the session.
                            logout(context);
                        } else {
                            // Other first-attempt failures post an empty error.
                            BusProvider.getInstance().post(
                                    produceErrorEvent(new ErrorResponse("")));
                        }
                    }
                } catch (Exception e) {
                    // Anything thrown while handling the first reply becomes an empty error.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Guards the failure post.
                try {
                    // The throwable's class name and message, via toString().
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse(t.toString())));
                } catch (Exception e) {
                    // Fallback if the detailed post throws.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }
        };

        // First attempt with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .dxVisionDelete(predictionId)
                .enqueue(cb);
    }

    /**
     * Loads the signed-in clinic's details and posts a ClinicEvent; the request takes no
     * arguments.
     */
    public void getClinic(Context context) {
        // First-attempt callback; the retry declares its own cb under the same name.
        Callback<ClinicResponse> cb = new Callback<ClinicResponse>() {
            @Override
            public void onResponse(Call<ClinicResponse> call, Response<ClinicResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if ((response.body() != null) && (response.isSuccessful()) && (response.body()
                        .isSuccessful())) {
                    // The clinic is posted as a ClinicEvent.
                    BusProvider.getInstance().post(
                            produceClinicEvent(response.body()));
                } else {
                    // Only a 401 starts the refresh.
                    if (response.code() == 401) {
                        // The refresher is created inline for this single refresh.
                        new TokenUpdateCommunicator().getToken(context, new
                                TokenUpdateListener() {
                                    @Override
                                    public void onTokenReady(String token) {
                                        // Retry callback with the same success test.
                                        Callback<ClinicResponse> cb = new Callback<ClinicResponse>() {
                                            @Override
                                            public void onResponse(Call<ClinicResponse> call,
                                                                   Response<ClinicResponse> response) {
                                                // Retry success uses the same three checks.
                                                if ((response.body() != null) && (response
                                                        .isSuccessful()) && (response
                                                        .body().isSuccessful())) {
                                                    // Subscribers see the retried clinic as a
                                                    // ClinicEvent.
                                                    BusProvider.getInstance().post(
                                                            produceClinicEvent(response
                                                                    .body()));
                                                } else {
                                                    // A 401 after the refresh ends the attempt.
                                                    if (response.code() == 401) {
                                                        // The user gets the token_expired toast.
                                                        Toast.makeText(context, R.string
                                                                        .token_expired,
                                                                Toast.LENGTH_LONG).show();
                                                        // Subscribers get an empty error.
                                                        BusProvider.getInstance().post(
                                                                produceErrorEvent(new
                                                                        ErrorResponse("")));
                                                    } else if (response.code() == 400) {
                                                        // A 400 on the retry signs the user out.
                                                        logout(context);
                                                    } else {
                                                        // Other retry failures: the body's message or empty.
                                                        BusProvider.getInstance().post(
                                                                produceErrorEvent(new
                                                                        ErrorResponse(
                                                                        response.body() != null && response.body().getMessage() != null ? response.body()
                                                                                .getMessage() : "")));
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ClinicResponse> call,
                                                                  Throwable t) {
                                                // Network failure on the retry: the throwable's
                                                // message.
                                                BusProvider.getInstance().post(
                                                        produceErrorEvent(
                                                                new ErrorResponse(t.getMessage())));
                                            }
                                        };
                                        // Repeats the argument-free request with the fresh token.
                                        Helper.getInstance().createNetworkInterface(token)
                                                .getClinic()
                                                .enqueue(cb);
                                    }

                                    @Override
                                    public void onTokenUpdateFailed() {
                                        // Refresh failed: an empty error, no retry.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }
                                });
                    } else if (response.code() == 400) {
                        // A 400 on the first attempt ends the session.
                        logout(context);
                    } else {
                        // Other failing statuses: the body's message or empty.
                        BusProvider.getInstance().post(
                                produceErrorEvent(new ErrorResponse(
                                        response.body() != null && response.body().getMessage() != null ? response.body()
                                                .getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ClinicResponse> call, Throwable t) {
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(
                        produceErrorEvent(
                                new ErrorResponse(t.getMessage())));
            }
        };

        // First attempt with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .getClinic()
                .enqueue(cb);
    }


    /**
     * Saves the clinic's name, address, phone, description and coordinates, all as strings passed
     * through unchanged, and posts a ResponseEvent on success.
     */
    public void updateClinic(final Context context,
                             final String name,
                             final String address,
                             final String phone,
                             final String description,
                             final String latitude,
                             final String longitude){
        // Callback for the first attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                else{
                    // Only a 401 starts the refresh.
                    if(response.code() == 401) {
                        // A new TokenUpdateCommunicator for this single refresh.
                        TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                        // The listener either re-sends the details or posts an empty error.
                        communicator.getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Re-sends the same six captured values with the fresh token.
                                Helper.getInstance().createNetworkInterface(token)
                                        .updateClinic(name, address, phone, description, latitude, longitude)
                                        .enqueue(new Callback<ServerResponse>() {
                                            // Callback for the retried update only.
                                            @Override
                                            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                                // Retry success uses the same three checks.
                                                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                                                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                                else
                                                {
                                                    // A 401 after the refresh ends the attempt.
                                                    if(response.code() == 401){
                                                        // The user gets the token_expired toast.
                                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                        // Subscribers get an empty error.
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
                                                // Network failure on the retry: the throwable's
                                                // message.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                            }
                                        });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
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
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // First attempt with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .updateClinic(name, address, phone, description, latitude, longitude).enqueue(callback);
    }

    /**
     * Lists the clinic's staff and posts a UsersEvent. On both attempts the failed-reply handling
     * sits inside a try with an empty catch, so an exception there posts nothing.
     */
    public void getStaff(final Context context){
        // Callback for the first attempt.
        Callback<UsersResponse> callback = new Callback<UsersResponse>() {
            @Override
            public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                    BusProvider.getInstance().post(produceUsersEvent(response.body()));
                else{
                    // Wraps the whole failure handling, the refresh included.
                    try {
                        // Only a 401 starts the refresh.
                        if(response.code() == 401){
                            // A new TokenUpdateCommunicator for this single refresh.
                            TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                            // The listener either retries or posts a readable error.
                            communicator.getToken(context, new TokenUpdateListener() {
                                @Override
                                public void onTokenReady(String token) {
                                    // Repeats the argument-free request with the fresh token.
                                    Helper.getInstance().createNetworkInterface(token).getStaff().enqueue(new Callback<UsersResponse>() {
                                        @Override
                                        public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                                            // Retry success uses the same three checks.
                                            if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                                                BusProvider.getInstance().post(produceUsersEvent(response.body()));
                                            else
                                            {
                                                // Failed-reply handling for the retry, guarded the
                                                // same way.
                                                try {
                                                    // A 401 after the refresh ends the attempt.
                                                    if (response.code() == 401) {
                                                        // The user gets the token_expired toast.
                                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                        // Subscribers get an empty error.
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
                                            // Network failure on the retry: the throwable's
                                            // message.
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                        }
                                    });
                                }

                                @Override
                                public void onTokenUpdateFailed() {
                                    // The one place in this class where a failed refresh posts a
                                    // readable message instead of an empty one.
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
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // First attempt with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).getStaff().enqueue(callback);
    }

    /**
     * Creates a staff account from the User's email, name, surname, gender, phone and password
     * plus type, and posts a NewStaffEvent on success.
     */
    public void addStaff(final Context context, final User user, final String type){
        // Callback for the first attempt.
        Callback<NewStaffResponse> callback = new Callback<NewStaffResponse>(){
            @Override
            public void onResponse(Call<NewStaffResponse> call, Response<NewStaffResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                    BusProvider.getInstance().post(produceNewStaffEvent(response.body()));
                else{
                    // Only a 401 starts the refresh.
                    if(response.code() == 401) {
                        // A new TokenUpdateCommunicator for this single refresh.
                        TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                        // The listener either re-sends the account data or posts an empty error.
                        communicator.getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Type goes fourth, between surname and gender, in the same order
                                // as the first attempt.
                                Helper.getInstance().createNetworkInterface(token)
                                        .addStaff(user.getEmail(), user.getName(), user.getSurname(), type, user.getGender(), user.getPhone(), user.getPassword())
                                        .enqueue(new Callback<NewStaffResponse>() {
                                            // Callback for the retried creation only.
                                            @Override
                                            public void onResponse(Call<NewStaffResponse> call, Response<NewStaffResponse> response) {
                                                // Retry success uses the same three checks.
                                                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                                                    BusProvider.getInstance().post(produceNewStaffEvent(response.body()));
                                                else
                                                {
                                                    // A 401 after the refresh ends the attempt.
                                                    if(response.code() == 401){
                                                        // The user gets the token_expired toast.
                                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                        // Subscribers get an empty error.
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
                                                // Network failure on the retry: the throwable's
                                                // message.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                            }
                                        });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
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
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // First attempt with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .addStaff(user.getEmail(), user.getName(), user.getSurname(), type, user.getGender(), user.getPhone(), user.getPassword())
                .enqueue(callback);
    }

    /**
     * Updates a staff member from a User, whose id goes first and whose pivot supplies the staff
     * type, and posts a ResponseEvent on success.
     */
    public void updateStaff(final Context context,final User staff){
        // Callback for the first attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>(){
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                else{
                    // Only a 401 starts the refresh.
                    if(response.code() == 401)
                    {
                        // A new TokenUpdateCommunicator for this single refresh.
                        TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                        // The listener either re-sends the update or posts an empty error.
                        communicator.getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Re-reads every field, including staff.getPivot().getStaffType(),
                                // at retry time.
                                Helper.getInstance().createNetworkInterface(token)
                                        .updateStaff(staff.getUserId(), staff.getEmail(), staff.getName(), staff.getSurname(), staff.getPivot().getStaffType(), staff.getGender(), staff.getPhone(), staff.getPassword())
                                        .enqueue(new Callback<ServerResponse>() {
                                            // Callback for the retried update only.
                                            @Override
                                            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                                // Retry success uses the same three checks.
                                                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                                                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                                else
                                                {
                                                    // A 401 after the refresh ends the attempt.
                                                    if(response.code() == 401){
                                                        // The user gets the token_expired toast.
                                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                        // Subscribers get an empty error.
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
                                                // Network failure on the retry: the throwable's
                                                // message.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                            }
                                        });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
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
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // First attempt; the staff type comes from the User's pivot.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .updateStaff(staff.getUserId(), staff.getEmail(), staff.getName(), staff.getSurname(), staff.getPivot().getStaffType(), staff.getGender(), staff.getPhone(), staff.getPassword())
                .enqueue(callback);
    }

    /**
     * Removes the staff member with staffId and posts a ResponseEvent on success.
     */
    public void deleteStaff(final Context context, final String staffId){
        // Callback for the first attempt.
        Callback<ServerResponse> callback = new Callback<ServerResponse>(){
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Needs a body, 2xx and the body's success flag.
                if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                else{
                    // Only a 401 starts the refresh.
                    if(response.code() == 401) {
                        // A new TokenUpdateCommunicator for this single refresh.
                        TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                        // The listener either retries or posts an empty error.
                        communicator.getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // Repeats the delete for the same staffId with the fresh token.
                                Helper.getInstance().createNetworkInterface(token)
                                        .deleteStaff(staffId).enqueue(new Callback<ServerResponse>() {
                                    // Callback for the retried deletion only.
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // Retry success uses the same three checks.
                                        if(response.body() != null && response.isSuccessful() && response.body().isSuccessful())
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        else
                                        {
                                            // A 401 after the refresh ends the attempt.
                                            if(response.code() == 401){
                                                // The user gets the token_expired toast.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                // Subscribers get an empty error.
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
                                        // Network failure on the retry: the throwable's message.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {
                                // Refresh failed: an empty error, no retry.
                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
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
                // Network failure on the first attempt: the throwable's message.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // First attempt with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .deleteStaff(staffId).enqueue(callback);
    }

    /**
     * Ends the session: clears the global preferences, opens SignInActivity as the root of a new
     * task, finishes the current activity and shows session_expired. The cast to Activity comes
     * after startActivity, so with any other Context the sign-in screen still opens, but the
     * finish and the toast are skipped and the catch logs instead.
     */
    private void logout(Context context) {
        // Any exception in these steps is logged, not rethrown, so callers in the callbacks
        // continue normally.
        try {
            // clear() removes every entry of the global preferences, not only session values;
            // apply() writes the change to disk asynchronously.
            Helper.getInstance().getGlobalPrefsEditor(context).clear().apply();
            // Targets the sign-in screen with an explicit intent.
            Intent logout = new Intent(context, SignInActivity.class);
            // NEW_TASK with CLEAR_TASK removes the task's existing activities before
            // SignInActivity starts, so back cannot return to a signed-in screen; NEW_TASK also
            // allows starting from a non-activity context.
            logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Launches the sign-in screen before the current activity is finished.
            context.startActivity(logout);
            ((Activity) context).finish();

            // Shown after finish, using the same context, to tell the user why they were signed
            // out.
            Toast.makeText(context, context.getResources().getString(R.string.session_expired), Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {
            // A fixed message is logged; the exception itself is not.
            Log.e("Error", "Error logging out");
        }
    }

    /**
     * Wraps a LoginResponse for login, fbLogin, gpLogin, signUp and both continueWith methods; the
     * callbacks in this class call it directly before posting.
     */
    @Produce
    private LoginEvent produceLoginEvent(LoginResponse response){
        // A new event object per reply.
        return new LoginEvent(response);
    }

    /**
     * Wraps the timetable reply from getTimetable.
     */
    @Produce
    private TimetableEvent produceTimeTableEvent(TimetableResponse response){
        // A new event object per reply.
        return new TimetableEvent(response);
    }

    /**
     * Wraps the services list from getServices.
     */
    @Produce
    private ServicesEvent produceServicesEvent(ServicesResponse response){
        // A new event object per reply.
        return new ServicesEvent(response);
    }

    /**
     * Wraps a single patient from getPatient.
     */
    @Produce
    private UserEvent produceUserEvent(UserResponse response){
        // A new event object per reply.
        return new UserEvent(response);
    }

    /**
     * Wraps user lists from getPatients, searchPatients and getStaff, so one subscriber type
     * receives all three.
     */
    @Produce
    private UsersEvent produceUsersEvent(UsersResponse response){
        // A new event object per reply.
        return new UsersEvent(response);
    }

    /**
     * Wraps the clinic details from getClinic.
     */
    @Produce
    private ClinicEvent produceClinicEvent(ClinicResponse response){
        // A new event object per reply.
        return new ClinicEvent(response);
    }

    /**
     * Wraps the public clinic from retrieveClinicFromLocation.
     */
    @Produce
    private ClinicPublicEvent produceClinicPublicEvent(PublicClinic response){
        // A new event object per reply.
        return new ClinicPublicEvent(response);
    }

    /**
     * Wraps the clinic list from retrieveClinicsFromLocation.
     */
    @Produce
    private ClinicsEvent produceClinicsEvent(ClinicsResponse response){
        // A new event object per reply.
        return new ClinicsEvent(response);
    }

    /**
     * Wraps the reply from publicSignUp.
     */
    @Produce
    private SignUpEvent produceSignUpEvent(SignUpResponse response){
        // A new event object per reply.
        return new SignUpEvent(response);
    }

    /**
     * Wraps a generic ServerResponse; most update, add and delete methods here post through it.
     */
    @Produce
    private ResponseEvent produceResponseEvent(ServerResponse response){
        // A new event object per reply.
        return new ResponseEvent(response);
    }

    /**
     * Wraps the invoice list from getInvoices.
     */
    @Produce
    private InvoiceEvent produceInvoiceEvent(InvoicesResponse response){
        // A new event object per reply.
        return new InvoiceEvent(response);
    }

    /**
     * Wraps the slots from retrieveClinicTimeslots.
     */
    @Produce
    private TimeSlotsEvent produceTimeSlotsEvent(TimeSlotsResponse response){
        // A new event object per reply.
        return new TimeSlotsEvent(response);
    }

    /**
     * Wraps the reply from addStaff.
     */
    @Produce
    private NewStaffEvent produceNewStaffEvent(NewStaffResponse response){ return new NewStaffEvent(response); }

    /**
     * Wraps the booking history from getBookingHistory.
     */
    @Produce
    private BookingRequestsEvent produceBookingRequestEvent(BookingRequestsResponse response){ return new BookingRequestsEvent(response); }

    /**
     * Wraps the replies of addVisit and addTreatment, which share this event type.
     */
    @Produce
    private AddedVisitEvent produceAddedVisitEvent(VisitAddedResponse response){ return new AddedVisitEvent(response); }

    /**
     * Builds the same kind of event as produceResponseEvent.
     */
    @Produce
    private ResponseEvent produceVisitAddedEvent(ServerResponse response){ return new ResponseEvent(response); }

    /**
     * Wraps the price reply from retrieveCanadaService.
     */
    @Produce
    private ServicePriceEvent produceServicePriceEvent(ServicePriceResponse response){
        // A new event object per reply.
        return new ServicePriceEvent(response);
    }

    /**
     * Wraps every error this class posts; the ErrorResponse text ranges from server messages and
     * throwable text to an empty string.
     */
    @Produce
    private ErrorEvent produceErrorEvent(ErrorResponse response){
        // A new event object per error.
        return new ErrorEvent(response);
    }

    /**
     * Wraps the analyses from dxVision and uploadDxVisionXray.
     */
    @Produce
    private DxVisionEvent produceDxVisionEvent(DxVisionResponse response){
        // A new event object per reply.
        return new DxVisionEvent(response);
    }

    /**
     * Wraps the list from retrieveDxVisionPredictions.
     */
    @Produce
    private DxVisionPredictionsEvent produceDxVisionPredictionsEvent(DxVisionPredictionsResponse response){
        // A new event object per reply.
        return new DxVisionPredictionsEvent(response);
    }

    /**
     * Wraps the reply from addAppointment.
     */
    @Produce
    private AddedAppointmentEvent produceAddedAppointmentEvent(AppointmentAddedResponse response){
        // A new event object per reply.
        return new AddedAppointmentEvent(response);
    }

    /**
     * Wraps the Wit reply from askWit, whose body may be null.
     */
    @Produce
    private WitResponseEvent produceWitResponseEvent(WitResponse response){
        // A new event object per reply.
        return new WitResponseEvent(response);
    }

    /**
     * Turns epoch milliseconds into the "yyyy-MM-dd HH:mm" text that addAppointment sends for
     * start and end.
     */
    private String getDate(long timestamp) {
        // Locale.ENGLISH fixes the calendar's locale, but the time zone is still the device
        // default, so one timestamp prints different hours on devices set to different zones.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        // Places the calendar at the given instant before formatting.
        calendar.setTimeInMillis(timestamp);
        // HH is the 24-hour field, so 9 in the evening prints as 21; seconds are dropped, so a
        // time of 21:05:59 prints as 21:05.
        return DateFormat.format("yyyy-MM-dd HH:mm", calendar).toString();
    }
}
