/*
 * A GameCanvas that draws nothing. Each state or drawing call is appended to a list as a
 * DrawCommand, holding a numeric type code and the call's arguments. replay later issues the same
 * calls, in the same order, on a real canvas. The constructor copies clip, translation, font and
 * color from a source canvas. The recorder then keeps those values current itself, so its getters
 * reflect the calls recorded so far. The type code each method writes must match the case that
 * handles it in replay.
 */
package javax.game.ui;

import java.util.ArrayList;
import java.util.List;

public final class CommandRecorder extends GameCanvas {
  /**
   * Holds the recorded DrawCommands in call order. It only grows, since nothing shown removes
   * entries.
   */
  protected List commands;

  /**
   * Snapshots the source canvas's state so that getters called before any recording return the
   * source's values. Nothing is drawn on the source canvas.
   */
  public CommandRecorder(GameCanvas canvas) {
    clipX = canvas.getClipX();
    clipY = canvas.getClipY();
    clipWidth = canvas.getClipWidth();
    clipHeight = canvas.getClipHeight();
    translateX = canvas.getTranslateX();
    translateY = canvas.getTranslateY();
    font = canvas.getFont();
    color = canvas.getColor();
    commands = new ArrayList();
  }

  /**
   * A colour whose top byte is zero is stored and recorded with an opaque alpha. For example,
   * 0x00FF0000 becomes 0xFFFF0000, and replay then passes that adjusted value.
   */
  @Override
  public final void setColor(int rgb) {
    // if no alpha, add full
    color = (rgb >> 24 == 0) ? rgb | (255 << 24) : rgb;

    DrawCommand command = new DrawCommand();
    command.type = 3;
    command.first = color;
    commands.add(command);
  }

  @Override
  public final void setFont(Font font) {
    this.font = font;

    DrawCommand command = new DrawCommand();
    command.type = 1;
    command.data = font;
    commands.add(command);
  }

  /**
   * Offsets add to the tracked total, and each call is recorded as a relative step. Replaying
   * translate(5,0) and then translate(3,0) therefore shifts the target by 8, just as the
   * recorder's getTranslateX reports.
   */
  @Override
  public final void translate(int x, int y) {
    translateX += x;
    translateY += y;

    DrawCommand command = new DrawCommand();
    command.type = 2;
    command.first = x;
    command.second = y;
    commands.add(command);
  }

  /**
   * The tracked clip becomes the intersection of the old clip and the new rectangle. For example,
   * clip (0,0,100,100) with clipRect(50,50,100,100) gives nx0=50 and nx1=min(100,150)=100, so the
   * result is (50,50,50,50). When the rectangles do not overlap on an axis, that axis collapses to
   * position 0 and size 0.
   */
  @Override
  public final void clipRect(int x, int y, int width, int height) {
    int nx0 = clipX > x ? clipX : x;
    int ny0 = clipY > y ? clipY : y;
    int nx1 = clipX + clipWidth >= x + width ? x + width : clipX + clipWidth;
    int ny1 = clipY + clipHeight >= y + height ? y + height : clipY + clipHeight;

    clipX = (nx1 < nx0) ? 0 : nx0;
    clipY = (ny1 < ny0) ? 0 : ny0;
    clipWidth = (nx1 < nx0) ? 0 : nx1 - nx0;
    clipHeight = (ny1 < ny0) ? 0 : ny1 - ny0;

    // The requested rectangle is recorded, not the intersection, so the target canvas intersects
    // it against its own clip during replay.
    DrawCommand command = new DrawCommand();
    command.type = 4;
    command.first = x;
    command.second = y;
    command.third = width;
    command.fourth = height;
    commands.add(command);
  }

  /**
   * Replaces the tracked clip outright, with no intersection.
   */
  @Override
  public final void setClip(int x, int y, int width, int height) {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;

    DrawCommand command = new DrawCommand();
    command.type = 5;
    command.first = x;
    command.second = y;
    command.third = width;
    command.fourth = height;
    commands.add(command);
  }

