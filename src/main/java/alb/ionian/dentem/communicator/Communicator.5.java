package alb.ionian.dentem.communicator;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.event.response.ErrorResponse;
import alb.ionian.dentem.event.response.InvoicesResponse;
import alb.ionian.dentem.event.response.ServerResponse;
import alb.ionian.dentem.event.response.UsersResponse;
import alb.ionian.dentem.interfaces.TokenUpdateListener;
import alb.ionian.dentem.utils.Helper;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends each API request with the stored token and reports the outcome only through the shared
 * bus: a response event on success and an error event otherwise. Every method except deletePatient
 * handles a 401 by fetching a new token and retrying once. No method returns a result to its
 * caller.
 */
public class Communicator {

    /**
     * Edits an invoice. All values, including the amounts and the invoice rows, travel as strings
     * exactly as given. Outcome: a response event on success, an error event on failure, or logout
     * on a 400.
     */
    public void editInvoice(final Context context, final String invoiceId, final String total, final String preventive,
            final String paid, final String invoice, final String invoiceRows) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                Log.e("Response", response.toString());
                // Success needs three things: a non-null body, a 2xx code and the body's own
                // success flag. A 2xx whose body reports failure falls into the else branch.
                // Because its code is neither 401 nor 400, it posts an error carrying the body's
                // message.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    // A 401 starts exactly one token refresh and one retry. The retry's callback
                    // treats a second 401 as final, so an expired session cannot loop.
                    if (response.code() == 401) {
                        // Each 401 creates its own TokenUpdateCommunicator, so several requests
                        // failing together each start a separate refresh.
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // the network interface takes the invoice before the paid amount
                                Helper.getInstance().createNetworkInterface(token).editInnvoice(invoiceId, total, preventive, invoice, paid, invoiceRows).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            // A 401 even with a fresh token ends the attempt. The
                                            // user sees the expired-token message, and subscribers
                                            // get an error with an empty message.
                                            if (response.code() == 401) {
                                                // Retrofit on Android delivers callbacks on the main
                                                // thread by default, so the Toast can be shown here
                                                // directly. The context must still be usable when
                                                // the response arrives, which can be long after the
                                                // call was made.
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                // A 400 on the retry is handled like a 400 on the
                                                // first attempt. The user is logged out and no error
                                                // event is posted.
                                                logout(context);
                                            } else {
                                                // Retrofit leaves body() null for non-2xx codes. A
                                                // server message therefore reaches the error event
                                                // only when a 2xx body reported failure. Every other
                                                // case sends an empty string.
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
                        // A 400 leads to logout only. Subscribers waiting on the bus get no event
                        // for this request.
                        logout(context);
                    } else {
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // The throwable's message goes into the error event as it is, and
                // Throwable.getMessage() may be null.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                Log.e("Error", t.getMessage());
            }
        };
        // The stored token is used for the first attempt. The argument order here, with invoice
        // ahead of paid, has to match the retry call so both attempts send the same fields.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).editInnvoice(invoiceId, total, preventive, invoice, paid, invoiceRows).enqueue(callback);
    }

    /**
     * Deletes one invoice by id. It uses the same success test, single retry after a 401 and error
     * mapping as editInvoice.
     */
    public void deleteInvoice(final Context context, final String invoiceId) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                Log.e("Response", response.toString());
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                // The retry uses the token handed to onTokenReady instead of
                                // reading the stored one again.
                                Helper.getInstance().createNetworkInterface(token).deleteInnvoice(invoiceId).enqueue(new Callback<ServerResponse>() {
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
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                Log.e("Error", t.getMessage());
            }
        };
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).deleteInnvoice(invoiceId).enqueue(callback);
    }

    /**
     * Loads the invoices of one patient. Every error path except a network failure posts an empty
     * message, whatever the server sent.
     */
    public void getInvoices(final Context context, final String patientId) {
        Callback<InvoicesResponse> callback = new Callback<InvoicesResponse>() {
            @Override
            public void onResponse(Call<InvoicesResponse> call, Response<InvoicesResponse> response) {
                // Invoices count as loaded on any 2xx with a body. Unlike the other requests, this
                // one does not check the body's own success flag.
                if (response.body() != null && response.isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                Helper.getInstance().createNetworkInterface(token).getInnvoices(patientId).enqueue(new Callback<InvoicesResponse>() {
                                    @Override
                                    public void onResponse(Call<InvoicesResponse> call, Response<InvoicesResponse> response) {
                                        if (response.body() != null && response.isSuccessful()) {
                                            BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                        } else {
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                logout(context);
                                            } else {
                                                // Invoice errors always carry an empty message, even
                                                // when a body is present.
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<InvoicesResponse> call, Throwable t) {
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
                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                    }
                }
            }

            @Override
            public void onFailure(Call<InvoicesResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).getInnvoices(patientId).enqueue(callback);
    }

    /**
     * Loads one page of patients. Offset and order pass through unchanged on both the first
     * attempt and the retry. Results are posted as a users event, not a generic response event.
     */
    public void getPatients(final Context context, final int offset, final String order) {
        Callback<UsersResponse> callback = new Callback<UsersResponse>() {
            @Override
            public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceUsersEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                Helper.getInstance().createNetworkInterface(token).getPatients(offset, order).enqueue(new Callback<UsersResponse>() {
                                    @Override
                                    public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceUsersEvent(response.body()));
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
                                    public void onFailure(Call<UsersResponse> call, Throwable t) {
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
            }

            @Override
            public void onFailure(Call<UsersResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).getPatients(offset, order).enqueue(callback);
    }

    /**
     * Searches patients by the query as given. Results arrive as a users event, with the same
     * retry and error handling as getPatients.
     */
    public void searchPatients(final Context context, final String query) {
        Callback<UsersResponse> callback = new Callback<UsersResponse>() {
            @Override
            public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceUsersEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                Helper.getInstance().createNetworkInterface(token).searchPatients(query).enqueue(new Callback<UsersResponse>() {
                                    @Override
                                    public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                            BusProvider.getInstance().post(produceUsersEvent(response.body()));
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
                                    public void onFailure(Call<UsersResponse> call, Throwable t) {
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
            }

            @Override
            public void onFailure(Call<UsersResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).searchPatients(query).enqueue(callback);
    }

    /**
     * Posts no event on success. On the first attempt only 401 and 400 are acted on, so other
     * error codes produce nothing. The retry does report them as error events. The context is
     * captured by the callbacks, so it must not be reassigned in this method.
     */
    public void deleteFcmToken(Context context, final String deviceId) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // A successful delete needs no follow-up and posts nothing.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {

                } else {
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                Helper.getInstance().createNetworkInterface(token).deleteFcmToken(deviceId).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {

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
                        // Codes other than 401 and 400 on the first attempt end here without any
                        // event.
                        logout(context);
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).deleteFcmToken(deviceId).enqueue(callback);
    }

    /**
     * On the first attempt, success posts a response event, and a network failure or any code
     * other than 401 and 400 is ignored. The retry posts nothing on success or network failure. It
     * reacts only to a second 401 or to a 400.
     */
    public void updateFcmToken(Context context, final String registrationId, final String deviceId) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                            @Override
                            public void onTokenReady(String token) {
                                Helper.getInstance().createNetworkInterface(token).updateFcmToken(registrationId, deviceId).enqueue(new Callback<ServerResponse>() {
                                    @Override
                                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                                        // This is the negation of the success test used elsewhere,
                                        // so only failures are handled.
                                        if (response.body() == null || !response.isSuccessful() || !response.body().isSuccessful()) {
                                            if (response.code() == 401) {
                                                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                            } else if (response.code() == 400) {
                                                logout(context);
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
                    }
                }
            }

            // Network failures on the first attempt produce no event and no log entry.
            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
            }
        };
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).updateFcmToken(registrationId, deviceId).enqueue(callback);
    }

    /**
     * Deletes a patient without a token refresh. A 401 goes straight to the expired-token message
     * and an empty error event.
     */
    public void deletePatient(final Context context, final String patientId) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        // A 401 here is final, so the first attempt gets the handling that other
                        // methods reserve for a failed retry.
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
        };
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).deletePatient(patientId).enqueue(callback);
    }

}
