package alb.ionian.dentem.communicator;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.event.response.ErrorResponse;
import alb.ionian.dentem.event.response.ServerResponse;
import alb.ionian.dentem.event.response.ServicePriceResponse;
import alb.ionian.dentem.event.response.ServicesResponse;
import alb.ionian.dentem.interfaces.TokenUpdateListener;
import alb.ionian.dentem.models.ServiceItem;
import alb.ionian.dentem.utils.Helper;
import android.content.Context;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends each clinic request asynchronously with the stored token. The outcome reaches callers only
 * through events posted on BusProvider's bus, never through a return value. Every method follows
 * one pattern: a 401 triggers a token refresh and a single retry, a 400 logs the user out, and any
 * other outcome becomes an error event.
 */
public class Communicator {



    /**
     * Sends clinic hours as a ready-made JSON string. Success posts the response event, and every
     * failure path except logout posts an error event.
     */
    public void changeClinicHours(final Context context, final String json) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                // Success needs three things: a non-null body, an HTTP 2xx code and the body's own
                // isSuccessful flag. The null check must come first, because the last test reads
                // from the body. A 2xx reply whose flag is false is neither 401 nor 400, so it
                // falls to the final else and is reported as an error carrying the server's
                // message.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    // An expired token is refreshed before anything is reported, so subscribers
                    // receive no event until the refresh and the retry have finished.
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // The retry is built with the token handed to onTokenReady, not the
                            // one read from Helper, so it goes out with the refreshed credentials.
                            // Its callback never refreshes again, which limits each request to one
                            // retry.
                            Helper.getInstance().createNetworkInterface(token).changeClinicHours(json, "mobile").enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call,
                                                       Response<ServerResponse> response) {
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        // A 401 on the retry means the refreshed token was
                                        // rejected too. The user sees a toast and subscribers get
                                        // an error with an empty message. Retrofit on Android runs
                                        // callbacks on the main thread, which Toast needs.
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        logout(context);
                                    } else {
                                        // Same rule as the first attempt: text comes from the body
                                        // only when a 2xx reply had its success flag false,
                                        // otherwise the message is empty.
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServerResponse> call, Throwable t) {
                                    // Network or conversion failures of the retry skip the refresh
                                    // logic and post an error straight away.
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {

                        }
                    });
                }else if (response.code() == 400) {
                    // A 400 is handled as a session problem in both the first attempt and the
                    // retry. Logout runs and no event is posted for this request.
                    logout(context);
                } else {
                    // Retrofit leaves body() null for non-2xx replies. For a 500, for example, the
                    // message is therefore always the empty string, and only a 2xx reply with a
                    // false success flag can supply server text here.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // The error text comes from the Throwable and may be null, since getMessage is not
                // required to return text.
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        // The first attempt reads the stored token at call time, and "mobile" is passed unchanged
        // as the second argument to changeClinicHours.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).changeClinicHours(json, "mobile").enqueue(callback);
    }

    /**
     * Sends the old and new password in one request. The retry after a token refresh sends the
     * same pair.
     */
    public void changePassword(final Context context, final String oldPassword, final String newPassword) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            Helper.getInstance().createNetworkInterface(token).changePassword(oldPassword, newPassword).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call,
                                                       Response<ServerResponse> response) {
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        logout(context);
                                    } else {
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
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
                }else if (response.code() == 400) {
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
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).changePassword(oldPassword, newPassword).enqueue(callback);
    }

    /**
     * Deletes the appointment with this id. The retry after a token refresh sends the same id.
     */
    public void deleteAppointment(final Context context, final long appointmentId) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    // The whole body is wrapped in the response event, so subscribers see the
                    // server's reply as sent.
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            Helper.getInstance().createNetworkInterface(token).deleteAppointment(appointmentId).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call,
                                                       Response<ServerResponse> response) {
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        logout(context);
                                    } else {
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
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
                }else if (response.code() == 400) {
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
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).deleteAppointment(appointmentId).enqueue(callback);
    }

    /**
     * Fetches the clinic's services. Success posts a services event built from the whole body
     * rather than a plain response event.
     */
    public void getServices(final Context context) {
        Callback<ServicesResponse> callback = new Callback<ServicesResponse>() {
            @Override
            public void onResponse(Call<ServicesResponse> call,
                                   Response<ServicesResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceServicesEvent(response.body()));
                } else if (response.code() == 401) {
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            Helper.getInstance().createNetworkInterface(token).getServices().enqueue(new Callback<ServicesResponse>() {
                                @Override
                                public void onResponse(Call<ServicesResponse> call,
                                                       Response<ServicesResponse> response) {
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        BusProvider.getInstance().post(produceServicesEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        logout(context);
                                    } else {
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServicesResponse> call, Throwable t) {
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {

                        }
                    });
                }else if (response.code() == 400) {
                    logout(context);
                } else {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
                }
            }

            @Override
            public void onFailure(Call<ServicesResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).getServices().enqueue(callback);
    }

    /**
     * Adds a service built from the fields of service plus serviceCode.
     */
    public void addService(final Context context, final ServiceItem service, final String serviceCode) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // The fields of service are read again when the retry is built, so the
                            // retry sends whatever the ServiceItem holds at that moment, together
                            // with the same serviceCode.
                            Helper.getInstance().createNetworkInterface(token).addService(service.getName(), service.getPrice(), service.getCurrency(), service.getServiceTypeId(), serviceCode).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call,
                                                       Response<ServerResponse> response) {
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        logout(context);
                                    } else {
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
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
                }else if (response.code() == 400) {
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
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).addService(service.getName(), service.getPrice(), service.getCurrency(), service.getServiceTypeId(), serviceCode).enqueue(callback);
    }

    /**
     * Looks up the price for a service code. Success posts a price event, and errors never carry
     * server text.
     */
    public void retrieveCanadaService(final Context context, final String serviceCode) {
        Callback<ServicePriceResponse> callback = new Callback<ServicePriceResponse>() {
            @Override
            public void onResponse(Call<ServicePriceResponse> call,
                                   Response<ServicePriceResponse> response) {
                // Unlike the other methods, any 2xx reply with a body counts as success here. No
                // success flag inside the body is checked.
                if (response.body() != null && response.isSuccessful()) {
                    BusProvider.getInstance().post(produceServicePriceEvent(response.body()));
                } else if (response.code() == 401) {
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // serviceCode is concatenated into the relative path unchanged, so a
                            // null code becomes the literal text "null". The retry builds exactly
                            // the same path as the first attempt.
                            Helper.getInstance().createNetworkInterface(token).retrieveCanadaService("clinic/service/price/" + serviceCode).enqueue(new Callback<ServicePriceResponse>() {
                                @Override
                                public void onResponse(Call<ServicePriceResponse> call,
                                                       Response<ServicePriceResponse> response) {
                                    if (response.body() != null && response.isSuccessful()) {
                                        BusProvider.getInstance().post(produceServicePriceEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        logout(context);
                                    } else {
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServicePriceResponse> call, Throwable t) {
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
                                }
                            });
                        }

                        @Override
                        public void onTokenUpdateFailed() {

                        }
                    });
                }else if (response.code() == 400) {
                    logout(context);
                } else {
                    // Every failure of the price lookup other than 401 and 400 posts an error with
                    // an empty message, and the body is never consulted.
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<ServicePriceResponse> call, Throwable t) {
                BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.getMessage())));
            }
        };
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).retrieveCanadaService("clinic/service/price/"+serviceCode).enqueue(callback);
    }

    /**
     * Updates an existing service identified by its service id.
     */
    public void updateService(final Context context, final ServiceItem service) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            // The service fields are read again for the retry, and getServiceId
                            // picks the entry to update in both attempts.
                            Helper.getInstance().createNetworkInterface(token).updateService(service.getServiceId(), service.getName(), service.getPrice(), service.getCurrency(), service.getServiceTypeId()).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call,
                                                       Response<ServerResponse> response) {
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        logout(context);
                                    } else {
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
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
                }else if (response.code() == 400) {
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
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).updateService(service.getServiceId(), service.getName(), service.getPrice(), service.getCurrency(), service.getServiceTypeId()).enqueue(callback);
    }

    /**
     * Deletes the service with this id, which is passed as a string. The retry sends the same id.
     */
    public void deleteService(final Context context, final String serviceId) {
        Callback<ServerResponse> callback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    BusProvider.getInstance().post(produceResponseEvent(response.body()));
                } else if (response.code() == 401) {
                    new TokenUpdateCommunicator().getToken(context, new TokenUpdateListener() {
                        @Override
                        public void onTokenReady(String token) {
                            Helper.getInstance().createNetworkInterface(token).deleteService(serviceId).enqueue(new Callback<ServerResponse>() {
                                @Override
                                public void onResponse(Call<ServerResponse> call,
                                                       Response<ServerResponse> response) {
                                    if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                                        BusProvider.getInstance().post(produceResponseEvent(response.body()));
                                    } else if (response.code() == 401) {
                                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show();
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                    }else if (response.code() == 400) {
                                        logout(context);
                                    } else {
                                        BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(response.body() != null && response.body().getMessage() != null ? response.body().getMessage() : "")));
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
                }else if (response.code() == 400) {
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
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).deleteService(serviceId).enqueue(callback);
    }



}
