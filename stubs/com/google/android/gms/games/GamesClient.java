/* Stand-in for Play Games' GamesClient; this server shows no popups, so their view is unused. */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    public void setViewForPopups(View view) {
    }
}
