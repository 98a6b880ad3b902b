/*
 * Holds one Android Bitmap with its cached size, format code and alpha flag, plus an optional
 * Canvas for drawing into it. Instances are built by static factories: decodeBytes and
 * loadResource decode image data through wrap, and create allocates a blank bitmap. Format code 0
 * means RGB_565 and 1 means ARGB_8888. Decoded textures must go through ensureMutable before
 * drawing or setPixel; resize swaps in a new bitmap and updates the cached size, and dispose
 * recycles the bitmap.
 */
package app.graphics;

import evvadex.engine.ByteUtil;
import evvadex.engine_gl.MathUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class TextureBitmap {
	Bitmap bitmap;
	/**
	 * Null until ensureMutable runs (create calls it when mutable is set); resize replaces it only
	 * if one already exists.
	 */
	Canvas canvas;
	private int width = 0;
	private int height = 0;
	private int config = -1; //565 or 8888
	private boolean hasAlpha = false;

	// ==============================================
	public static TextureBitmap decodeBytes(byte data[], int offset, int length,	int pfmt) {
		return decodeByteArray(data, pfmt, offset, length);
	}

	// ==============================================
	// private methods
	private void release() {
		recycleBitmap();
	}
	
	private void recycleBitmap() {
		// Frees the pixel memory and clears the reference, so getBitmap then returns null while
		// width and height keep their old values.
		bitmap.recycle();
		bitmap = null;
	}

	private int makeMutable() {
		if (bitmap == null) {
			return -1;
		}
		// An already mutable bitmap is drawn into directly, and its canvas is created once and
		// then reused.
		if (bitmap.isMutable()) {
			if (canvas == null) canvas = new Canvas(bitmap);
			return 0;
		}
		// Otherwise a mutable copy in the same config replaces the original, which is recycled at
		// once, so a Bitmap obtained earlier from getBitmap can no longer be used.
		Bitmap b1 = bitmap.copy(bitmap.getConfig(), true);
		bitmap.recycle();
		bitmap = b1;
		// A failed copy leaves no bitmap at all because the original is already recycled; -1
		// reports this.
		if (bitmap == null) {
			canvas = null;
			return -1;
		}
		canvas = new Canvas(bitmap);
		return 0;
	}

	private void logTextureError() {
		Log.write(1, "TEXMNGR", "Damn it!");
	}
	
	// ==============================================
	// public methods
	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public final boolean hasAlpha() {
		return hasAlpha;
	}

	// ==============================================
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public Canvas getCanvas() {
		return canvas;
	}
	
	// ==============================================
	// class methods
	public int ensureMutable() {
		return makeMutable();
	}
	
	// ==============================================

	public static TextureBitmap loadResource(int res, int pfmt) {
		return decodeResource(res, pfmt);
	}

	// allocates an empty bitmap; config 1 means ARGB_8888 with alpha, otherwise RGB_565
	public static TextureBitmap create(int width, int height, int config, boolean mutable) {
		TextureBitmap texture = new TextureBitmap();
		texture.width = width;
		texture.height = height;
		texture.config = config;
		// Only code 1 gets an alpha channel; allocateBitmap creates every other code as RGB_565.
		texture.hasAlpha = config == 1;
		allocateBitmap(texture);
		// Bitmap.createBitmap already yields a mutable bitmap, so this step only attaches a
		// canvas.
		if (mutable) {
			texture.ensureMutable();
		}
		return texture;
	}

	private static void allocateBitmap(TextureBitmap texture) {
		Bitmap.Config bitmapConfig = texture.getConfig() == 1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		texture.bitmap = Bitmap.createBitmap(texture.width, texture.height, bitmapConfig);
	}

	// releases the texture's bitmap; always returns null
	public static TextureBitmap dispose(TextureBitmap texture) {
		// A null texture is accepted; returning null lets a caller clear its reference in one
		// statement, as in tex = dispose(tex).
		if (texture == null) {
			return null;
		}
		texture.release();
		return null;
	}

	private static TextureBitmap decodeByteArray(byte[] data, int pfmt, int offset, int length) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// pfmt 0 asks for RGB_565 and any other value asks for ARGB_8888; the decoder may still
		// choose another config, so wrap records the real one.
		options.inPreferredConfig = (pfmt == 0 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		Bitmap decoded = null;
		try {
			// A decode failure either returns null or is caught here, and both cases end as a null
			// result from wrap.
			decoded = BitmapFactory.decodeByteArray(data, offset, length, options);
		} catch (Exception e) {
			Log.warn("BitmapFactory.decodeStream exception!");
		}
		return wrap(decoded);
	}
	
	private static TextureBitmap decodeResource(int id, int pfmt) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = (pfmt == 0 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		// The resource id is turned into a stream by Log.openStream; undecodable data yields null.
		return wrap(BitmapFactory.decodeStream(Log.openStream(id), null, options));
	}
		
	// ==============================================
	public int resize(float scale, boolean powerOfTwo) {
		return resizeInternal(scale, powerOfTwo);
	}
	
	public final int getConfig() {
		return config;
	}
	
	// ==============================================
	public void setPixel(int x, int y, int value) {
		writePixel(x, y, value);
	}

	// ==============================================
	// private methods
	
	private static TextureBitmap wrap(Bitmap b1) {
		if (b1 == null)
			return null;
		TextureBitmap texture = new TextureBitmap();
		texture.bitmap = b1;
		texture.width = b1.getWidth();
		texture.height = b1.getHeight();
		texture.hasAlpha = b1.hasAlpha();
		// Every config other than RGB_565 is recorded as 1.
		if (b1.getConfig() == Bitmap.Config.RGB_565) {
			texture.config = 0;
		} else {
			texture.config = 1;
		}
		return texture;
	}
	
	// ==============================================
	private int resizeInternal(float scale, boolean powerOfTwo) {
		Bitmap source = this.bitmap;
		// Example: a 100x60 bitmap at scale 0.5 gives scaledWidth 50 and scaledHeight 30.
		int scaledWidth = Math.round(source.getWidth() * scale);
		int scaledHeight = Math.round(source.getHeight() * scale);
		int targetHeight;
		int targetWidth;
		// With powerOfTwo the new bitmap takes the sizes returned by MathUtil.nextPowerOfTwo,
		// while the scaled image still fills only scaledWidth x scaledHeight at the top left.
		if (powerOfTwo) {
			targetWidth = MathUtil.nextPowerOfTwo(scaledWidth);
			targetHeight = MathUtil.nextPowerOfTwo(scaledHeight);
		} else {
			targetWidth = scaledWidth;
			targetHeight = scaledHeight;
		}

		Paint paint = new Paint();
		// Filtering smooths the scaled image, and SRC writes source pixels, alpha included,
		// without blending them with the new bitmap.
		paint.setFilterBitmap(true);
		PorterDuffXfermode srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
		paint.setXfermode(srcMode);

		Bitmap resized;
		try {
			resized = Bitmap.createBitmap(targetWidth, targetHeight, source.getConfig());
		} catch (OutOfMemoryError oom) {
			Log.write(1, "TEXMNGR", "resizeBitmap() OutOfMemoryError!");
			oom.printStackTrace();
			ByteUtil.reportError(oom);
			logTextureError();
			ByteUtil.sleep(300);
			return -1;
		}

		Canvas target = new Canvas(resized);
		Rect srcRect = new Rect(0, 0, source.getWidth(), source.getHeight());
		Rect dstRect = new Rect(0, 0, scaledWidth, scaledHeight);
		target.drawBitmap(source, srcRect, dstRect, paint);
		
		// Padding is filled when either dimension grows; a strip that does not grow is empty and
		// draws nothing.
		if (targetWidth > scaledWidth || targetHeight > scaledHeight) {
			// stretch the last column and row into the padding
			paint.setFilterBitmap(false);
			// Filtering is off so the single edge column or row is copied unblended; dstRect names
			// a source rectangle here, and the right-most column fills the strip to the right of
			// the image while the bottom row fills the strip below it.
			dstRect = new Rect(source.getWidth() - 1, 0, source.getWidth(), source.getHeight());
			Rect padRect = new Rect(scaledWidth, 0, targetWidth, scaledHeight);
			target.drawBitmap(source, dstRect, padRect, paint);
			dstRect = new Rect(0, source.getHeight() - 1, source.getWidth(), source.getHeight());
			padRect = new Rect(0, scaledHeight, scaledWidth, targetHeight);
			target.drawBitmap(source, dstRect, padRect, paint);
		}
		
		// The source is recycled only after every draw from it. Width, height and an attached
		// canvas then follow the new bitmap, padding included.
		source.recycle();
		this.bitmap = resized;
		// A canvas is swapped in only when one existed, so a texture without a canvas still has
		// none.
		if (this.canvas != null)
			this.canvas = target;
		this.width = this.bitmap.getWidth();
		this.height = this.bitmap.getHeight();
		return 0;
	}
	
	// ==============================================
	private void writePixel(int xpos, int ypos, int color) {
		// Bitmap.setPixel needs a mutable bitmap and x, y inside it; decoded textures are
		// immutable until ensureMutable.
		bitmap.setPixel(xpos, ypos, color);
	}
	
}
