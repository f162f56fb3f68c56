/*
 * Keeps one OkHttpClient with 30-second connect and read timeouts, which MainActivity reuses, and
 * turns uncaught exceptions into crash reports sent on the next launch. The handler saves the last
 * game id and the stack trace to private preferences and exits; the next onCreate finds that text,
 * clears the preferences and posts it from a background thread to the endpoint's crashreport path.
 */
package hy.xox;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class App extends Application {

    public static final String KEY_CRASH = "crash";
    public static final String PREF = "pref";
    /**
     * Read from a system property when set, otherwise the built-in default; MainActivity builds
     * its game requests on the same base.
     */
    public static final String ENDPOINT = System.getProperty("xox.endpoint", "http://203.0.113.1:8080/9277a6e6249d4be510b6de9538247c401748f262");
    /**
     * Set by MainActivity.render for each board it draws, so a crash report names the game in
     * play.
     */
    public static String lastgid = null;

    OkHttpClient okHttpClient;
    @Override
    public void onCreate() {
        super.onCreate();
        okHttpClient =new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30,TimeUnit.SECONDS).build();

        final SharedPreferences pref = getSharedPreferences(PREF,MODE_PRIVATE);
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                StringWriter w = new StringWriter();
                PrintWriter pw = new PrintWriter(w);
                pw.println(lastgid);
                e.printStackTrace(pw);
                pw.flush();
                // commit rather than apply writes synchronously, so the report is stored before
                // System.exit ends the process.
                pref.edit().putString(KEY_CRASH,w.toString()).commit();
                Log.e("XOXOLOG","e",e);
                System.exit(0);
            }
        });

        final String crash = pref.getString(KEY_CRASH, null);
        if (crash != null) {
            // Cleared before sending, so each stored report is posted at most once, even if the
            // upload fails.
            pref.edit().clear().commit();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    RequestBody body = RequestBody.create(MediaType.parse("foo/bar"),crash);
                    Request req = new Request.Builder().post(body).url(ENDPOINT + "/crashreport").build();
                    try {
                        // execute blocks until the reply arrives, which is why this runs on its
                        // own thread rather than in onCreate.
                        String b = okHttpClient.newCall(req).execute().body().string();
                        Log.e("XOXOLOG",b);
                    } catch (IOException e) {
                        Log.e("XOXOLOG","e",e);
                    }
                }
            });
            t.start();
        }


    }
}
