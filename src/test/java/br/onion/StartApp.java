/*
 * Walks the app from the splash screen through each activity it starts until a BeginActivity is on
 * screen. The first activity is built with Robolectric, and each later one comes from
 * waitForStarted and launch, both inherited from AppTestSupport. show prints every activity it is
 * handed and renders its window to a 480x800 PNG.
 */
package br.onion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app from its launcher against the replacement backend
 * until BeginActivity shows, printing each activity and saving a screenshot of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        Activity shown = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(shown);
        while (!(shown instanceof BeginActivity)) {
            Intent next = waitForStarted();
            shown = launch(next);
            show(shown);
        }
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("Shown: " + name);
        View root = activity.getWindow().getDecorView();
        // The decor view has no size of its own, so it is measured exactly at 480x800 and laid out
        // there before drawing; without this it would draw into the bitmap at whatever size it
        // last had.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        // The file is named by the activity's simple class name, so an activity shown twice keeps
        // only its latest screenshot.
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
