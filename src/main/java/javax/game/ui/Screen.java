package javax.game.ui;

/**
 * Adds nothing to Screen2.
 */
public abstract class Screen extends Screen2 {}
