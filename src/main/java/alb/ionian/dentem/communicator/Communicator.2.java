package alb.ionian.dentem.communicator;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.event.response.AppointmentAddedResponse;
import alb.ionian.dentem.event.response.ErrorResponse;
import alb.ionian.dentem.event.response.ServerResponse;
import alb.ionian.dentem.event.response.TimetableResponse;
import alb.ionian.dentem.interfaces.TokenUpdateListener;
import alb.ionian.dentem.models.agenda.Appointment;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;
import android.content.Context;
import android.widget.Toast;

import com.alamkanak.weekview.WeekViewEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 * Network calls that fetch the timetable, accept or decline appointments, add or edit appointments
 * and upload images. Each call is retried once after a token refresh when the server answers 401.
 */
public class Communicator {

    // ******************************************************** //
    //  TIME TABLE
    //  fetching whole timetable
    // ******************************************************** //

    public void getTimetable(final Context context, final String staffId) {
        // Fetches the timetable for staffId and posts the outcome on the bus. A 2xx posts the
        // timetable body, 401 refreshes the token and retries once, 400 logs out, and any other
        // code or a transport failure posts an ErrorResponse.
        Callback<TimetableResponse> callback = new Callback<TimetableResponse>() {
            @Override
            public void onResponse(Call<TimetableResponse> call, Response<TimetableResponse> response) {
                if (response.isSuccessful()) {
                    BusProvider.getInstance().post(produceTimeTableEvent(response.body()));

                } else if (response.code() == 401) {

                    // A 401 is treated as an expired token. A new token is fetched and the same
                    // request is sent once more with it. The request arguments are final
                    // parameters, so the retry sends exactly what the first call sent.
                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // A new network interface is built from the refreshed token instead of
                            // re-enqueuing the first call, whose interface was created with the
                            // stored token.
                            Helper.getInstance().createNetworkInterface(token).getTimeTable(staffId).enqueue(new Callback<TimetableResponse>() {
                                @Override
                                public void onResponse(Call<TimetableResponse> call, Response<TimetableResponse> response) {
                                    if (response.isSuccessful()) {
                                        BusProvider.getInstance().post(produceTimeTableEvent(response.body()));

                                    } else {
                                        // The retry is the last attempt. A second 401, sent with a
                                        // freshly fetched token, does not ask for another token.
                                        // It shows the expiry toast and posts an error with an
                                        // empty message, which stops the refresh cycle.
                                        if (response.code() == 401) {
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            logout(context);
                                        } else {
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
                                    }

                                }

                                @Override
                                public void onFailure(Call<TimetableResponse> call, Throwable t) {

                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {

                        }
                    });

                } else if (response.code() == 400) {
                    // A 400 leads to logout. This method posts no bus event in that case, so
                    // subscribers waiting on this request hear nothing from here.
                    logout(context);

                } else {
                    // Retrofit fills body() only for 2xx replies, and those were handled above.
                    // For every code that reaches here the message is therefore the empty
                    // fallback.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<TimetableResponse> call, Throwable t) {
                t.printStackTrace();
                // t.getMessage() can be null, for example for an exception built without a
                // message. The ErrorResponse may then carry null rather than the empty string used
                // in the other branches.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // The first attempt uses the token stored for this context. A refreshed token is requested
        // only after a 401.
        String authToken = Helper.getInstance().getToken(context);
        Call<TimetableResponse> call = Helper.getInstance().createNetworkInterface(authToken).getTimeTable(staffId);
        call.enqueue(callback);
    }


    // ******************************************************** //
    //  APPOINTMENTS
    //  accept / decline / add / reschedule
    // ******************************************************** //

    public void acceptAppointment(final Context context, final String timetableId) {
        // Accepts the appointment identified by timetableId. It follows the same status handling
        // as the timetable call: 2xx posts the ServerResponse, 401 refreshes and retries once, 400
        // logs out, other codes post an error.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    // Only the HTTP status is checked, not a success flag in the body. A 2xx is
                    // therefore posted as a normal response whatever the body says, and the body
                    // may be null.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {

                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            Helper.getInstance().createNetworkInterface(token).acceptAppointment(timetableId).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                    if (response.isSuccessful()) {
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else {
                                        if (response.code() == 401) {
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            logout(context);
                                        } else {
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {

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
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                t.printStackTrace();
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        String authToken = Helper.getInstance().getToken(context);
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(authToken).acceptAppointment(timetableId);
        call.enqueue(callback);
    }

    /**
     * Declines the appointment identified by timetableId, with the same outcomes as
     * acceptAppointment. Only the interface method differs.
     */
    public void declineAppointment(final Context context, final String timetableId) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    // As with accept, success rests on the HTTP status alone. The body is posted
                    // as it is, null included.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));

                } else if (response.code() == 401) {

                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            Helper.getInstance().createNetworkInterface(token).declineAppointment(timetableId).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                    if (response.isSuccessful()) {
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else {
                                        if (response.code() == 401) {
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            logout(context);
                                        } else {
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {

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
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                t.printStackTrace();
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        String authToken = Helper.getInstance().getToken(context);
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(authToken).declineAppointment(timetableId);
        call.enqueue(callback);
    }

    /**
     * Creates an appointment for currentStaffId and patientId from the Appointment's start, end
     * and description. sendBefore is passed through unchanged and may be null, since it is an
     * Integer. A body reporting success is posted as an AppointmentAddedResponse.
     */
    public void addAppointment(final Context context, final Appointment appointment, final String currentStaffId, final String patientId, final Integer sendBefore) {
        Callback<AppointmentAddedResponse> callback = new Callback<AppointmentAddedResponse>() {
            @Override
            public void onResponse(Call<AppointmentAddedResponse> call, Response<AppointmentAddedResponse> response) {
                // A reply counts as success only with a body, a 2xx status and the body's own
                // success flag. A 200 whose body reports failure is neither 401 nor 400. It falls
                // through to the last branch, which posts that body's message as the error.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceAddedAppointmentEvent(response.body()));
                } else if (response.code() == 401) {

                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Start and end are converted again from the same Appointment. The
                            // retry therefore sends the same values as the first request built at
                            // the bottom of this method.
                            Helper.getInstance().createNetworkInterface(token).addAppointment(currentStaffId, getDate(appointment.getStartDate().getTime()), getDate(appointment.getEndDate().getTime()), appointment.getDescription(), patientId, sendBefore).enqueue(new Callback<AppointmentAddedResponse>() {
                                @Override
                                public void onResponse(Call<AppointmentAddedResponse> call, Response<AppointmentAddedResponse> response) {
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        BusProvider.getInstance().post(produceAddedAppointmentEvent(response.body()));
                                    } else {
                                        if (response.code() == 401) {
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            logout(context);
                                        } else {
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<AppointmentAddedResponse> call, Throwable t) {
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
                    // Retrofit parses body() only for 2xx replies, so a 4xx or 5xx code arrives
                    // here with a null body and the error carries the fallback text. A server
                    // message reaches this line only from a 2xx body marked unsuccessful.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "Token Expired!")));
                }
            }

            @Override
            public void onFailure(Call<AppointmentAddedResponse> call, Throwable t) {
                // No stack trace is printed here, unlike the timetable and accept/decline failure
                // handlers; only the error event is posted.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        String authToken = Helper.getInstance().getToken(context);
        // Arguments go in the order staff, start, end, description, patient, sendBefore. The retry
        // above builds the same call and must keep this order.
        Call<AppointmentAddedResponse> call = Helper.getInstance().createNetworkInterface(authToken).addAppointment(currentStaffId, getDate(appointment.getStartDate().getTime()), getDate(appointment.getEndDate().getTime()), appointment.getDescription(), patientId, sendBefore);
        call.enqueue(callback);
    }

    /**
     * Updates the appointment whose id is taken from the WeekViewEvent. The times come from the
     * event and the description and patient come from the arguments. Success requires a body, a
     * 2xx and the body's success flag, as in addAppointment.
     */
    public void editAppointment(final Context context, final WeekViewEvent event, final String description, final String patientID, final Integer sendBefore) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // A 2xx with a body marked unsuccessful is not a success here. It ends in the last
                // branch and is posted as an error with the body's message.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {

                    TokenUpdateCommunicator communicator = new TokenUpdateCommunicator();
                    communicator.getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // Both times are re-derived from the event through
                            // Utils.getStandardTime, so the retry matches the first request.
                            Helper.getInstance().createNetworkInterface(token).editAppointment(event.getId(), Utils.getStandardTime(event.getStartTime()), Utils.getStandardTime(event.getEndTime()), description, patientID, sendBefore).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else {
                                        if (response.code() == 401) {
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            logout(context);
                                        } else {
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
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

                } else if (response.code() == 400) {
                    logout(context);

                } else {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        String authToken = Helper.getInstance().getToken(context);
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(authToken).editAppointment(event.getId(), Utils.getStandardTime(event.getStartTime()), Utils.getStandardTime(event.getEndTime()), description, patientID, sendBefore);
        call.enqueue(callback);
    }



    // ******************************************************** //
    //  IMAGES
    //  patient profile / clinic logo / clinic cover
    // ******************************************************** //

    public void addPatientProfileImage(final Context context, final String userId, final String base64, final String filename) {
        // Uploads a patient profile image as a base64 string with its filename for userId. It uses
        // the same three-part success test and single token retry as the appointment edits.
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
                            // The same base64 string, filename and userId are sent again with the
                            // new token, so the retry repeats the upload in full.
                            Helper.getInstance().createNetworkInterface(token).addPatientProfileImage(userId, base64, filename).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else {
                                        if (response.code() == 401) {
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            logout(context);
                                        } else {
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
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

                } else if (response.code() == 400) {
                    logout(context);

                } else {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        String authToken = Helper.getInstance().getToken(context);
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(authToken).addPatientProfileImage(userId, base64, filename);
        call.enqueue(callback);
    }

    /**
     * Replaces the clinic logo with the given base64 image. No user id is sent; the clinic is not
     * passed as an argument here.
     */
    public void changeClinicLogo(final Context context, final String base64, final String filename) {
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
                            Helper.getInstance().createNetworkInterface(token).changeClinicLogo(base64, filename).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                    // This retry handler checks the status codes in one flat chain
                                    // instead of a nested else, but the order of tests and their
                                    // outcomes are the same as in the other retry handlers.
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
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
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {

                        }
                    });

                } else if (response.code() == 400) {
                    logout(context);

                } else {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        String authToken = Helper.getInstance().getToken(context);
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(authToken).changeClinicLogo(base64, filename);
        call.enqueue(callback);
    }

    /**
     * Replaces the clinic cover image with the given base64 image. It follows the same success
     * test, single retry on 401 and logout on 400 as changeClinicLogo.
     */
    public void changeClinicCover(final Context context, final String base64, final String filename) {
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
                            // The retry repeats the upload with the refreshed token and the
                            // unchanged base64 and filename.
                            Helper.getInstance().createNetworkInterface(token).changeClinicCover(base64, filename).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else {
                                        if (response.code() == 401) {
                                            Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                        } else if (response.code() == 400) {
                                            logout(context);
                                        } else {
                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                        }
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

                } else if (response.code() == 400) {
                    logout(context);

                } else {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        String authToken = Helper.getInstance().getToken(context);
        Call<ServerResponse> call = Helper.getInstance().createNetworkInterface(authToken).changeClinicCover(base64, filename);
        call.enqueue(callback);
    }



}
