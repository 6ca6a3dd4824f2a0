/*
 * Writes an 8x8 JPEG with ImageIO, loads its bytes through Glide as an 8x8 bitmap, and expects the
 * decoded bitmap to use ARGB_8888. NATIVE graphics mode makes Robolectric decode real image data.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {
    @Test
    public void glideAppliesTheModuleFromTheManifest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File jpeg = new File(context.getCacheDir(), "picture.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

        FutureTarget<Bitmap> target = Glide.with(context).load(Files.readAllBytes(jpeg.toPath())).asBitmap().into(8, 8);
        // target.get() blocks until the load finishes, so it waits on another thread while this
        // thread keeps idling the main looper for the load to progress.
        Future<Bitmap> bitmap = Executors.newSingleThreadExecutor().submit(() -> target.get());
        while (!bitmap.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        assertEquals(Bitmap.Config.ARGB_8888, bitmap.get().getConfig());
    }
}
