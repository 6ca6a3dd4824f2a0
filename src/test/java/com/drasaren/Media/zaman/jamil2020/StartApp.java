/*
 * Builds the launcher activity named by the package manager's launch intent, so it follows the
 * manifest rather than a fixed class. MediaPlayer sources report 60000 ms and binds to the two
 * services go to one ServiceRunner, set up before the activity exists so its first binds connect.
 * After setup, dispatch and a main-looper idle let started services and posted work finish before
 * anything is read. The decor view is then laid out by hand at 720 by 1280 px, which is the
 * configured 360 by 640 dp at xhdpi's factor of 2, both for the printed texts and for the drawn
 * bitmap.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (not part of the test suite): launches the app's launcher activity under
 * Robolectric, lets it settle, prints what the screen shows and writes target/start-screen.png.
 * Robolectric plays the system: it runs the services the app starts and binds, and MediaPlayer
 * plays every source as a one-minute track.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * A single method run as a Robolectric test.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MediaInfo is duration then preparation delay: 60000 ms, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceRunner runner = new ServiceRunner();
        // The same two bind intents the tests' Screen serves.
        runner.serveBinds(new Intent("com.example.player.audio.action.START", null, app, AudioService.class), AudioService.class);
        runner.serveBinds(new Intent(app, AudioCacheService.class), AudioCacheService.class);

        // Returns null when the manifest has no launcher activity, in which case the next line
        // throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Passing the launch intent makes getIntent in the activity return it, as at a real start.
        Activity screen = Robolectric.buildActivity(type, launch).setup().get();
        // true also drains IntentService workers before the main looper runs what they posted.
        runner.dispatch(true);
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        // The decor view gets no size unless measured and laid out explicitly, and without it the
        // rows would not exist.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);

        System.out.println("Title: " + screen.getTitle());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Counts only laid-out children, so rows below 1280 px are not printed.
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + ((TextView) rows.getChildAt(i)).getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        System.out.println("Times: " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());

        // NATIVE graphics mode makes draw produce real pixels rather than a blank bitmap.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target directory must already exist, or
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
