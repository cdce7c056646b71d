/*
 * Tracks the named resources loaded for one SpriteSheet and routes per-slot colour and drawing
 * calls to them. replace stores a Section under a name and puts each of its layers whose key
 * equals the sheet's format into the slot given by indexOfPalette; remove undoes that placement.
 * applyColors and draw forward to the layer and panel in a slot, skipping empty ones. release must
 * be the last call, since it nulls all shared state.
 */
package com.tordetix.a.resource;

import com.tordetix.cache.ComponentHost;
import com.tordetix.cache.ResourceCache;
import com.tordetix.gui.widget.Panel;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.game.ui.GameCanvas;

public final class Registry {
	private Hashtable loaded = new Hashtable();
	
	private SpriteSheet owner;

	public Registry(SpriteSheet owner) {
		this.owner = owner;
		owner.setPainter(this);
	}
	
	private Layer[] layerSlots;
	private Panel[] spriteSlots;
	
	public final Section replace(String name, Section section) {
		// 先移除同名的旧资源
		Section oldSection = remove(name);
		
		// layerSlots is allocated once, sized to owner.paletteSize, on the first replace; every
		// Section in loaded was stored after this, so remove can index layerSlots for it.
		if (layerSlots == null) {
			layerSlots = new Layer[owner.paletteSize];
		}
		
		String key = owner.format;
		int count = section.keys.length;
		for (int i = 0; i < count; i++) {
			if (section.keys[i].equals(key)) {		
				int id = section.ids[i];				
				// Entries that indexOfPalette maps to a negative index are skipped; when two
				// entries map to the same slot, the later one wins.
				if ((id = owner.indexOfPalette(id)) >= 0) {
					layerSlots[id] = section.layers[i];
				}
			}
		}
		
		loaded.put(name, section);
		// Returns the Section previously stored under name, or null.
		return oldSection;
	}
	
	public final void applyColors(int row, int slot, int[] abgr) {
		if (layerSlots != null && layerSlots[slot] != null) {
			layerSlots[slot].applyRow(row, abgr);
		}
		if (spriteSlots != null && spriteSlots[slot] != null) {
			spriteSlots[slot].remap(abgr);
		}
	}

	public final void release(ComponentHost host) {
		Enumeration e = loaded.keys();
		while (e.hasMoreElements()) {
			Object o = loaded.get(e.nextElement());
			if (o instanceof Section) {
				Section section = (Section)o;
				// Only Section values are handed back to ResourceCache, each by its own name.
				ResourceCache.release(host, section.name, false);
			}
		}
		
		// Every other method dereferences these fields, so no call may follow release.
		owner = null;
		
		layerSlots = null;
		spriteSlots = null;		
		loaded = null;
	}

	public final void draw(GameCanvas canvas, int row, int id, int rx, int ry, boolean rtl) {
		if (layerSlots != null && layerSlots[id] != null) {
			layerSlots[id].draw(canvas, row, rx, ry, rtl);
		}
		if (spriteSlots != null && spriteSlots[id] != null) {
			spriteSlots[id].paintAll(canvas, rx, ry, true);
		}
	}
	
	public final boolean contains(String name) {
		return loaded.get(name) != null;
	}
	
	public final Section remove(String name) {
		Object v = loaded.get(name);
		// An unknown name returns null and changes nothing.
		if (v == null) {
			return null;
		}		
		if (v instanceof Section) {
			Section section = (Section)v;
			String key = owner.format;
			int count = section.keys.length;
			for (int i = 0; i < count; i++) {
				if (section.keys[i].equals(key)) {		
					int id = section.ids[i];
					// Clears the slots this section filled, using the same key and indexOfPalette
					// test as replace.
					if ((id = owner.indexOfPalette(id)) >= 0) {
						layerSlots[id] = null;
					}
				}	
			} 
			
			loaded.remove(name);
			return (Section)v;
		} else {
			// Any value that is not a Section is treated as a Panel; its slots are cleared and
			// null is returned.
			Panel panel = (Panel)v;
			for (int i = 0, count = spriteSlots.length; i < count; i++) {
				if (spriteSlots[i] == panel) {
					spriteSlots[i] = null;
				}
			}
			loaded.remove(name);
			return null;
		}	
	}
}
