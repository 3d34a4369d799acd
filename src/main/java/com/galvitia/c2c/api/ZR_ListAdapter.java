package com.galvitia.c2c.api;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dev.dworks.libs.astickyheader.SimpleSectionedListAdapter;

/**
 * Wraps a row adapter and inserts a header row before the row at each section's first position
 * (the sectioned adapter the e-form lists use). The title shown in the header's TextView may
 * carry simple HTML, such as a bold name and a line break.
 */
public class ZR_ListAdapter extends SimpleSectionedListAdapter {

    private final int mTextResourceId;

    public ZR_ListAdapter(Context context, BaseAdapter baseAdapter, int sectionResourceId, int textResourceId) {
        super(context, baseAdapter, sectionResourceId, textResourceId);
        mTextResourceId = textResourceId;
    }

    public static class Section extends SimpleSectionedListAdapter.Section {
        public Section(int firstPosition, CharSequence title) {
            super(firstPosition, title);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Object item = getItem(position);
        if (item instanceof Section) {
            TextView tv_Header = (TextView) view.findViewById(mTextResourceId);
            CharSequence title = ((Section) item).getTitle();
            if (tv_Header != null) {
                tv_Header.setText(title == null ? "" : Html.fromHtml(title.toString()));
            }
        }
        return view;
    }
}
