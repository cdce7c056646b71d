package com.tordetix.droid.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List-backed adapter that shows its items as text and supports type-ahead
 * filtering.
 */
public class FilterableArrayAdapter extends BaseAdapter implements Filterable {
	/**
	 * Unfiltered copy of the items, created when filtering is first used.
	 */
	ArrayList originalValues;

	/**
	 * Lock used to modify the content of {@link #objects}. Any write operation
	 * performed on the list should be synchronized on this lock. This lock is
	 * also used by the filter (see {@link #getFilter()} to make a synchronized
	 * copy of the original list of data.
	 */
	final Object lock = new Object();

	/**
	 * The list of objects represented by this adapter.
	 */
	List objects;

	/**
	 * If the view is not a TextView, {@link #fieldId} is used to find a
	 * TextView inside the view hierarchy. 0 means the view itself is the
	 * TextView.
	 */
	private int fieldId = 0;

	/**
	 * Indicates whether or not {@link #notifyDataSetChanged()} is called
	 * whenever {@link #insert(Object, int)} is called. The default is true.
	 */
	private boolean notifyOnChange = true;

	/**
	 * The resource id passed to the constructor for item views.
	 */
	private int resource;

	/**
	 * The resource id passed to the constructor for drop down views.
	 */
	private int dropDownResource;

	/**
	 * The layout inflater obtained from the context.
	 */
	private LayoutInflater inflater;

	/**
	 * The Context passed to the constructor.
	 */
	private Context context;

	/**
	 * Constructor to initialize some needed instance variables.
	 * 
	 * @param context
	 *            The current context.
	 * @param textViewResourceId
	 *            The id of an existing TextView to use when populating views.
	 */
	public FilterableArrayAdapter(Context context, int textViewResourceId) {
		List objects = new ArrayList();
		this.context = context;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dropDownResource = textViewResourceId;
		resource = textViewResourceId;

		this.objects = objects;
		this.fieldId = 0;
	}

	/**
	 * The filter used to narrow the list (on type ahead) to entries whose
	 * text or one of whose words starts with the filter text.
	 */
	private ListFilter filter;

	/**
	 * Returns the type-ahead filter of this adapter, creating it on first use.
	 * 
	 * @see android.widget.Filterable#getFilter()
	 */
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ListFilter(this);
		}
		return filter;
	}

	/**
	 * Returns a TextView (reusing convertView when given) showing the text of
	 * the item at position.
	 */
	private View createViewFromResource(int position, View convertView,
			ViewGroup parent) {
		View view;
		TextView text;

		// A new plain TextView is built only when there is no view to recycle; otherwise
		// convertView is reused as-is.
		if (convertView == null) {
			view = new TextView(parent.getContext());
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(lp);
		} else {
			view = convertView;
		}

		try {
			if (fieldId == 0) {
				// If no custom field is assigned, assume the whole
				// view is a TextView
				text = (TextView) view;
			} else {
				// Otherwise, find the TextView field within the layout
				text = (TextView) view.findViewById(fieldId);
			}
		} catch (ClassCastException e) {
			Log.e("ArrayAdapter",
					"You must supply a resource ID for a TextView");
			throw new IllegalStateException(
					"ArrayAdapter requires the resource ID to be a TextView", e);
		}

		// Non-CharSequence items are shown through toString(), so a null item throws
		// NullPointerException here.
		Object item = getItem(position);
		if (item instanceof CharSequence) {
			text.setText((CharSequence) item);
		} else {
			text.setText(item.toString());
		}

		return view;
	}

	/**
	 * <p>
	 * Inserts the specified object at the specified index in the array.
	 * </p>
	 * 
	 * @param object
	 *            The object to insert into the array.
	 * @param index
	 *            The index at which the object must be inserted.
	 */
	public final void insert(Object object, int index) {
		// Once filtering has started, originalValues is the master list and objects holds only the
		// filtered copy. Inserts therefore go to the master list and appear in objects after the
		// next filter pass.
		synchronized (lock) {
			if (originalValues != null) {
				originalValues.add(index, object);
			} else {
				objects.add(index, object);
			}
		}
		// Observers are told on every insert while notifyOnChange is true, which is the default
		// and is restored by notifyDataSetChanged.
		if (notifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * <p>
	 * Returns the number of added content items.
	 * </p>
	 * 
	 * @return The number of added content items.
	 */
	@Override
	public int getCount() {
		// While a filter is applied this counts the filtered list, not the master copy.
		return objects.size();
	}

	/**
	 * <p>
	 * Returns a view showing the text of the item at position in the drop
	 * down list.
	 * </p>
	 * 
	 * @see android.widget.BaseAdapter#getDropDownView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent);
	}

	/**
	 * <p>
	 * Returns the content-item located at the specified position in the given
	 * array list.
	 * </p>
	 * 
	 * @param position
	 *            The position of the item within the array list.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	/**
	 * <p>
	 * The ID of a content item is its position in the list.
	 * </p>
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids follow position, so they shift when items are inserted or filtered out and cannot
		// identify an item over time.
		return position;
	}

	/**
	 * <p>
	 * Returns a view showing the text of the item at position.
	 * </p>
	 * 
	 * @see android.widget.BaseAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent);
	}

	/**
	 * Notifies observers and re-enables automatic notification on insert.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		notifyOnChange = true;
	}

}
