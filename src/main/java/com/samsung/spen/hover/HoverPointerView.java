/*
 * Canvas view used as an offscreen renderer for hover pointer icons. Each icon method returns a
 * new BitmapDrawable, or null when its input is null, its refresh flag is true, or no asset loads;
 * the pen icon is the exception, building a canvas preview when the flag is true. Pen icons are
 * drawn either by replaying a stroke on this view or as a plain circle. The other icons are read
 * from PNG assets, first under the shared static resource path through the AssetManager, then
 * through the class loader, and are copied into mutable ARGB_8888 bitmaps, some of them
 * recoloured.
 */
package com.samsung.spen.hover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.samsung.sdraw.CanvasView;
import com.samsung.sdraw.PenSettingInfo;
import com.samsung.spen.canvas.listeners.ObjectConverter;

import java.io.IOException;
import java.io.InputStream;

import unnamed.HoverBitmapInfo;
import unnamed.HoverPenInfo;
import unnamed.HoverTextInfo;

public class HoverPointerView extends CanvasView {
	/**
	 * Static, so the one path set by the controller applies to every instance; null skips the
	 * AssetManager lookup.
	 */
	private static String resourcePath = null;
	private Context context = null;

	// resourcePath setter called from DefaultPenHoverController
	public static void setResourcePath(String path) {
		resourcePath = path;
	}

