package com.galvitia.c2c.api;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a row adapter and inserts a header row before the row at each section's first position.
 * A header is inflated from the given layout and its title is shown in the TextView with the
 * given id; the title may carry simple HTML (such as a bold name and a line break).
 * Headers are not clickable. Sections whose first position is past the last row are held back
 * until the wrapped adapter has that many rows.
 */
public class ZR_ListAdapter extends BaseAdapter {

    private final Context mContext;
    private final BaseAdapter mBaseAdapter;
    private final int mSectionResourceId;
    private final int mTextResourceId;

    /**
     * Sections as set, sorted by first position (stable, so equal positions keep their order).
     */
    private Section[] mSections = new Section[0];

    /**
     * Sections laid out for the current row count, in list order.
     */
    private final ArrayList<Section> mPlaced = new ArrayList<>();

    public ZR_ListAdapter(Context context, BaseAdapter baseAdapter, int sectionResourceId, int textResourceId) {
        mContext = context;
        mBaseAdapter = baseAdapter;
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;

        mBaseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                placeSections();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                placeSections();
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * One header: the row position (in the wrapped adapter) it goes before, and its title.
     */
    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    public void setSections(Section[] sections) {
        mSections = sections == null ? new Section[0] : sections.clone();
        Arrays.sort(mSections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });
        placeSections();
        notifyDataSetChanged();
    }

    /**
     * Gives each section that fits the current rows its position in the combined list: its first
     * position plus the number of headers placed before it.
     */
    private void placeSections() {
        mPlaced.clear();
        int rows = mBaseAdapter.getCount();
        for (Section section : mSections) {
            if (section.firstPosition < 0 || section.firstPosition > rows) {
                continue;
            }
            section.sectionedPosition = section.firstPosition + mPlaced.size();
            mPlaced.add(section);
        }
    }

    /**
     * Index in mPlaced of the header at this list position, or -1 for a row.
     */
    private int sectionIndexAt(int position) {
        for (int i = 0; i < mPlaced.size(); i++) {
            int sectionedPosition = mPlaced.get(i).sectionedPosition;
            if (sectionedPosition == position) {
                return i;
            }
            if (sectionedPosition > position) {
                break;
            }
        }
        return -1;
    }

    /**
     * Row position in the wrapped adapter for a list position that is not a header.
     */
    private int rowPosition(int position) {
        int offset = 0;
        for (Section section : mPlaced) {
            if (section.sectionedPosition > position) {
                break;
            }
            offset++;
        }
        return position - offset;
    }

    @Override
    public int getCount() {
        return mBaseAdapter.getCount() + mPlaced.size();
    }

    @Override
    public Object getItem(int position) {
        int index = sectionIndexAt(position);
        if (index != -1) {
            return mPlaced.get(index);
        }
        return mBaseAdapter.getItem(rowPosition(position));
    }

    @Override
    public long getItemId(int position) {
        int index = sectionIndexAt(position);
        if (index != -1) {
            return Integer.MAX_VALUE - index;
        }
        return mBaseAdapter.getItemId(rowPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        if (sectionIndexAt(position) != -1) {
            return getViewTypeCount() - 1;
        }
        return mBaseAdapter.getItemViewType(rowPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        // The headers' type comes after the wrapped adapter's own types.
        return mBaseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEnabled(int position) {
        if (sectionIndexAt(position) != -1) {
            return false;
        }
        return mBaseAdapter.isEnabled(rowPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return mBaseAdapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = sectionIndexAt(position);
        if (index != -1) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            }
            TextView tv_Header = (TextView) convertView.findViewById(mTextResourceId);
            if (tv_Header != null) {
                CharSequence title = mPlaced.get(index).title;
                tv_Header.setText(title == null ? "" : Html.fromHtml(title.toString()));
            }
            return convertView;
        }
        return mBaseAdapter.getView(rowPosition(position), convertView, parent);
    }
}
