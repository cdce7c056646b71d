/*
 * Packs named sets of images onto a growing list of same-size PackedSheets for one group name,
 * remembering for each key the sheet and coordinate array it used. Packing first replaces an
 * existing key, then tries the current sheet, then the other sheets in turn, and finally a fresh
 * sheet from TextureCache. When the GL surface is in use, each packed key is also written to the
 * disk cache so restore can re-queue its images. Removing a key frees its space and can hand an
 * empty sheet back to the shared free list.
 */
package com.tordetix.droid.atlas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.game.ui.GameView;
import javax.microedition.khronos.opengles.GL10;

public final class SheetGroup {
    protected List sheets = new ArrayList();
    protected Map sheetByName = new HashMap();
    protected Map coordsByName = new HashMap();
    /**
     * Sheets are requested at this size, so takeSheet only reuses free sheets that are exactly
     * 1024x1024.
     */
    protected int sheetWidth = 1024, sheetHeight = 1024;
    /**
     * -1 means the group owns no sheets yet; otherwise it indexes the sheet tried first.
     */
    protected int currentIndex = -1;
    protected String name;

    protected SheetGroup() { }

    public final GlTexture packTexture(String key, TextureImage[] images, int[][] coords) {
        if (sheetByName.containsKey(key)) {
            removeTexture(key);
        }

        if (currentIndex == -1) {
            sheets.add(TextureCache.takeSheet(sheetWidth, sheetHeight));

            // Sheets of groups named in reloadNames lose smoothing as soon as they join the group.
            if (TextureCache.reloadNames.contains(this.name)) {
                ((PackedSheet) sheets.get(sheets.size() - 1)).disableSmooth();
            }

            currentIndex = 0;
        }

        PackedSheet sheet = (PackedSheet) sheets.get(currentIndex);
        if (sheet.placeAll(images, coords)) {
            sheetByName.put(key, sheet);
            coordsByName.put(key, coords);

            if (GameView.useGLSurface) {
                TextureCache.writeCache(key, images);
            }
            return sheet;
        }

        final int end = currentIndex;
        // Walks the ring from the sheet after the current one round to just before it. With three
        // sheets and currentIndex 1 it tries 2 and then 0, and with one sheet the loop does not
        // run.
        for (int i = (end + 1) % sheets.size(); i != end; i = (i + 1) % sheets.size()) {
            sheet = (PackedSheet) sheets.get(i);
            if (sheet.placeAll(images, coords)) {
                sheetByName.put(key, sheet);
                coordsByName.put(key, coords);
                currentIndex = i;

                if (GameView.useGLSurface) {
                    TextureCache.writeCache(key, images);
                }
                return sheet;
            }
        }

        sheet = TextureCache.takeSheet(sheetWidth, sheetHeight);
        sheets.add(sheet);

        if (TextureCache.reloadNames.contains(this.name)) {
            ((PackedSheet) sheets.get(sheets.size() - 1)).disableSmooth();
        }

        if (sheet.placeAll(images, coords)) {
            sheetByName.put(key, sheet);
            coordsByName.put(key, coords);
            currentIndex = sheets.size() - 1;

            if (GameView.useGLSurface) {
                TextureCache.writeCache(key, images);
            }
            return sheet;
        } else {
            // Reached only after every sheet refused the images, including the fresh one, which
            // stays in the list.
            throw new IllegalArgumentException("Image file is too large.");
        }
    }

    public final void removeTexture(String name) {
        PackedSheet sheet = (PackedSheet) sheetByName.remove(name);
        if (sheet != null) {
            final int[][] coords = (int[][]) coordsByName.remove(name);
            sheet.free(coords);

            if (GameView.useGLSurface) {
                TextureCache.deleteCache(name);
            }

            // The current sheet is kept even when empty. Removing any other sheet shifts the list,
            // so the index returns to 0.
            if (sheet.isEmpty() && sheet != sheets.get(currentIndex)) {
                TextureCache.freeSheets.add(sheet);
                sheets.remove(sheet);
                currentIndex = 0;
            }
        }
    }

    /**
     * Calls reset on every sheet, then re-queues and loads each key's images from its cache file.
     * Keys whose file cannot be read are skipped but keep their map entries.
     */
    public final void restore(GL10 gl) {
        for (int i = 0; i < sheets.size(); i++) {
            ((PackedSheet) sheets.get(i)).reset();
        }

        final Iterator it = sheetByName.keySet().iterator();
        while (it.hasNext()) {
            final String key = (String) it.next();
            final TextureImage[] images = TextureCache.readCache(key);
            if (images != null) {
                final int[][] coords = (int[][]) coordsByName.get(key);
                final PackedSheet sheet = (PackedSheet) sheetByName.get(key);
                sheet.queue(images, coords);
                sheet.load(gl);
            }
        }
    }

    public final void uploadAll(GL10 gl) {
        for (int i = 0; i < sheets.size(); i++) {
            ((PackedSheet) sheets.get(i)).load(gl);
        }
    }

    /**
     * With destroy the sheets are unloaded through the stored TextureCache.gl. Otherwise they are
     * invalidated and returned to the shared free list.
     */
    public final void clear(boolean destroy) {
        for (int i = 0; i < sheets.size(); i++) {
            if (destroy) {
                ((PackedSheet) sheets.get(i)).unload(TextureCache.gl);
            } else {
                ((PackedSheet) sheets.get(i)).invalidate();
                TextureCache.freeSheets.add(sheets.get(i));
            }
        }
        sheets.clear();
        currentIndex = -1;

        if (GameView.useGLSurface) {
            // Cache files are deleted before the maps are cleared, because the keys come from
            // sheetByName.
            final Iterator it = sheetByName.keySet().iterator();
            while (it.hasNext()) {
                final String name = (String) it.next();
                TextureCache.deleteCache(name);
            }
        }

        sheetByName.clear();
        coordsByName.clear();
    }
}
