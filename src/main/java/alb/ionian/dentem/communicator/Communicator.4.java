package alb.ionian.dentem.communicator;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.event.response.ErrorResponse;
import alb.ionian.dentem.event.response.ServerResponse;
import alb.ionian.dentem.event.response.UserResponse;
import alb.ionian.dentem.interfaces.TokenUpdateListener;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Helper;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every method here follows one pattern. It sends a request with the stored token and posts a
 * single event on the bus with the result. If the server answers 401, it fetches a fresh token and
 * repeats the same request once. The class holds no fields, so a new instance per call behaves the
 * same as a shared one.
 */
public class Communicator {

    /**
     * Archives the visit with the given id through the archiveTreatment endpoint. Returns at once;
     * the outcome arrives later as a bus event.
     */
    public void archiveVisit(Context context, String visitID) {
        Callback callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // body() is checked for null first, so the following body().isSuccessful() cannot
                // throw. Success needs both an HTTP 2xx and the server's own success flag. A 200
                // whose flag is false goes to the error branches below.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // A 401 is the only status that triggers a token refresh. Every other failure
                    // is reported straight away without a retry.
                    if (response.code() == 401) {
                        // Refresh the token and retry the request once
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // The retry gets its own callback rather than reusing the outer
                                // one. Its 401 branch only reports, so a server that keeps
                                // answering 401 costs one refresh and one repeat, never a loop.
                                Helper.getInstance().createNetworkInterface(token).archiveTreatment(visitID).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A second 401 right after a fresh token is treated as
                                            // final. The user sees the token-expired toast, and
                                            // the bus gets an error with an empty message.
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else {
                                                // On 400 this method calls logout and posts nothing
                                                // on the bus. Subscribers get no response or error
                                                // event for this request.
                                                if (response.code() == 400) {
                                                    logout(context);
                                                } else {
                                                    // In Retrofit, body() is null for non-2xx statuses,
                                                    // because the payload then sits in errorBody(). So
                                                    // an HTTP error such as 500 yields an empty message.
                                                    // Only a 2xx reply whose flag is false can carry the
                                                    // server's message here.
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                                        // onFailure covers cases where no HTTP response was
                                        // received, such as network or I/O errors.
                                        // Throwable.getMessage() can be null, and that null is
                                        // passed to ErrorResponse unchanged.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {

                            }
                        });
                    } else {
                        // The same 400 rule as the retry path: logout, and no bus event from this
                        // method.
                        if (response.code() == 400) {
                            logout(context);
                        } else {
                            // Same message fallback as on the retry path; non-2xx replies end up
                            // with an empty message.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // The first attempt uses the token already stored for this context. enqueue runs the call
        // asynchronously. The context stays referenced by the callbacks until the last response or
        // retry completes.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).archiveTreatment(visitID).enqueue(callback);
    }

    /**
     * Removes the treatment with the given id, using the shared flow: one refresh-and-retry on
     * 401, logout on 400, otherwise one bus event.
     */
    public void removeTreatment(Context context, String treatmentId) {
        Callback callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // The retry uses the token handed to onTokenReady, not the stored
                                // one read for the first attempt.
                                Helper.getInstance().createNetworkInterface(token).removeTreatment(treatmentId).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // No further refresh on a repeated 401; the toast and
                                            // an empty error end the flow.
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else {
                                                if (response.code() == 400) {
                                                    logout(context);
                                                } else {
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }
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
                    } else {
                        if (response.code() == 400) {
                            logout(context);
                        } else {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token; the result is delivered only through the bus.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).removeTreatment(treatmentId).enqueue(callback);
    }

    /**
     * Confirms the treatment with the given id. The flow and event rules are identical to
     * removeTreatment; only the endpoint differs.
     */
    public void confirmTreatment(Context context, String treatmentId) {
        Callback callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // The same treatmentId captured from the method argument is sent
                                // again on the retry.
                                Helper.getInstance().createNetworkInterface(token).confirmTreatment(treatmentId).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // The retry's 401 is final and does not start another
                                            // token refresh.
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else {
                                                if (response.code() == 400) {
                                                    logout(context);
                                                } else {
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }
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
                    } else {
                        if (response.code() == 400) {
                            logout(context);
                        } else {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // First attempt with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).confirmTreatment(treatmentId).enqueue(callback);
    }

    /**
     * Loads one patient. A success posts a user event built from the UserResponse, not the generic
     * response event the other methods post. Errors still go out as error events.
     */
    public void getPatient(Context context, String patientId) {
        Callback callback = new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                // The success condition is the same triple check as the ServerResponse methods,
                // applied to UserResponse.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceUserEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                Helper.getInstance().createNetworkInterface(token).getPatient(patientId).enqueue(new Callback<UserResponse>() {
                                    @Override
                                    public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            // Subscribers to the user event receive the result of
                                            // either the first attempt or the retry. At most one
                                            // of them posts.
                                            BusProvider.getInstance().post(produceUserEvent(response.body()));
                                        } else {
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else {
                                                if (response.code() == 400) {
                                                    logout(context);
                                                } else {
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<UserResponse> call, Throwable t) {
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                    }
                                });
                            }

                            @Override
                            public void onTokenUpdateFailed() {

                            }
                        });
                    } else {
                        if (response.code() == 400) {
                            logout(context);
                        } else {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };

        // The callback is built before the call is made, and the first attempt uses the stored
        // token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).getPatient(patientId).enqueue(callback);
    }

