/*
 * Static registry behind texture packing: groups maps a path to its SheetGroup, fonts maps a point
 * size to one glyph page, and freeSheets holds idle sheets that takeSheet hands out again. Image
 * sets are mirrored as key + ".cache" files in the app's files directory, so groups can rebuild
 * sheet contents later. init must run before getTexture, since groups is null until then.
 * reloadAll and releaseAll record the GL10 that invalidateAll and SheetGroup.clear later use.
 */
package com.tordetix.droid.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public final class TextureCache {
    protected static File cacheDir;
    protected static Set reloadNames = new HashSet();
    protected static Map groups;
    protected static Map fonts = new HashMap();
    protected static List freeSheets = new ArrayList();
    protected static GL10 gl;
    public static int loadedCount = 0;

    /**
     * Creates the group for a path on first use and names it after the path, which SheetGroup
     * checks against reloadNames.
     */
    public static GlTexture getTexture(String path, String name, TextureImage[] images, int[][] coords) {
        SheetGroup group = (SheetGroup) groups.get(path);
        if (group == null) {
            group = new SheetGroup();
            group.name = path;
            groups.put(path, group);
        }

        return group.packTexture(name, images, coords);
    }

    public static GlyphTextureCache getFontPage(Typeface font, int size) {
        GlyphTextureCache fontPage;

        // Pages are keyed by size alone, so the typeface passed in only matters when the page is
        // first built.
        if (fonts.containsKey(size)) {
            fontPage = (GlyphTextureCache) fonts.get(size);
        } else {
            int width = 1024;
            int height = 512;
            // Sizes up to 16 get a 512x512 page, and larger sizes get 1024x1024.
            if (size <= 16) {
                width = 512;
                height = 512;
            } else {
                height = 1024;
            }

            fontPage = new GlyphTextureCache(font, size, width, height);
            fonts.put(size, fontPage);
        }

        return fontPage;
    }

    /**
     * Removes and returns the first free sheet of exactly the requested size, or else allocates a
     * new one.
     */
    protected static PackedSheet takeSheet(int width, int height) {
        PackedSheet sheet;

        for (int i = 0; i < freeSheets.size(); i++) {
            sheet = (PackedSheet) freeSheets.get(i);
            if (sheet.getWidth() == width && sheet.getHeight() == height) {
                freeSheets.remove(i);
                return sheet;
            }
        }

        sheet = new PackedSheet(width, height);
        return sheet;
    }

    public static void init(Context context) {
        groups = new HashMap();
        cacheDir = context.getFilesDir();
    }

    /**
     * Unloads group sheets, font pages and free sheets through the stored gl, then drops them all.
     * groups gets a new map, so later getTexture calls start from empty groups.
     */
    public static void invalidateAll() {
        for (Object obj : groups.values()) {
            SheetGroup group = (SheetGroup) obj;
            group.clear(true);
        }
        groups = new HashMap();

        for (Object obj : fonts.values()) {
            GlyphTextureCache fontPage = (GlyphTextureCache) obj;
            fontPage.unload(gl);
        }
        fonts.clear();

        for (Object obj : freeSheets) {
            PackedSheet sheet = (PackedSheet) obj;
            sheet.unload(gl);
        }
        freeSheets.clear();
    }

    public static void releaseGroup(String path) {
        SheetGroup group = (SheetGroup) groups.get(path);
        // Unknown paths are ignored, and a released group stays registered with no sheets.
        if (group != null) {
            group.clear(false);
        }
    }

    public static void releaseEntry(String path, String name) {
        SheetGroup group = (SheetGroup) groups.get(path);
        if (group != null) {
            group.removeTexture(name);
        }
    }

    /**
     * File layout: the image count as an int, then each image's TextureImage.write record. Errors
     * are printed and swallowed, so packing goes on without a cache file.
     */
    protected static void writeCache(String name, TextureImage[] images) {
        try {
            final File cacheFile = new File(cacheDir, name + ".cache");
            final FileOutputStream fout = new FileOutputStream(cacheFile);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fout, 8192));

            out.writeInt(images.length);
            for (int i = 0; i < images.length; i++) {
                TextureImage image = images[i];
                image.write(out);
            }
            out.flush();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void reloadAll(GL10 gl) {
        // The context is stored even when null, but sheets are uploaded only when it is not null.
        TextureCache.gl = gl;
        if (gl != null) {
            for (Object obj : groups.values()) {
                SheetGroup group = (SheetGroup) obj;
                group.uploadAll(gl);
            }
        }
    }

    protected static void deleteCache(String name) {
        final File cacheFile = new File(cacheDir, name + ".cache");
        // The boolean result is ignored, so a missing file is not an error.
        cacheFile.delete();
    }

    /**
     * Rebuilds group sheets from the disk cache with the given context. Font pages are unloaded
     * without a context and dropped, and free sheets are dropped without unloading.
     */
    public static void releaseAll(GL10 gl) {
        TextureCache.gl = gl;
        for (Object obj : groups.values()) {
            SheetGroup group = (SheetGroup) obj;
            group.restore(gl);
        }

        for (Object obj : fonts.values()) {
            GlyphTextureCache fontPage = (GlyphTextureCache) obj;
            fontPage.unload(null);
        }
        fonts.clear();

        freeSheets.clear();
    }

    /**
     * Reads the layout that writeCache produces. Tag 0 is followed by a length and encoded image
     * bytes, which are decoded to an ARGB_8888 bitmap the image may recycle. Any other tag is
     * followed by width, height, length and raw bytes. Any exception, such as a missing file,
     * yields null.
     */
    protected static TextureImage[] readCache(String key) {
        TextureImage[] images;
        FileInputStream fin = null;
        try {
            final File cacheFile = new File(cacheDir, key + ".cache");
            fin = new FileInputStream(cacheFile);
            DataInputStream in = new DataInputStream(new BufferedInputStream(fin, 8192));

            final int len = in.readInt();
            images = new TextureImage[len];
            for (int i = 0; i < len; i++) {
                final int tag = in.read();
                if (tag == 0) {
                    final byte[] pixels = new byte[in.readInt()];
                    in.readFully(pixels);

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(pixels, 0, pixels.length, options);
                    images[i] = new TextureImage(bitmap, pixels, true);
                } else {
                    final int width = in.readInt();
                    final int height = in.readInt();
                    final byte[] pixels = new byte[in.readInt()];
                    in.readFully(pixels);

                    images[i] = new TextureImage(pixels, width, height);
                }
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            images = null;
            try {
                if (fin != null)
                    fin.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return images;
    }
}
