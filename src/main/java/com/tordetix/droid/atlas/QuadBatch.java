/*
 * Records quads cut from one texture: rects keeps each quad's pixel rectangle and texCoords its
 * UVs for six vertices, stored as float bits. addQuad appends a quad and returns its index,
 * writeTexCoords copies a quad's UVs with an optional flip, and reset empties the batch while
 * keeping the arrays. The alpha, rotation and scale fields are held for callers and are not read
 * by the methods here.
 */
package com.tordetix.droid.atlas;

/**
 * Per quad, rects holds x, y, width and height as shorts (4 slots), and texCoords holds six UV
 * pairs as raw float bits (12 ints).
 */
public final class QuadBatch {
    protected GlTexture texture;

    protected int count = 0;
    protected int[] texCoords;
    protected short[] rects;

    /**
     * The capacity only sets the initial array sizes, since addQuad grows them past it.
     */
    public QuadBatch(GlTexture texture, int maxQuadCount) {
        this.texture = texture;
        texCoords = new int[maxQuadCount * 12];
        rects = new short[maxQuadCount * 4];
    }

    public final int getWidth(int index) {
        return rects[index * 4 + 2];
    }

    public final int addQuad(int x, int y, int width, int height) {
        // Grows by half, rounded down to whole quads, and by at least one quad. With 10 quads,
        // texCoords goes from 120 to 180 and rects from 40 to 60; with 1 quad, from 12 to 24.
        if (count >= texCoords.length / 12) {
            int[] newTexCoords = new int[texCoords.length + Math.max(12, (texCoords.length / 24) * 12)];
            System.arraycopy(texCoords, 0, newTexCoords, 0, texCoords.length);
            texCoords = newTexCoords;

            short[] newRects = new short[rects.length + Math.max(4, (rects.length / 8) * 4)];
            System.arraycopy(rects, 0, newRects, 0, rects.length);
            rects = newRects;
        }

        // Coordinates are narrowed to short, so values outside -32768..32767 wrap.
        rects[count * 4] = (short) x;
        rects[count * 4 + 1] = (short) y;
        rects[count * 4 + 2] = (short) width;
        rects[count * 4 + 3] = (short) height;

        // UVs come from the texture's pixel size. For a 256x128 texture and a quad with x=64,
        // y=32, w=64, h=32, this gives u1=0.25, v1=0.5, u2=0.5 and v2=0.25, so v1 is the larger V,
        // taken from the rectangle's y+height edge.
        float u1 = x / (float) texture.width;
        float v1 = (height + y) / (float) texture.height;
        float u2 = u1 + width / (float) texture.width;
        float v2 = v1 - height / (float) texture.height;

        int fu1 = Float.floatToRawIntBits(u1);
        int fu2 = Float.floatToRawIntBits(u2);
        int fv1 = Float.floatToRawIntBits(v1);
        int fv2 = Float.floatToRawIntBits(v2);

        // The six vertices form two triangles that share the (u2,v1)-(u1,v2) diagonal.
        int i = count * 12;
        texCoords[i] = fu1;
        texCoords[i + 1] = fv1;
        texCoords[i + 2] = fu2;
        texCoords[i + 3] = fv1;
        texCoords[i + 4] = fu1;
        texCoords[i + 5] = fv2;
        texCoords[i + 6] = fu2;
        texCoords[i + 7] = fv1;
        texCoords[i + 8] = fu1;
        texCoords[i + 9] = fv2;
        texCoords[i + 10] = fu2;
        texCoords[i + 11] = fv2;

        count++;
        return count - 1;
    }

    public final void reset() {
        // Old entries stay in the arrays and are overwritten by later addQuad calls.
        count = 0;
    }

    /** Draw state that scripts set (imports 1287-1296): alpha 0-255, rotation in degrees, scale in percent. */
    public int alpha = 255, rotation = 0, scale = 100;

    public final void resetDrawState() {
        alpha = 255;
        rotation = 0;
        scale = 100;
    }

    public final void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Writes twelve ints at out[offset]. Cases 0 and 5 copy the UVs as stored, 1 and 4 swap v1 and
     * v2, 2 and 7 swap u1 and u2, and 3 and 6 swap both; any other value leaves out untouched.
     */
    public final void writeTexCoords(int index, int transform, int[] out, int offset) {
        index *= 12;
        // Rotate or reflect the UV coordinates in the output buffer
        // instead of rotating the output vertices in the model.
        int u1 = 0, u2 = 0, v1 = 0, v2 = 0;
        switch (transform) {
            case 0:
            case 5:
                System.arraycopy(texCoords, index, out, offset, 12);
                return;
            case 1:
            case 4:
                u1 = texCoords[index];
                // texCoords[index+5] holds v2 and index+1 holds v1, so this reads the V pair
                // reversed.
                v1 = texCoords[index + 5];
                u2 = texCoords[index + 2];
                v2 = texCoords[index + 1];
                break;
            case 2:
            case 7:
                u1 = texCoords[index + 2];
                v1 = texCoords[index + 1];
                u2 = texCoords[index];
                v2 = texCoords[index + 5];
                break;
            case 3:
            case 6:
                u1 = texCoords[index + 2];
                v1 = texCoords[index + 5];
                u2 = texCoords[index];
                v2 = texCoords[index + 1];
                break;
            default:
                return;
        }

        out[offset] = u1;
        out[offset + 1] = v1;
        out[offset + 2] = u2;
        out[offset + 3] = v1;
        out[offset + 4] = u1;
        out[offset + 5] = v2;
        out[offset + 6] = u2;
        out[offset + 7] = v1;
        out[offset + 8] = u1;
        out[offset + 9] = v2;
        out[offset + 10] = u2;
        out[offset + 11] = v2;
    }

    public final int getHeight(int index) {
        return rects[index * 4 + 3];
    }
}
