// Stand-in for the SDK's okhttp3 module (the maker's SDK can't be had here): the callback that the
// plugin's swazzle manifest puts into okhttp3.OkHttpClient$Builder.build().
package io.embrace.android.sdk.okhttp3;

import io.embrace.android.sdk.Embrace;

public final class OkHttp3Callbacks {

    private OkHttp3Callbacks() { }

    /** Called with the builder before each OkHttpClient is built. */
    public static void onBuild(Object builder) {
        Embrace.logNetworkCall("okhttp3", "client built");
    }
}
