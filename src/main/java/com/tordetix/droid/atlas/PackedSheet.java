package com.tordetix.droid.atlas;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Atlas texture that packs many images into one GL texture. Free space is a list of rectangles;
 * placed images wait in the pending lists until load uploads them.
 */
final public class PackedSheet extends GlTexture {
	// Leftover extent (in pixels) below which the space counts as wasted.
	private static final int MIN_AREA = 40;
	protected boolean smooth;
	/**
	 * Kept sorted by left edge, then top. findSpot, mergeAt and normalize stop their scans early
	 * on that order.
	 */
	protected ArrayList freeRects; // rectangles in the form {l, t, w, h}
	/**
	 * Parallel lists: entry i of each describes one image. All three are changed only while
	 * holding the pendingImages lock.
	 */
	protected List pendingImages, pendingX, pendingY;

	// Create a packed sheet, sized width x height pixels.
	public PackedSheet(int width, int height) {
		super();
		freeRects = new ArrayList();
		pendingImages = new ArrayList();
		pendingX = new ArrayList();
		pendingY = new ArrayList();
		this.width = width;
		this.height = height;
		this.loaded = false;
		freeRects.add(new int[] { 0, 0, this.width, this.height });
		smooth = true;
	}

	// Sorted insertion (by x, then y) into the free rect list.
	private int insertRect(int[] rect, int start) {
		// Scanning begins at start, so the caller must know the rect does not sort before that
		// index. A rect equal in x and y goes before the existing one. Returns the index it landed
		// at.
		int i = start;
		while (i < freeRects.size()) {
			int[] test = (int[]) freeRects.get(i);
			int comparison;
			if (rect[0] < test[0])
				comparison = -1;
			else if (rect[0] > test[0])
				comparison = 1;
			else
				comparison = (rect[1] < test[1]) ? -1 : ((rect[1] == test[1]) ? 0
						: 1);
			if (comparison > 0)
				i++;
			else
				break;
		}
		freeRects.add(i, rect);
		return i;
	}

	/**
	 * Joins the rect at which with a neighbour of identical top and height whose edge touches it,
	 * first on the right, then on the left.
	 */
	private void mergeAt(int which) {
		int[] the = (int[]) freeRects.get(which);
		int end = the[0] + the[2];
		// Search for a rectangle on the right that is an exact vertical match.
		for (int i = which + 1; i < freeRects.size(); i++) {
			int[] test = (int[]) freeRects.get(i);
			// The list is sorted by x, so once x passes end no right neighbour can follow.
			if (test[0] == end) {
				if (test[1] == the[1] && test[3] == the[3]) {
					// Found!
					the[2] += test[2];
					freeRects.remove(i);
					break;
				}
			} else if (test[0] > end) {
				// Too far, give up.
				break;
			}
		}
		// Same on the left.
		for (end = which - 1; end >= 0; end--) {
			// This loop reuses end as its index and has no early exit.
			int[] test = (int[]) freeRects.get(end);
			if (test[0] + test[2] == the[0]) {
				if (test[1] == the[1] && test[3] == the[3]) {
					// Found!
					test[2] += the[2];
					freeRects.remove(which);
					break;
				}
			}
		}
	}