	public HoverPointerView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * PenHoverManager passes true here for mode 3, which yields a 100x100 canvas preview;
	 * otherwise raw type 4 gets an outline circle and any other type is drawn as a stroke on this
	 * view and captured into a 100x100 bitmap.
	 */
	public final Drawable renderPenIcon(HoverPenInfo penInfo, boolean refresh) {
		Drawable penIcon = null;
		if (penInfo == null) {
			return null;
		} else if (refresh == true) {
			PenSettingInfo penOption = buildPenSettings(penInfo);
			Bitmap penIconBitmap = createPenPreview(penOption, 100, 100);
			penIcon = new BitmapDrawable(this.getResources(), penIconBitmap);
		} else {
			if (penInfo.getType() != 4) {
				// draws a short stroke at the centre and captures it into a bitmap
				clear(false);
				PenSettingInfo penOption = buildPenSettings(penInfo);
				setPenSettingInfo(penOption);
				// The view is cleared first so earlier strokes stay out of the icon; the action
				// codes then run 0, 2 five times, 1, matching MotionEvent's down, move and up
				// values, all at (50,50), the centre of the bitmap.
				injectTouchEvent(0, 50.0F, 50.0F, 1.0F,
						1, System.currentTimeMillis(),
						System.currentTimeMillis());
				for (int i = 0; i < 5; i++) {
					injectTouchEvent(2, 50.0F, 50.0F, 1.0F,
							1, System.currentTimeMillis(),
							System.currentTimeMillis());
				}
				injectTouchEvent(1, 50.0F, 50.0F, 1.0F,
						1, System.currentTimeMillis(),
						System.currentTimeMillis());
				int size = 100;
				Bitmap testBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				drawInto(testBitmap);
				penIcon = new BitmapDrawable(getResources(), testBitmap);
			} else {
				// pen type 4 is shown as an outlined circle of the pen size
				final int i = 100;
				final Bitmap testBitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888);
				final Canvas testCanvas = new Canvas();
				final Paint paint2 = new Paint();
				testCanvas.setBitmap(testBitmap);
				// The size is truncated and halved for the radius: size 20 gives a circle of
				// radius 10 centred in the 100x100 bitmap, and sizes above 100 run past its edges.
				int cursorRadius = (int) penInfo.getSize();
				paint2.setColor(Color.BLACK);
				paint2.setAntiAlias(true);
				paint2.setStrokeWidth(1.0f);
				paint2.setStyle(Paint.Style.STROKE);
				final float a = 50.0F;
				final float b = 50.0F;
				float penTypeEraserSize = cursorRadius / 2.0F;
				testCanvas.drawCircle(a, b, penTypeEraserSize, paint2);
				penIcon = new BitmapDrawable(this.getResources(), testBitmap);
			}
		}
		return penIcon;
	}

	/**
	 * Returns a mutable copy of asset 0 when an info is given and refresh is false; otherwise
	 * null.
	 */
	public final Drawable copyBitmapIcon(HoverBitmapInfo bitmapInfo, boolean refresh) {
		BitmapDrawable bitmap = null;
		if ((bitmapInfo != null) && (refresh == false)) {
			Bitmap localBitmap2 = loadPointerBitmap(0);
			if (localBitmap2 != null) {
				localBitmap2 = localBitmap2.copy(Bitmap.Config.ARGB_8888, true);
				bitmap = new BitmapDrawable(this.getResources(),localBitmap2);
			}
		}
		return bitmap;
	}

	public final Drawable tintTextIcon(HoverTextInfo textInfo, boolean refresh) {
		BitmapDrawable bitmap = null;
		if (textInfo != null) {
			if (refresh == false) {
				Bitmap localBitmap2 = loadPointerBitmap(1);
				if (localBitmap2 != null) {
					// Decoded bitmaps are immutable by default; the mutable copy is what lets
					// recolorBitmap call setPixels.
					localBitmap2 = localBitmap2.copy(Bitmap.Config.ARGB_8888, true);
					if (localBitmap2 != null) {
						// Every pure-white pixel takes the RGB of the text colour while keeping
						// its own alpha.
						recolorBitmap(localBitmap2, -1, textInfo.getColor());
						bitmap = new BitmapDrawable(this.getResources(),localBitmap2);
					}
				}
			}
		}
		return bitmap;
	}

	public final Drawable getPickerIcon(boolean refresh) {
		Drawable pickerIcon = null;
		if (refresh == false) {
            Bitmap mIcon = loadPointerBitmap(2);
            if (mIcon != null) {
                Bitmap mIconBitmap = mIcon.copy(Bitmap.Config.ARGB_8888, true);
                pickerIcon = new BitmapDrawable(this.getResources(), mIconBitmap);
            }
        }
		return pickerIcon;
	}

	public final Drawable getSizedIcon(int penSize, boolean refresh) {
		Drawable sizedIcon = null;
		if (refresh == false) {

			Bitmap mIcon = loadPointerBitmap(2);
			if (mIcon != null) {
				Bitmap mIconBitmap = mIcon.copy(Bitmap.Config.ARGB_8888, true);
				if (mIconBitmap != null) {
					recolorBitmap(mIconBitmap, -1, penSize);
					sizedIcon = new BitmapDrawable(this.getResources(), mIconBitmap);
				}
			}
		}
		return sizedIcon;
	}

	/**
	 * Maps the hover pen info onto a PenSettingInfo: the type goes through
	 * ObjectConverter.fillType, the size is truncated and clamped, and alpha and colour are set
	 * both globally and for that type.
	 */
	private static PenSettingInfo buildPenSettings(HoverPenInfo penInfo) {
        if (penInfo == null) {
            return null;
        } else {
			int penType = penInfo.getType();
			float penSize = penInfo.getSize();
			int penColor = penInfo.getColor();
			
			PenSettingInfo penOption = new PenSettingInfo((byte) 0);
			int penType2 = ObjectConverter.fillType(penType);
			penOption.setType(penType2);
			int tempSize = (int) penSize;
			// Truncation comes first, so 0.7 becomes 0 and is then raised to 1.
			if (tempSize <= 0) {
				tempSize = 1;
			}
			// Set size range to fit settings size range.
			if (penType2 == 4) {
				if (tempSize > 69) {
					tempSize = 69;
				}
				penOption.setEraserWidth(tempSize);
				penOption.setEraserHoverWidth(tempSize);
			} else {
				if (tempSize > 72) {
					tempSize = 72;
				}
				penOption.setPenWidth(penType2, tempSize);
			}
			// The shift binds before the mask, and the mask drops the sign extension: 0x80FF0000
			// shifts to 0xFFFFFF80, which masks to 0x80, that is 128.
			int alphaValue = penColor >> 24 & 0xFF;
			penOption.setAlpha(alphaValue);
			penOption.setPenAlpha(penType2, alphaValue);
			penOption.setColor(penColor);
			penOption.setPenColor(penType2, penColor);
			return penOption;
		}
	}

	/**
	 * Ids 0, 1 and 2 select the text, filling and picker PNGs; any other id leaves both paths null
	 * and returns null.
	 */
	private Bitmap loadPointerBitmap(int IconId) {
        String assetPath = null;
		Bitmap tempResourceBitmap = null;
		InputStream uri = null;
		if (resourcePath != null) {
			if (IconId == 0) {
				assetPath = resourcePath.concat("/sdk_embeded_icon/hover_pointer_text.png");
			} else if (IconId == 1) {
				assetPath = resourcePath.concat("/sdk_embeded_icon/hover_pointer_filling.png");
			} else if (IconId == 2) {
				assetPath = resourcePath.concat("/sdk_embeded_icon/hover_pointer_picker.png");
			}
			try {
				if (assetPath != null) {
					// An IOException is printed and leaves uri null, so the class-loader lookup is
					// tried next.
					uri = context.getAssets().open(assetPath);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (uri == null) {
			// falls back to the assets packaged with the class loader
			if (IconId == 0) {
				assetPath = "sdk_embeded_icon/hover_pointer_text.png";
			} else if (IconId == 1) {
				assetPath = "sdk_embeded_icon/hover_pointer_filling.png";
			} else if (IconId == 2) {
				assetPath = "sdk_embeded_icon/hover_pointer_picker.png";
			}
			if (assetPath != null) {
				ClassLoader classLoader = getClass().getClassLoader();
				// The class-loader path has an "assets/" prefix and no leading slash, so it
				// resolves among the class loader's resources.
				uri = classLoader.getResourceAsStream("assets/" + assetPath);
			}
		}
		if (uri != null) {
			// decodeStream returns null for undecodable data, which callers treat as no icon; the
			// stream is closed afterwards.
			tempResourceBitmap = BitmapFactory.decodeStream(uri);
			try {
				uri.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return tempResourceBitmap;
	}

	/**
	 * Replaces the colour of white pixels with newColor, keeping their alpha.
	 * @return always true
	 */
	private static boolean recolorBitmap(Bitmap src, int oldColor, int newColor) {
		// Only the low 24 bits of newColor are used; its alpha byte is dropped.
		int rgb = 0x00FFFFFF & newColor;
		int width = src.getWidth();
		int height = src.getHeight();
		int size = width * height;
		int[] pixels = new int[size];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < size; ++i) {
			// The arithmetic shift sign-extends alpha values of 128 or more (0x80 yields
			// 0xFFFFFF80), but shifting left by 24 below restores exactly 0x80 in the top byte.
			int alpha = (pixels[i] & 0xFF000000) >> 24;
			// Only an exact 0xFFFFFF match changes; near-white antialiased edges keep their
			// colour.
			if ((pixels[i] & 0x00FFFFFF) == 0x00FFFFFF) {
				pixels[i] = (alpha << 24) | rgb;
			}
		}
		src.setPixels(pixels, 0, width, 0, 0, width, height);
		return true;
	}
}
