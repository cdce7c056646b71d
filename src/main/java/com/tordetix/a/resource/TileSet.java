/*
 * Loads a set of sprite frames from a stream in one of several tagged layouts and draws them
 * either as GL texture quads or as software images. Both constructors parse the header first; for
 * palette-based data they then expand every palette and frame pair into a ready frame at index
 * palette * frameCount + frame, and drop the compressed source. PIM data instead keeps whole bank
 * images plus a table of rectangles cut from them. Under GL, loadTextures must run before any draw
 * or size query, because it packs the frames into a texture and builds tileMap; in software mode
 * frames are drawn from stored Image objects. A filter set through the setters is applied by
 * applyFilter, which runs only while frames are being built.
 */
package com.tordetix.a.resource;

import android.graphics.Bitmap;

import com.tordetix.droid.atlas.ClipCanvas;
import com.tordetix.droid.atlas.QuadBatch;
import com.tordetix.droid.atlas.TextureCache;
import com.tordetix.droid.atlas.TextureImage;
import com.tordetix.util.Compression;
import com.tordetix.util.MathUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;
import javax.game.ui.Image;

public final class TileSet {

	/**
	 * Step multiplied by filterArg in brightness and darken: filterArg 10 shifts each color
	 * channel by 30.
	 */
	private static final int THRESH = 3;
	/**
	 * For non-PIM data bits 28-30 and 20-27 hold two flag fields, bits 10-19 the width and bits
	 * 0-9 the height, so sizes are capped at 1023; PIM data uses two ints per frame, x<<16|y then
	 * w<<16|h.
	 */
	private int[] frameInfo;
	/**
	 * Bytes per palette index in indexData: 1 or 2; 4 is set for packed-pixel data, which has no
	 * indices.
	 */
	private int indexSize = 1;
	/**
	 * One ARGB color table per palette; after construction the outer array keeps its length but
	 * its entries are cleared, since getFrameCount still multiplies by it.
	 */
	private int[][] palettes;
	private byte[][] indexData;
	/**
	 * Per-frame ARGB pixels for packed-pixel tags, used directly instead of through a palette.
	 */
	private int[][] directPixels;
	/**
	 * 0 means no filter; 1 brightness, 2 darken, 3 tint, 4 replace and 5 grayscale, as handled in
	 * applyFilter.
	 */
	private byte filterMode;
	private int filterArg;

	private boolean packedPixels;
	/**
	 * Only tags PIE and PJE set this, and only then is a filter applied while frames are built.
	 */
	private boolean hasAlpha;

	private boolean isPim;
	/**
	 * Bank images of PIM data; loadTextures cuts frames from them and then releases them.
	 */
	private Image[] images;
	/**
	 * Encoded bytes of each PIM bank, kept only under GL and released by loadTextures.
	 */
	private byte[][] rawFrames;
	/**
	 * Software-mode cache of rotated frames keyed by (rot << 24) | frameIndex, created on the
	 * first rotated draw.
	 */
	private Hashtable rotatedCache;
	/**
	 * Packed GL texture with one quad per frame, built once by loadTextures; null until then.
	 */
	private QuadBatch tileMap;
	/**
	 * Built frames indexed palette * frameCount + frame: TextureImage under GL, Image otherwise;
	 * set to null once loadTextures has packed them.
	 */
	private Object[] frames;

	/**
	 * Color written by filter mode 4 in place of palette entries equal to filterArg.
	 */
	private int replaceColor;

	/**
	 * Constructor for newer formats.
	 */
	public TileSet(InputStream is) throws IOException {
		readHeader(new DataInputStream(is));

		// cached uncompressed frames
		if (!isPim) {
			// Every palette is combined with every frame, so 2 palettes and 3 frames give 6
			// frames, palette 1 frame 2 landing at index 1 * 3 + 2 = 5.
			frames = new Object[palettes.length * frameInfo.length];
			for (int p = 0; p < palettes.length; p++) {
				for (int f = 0; f < frameInfo.length; f++) {
					frames[p * frameInfo.length + f] = createFrame(p, f);
				}
			}
			// Source data is released once all frames exist; palettes becomes an array of nulls of
			// the same length so getFrameCount keeps working.
			indexData = null;
			directPixels = null;
			palettes = new int[palettes.length][];
		}

	}

