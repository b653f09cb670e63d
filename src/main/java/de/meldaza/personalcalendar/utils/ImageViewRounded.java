package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewRounded extends ImageView {

    public ImageViewRounded(Context context) {
        super(context);
    }

    public ImageViewRounded(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewRounded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final BitmapDrawable drawable = (BitmapDrawable) getDrawable();

        if (drawable == null) {
            return;
        }

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        final Bitmap b =  drawable.getBitmap();

        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        Bitmap roundBitmap;
        
        if(w != b.getWidth() || h != b.getHeight())
        
        	roundBitmap =  Bitmap.createScaledBitmap(b, w, h, true);
        else
        	roundBitmap = b;
        
        canvas.drawBitmap(roundCorners(this.getContext(), roundBitmap, 50, w, h, false, false, false, false), 0, 0, null);
    }
    
    /**
     *  Returns a rounded bitmap
     * @param context
     * @param source source bitmap
     * @param pixels the radius of the rounded corners in dp
     * @param w the width of the desired bitmap
     * @param h the height of the desired bitmap
     * @param topleft not used, all corners are rounded
     * @param topright not used, all corners are rounded
     * @param bottomleft not used, all corners are rounded
     * @param bottomright not used, all corners are rounded
     * @return the rounded bitmap, or the source bitmap if there is not enough memory
     */
    public static Bitmap roundCorners(Context context, Bitmap source, int pixels, int w, int h, boolean topleft, boolean topright, boolean bottomleft, boolean bottomright)
    {
        try
        {
        	Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            
        	Canvas canvas = new Canvas(output);
            final float densityMultiplier = context.getResources().getDisplayMetrics().density;        

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, w, h);        
            final RectF rectF = new RectF(rect);
            final float roundPx = pixels * densityMultiplier;        

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);        
            
            //draw rectangle
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));        
            canvas.drawBitmap(source, 0,0, paint);
            
            return output;
        }
        catch(OutOfMemoryError e)
        {
            return source;
        }        
    }

}
