// Stand-in for android.support.v4.graphics.drawable.RoundedBitmapDrawable (Android Support Library),
// which no registry serves. Draws a bitmap stretched to the bounds, with rounded corners.
package android.support.v4.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class RoundedBitmapDrawable extends Drawable
{
    private final Bitmap bitmap;
    private final BitmapShader shader;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private final int targetDensity;
    private float cornerRadius;

    RoundedBitmapDrawable(Resources res, Bitmap bitmap)
    {
        this.bitmap = bitmap;
        targetDensity = res != null ? res.getDisplayMetrics().densityDpi : DisplayMetrics.DENSITY_DEFAULT;
        shader = bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    public void setCornerRadius(float cornerRadius)
    {
        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (bitmap == null)
        {
            return;
        }
        rect.set(getBounds());
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(matrix);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getIntrinsicWidth()
    {
        return bitmap == null ? -1 : bitmap.getScaledWidth(targetDensity);
    }

    @Override
    public int getIntrinsicHeight()
    {
        return bitmap == null ? -1 : bitmap.getScaledHeight(targetDensity);
    }

    @Override
    public void setAlpha(int alpha)
    {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity()
    {
        // Always translucent here; the Support Library version reports opaque for a filled,
        // unrounded bitmap without alpha drawn at full alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
