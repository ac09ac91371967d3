// Stand-in for Google Play services' GoogleApiClient: only what MainActivity calls. The device
// service it connects to is not rebuilt, so connect and disconnect do nothing here.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /**
         * The API is not recorded, so every built client acts the same, whereas the real builder
         * registers each API for connection.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
