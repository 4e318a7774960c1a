/*
 * Tests that ImageCompositor flattens the paths drawn on an AnnotatedImageView into a new JPEG in
 * its cache directory. With no paths it hands back the same GalleryImage and writes nothing. With
 * paths it writes one file, clears the view's paths, and returns an image describing the JPEG that
 * keeps the attribution and preview path. If the write fails, the input image is returned again.
 * Strokes are made by dispatching down, move and up touch events across the view.
 */
package io.intercom.input.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;

import io.intercom.composer.ImageLoader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCompositorTest {

    @Test
    public void drawnPathsGoIntoANewJpegOverTheImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cacheDir = context.getCacheDir();
        GalleryImage picked = new GalleryImage.Builder().withAttribution("Foto: Ana").withImageWidth(400)
                .withImageHeight(400).withFileSize(1234).withMimeType("image/png").withFileName("prato")
                .withPreviewPath("/sdcard/prato_p.png").build();
        ImageCompositor compositor = new ImageCompositor(cacheDir, new ImageLoader());
        Bitmap white = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        AnnotatedImageView view = new AnnotatedImageView(context);
        view.setImageBitmap(white);
        // The 80x80 view shows the 40x40 bitmap, so view coordinates are halved into image pixels.
        view.layout(0, 0, 80, 80);

        // With no paths the input is returned as is, and no file appears; the single file counted
        // below is the later one.
        assertSame(picked, compositor.compositeAnnotationsOntoImage(view, picked));

        // two strokes across the 80x80 view land at rows 10 and 30 of the 40x40 image
        stroke(view, 20);
        stroke(view, 60);
        assertEquals(2, view.getPathCount());
        GalleryImage annotated = compositor.compositeAnnotationsOntoImage(view, picked);

        assertEquals(0, view.getPathCount());
        File[] files = cacheDir.listFiles();
        assertEquals(1, files.length);
        assertTrue(annotated.getFileName().startsWith("prato_anno_"));
        assertTrue(files[0].getName().startsWith(annotated.getFileName()) && files[0].getName().endsWith(".jpg"));
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(40, jpeg.getWidth());
        // Image column 20 is view x 40, inside each stroke. The red thresholds leave room for JPEG
        // artifacts.
        for (int y : new int[] {10, 30}) {
            int p = jpeg.getPixel(20, y);
            assertTrue(Integer.toHexString(p), Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80);
        }
        // Row 20 falls between the two strokes and must stay near white.
        int p = jpeg.getPixel(20, 20);
        assertTrue(Integer.toHexString(p), Color.red(p) > 230 && Color.green(p) > 230 && Color.blue(p) > 230);
        assertTrue(annotated.isAnnotated());
        assertEquals("Foto: Ana", annotated.getAttribution());
        // Width and height describe the 40x40 bitmap actually drawn, not the 400x400 given on the
        // input image.
        assertEquals(40, annotated.getImageWidth());
        assertEquals(40, annotated.getImageHeight());
        assertEquals(bytes.length, annotated.getFileSize());
        assertEquals("image/jpeg", annotated.getMimeType());
        assertEquals("/sdcard/prato_p.png", annotated.getPreviewPath());
        // The source bitmap is unchanged, so the strokes were drawn onto a copy.
        assertEquals(Color.WHITE, white.getPixel(20, 10));

        // a failed write gives the input back
        stroke(view, 20);
        // The "gone" directory does not exist, so the JPEG cannot be written and the input comes
        // back.
        assertSame(picked, new ImageCompositor(new File(cacheDir, "gone"), new ImageLoader())
                .compositeAnnotationsOntoImage(view, picked));
    }

    private static void stroke(AnnotatedImageView view, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 4, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 76, y, 0));
    }
}
