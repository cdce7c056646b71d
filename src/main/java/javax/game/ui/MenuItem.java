package javax.game.ui;

/**
 * Label, command type and priority are fixed at construction and there are no setters.
 */
public final class MenuItem {
  private String label;
  private String hint;
  private int commandType;
  private int priority;

  public MenuItem(String label, int commandType, int priority) {
    this(label, commandType, priority, (byte) 0);
  }

  private MenuItem(String label, int commandType, int priority, byte unused) {
    this.label = label;
    hint = null;
    this.commandType = commandType;
    this.priority = priority;
  }

  public final String getLabel() {
    return label;
  }

  public final int getCommandType() {
    return commandType;
  }

  public final int getPriority() {
    return priority;
  }
}
