/*
 * Base for choice items: an Item that also implements Choice.
 */
package com.tordetix.droid.ui;

import javax.game.ui.Choice;
import javax.game.ui.Item;

public abstract class ChoiceItem extends Item implements Choice {
	protected ChoiceItem(String label) {
		super(label);
	}
}
