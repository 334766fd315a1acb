/*
 * Binds incoming friend requests to rows with the user's name, picture, and accept and reject
 * buttons. The other buttons and the checkbox of the shared row layout are hidden. Rows are
 * recycled through a holder kept in the row's tag, so every bind resets each control's visibility,
 * icon and background. The user is stored as the tag of each clickable view, so two listeners set
 * on the adapter can work out which user and action a click belongs to.
 */
package com.alvirio.android.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.alvirio.android.R;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.VingUser;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FriendListRequestsAdapter extends BaseAdapter {

    private static final String TAG = "FriendListRequestsAdapter";
    private final Context context;
    private final List<VingUser> items;
    private final int screenSize;
    private View.OnClickListener onUsernameClicked;
    private View.OnClickListener onAcceptClicked;
    private final float screenDensity;

    /**
     * The list is held by reference, so entries the caller adds or removes show up on the next
     * redraw.
     */
    public FriendListRequestsAdapter(Context context, List<VingUser> items, float screenDensity, int screenSize) {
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
        // Ids come from hashCode, so users that hash alike share an id.
        return items.get(position).hashCode();
    }

    /**
     * The listener set here is shared by the accept and reject buttons of every row.
     */
    public void setOnAcceptClickListener(View.OnClickListener listener) {
        this.onAcceptClicked = listener;
    }

    public View.OnClickListener getOnAcceptClickListener() {
        return this.onAcceptClicked;
    }

    public View.OnClickListener getOnUsernameClicked() {
        return onUsernameClicked;
    }

    public void setOnUsernameClicked(View.OnClickListener onUsernameClicked) {
        this.onUsernameClicked = onUsernameClicked;
    }

    /**
     * The deprecation warning is suppressed for the setBackgroundDrawable and getDrawable(int)
     * calls used below.
     */
    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The full friend_list_item layout is inflated because it carries all the buttons; each is
        // looked up once and reached through the holder afterwards.
        if(convertView==null)
        {
            LayoutInflater inflater=LayoutInflater.from(this.context);
            convertView=inflater.inflate(R.layout.friend_list_item, parent, false);
            holder=new ViewHolder();
            holder.vingUsername=(TextView)convertView.findViewById(R.id.vingUsernameText);
            holder.profilePicImage=(ImageView)convertView.findViewById(R.id.profilePicImage);
            holder.acceptFriendButton=(ImageButton)convertView.findViewById(R.id.acceptFriendButton);
            holder.rejectFriendButton=(ImageButton)convertView.findViewById(R.id.rejectFriendButton);
            holder.requestFriendButton=(ImageButton)convertView.findViewById(R.id.requestFriendButton);
            holder.addFriendButton=(ImageButton)convertView.findViewById(R.id.addFriendButton);
            holder.privateCheck = (CheckBox)convertView.findViewById(R.id.privateCheck);
            convertView.setTag(holder);
        }
        else
        {
            holder=(ViewHolder)convertView.getTag();
        }

        VingUser user = (VingUser) this.getItem(position);
        holder.vingUsername.setText(user.getUsername());



        // A blank URL gets the bundled default picture directly. A non-blank URL loads
        // asynchronously, with the default shown until it arrives.
        String profilePicUrl = ApiWorker.getUserPicUrl(user);
        if (StringUtils.isNotBlank(profilePicUrl)) {
            UrlImageViewHelper.setUrlDrawable(holder.profilePicImage, profilePicUrl, R.drawable.user_profile_80x80_default);
        } else {
            holder.profilePicImage.setImageBitmap(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.user_profile_80x80_default));
        }


        // Only accept and reject stay visible; request, add and the checkbox are set to GONE each
        // time, because the same layout is used with other controls shown elsewhere.
        holder.profilePicImage.setVisibility(View.VISIBLE);
        holder.vingUsername.setVisibility(View.VISIBLE);

        holder.acceptFriendButton.setVisibility(View.VISIBLE);
        holder.rejectFriendButton.setVisibility(View.VISIBLE);
        holder.requestFriendButton.setVisibility(View.GONE);
        holder.addFriendButton.setVisibility(View.GONE);
        holder.privateCheck.setVisibility(View.GONE);

        // Icons and coloured backgrounds are set in code on every bind: accept gets green and
        // reject red.
        holder.acceptFriendButton.setImageResource(R.drawable.ic_navigation_accept);
        holder.acceptFriendButton.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.green_button));

        holder.rejectFriendButton.setImageResource(R.drawable.ic_content_remove);
        holder.rejectFriendButton.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.red_button));

        // Tagging both buttons with the user lets the shared listener find the user the request
        // came from.
        holder.rejectFriendButton.setTag(user);
        holder.acceptFriendButton.setTag(user);

        // Accept and reject share one listener, which tells them apart by view
        if(onAcceptClicked != null)
        {
            holder.acceptFriendButton.setOnClickListener(onAcceptClicked);
        }
        if(onAcceptClicked != null)
        {
            holder.rejectFriendButton.setOnClickListener(onAcceptClicked);
        }

        // The name and picture carry the user too, so the username listener can open the right
        // user.
        holder.vingUsername.setTag(user);
        holder.profilePicImage.setTag(user);

        // A blue name signals that tapping it does something; with no listener it stays black.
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
        ImageButton acceptFriendButton;
        ImageButton rejectFriendButton;
        ImageButton requestFriendButton;
        ImageButton addFriendButton;
        CheckBox privateCheck;
    }
}
