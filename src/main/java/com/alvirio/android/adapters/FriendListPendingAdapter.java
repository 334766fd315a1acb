/*
 * Binds pending friends to rows showing each user's name and profile picture, both always visible.
 * Rows are recycled through a holder kept in the row's tag. Each row is tagged with its user, so
 * one shared click listener set on the adapter can find the user that was tapped.
 */
package com.alvirio.android.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.alvirio.android.R;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.VingUser;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FriendListPendingAdapter extends BaseAdapter {

    private static final String TAG = "FriendListPendingAdapter";
    private final Context context;
    private final List<VingUser> items;
    private final int screenSize;
    private View.OnClickListener onUsernameClicked;
    private final float screenDensity;

    /**
     * Keeps the caller's list by reference, so the caller's edits appear after the next redraw.
     */
    public FriendListPendingAdapter(Context context, List<VingUser> items, float screenDensity, int screenSize) {
        this.context = context;
        this.items = items;
        this.screenDensity = screenDensity;
        this.screenSize = screenSize;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the user's hashCode, so users with equal hashes get the same id.
        return items.get(position).hashCode();
    }


    public View.OnClickListener getOnUsernameClicked() {
        return onUsernameClicked;
    }

    public void setOnUsernameClicked(View.OnClickListener onUsernameClicked) {
        this.onUsernameClicked = onUsernameClicked;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Views are looked up once when a row is inflated and then read back from its tag when the
        // row is reused.
        if(convertView==null)
        {
            LayoutInflater inflater=LayoutInflater.from(this.context);
            convertView=inflater.inflate(R.layout.friend_list_item_no_buttons, parent, false);
            holder=new ViewHolder();
            holder.vingUsername=(TextView)convertView.findViewById(R.id.vingUsernameText);
            holder.profilePicImage=(ImageView)convertView.findViewById(R.id.profilePicImage);
            convertView.setTag(holder);
        }
        else
        {
            holder=(ViewHolder)convertView.getTag();
        }

        VingUser user = (VingUser) this.getItem(position);
        holder.vingUsername.setText(user.getUsername());



        // With a blank URL, no request is made and the default picture is decoded from resources.
        // A URL shows the same default until the download finishes.
        String profilePicUrl = ApiWorker.getUserPicUrl(user);
        if (StringUtils.isNotBlank(profilePicUrl)) {
            UrlImageViewHelper.setUrlDrawable(holder.profilePicImage, profilePicUrl, R.drawable.user_profile_80x80_default);
        } else {
            holder.profilePicImage.setImageBitmap(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.user_profile_80x80_default));
        }


		// Visibility is set on every bind so a reused row never carries over a hidden state.
		holder.profilePicImage.setVisibility(View.VISIBLE);
        holder.vingUsername.setVisibility(View.VISIBLE);


        // The user is stored on both views so the listener can find it from whichever view was
        // clicked.
        holder.vingUsername.setTag(user);
        holder.profilePicImage.setTag(user);

        // With a listener, the name turns blue to mark it clickable; without one, it is drawn
        // black.
        if (getOnUsernameClicked() != null) {
            holder.vingUsername.setOnClickListener(getOnUsernameClicked());
            holder.profilePicImage.setOnClickListener(getOnUsernameClicked());
            holder.vingUsername.setTextColor(Color.BLUE);
        } else {
            holder.vingUsername.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    private static class ViewHolder{
        TextView vingUsername;
        ImageView profilePicImage;
    }
}
