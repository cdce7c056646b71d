package javax.game.ui;

/**
 * Adds nothing to Displayable.
 */
public abstract class Screen extends Displayable {}
