/*
 * Runs RxMoreList once against the local server and prints each row's title, date, download label
 * and rating. It then draws the activity's whole window into a PNG, taps the first row and prints
 * the address that tap opens. The catalogue path can be changed with the catalogue system
 * property. Nothing is asserted: a missing row or a tap that starts nothing shows up only as an
 * exception, such as the null from getNextStartedActivity.
 */
package com.qualarel.rx;

import static com.qualarel.rx.RxMoreListTest.idle;
import static com.qualarel.rx.RxMoreListTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/** The start (stubs/start): RxMoreList against the stub server, as rows and target/screen.png. Not a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMoreGames {

    @Test
    public void show() throws IOException {
        HttpServer server = StubServer.start(System.getProperty("catalogue", "stubs/catalogue.json"), 8088);
        try {
            RxMoreList activity = Robolectric.buildActivity(RxMoreList.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            idle(10_000, () -> list.getChildCount() > 0);
            // This wait never ends early; it gives two seconds for the icon requests and their
            // decoding before the window is drawn.
            idle(2_000, () -> false); // the icons
            System.out.println(activity.getSupportActionBar().getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println(text(row, R.id.title_gameitem) + " | " + text(row, R.id.release_time_gameitem) + " | "
                        + text(row, R.id.rec_download) + " | " + ((RatingBar) row.findViewById(R.id.rating_rec)).getRating() + " stars");
            }
            View screen = activity.getWindow().getDecorView();
            // The decor view has a size only because setup has already laid out the window; native
            // graphics mode makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target folder must already exist, or FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            list.getChildAt(0).performClick();
            idle(10_000, () -> shadowOf(activity).peekNextStartedActivity() != null);
            System.out.println("A tap on the first row opens " + shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            // Stops the server even when a step throws, freeing port 8088 for the next run.
            server.stop(0);
        }
    }
}
