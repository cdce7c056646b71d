/*
 * Holds one image for a sheet in one of three forms: a bitmap with its encoded bytes, raw bytes in
 * a direct buffer, or an int pixel array. write serialises the bitmap or int form for
 * TextureCache's disk cache. upload copies the image into the bound texture at a given offset and
 * then drops the bitmap and the int pixels. addBorder and swapRedBlue work on the int form only.
 */
package com.tordetix.droid.atlas;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class TextureImage {
    protected ByteBuffer directBuffer;
    protected Bitmap bitmap;
    protected int width;
    protected int height;

    protected int[] pixels;
    /**
     * True only when this image may recycle the bitmap after upload; the two-argument constructor
     * leaves the bitmap to the caller.
     */
    protected boolean recycleBitmap;
    protected byte[] pixelBytes;

    public TextureImage(Bitmap bitmap, byte[] pixelBytes) {
        this(bitmap, pixelBytes, false);
    }

    public TextureImage(Bitmap bitmap, byte[] pixelBytes, boolean recycleBitmap) {
        this.bitmap = bitmap;
        this.pixelBytes = pixelBytes;
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        this.recycleBitmap = recycleBitmap;
    }

    /**
     * Copies the bytes into a new direct buffer and rewinds it, so GL reads from the first byte.
     */
    public TextureImage(byte[] pixels, int width, int height) {
        directBuffer = ByteBuffer.allocateDirect(pixels.length);
        directBuffer.put(pixels);
        ((Buffer) directBuffer).position(0);

        this.width = width;
        this.height = height;
    }

    public TextureImage(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    // Gives fully transparent pixels the color of an opaque neighbour so filtering does not bleed dark edges.
    private void fillEdges() {
        final int[] offsets = new int[]{
                -1, 1, -width, width,
                -width - 1, -width + 1, width - 1, width + 1
        };
        // Only interior pixels are checked, so every neighbour offset stays inside the array;
        // direct neighbours are tried before diagonals. A filled pixel keeps alpha 0, so it never
        // serves as a source and colour spreads only one pixel deep: 0x00000000 beside 0xFF336699
        // becomes 0x00336699.
        for (int y = 1; y < height - 1; y++) {
            final int row = y * width;
            for (int x = 1; x < width - 1; x++) {
                final int i = row + x;
                if ((pixels[i] & 0xff000000) == 0x00000000) {
                    for (int j = 0; j < offsets.length; j++) {
                        final int neighbor = pixels[i + offsets[j]];
                        if ((neighbor & 0xff000000) != 0x00000000) {
                            pixels[i] = neighbor & 0x00ffffff;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps bits 0-7 with bits 16-23 and keeps alpha and green, so 0xFF112233 becomes 0xFF332211.
     */
    public final void swapRedBlue() {
        for (int i = pixels.length - 1; i >= 0; i--) {
            final int pixel = pixels[i];
            pixels[i] = ((pixel & 0xff) << 16) | ((pixel & 0xff0000) >> 16) | (pixel & 0xff00ff00);
        }
    }

    /**
     * Tag 0 records the encoded bytes. Tag 1 records width, height, byte count and then each pixel
     * low byte first, so 0x11223344 is written as 44 33 22 11. The direct-buffer form has no
     * record and throws. upload drops the bitmap and pixels, so write must come before upload.
     */
    public final void write(DataOutputStream out) throws IOException {
        if (bitmap != null) {
            out.write(0);
            out.writeInt(pixelBytes.length);
            out.write(pixelBytes);
        } else if (pixels != null) {
            out.write(1);
            out.writeInt(width);
            out.writeInt(height);
            final int len = pixels.length;
            out.writeInt(4 * len);
            for (int i = 0; i < len; i++) {
                final int pixel = pixels[i];
                out.write(pixel);
                out.write(pixel >> 8);
                out.write(pixel >> 16);
                out.write(pixel >> 24);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    public final void upload(GL10 gl, int x, int y) {
        if (bitmap != null) {
            // Picks the GL format and type that match the bitmap's config; other configs use the
            // GLUtils overload without them.
            if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE);
            } else if (bitmap.getConfig() == Bitmap.Config.ARGB_4444) {
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap, GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4);
            } else if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5);
            } else {
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap);
            }

            if (recycleBitmap) {
                bitmap.recycle();
            }
            bitmap = null;
        } else if (pixels != null) {
            gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
        } else {
            gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, directBuffer);
        }
        pixels = null;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Pads the int image by one pixel on each side, so a 2x2 image becomes 4x4 with the original
     * in the centre. The side columns are filled first, so copying the first and last full rows
     * afterwards also fills the corners.
     */
    public final void addBorder() {
        if (pixels == null) {
            throw new IllegalArgumentException();
        }

        int[] oldPixels = pixels;
        pixels = new int[(width + 2) * (height + 2)];
        for (int y = 0; y < height; y++) {
            System.arraycopy(oldPixels, y * width, pixels, (y + 1) * (width + 2) + 1, width);
        }

        for (int y = 1; y < height + 1; y++) {
            pixels[(width + 2) * y] = pixels[(width + 2) * y + 1];
            pixels[(width + 2) * y + (width + 1)] = pixels[(width + 2) * y + width];
        }

        System.arraycopy(pixels, (width + 2), pixels, 0, (width + 2));
        System.arraycopy(pixels, height * (width + 2), pixels, (height + 1) * (width + 2), width + 2);

        width += 2;
        height += 2;

        // Runs on the padded size, so the new border pixels serve as neighbours.
        fillEdges();
    }
}
