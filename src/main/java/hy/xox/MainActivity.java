/*
 * Shows an 8 by 8 board fetched from a game server, sends the player's taps as moves and marks any
 * five in a row. move sends a GET to the endpoint, with no parameters to start a game or with the
 * game id and cell index for a move. The Gson-parsed reply is posted to the UI thread and passed
 * to render, which rebuilds the grid and calls highlight. The locked flag spans these steps: move
 * sets it while a request is out, and render clears it once a board with a game id arrives.
 */
package hy.xox;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends Activity {

    FrameLayout root;

    /**
     * Taken from App in onCreate, so every request here shares that client and its timeouts.
     */
    public static OkHttpClient http;

    // field names match the server's JSON keys (g = game id, f = board)
    class State {
        String g;
        String error;
        char[] f;
    }

    /**
     * Latest reply from the server; null before the first reply and after New game.
     */
    State state = null;
    /**
     * True while a request is pending or after a server error; move ignores taps while it is set.
     */
    boolean locked = false;

    /**
     * Board characters: XOX_ZERO marks an empty cell, and move places XOX_X for the player.
     */
    public static char XOX_ZERO = '_';
    public static char XOX_X = 'x';
    public static char XOX_O = 'o';
    public static final int FIELD_SIZE = 8;
    public static final int BLUE = 0xff0d4fb4;
    private Typeface font;
    public static Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        http = ((App)getApplication()).okHttpClient;

        getActionBar().setDisplayShowHomeEnabled(false);


        setContentView(R.layout.activity_main);


        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        root = findViewById(R.id.root);
        // Index -1 asks the server for a new game.
        move(-1,null);

        font = Typeface.createFromAsset(getAssets(),"2006.ttf");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kek, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.new_game) {
            // Cleared first because move returns at once while locked; set again afterwards so
            // taps wait for the new board.
            locked = false;
            state = null;
            move(-1,null);
            locked = true;
            return true;
        }
        return false;
    }


    /**
     * Stores the state, then rebuilds the whole grid only if it has both a board and a game id;
     * otherwise it returns with the lock unchanged. Cell size is the shorter screen side minus an
     * 8 dp margin, divided by 8: on a 1080 by 1920 screen at density 2.625, the margin is 21, the
     * side 1059 and each cell 132 px.
     */
    void render(State newState) {
        state = newState;
        if (state == null) return;
        if (state.f == null) return;
        if (state.g == null) return;
        locked = false;
        App.lastgid = state.g;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        final int margins = dip(8),ss = Math.min(width,height) - margins ,cs = ss / FIELD_SIZE;


        root.removeAllViews();

          LinearLayout rows = new LinearLayout(this);
          rows.setOrientation(LinearLayout.VERTICAL);

        // Filled in row-major order without the separators, so cells.get(i) matches board index i
        // for highlight.
        final List<View> cells = new ArrayList<>();
        for(int i = 0 ; i < FIELD_SIZE ; i ++) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER);
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,cs));
            for (int j = 0 ; j < FIELD_SIZE ; j ++) {
                TextView v = new TextView(MainActivity.this);
                v.setTextColor(BLUE);
                final int idx = i * FIELD_SIZE + j;
                char it = newState.f[idx];
                if (it != XOX_ZERO) v.setText(String.valueOf(it));
                v.setGravity(Gravity.CENTER);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        move(idx,v);
                    }
                });
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cs, cs);
                v.setLayoutParams(lp);
                v.setTypeface(font);
                v.setTextSize(18);
                row.addView(v,lp);
                if (j != FIELD_SIZE - 1) row.addView(sep(false));
                cells.add(v);
            }
            rows.addView(row);
            if (i != FIELD_SIZE - 1) rows.addView(sep(true));
        }
        highlight(cells,newState.f);
        root.addView(rows);
    }

    /**
     * Scans cells in row order and, at each, tries the four directions for O and then for X; it
     * stops at the first run of five or more, so at most one line is coloured.
     */
    private void highlight(List<View>  cells ,  char[] board) {
        for(int y = 0 ; y < FIELD_SIZE ; y ++) {
            for (int x = 0; x < FIELD_SIZE; x++) {
                // right
                if (cnt(board,x,y,1,0,cells,XOX_O)) return;
                // down
                if (cnt(board,x,y,0,1,cells,XOX_O)) return;
                // down-right
                if (cnt(board,x,y,1,1,cells,XOX_O)) return;
                // up-right
                if (cnt(board,x,y,1,-1,cells,XOX_O)) return;
                // right
                if (cnt(board,x,y,1,0,cells,XOX_X)) return;
                // down
                if (cnt(board,x,y,0,1,cells,XOX_X)) return;
                // down-right
                if (cnt(board,x,y,1,1,cells,XOX_X)) return;
                // up-right
                if (cnt(board,x,y,1,-1,cells,XOX_X)) return;
            }
        }
    }

    /**
     * Walks from (x, y) in steps of (dx, dy) while the cell holds c, counting the cells; only the
     * part from the start onward is counted. With x in columns 2 to 6 of row 3 and a step of (1,
     * 0), the walk counts 5, returns true and recolours those five cells. A dy of -1 moves up a
     * row, since the index is ly * 8 + lx.
     */
    public boolean cnt(char[] board, int x, int y, int dx, int dy,List<View>  v,char c) {
        int cnt = 0;
        {
            int lx = x, ly = y;
            while (lx >= 0 && lx < FIELD_SIZE && ly >= 0 && ly < FIELD_SIZE && board[ly * FIELD_SIZE + lx] == c) {
                ly += dy;
                lx += dx;
                cnt++;
            }
        }
        boolean b = cnt >= 5;

        int lx,ly;
        if (b) {
            lx = x;
            ly = y;
            // Repeats the same walk to paint each matched view: nice for O, lemon for X.
            while(lx >= 0 && lx < FIELD_SIZE && ly >= 0 && ly < FIELD_SIZE && board[ly * FIELD_SIZE + lx] == c) {
                View view = v.get(ly * FIELD_SIZE + lx);
                if (c == XOX_O) view.setBackgroundColor(getResources().getColor(R.color.nice));
                else view.setBackgroundColor(getResources().getColor(R.color.lemon));
                ly += dy;
                lx += dx;
                cnt ++;
            }
        }
        return b;
    }


    View sep(boolean horizontal) {
        View v = new View(MainActivity.this);
        if (horizontal) v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(1.5f)));
        else v.setLayoutParams(new ViewGroup.LayoutParams(dip(1.5f),ViewGroup.LayoutParams.MATCH_PARENT));
        v.setBackgroundColor(BLUE);
        return v;
    }

    private int dip(float size) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
    }


    /**
     * The interpolator returns e^(-2t) times sin(4πt): two damped swings that start and end at 0,
     * so the view moves around the 8 dp target and settles back in place. At t = 0.125 the offset
     * is about 0.78 of 8 dp.
     */
    private void shake(View v) {
        TimeInterpolator m = new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                double decay = Math.exp(-1*input * 2);
                double sineValue = Math.sin(2 * input * 2 * Math.PI);
                return (float)(decay*sineValue);
            }
        };
        v.setTranslationX(0);
        v.animate().translationX(dip(8)).setInterpolator(m).setDuration(320);
    }

    /**
     * m in 0..63 is a cell; -1, or no state yet, starts a new game. A taken cell only shakes the
     * tapped view. Otherwise the X is drawn locally before the server replies, and render clears
     * the lock, so the lock is set again below before the request goes out.
     */
    public void move(int m,View v) {
        if (locked) return;
        HttpUrl url;
        if (state == null || m == -1) {
            url = HttpUrl.get(App.ENDPOINT);
        }
        else {
            if (state.f[m] != XOX_ZERO) {
                shake(v);
                return;
            }
            Log.e("XOXOLOG","move " + m);
            state.f[m] = XOX_X;
            render(state);

            url = HttpUrl.get(App.ENDPOINT).newBuilder().addQueryParameter("g",state.g).addQueryParameter("m",String.valueOf(m)).build();
        }

        locked = true;
        Request req = new Request.Builder().get().url(url).build();
        http.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("XOXOLOG","err",e);
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


                // Read on OkHttp's callback thread; only the parsed state crosses to the UI
                // thread.
                String body = response.body().string();
                Log.e("XOXOLOG","resp " + body);

                final State state;
                try {
                    state = gson.fromJson(body, State.class);
                } catch (JsonParseException e) {
                    // A body that is not JSON, such as a proxy's error page, fails like a lost
                    // connection.
                    onFailure(call, new IOException(e.getMessage(), e));
                    return;
                }

                root.post(new Runnable() {
                    @Override
                    public void run() {
                        render(state);
                        // A reply with an error still goes through render, which may clear the
                        // lock, so the lock is set again to stop further moves.
                        if (state != null && state.error != null) {
                            locked = true;
                            Toast.makeText(MainActivity.this,state.error,Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });

    }

}
