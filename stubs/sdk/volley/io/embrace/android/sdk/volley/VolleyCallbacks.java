// Stand-in for the SDK's volley module (the maker's SDK can't be had here): the callback that the
// plugin's swazzle manifest puts around com.android.volley.toolbox.BasicNetwork.performRequest.
package io.embrace.android.sdk.volley;

import io.embrace.android.sdk.Embrace;

public final class VolleyCallbacks {

    private VolleyCallbacks() { }

    /** Called after each request that Volley's network performed. */
    public static void onResponse(String url, int statusCode, long startTime) {
        Embrace.logNetworkCall("volley", statusCode + " " + url + " " + (System.currentTimeMillis() - startTime) + "ms");
    }
}
