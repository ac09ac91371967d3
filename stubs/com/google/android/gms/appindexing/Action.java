// Stand-in for Google Play services' App Indexing Action: only what MainActivity calls.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    final String name;
    final Uri appUri;

    private Action(String name, Uri appUri) {
        this.name = name;
        this.appUri = appUri;
    }

    /**
     * The type and web URL are dropped here, and only the name and app URI are kept for logging,
     * whereas the real Action holds all four.
     */
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(name, appUri);
    }
}
