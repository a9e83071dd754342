package com.galtenia.songs.levycohe;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: each launcher screen run through AppHost and drawn to target/launch/&lt;Activity&gt;.png.
 * Run with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void songsScreen() throws Exception {
        draw(new AppHost().start(Audio535668.class).get());
    }

    @Test
    public void gallery() throws Exception {
        draw(new AppHost().start(Gallery203028.class).get());
    }

    private static void draw(Activity activity) throws Exception {
        final View root = activity.getWindow().getDecorView().getRootView();
        // The decor view is drawn at its laid-out size. A zero width or height would make
        // createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File out = new File("target/launch/" + activity.getClass().getSimpleName() + ".png");
        // Creates target/launch on the first run; an existing folder is left as it is.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