	// Normalize all overlaps in the specified horizontal range.
	// Vertically stacked rectangles that overlap horizontally are recut into
	// up to three pieces.
	private void normalize(int start, int end) {
		// Only the pass that skips rects uses start and end; widening them below does not restart
		// it.
		boolean changes = false;
		int[][] recs = new int[3][];
		for (int i = 0; i < freeRects.size() - 1; i++) {
			int[] test = (int[]) freeRects.get(i);
			int right = test[0] + test[2];
			if (right <= start)
				continue;
			if (test[0] >= end)
				break;

			for (int j = i + 1; j < freeRects.size(); j++) {
				int[] test2 = (int[]) freeRects.get(j);
				/* Break conditions */
				if (test2[0] >= right)
					break;

				/* Dismiss conditions */
				if (test2[1] + test2[3] != test[1] && test[1] + test[3] != test2[1])
					continue; // don't line up

				// Stacked with a horizontal overlap: recut into pieces, joining
				// the shared span into one taller rectangle.

				// Widen the range to cover both rectangles.
				start = Math.min(test[0], start);
				end = Math.max(test2[0] + test2[2], end);
				int left = test[0];
				int mid1 = test[0] + test[2];
				int mid2 = test2[0] + test2[2];
				int rightmost = test2[0];
				int top = test[1];
				int bottom = test[1] + test[3];
				int top2 = test2[1];
				int bottom2 = test2[1] + test2[3];
				int segs = 0;

				// First rectangle sits above the second.
				if (top < top2) {
					if (left < rightmost) {
						recs[segs++] = new int[] { left, top, rightmost - left,
								bottom - top };
						if (mid1 < mid2) {
							recs[segs++] = new int[] { rightmost, top,
									mid1 - rightmost,
									bottom - top + bottom2 - top2 };
							recs[segs++] = new int[] { mid1, top2,
									mid2 - mid1, bottom2 - top2 };
						} else if (mid1 == mid2) {
							recs[segs++] = new int[] { rightmost, top,
									mid1 - rightmost,
									bottom - top + bottom2 - top2 };
						} else {
							recs[segs++] = new int[] { rightmost, top,
									mid2 - rightmost,
									bottom - top + bottom2 - top2 };
							recs[segs++] = new int[] { mid2, top,
									mid1 - mid2, bottom - top };
						}
					} else {
						if (mid1 < mid2) {
							recs[segs++] = new int[] { left, top, test[2],
									bottom - top + bottom2 - top2 };
							recs[segs++] = new int[] { mid1, top2,
									mid2 - mid1, bottom2 - top2 };
						} else if (mid1 == mid2) {
							recs[segs++] = new int[] { left, top, test[2],
									bottom - top + bottom2 - top2 };
						} else {
							recs[segs++] = new int[] { left, top, test2[2],
									bottom - top + bottom2 - top2 };
							recs[segs++] = new int[] { mid2, top,
									mid1 - mid2, bottom - top };
						}
					}
				}
				// Second rectangle sits above the first.
				else {
					if (left < rightmost) {
						if (mid1 < mid2) {
							recs[segs++] = new int[] { left, top,
									rightmost - left, bottom - top };
							recs[segs++] = new int[] { rightmost, top2,
									mid1 - rightmost,
									bottom - top + bottom2 - top2 };
							recs[segs++] = new int[] { mid1, top2,
									mid2 - mid1, bottom2 - top2 };
						} else if (mid1 == mid2) {
							recs[segs++] = new int[] { left, top,
									rightmost - left, bottom - top };
							recs[segs++] = new int[] { rightmost, top2,
									mid2 - rightmost,
									bottom - top + bottom2 - top2 };
						} else {
							recs[segs++] = new int[] { left, top,
									rightmost - left, bottom - top };
							recs[segs++] = new int[] { rightmost, top2,
									mid2 - rightmost,
									bottom - top + bottom2 - top2 };
							recs[segs++] = new int[] { mid2, top,
									mid1 - mid2, bottom - top };
						}
					} else {
						if (mid1 < mid2) {
							recs[segs++] = new int[] { left, top2, test[2],
									bottom - top + bottom2 - top2 };
							recs[segs++] = new int[] { mid1, top2,
									mid2 - mid1, bottom2 - top2 };
						} else if (mid1 == mid2) {
							recs[segs++] = new int[] { left, top2, test[2],
									bottom2 - top2 + bottom - top };
						} else {
							recs[segs++] = new int[] { left, top2, test2[2],
									bottom2 - top2 + bottom - top };
							recs[segs++] = new int[] { mid2, top,
									mid1 - mid2, bottom - top };
						}
					}
				}

				// The first rect is overwritten in place by recs[0], which keeps its left edge and
				// so its sort slot. The other pieces sort in from j.
				freeRects.remove(j);
				System.arraycopy(recs[0], 0, test, 0, 4);
				for (int z = 1; z < segs; z++)
					insertRect(recs[z], j);

				// Recheck the rewritten rect against its new neighbours.
				i--;
				changes = true;
				break;
			}
		}
		if (changes) {
			// Join horizontally adjacent rectangles of equal vertical span
			// left over by the recut.
			for (int i = 0; i < freeRects.size() - 1; i++) {
				// Merges whole runs: end grows so a third rect can join as well.
				int[] test = (int[]) freeRects.get(i);
				start = test[0];
				end = test[0] + test[2];
				for (int j = i + 1; j < freeRects.size(); j++) {
					int[] test2 = (int[]) freeRects.get(j);
					if (test2[0] > end)
						break;
					if (test2[0] == end) {
						if (test2[1] == test[1] && test2[3] == test[3]) {
							test[2] += test2[2];
							end += test2[2];
							freeRects.remove(j);
							j--;
						}
					}
				}
			}
		}
	}

