/*
 * Wraps a ListAdapter of Message items and inserts a date header row before each run of
 * consecutive messages received on the same day, for a pinned-section list. rebuildIndex walks the
 * wrapped items and fills two maps keyed by global position: one for headers, and one that maps
 * rows to wrapped positions. Every position query checks these maps and forwards item rows to the
 * wrapped adapter at the translated position. An observer on the wrapped adapter rebuilds the maps
 * before this adapter notifies its own observers.
 */
package app.ui.adapters;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixdarel.um.R;
import com.ixdarel.util.view.PinnedSectionListView;

import app.message.api.Message;
import app.util.MessageUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedListAdapter extends BaseAdapter implements ListAdapter, AdapterView.OnItemClickListener, PinnedSectionListView.PinnedSectionAdapter {

    private final ListAdapter wrappedAdapter;
    private final LayoutInflater inflater;
    /**
     * This is the wrapped adapter's type count plus one. The last type, viewTypeCount - 1, is
     * reserved for header rows.
     */
    private int viewTypeCount;

    /**
     * Internal index. This is to map global position (includes sections and items) to inner position (item only)
     */
    private final Map<Integer, String> sectionTitles = new LinkedHashMap<Integer, String>();
    /**
     * rebuildIndex hands out each global position once, so together with sectionTitles the keys
     * cover 0 to getCount()-1 with no gaps or overlap.
     */
    private final Map<Integer, Integer> itemPositions = new LinkedHashMap<Integer, Integer>();
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * The index is rebuilt before notifying, so listeners that then call getCount or getView see
     * positions for the new data.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            rebuildIndex();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            rebuildIndex();
            notifyDataSetInvalidated();
        }
    };

    /**
     * This holds the view as a key, and the string as the value.
     */
    private final Map<View, String> viewTitles = new HashMap<View, String>();

    /**
     * Constructor
     *
     * @param adapter the wrapped adapter
     */
    public SectionedListAdapter(LayoutInflater inflater, ListAdapter adapter) {
        wrappedAdapter = adapter;
        this.inflater = inflater;
        wrappedAdapter.registerDataSetObserver(dataSetObserver);
        rebuildIndex();
    }

    @SuppressLint("InflateParams")
    private View createSectionView() {
        return (inflater.inflate(R.layout.section_view, null));
    }

    /**
     * A recycled convertView is reused as it is. It is a header view, because getItemViewType
     * gives headers their own type.
     */
    private View getSectionView(View view, String title) {
        if (null == view) {
            view = createSectionView();
        }

        bindSectionTitle(title, view);
        setViewTitle(title, view);

        return (view);
    }

    /**
     * Compares the days of two timestamps, so that a new section starts where the day changes.
     *
     * @param time1 - The first timestamp
     * @param time2 - The second timestamp
     *
     * @return true if both fall on the same day, false otherwise
     */
    private boolean isSameDate(String time1, String time2) {
        // Titles are timestamps in string form, not display text. A null time1 means no header has
        // been made yet, so the result is true only when time2 is also null. For the first message
        // with a time, this returns false and opens the first section.
        boolean returnDate = true;
        if (time1 == null) {
            returnDate = time2 == null;
            return returnDate;
        }

        Date date1 = new Date(Long.parseLong(time1));
        Date date2 = new Date(Long.parseLong(time2));
        if (MessageUtils.isSameDay(date1, date2)) {
            returnDate = true;
        }
        else {
            returnDate = false;
        }

        return returnDate;
    }

    private synchronized void rebuildIndex() {
        sectionTitles.clear();
        itemPositions.clear();

        viewTypeCount = wrappedAdapter.getViewTypeCount() + 1;
        String lastTitle = null;
        int globalPos = 0;

        int count = wrappedAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // The cast requires every wrapped item to be a Message; any other type throws
            // ClassCastException.
            Message message = (Message) wrappedAdapter.getItem(i);
            // Example: items received on days A, A, B give a header at 0, items at 1 and 2 mapped
            // to 0 and 1, a header at 3, and an item at 4 mapped to 2. getCount is then 5.
            if (isSameDate(lastTitle, message.getTimeReceived()) == false) {
                sectionTitles.put(globalPos++, message.getTimeReceived());
                lastTitle = message.getTimeReceived();
            }

            itemPositions.put(globalPos++, i);
        }
    }

    private void bindSectionTitle(String title, View view) {
        TextView listTextView = view.findViewById(R.id.listTextView);
        // The title is the numeric timestamp of the section's first message, shown here as month,
        // day and year.
        listTextView.setText(MessageUtils.formatTime(Long.parseLong(title), "MMM dd, yyyy"));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void onSectionClick(String sectionTitle) {
    }

    protected synchronized void setViewTitle(String title, View view) {
        // Keeps one entry per view, holding the title that view was last bound to.
        if (this.viewTitles.containsKey(view)) {
            this.viewTitles.remove(view);
        }
        this.viewTitles.put(view, title);
    }

    @Override
    public boolean isPinnedSection(int position) {
        return isSectionPosition(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrappedAdapter.areAllItemsEnabled();
    }

    public Integer getUnderlyingPosition(int position) {
        return itemPositions.get(position);
    }

    public synchronized String getSectionTitle(int position) {
        if (isSectionPosition(position)) {
            return (sectionTitles.get(position));
        }
        return (null);
    }

    public synchronized boolean isSectionPosition(int position) {
        return (sectionTitles.containsKey(position));
    }

    @Override
    public synchronized int getCount() {
        return sectionTitles.size() + itemPositions.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        if (isSectionPosition(position)) {
            return sectionTitles.get(position);
        }
        // An out-of-range position returns null from the map, and unboxing that null throws
        // NullPointerException.
        int modifiedPosition = getUnderlyingPosition(position);
        return wrappedAdapter.getItem(modifiedPosition);
    }

    @Override
    public long getItemId(int position) {
        if (isSectionPosition(position)) {
            // Header ids come from the timestamp string's hash and can coincide with ids from the
            // wrapped adapter.
            return sectionTitles.get(position).hashCode();
        }
        return (wrappedAdapter.getItemId(getUnderlyingPosition(position)));
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionPosition(position)) {
            return (viewTypeCount - 1);
        }
        return (wrappedAdapter.getItemViewType(getUnderlyingPosition(position)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSectionPosition(position)) {
            return (getSectionView(convertView, sectionTitles.get(position)));
        }
        return (wrappedAdapter.getView(getUnderlyingPosition(position), convertView, parent));
    }

    @Override
    public int getViewTypeCount() {
        return (viewTypeCount);
    }

    @Override
    public boolean hasStableIds() {
        return (wrappedAdapter.hasStableIds());
    }

    @Override
    public boolean isEmpty() {
        // Headers are added only alongside items, so when the wrapped adapter's count is zero this
        // adapter's count is zero too.
        return (wrappedAdapter.isEmpty());
    }

    @Override
    public boolean isEnabled(int position) {
        if (isSectionPosition(position)) {
            return (true);
        }
        return (wrappedAdapter.isEnabled(getUnderlyingPosition(position)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (this.isSectionPosition(pos) == true) {
            onSectionClick(this.getSectionTitle(pos));
            return;
        }

        // Header clicks have already returned above. The listener gets the wrapped position in
        // place of the list position, while the view and id pass through unchanged.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(parent, view, this.getUnderlyingPosition(pos), id);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Outside observers hear the wrapped adapter's changes from this adapter, once the index
        // has been rebuilt.
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }


}
