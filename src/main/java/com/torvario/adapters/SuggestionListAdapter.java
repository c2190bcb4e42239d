/*
 * Shows a list of suggestion strings and inflates a fresh row for every position, with no view
 * reuse; the first row also gets a search icon and a tag holding its text from index 10 onward.
 */
package com.torvario.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvario.app.R;

import java.util.ArrayList;

public class SuggestionListAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<String> suggestions;

    LayoutInflater inflater;

    public SuggestionListAdapter(Context context,
                                 ArrayList<String> suggestions) {

        this.mContext = context;
        this.suggestions = suggestions;

        // The context must be an Activity, because the inflater is taken from it.
        inflater = ((Activity) mContext).getLayoutInflater();
    }

    @Override
    public int getCount() {

        return suggestions.size();
    }

    @Override
    public Object getItem(int pos) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = inflater.inflate(R.layout.suggestion_list_item, null);
        TextView txtview = (TextView) view.findViewById(R.id.txt);
        txtview.setText(suggestions.get(position));

        if (position == 0) {
            String txt = suggestions.get(position);
            // The first suggestion must have at least 10 characters or substring throws; for
            // example, a 14-character text gives a 4-character tag.
            view.setTag(txt.substring(10, txt.length()));
            txtview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon_white, 0, 0, 0);
            txtview.setCompoundDrawablePadding(10);
        }

        return view;
    }
}
