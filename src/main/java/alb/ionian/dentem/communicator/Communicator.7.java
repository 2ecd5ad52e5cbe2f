package alb.ionian.dentem.communicator;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.event.response.ClinicResponse;
import alb.ionian.dentem.event.response.DxVisionPredictionsResponse;
import alb.ionian.dentem.event.response.DxVisionResponse;
import alb.ionian.dentem.event.response.ErrorResponse;
import alb.ionian.dentem.event.response.ServerResponse;
import alb.ionian.dentem.interfaces.TokenUpdateListener;
import alb.ionian.dentem.utils.Helper;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends graph, before/after, X-ray and clinic requests, retries them after a token refresh,
 * and posts the results or errors onto the event bus.
 */
public class Communicator {
    /**
     * Deletes a stored graph for userID and reports the outcome only through the event bus,
     * because the request is enqueued and this method returns before any reply. On HTTP 401 the
     * request is retried once with a freshly fetched token. On HTTP 400 the user is logged out and
     * no event is posted. Every other outcome posts either a response event or an error event.
     */
    public void deleteGraph(Context context, String userID, String filename, String tags) {
        Callback<ServerResponse> cb = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Success needs all three checks. The body must be non-null, the HTTP status must
                // be 2xx, and the body's own isSuccessful flag must be true. A 2xx reply whose
                // body reports failure falls through to the else branch and, being neither 401 nor
                // 400, ends up as an error event that carries the server's message.
                if ((response.body() != null) && (response.isSuccessful()) && (response.body()
                        .isSuccessful())) {
                    BusProvider.getInstance().post(
                            produceResponseEvent(response.body()));
                } else {
                    // A 401 does not post an error straight away. A new token is requested first
                    // and the same call is rebuilt with it, so subscribers see only the result of
                    // the retry.
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new
                                TokenUpdateListener() {
                                    @Override
                                    public void onTokenReady(String token) {
                                        // This inner callback and its response parameter shadow
                                        // the outer ones. Inside it, response always means the
                                        // retried reply, never the first one.
                                        Callback<ServerResponse> cb = new Callback<ServerResponse>() {
                                            @Override
                                            public void onResponse(Call<ServerResponse> call,
                                                                   Response<ServerResponse> response) {
                                                if ((response.body() != null) && (response
                                                        .isSuccessful()) && (response
                                                        .body().isSuccessful())) {
                                                    BusProvider.getInstance().post(
                                                            produceResponseEvent(response
                                                                    .body()));
                                                } else {
                                                    // A second 401 after a refresh ends the chain. There
                                                    // is no further refresh attempt, so a token that is
                                                    // rejected twice cannot loop.
                                                    if (response.code() == 401) {
                                                        Toast.makeText(context, R.string
                                                                        .token_expired,
                                                                Toast.LENGTH_LONG).show();
                                                        // The message is deliberately empty here because the
                                                        // toast has already told the user why the call
                                                        // failed.
                                                        BusProvider.getInstance().post(
                                                                produceErrorEvent(new
                                                                        ErrorResponse("")));
                                                    } else if (response.code() == 400) {
                                                        // A 400 on the retry is handled the same way as a
                                                        // 400 on the first attempt. The user is logged out
                                                        // and nothing is posted, so subscribers waiting for
                                                        // this call get no event.
                                                        logout(context);
                                                    } else {
                                                        // Retrofit gives a null body for non-2xx replies, so
                                                        // for HTTP errors this message is usually empty. It
                                                        // carries text mainly when a 2xx body reports
                                                        // isSuccessful false.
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
                                                // getMessage() can be null for some throwables, so
                                                // the ErrorResponse built here may carry a null
                                                // message. The DxVision methods use toString()
                                                // instead, which never returns null.
                                                BusProvider.getInstance().post(
                                                        produceErrorEvent(
                                                                new ErrorResponse(t.getMessage())));
                                            }
                                        };
                                        // The retry uses the token handed to onTokenReady rather
                                        // than reading it again through Helper. The retried call
                                        // therefore does not depend on whether the new token has
                                        // been stored yet.
                                        Helper.getInstance().createNetworkInterface(token)
                                                .deleteGraph(userID, filename, tags)
                                                .enqueue(cb);
                                    }

                                    @Override
                                    public void onTokenUpdateFailed() {

                                    }
                                });
                    } else if (response.code() == 400) {
                        // A 400 on the first attempt logs the user out without posting any bus
                        // event.
                        logout(context);
                    } else {
                        // Same message rule as on the retry: the server's message if the body and
                        // its message exist, otherwise an empty string.
                        BusProvider.getInstance().post(
                                produceErrorEvent(new ErrorResponse(
                                        response.body() != null && response.body().getMessage() != null ? response.body()
                                                .getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Transport failures such as no connection or a timeout are never retried. They go
                // straight to an error event.
                BusProvider.getInstance().post(
                        produceErrorEvent(
                                new ErrorResponse(t.getMessage())));
            }
        };

        // The first attempt uses whatever token Helper currently returns for this context. Only a
        // 401 reply causes a new one to be fetched.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .deleteGraph(userID, filename, tags)
                .enqueue(cb);
    }

    /**
     * Uploads a graph image, given as a base64 string, with its description and tags. The response
     * handling and the single token-refresh retry are the same as in deleteGraph. On a retry, the
     * same base64image string is sent again in full.
     */
    public void addGraph(Context context, String userID, String description, String tags, String
            base64image) {
        Callback<ServerResponse> cb = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // As in deleteGraph, both the HTTP status and the body's isSuccessful flag must
                // indicate success before a response event is posted.
                if ((response.body() != null) && (response.isSuccessful()) && (response.body()
                        .isSuccessful())) {
                    BusProvider.getInstance().post(
                            produceResponseEvent(response.body()));
                } else {
                    // A 401 triggers one token refresh followed by a resend of the whole upload.
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new
                                TokenUpdateListener() {
                                    @Override
                                    public void onTokenReady(String token) {
                                        Callback<ServerResponse> cb = new Callback<ServerResponse>() {
                                            @Override
                                            public void onResponse(Call<ServerResponse> call,
                                                                   Response<ServerResponse> response) {
                                                if ((response.body() != null) && (response
                                                        .isSuccessful()) && (response
                                                        .body().isSuccessful())) {
                                                    BusProvider.getInstance().post(
                                                            produceResponseEvent(response
                                                                    .body()));
                                                } else {
                                                    // A 401 after the refresh is final. The user sees
                                                    // the token_expired toast and subscribers get an
                                                    // error event with an empty message.
                                                    if (response.code() == 401) {
                                                        Toast.makeText(context, R.string
                                                                        .token_expired,
                                                                Toast.LENGTH_LONG).show();
                                                        BusProvider.getInstance().post(
                                                                produceErrorEvent(new
                                                                        ErrorResponse("")));
                                                    } else if (response.code() == 400) {
                                                        // A 400 on the retry logs the user out and posts
                                                        // nothing.
                                                        logout(context);
                                                    } else {
                                                        // The server message is used only when the body and
                                                        // its message are both present. Otherwise the
                                                        // message is empty.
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
                                                // getMessage() may be null here, so the error event
                                                // can carry a null message.
                                                BusProvider.getInstance().post(
                                                        produceErrorEvent(
                                                                new ErrorResponse(t.getMessage())));
                                            }
                                        };
                                        // The rebuilt upload uses the token from the refresh
                                        // callback, not the stored one.
                                        Helper.getInstance().createNetworkInterface(token)
                                                .addGraph(userID, description, tags, base64image)
                                                .enqueue(cb);
                                    }

                                    @Override
                                    public void onTokenUpdateFailed() {

                                    }
                                });
                    } else if (response.code() == 400) {
                        // A 400 on the first attempt logs the user out without posting an event.
                        logout(context);
                    } else {
                        BusProvider.getInstance().post(
                                produceErrorEvent(new ErrorResponse(
                                        response.body() != null && response.body().getMessage() != null ? response.body()
                                                .getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Network-level failures are not retried and may carry a null message.
                BusProvider.getInstance().post(
                        produceErrorEvent(
                                new ErrorResponse(t.getMessage())));
            }
        };

        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .addGraph(userID, description, tags, base64image)
                .enqueue(cb);
    }

    /**
     * Sends a before/after pair with comments. Unlike the other requests here, this one has no
     * token-refresh step. A 401 on the first and only attempt goes straight to the token_expired
     * toast and an empty error event.
     */
    public void addBeforeAfter(Context context, String before, String after, String comments) {
        Callback<ServerResponse> cb = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Success again needs a non-null body, a 2xx status, and the body's own
                // isSuccessful flag.
                if ((response.body() != null) && (response.isSuccessful()) && (response.body()
                        .isSuccessful())) {
                    BusProvider.getInstance().post(
                            produceResponseEvent(response.body()));
                } else {
                    if (response.code() == 401) {
                        // This toast is shown after the first 401 because no refresh and retry
                        // happen in this method.
                        Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG)
                                .show();
                        BusProvider.getInstance().post(
                                produceErrorEvent(new ErrorResponse("")));
                    } else if (response.code() == 400) {
                        // A 400 logs the user out and posts no event.
                        logout(context);
                    } else {
                        // For non-2xx replies the body is null, so this message is empty. It
                        // carries text only when a 2xx body reports failure.
                        BusProvider.getInstance().post(
                                produceErrorEvent(new ErrorResponse(
                                        response.body() != null && response.body().getMessage() != null ? response.body()
                                                .getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // getMessage() may be null, so the error event may carry a null message.
                BusProvider.getInstance().post(
                        produceErrorEvent(
                                new ErrorResponse(t.getMessage())));
            }
        };

        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .addBeforeAfter(before, after, comments)
                .enqueue(cb);
    }

    /**
     * Submits a URL for DxVision analysis. The reply counts as a success only if its predictions
     * are non-null. A 401 is retried once with a refreshed token. Every handler is wrapped in
     * try/catch, so an exception during handling becomes an empty error event instead of
     * propagating out of the callback.
     */
    public void dxVision(Context context, String url) {
        Callback<DxVisionResponse> cb = new Callback<DxVisionResponse>() {
            @Override
            public void onResponse(Call<DxVisionResponse> call,
                                   Response<DxVisionResponse> response) {
                // Any exception thrown while checking the body, building the event or posting it
                // is caught below. It is reported as an error event with an empty message.
                try {
                    // A 2xx reply with a body but null predictions is not treated as a success.
                    // Being neither 401 nor 400, it falls through to the empty error event.
                    if ((response.body() != null) && (response.isSuccessful()) &&
                            (response.body()
                                    .getPredictions() != null)) {
                        BusProvider.getInstance().post(
                                produceDxVisionEvent(response.body()));
                    } else {
                        // A 401 triggers exactly one token refresh and then a resend of the same
                        // URL.
                        if (response.code() == 401) {
                            new TokenUpdateCommunicator().getToken(context, new
                                    TokenUpdateListener() {
                                        @Override
                                        public void onTokenReady(String token) {
                                            // This callback shadows the outer cb and response.
                                            // Everything inside it refers to the retried call
                                            // only.
                                            Callback<DxVisionResponse> cb = new
                                                    Callback<DxVisionResponse>() {
                                                        @Override
                                                        public void onResponse(Call<DxVisionResponse>
                                                                                       call, Response<DxVisionResponse> response) {
                                                            // The retry has its own try/catch because it runs in
                                                            // a separate callback. The outer try block has
                                                            // already returned by the time this code runs.
                                                            try {
                                                                // The retry uses the same success test as the first
                                                                // attempt: the body must be present, the status must
                                                                // be 2xx, and predictions must be non-null.
                                                                if ((response.body() != null) && (response
                                                                        .isSuccessful()) && (response
                                                                        .body().getPredictions() != null)) {
                                                                    BusProvider.getInstance().post(
                                                                            produceDxVisionEvent(response
                                                                                    .body()));
                                                                } else {
                                                                    // A second 401 is final. The user sees the toast and
                                                                    // gets an empty error, and no further refresh is
                                                                    // attempted.
                                                                    if (response.code() == 401) {
                                                                        Toast.makeText(context,
                                                                                R.string
                                                                                        .token_expired, Toast.LENGTH_LONG).show();
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    } else if (response.code() == 400) {
                                                                        // A 400 on the retry logs the user out and posts
                                                                        // nothing.
                                                                        logout(context);
                                                                    } else {
                                                                        // In this method every non-success error carries an
                                                                        // empty message, even when a body is present.
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                // An exception while handling the retried reply is
                                                                // reduced to an empty error event.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(new
                                                                                ErrorResponse("")));
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<DxVisionResponse>
                                                                                      call, Throwable t) {
                                                            try {
                                                                // toString() includes the exception class and never
                                                                // returns null, so this message is always non-null.
                                                                // The graph and clinic methods use getMessage(),
                                                                // which can be null.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse(t.toString())));
                                                            } catch (Exception e) {
                                                                // This fallback runs only if posting the first error
                                                                // event throws. It posts a second event with an
                                                                // empty message.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse("")));
                                                            }
                                                        }
                                                    };
                                            // The resent request uses the token delivered to
                                            // onTokenReady.
                                            Helper.getInstance().createNetworkInterface(token)
                                                    .dxVision(url)
                                                    .enqueue(cb);
                                        }

                                        @Override
                                        public void onTokenUpdateFailed() {

                                        }
                                    });
                        } else if (response.code() == 400) {
                            // A 400 on the first attempt logs the user out without posting an
                            // event.
                            logout(context);
                        } else {
                            // Other failures, including a 2xx reply with null predictions, post an
                            // error event with an empty message.
                            BusProvider.getInstance().post(
                                    produceErrorEvent(new ErrorResponse("")));
                        }
                    }
                } catch (Exception e) {
                    // Exceptions raised while handling the first reply end up here as an empty
                    // error event.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<DxVisionResponse> call, Throwable t) {
                try {
                    // Transport failures are not retried and are reported with the throwable's
                    // toString().
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse(t.toString())));
                } catch (Exception e) {
                    // Reached only if posting the failure event itself throws.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }
        };

        // The first attempt uses the token Helper currently holds for this context.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .dxVision(url)
                .enqueue(cb);
    }

    /**
     * Fetches the list of stored DxVision predictions. Success needs only a non-null body and a
     * 2xx status, with no check on the body's contents. The 401, 400, exception and failure
     * handling matches dxVision.
     */
    public void retrieveDxVisionPredictions(Context context) {
        Callback<DxVisionPredictionsResponse> cb = new Callback<DxVisionPredictionsResponse>() {
            @Override
            public void onResponse(Call<DxVisionPredictionsResponse> call,
                                   Response<DxVisionPredictionsResponse> response) {
                try {
                    // There is no content check here. Any non-null body with a 2xx status is
                    // posted as a predictions event.
                    if ((response.body() != null) && (response.isSuccessful())) {
                        BusProvider.getInstance().post(
                                produceDxVisionPredictionsEvent(response.body()));
                    } else {
                        // A 401 leads to one token refresh and one resend of the same request.
                        if (response.code() == 401) {
                            new TokenUpdateCommunicator().getToken(context, new
                                    TokenUpdateListener() {
                                        @Override
                                        public void onTokenReady(String token) {
                                            Callback<DxVisionPredictionsResponse> cb = new
                                                    Callback<DxVisionPredictionsResponse>() {
                                                        @Override
                                                        public void onResponse(Call<DxVisionPredictionsResponse>
                                                                                       call, Response<DxVisionPredictionsResponse> response) {
                                                            try {
                                                                // The retry accepts any non-null body with a 2xx
                                                                // status, the same rule as the first attempt.
                                                                if ((response.body() != null) && (response
                                                                        .isSuccessful())) {
                                                                    BusProvider.getInstance().post(
                                                                            produceDxVisionPredictionsEvent(response
                                                                                    .body()));
                                                                } else {
                                                                    // A 401 after the refresh is final: a toast and an
                                                                    // empty error event.
                                                                    if (response.code() == 401) {
                                                                        Toast.makeText(context,
                                                                                R.string
                                                                                        .token_expired,
                                                                                Toast.LENGTH_LONG)
                                                                                .show();
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    } else if (response.code() == 400) {
                                                                        // A 400 on the retry logs the user out and posts no
                                                                        // event.
                                                                        logout(context);
                                                                    } else {
                                                                        // Non-success replies on the retry always carry an
                                                                        // empty message.
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                // Exceptions while handling the retried reply become
                                                                // an empty error event. Unlike the outer handler,
                                                                // this one writes nothing to the log.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(new
                                                                                ErrorResponse("")));
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<DxVisionPredictionsResponse>
                                                                                      call, Throwable t) {
                                                            try {
                                                                // Uses toString(), so the message is never null.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse(t.toString())));
                                                            } catch (Exception e) {
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse("")));
                                                            }
                                                        }
                                                    };
                                            // The retried request uses the refreshed token.
                                            Helper.getInstance().createNetworkInterface(token)
                                                    .dxVisionPredictions()
                                                    .enqueue(cb);
                                        }

                                        @Override
                                        public void onTokenUpdateFailed() {

                                        }
                                    });
                        } else if (response.code() == 400) {
                            // A 400 on the first attempt logs the user out without posting an
                            // event.
                            logout(context);
                        } else {
                            // Other HTTP errors post an error event with an empty message.
                            BusProvider.getInstance().post(
                                    produceErrorEvent(new ErrorResponse("")));
                        }
                    }
                } catch (Exception e) {
                    // Only the first-attempt handler logs the exception under this tag before
                    // reporting it. The posted error still carries no message.
                    Log.e("Error1", " " + e.getMessage());
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<DxVisionPredictionsResponse> call, Throwable t) {
                try {
                    // Network failures are not retried. Their toString() text is passed on as the
                    // message.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse(t.toString())));
                } catch (Exception e) {
                    // Runs only if posting the failure event throws.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }
        };

        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .dxVisionPredictions()
                .enqueue(cb);
    }

    /**
     * Uploads an X-ray, given as a base64 string, under the given filename, and expects a DxVision
     * reply. Any non-null 2xx body counts as a success, with no check on predictions, unlike
     * dxVision. A 401 resends the full upload once with a refreshed token.
     */
    public void uploadDxVisionXray(Context context, String base64image, String filename) {
        Callback<DxVisionResponse> cb = new Callback<DxVisionResponse>() {
            @Override
            public void onResponse(Call<DxVisionResponse> call,
                                   Response<DxVisionResponse> response) {
                try {
                    // Predictions are not required here. A 2xx body without them is still posted
                    // as a DxVision event.
                    if ((response.body() != null) && (response.isSuccessful())) {
                        BusProvider.getInstance().post(
                                produceDxVisionEvent(response.body()));
                    } else {
                        // A 401 leads to one refresh, after which the same base64image and
                        // filename are sent again.
                        if (response.code() == 401) {
                            new TokenUpdateCommunicator().getToken(context, new
                                    TokenUpdateListener() {
                                        @Override
                                        public void onTokenReady(String token) {
                                            Callback<DxVisionResponse> cb = new
                                                    Callback<DxVisionResponse>() {
                                                        @Override
                                                        public void onResponse(Call<DxVisionResponse>
                                                                                       call, Response<DxVisionResponse> response) {
                                                            try {
                                                                // The retry uses the same acceptance rule as the
                                                                // first attempt: a non-null body and a 2xx status.
                                                                if ((response.body() != null) && (response
                                                                        .isSuccessful())) {
                                                                    BusProvider.getInstance().post(
                                                                            produceDxVisionEvent(response
                                                                                    .body()));
                                                                } else {
                                                                    // A second 401 ends the chain with a toast and an
                                                                    // empty error.
                                                                    if (response.code() == 401) {
                                                                        Toast.makeText(context,
                                                                                R.string
                                                                                        .token_expired, Toast.LENGTH_LONG).show();
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    } else if (response.code() == 400) {
                                                                        // A 400 on the retry logs the user out and posts no
                                                                        // event.
                                                                        logout(context);
                                                                    } else {
                                                                        // Non-success replies on the retry carry an empty
                                                                        // message.
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                // Exceptions during handling of the retry become an
                                                                // empty error event.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(new
                                                                                ErrorResponse("")));
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<DxVisionResponse>
                                                                                      call, Throwable t) {
                                                            try {
                                                                // toString() keeps this message non-null.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse(t.toString())));
                                                            } catch (Exception e) {
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse("")));
                                                            }
                                                        }
                                                    };
                                            // The resent upload uses the token from the refresh
                                            // callback.
                                            Helper.getInstance().createNetworkInterface(token)
                                                    .dxVisionUpload(base64image, filename)
                                                    .enqueue(cb);
                                        }

                                        @Override
                                        public void onTokenUpdateFailed() {

                                        }
                                    });
                        } else if (response.code() == 400) {
                            // A 400 on the first attempt logs the user out with no event posted.
                            logout(context);
                        } else {
                            // Other HTTP errors post an empty error event.
                            BusProvider.getInstance().post(
                                    produceErrorEvent(new ErrorResponse("")));
                        }
                    }
                } catch (Exception e) {
                    // The exception is logged before the empty error event is posted, so the cause
                    // is kept only in the log.
                    Log.e("ResponseError", " " + e.getMessage());
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<DxVisionResponse> call, Throwable t) {
                try {
                    // Transport failures are not retried.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse(t.toString())));
                } catch (Exception e) {
                    // Runs only if posting the failure event throws.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }
        };

        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .dxVisionUpload(base64image, filename)
                .enqueue(cb);
    }

    /**
     * Deletes a stored X-ray prediction by its id. Any non-null 2xx body counts as a success, and
     * the body's isSuccessful flag is not consulted, unlike the graph methods. The 401, 400,
     * exception and failure handling matches the other DxVision calls.
     */
    public void deleteDxVisionXray(Context context, String predictionId) {
        Callback<ServerResponse> cb = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call,
                                   Response<ServerResponse> response) {
                try {
                    // Only the HTTP status and a non-null body are checked. A body that reports
                    // failure is still posted as a response event.
                    if ((response.body() != null) && (response.isSuccessful())) {
                        BusProvider.getInstance().post(
                                produceResponseEvent(response.body()));
                    } else {
                        // A 401 triggers one token refresh and then resends the delete for the
                        // same predictionId.
                        if (response.code() == 401) {
                            new TokenUpdateCommunicator().getToken(context, new
                                    TokenUpdateListener() {
                                        @Override
                                        public void onTokenReady(String token) {
                                            Callback<ServerResponse> cb = new
                                                    Callback<ServerResponse>() {
                                                        @Override
                                                        public void onResponse(Call<ServerResponse>
                                                                                       call, Response<ServerResponse> response) {
                                                            try {
                                                                // The retry uses the same acceptance rule as the
                                                                // first attempt.
                                                                if ((response.body() != null) && (response
                                                                        .isSuccessful())) {
                                                                    BusProvider.getInstance().post(
                                                                            produceResponseEvent(response
                                                                                    .body()));
                                                                } else {
                                                                    // A 401 after the refresh is final: a toast and an
                                                                    // empty error event.
                                                                    if (response.code() == 401) {
                                                                        Toast.makeText(context,
                                                                                R.string
                                                                                        .token_expired, Toast.LENGTH_LONG).show();
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    } else if (response.code() == 400) {
                                                                        // A 400 on the retry logs the user out and posts no
                                                                        // event.
                                                                        logout(context);
                                                                    } else {
                                                                        // Non-success replies on the retry always carry an
                                                                        // empty message.
                                                                        BusProvider.getInstance()
                                                                                .post(
                                                                                        produceErrorEvent(new
                                                                                                ErrorResponse
                                                                                                ("")));
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                // Exceptions while handling the retried reply become
                                                                // an empty error event.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(new
                                                                                ErrorResponse("")));
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<ServerResponse>
                                                                                      call, Throwable t) {
                                                            try {
                                                                // toString() keeps this message non-null.
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse(t.toString())));
                                                            } catch (Exception e) {
                                                                BusProvider.getInstance().post(
                                                                        produceErrorEvent(
                                                                                new ErrorResponse("")));
                                                            }
                                                        }
                                                    };
                                            // The resent delete uses the token from the refresh
                                            // callback.
                                            Helper.getInstance().createNetworkInterface(token)
                                                    .dxVisionDelete(predictionId)
                                                    .enqueue(cb);
                                        }

                                        @Override
                                        public void onTokenUpdateFailed() {

                                        }
                                    });
                        } else if (response.code() == 400) {
                            // A 400 on the first attempt logs the user out without posting an
                            // event.
                            logout(context);
                        } else {
                            // Other HTTP errors post an empty error event.
                            BusProvider.getInstance().post(
                                    produceErrorEvent(new ErrorResponse("")));
                        }
                    }
                } catch (Exception e) {
                    // Exceptions while handling the first reply become an empty error event.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                try {
                    // Network failures are not retried.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse(t.toString())));
                } catch (Exception e) {
                    // Runs only if posting the failure event throws.
                    BusProvider.getInstance().post(
                            produceErrorEvent(
                                    new ErrorResponse("")));
                }
            }
        };

        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .dxVisionDelete(predictionId)
                .enqueue(cb);
    }

    /**
     * Loads the clinic data. Success needs a non-null body, a 2xx status and the body's
     * isSuccessful flag. The refresh-and-retry handling, the logout on 400 and the message rules
     * are the same as in deleteGraph.
     */
    public void getClinic(Context context) {
        Callback<ClinicResponse> cb = new Callback<ClinicResponse>() {
            @Override
            public void onResponse(Call<ClinicResponse> call, Response<ClinicResponse> response) {
                // A 2xx reply whose body reports failure is turned into an error event that
                // carries the server's message.
                if ((response.body() != null) && (response.isSuccessful()) && (response.body()
                        .isSuccessful())) {
                    BusProvider.getInstance().post(
                            produceClinicEvent(response.body()));
                } else {
                    // A 401 leads to one token refresh and one resend.
                    if (response.code() == 401) {
                        new TokenUpdateCommunicator().getToken(context, new
                                TokenUpdateListener() {
                                    @Override
                                    public void onTokenReady(String token) {
                                        Callback<ClinicResponse> cb = new Callback<ClinicResponse>() {
                                            @Override
                                            public void onResponse(Call<ClinicResponse> call,
                                                                   Response<ClinicResponse> response) {
                                                if ((response.body() != null) && (response
                                                        .isSuccessful()) && (response
                                                        .body().isSuccessful())) {
                                                    BusProvider.getInstance().post(
                                                            produceClinicEvent(response
                                                                    .body()));
                                                } else {
                                                    // A second 401 ends the chain with a toast and an
                                                    // empty error event.
                                                    if (response.code() == 401) {
                                                        Toast.makeText(context, R.string
                                                                        .token_expired,
                                                                Toast.LENGTH_LONG).show();
                                                        BusProvider.getInstance().post(
                                                                produceErrorEvent(new
                                                                        ErrorResponse("")));
                                                    } else if (response.code() == 400) {
                                                        // A 400 on the retry logs the user out and posts
                                                        // nothing.
                                                        logout(context);
                                                    } else {
                                                        // The server's message is used when it is present,
                                                        // otherwise an empty string.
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
                                                // getMessage() may be null, so this error event may
                                                // carry a null message.
                                                BusProvider.getInstance().post(
                                                        produceErrorEvent(
                                                                new ErrorResponse(t.getMessage())));
                                            }
                                        };
                                        // The resent request uses the refreshed token.
                                        Helper.getInstance().createNetworkInterface(token)
                                                .getClinic()
                                                .enqueue(cb);
                                    }

                                    @Override
                                    public void onTokenUpdateFailed() {

                                    }
                                });
                    } else if (response.code() == 400) {
                        // A 400 on the first attempt logs the user out without posting an event.
                        logout(context);
                    } else {
                        BusProvider.getInstance().post(
                                produceErrorEvent(new ErrorResponse(
                                        response.body() != null && response.body().getMessage() != null ? response.body()
                                                .getMessage() : "")));
                    }
                }
            }

            @Override
            public void onFailure(Call<ClinicResponse> call, Throwable t) {
                // Transport failures are not retried, and their message may be null.
                BusProvider.getInstance().post(
                        produceErrorEvent(
                                new ErrorResponse(t.getMessage())));
            }
        };

        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context))
                .getClinic()
                .enqueue(cb);
    }

}
