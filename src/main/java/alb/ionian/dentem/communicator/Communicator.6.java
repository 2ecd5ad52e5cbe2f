package alb.ionian.dentem.communicator;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.event.response.ErrorResponse;
import alb.ionian.dentem.event.response.ServerResponse;
import alb.ionian.dentem.event.response.VisitAddedResponse;
import alb.ionian.dentem.interfaces.NetworkInterface;
import alb.ionian.dentem.interfaces.TokenUpdateListener;
import alb.ionian.dentem.models.v2.Visit;
import alb.ionian.dentem.utils.Helper;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the clinic's visit, treatment and anamnesis requests. Every method enqueues its call and
 * returns at once. Results reach callers only as events posted on BusProvider, never as return
 * values, so subscribers must be registered before the call completes.
 */
public class Communicator {

    //Add new visit
    public void addVisit(final Context context, final Visit visit, final String type,
                         final ArrayList<Integer> clickedTeeth, final String treatmentAreas) {
        // Handles the first attempt. A 401 leads to one token refresh and one retry. Any other
        // failure is reported or acted on without retrying.
        Callback<VisitAddedResponse> callback = new Callback<VisitAddedResponse>() {
            @Override
            public void onResponse(Call<VisitAddedResponse> call, Response<VisitAddedResponse> response) {
                Log.e("VisitResponse", ""+ " "+response);
                // Success needs all three checks: a body, an HTTP 2xx code and the body's own
                // success flag. body() is tested first so the later call on the body cannot throw.
                // A 2xx reply whose flag is false skips the 401 and 400 branches and is posted as
                // an error carrying the server's message.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceAddedVisitEvent(response.body()));
                } else {
                    // Only a 401 starts a token refresh. The retry is built inside onTokenReady,
                    // so it is sent only after a new token has arrived.
                    if(response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // The retry needs an interface built from the fresh token. Reusing
                                // the one created at the end of this method would resend the
                                // rejected token.
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // The visit and clickedTeeth are read again here rather than at
                                // the first call, so changes the caller makes to them in the
                                // meantime are what the retry sends. Keep these arguments in step
                                // with the first call below, including serviceId passed twice.
                                ni.addVisit(visit.getUserId(), visit.getDate(), visit.getVisitDiagnose(), visit.getTreatment(), visit.getServiceId(), visit.getServiceId(),
                                        visit.getPrice(), visit.getCurrency(), visit.getDoctorId(), type, clickedTeeth.toArray(new Integer[clickedTeeth.size()]),
                                        treatmentAreas).enqueue(new Callback<VisitAddedResponse>() {
                                    @Override
                                    public void onResponse(Call<VisitAddedResponse> call, Response<VisitAddedResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceAddedVisitEvent(response.body()));
                                        } else {
                                            // A second 401 does not refresh again, which limits
                                            // each action to one retry. The user sees the expiry
                                            // toast, and subscribers get an error with an empty
                                            // message.
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
                                                // A 400 calls logout instead of posting an error
                                                // event. This holds for both the first attempt and
                                                // the retry.
                                                logout(context);
                                            } else {
                                                // Retrofit leaves body() null for non-2xx replies,
                                                // so the message is normally empty here. It carries
                                                // the server's text only for a 2xx reply flagged as
                                                // unsuccessful.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<VisitAddedResponse> call, Throwable t) {
                                        // onFailure covers calls that produced no usable HTTP
                                        // response, such as no connection, a timeout or an
                                        // unreadable body. t.getMessage() may be null, so the
                                        // ErrorResponse can hold null rather than an empty string.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {

                            }
                        });
                    } else if(response.code() == 400) {
                        logout(context);
                    } else {
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<VisitAddedResponse> call, Throwable t) {
                // Failures without an HTTP response are reported at once and never go through the
                // token refresh.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // The first attempt uses the token Helper returns for this context. A new interface is
        // built for every request.
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        // toArray with an array of exactly size() elements fills that array. An empty list sends
        // an empty array, and a null list throws here before anything is enqueued.
        ni.addVisit(visit.getUserId(), visit.getDate(), visit.getVisitDiagnose(), visit.getTreatment(), visit.getServiceId(), visit.getServiceId(),
                visit.getPrice(), visit.getCurrency(), visit.getDoctorId(), type, clickedTeeth.toArray(new Integer[clickedTeeth.size()]), treatmentAreas).enqueue(callback);
    }

    //Add new treatment
    public void addTreatment(final Context context, final Visit visit, final ArrayList<Integer> clickedTeeth) {
        // Same flow as addVisit: one refresh and retry on 401, logout on 400, and an error event
        // otherwise.
        Callback<VisitAddedResponse> callback = new Callback<VisitAddedResponse>() {
            @Override
            public void onResponse(Call<VisitAddedResponse> call, Response<VisitAddedResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceAddedVisitEvent(response.body()));
                } else {
                    if(response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // Builds the same arguments as the first attempt below, so keep
                                // both calls in step when changing either. The user id is appended
                                // to the request path, so a null id would appear in it as the text
                                // "null".
                                ni.addTreatment("clinic/treatment/add/" + visit.getUserId(), visit.getDate(), visit.getDate() + " " + visit.getStartTime(), visit.getDate() + " " + visit.getEndTime(),
                                        visit.getServiceId(), visit.getPrice(), visit.getCurrency(), visit.getDoctorId(), visit.getServiceId(), clickedTeeth.size()>0 ? clickedTeeth.get(0)+"" : "[]",
                                        visit.getServiceId()).enqueue(new Callback<VisitAddedResponse>() {
                                    @Override
                                    public void onResponse(Call<VisitAddedResponse> call, Response<VisitAddedResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceAddedVisitEvent(response.body()));
                                        } else {
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
                                                logout(context);
                                            } else {
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<VisitAddedResponse> call, Throwable t) {
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {

                            }
                        });
                    } else if(response.code() == 400) {
                        logout(context);
                    } else {
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<VisitAddedResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        // Start and end are sent as the date and time joined by one space; for example, date "D"
        // with start time "T" gives "D T". Only the first selected tooth is sent: [11, 12] sends
        // "11", and an empty list sends the literal "[]". serviceId fills three of the parameters.
        ni.addTreatment("clinic/treatment/add/" + visit.getUserId(), visit.getDate(), visit.getDate() + " " + visit.getStartTime(), visit.getDate() + " " + visit.getEndTime(),
                visit.getServiceId(), visit.getPrice(), visit.getCurrency(), visit.getDoctorId(), visit.getServiceId(), clickedTeeth.size()>0 ? clickedTeeth.get(0)+"" : "[]",
                visit.getServiceId()).enqueue(callback);
    }

    //Update visit
    public void updateVisit(final Context context, final Visit visit, final ArrayList<Integer> clickedTeeth,
                            final String treatmentAreas) {
        // Same flow as addVisit, but on success it posts produceResponseEvent with a
        // ServerResponse instead of a visit-added event.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if(response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // Must match the call at the end of this method argument for
                                // argument so the retry sends the same update. Visit fields are
                                // read again at retry time.
                                ni.updateVisit(visit.getVisitId(), visit.getType(), visit.getServiceTypeId(), visit.getServiceId(),
                                        visit.getPrice(), visit.getDate(), visit.getVisitDiagnose(), visit.getTreatment(),
                                        visit.getCurrency(), clickedTeeth.toArray(new Integer[clickedTeeth.size()]), treatmentAreas).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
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
                    } else  if(response.code() == 400) {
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
        };
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        // clickedTeeth is converted as in addVisit, so an empty list sends an empty array.
        ni.updateVisit(visit.getVisitId(), visit.getType(), visit.getServiceTypeId(), visit.getServiceId(),
                visit.getPrice(), visit.getDate(), visit.getVisitDiagnose(), visit.getTreatment(),
                visit.getCurrency(), clickedTeeth.toArray(new Integer[clickedTeeth.size()]), treatmentAreas).enqueue(callback);
    }


    //Update treatment
    public void updateTreatment(final Context context, final Visit visit, final String clickedTeeth) {
        // Same refresh and retry flow. Here clickedTeeth is already a string and is sent unchanged
        // in both attempts.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if(response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // Mirrors the call at the end of this method, so keep both
                                // argument lists identical.
                                ni.updateTreatment(visit.getVisitId(), visit.getServiceId(), visit.getDoctorId(), visit.getPrice(), visit.getDate(), visit.getDate() + " " + visit.getStartTime(),
                                        visit.getDate() + " " + visit.getEndTime(), visit.getCurrency(), visit.getServiceId(), clickedTeeth).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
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
                    } else if(response.code() == 400) {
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
        };
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        Log.e("Visit", " " + visit.getDate() + " " + visit.getStartTime());
        Log.e("Visit", " " + visit.getDate() + " " + visit.getEndTime());
        // Start and end are the date and time joined by one space, as in addTreatment. serviceId
        // fills two parameters.
        ni.updateTreatment(visit.getVisitId(), visit.getServiceId(), visit.getDoctorId(), visit.getPrice(), visit.getDate(), visit.getDate() + " " + visit.getStartTime(),
                visit.getDate() + " " + visit.getEndTime(), visit.getCurrency(), visit.getServiceId(), clickedTeeth).enqueue(callback);
    }

    //Add new anamnesis
    public void addAnamnesis(final Context context, final String userId, final String description, final String questionName, final String status) {
        // Same refresh and retry flow, posting a ServerResponse event on success.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if(response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // description goes before userId, the reverse of this method's
                                // parameter order. Keep that order when editing either call.
                                ni.addAnamnesis(description, userId, questionName, status).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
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
                    } else if(response.code() == 400) {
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
        };
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        // Same argument order as the retry above: description first, then userId.
        ni.addAnamnesis(description, userId, questionName, status).enqueue(callback);
    }

    //Update anamnesis
    public void updateAnamnesis(final Context context, final String id, final String description, final String questionName, final String status) {
        // Same refresh and retry flow as addAnamnesis.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if(response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // description goes before id, unlike this method's parameters. The
                                // call at the end of the method uses the same order.
                                ni.updateAnamnesis(description, id, questionName, status).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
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
                    } else if(response.code() == 400) {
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
        };
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        ni.updateAnamnesis(description, id, questionName, status).enqueue(callback);
    }

    //Delete anamnesis
    public void deleteAnamnesis(final Context context, final String anamnesisId, final String disease) {
        // Same refresh and retry flow as the other anamnesis methods.
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if(response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                NetworkInterface ni = Helper.getInstance().createNetworkInterface(token);
                                // disease goes before anamnesisId, the reverse of this method's
                                // parameter order. The first attempt below uses the same order.
                                ni.deleteAnamnesis(disease, anamnesisId).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if(response.code() == 400) {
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
                    } else if(response.code() == 400) {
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
        };
        NetworkInterface ni = Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context));
        ni.deleteAnamnesis(disease, anamnesisId).enqueue(callback);
    }
}
