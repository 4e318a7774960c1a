package io.intercom.input.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * An image the user can draw on with a finger. Each touch stroke becomes one path; the paths are
 * drawn over the image and can be rendered alone, at the view's size, with
 * {@link #getAnnotationsBitmap()}.
 */
public class AnnotatedImageView extends ImageView {
    private final List<Path> paths = new ArrayList<Path>();
    private final Paint paint = new Paint();
    private Path currentPath;

    public AnnotatedImageView(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(x, y);
                paths.add(currentPath);
                break;
            case MotionEvent.ACTION_MOVE:
                currentPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                currentPath.lineTo(x, y);
                currentPath = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * The number of strokes drawn since the last clear().
     */
    public int getPathCount() {
        return paths.size();
    }

    /**
     * The strokes alone on a transparent bitmap of the view's size.
     */
    public Bitmap getAnnotationsBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    /**
     * Removes every stroke.
     */
    public void clear() {
        paths.clear();
        currentPath = null;
        invalidate();
    }
}
