/*
 * Holds one sprite sheet and draws its frames, either in software or through a GL quad batch. A
 * constructor looks at the first four bytes of the data. A plain image becomes a single full-size
 * frame. Anything else goes to a TileSet, which is unpacked into images and packed frame
 * rectangles when GL is off, and is kept as decoder otherwise. While decoder is set, every count,
 * size and draw is handed to it. Otherwise, GL drawing needs initRenderer to have built the
 * QuadBatch first, and draw reads each frame's rectangle from frameData, applies the anchor, and
 * renders through the clip or the batch.
 */
package com.tordetix.a.resource;

import com.tordetix.droid.GameActivity;
import com.tordetix.droid.atlas.ClipCanvas;
import com.tordetix.droid.atlas.QuadBatch;
import com.tordetix.droid.atlas.TextureCache;
import com.tordetix.droid.atlas.TextureImage;
import com.tordetix.cache2.GameConfig;
import com.tordetix.map.MapView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;
import javax.game.ui.Image;

public class Sprite {
   
    // per frame: x (top two bits select the image) << 48 | y << 32 | width << 16 | height
    protected long[] frameData;
    protected int frameCount;
    /**
     * Source images that the top two bits of a frame's x field select among; set to null once
     * initRenderer has uploaded them.
     */
    protected Image[] frames;
    /**
     * Built on first use. Maps (frame << 3 | transform) to the already transformed sub-image, and
     * is used by the software path.
     */
    Hashtable cache;
    public QuadBatch renderer;
    /**
     * Original encoded bytes, kept in GL mode and passed to each TextureImage.
     */
    private byte[] rawData;
    /**
     * Extra zoom shared by all sprites. draw multiplies it by renderer.scale / 100 and sets it
     * back to 1 after a draw whose combined factor is not 1.
     */
    public static float scale=1f;
    /**
     * Transform codes indexed by renderer.rotation / 90, masked to 0..3.
     */
    private static final int[] QUARTER_TURNS = {0, 5, 3, 6};
    /**
     * When non-null, takes over frame counts, sizes and drawing; null for plain images and for
     * TileSets unpacked in software mode.
     */
    public TileSet decoder;

    /**
     * data must hold at least four bytes; shorter arrays throw at the signature check.
     */
    public Sprite(byte[] data) throws IOException {
        boolean isImage;
        
        // Two fixed four-byte signatures mark an encoded image that Image can decode directly.
        if(data[0]==-119 && data[1]==80 && data[2]==78 && data[3]==71) {
        	isImage=true;
        	}else if(data[0]==-1 && data[1]==-40 && data[2]==-1 && data[3]==-32) {
        	isImage=true;
        	}else {
        	isImage=false;
        	}
        
        if(isImage) {
            Image image;
            setSingleFrame(image = Image.createFromBytes(data, data.length),
                    image.getWidth(), image.getHeight());
            if (GameView.useGL) {
                // GL mode keeps the encoded bytes so that initRenderer can pass them to the
                // texture.
                rawData = data;
            }
        } else {
            decoder=new TileSet(new ByteArrayInputStream(data));
            // Without GL, a set for which isPimFormat is true is unpacked into frames here and the
            // decoder is dropped, so later calls use the local arrays.
            if(decoder.isPimFormat() && !GameView.useGL) {
                loadDecoder(decoder);
                decoder=null;
            }
        }
    }

    /**
     * Same as the first constructor, but only the first signature counts as an image, and the
     * TileSet gets the extra (byte)0 argument.
     */
    public Sprite(byte[] data,byte b) throws IOException {
        boolean isImage;
        
        if(data[0]==-119 && data[1]==80 && data[2]==78 && data[3]==71) {
        	isImage=true;
        	}else {
        		isImage=false;
        	}
        
        if(isImage) {
            Image image;
            setSingleFrame(image = Image.createFromBytes(data, data.length),
                    image.getWidth(), image.getHeight());
            
            if (GameView.useGL) {
                rawData = data;
            }
        } else {
            decoder=new TileSet(new ByteArrayInputStream(data),(byte)0);
            if(decoder.isPimFormat() && !GameView.useGL) {
                loadDecoder(decoder);
                decoder=null;
            }
        }
    }

