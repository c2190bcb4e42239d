/*
 * Binds a list of users to rows showing avatar, name and a line of hair type and conditions.
 * getView reads users by position from the list given to the constructor, which is held by
 * reference rather than copied. Avatars are loaded through AQuery, either from an absolute URL or
 * from a stored file id.
 */
package com.torvario.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.baasbox.android.BaasUser;
import com.torvario.app.R;
import com.torvario.beans.User;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MentionsAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<User> users;


    /**
     * Package-private, so only classes in this package create it; the context must be an Activity
     * because getView casts it to inflate rows.
     */
    MentionsAdapter(Context context, ArrayList<User> usersArrayList) {
        mContext = context;
        users = usersArrayList;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position; rows read their data from users by index instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated only when a context exists; recycled rows reuse their tagged
        // ViewHolder.
        if (view == null && mContext != null) {
            view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.follow_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.img = (CircleImageView) view.findViewById(R.id.profile_pic_iv);
            holder.nameTv = (TextView) view.findViewById(R.id.name_tv);
            holder.detailsTv = (TextView) view.findViewById(R.id.details_tv);
            holder.followLayout = (RelativeLayout) view.findViewById(R.id.follow_ll);
            view.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        final User user = users.get(i);
        holder.nameTv.setText(user.getName());
        String url;
        if (user.getImageUrl() != null && !user.getImageUrl().equals("")) {
            // Values containing http are used as full URLs, with a type=large parameter and a
            // version taken from the stored unique_millis, so the cache key changes whenever that
            // number changes.
            if (user.getImageUrl().contains("http")){
                url = user.getImageUrl() + "?type=large&v=" + SharedPreferenceWriter.getInstance(mContext).getLong("unique_millis");
                AQuery aQuery = new AQuery(holder.img);
                aQuery.id(holder.img).image(url, true, true, holder.img.getWidth(), 0, UtilFunctiion.imageCallback(url));
            }
            else {
                // Other values are treated as file ids on the app's file endpoint, with the app
                // code added as a query parameter.
                url = MyConstant.FILE_URL + user.getImageUrl() + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                AQuery aQuery = new AQuery(holder.img);
                aQuery.id(holder.img).image(url, true, true, holder.img.getWidth(), 0, UtilFunctiion.imageCallback(url));
            }
        } else {
            holder.img.setImageResource(R.drawable.ic_launch);
        }
        // Reset before appending because the row may be recycled. Example: hair 4C with Oily and
        // Dry gives 4C / #Oily #Dry, while only Dry gives #Dry.
        holder.detailsTv.setText("");
        if (user.getHairType()!= null && !user.getHairType().equals("")) holder.detailsTv.append(user.getHairType());
        if (user.getCond1() != null && !user.getCond1().equals("")){
            if (holder.detailsTv.getText().toString().trim().length() > 0)holder.detailsTv.append(" / #" + user.getCond1());
            else holder.detailsTv.append("#" + user.getCond1());
        }
        if (user.getCond2() != null && !user.getCond2().equals("")){
            if (holder.detailsTv.getText().toString().trim().length() > 0)holder.detailsTv.append(" #" + user.getCond2());
            else holder.detailsTv.append("#" + user.getCond2());
        }

        return view;
    }

    /**
     * Child views of one row, cached through the row's tag so they are looked up only once.
     */
    private static class ViewHolder {
        public TextView nameTv;
        public TextView detailsTv;
        public RelativeLayout followLayout;
        public CircleImageView img;

    }
}
