/*
 * Stand-in for dev.dworks.libs.astickyheader.SimpleSectionedListAdapter (astickyheader library).
 * No registry reachable from this build serves that library. Wraps a BaseAdapter and inserts a
 * header row before the item at each Section's firstPosition. Header rows are inflated from the
 * given layout, show the section title in the given TextView and are not clickable; every other
 * row, its id, type and click state come from the wrapped adapter at the matching position.
 * Changes of the wrapped adapter are passed on. Only the members the app calls.
 */
package dev.dworks.libs.astickyheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

public class SimpleSectionedListAdapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;
    private final BaseAdapter mBaseAdapter;
    private final int mSectionResourceId;
    private final int mHeaderTextViewResId;
    /** Sections keyed by the list row their header occupies. */
    private final SparseArray<Section> mSections = new SparseArray<Section>();

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        /** firstPosition: position in the wrapped adapter of the first item under this header. */
        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    public SimpleSectionedListAdapter(Context context, BaseAdapter baseAdapter, int sectionResourceId, int headerTextViewResId) {
        mLayoutInflater = LayoutInflater.from(context);
        mBaseAdapter = baseAdapter;
        mSectionResourceId = sectionResourceId;
        mHeaderTextViewResId = headerTextViewResId;
        mBaseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Replaces the sections. They are ordered by firstPosition; each header goes in front of its
     * first item, so every header shifts the rows after it down by one.
     */
    public void setSections(Section... sections) {
        mSections.clear();
        Section[] sorted = sections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.firstPosition == b.firstPosition ? 0 : (a.firstPosition < b.firstPosition ? -1 : 1);
            }
        });
        int offset = 0;
        for (Section section : sorted) {
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }
        notifyDataSetChanged();
    }

    private boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    /** The wrapped adapter's position for a list row that is not a header. */
    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    @Override
    public int getCount() {
        return mBaseAdapter.getCount() + mSections.size();
    }

    @Override
    public Object getItem(int position) {
        return isSectionHeaderPosition(position)
                ? mSections.get(position)
                : mBaseAdapter.getItem(sectionedPositionToPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? getViewTypeCount() - 1
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return mBaseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeaderPosition(position) && mBaseAdapter.isEnabled(sectionedPositionToPosition(position));
    }

    @Override
    public boolean hasStableIds() {
        return mBaseAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return mBaseAdapter.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSectionHeaderPosition(position)) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(mSectionResourceId, parent, false);
            }
            TextView header = (TextView) convertView.findViewById(mHeaderTextViewResId);
            if (header != null) {
                header.setText(mSections.get(position).title);
            }
            return convertView;
        }
        return mBaseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
    }
}
