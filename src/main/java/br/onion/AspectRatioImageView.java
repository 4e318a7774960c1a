package br.onion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.loopj.android.image.SmartImageView;

/**
 * Visual resource to resize the components (derived from ImageView) based on its aspectRatio.
 */
public class AspectRatioImageView extends SmartImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Height follows width at the drawable's aspect ratio using integer division. For example,
        // width 600 with a 400x300 drawable gives 600*300/400 = 450. A drawable without a size,
        // such as a colour, is measured like no drawable.
        if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
}
