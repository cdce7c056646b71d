/*
 * Five shared instances, compared by identity, name the alert kinds. The class is final and its
 * constructor protected, so new values can only come from this package.
 */
package javax.game.ui;

public final class AlertType {

    public static final AlertType INFO = new AlertType();
    public static final AlertType WARNING = new AlertType();
    public static final AlertType ERROR = new AlertType();
    public static final AlertType ALARM = new AlertType();
    public static final AlertType CONFIRMATION = new AlertType();

    protected AlertType() {
    }
}
