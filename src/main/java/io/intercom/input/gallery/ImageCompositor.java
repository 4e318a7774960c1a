/*
 * Burns the drawing layered on an AnnotatedImageView into a copy of the view's rendered image and
 * saves the result as a JPEG in the cache directory. When there is something to draw, it returns a
 * new GalleryImage that describes that file and is marked as annotated. With nothing to draw, or
 * when writing fails, it returns the image it was given.
 */
package io.intercom.input.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import io.intercom.composer.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ImageCompositor {
    /**
     * Directory where the composited JPEG files are written.
     */
    private final File cacheDir;
    private final ImageLoader imageLoader;

    ImageCompositor(File cacheDir, ImageLoader imageLoader) {
        this.cacheDir = cacheDir;
        this.imageLoader = imageLoader;
    }

    GalleryImage compositeAnnotationsOntoImage(AnnotatedImageView annotatedImageView, GalleryImage galleryImage) {
        Bitmap drawing = annotatedImageView.getAnnotationsBitmap();
        Bitmap savedBitmap = imageLoader.getBitmapFromView(annotatedImageView);
        GalleryImage result = galleryImage;

        // With no rendered bitmap or no drawn paths there is nothing to composite, so the input
        // image is returned unchanged.
        if (savedBitmap != null && annotatedImageView.getPathCount() != 0) {
            // Copied as a mutable bitmap because a Canvas can only draw into a mutable bitmap.
            Bitmap editedSavedBitmap = savedBitmap.copy(savedBitmap.getConfig(), true);
            Canvas canvas = new Canvas(editedSavedBitmap);
            // The drawing is stretched to cover the whole saved bitmap: a 500x500 drawing over a
            // 1000x800 image is scaled by 2 across and by 1.6 down.
            Rect src = rectForBitmap(drawing);
            Rect dest = rectForBitmap(savedBitmap);
            canvas.drawBitmap(drawing, src, dest, null);

            // The view is cleared before saving, so its annotations are gone even when the file
            // write below fails and the original image is returned.
            annotatedImageView.clear();

            FileOutputStream outStream = null;
            try {
                String fileName = galleryImage.getFileName() + "_anno_" + System.currentTimeMillis();
                // createTempFile adds random characters to the prefix, so the file on disk is
                // named differently from fileName. The "_anno_" part also keeps the prefix above
                // the three-character minimum.
                File file = File.createTempFile(fileName, ".jpg", cacheDir);
                outStream = new FileOutputStream(file);
                editedSavedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                // Dimensions, size and type are those of the new JPEG file.
                result = new GalleryImage.Builder()
                        .withAttribution(galleryImage.getAttribution())
                        .withImageWidth(editedSavedBitmap.getWidth())
                        .withImageHeight(editedSavedBitmap.getHeight())
                        .withFileSize(file.length())
                        .withMimeType("image/jpeg")
                        .withPath(file.getAbsolutePath())
                        .withFileName(fileName)
                        .withPreviewPath(galleryImage.getPreviewPath())
                        .withIsAnnotated(true)
                        .build();
            } catch (IOException e) {
                Log.e("Intercom", "Couldn't composite images: " + e.getMessage());
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        Log.e("Intercom", "Couldn't close stream: " + e.getMessage());
                    }
                }
            }
        }

        return result;
    }

    private static Rect rectForBitmap(Bitmap bitmap) {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
