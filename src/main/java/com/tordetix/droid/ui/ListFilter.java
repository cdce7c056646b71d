/*
 * Narrows a FilterableArrayAdapter's items to those matching a typed prefix and hands the matches
 * back as the adapter's visible list. performFiltering copies the full list into the adapter's
 * originalValues once, under the adapter's lock, and from then on filters copies of that master
 * list. Later insert calls go into originalValues, and a shorter prefix can widen the list again.
 * publishResults replaces the adapter's objects list with the result.
 */
package com.tordetix.droid.ui;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * It provides the functionality for type-ahead filtered content-lists.
 */
final class ListFilter extends Filter {
	final FilterableArrayAdapter adapter;

	/**
	 * Creates a filter for the given adapter.
	 */
	ListFilter(FilterableArrayAdapter owner) {
		adapter = owner;
	}

	/**
	 * <p>
	 * Updates the values to match the input constraint ...
	 * </p>
	 * 
	 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
	 */
	@Override
	protected final Filter.FilterResults performFiltering(CharSequence prefix) {
		Filter.FilterResults results = new Filter.FilterResults();

		// On first use the current items become the master copy; without it a later filter would
		// only search the previous matches.
		if (adapter.originalValues == null) {
			synchronized (adapter.lock) {
				adapter.originalValues = new ArrayList(adapter.objects);
			}
		}

		// A null or empty prefix restores every item.
		if (prefix == null || prefix.length() == 0) {
			ArrayList list;
			synchronized (adapter.lock) {
				list = new ArrayList(adapter.originalValues);
			}
			results.values = list;
			results.count = list.size();
		} else {
			// Matching ignores case because both the prefix and each item's text are lowercased.
			String prefixString = prefix.toString().toLowerCase();

			ArrayList values;
			synchronized (adapter.lock) {
				values = new ArrayList(adapter.originalValues);
			}

			final int count = values.size();
			final ArrayList newValues = new ArrayList();

			for (int i = 0; i < count; i++) {
				final Object value = values.get(i);
				final String valueText = value.toString().toLowerCase();

				// First match against the whole, non-splitted value
				if (valueText.startsWith(prefixString)) {
					newValues.add(value);
				} else {
					// Example: "Red Apple" with prefix "ap" fails the whole-text check but matches
					// the word "apple"; the break keeps a single copy of the item.
					final String[] words = valueText.split(" ");
					final int wordCount = words.length;

					for (int k = 0; k < wordCount; k++) {
						if (words[k].startsWith(prefixString)) {
							newValues.add(value);
							break;
						}
					}
				}
			}

			results.values = newValues;
			results.count = newValues.size();
		}

		return results;
	}

	@Override
	protected final void publishResults(CharSequence constraint,
			Filter.FilterResults results) {
		adapter.objects = (List) results.values;

		// An empty result invalidates the data set instead of reporting a change.
		if (results.count > 0) {
			adapter.notifyDataSetChanged();
		} else {
			adapter.notifyDataSetInvalidated();
		}
	}

}