	// Test whether a width x height block fits starting at the specified
	// free rectangle. Returns {x, y, wasted area} or null if it doesn't fit;
	// with commit set, the block is taken out of the free rectangles.
	private int[] findSpot(int node, int width, int height, boolean commit) {
		int[] n = (int[]) freeRects.get(node);
		// The starting rect must be tall enough even when the block spans several rects.
		if (n[3] < height)
			return null;

		int[] result = new int[3];

		/* Trivial case */
		if (n[2] >= width) {
			result[0] = n[0];
			result[1] = n[1];
			// For example, a rect {0,0,50,100} and a 20x30 block leave 30 px to the right, under
			// MIN_AREA, so waste is 30*30 = 900. Committing gives {0,30,20,70} plus a new
			// {20,0,30,100}.
			if (n[2] - width < MIN_AREA)
				result[2] = (n[2] - width) * (height);
			else
				result[2] = 0;
			if (commit) {
				if (n[2] == width) {
					n[1] += height;
					n[3] -= height;
				} else {
					int[] n2 = new int[] { n[0] + width, n[1], n[2] - width,
							n[3] };
					n[1] += height;
					n[3] -= height;
					n[2] = width;
					insertRect(n2, node + 1);
				}
				// A height of zero means the block used the rect up fully.
				if (n[3] == 0)
					freeRects.remove(node); // Use up rectangle.
				else
					mergeAt(node);
			}
			return result;
		}

		/* Careful search to find a contiguous insertion point. */
		int[] spot = null;
		List spotinit = new ArrayList();
		spotinit.add(Integer.valueOf(node));
		int spotT = n[1];
		int spotB = n[1] + n[3];
		// Width still needed beyond the starting rect.
		int neededWidth = width - n[2];
		int spotXEdge = n[0] + n[2];
		int nextNodeToCheck = node + 1;
		while (nextNodeToCheck < freeRects.size()) {
			int[] test = (int[]) freeRects.get(nextNodeToCheck);
			// Only a rect whose left edge touches the running right edge can extend the span. The
			// band of rows shared by every rect so far narrows as rects join.
			if (test[0] == spotXEdge) {
				// We've got something adjacent.

				// Get vertical overlap.
				int top = Math.max(spotT, test[1]);
				int bottom = Math.min(spotB, test[1] + test[3]);
				if (bottom - top >= height) {
					spotinit.add(Integer.valueOf(nextNodeToCheck));
					neededWidth -= test[2];
					if (neededWidth <= 0) {
						// Enough width collected: record the spanned rectangles.
						spot = new int[spotinit.size() + 1];
						spot[0] = top;
						for (int x = 0; x < spotinit.size(); x++)
							spot[x + 1] = ((Integer) spotinit.get(x))
									.intValue();
						break;
					}

					spotXEdge += test[2];
					spotT = top;
					spotB = bottom;
				}
				nextNodeToCheck++;
			} else {
				if (test[0] > spotXEdge) { // We've moved past the cluster.
					break;
				} else {
					nextNodeToCheck++;
				}
			}
		}

		if (spot == null)
			return null;
		result[0] = n[0];
		result[1] = spot[0];

		// Score the wasted area: thin slivers left above, below or to the
		// right of the block in each spanned rectangle count as waste.

		// Default: all space used.
		result[2] = 0;
		for (int w = 1; w < spot.length; w++) {
			int[] r = (int[]) freeRects.get(spot[w]);
			// Width of the block inside r. A block at x=0, 30 wide, over r at x=20, 25 wide gives
			// min(10, 25) = 10.
			int consModification = Math.min(result[0] + width - r[0], r[2]);
			if (spot[0] - r[1] < MIN_AREA
					|| (r[2] >= MIN_AREA && consModification < MIN_AREA)) {
				result[2] += ((spot[0] - r[1]) * consModification);
			}
			if ((r[1] + r[3] - spot[0] - height < MIN_AREA)
					|| (r[2] >= MIN_AREA && consModification < MIN_AREA)) {
				result[2] += ((r[1] + r[3] - spot[0] - height) * consModification);
			}
			if (w == spot.length - 1) {
				if (r[2] - consModification < MIN_AREA)
					result[2] += ((r[2] - consModification) * r[3]);
			}
		}
		if (commit) {
			// Carve the block out of every spanned rectangle, last first, and
			// remember which rectangles to merge afterwards.
			int[] deletions = new int[spot.length * 2];
			int d = 0;
			// Going from the last rect back keeps the earlier indices in spot valid while rects
			// are inserted or removed after them.
			for (int w = spot.length - 1; w > 0; w--) {
				int[] r = (int[]) freeRects.get(spot[w]);
				int consModification = Math.min(result[0] + width - r[0], r[2]);
				// Insert the remainder node.
				if (w == spot.length - 1 && r[2] - consModification > 0) {
					insertRect(new int[] { r[0] + consModification, r[1],
							r[2] - consModification, r[3] }, spot[w] + 1);
				}
				if (spot[0] > r[1]
						&& ((r[1] + r[3]) > (spot[0] + height))) {
					// Need to split it in two! Do that by messing with this.
					// Set its height to the difference, and create a new node
					// for the bottom part.
					int[] r2 = new int[] { r[0], spot[0] + height,
							consModification, r[1] + r[3] - spot[0] - height };
					r[2] = consModification;
					r[3] = spot[0] - r[1];
					freeRects.add(spot[w] + 1, r2);
					// Indices already recorded lie to the right, so they shift with each insert or
					// removal before them.
					for (int z = 0; z < d; z++)
						deletions[z]++;
					deletions[d++] = spot[w] + 1;
					deletions[d++] = spot[w];
				} else if (spot[0] > r[1]) {
					// Just change this node to be the top part.
					r[2] = consModification;
					r[3] = spot[0] - r[1];
					deletions[d++] = spot[w];
				} else if (r[1] + r[3] > spot[0] + height) {
					// Ditto, bottom part.
					r[2] = consModification;
					r[3] = r[1] + r[3] - spot[0] - height;
					r[1] = spot[0] + height;
					deletions[d++] = spot[w];
				} else {
					// The whole thing is a wreck!
					freeRects.remove(spot[w]);
					for (int z = 0; z < d; z++)
						deletions[z]--;
				}
			}
			for (int w = 0; w < d; w++)
				mergeAt(deletions[w]);
		}
		return result;
	}

