/*
 * Binds a list of VingUser objects to rows that show a username and a profile picture. Each row
 * gets one of two layouts, chosen from the string form of the Context that built the adapter.
 * getView reuses rows through a ViewHolder and loads pictures asynchronously. In VingViewActivity
 * it shows the parent user in place of the current user's own row. It tags the name and picture
 * views with the user they display, so a listener set through setOnUsernameClicked can tell which
 * user was tapped.
 */
package com.alvirio.android.adapters;

import android.content.Context;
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

public class VingPrivateListAdapter extends BaseAdapter  {

private static final String  TAG = "FriendListSearchAdapter";

    private final Context context;
    private final List<VingUser> items;
    /**
     * Shown in place of the current user's row when the list is displayed in VingViewActivity.
     */
    private final VingUser itemsParent;
    /**
     * Each row's user ID is compared against this user's ID to decide whether the parent user is
     * shown instead.
     */
    private final VingUser itemsCurrent;
	private int userID;
	private String username;
	private View.OnClickListener onUsernameClicked;

	
    public VingPrivateListAdapter(Context context, List<VingUser> items, VingUser itemsParent, VingUser itemsCurrent) {
        this.context = context;
        this.items = items;
        this.itemsParent = itemsParent;
        this.itemsCurrent = itemsCurrent;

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

	// The row id is the user object's hashCode, so two rows holding equal users report the same
	// id.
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
		
		
		final ViewHolder holder;
		
		if (convertView == null) {

		    final LayoutInflater layoutInflater = LayoutInflater.from(context);
	        // String.valueOf(context) calls toString, which for an Activity that does not override
	        // it begins with the class name, so a SaveNewVing screen gets the "selected" layout
	        // and every other context gets the plain list layout.
	        if (String.valueOf(context).startsWith("com.alvirio.android.app.SaveNewVing")) {        
	        	convertView = layoutInflater.inflate(R.layout.ving_private_selected, parent, false);
	        	} else {
				convertView = layoutInflater.inflate(R.layout.ving_private_list, parent,
						false);
	        }
	        // Looking the views up once and caching them in the row's tag spares a findViewById on
	        // every later bind of the recycled row.
	        holder = new ViewHolder();
	        holder.vingUsername = (TextView) convertView
					.findViewById(R.id.vingBackUsernameAdapter);
	        holder.profilePicImage = (ImageView) convertView
					.findViewById(R.id.profilePicImage);
	        convertView.setTag(holder);
		

		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		// Work from here on runs for new and recycled rows alike, so every view state is set again
		// and nothing left from the row's previous user survives.
		final VingUser user = (VingUser) getItem(position);
        // The default avatar stays in place until the picture at this URL has loaded.
        String profilePicUrl = ApiWorker.getUserPicUrl(user);
        UrlImageViewHelper.setUrlDrawable(holder.profilePicImage, profilePicUrl, R.drawable.user_profile_80x80_default);
		
		// The parent user is shown only when both hold: the row is the current user and the screen
		// is VingViewActivity; a row for any other user, or any row on any other screen, shows its
		// own user.
		if (user.getVingUserID() != itemsCurrent.getVingUserID() || !(String.valueOf(context).startsWith("com.alvirio.android.app.VingViewActivity"))) {
			holder.vingUsername.setText(user.getUsername());	
			holder.vingUsername.setTag(user);
			holder.profilePicImage.setTag(user);	
		} else {
			holder.vingUsername.setText(itemsParent.getUsername());	
			holder.vingUsername.setTag(itemsParent);	
			holder.profilePicImage.setTag(itemsParent);	
		}
		// Pictures appear only for a single-entry list; with two or more users every row hides its
		// picture.
		if (getCount() > 1) {
            holder.profilePicImage.setVisibility(View.GONE);
        } else {
            holder.profilePicImage.setVisibility(View.VISIBLE);
        }
        holder.vingUsername.setVisibility(View.VISIBLE);		
		Log.d(TAG, "usernameAdapter:" + user.getUsername());
		// Blue text marks a tappable name; a click on the name or the picture hands the listener a
		// view whose tag is the displayed user.
		if (getOnUsernameClicked() != null) {
			holder.vingUsername.setOnClickListener(getOnUsernameClicked());
			holder.profilePicImage.setOnClickListener(getOnUsernameClicked());
		    holder.vingUsername.setTextColor(Color.BLUE);				
		} else {
		    holder.vingUsername.setTextColor(Color.BLACK);				
		}
		
		return convertView;
			
	}

    private static class ViewHolder {
        TextView vingUsername;
        ImageView profilePicImage;

    }	

}
