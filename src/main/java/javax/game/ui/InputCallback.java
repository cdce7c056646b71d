/*
 * Declares the single hook through which entered text is handed back as a string.
 */
package javax.game.ui;

public interface InputCallback {
    /**
     * Receives the text typed for ScreenManager.requestInput.
     */
    void setMessage(String text);
}