  /**
   * Drawing calls change no tracked state; they only append a command.
   */
  @Override
  public final void drawLine(int x1, int y1, int x2, int y2) {
    DrawCommand command = new DrawCommand();
    command.type = 6;
    command.first = x1;
    command.second = y1;
    command.third = x2;
    command.fourth = y2;
    commands.add(command);
  }

  @Override
  public final void drawRect(int x, int y, int width, int height) {
    DrawCommand command = new DrawCommand();
    command.type = 9;
    command.first = x;
    command.second = y;
    command.third = width;
    command.fourth = height;
    commands.add(command);
  }

  @Override
  public final void fillRect(int x, int y, int width, int height) {
    DrawCommand command = new DrawCommand();
    command.type = 10;
    command.first = x;
    command.second = y;
    command.third = width;
    command.fourth = height;
    commands.add(command);
  }

  @Override
  public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    DrawCommand command = new DrawCommand();
    command.type = 7;
    command.first = x;
    command.second = y;
    command.third = width;
    command.fourth = height;
    command.fifth = startAngle;
    command.sixth = arcAngle;
    commands.add(command);
  }

  @Override
  public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    DrawCommand command = new DrawCommand();
    command.type = 11;
    command.first = x;
    command.second = y;
    command.third = width;
    command.fourth = height;
    command.fifth = startAngle;
    command.sixth = arcAngle;
    commands.add(command);
  }

  @Override
  public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    DrawCommand command = new DrawCommand();
    command.type = 13;
    command.first = x;
    command.second = y;
    command.third = width;
    command.fourth = height;
    command.fifth = arcWidth;
    command.sixth = arcHeight;
    commands.add(command);
  }

  @Override
  public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    DrawCommand command = new DrawCommand();
    command.type = 14;
    command.first = x;
    command.second = y;
    command.third = width;
    command.fourth = height;
    command.fifth = arcWidth;
    command.sixth = arcHeight;
    commands.add(command);
  }

  @Override
  public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    DrawCommand command = new DrawCommand();
    command.type = 16;
    command.first = x1;
    command.second = y1;
    command.third = x2;
    command.fourth = y2;
    command.fifth = x3;
    command.sixth = y3;
    commands.add(command);
  }

  @Override
  public final void drawString(String str, int x, int y, int anchor) {
    DrawCommand command = new DrawCommand();
    command.type = 12;
    command.data = str;
    command.first = x;
    command.second = y;
    command.third = anchor;
    commands.add(command);
  }

  @Override
  public final void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
    DrawCommand command = new DrawCommand();
    command.type = 15;
    // The whole pixel array is copied, whatever offset and size are given. Later changes the
    // caller makes to its buffer therefore do not affect what replay draws.
    command.data = new int[rgb.length];
    System.arraycopy(rgb, 0, command.data, 0, rgb.length);
    command.first = offset;
    command.second = scanlength;
    command.third = x;
    command.fourth = y;
    command.fifth = width;
    command.sixth = height;
    command.flag = processAlpha;
    commands.add(command);
  }

  @Override
  public final void drawImage(Image image, int x, int y, int anchor) {
    DrawCommand command = new DrawCommand();
    command.type = 8;
    // Only the image reference is stored, so changes to that image before replay show up in the
    // replayed drawing.
    command.data = image;
    command.first = x;
    command.second = y;
    command.third = anchor;
    commands.add(command);
  }

  @Override
  public final void drawImage(Image image, int x, int y, int anchor, float alpha) {
    DrawCommand command = new DrawCommand();
    command.type = 18;
    command.data = image;
    command.first = x;
    command.second = y;
    command.third = anchor;
    command.alpha = alpha;
    commands.add(command);
  }

  @Override
  public final void drawRegion(Image image, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
    DrawCommand command = new DrawCommand();
    command.type = 17;
    command.data = image;
    command.first = xSrc;
    command.second = ySrc;
    command.third = width;
    command.fourth = height;
    command.fifth = transform;
    command.sixth = xDest;
    command.seventh = yDest;
    command.eighth = anchor;
    commands.add(command);
  }

  /**
   * Issues each recorded command on the target canvas in recording order, choosing the call by
   * type code. Font, color, clip and translate calls change the target's state, and that state
   * remains after replay. A type with no matching case is skipped.
   */
  public final void replay(GameCanvas canvas) {
    DrawCommand curr;
    int count = commands.size();

    canvas.translate(0, 0);
    for (int i = 0; i < count; i++) {
      curr = (DrawCommand) commands.get(i);
      switch (curr.type) {
        case 1:
          canvas.setFont((Font) curr.data);
          break;
        case 2:
          canvas.translate(curr.first, curr.second);
          break;
        case 3:
          canvas.setColor(curr.first);
          break;
        case 4:
          canvas.clipRect(curr.first, curr.second, curr.third, curr.fourth);
          break;
        case 5:
          canvas.setClip(curr.first, curr.second, curr.third, curr.fourth);
          break;
        case 6:
          canvas.drawLine(curr.first, curr.second, curr.third, curr.fourth);
          break;
        case 7:
          canvas.drawArc(curr.first, curr.second, curr.third, curr.fourth, curr.fifth, curr.sixth);
          break;
        case 8:
          canvas.drawImage((Image) curr.data, curr.first, curr.second, curr.third);
          break;
        case 9:
          canvas.drawRect(curr.first, curr.second, curr.third, curr.fourth);
          break;
        case 10:
          canvas.fillRect(curr.first, curr.second, curr.third, curr.fourth);
          break;
        case 11:
          canvas.fillArc(curr.first, curr.second, curr.third, curr.fourth, curr.fifth, curr.sixth);
          break;
        case 12:
          canvas.drawString((String) curr.data, curr.first, curr.second, curr.third);
          break;
        case 13:
          canvas.drawRoundRect(curr.first, curr.second, curr.third, curr.fourth, curr.fifth, curr.sixth);
          break;
        case 14:
          canvas.fillRoundRect(curr.first, curr.second, curr.third, curr.fourth, curr.fifth, curr.sixth);
          break;
        case 15:
          canvas.drawRGB((int[]) curr.data, curr.first, curr.second, curr.third, curr.fourth, curr.fifth, curr.sixth, curr.flag);
          break;
        case 16:
          canvas.fillTriangle(curr.first, curr.second, curr.third, curr.fourth, curr.fifth, curr.sixth);
          break;
        case 17:
          canvas.drawRegion((Image) curr.data, curr.first, curr.second, curr.third, curr.fourth, curr.fifth, curr.sixth, curr.seventh, curr.eighth);
          break;
        case 18:
          canvas.drawImage((Image) curr.data, curr.first, curr.second, curr.third, curr.alpha);
          break;
      }
    }
    canvas.translate(0, 0);
  }

  /**
   * The getters below return the state the recorder tracks, which starts from the source canvas
   * and follows the recorded calls.
   */
  @Override
  public final int getTranslateX() {
    return translateX;
  }

  @Override
  public final int getTranslateY() {
    return translateY;
  }

  @Override
  public final int getClipX() {
    return clipX;
  }

  @Override
  public final int getClipY() {
    return clipY;
  }

  @Override
  public final int getClipWidth() {
    return clipWidth;
  }

  @Override
  public final int getClipHeight() {
    return clipHeight;
  }

  @Override
  public final int getColor() {
    return color;
  }

  @Override
  public final Font getFont() {
    return font;
  }

  /**
   * These state fields are seeded from the source canvas in the constructor and then updated by
   * the recording methods.
   */
  protected int clipX;
  protected int clipY;

  protected int clipWidth;

  protected int clipHeight;

  protected int translateX;

  protected int translateY;

  protected Font font;

  protected int color;
}
