// Stand-in for Google Play services' App Indexing API: only what MainActivity calls. Where the
// real service reports an action to Google, this one writes it to the log under the tag AppIndex.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    /**
     * A plain Object stands in for the real API token, which is a typed Api instance.
     */
    public static final Object API = new Object();

    public static final class AppIndexApi {

        /**
         * This ignores the client and returns nothing, whereas the real start returns a pending
         * result. The log text is what the tests compare.
         */
        public static void start(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "start " + action.name + " " + action.appUri);
        }

        public static void end(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "end " + action.name + " " + action.appUri);
        }
    }
}
