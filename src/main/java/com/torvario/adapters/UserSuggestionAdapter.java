/*
 * Lists user suggestions as rows with a name and a circular avatar, reusing rows through a holder.
 * The list can be read through getUsers and replaced through addUsers; replacing it does not
 * notify the adapter, so the caller has to call notifyDataSetChanged for the new list to show.
 */
package com.torvario.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.torvario.app.R;
import com.torvario.beans.User;
import com.torvario.utils.UtilFunctiion;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UserSuggestionAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<User> suggestions;

    LayoutInflater inflater;

    public UserSuggestionAdapter(Context context,
                                 ArrayList<User> suggestions) {

        this.mContext = context;
        this.suggestions = suggestions;

        // mContext must be an Activity for this cast to succeed.
        inflater = ((Activity) mContext).getLayoutInflater();
    }

    public ArrayList<User> getUsers() {
        return suggestions;
    }

    public void addUsers(ArrayList<User> suggestions) {
        // Replaces the list reference instead of appending to the current list.
        this.suggestions = suggestions;
    }

    @Override
    public int getCount() {

        return suggestions.size();
    }

    @Override
    public Object getItem(int pos) {

        return suggestions.get(pos);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.user_suggestion_item, null);
            holder = new ViewHolder();

            holder.userImageIv = (CircleImageView) convertView.findViewById(R.id.profile_pic_iv);
            holder.userNameTv = (TextView) convertView.findViewById(R.id.name_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final User user = suggestions.get(position);

        // A null name leaves the text view unchanged, so on a recycled row it still shows the
        // previous user's name.
        if (user.getName() != null) {
            holder.userNameTv.setText(user.getName());
        }

        if (user.getImageUrl() != null && !user.getImageUrl().equals("")) {
            AQuery aQuery = new AQuery(holder.userImageIv);
            // AQuery loads the URL with memory and file caching and passes the image view's
            // current width as the target width, which is 0 before layout; the result goes to the
            // callback from UtilFunctiion.imageCallback.
            aQuery.id(holder.userImageIv).image(user.getImageUrl(), true, true, holder.userImageIv.getWidth(), 0, UtilFunctiion.imageCallback(user.getImageUrl()));
        } else {
            // A missing or empty URL shows the launcher drawable instead.
            holder.userImageIv.setImageResource(R.drawable.ic_launch);
        }

        return convertView;
    }

    private static class ViewHolder {

        public CircleImageView userImageIv;
        public TextView userNameTv;
    }
}
