/*
 * Starts the app under Robolectric with the test host, opens the launcher screen and prints its
 * title, visible track rows, now-playing line and control states. It then draws the 480 by 800
 * window into a bitmap and writes it as a PNG, so the screen can be checked by eye as well as in
 * the console output.
 */
package com.dorvavex.danladikm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: opens the launcher screen as a user would, prints what it
 * shows and saves a picture of it to target/screen.png. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** What the host knows of the app's audio: each tone lasts 1.5 s. */
    static void registerMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // A 1500 ms duration and no preparation delay, the same for every data source.
                return new ShadowMediaPlayer.MediaInfo(1500, 0);
            }
        });
    }

    @Test
    public void start() throws Exception {
        Host.start();
        // Registered before launch, so any player the screen sets up while launching already gets
        // this info.
        registerMedia();
        Activity activity = Host.launch();
        View window = activity.getWindow().getDecorView();

        System.out.println("Title: " + ((android.support.v7.app.AppCompatActivity) activity)
                .getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows laid out within the 800 pixel height are children, so a long playlist prints
        // just those.
        for (int n = 0; n < list.getChildCount(); n++) {
            System.out.println("Track " + (n + 1) + ": " + ((TextView) list.getChildAt(n)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        System.out.println("Play button: " + visibility(activity.findViewById(R.id.play))
                + ", pause button: " + visibility(activity.findViewById(R.id.pause))
                + ", seek bar " + (activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled"));

        // The size matches the layout that Host.launch gives the window.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // A path relative to the working directory; the target directory must already exist.
        File file = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
