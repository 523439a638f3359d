// Stand-in for the SDK's core module (the maker's SDK can't be had here): only what the other
// stand-in modules' callbacks call.
package io.embrace.android.sdk;

public final class Embrace {

    private Embrace() { }

    /** Hands on a network call that swazzled library code reported. The stand-in keeps nothing. */
    public static void logNetworkCall(String library, String detail) {
    }
}