	/**
	 * Legacy Constructor
	 */
	public TileSet(InputStream is, byte isLegacy) throws IOException {
		readLegacyHeader(new DataInputStream(is));

		// cached uncompressed frames
		if (!isPim) {
			frames = new Object[palettes.length * indexData.length];
			for (int p = 0; p < palettes.length; p++) {
				for (int f = 0; f < indexData.length; f++) {
					// create doubled frame
					int w = (frameInfo[f] >> 10) & 0x3FF;
					int h = frameInfo[f] & 0x3FF;
					// Pixels are decoded at the stored size and doubled by scaleImage, so legacy
					// frames hold 2w x 2h images; under GL they become texture images with red and
					// blue swapped, as createFrame makes them for loadTextures.
					Image frame = scaleImage(decodeFrame(p, f), w, h);
					if (GameView.useGL) {
						// 4 * w * h is the pixel count of the doubled 2w by 2h frame.
						int[] pixels = new int[4 * w * h];
						frame.getRGB(pixels, 2 * w, 0, 0, 2 * w, 2 * h);
						frames[p * indexData.length + f] = new TextureImage(pixels, 2 * w, 2 * h);
						((TextureImage) frames[p * indexData.length + f]).swapRedBlue();
					} else {
						frames[p * indexData.length + f] = frame;
					}
				}
			}
			// adjust frame info to the doubled size
			for (int f = 0; f < frameInfo.length; f++) {
				// Doubles the width and height fields while keeping both flag fields, so size
				// queries match the stored frames; a 100 x 40 frame becomes 200 x 80.
				int info = frameInfo[f];
				frameInfo[f] = ((info & 0x3FF) * 2) & 0x3FF
						| (((info >> 28) & 0x07) << 28)
						| (((info >> 20) & 0xFF) << 20)
						| ((((info >> 10) & 0x3FF) * 2) & 0x3FF) << 10;
			}
			indexData = null;
			palettes = new int[palettes.length][];
		}

	}

