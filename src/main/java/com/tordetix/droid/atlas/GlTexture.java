/*
 * Wraps one GL texture made from a bitmap. On its first call load generates the texture name, sets
 * linear filtering, uploads the bitmap and recycles it, and later calls only bind the texture.
 * unload deletes the texture, and the two methods raise and lower TextureCache.loadedCount.
 */
package com.tordetix.droid.atlas;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class GlTexture {
    protected int textureId;
    protected Bitmap bitmap;
    protected int width;
    protected int height;
    protected boolean loaded;

    protected GlTexture() { }

    public void unload(GL10 gl) {
        // Does nothing without a context or when nothing was uploaded.
        if (loaded && gl != null) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glDeleteTextures(1, new int[]{textureId}, 0);
            loaded = false;
            TextureCache.loadedCount--;
        }
    }

    public void load(GL10 gl) {
        if (!loaded) {
            int[] tmpTex = new int[1];
            gl.glGenTextures(1, tmpTex, 0);
            textureId = tmpTex[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

            // The bitmap is gone after the first upload, so loading again after unload needs a new
            // bitmap assigned first.
            bitmap.recycle();
            bitmap = null;

            loaded = true;
            TextureCache.loadedCount++;
        } else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
