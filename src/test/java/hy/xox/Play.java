package hy.xox;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The app's start: Robolectric is its host here. Launches App and MainActivity against the endpoint
 * setting, taps what -Dmoves lists ("27 28 new": a cell index, or New game from the menu), prints the
 * board after each step (a highlighted mark in capitals) and any new toast, and saves the screen as
 * target/screen.png. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    MainActivity a;
    int toasts = 0;

    @Test
    public void play() throws Exception {
        a = Robolectric.setupActivity(MainActivity.class);
        show();
        // Trimming first keeps leading spaces from giving an empty first move. An empty or missing
        // property still gives one empty string, which the next line skips.
        for (String move : System.getProperty("moves", "").trim().split("\\s+")) {
            if (move.isEmpty()) continue;
            System.out.println("> " + move);
            if (move.equals("new")) shadowOf(a).clickMenuItem(R.id.new_game);
            else if (a.root.getChildCount() > 0) cell(Integer.parseInt(move)).performClick();
            show();
        }
        View screen = a.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    TextView cell(int idx) {
        ViewGroup rows = (ViewGroup) a.root.getChildAt(0);
        // Cells sit only at even child positions. For example, cell 27 is child 6 of row child 6
        // (27/8*2 and 27%8*2).
        return (TextView) ((ViewGroup) rows.getChildAt(idx / 8 * 2)).getChildAt(idx % 8 * 2);
    }

    /** Waits until the reply is drawn or a toast shows, then prints what the screen shows. */
    void show() throws InterruptedException {
        // Waits at most 300 × 10 ms = 3 s, and stops early when the board unlocks or a new toast
        // appears. idle runs the work the reply posted to the main thread.
        for (int i = 0; i < 300 && a.locked && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (a.root.getChildCount() > 0) {
            for (int i = 0; i < 64; i++) {
                String mark = cell(i).getText().toString();
                if (mark.isEmpty()) mark = ".";
                // Only highlighted cells have a background, so they print in capitals.
                if (cell(i).getBackground() != null) mark = mark.toUpperCase();
                System.out.print(i % 8 == 7 ? mark + "\n" : mark + " ");
            }
        }
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Keeping the count means the next call prints only newer toasts and waits for another
        // one.
        toasts = ShadowToast.shownToastCount();
    }
}
