/*
 * Stand-in for Google Play services' GoogleApiClient. The real client binds to the Play services
 * app, which no host here has; this one "connects" at once on the main looper, and the location
 * requests made through it are served by the platform LocationManager (see LocationServices).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    /** Called on disconnect to drop what was registered through this client. */
    private final List<Runnable> onDisconnect = new ArrayList<>();

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context.getApplicationContext();
        this.callbacks = callbacks;
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        for (Runnable r : onDisconnect) r.run();
        onDisconnect.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    public void addOnDisconnect(Runnable r) {
        onDisconnect.add(r);
    }
}