	private int[] place(TextureImage tex) {
		int w = tex.getWidth();
		int h = tex.getHeight();
		int bestNode = -1;
		// Tries every free rect as the top-left corner and keeps the lowest waste. Zero waste ends
		// the search. Returns {x, y, w, h}, or null when nothing fits.
		int bestScore = Integer.MAX_VALUE;
		int[] temp;
		for (int x = 0; x < freeRects.size(); x++) {
			temp = findSpot(x, w, h, false);
			if (temp != null) {
				if (temp[2] == 0) {
					bestNode = x;
					break;
				}
				if (temp[2] < bestScore) {
					bestNode = x;
					bestScore = temp[2];
				}
			}
		}
		if (bestNode == -1)
			return null;
		else {
			// The scan only scored spots; this call carves the block out.
			temp = findSpot(bestNode, w, h, true);
			synchronized (pendingImages) {
				pendingImages.add(tex);
				pendingX.add(Integer.valueOf(temp[0]));
				pendingY.add(Integer.valueOf(temp[1]));
			}
			return new int[] { temp[0], temp[1], w, h };
		}
	}

	// Mark the whole sheet as free space again.
	public final void reset() {
		// Pending uploads are kept.
		freeRects.clear();
		freeRects.add(new int[] { 0, 0, width, height });
	}

	// For releasing depleted texture memory.
	@Override
	public final void unload(GL10 gl) {
		if (loaded) {
			// A null gl leaves the sheet marked loaded.
			if (gl == null)
				return;
			gl.glEnable(GL10.GL_TEXTURE_2D);
			int[] textureBuffer = new int[] { textureId };
			gl.glDeleteTextures(1, textureBuffer, 0);
			loaded = false;
			TextureCache.loadedCount--;
		}
	}

