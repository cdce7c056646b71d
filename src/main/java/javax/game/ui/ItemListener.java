/*
 * A callback interface that receives the MenuItem the user chose.
 */
package javax.game.ui;

public interface ItemListener {
    void onItemChosen(MenuItem item);
}
