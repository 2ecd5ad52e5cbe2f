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

public class Communicator {

    public void askWit(String request, String accessToken) {
        Call<WitResponse> call = Helper.getInstance().createNetworkInterface(null)
                .askWit("https://api.wit.ai/message?q=" + request + "&access_token=" + accessToken);
        call.enqueue(new Callback<WitResponse>() {
            @Override
            public void onResponse(Call<WitResponse> call, Response<WitResponse> response) {
                BusProvider.getInstance().post(produceWitResponseEvent(response.body()));
            }

            @Override
            public void onFailure(Call<WitResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(" " + t.getMessage())));
            }
        });
    }

    public void login(String email, String password) {
        Call<LoginResponse> call = Helper.getInstance().createNetworkInterface(null).login(
                email, Utils.md5(password));
        try {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                        String exp = response.body().getClinic().getExpiryDate();
                        //yyyy-MM-dd hh:mm:ss
                        Log.e("Expiry", exp);
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd hh:mm:ss");
                        Date expire = new Date();
                        try {
                            expire = dateFormat.parse(exp);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (new Date().compareTo(expire) < 0) {
                            BusProvider.getInstance().post(produceLoginEvent(response.body()));
                        } else {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("Clinic has expired")));
                        }
                    } else
                        try {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body().getMessage() != null ? response.body().getMessage() : "")));
                        } catch (Exception e) {
                        }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
            Log.e("login", e.getMessage());
        }
    }

    public void fbLogin(String fbId, String email) {
        Call<LoginResponse> call = Helper.getInstance().createNetworkInterface(null).fbLogin(fbId, email);
        try {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                        String exp = response.body().getClinic().getExpiryDate();
                        Log.e("Expiry", exp);
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd hh:mm:ss");
                        Date expire = new Date();
                        try {
                            expire = dateFormat.parse(exp);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (new Date().compareTo(expire) < 0) {
                            BusProvider.getInstance().post(produceLoginEvent(response.body()));
                        } else {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("Clinic has expired")));
                        }
                    } else {
                        try {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body().getMessage() != null ? response.body().getMessage() : "")));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
            Log.e("fbLogin", e.getMessage());
        }
    }

    public void gpLogin(String googlePlus, String email) {
        Call<LoginResponse> call = Helper.getInstance().createNetworkInterface(null).gpLogin(googlePlus, email);
        try {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                        String exp = response.body().getClinic().getExpiryDate();
                        Log.e("Expiry", exp);
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd hh:mm:ss");
                        Date expire = new Date();
                        try {
                            expire = dateFormat.parse(exp);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (new Date().compareTo(expire) < 0) {
                            BusProvider.getInstance().post(produceLoginEvent(response.body()));
                        } else {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("Clinic has expired")));
                        }
                    } else {
                        try {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body().getMessage() != null ? response.body().getMessage() : "")));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
            Log.e("gpLogin", e.getMessage());
        }
    }

    public void publicSignUp(String name, String surname, String email, String mobile, String gender, String facebookId, String facebookPhoto) {
        Call<SignUpResponse> call = Helper.getInstance().createNetworkInterface(null).
                publicSignUp(name, surname, email, mobile, gender, facebookId, facebookPhoto);
        try {
            call.enqueue(new Callback<SignUpResponse>() {
                @Override
                public void onResponse(Call<SignUpResponse> call, Response<SignUpResponse> response) {
                    if (response.body() != null && response.isSuccessful()) {
                        BusProvider.getInstance().post(produceSignUpEvent(response.body()));
                    } else {
                        try {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<SignUpResponse> call, Throwable t) {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
        }
    }

    public void signUp(String id, String title, String name, String surname, String mobile, String email, String tel, String gender, String deviceType, String password, String facebookId, String googlePlusId) {
        Call<LoginResponse> call = Helper.getInstance().createNetworkInterface(null)
                .signUp(id, title, name, surname, mobile, email, tel, gender, deviceType, Utils.md5(password), facebookId, googlePlusId);
        try {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if (response.body() != null && response.isSuccessful()) {
                        BusProvider.getInstance().post(produceLoginEvent(response.body()));
                    } else {
                        try {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("" + response.toString())));
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
            Log.e("signUp", e.getMessage());
        }
    }

    public void continueWithFacebook(User user) {
        Call<LoginResponse> call = Helper.getInstance().createNetworkInterface(null)
                .continueWithFacebook(user.getName() + " " + user.getSurname(), user.getFacebookPhoto(), user.getName(), user.getSurname(), user.getGender(), user.getFacebookId(), user.getEmail());
        try {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                        BusProvider.getInstance().post(produceLoginEvent(response.body()));
                    } else {
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
            Log.e("continueWithFacebook", e.getMessage());
        }
    }

    public void continueWithGooglePlus(User user) {
        Call<LoginResponse> call = Helper.getInstance().createNetworkInterface(null)
                .continueWithGoogle(user.getName() + " " + user.getSurname(), user.getGooglePhoto(), user.getName(), user.getSurname(), user.getGender(), user.getGoogleId(), user.getEmail());
        try {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                        BusProvider.getInstance().post(produceLoginEvent(response.body()));
                    } else {
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
            Log.e("continueWithGooglePlus", e.getMessage());
        }
    }

    public void forgotPassword(String email) {
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(null).forgotPassword(email);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else
                    try {
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body().getMessage() != null ? response.body().getMessage() : "")));
                    } catch (Exception e) {
                    }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        });
    }

    public void getBookingHistory(final Context context) {
        Callback<BookingRequestsResponse> callback = new Callback<BookingRequestsResponse>() {
            @Override
            public void onResponse(Call<BookingRequestsResponse> call, Response<BookingRequestsResponse> response) {
                if (response.isSuccessful()) {
                    BusProvider.getInstance().post(produceBookingRequestEvent(response.body()));
                } else if (response.code() == 401) {
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            Helper.getInstance().createNetworkInterface(token)
                                    .getBookingHistory()
                                    .enqueue(new Callback<BookingRequestsResponse>() {
                                        @Override
                                        public void onResponse(Call<BookingRequestsResponse> call, Response<BookingRequestsResponse> response) {
                                            if (response.isSuccessful()) {
                                                BusProvider.getInstance().post(produceBookingRequestEvent(response.body()));
                                            } else if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                logout(context);
                                            } else {
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<BookingRequestsResponse> call, Throwable t) {

                                        }
                                    });
                        }

                        @Override
                        public void onTokenUpdateFailed() {

                        }
                    });
                } else if (response.code() == 400) {
                    logout(context);
                } else {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<BookingRequestsResponse> call, Throwable t) {
                t.printStackTrace();
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .getBookingHistory()
                .enqueue(callback);
    }

    public void book(final Context context, final String staffId, final String startTime, final String endTime, final String description) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            Helper.getInstance().createNetworkInterface(token)
                                    .book(staffId, startTime, endTime, description)
                                    .enqueue(new Callback<ServerResponse>() {
                                        @Override
                                        public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                            if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                                BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                            } else if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                logout(context);
                                            } else
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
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
                } else if (response.code() == 400) {
                    logout(context);
                } else {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "Token Expired!")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .book(staffId, startTime, endTime, description)
                .enqueue(callback);
    }

    public void retrieveClinicsFromLocation(double fromLat, double fromLong, double toLat, double toLong) {
        Call<ClinicsResponse> call = Helper.getInstance().createNetworkInterface(null).
                retrieveClinicsFromLocation(fromLat, fromLong, toLat, toLong);
        try {
            call.enqueue(new Callback<ClinicsResponse>() {
                @Override
                public void onResponse(Call<ClinicsResponse> call, Response<ClinicsResponse> response) {

                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                        BusProvider.getInstance().post(produceClinicsEvent(response.body()));
                    } else {
                        try {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<ClinicsResponse> call, Throwable t) {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                    Log.e("Response", " " + t.getMessage());
                }
            });
        } catch (Exception e) {
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
        }
    }

    public void retrieveClinicFromLocation(String filter) {
        Call<PublicClinic> call = Helper.getInstance().createNetworkInterface(null).retrieveClinicFromLocation(filter);
        try {
            call.enqueue(new Callback<PublicClinic>() {
                @Override
                public void onResponse(Call<PublicClinic> call, Response<PublicClinic> response) {

                    if (response.body() != null && response.isSuccessful() && response.body().getStatusCode() == 200) {
                        BusProvider.getInstance().post(produceClinicPublicEvent(response.body()));
                    } else {
                        try {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<PublicClinic> call, Throwable t) {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
        }
    }

    public void retrieveClinicTimeslots(String slotId, String date, String surgeryName) {
        Call<TimeSlotsResponse> call = Helper.getInstance().createNetworkInterface(null).
                getTimeslots(slotId, date, surgeryName);
        try {
            call.enqueue(new Callback<TimeSlotsResponse>() {
                @Override
                public void onResponse(Call<TimeSlotsResponse> call, Response<TimeSlotsResponse> response) {

                    if (response.body() != null && response.isSuccessful()) {
                        BusProvider.getInstance().post(produceTimeSlotsEvent(response.body()));
                    } else {
                        try {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<TimeSlotsResponse> call, Throwable t) {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                }
            });
        } catch (Exception e) {
            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
        }
    }

}
