/*
 * Holds one process-wide Volley queue: getInstance creates the holder on its first call,
 * getRequestQueue builds the queue on first use, and addToRequestQueue sends every request into
 * that same queue.
 */
package syrazo.taximetter;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One app-wide Volley RequestQueue, built on the application context.
 */
public class QuerySingleton {

    private static QuerySingleton mInstance;
    private final Context mCtx;
    private RequestQueue mRequestQueue;

    private QuerySingleton(Context context) {
        // Keeping the application context means the static instance does not hold on to whichever
        // Activity was passed first.
        mCtx = context.getApplicationContext();
    }

    public static synchronized QuerySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QuerySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
