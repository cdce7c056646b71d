/*
 * Declares how a list of options, counted by size, reports and sets its selection.
 */
package javax.game.ui;

public interface Choice {
	int size();

	int getSelectedFlags(boolean[] flags);

	void setSelectedFlags(boolean[] flags);

	int getSelectedIndex();
}
