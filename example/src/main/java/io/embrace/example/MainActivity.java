/*
 * Starts one HTTP GET through OkHttp on a new background thread and queues one string GET through
 * Volley when the activity is created, discarding both responses.
 */
package io.embrace.example;

import android.app.Activity;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Makes one request with OkHttp and one with Volley. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final OkHttpClient client = new OkHttpClient.Builder().build();
        // OkHttp's execute() blocks and Android rejects network calls on the main thread, so the
        // call runs here; the response is closed at once to free its connection.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.newCall(new Request.Builder().url("https://a.example/").build()).execute().close();
                } catch (Exception ignored) {
                }
            }
        }).start();

        RequestQueue queue = Volley.newRequestQueue(this);
        // Volley sends the request on its own threads; the listener receives the body and ignores
        // it.
        queue.add(new StringRequest("https://b.example/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, null));
    }
}