	// Free the regions and normalize.
	public final void free(int[][] regions) {
		// Despite their names, top and bottom track the smallest left edge and the largest right
		// edge. An empty array leaves the range at {width, 0}, so normalize changes nothing.
		int top = width;
		int bottom = 0;
		for (int x = 0; x < regions.length; x++) {
			insertRect(regions[x], 0);
			if (regions[x][0] < top)
				top = regions[x][0];
			if (regions[x][0] + regions[x][2] > bottom)
				bottom = regions[x][0] + regions[x][2];
		}
		normalize(top, bottom);
	}

	public final boolean placeAll(TextureImage[] tex, int[][] positions) {
		// Place the widest images first.
		int[] ordering = new int[tex.length];
		for (int x = 0; x < ordering.length; x++)
			ordering[x] = x;
		int temp;
		for (int x = 0; x < ordering.length - 1; x++)
			for (int y = x + 1; y < ordering.length; y++) {
				if (tex[ordering[x]].getWidth() < tex[ordering[y]].getWidth()) {
					temp = ordering[x];
					ordering[x] = ordering[y];
					ordering[y] = temp;
				}
			}
		// place takes the same lock again. Holding it for the whole loop means the last pending
		// entries are exactly this call's images during rollback.
		synchronized (pendingImages) {
			for (int x = 0; x < ordering.length; x++) {
				positions[ordering[x]] = place(tex[ordering[x]]);
				if (positions[ordering[x]] == null) {
					// Roll back everything placed so far.
					int rem = pendingImages.size() - 1;
					// Hands back each earlier image's rect and drops its pending entry, newest
					// first. Returns false with the failed image's position null.
					for (x--; x >= 0; x--) {
						insertRect(positions[ordering[x]], 0);
						normalize(positions[ordering[x]][0], positions[ordering[x]][0]
								+ positions[ordering[x]][2]);
						pendingImages.remove(rem);
						pendingX.remove(rem);
						pendingY.remove(rem);
						rem--;
					}
					return false;
				}
			}
		}
		return true;
	}

	public final void disableSmooth() {
		smooth = false;
	}

	public final void queue(TextureImage[] tex, int[][] positions) {
		// Free rects are not touched; positions must hold at least x and y for each image.
		for (int x = 0; x < tex.length; x++)
			synchronized (pendingImages) {
				pendingImages.add(tex[x]);
				pendingX.add(Integer.valueOf(positions[x][0]));
				pendingY.add(Integer.valueOf(positions[x][1]));
			}
	}

	@Override
	public final void load(GL10 gl) {
		if (!loaded) {
			int[] textureBuffer = new int[1];
			gl.glGenTextures(1, textureBuffer, 0);
			textureId = textureBuffer[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			// smooth is read only when the texture is created, so disableSmooth has no effect
			// until the next creation.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, (smooth) ? GL10.GL_LINEAR
							: GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, (smooth) ? GL10.GL_LINEAR
							: GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			// Null data only allocates the width x height RGBA storage; images are written into it
			// below.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height,
					0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
			this.loaded = true;
			TextureCache.loadedCount++;
		} else {
			// glName must exist already.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		}

		// glName must be defined... Load anything pending.
		synchronized (pendingImages) {
			if (pendingImages.size() > 0) { // Actually load textures here too.
				int x;
				TextureImage tex;
				// Uploaded entries are cleared, so they are not sent again on a later load.
				for (x = 0; x < pendingImages.size(); x++) {
					tex = (TextureImage) pendingImages.get(x);
					tex.upload(gl, ((Integer) pendingX.get(x)).intValue(),
							((Integer) pendingY.get(x)).intValue());
				}
				pendingImages.clear();
				pendingX.clear();
				pendingY.clear();
			}
		}
	}

	public final boolean isEmpty() {
		// True only when merging has rejoined all space into one rect covering the sheet.
		if (freeRects.size() == 1) {
			int[] spot = (int[]) freeRects.get(0);
			if (spot[0] == 0 && spot[1] == 0 && spot[2] == width
					&& spot[3] == height)
				return true;
		}
		return false;
	}
	
	public final void invalidate() {
		// Leaves the GL texture, TextureCache.loadedCount and the free rects untouched. The next
		// load creates a new texture and uploads only images still pending.
		this.loaded = false;
	}

}
