package renvania.musicplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * Helpers for time rounding and for cropping, rotating and rounding album art bitmaps.
 */
public class BitmapUtils
{
	//returns the ceiling of seconds in minutes.
	public static int toMinutesCeil(int seconds)
	{
		// Integer division truncates, so any remainder adds a minute. For non-negative input, 125
		// s gives 2 + 1 = 3 and 120 s gives exactly 2.
		if(seconds % 60 != 0) return seconds / 60 + 1;
		else return seconds / 60;
	}

	//returns a square crop of the image (side = shorter edge, centered horizontally, starting at the top row).
	public static Bitmap cropToSquare(Bitmap bitmap)
	{
		try
		{
			Bitmap result = null;

			int width  = bitmap.getWidth();
			int height = bitmap.getHeight();
			// The whole source image is copied into memory: a 1000x800 bitmap needs 800,000 ints.
			int[] pixels = new int[width * height];

			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			int newWidth  = (width < height ? width : height);
			int newHeight = newWidth;

			int[] colors = new int[newWidth * newHeight];

			for(int i = 0; i < newHeight; i++)
			{
				// The column window is centered. For width 1000 and height 800, j runs from 100 to
				// 899 and n from 0 to 799. When the image is taller than wide, all columns are
				// kept and only the top rows are used.
				for(int j = (width - newWidth) / 2, n = 0; j < (width + newWidth) / 2; j++, n++)
				{

					colors[i * newWidth + n] = pixels[i * width + j];


				}
			}

			result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			result.setPixels(colors, 0, newWidth, 0, 0, newWidth, newHeight);

			return result;
		}
		catch(Exception e)
		{

		}

		// If reading or copying throws, the caller gets the original bitmap, which may not be
		// square.
		return bitmap;
	}


	//rotate a bitmap:
	public static Bitmap rotateBitmap(Bitmap sourceBitmap, int degrees)
    {
        Matrix matrix = new Matrix();
		matrix.postRotate(degrees);

		// Filtering interpolates the rotated pixels. The output takes the rotated bounds, so 90
		// degrees swaps width and height.
		return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
    }

	//transform into a rounded corner drawable for ui (corner radius is a twentieth of the side)
	public static Drawable toRoundedDrawable(Bitmap bitmap, Context context)
	{
		Bitmap square = cropToSquare(bitmap);
		// Uses the shorter side in case the crop fell back to the original. A 400px side gives a
		// radius of 20.
		int radius = (square.getWidth() < square.getHeight() ? square.getWidth() : square.getHeight()) / 20;
		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), square);
		drawable.setCornerRadius(radius);
		return drawable;
	}

}
