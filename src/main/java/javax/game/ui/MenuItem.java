package javax.game.ui;

/**
 * Label and size are fixed at construction and there are no setters.
 */
public final class MenuItem {
  private String label;
  private String hint;
  private int width;
  private int height;

  public MenuItem(String label, int width, int height) {
    this(label, width, height, (byte) 0);
  }

  private MenuItem(String label, int width, int height, byte unused) {
    this.label = label;
    hint = null;
    this.width = width;
    this.height = height;
  }

  public final String getLabel() {
    return label;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }
}