    /**
     * Creates a patient from the fields of the given User. The patient's id is not sent, unlike
     * updatePatient.
     */
    public void addPatient(Context context, User patient) {
        Callback callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // The getters are read again when the retry runs. If the patient
                                // object is changed between the first attempt and the refresh, the
                                // retry sends the changed values.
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
                                            @Override
                                            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                                // The server's success flag is checked on the retry
                                                // too. A 2xx with a false flag becomes an error
                                                // event carrying the server's message.
                                                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                                } else {
                                                    if (response.code() == 401) {
                                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                                    } else {
                                                        if (response.code() == 400) {
                                                            logout(context);
                                                        } else {
                                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                        }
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
                    } else {
                        if (response.code() == 400) {
                            logout(context);
                        } else {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // Argument order must match the addPatient endpoint's parameter order. The retry above
        // repeats the same order, so any change has to be made in both places.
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
     * Updates an existing patient. It sends the same fields as addPatient plus getUserId() first,
     * which selects the record.
     */
    public void updatePatient(Context context, User patient) {
        Callback callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // As in addPatient, the fields are read from the patient object at
                                // retry time, not copied when the method was called.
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
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 after a fresh token ends with the toast and an
                                            // empty error event.
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else {
                                                if (response.code() == 400) {
                                                    logout(context);
                                                } else {
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }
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
                    } else {
                        if (response.code() == 400) {
                            logout(context);
                        } else {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // getUserId() leads the argument list. The retry above uses the same order and must be
        // kept in step with this call.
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
     * Sends an invoice for the given user. All amounts and rows are passed as strings exactly as
     * received; nothing is parsed or checked here.
     */
    public void addInvoice(Context context, String userId, String total, String preventive, String invoice, String paid, String invoiceRows) {
        Callback callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Every response is logged before branching, including 401s that lead to a retry.
                Log.e("Response", response.toString());
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // The retry sends the same six captured arguments as the first
                                // attempt, through the endpoint named addInnvoice.
                                Helper.getInstance().createNetworkInterface(token).addInnvoice(userId, total, preventive, invoice, paid, invoiceRows).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A repeated 401 is final here as in the other
                                            // methods.
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();

                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else {
                                                if (response.code() == 400) {
                                                    logout(context);
                                                } else {
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                                }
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
                    } else {
                        if (response.code() == 400) {
                            logout(context);
                        } else {
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // The error event is posted before the log line.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                Log.e("Error", t.getMessage());
            }
        };
        // First attempt with the stored token.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).addInnvoice(userId, total, preventive, invoice, paid, invoiceRows).enqueue(callback);
    }

}
