// Stand-in for Intercom's ImageLoader (not served): gives the bitmap an image view shows.
package io.intercom.composer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ImageLoader {

    /** The view's bitmap, or null when it is not an ImageView showing a bitmap. */
    public Bitmap getBitmapFromView(View view) {
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        return null;
    }
}
