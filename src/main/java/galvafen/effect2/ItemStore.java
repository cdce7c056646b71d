/*
 * Wraps a Vector of LabelItem objects for one LabelRenderer; getItems hands out the live vector
 * itself, not a copy.
 */
package galvafen.effect2;

import java.util.Vector;

final class ItemStore
{
    final LabelRenderer  owner;
    private Vector  items;

    ItemStore(LabelRenderer labelRenderer)
    {
        owner = labelRenderer;
        items = new Vector();
    }

    public final Vector getItems()
    {
        return items;
    }

    public final void addItem(LabelItem item)
    {
        items.addElement(item);
    }
}
