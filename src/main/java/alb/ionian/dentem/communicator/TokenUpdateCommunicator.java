/*
 * Refreshes the saved auth token through an asynchronous Retrofit call and reports the outcome to
 * a TokenUpdateListener. getToken stores the context and listener in fields, then refreshToken
 * enqueues the call built by createRefreshTokenCall. The callback picks its action from the HTTP
 * status alone: 200 saves and delivers the new token, 400 logs the user out, and any other status
 * or a transport failure calls onTokenUpdateFailed. The callback reads the fields when the
 * response arrives, so a later getToken call before then redirects the result to the newer context
 * and listener.
 */
package alb.ionian.dentem.communicator;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.SignInActivity;
import alb.ionian.dentem.event.response.TokenResponse;
import alb.ionian.dentem.interfaces.TokenUpdateListener;
import alb.ionian.dentem.utils.Helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TokenUpdateCommunicator {
    /**
     * Set by getToken and read later from the network callback, not captured per request.
     */
    private Context context;
    private TokenUpdateListener tokenUpdateListener;

    /**
     * The currently saved token is used both to build the network interface and as the refresh
     * argument; the call is only created here and is sent by enqueue in refreshToken.
     */
    private Call<TokenResponse> createRefreshTokenCall(Context context) {
        String token = Helper.getInstance().getToken(context);
        return Helper.getInstance().createNetworkInterface(token).refreshToken(token);
    }

    public void getToken(Context context, TokenUpdateListener tokenUpdateListener) {
        this.context = context;
        this.tokenUpdateListener = tokenUpdateListener;
        refreshToken();
    }

    private void refreshToken() {
        createRefreshTokenCall(context).enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                // A 200 saves the body's token, where "" + null would store the text "null", and
                // hands it to the listener. A 400 logs out without notifying the listener. Every
                // other status, 404 included, reports failure.
                if (response.code() == 200) {
                    Helper.getInstance().setToken(context, "" + response.body().getToken());
                    tokenUpdateListener.onTokenReady(response.body().getToken());
                } else if (response.code() == 400) {
                    logout(context);
                } else {
                    tokenUpdateListener.onTokenUpdateFailed();
                }
                // Checked after the branch above, so a 404 whose message is "Not Found" both
                // reports failure and writes this log line.
                if (response.code() == 404 && response.message() != null && response.message().equals("Not Found")) {
                    Log.e("Token", "Not Found");
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                tokenUpdateListener.onTokenUpdateFailed();
            }
        });
    }

    /**
     * Clears every global preference, opens SignInActivity as a fresh task over a cleared stack,
     * then finishes the context as an Activity. If the context is not an Activity, the cast
     * throws, only the error is logged and the toast is skipped; the sign-in screen has already
     * been started by then.
     */
    private void logout(Context context) {
        try {
            Helper.getInstance().getGlobalPrefsEditor(context).clear().apply();
            Intent logout = new Intent(context, SignInActivity.class);
            logout.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(logout);
            ((Activity) context).finish();
            Toast.makeText(context, context.getResources().getString(R.string.session_expired),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("Error", "Error logging out");
        }
    }

    private String getSavedToken(Context context) {
        return Helper.getInstance().getToken(context);
    }

    /**
     * Shows a dialog that cannot be dismissed by back or outside taps. Update first tries the
     * store app's market URI and falls back to the store web page when no activity handles it;
     * Close finishes every activity in the task affinity. Any exception from building or showing
     * the dialog is swallowed.
     */
    private void goToPlayStoreDialog() {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage(R.string.update_app)
                    .setPositiveButton(R.string.update, (di, i) -> {
                        final String appPackageName = context.getPackageName();
                        try {
                            context.startActivity(
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            context.startActivity(
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    })
                    .setNegativeButton(R.string.close, (di, i) -> {
                        try {
                            ((Activity) context).finishAffinity();
                        } catch (Exception e) {
                            // ignore
                        }
                    })
                    .show();
        } catch (Exception e) {
            // ignore
        }
    }
}
