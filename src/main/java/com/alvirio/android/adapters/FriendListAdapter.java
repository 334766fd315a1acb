/*
 * Binds a list of users to rows that show each user's name and profile picture, hiding both for
 * users who are not friends. Rows are recycled through a tagged holder so each view is looked up
 * once per inflation. Every row is tagged with its user so one shared click listener can tell
 * which user was tapped.
 */
package com.alvirio.android.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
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

public class FriendListAdapter extends BaseAdapter {

    private static final String TAG = "FriendListAdapter";
    private final Context context;
    private final List<VingUser> items;
    private final int screenSize;
    private View.OnClickListener onUsernameClicked;
    private final float screenDensity;

    /**
     * The list is kept by reference, so changes made to it by the caller show up on the next
     * redraw.
     */
    public FriendListAdapter(Context context, List<VingUser> items, float screenDensity, int screenSize) {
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

    /**
     * Ids come from the user's hashCode, so two users that hash alike share an id.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).hashCode();
    }


    public View.OnClickListener getOnUsernameClicked() {
        return onUsernameClicked;
    }

    public void setOnUsernameClicked(View.OnClickListener onUsernameClicked) {
        this.onUsernameClicked = onUsernameClicked;
    }

    /**
     * A recycled row keeps the state set for its previous user, so every branch below sets
     * visibility, image and colour again instead of relying on the layout's defaults.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Views are found only when a row is inflated; later calls reuse the holder stored in the
        // row's tag.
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



        // A blank URL skips the download and shows the bundled default picture, which also serves
        // as the placeholder while a real URL loads.
        String profilePicUrl = ApiWorker.getUserPicUrl(user);
        if (StringUtils.isNotBlank(profilePicUrl)) {
            UrlImageViewHelper.setUrlDrawable(holder.profilePicImage, profilePicUrl, R.drawable.user_profile_80x80_default);
        } else {
            holder.profilePicImage.setImageBitmap(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.user_profile_80x80_default));
        }
        Log.d(TAG, "Adapter Username:" + getCount());
        // Non-friends keep a row, but its name and picture are set to GONE. The else branch is
        // needed because a recycled row may have been hidden for an earlier user.
        if(!user.isFriend())
        {
        		holder.profilePicImage.setVisibility(View.GONE);
                holder.vingUsername.setVisibility(View.GONE);
        }
        else
        {
        		holder.profilePicImage.setVisibility(View.VISIBLE);
                holder.vingUsername.setVisibility(View.VISIBLE);

        }

        // Tagging both views with the user lets the shared listener read the user from whichever
        // view was clicked.
        holder.vingUsername.setTag(user);
        holder.profilePicImage.setTag(user);

        // Blue text marks the name as clickable when a listener is set; otherwise it is drawn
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
