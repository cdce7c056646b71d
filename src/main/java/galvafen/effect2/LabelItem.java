/*
 * Holds one caption's text, position and colours in mutable public fields; the constructor is
 * package-private, so only classes in this package can create one.
 */
package galvafen.effect2;

/**
 * One bottom caption of LabelRenderer: its text, position and colours.
 */
final class LabelItem {

    public String text;
    public int x;
    public int y;
    public int color;
    public int outlineColor;
    public boolean outlined;

    LabelItem(String text, int x, int y, int color, int outlineColor, boolean outlined) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.color = color;
        this.outlineColor = outlineColor;
        this.outlined = outlined;
    }
}
