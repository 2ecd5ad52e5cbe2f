// Stand-in for Google Play services GoogleApiClient: connects at once (there is no remote service to
// reach) and reports onConnected on the main looper; auto-managed clients follow their activity's
// start/stop, one per activity.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Unlike Play services, the sign-in mode, the added APIs and the auto-manage failure listener are
 * ignored, and onConnectionSuspended is never called; the client offers only connect, disconnect,
 * isConnected and stopAutoManage, with none of isConnecting, blockingConnect or callback
 * registration after build.
 */
public class GoogleApiClient {
    public static final int SIGN_IN_MODE_REQUIRED = 1;
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    private static final Map<FragmentActivity, GoogleApiClient> autoManaged = new WeakHashMap<>();

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final FragmentActivity autoManageActivity;
    private LifecycleEventObserver autoManageObserver;
    private boolean connecting, connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        autoManageActivity = builder.autoManageActivity;
    }

    /** Stand-in: the context the client was built with (the location stand-in reads the device through it). */
    public Context getContext() {
        return context;
    }

    public void connect() {
        connect(SIGN_IN_MODE_REQUIRED);
    }

    public void connect(int signInMode) {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                callback.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void stopAutoManage(FragmentActivity activity) {
        if (autoManaged.get(activity) == this) {
            autoManaged.remove(activity);
            activity.getLifecycle().removeObserver(autoManageObserver);
        }
        disconnect();
    }

    private void startAutoManage() {
        if (autoManaged.containsKey(autoManageActivity)) {
            throw new IllegalStateException("Already managing a GoogleApiClient with id 0");
        }
        autoManaged.put(autoManageActivity, this);
        autoManageObserver = (source, event) -> {
            if (event == Lifecycle.Event.ON_START) {
                connect();
            } else if (event == Lifecycle.Event.ON_STOP) {
                disconnect();
            }
        };
        autoManageActivity.getLifecycle().addObserver(autoManageObserver);
    }

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Kept for the interface only: this stand-in never fails to connect. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManageActivity = activity;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(this);
            if (autoManageActivity != null) {
                client.startAutoManage();
            }
            return client;
        }
    }
}
