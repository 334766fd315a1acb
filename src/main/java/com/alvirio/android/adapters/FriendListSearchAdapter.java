/*
 * Binds users found in a search to rows whose action depends on the hosting screen. From the
 * Facebook screen a row shows an add button. From the new-ving screen it shows a checkbox for
 * picking recipients, tied to SaveNewVing.checkSelected by row position. Elsewhere it shows a
 * request button. Rows are recycled through a holder kept in the row's tag, and each clickable
 * view is tagged with its user so the listeners set on the adapter know which user was clicked.
 */
package com.alvirio.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.alvirio.android.R;
import com.alvirio.android.app.SaveNewVing;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.VingUser;

import java.util.ArrayList;
import java.util.List;

public class FriendListSearchAdapter extends BaseAdapter 
{

	private static final String TAG = "FriendListSearchAdapter";
	/**
	 * A static field, so every instance and caller shares one value.
	 */
	private static String selected = "";
	private final Context context;
	private final List<VingUser> items;
	private final int screenSize;
	private View.OnClickListener onUsernameClicked;
	private View.OnClickListener onRequestClicked;
	private final float screenDensity;
	/**
	 * Counts only the toggles made through this adapter and starts at zero, so flags already set
	 * in checkSelected before it was built are not counted.
	 */
	private int selectedCount = 0;

	private ArrayList<VingUser> mListItems;
	private ListView mSelectedItems;

	public FriendListSearchAdapter(Context context, List<VingUser> items,
			float screenDensity, int screenSize, ListView selectedItems) 
	{
		this.context = context;
		this.items = items;
		this.screenDensity = screenDensity;
		this.screenSize = screenSize;
		// A separate list filled with the entries of items at construction; later changes to items
		// do not reach it.
		this.mListItems = new ArrayList<VingUser>();
		this.mListItems.addAll(items);
		this.mSelectedItems = selectedItems;
	}
	