    /**
     * Like the first constructor, but an image whose name GameConfig.shouldScale accepts is
     * resized to fill both the screen width and the view height.
     */
    public Sprite(byte[] data, String name) throws IOException {
        boolean isImage;
        
        if(data[0]==-119 && data[1]==80 && data[2]==78 && data[3]==71) {
        	isImage=true;
        	}else if(data[0]==-1 && data[1]==-40 && data[2]==-1 && data[3]==-32) {
            isImage=true;
        	}else {
            isImage=false;
        	}
        
        if(isImage) {
            Image image = Image.createFromBytes(data, data.length);
            
            if (GameView.useGL) {
                // rawData keeps the unscaled bytes even when the image is resized below.
                rawData = data;
            }
            if(GameConfig.shouldScale(name)) {
                if(image.getWidth() != GameActivity.screenWidth || image.getHeight() !=
                        MapView.viewHeight) {
                    // The aspect ratio is kept in thousandths to stay in integers. An 800x600
                    // image gives 1333, and a view height of 320 gives a fitted width of 426. That
                    // is under a 480-wide screen, so the image is scaled to 480 by 480*1000/1333 =
                    // 360 and covers both dimensions.
                    int imgwidth = (image.getWidth() * 1000 / image.getHeight()) * 
                            MapView.viewHeight / 1000;
                    if(imgwidth<GameActivity.screenWidth) {
                        image = scaleImage(image, GameActivity.screenWidth, GameActivity.screenWidth * 1000 /
                                (image.getWidth() * 1000 / image.getHeight()));
                    }else {
                        image = scaleImage(image, (image.getWidth() * 1000 / 
                                image.getHeight()) * MapView.viewHeight 
                                / 1000, MapView.viewHeight);
                    }
                }
            }
            setSingleFrame(image, image.getWidth(), image.getHeight());
        } else {
            decoder = new TileSet(new ByteArrayInputStream(data));
            if(decoder.isPimFormat() && !GameView.useGL) {
                loadDecoder(decoder);
                decoder=null;
            }
        }
    }
    /**
     * frameInfo holds two ints per frame: x<<16|y, then w<<16|h. For {0x00100020, 0x00300040} this
     * gives x 16, y 32, w 48, h 64. An odd trailing int is ignored.
     */
    private void loadDecoder(TileSet tileSet) {
        frames = tileSet.getImages();
        int[] frameInfo = tileSet.getFrameInfo();
        frameCount = frameInfo.length >> 1;
        frameData = new long[frameCount];
        for(int j=0; j < frameCount; j++) {
            long x = ((long)frameInfo[2 * j] >> 16) & 0xffffL;
            long y = ((long)frameInfo[2 * j]) & 0xffffL;
            long w = ((long)frameInfo[2 * j + 1] >> 16) & 0xffffL;
            long h = ((long)frameInfo[2 * j + 1]) & 0xffffL;
            // draw reads each field back as a signed short, so sizes must stay under 32768, and x
            // under 16384 beside its two image bits.
            frameData[j] = x << 48 | y << 32 | w << 16 | h;
        }
    }
    /**
     * Builds one frame covering the whole image. With units fixed at 1, the loop yields x = 0 and
     * y = 0, so the image-selector bits are 0 as well.
     */
    private void setSingleFrame(Image img, int w, int h) {
        frames = new Image[] {img };
        frameCount = 1;
        frameData = new long[frameCount];

        long units = 1; // number of columns
        long wd = w;
        long hd = h;

        for(int j=0; j < frameCount; j++) {
            long x = (j % units) * wd;
            long y = (j / units) * hd;
            frameData[j] = x << 48 | y << 32 | wd << 16 | hd;
        }
    }
    
