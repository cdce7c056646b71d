/*
 * Wraps one Android Bitmap, built from a blank size, encoded bytes, an ARGB pixel array or a
 * region of another Image. Settings.highColor picks ARGB_8888 over ARGB_4444 for decoded and
 * pixel-built images. getGraphics hands the bitmap to a GameCanvas for drawing.
 */
package javax.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class Image {

    private Image(Bitmap bmp) {
        this.bitmap = bmp;
    }

    /**
     * Uses RGB_565, which has no alpha channel, whatever Settings.highColor says.
     */
    public static Image createBlank(int width, int height) {
        return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
    }

    /**
     * Decodes the first size bytes of data. Undecodable bytes make BitmapFactory return null,
     * which becomes the wrapped bitmap.
     */
    public static Image createFromBytes(byte[] data, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if(Settings.highColor) {
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }
        return new Image(BitmapFactory.decodeByteArray(data, 0, size, opts));
    }

    public static Image createFromBytesConfig(byte[] data, int size, Bitmap.Config config) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = config;
        return new Image(BitmapFactory.decodeByteArray(data, 0, size, opts));
    }

    public static final Image createFromPixels(int[] pixels, int width, int height) {
        return new Image(Bitmap.createBitmap(pixels, width, height,
                ( Settings.highColor ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444 )));
    }

    public static Image createSubImage(Image img, int aX, int aY, int aWidth, int aHeight, int aTransform) {
        Bitmap bmp = Bitmap.createBitmap(img.bitmap, aX, aY, aWidth, aHeight);
        bmp = GameCanvas.transform( bmp, aTransform);
        return new Image(bmp);
    }

    public final Bitmap getBitmap() { return bitmap;  }

	/**
	 * Fills data from index 0, with scanlength entries per row. For width 10, height 4 and
	 * scanlength 10, data needs at least 40 entries.
	 */
	public final void getRGB(final int[] data, final int scanlength, int x, int y, int width, int height) {
        bitmap.getPixels(data, 0, scanlength, x, y, width, height);
	}

	public final int getWidth() {
        return this.bitmap.getWidth();
	}

	public final int getHeight() {
        return this.bitmap.getHeight();
	}

	public final GameCanvas getGraphics() {
		return new GameCanvas(this.bitmap);
	}

    private Bitmap bitmap;

}