	public static String getSelected()
	{
		return selected;
	}
	public void setSelected(String selected)
	{
		FriendListSearchAdapter.selected = selected;
	}

	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return items.get(position).hashCode();
	}

	/**
	 * Despite its name, this sets the listener for the add and request buttons.
	 */
	public void setOnAcceptClickListener(View.OnClickListener listener) 
	{
		this.onRequestClicked = listener;
	}

	public View.OnClickListener getOnAcceptClickListener() 
	{
		return this.onRequestClicked;
	}

	public View.OnClickListener getOnUsernameClicked() 
	{
		return onUsernameClicked;
	}

	public void setOnUsernameClicked(View.OnClickListener onUsernameClicked) 
	{
		this.onUsernameClicked = onUsernameClicked;
	}

    @SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) 
		{
			LayoutInflater inflater = LayoutInflater.from(this.context);
			convertView = inflater.inflate(R.layout.friend_list_item, parent,
					false);
			holder = new ViewHolder();
			holder.vingUsername = (TextView) convertView
					.findViewById(R.id.vingUsernameText);
			holder.profilePicImage = (ImageView) convertView
					.findViewById(R.id.profilePicImage);
			holder.requestFriendButton = (ImageButton) convertView
					.findViewById(R.id.requestFriendButton);
			holder.acceptFriendButton = (ImageButton) convertView
					.findViewById(R.id.acceptFriendButton);
			holder.rejectFriendButton = (ImageButton) convertView
					.findViewById(R.id.rejectFriendButton);
			holder.addFriendButton = (ImageButton) convertView
					.findViewById(R.id.addFriendButton);
			holder.privateCheck = (CheckBox) convertView
					.findViewById(R.id.privateCheck);
			convertView.setTag(holder);
		} else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		VingUser user = (VingUser) this.getItem(position);
		holder.vingUsername.setText(user.getUsername());

		// The URL is passed to the loader without a blank check; the default picture is the
		// placeholder.
		String profilePicUrl = ApiWorker.getUserPicUrl(user);
		UrlImageViewHelper.setUrlDrawable(holder.profilePicImage,
				profilePicUrl, R.drawable.user_profile_80x80_default);

		// Add and request share the green icon, which is set on every bind.
		holder.requestFriendButton
				.setImageResource(R.drawable.ic_content_new);
		holder.requestFriendButton.setBackgroundDrawable(this.context
				.getResources().getDrawable(R.drawable.green_button));

		holder.addFriendButton.setImageResource(R.drawable.ic_content_new);
		holder.addFriendButton.setBackgroundDrawable(this.context
				.getResources().getDrawable(R.drawable.green_button));

		holder.profilePicImage.setVisibility(View.VISIBLE);
		holder.vingUsername.setVisibility(View.VISIBLE);

		// Accept, reject and the checkbox start hidden on every bind; the branches below show only
		// the control for the current screen.
		holder.acceptFriendButton.setVisibility(View.GONE);
		holder.rejectFriendButton.setVisibility(View.GONE);
		holder.privateCheck.setVisibility(View.GONE);

		// The hosting screen is told apart by the context's string form
		if (String.valueOf(context).startsWith("com.alvirio.android.app.FacebookActivity"))
		{
			holder.addFriendButton.setVisibility(View.VISIBLE);
			holder.requestFriendButton.setVisibility(View.GONE);

			holder.addFriendButton.setTag(user);

			if (onRequestClicked != null)
				holder.addFriendButton.setOnClickListener(onRequestClicked);
		} 
		else if (String.valueOf(context).startsWith("com.alvirio.android.app.SaveNewVing"))
		{
			// The first entry of the wall's profile list is taken as the current user.
			VingUser userCurrent = VingApp.getWall().profile
					.get(0);
			final int vingCurrentUserID = userCurrent.getVingUserID();

			// The current user can't be picked as a recipient
			if (vingCurrentUserID != user.getVingUserID()) 
			{
				holder.privateCheck.setVisibility(View.VISIBLE);
			}

			holder.requestFriendButton.setVisibility(View.GONE);
			holder.addFriendButton.setVisibility(View.GONE);

			// The checkbox carries its user, and its click handler captures this row's position to
			// flip that row's flag.
			holder.privateCheck.setTag(user);

			holder.privateCheck.setOnClickListener(new View.OnClickListener() 
			{
                                        @Override
				public void onClick(View v) 
				{
					FriendListSearchAdapter.this.toggleSelected(position);
				}
			});

			// The checked state is read back from the shared array on each bind, so a recycled
			// checkbox shows the right row's choice. The array must have at least getCount()
			// entries, or this index throws.
			if (SaveNewVing.checkSelected[position])
			{
				holder.privateCheck.setChecked(true);
			}
			else
			{
				holder.privateCheck.setChecked(false);
			}
		} 
		else
		{
			holder.addFriendButton.setVisibility(View.GONE);
			holder.requestFriendButton.setVisibility(View.VISIBLE);

			holder.requestFriendButton.setTag(user);

			if (onRequestClicked != null)
				holder.requestFriendButton.setOnClickListener(onRequestClicked);
		}

		holder.vingUsername.setTag(user);
		holder.profilePicImage.setTag(user);

		if (getOnUsernameClicked() != null) 
		{
			holder.vingUsername.setOnClickListener(getOnUsernameClicked());
			holder.profilePicImage.setOnClickListener(getOnUsernameClicked());
			holder.vingUsername.setTextColor(Color.BLUE);
		} 
		else 
		{
			holder.vingUsername.setTextColor(Color.BLACK);
		}

		return convertView;
	}

	private static class ViewHolder 
	{
		TextView vingUsername;
		ImageView profilePicImage;
		ImageButton acceptFriendButton;
		ImageButton rejectFriendButton;
		ImageButton requestFriendButton;
		ImageButton addFriendButton;
		CheckBox privateCheck;
	}

	// Toggles the selection of the row and refreshes the selected recipients
	private void toggleSelected(int position)
	{
		// Checking then unchecking a row leaves its flag false and the count back where it was;
		// two checks and one uncheck on different rows give a count of 1.
		if (!SaveNewVing.checkSelected[position])
		{
			SaveNewVing.checkSelected[position] = true;
			selectedCount++;
		}
		else
		{
			SaveNewVing.checkSelected[position] = false;
			selectedCount--;
		}
		
		// Called after the flag has changed, so SaveNewVing sees the new state.
		SaveNewVing.selectedVingers();
		
		System.out.println(" ---------------    "
				+ selectedCount);
	}
}