    /**
     * Nearest-neighbour resize in two passes with 16.16 fixed-point steps. Columns go first into
     * an intermediate of target width and source height, then rows go into the final image.
     */
    private static Image scaleImage(Image img,int width,int height) {
    	int srcWidth = img.getWidth();
        int srcHeight = img.getHeight();
        Image buffer = Image.createBlank(width, srcHeight);
        GameCanvas graphics =buffer.getGraphics();
        // sx is the source step per target column, and starting at half a step samples each
        // column's centre. Shrinking 100 to 50 gives sx = 2.0, so target columns 0 and 1 take
        // source columns 1 and 3. Source sizes must be under 32768 for the shift to fit in an int.
        int sx = (srcWidth << 16) / width;
        int x = sx / 2;
        for(int j=0; j < width; j++) {
            // Clipping to one column and offsetting the whole source means only the sampled column
            // lands at j.
            graphics.setClip(j, 0, 1, srcHeight);
            graphics.drawImage(img, j - (x >> 16), 0, 20);
            x += sx;
        }
        img = Image.createBlank(width, height);
        graphics = img.getGraphics();
        int sy = (srcHeight << 16) / height;
        int y = sy / 2;
        for(int i=0; i < height; i++) {
            graphics.setClip( 0, i, width, 1);
            graphics.drawImage(buffer, 0, i - (y >> 16), 20);
            y += sy;
        }
        return img;
    }
    public final int getFrameCount()
    { if(decoder!=null) { return decoder.getFrameCount(); } return frameCount; }
    /**
     * Negative indices give 0; an index at or past the frame count throws in the local path.
     */
    public final int getFrameWidth(int i) {
	    if(i<0) { return 0; } 
        if( decoder!=null)
        { return decoder.getFrameWidth(i); }
        else {
	        return (int)(frameData[i] >> 16 & 0xffffL);
        }
    }
    /**
     * Must run before a GL draw of a sprite without a decoder, since draw then reads renderer's
     * fields. The batch is built once; later calls do nothing.
     */
    public final void initRenderer(String res, String prefix) {
        if (decoder != null) {
            decoder.loadTextures(res,prefix);
        } else {
            if (renderer == null) {
                // Rows start null. The loop below reads offsets[index][0] and [1] after
                // TextureCache.getTexture, so that call must leave a row for every image index the
                // frames use.
                int[][] offsets = new int[frames.length][];
                TextureImage[] textures = new TextureImage[frames.length];
                for (int i = 0; i < frames.length; i++) {
                    textures[i] = new TextureImage(frames[i].getBitmap(), rawData, true);
                }
                renderer = new QuadBatch(TextureCache.getTexture(res, prefix, 
                        textures, offsets), frameData.length);
                for (int i = 0; i < frameData.length; i++) {
                    // The quad's x is the 14-bit frame x plus the chosen image's offset; the top
                    // two bits only pick the offset row.
                    int pageIndex = (short) (frameData[i] >> 48);
                    int index = (pageIndex >> 14) & 3;
                    pageIndex &= 0x3fff;                            
                    renderer.addQuad(pageIndex + offsets[index][0], (short) (frameData[i] >> 32)
                            + offsets[index][1], (short) (frameData[i] >> 16), (short) frameData[i]);
                }
                // Images are released once uploaded, so the software branch of draw can no longer
                // run for this sprite.
                frames = null;
            }


        }
    }
    /**
     * Anchor 20 sets none of the bits draw tests (1, 2, 8, 0x20), so x and y stay the frame's
     * top-left corner.
     */
    public final void draw(GameCanvas g, int nframe, int x, int y) {
        draw(g, nframe, x, y, 0, 20);
    }
    public final void draw(GameCanvas g, int nframe, int x, int y, int trans) {
        draw(g, nframe, x, y, trans, 20);
    }
    public final void draw(GameCanvas g, int nframe, int x, int y, int trans, int anchor) {
        draw(g, nframe, x, y, -1, -1, trans, anchor);
    }
    /**
     * 24 includes bit 8, so draw moves x left by the frame width and the frame ends at x.
     */
    public final void draw(GameCanvas g, int nframe, int x, int y, int trans, boolean rightAligned) {
        if(rightAligned) {
            draw(g, nframe, x, y, trans, 24);
        } else {
            draw(g, nframe, x, y, trans, 20);
        }
    }
    /**
     * rw and rh of -1 mean the frame's own size.
     */
    public final void draw(GameCanvas g, int nframe, int x, int y,
            int rw, int rh, int trans, int anchor) {
        if(decoder!=null) {
            try {
                // Any failure in the decoder is swallowed, so that draw shows nothing.
                decoder.drawAnchored(g, nframe, x, y, rw, rh, trans, anchor);
            } catch(Exception e) {}
        } else {
            // Only untransformed draws are rotated. Rotation 180 gives index 2 and code 3, while
            // 90 gives 5, which also swaps width and height in the anchoring below.
            if (renderer != null && trans == 0) {
                // A script-set rotation turns an untransformed frame by quarter turns.
                trans = QUARTER_TURNS[(renderer.rotation / 90) & 3];
            }

            int frx = (short) (frameData[nframe] >> 48);
            int imageIndex = (frx >> 14) & 3;
            frx &= 0x3fff;

            int fry = (short) (frameData[nframe] >> 32);
            int frw = (short) (frameData[nframe] >> 16);
            if (rw == -1) {
                rw = frw;
            }
            int frh = (short) frameData[nframe];

            if (rh == -1) {
                rh = frh;
            }

            // Codes 4 and up lay the frame on its side, so the anchor offsets use the height for x
            // and the width for y.
            if (trans < 4) {
                if ((anchor & 1) > 0) {
                    x -= rw / 2;
                } else if ((anchor & 8) > 0) {
                    x -= rw;
                }
                if ((anchor & 2) > 0) {
                    y -= rh / 2;
                } else if ((anchor & 0x20) > 0) {
                    y -= rh;
                }
            } else {
                if ((anchor & 1) > 0) {
                    x -= rh / 2;
                } else if ((anchor & 8) > 0) {
                    x -= rh;
                }
                if ((anchor & 2) > 0) {
                    y -= rw / 2;
                } else if ((anchor & 0x20) > 0) {
                    y -= rw;
                }
            }

            if (GameView.useGL) {
                ClipCanvas gl = (ClipCanvas) g;
                // The combined factor is the static scale times renderer.scale read as a
                // percentage; a renderer.scale of 150 with scale 1 gives 1.5.
                float s = scale * renderer.scale / 100f;
                // Alpha is changed, and restored afterwards, only when the batch is not fully
                // opaque.
                if (renderer.alpha != 255) gl.setAlpha(renderer.alpha / 255f);
                if(s!=1f) {gl.setScale(s);x = 0;}
                gl.drawImageSized(renderer, nframe, trans, x, y, rw, rh);
                // Resetting the static scale here makes a value set by a caller apply to a single
                // scaled draw.
                if(s!=1f) {scale=1f;gl.setScale(scale);}
                if (renderer.alpha != 255) gl.setAlpha(1f);
            } else {
                // Software path: save the clip, narrow it to the frame rectangle, draw, then
                // restore the old clip.
                Image img = frames[imageIndex];
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();

                if (trans < 4) {
                    g.clipRect(x, y, frw, frh);
                } else {
                    g.clipRect(x, y, frh, frw);
                }
                if (trans != 0) {
                    if (cache == null) {
                        cache = new Hashtable();
                    }
                    // The key packs the frame and the low three transform bits; frame 5 with
                    // transform 3 gives 43.
                    Integer key = new Integer((nframe << 3) | (trans & 0x07));
                    Image transformed = (Image) cache.get(key);
                    if (transformed == null) {
                        transformed = Image.createSubImage(img, frx, fry, frw, frh, trans);
                        cache.put(key, transformed);
                    }
                    g.drawImage(transformed, x, y, 20);
                } else {
                    // Untransformed frames draw the whole source image shifted by the frame
                    // origin, and the clip leaves only the frame visible.
                    g.drawImage(img, x - frx, y - fry, 20);
                }
                g.setClip(cx, cy, cw, ch);
            }
        }
    }
    /**
     * Same bounds rule as getFrameWidth.
     */
    public final int getFrameHeight(int i) {
	    if(i<0) { return 0; } 
        if(decoder!=null) {
        	return decoder.getFrameHeight(i); 
        } else {
	        return (int)(frameData[i] & 0xffffL);
        }
    }

}