	/**
	 * Clamps each channel to 0..255 before packing, so brightness or darken results past the range
	 * saturate: red 250 + 30 packs as 255.
	 */
	private static final int packArgb(int a, int r, int g, int b) {
		a = a > 255 ? 255 : a;
		a = a < 0 ? 0 : a;
		r = r > 255 ? 255 : r;
		r = r < 0 ? 0 : r;
		g = g > 255 ? 255 : g;
		g = g < 0 ? 0 : g;
		b = b > 255 ? 255 : b;
		b = b < 0 ? 0 : b;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Scale an image or raw pixel array to twice its size.
	 */
	private static Image scaleImage(Object o, int w, int h) {
		// When given an Image, its own size replaces w and h, so the legacy PIM path passes 0, 0;
		// a raw int array must hold w * h pixels in row order. Each source pixel becomes a 2 x 2
		// block.
		int[] src;
		if (o instanceof Image) {
			Image img = (Image) o;
			w = img.getWidth();
			h = img.getHeight();
			src = new int[w * h];
			img.getRGB(src, w, 0, 0, w, h);
		} else {
			src = (int[]) o;
		}
		int nw = w << 1;
		int nh = h << 1;

		int[] rows;
		int[] cols;
		int[] scaled;

		int i;// index in dst
		int line;
		int point;
		int dp;
		int end;
		int sp;
		int srcRowStart;
		int srcPos;
		int dstRow;

		// map each destination row to a source row
		rows = new int[nh];
		cols = new int[nw];
		// end is max(nh, h), which is nh for any non-negative h; the source row advances once
		// point passes end and the destination row once dp passes it, giving each source row two
		// destination rows.
		end = nh;
		if (h > end) {
			end = h;
		}
		point = 0;
		dp = 0;
		sp = 0;
		srcPos = 0;
		// Runs nh + 1 times because the first two passes both write rows[0]; sp reaches nh only
		// after the last write.
		for (i = 0; i <= end; i++) {
			rows[sp] = srcPos;
			point += h;
			dp += nh;
			if (point > end) {
				point -= end;
				srcPos++;
			}
			if (dp > end) {
				dp -= end;
				sp++;
			}
		}
		// map each destination column to a source column
		end = nw;
		if (w > end) {
			end = w;
		}
		point = 0;
		dp = 0;
		sp = 0;
		srcPos = 0;
		for (i = 0; i <= end; i++) {
			// Columns use the same stepping: cols[x] is the source column for destination column
			// x, e.g. w = 2 gives 0,0,1,1.
			cols[sp] = (short) srcPos;
			point += w;
			dp += nw;
			if (point > end) {
				point -= end;
				srcPos++;
			}
			if (dp > end) {
				dp -= end;
				sp++;
			}
		}
		scaled = new int[nw * nh];
		line = -1;
		dstRow = 0;
		i = 0;
		srcRowStart = 0;
		// Each destination row is either built from its mapped source row or, when it maps to the
		// same source row as the row before, copied from the row just written.
		for (; i < scaled.length; dstRow++) {
			if (line != rows[dstRow]) {
				dp = 0;
				sp = 0;
				for (sp = 0; sp < nw; sp++) {
					scaled[i + dp] = src[srcRowStart + cols[sp]];
					dp++;
				}
				// Leaves srcRowStart at the start of the next source row. On the first row it
				// advances by (0 - (-1)) * w = w.
				srcRowStart += (rows[dstRow] - line) * w;
			} else {
				// duplicate previous row
				System.arraycopy(scaled, i - dp, scaled, i, dp);
			}
			line = rows[dstRow];
			// dp holds nw after any pass, so i moves one destination row each time and the
			// duplicate branch copies a full row.
			i += dp;
		}

		return Image.createFromPixels(scaled, nw, nh);
	}

	/**
	 * Read new file format header.
	 */
	private void readHeader(DataInputStream dsData) throws IOException {
		// read tag to allow for different formats
		char[] filesig = new char[3];
		// Fills either the PIM fields (frameInfo pairs, images, rawFrames) or the palette fields
		// (palettes, frameInfo, indexData or directPixels); a tag matching none of the named
		// variants is read as a one-byte-index palette layout.
		for (int i = 0; i < 3; i++) {
			filesig[i] = (char) dsData.read();
		}
		String tag = new String(filesig);
		if ("PIM".equals(tag)) {

			isPim = true;
			hasAlpha = false;

			byte[] frameData = new byte[dsData.readUnsignedShort()];
			dsData.readFully(frameData);
			frameData = Compression.decompress(frameData);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					frameData));
			int count = dis.readUnsignedByte();
			frameInfo = new int[count * 2];
			for (int i = 0; i < count; i++) {
				// read image parameters
				int x = dis.readUnsignedShort();
				int y = dis.readUnsignedShort();
				int w = dis.readUnsignedByte();
				int h = dis.readUnsignedByte();
				// The top two bits of x later select which bank image the frame is cut from.
				frameInfo[i << 1] = (x << 16) | y;
				frameInfo[(i << 1) + 1] = (w << 16) | h;
			}
			dis.close();
			int imgCount = dsData.readByte() & 0xff;
			// read shared data
			int sharedLen = dsData.readShort() & 0xffff;
			byte[] shared = new byte[sharedLen];
			dsData.readFully(shared);
			images = new Image[imgCount];
			if (GameView.useGL) {
				rawFrames = new byte[imgCount][];
			}
			// Each bank is rebuilt as 33 header bytes, then the shared block, then its own
			// remaining len - 33 bytes, so len includes its header; with len 100 and sharedLen 50
			// the buffer is 150 bytes.
			for (int ii = 0; ii < imgCount; ii++) {
				// read individual image data
				int len = dsData.readShort() & 0xffff;
				// create a combined buffer
				byte[] buf = new byte[len + sharedLen];
				// header data
				dsData.readFully(buf, 0, 33);
				// shared data
				System.arraycopy(shared, 0, buf, 33, sharedLen);
				// image data
				dsData.readFully(buf, 33 + sharedLen, len - 33);
				// create image
				images[ii] = Image.createFromBytes(buf, buf.length);
				if (GameView.useGL) {
					rawFrames[ii] = buf;
				}
			}

		} else {
			isPim = false;
			// PIE and PJE carry alpha; PJP and PJE use two-byte indices; PTP and PTJ hold packed
			// pixels and override indexSize to 4.
			hasAlpha = "PIE".equals(tag) || "PJE".equals(tag);
			// determine index resolution
			if ("PJP".equals(tag) || "PJE".equals(tag)) {
				indexSize = 2;
			} else {
				indexSize = 1;
			}
			if ("PTP".equals(tag) || "PTJ".equals(tag)) {
				// read packed pixels
				packedPixels = true;
				indexSize = 4;
			}

			// read palettes
			int palCount = dsData.readByte() & 0xff;
			if (packedPixels) {
				// doesn't use a palette
				palettes = new int[1][0];
			} else {

				palettes = new int[palCount][];
				for (int p = 0; p < palCount; p++) {
					palettes[p] = readPalette(dsData);
				}
			}

			if ("PTJ".equals(tag))				{
				// read RGB_565 frames with a separate alpha map
				readBitmapFrames(dsData);
			}
			else {
				// read frames
				int frameCount = dsData.readByte() & 0xff;
				// A count byte of 255 is an escape meaning the real count follows as a short.
				if (frameCount == 255) {
					frameCount = dsData.readShort();
				}
				frameInfo = new int[frameCount];
				if (packedPixels) {
					directPixels = new int[frameCount][];
				} else {
					indexData = new byte[frameCount][];
				}
				for (int f = 0; f < frameCount; f++) {
					// read palette indices
					readFrame(dsData, f);
				}
			}

		}
	}

	/**
	 * Read frame data from new file format.
	 */
	private void readFrame(DataInputStream dsData, int f) throws IOException {

		// The compressed block is chunkLen - 6 bytes long; the bytes before it (4 skipped, two
		// flag bytes, two shorts, an alpha marker and maybe an int) are read separately.
		int chunkLen = dsData.readInt();
		byte[] chunk = new byte[chunkLen - 6];

		// skip 4 bytes
		dsData.readFully(new byte[4]);
		//	read flags
		int flags1 = dsData.readByte();
		int flags2 = dsData.readByte();
		int w = dsData.readShort();
		int h = dsData.readShort();
		// skip alpha
		if (dsData.readByte() == 1) {
			dsData.readInt();
		}
		// read compressed data
		dsData.readFully(chunk);
		// decompress data
		chunk = Compression.decompress(chunk);
		if (packedPixels) {
			// Every 4 decompressed bytes become one pixel via MathUtil.readInt, so a 16-byte chunk
			// gives 4 pixels.
			directPixels[f] = new int[chunk.length / 4];
			for (int offset = 0; offset < chunk.length; offset += 4) {
				directPixels[f][offset / 4] = MathUtil.readInt(chunk, offset);
			}
		} else {
			indexData[f] = chunk;
		}
		// record frame info
		frameInfo[f] = ((flags1 & 0x07) << 28)
				| ((flags2 & 0xFF) << 20)
				| ((w & 0x3FF) << 10)
				| (h & 0x3FF);

	}

	/**
	 * Make an uncompressed frame for software rendering
	 */
	private int[] decodeFrame(int p, int f) {
		// Used by the legacy constructor: returns w * h ARGB pixels looked up in palette p,
		// filtering a copy of the palette first when the data has alpha.
		int w = (frameInfo[f] >> 10) & 0x3FF;
		int h = frameInfo[f] & 0x3FF;
		int[] tmp = new int[w * h];
		int[] pal = palettes[p];
		byte[] data = indexData[f];
		int idx = 0;
		if (hasAlpha && filterMode != 0) {
			pal = applyFilter(pal);
		}
		// build raw image
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// lookup palette
				if (indexSize == 1) {
					tmp[idx] = pal[data[idx] & 0xFF];
					idx++;
				} else {
					// Two-byte indices are big-endian pairs: bytes 0x01, 0x02 pick palette entry
					// 258.
					tmp[idx] = pal[((data[idx << 1] & 0xFF) << 8)
							| (data[(idx << 1) + 1] & 0xFF)];
					idx++;
				}
			}
		}
		return tmp;
	}


	/**
	 * Returns a new palette with each entry transformed by filterMode, leaving the input
	 * unchanged; filterMode is reset to 0 on return, so a filter is consumed by one palette
	 * conversion.
	 */
	private int[] applyFilter(int[] pal) {
		int pix;
		int[] out = new int[pal.length];
		int[] rgb;
		for (int i = 0; i < out.length; i++) {
			switch (filterMode) {
				case 1:
					// brightness
					pix = pal[i];
					rgb = unpackArgb(pix);
					// Alpha, rgb[0], is left as is; only red, green and blue move, clamped by
					// packArgb.
					rgb[1] += filterArg * THRESH;
					rgb[2] += filterArg * THRESH;
					rgb[3] += filterArg * THRESH;
					out[i] = packArgb(rgb[0], rgb[1], rgb[2], rgb[3]);
					break;
				case 2:
					// darken
					pix = pal[i];
					rgb = unpackArgb(pix);
					rgb[1] -= filterArg * THRESH;
					rgb[2] -= filterArg * THRESH;
					rgb[3] -= filterArg * THRESH;
					out[i] = packArgb(rgb[0], rgb[1], rgb[2], rgb[3]);
					break;
				case 3:
					// tint
					pix = pal[i];
					// Tint sets bits rather than blending: 0xFF102030 OR 0x00800000 gives
					// 0xFF902030.
					pix |= filterArg;
					out[i] = pix;
					break;
				case 4:
					//replace
					if(pal[i] == filterArg){
						out[i] = replaceColor;
					}else{
						out[i] = pal[i];
					}
						break;
				case 5:
					//grayscale
					rgb = unpackArgb(pal[i]);
					// Weights 299, 587 and 114 per thousand, each term truncated: gray 100, 100,
					// 100 becomes 29 + 58 + 11 = 98.
					int avg = ((rgb[1] * 299 / 1000) + (rgb[2] * 587 / 1000) + (rgb[3] * 114 / 1000));
					rgb[1] = avg;
					rgb[2] = avg;
					rgb[3] = avg;
					out[i] = packArgb(rgb[0], rgb[1], rgb[2], rgb[3]);
					break;
			}
		}
		filterMode = 0;
		return out;
	}

	/**
	 * Create a frame: a texture image for GL or an image for software rendering.
	 */
	private Object createFrame(int p, int f) {
		// Packed-pixel frames ignore p; GL frames get their palette converted once to ABGR, so
		// each pixel costs a single table read.
		Object frame;
		if (GameView.useGL) {
			// create texture
			int w = (frameInfo[f] >> 10) & 0x3FF;
			int h = frameInfo[f] & 0x3FF;
			if (packedPixels) {
				frame = new TextureImage(directPixels[f], w, h);
				// convert argb to abgr
				((TextureImage) frame).swapRedBlue();
			} else {
				int[] tmp = new int[w * h];
				int[] pal = palettes[p];
				byte[] data = indexData[f];
				int idx = 0;
				if (hasAlpha && filterMode != 0) {
					pal = applyFilter(pal);
				}
				int[] abgr = new int[pal.length];
				// convert argb to abgr
				for (int i = pal.length - 1; i >= 0; i--) {
					// Keeps alpha and green and exchanges the red and blue bytes: 0xFF112233
					// becomes 0xFF332211.
					int col = pal[i];
					int blue = col & 0xFF;
					int red = (col & 0x00FF0000) >> 16;
					col &= 0xFF00FF00;
					col |= blue << 16;
					col |= red;
					abgr[i] = col;
				}

				// build raw image
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// lookup palette
						if (indexSize == 1) {
							tmp[idx] = abgr[data[idx] & 0xFF];
							idx++;
						} else {
							tmp[idx] = abgr[((data[idx << 1] & 0xFF) << 8)
									| (data[(idx << 1) + 1] & 0xFF)];
							idx++;
						}
					}
				}
				frame = new TextureImage(tmp, w, h);
			}
		} else {
			int w = (frameInfo[f] >> 10) & 0x3FF;
			int h = frameInfo[f] & 0x3FF;
			int[] tmp;
			if (packedPixels) {
				// The packed array itself is passed on; no new array is made here.
				tmp = directPixels[f];
			} else {
				tmp = new int[w * h];
				int[] pal = palettes[p];
				byte[] data = indexData[f];
				int idx = 0;
				if (hasAlpha && filterMode != 0) {
					pal = applyFilter(pal);
				}
				// build raw image
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// lookup palette
						if (indexSize == 1) {
							tmp[idx] = pal[data[idx] & 0xFF];
							idx++;
						} else {
							tmp[idx] = pal[((data[idx << 1] & 0xFF) << 8)
									| (data[(idx << 1) + 1] & 0xFF)];
							idx++;
						}
					}
				}
			}
			frame = Image.createFromPixels(tmp, w, h);
		}
		return frame;
	}

	/**
	 * Read frames cut from an RGB_565 image with a separate alpha map.
	 */
	private void readBitmapFrames(DataInputStream dis) throws IOException {

		// skip a byte
		dis.read();
		//alpha channel depth
		int alpha = dis.read();
		// skip a byte
		dis.read();
		// image count
		int imgc = dis.readShort();

		// Only width and height enter frameInfo, so both flag fields are zero for these frames; x
		// and y stay in fx and fy to cut the frames out below.
		frameInfo = new int[imgc];

		int[] fx = new int[imgc];
		int[] fy = new int[imgc];
		int[] fw = new int[imgc];
		int[] fh = new int[imgc];

		for (int i = 0; i < imgc; i++) {
			// read image sizes
			fx[i] = dis.readShort() & 0xffff;
			fy[i] = dis.readShort() & 0xffff;
			fw[i] = dis.readShort() & 0xffff;
			fh[i] = dis.readShort() & 0xffff;
			frameInfo[i] = ((fw[i] & 0x3FF) << 10)
					| (fh[i] & 0x3FF);
		}
		// skipped
		dis.readShort();
		// skipped
		dis.readShort();
		// The compressed length comes first, then the map's row stride and row count;
		// decompressed, it must hold exactly alphaWidth * alphaHeight bytes.
		byte[] alphaMap = new byte[dis.readInt()];
		// read the alpha map
		int alphaWidth = dis.readShort() & 0xffff;
		int alphaHeight = dis.readShort() & 0xffff;
		dis.readFully(alphaMap);
		// decompress the alpha map
		if ((alphaMap = Compression.decompress(alphaMap)).length != alphaWidth * alphaHeight) {
			throw new IllegalArgumentException("file corrupt");
		}
		byte[] fpix = new byte[dis.readInt()];
		dis.readFully(fpix);
		// decode the RGB_565 color image; alpha is taken from the alpha map below
		Image in = Image.createFromBytesConfig(fpix, fpix.length, Bitmap.Config.RGB_565);
		directPixels = new int[imgc][];
		for (int i = 0; i < imgc; i++) {
			// read pixels for image section
			int ax = fx[i], ay = fy[i], sw = fw[i], sh = fh[i], px = 0, py;
			int[] pixels = new int[sw * sh];
			// When in is null the pixels stay zero, so only alpha from the map is set, over black.
			if (in != null) {
				in.getRGB(pixels, sw, ax, ay, sw, sh);
			}
			py = ay + sh;
			px = ax + sw;
			// apply the alpha map to the color pixels
			int aindex = 0;
			for (; ay < py; ay++) {
				// The alpha map is addressed in whole-image coordinates: ax and ay run over the
				// frame's rectangle, and alphaWidth is the byte length of one map row.
				int arow = ay * alphaWidth;
				for (ax = px - sw; ax < px; ax++) {
					// erase alpha channel
					pixels[aindex] = pixels[aindex] & 0x00ffffff;
					// read alpha channel
					int ch = 0;
					if (alpha == 8) {
						ch = alphaMap[arow + ax] & 0xff;
					} else if (alpha == 4) {
						// At 4 bits two pixels share a byte, high nibble first; the nibble is
						// repeated into both halves, so 0xA becomes 0xAA.
						int chb = alphaMap[ax / 2 + arow];
						chb = (chb << ((ax % 2) * 4)) & 0xf0;
						chb = chb | (chb >> 4);
						ch = chb;
					} else if (alpha == 2) {
						int chb = alphaMap[ax / 4 + arow];
						// At 2 bits four pixels share a byte from the top; the pair is repeated
						// four times, so 0b10 becomes 0xAA.
						chb = (chb << ((ax % 4) * 2)) & 0xc0;
						chb = (chb | (chb >> 2) | (chb >> 4)) | (chb >> 6);
						ch = chb;
					} else if (alpha == 1) {
						int chb = alphaMap[ax / 8 + arow];
						// At 1 bit eight pixels share a byte from the most significant bit; a set
						// bit gives full alpha, a clear bit zero.
						if (((chb << (ax % 8)) & 0x80) == 0x80) {
							ch = 0xff;
						}
					} else {
						// unknown alpha depth
						throw new IllegalArgumentException(
								"invalid alpha bits: " + alpha);
					}
					// write to 32 bit copy
					pixels[aindex] = (ch << 24) | pixels[aindex];
					aindex++;
				}
			}
			directPixels[i] = pixels;
		}
	}
	/**
	 * Read palette data from frame.
	 */
	private static int[] readPalette(DataInputStream dsData) throws IOException {

		// A palette is an int count, 4 skipped bytes, then that many ARGB ints in big-endian
		// order.
		int palLen = dsData.readInt();
		int[] pal = new int[palLen];

		// skip 4 bytes
		dsData.skipBytes(4);

		for (int c = 0; c < pal.length; c++) {
			// read color entry
			pal[c] = dsData.readInt();
		}

 
		return pal;
	}

	/**
	 * Read legacy file format header.
	 */
	private void readLegacyHeader(DataInputStream dsData) throws IOException {

		// read tag to allow for different formats
		char[] filesig = new char[3];
		// Same layout as readHeader but without packed-pixel tags; in the PIM branch every
		// coordinate, size and bank image is doubled.
		for (int i = 0; i < 3; i++) {
			filesig[i] = (char) dsData.read();
		}
		String tag = new String(filesig);
		if ("PIM".equals(tag)) {

			isPim = true;
			hasAlpha = false;

			byte[] frameData = new byte[dsData.readUnsignedShort()];
			dsData.readFully(frameData);
			frameData = Compression.decompress(frameData);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					frameData));
			int count = dis.readUnsignedByte();
			frameInfo = new int[count * 2];
			for (int i = 0; i < count; i++) {
				// read image parameters, doubled; the top two bits of x select the image
				int code = dis.readUnsignedShort();
				// The bank bits stay at bits 14-15 while the low 14 bits are doubled: code 0x4005
				// gives bank 1 and x 10, stored as 0x400A.
				int x = ((code & 0x3FFF) * 2) | (((code >> 14) & 3) << 14);
				int y = dis.readUnsignedShort() * 2;
				int w = (dis.readUnsignedByte()) * 2;
				int h = (dis.readUnsignedByte()) * 2;
				frameInfo[i << 1] = (x << 16) | y;
				frameInfo[(i << 1) + 1] = (w << 16) | h;
			}
			dis.close();
			int imgCount = dsData.readByte() & 0xff;
			// read shared data
			int sharedLen = dsData.readShort() & 0xffff;
			byte[] shared = new byte[sharedLen];
			dsData.readFully(shared);
			images = new Image[imgCount];
			if (GameView.useGL) {
				rawFrames = new byte[imgCount][];
			}
			for (int ii = 0; ii < imgCount; ii++) {
				// read individual image data
				int len = dsData.readShort() & 0xffff;
				// create a combined buffer
				byte[] buf = new byte[len + sharedLen];
				// header data
				dsData.readFully(buf, 0, 33);
				// shared data
				System.arraycopy(shared, 0, buf, 33, sharedLen);
				// image data
				dsData.readFully(buf, 33 + sharedLen, len - 33);
				// create image
				Image bank = Image.createFromBytes(buf, buf.length);
				// scaleImage takes the size from the bank image, hence the 0, 0 arguments;
				// rawFrames keeps the bytes as read.
				images[ii] = scaleImage(bank, 0, 0);
				if (GameView.useGL) {
					rawFrames[ii] = buf;
				}
			}

		} else {
			isPim = false;
			hasAlpha = "PIE".equals(tag) || "PJE".equals(tag);
			// determine index resolution
			if ("PJP".equals(tag) || "PJE".equals(tag)) {
				indexSize = 2;
			} else {
				indexSize = 1;
			}

			// read palettes
			int palCount = dsData.readByte() & 0xff;
			palettes = new int[palCount][];
			for (int p = 0; p < palCount; p++) {
				palettes[p] = readPalette(dsData);
			}

			// read frames
			int frameCount = dsData.readByte() & 0xff;
			if (frameCount == 255) {
				frameCount = dsData.readShort();
			}
			frameInfo = new int[frameCount];
			indexData = new byte[frameCount][];
			for (int f = 0; f < frameCount; f++) {
				// read palette indices
				readFrame(dsData, f);
			}
		}

	}

	/**
	 * Returns alpha, red, green and blue in that order, each 0..255.
	 */
	private static final int[] unpackArgb(int argb) {
		return new int[]{(argb >> 24) & 0xFF, (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, (argb) & 0xFF};
	}

	/**
	 * Under GL the size comes from tileMap, so loadTextures must have run; otherwise the index is
	 * reduced modulo the frame count, e.g. index 4 with 3 frames per palette reads frame 1.
	 */
	public final int getFrameWidth(int f) {
		if (GameView.useGL) {
			return tileMap.getWidth(f);
		} else {
			f = f % frameInfo.length;
			return (frameInfo[f] >> 10) & 0x3FF;
		}
	}

	/**
	 * Runs once; later calls find tileMap set. Non-PIM frames must be TextureImage, which holds
	 * only when GL was on at construction; PIM frames are cut here from the bank picked by bits
	 * 14-15 of x.
	 */
	public final void loadTextures(String group, String name) {
		if (tileMap == null) {
			if (isPim) {
				frames = new Object[frameInfo.length / 2];
				for (int f = 0; f < frameInfo.length / 2; f++) {
					int imgNumber = (frameInfo[f << 1] >> 16) & 0xffff;
					int y = (frameInfo[f << 1] & 0xffff);
					// dimensions
					int w = (frameInfo[(f << 1) + 1] >> 16) & 0xffff;
					int h = (frameInfo[(f << 1) + 1] & 0xffff);
					int[] pixels = new int[w * h];
					images[((imgNumber >> 14) & 3)].getRGB(pixels, w, imgNumber & 0x3fff, y, w, h);
					frames[f] = new TextureImage(pixels, w, h);
					((TextureImage) frames[f]).swapRedBlue();
					((TextureImage) frames[f]).addBorder();
				}
				images = null;
				rawFrames = null;
			} else {
				for (int f = 0; f < frames.length; f++) {
					((TextureImage) frames[f]).addBorder();
				}
			}
			// rects starts with null entries and is read back after getTexture, one four-int
			// rectangle per frame in frames order, so quad f matches frame index f.
			int[][] rects = new int[frames.length][];
			TextureImage[] imgs = new TextureImage[frames.length];
			for (int f = 0; f < frames.length; f++) {
				imgs[f] = ((TextureImage) frames[f]);
			}
			tileMap = new QuadBatch(TextureCache.getTexture(group, name, imgs, rects), frames.length);
			for (int f = 0; f < frames.length; f++) {
				int[] rect = rects[f];
				// Each quad is inset one pixel on every side, shrinking the rectangle by two in
				// each dimension.
				tileMap.addQuad(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
			}
			// With frames released, only the GL paths can draw from here on.
			frames = null;
		}
	}

	/**
	 * Under GL alpha becomes the top byte of an otherwise white color, so it must be 0..255; in
	 * software mode it replaces the alpha of every non-zero pixel, while pixels equal to 0 stay
	 * transparent.
	 */
	public final void drawFrame(GameCanvas g, int frameIndex, int dstX, int dstY, int rot, int alpha) {
		if (GameView.useGL) {
			ClipCanvas clip = (ClipCanvas) g;
			clip.drawImage(tileMap, frameIndex, rot, dstX, dstY, (alpha << 24) | 0x00ffffff);
		} else {
			Object frame = frames[frameIndex];
			// Frames of every palette share the size of frame frameIndex % frameCount.
			int index = frameIndex % frameInfo.length;
			int w = (frameInfo[index] >> 10) & 0x3FF;
			int h = frameInfo[index] & 0x3FF;
			int[] pixels = new int[w * h];
			((Image) frame).getRGB(pixels, w, 0, 0, w, h);
			for (int a = 0; a < pixels.length; a++) {
				if (pixels[a] != 0) {
					pixels[a] = (alpha << 24) | (pixels[a] & 0x00ffffff);
				}
			}
			g.drawRGB(pixels, 0, w, dstX, dstY, w, h, true);
		}
	}

	/**
	 * Anchor bit 0x1 centers horizontally, 0x8 aligns right, 0x2 centers vertically, 0x20 aligns
	 * bottom; otherwise x, y is the top-left. For rot of 4 or more width and height swap: a
	 * centered 32 x 16 frame shifts by 16, 8 at rot 0 and by 8, 16 at rot 4.
	 */
	public final void drawAnchored(GameCanvas g, int frameIndex, int x, int y,
			int width, int height, int rot, int anchor) {
		if (GameView.useGL) {
			ClipCanvas clip = (ClipCanvas) g;
			// -1 means the frame's own size; the software path ignores width and height and uses
			// the stored size.
			if (width == -1) {
				width = getFrameWidth(frameIndex);
			}
			if (height == -1) {
				height = getFrameHeight(frameIndex);
			}
			if (rot < 4) {
				if ((anchor & 0x1) > 0) {
					x -= width / 2;
				} else if ((anchor & 0x8) > 0) {
					x -= width;
				}
				if ((anchor & 0x2) > 0) {
					y -= height / 2;
				} else if ((anchor & 0x20) > 0) {
					y -= height;
				}
			} else {
				if ((anchor & 0x1) > 0) {
					x -= height / 2;
				} else if ((anchor & 0x8) > 0) {
					x -= height;
				}
				if ((anchor & 0x2) > 0) {
					y -= width / 2;
				} else if ((anchor & 0x20) > 0) {
					y -= width;
				}
			}
			clip.drawImageSized(tileMap, frameIndex, rot, x, y, width, height);
		} else {
			Object frame = frames[frameIndex];
			int index = frameIndex % frameInfo.length;
			int w = (frameInfo[index] >> 10) & 0x3FF;
			int h = frameInfo[index] & 0x3FF;
			if (rot < 4) {
				if ((anchor & 0x1) > 0) {
					x -= w / 2;
				} else if ((anchor & 0x8) > 0) {
					x -= w;
				}
				if ((anchor & 0x2) > 0) {
					y -= h / 2;
				} else if ((anchor & 0x20) > 0) {
					y -= h;
				}
			} else {
				if ((anchor & 0x1) > 0) {
					x -= h / 2;
				} else if ((anchor & 0x8) > 0) {
					x -= h;
				}
				if ((anchor & 0x2) > 0) {
					y -= w / 2;
				} else if ((anchor & 0x20) > 0) {
					y -= w;
				}
			}
			// anchor 20: left | top
			if (rot == 0) {
				g.drawImage((Image) frame, x, y, 20);
			} else {
				if (rotatedCache == null) {
					rotatedCache = new Hashtable();
				}
				// Each rot and frame pair is rotated once through createSubImage and reused on
				// later draws.
				Integer key = new Integer((rot << 24) | frameIndex);
				Image image = (Image) rotatedCache.get(key);
				if (image == null) {
					image = Image.createSubImage((Image) frame, 0, 0, w, h, rot);
					rotatedCache.put(key, image);
				}
				g.drawImage(image, x, y, 20);
			}
		}
	}

	/**
	 * Same modulo rule as getFrameWidth.
	 */
	public final int getFrameHeight(int f) {
		if (GameView.useGL) {
			return tileMap.getHeight(f);
		} else {
			f %= frameInfo.length;
			return frameInfo[f] & 0x3FF;
		}
	}

	public final boolean isPimFormat() {
		return isPim;
	}

	public final Image[] getImages() {
		return images;
	}

	public final int[] getFrameInfo() {
		return frameInfo;
	}

	/**
	 * Number of frames; for palette-based tilesets each frame is counted once per palette.
	 */
	public final int getFrameCount() {
		// PIM frameInfo holds two ints per frame, hence the halving.
		return isPim ? frameInfo.length / 2 : frameInfo.length * palettes.length;
	}


	/**
	 * The step takes effect only when applyFilter runs during frame building, and only for data
	 * with alpha.
	 */
	public final void setBrightness(int amount) {
		filterMode = 1;
		this.filterArg = amount;
	}

	/**
	 * Like setBrightness, but subtracts filterArg * THRESH.
	 */
	public final void setDarken(int amount) {
		filterMode = 2;
		this.filterArg = amount;
	}
	/**
	 * All palette colors are OR-ed with the given value.
	 *
	 * @param color is a packed argb color value.
	 */

	public final void setTint(int color) {
		// Replaces any pending filter; only one mode is held at a time.
		filterMode = 3;
		this.filterArg = color;
	}

	/**
	 * Leaves filterArg unchanged; mode 5 does not read it.
	 */
	public final void setGrayscale() {
		filterMode = 5;
	}
}
