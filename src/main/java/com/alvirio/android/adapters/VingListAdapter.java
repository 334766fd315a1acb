/*
 * Binds each Ving to a list row showing author, date, title, view count, thumbnail, avatar, reply
 * counts and public/private icons. When the ving is flagged to expire, the expiry date is shown in
 * red. Row views are inflated once and cached in a ViewHolder, so a value set for one item stays
 * on a recycled row unless a later bind sets it again; most checks below therefore set both
 * states. Thumbnail and username clicks are forwarded to listeners supplied from outside, with the
 * Ving stored as each view's tag. The signed-in user, taken as the first wall profile, decides
 * whether a row counts as new and whether the username is clickable.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.alvirio.android.R;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.Ving;
import com.alvirio.android.data.VingUser;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

// this class is for displaying list of vings parent.
public class VingListAdapter extends BaseAdapter {

	private static final String TAG = "VingListAdapter";
	private final Context context;
	private final List<Ving> items;
	/**
	 * Optional click handlers; getView attaches each one only when it is not null.
	 */
	private View.OnClickListener onUsernameClicked;
	private View.OnClickListener onThumbnailClicked;
	/**
	 * Width in pixels used to choose text and avatar sizes, while screenSize is compared against 2
	 * for the larger layouts. Both are fixed per adapter, so every row takes the same sizing
	 * branch.
	 */
	private final int displayWidth;
	private final int screenSize;

	public VingListAdapter(final Context context, final List<Ving> items, final int displayWidth, final int screenSize) {
		this.context = context;
		this.items = items;
		this.displayWidth = displayWidth;
		this.screenSize = screenSize;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(final int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return getItem(position).hashCode();
	}

	public View.OnClickListener getOnThumbnailClicked() {
		return onThumbnailClicked;
	}

	public void setOnThumbnailClicked(final View.OnClickListener onThumbnailClicked) {
		this.onThumbnailClicked = onThumbnailClicked;
	}

	public View.OnClickListener getOnUsernameClicked() {
		return onUsernameClicked;
	}

	public void setOnUsernameClicked(final View.OnClickListener onUsernameClicked) {
		this.onUsernameClicked = onUsernameClicked;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.ving_list_item, parent, false);
			holder = new ViewHolder();
			holder.threadUsername = (TextView) convertView.findViewById(R.id.threadUsername);
			holder.usernameVingedTitle = (TextView) convertView.findViewById(R.id.usernameVingedTitle);
			holder.vingViews = (TextView) convertView.findViewById(R.id.vingViews);
			holder.threadStartDate = (TextView) convertView.findViewById(R.id.threadStartDate);
			holder.threadUserImage = (ImageView) convertView.findViewById(R.id.threadUserImage);
			holder.threadThumbnail = (ImageView) convertView.findViewById(R.id.threadThumbnail);
			holder.playNewLink = (TextView) convertView.findViewById(R.id.playNewLink);
			holder.playAllLink = (TextView) convertView.findViewById(R.id.playAllLink);
			holder.newParentVing = (TextView) convertView.findViewById(R.id.newParentVing);
			holder.repliesBox = (RelativeLayout) convertView.findViewById(R.id.repliesBox);
			holder.noRepliesBox = (RelativeLayout) convertView.findViewById(R.id.noRepliesBox);
			holder.playTransparent = (ImageView) convertView.findViewById(R.id.playTransparent);
			holder.globalImage = (ImageView) convertView.findViewById(R.id.globalImage);
			holder.privateImage = (ImageView) convertView.findViewById(R.id.privateImage);
			holder.vings = (RelativeLayout) convertView.findViewById(R.id.vings);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// get value from vings item
		final Ving item = (Ving) getItem(position);
		holder.threadUsername.setText(item.getUser().getUsername()); // vings username
		// Flag 1 shows the expiry date in red; any other value shows the creation date in black,
		// which also restores the colour on recycled rows.
		if (item.getExpireFlag() == 1) {
			holder.threadStartDate.setText(item.getExpireDate()); // vings date
			holder.threadStartDate.setTextColor(Color.RED);
		} else {
			holder.threadStartDate.setText(item.getCreateDate()); // vings date
			holder.threadStartDate.setTextColor(Color.BLACK);
		}

		UrlImageViewHelper.setUrlDrawable(holder.threadThumbnail, ApiWorker.getVingThumbnailUrl(item), R.drawable.ving_thumbnail_default);
		// profile photo
		final String profilePicUrl = ApiWorker.getUserPicUrl(item.getUser());
		// A blank picture URL uses the bundled default avatar instead of a download.
		if (StringUtils.isNotBlank(profilePicUrl)) {
			UrlImageViewHelper.setUrlDrawable(holder.threadUserImage, profilePicUrl, R.drawable.user_profile_80x80_default);
		} else {
			holder.threadUserImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.user_profile_80x80_default));
		}

		final int vingViewCount = item.getVingViews();
		String formatStringUsers = "users";
		// Exactly one view picks the singular string, and any other count, 0 included, the plural.
		// For example, 3 views gives "Viewed by 3 " followed by the plural text; the string is
		// appended, not used as a format.
		if (vingViewCount == 1) {
			formatStringUsers = context.getString(R.string.user_count_format);
		} else {
			formatStringUsers = context.getString(R.string.users_count_format);
		}

		final String textUsers = "Viewed by " + vingViewCount + " " + formatStringUsers;
		// A blank title is replaced by the no-title string.
		final String vingedBy = StringUtils.defaultIfBlank(item.getTitle(), context.getString(R.string.no_ving_title)); // This relates to the ving title
		holder.usernameVingedTitle.setText(vingedBy);
		holder.vingViews.setText(textUsers);
		// The signed-in user is the first wall profile, so that list must not be empty while rows
		// are bound.
		final VingUser user = VingApp.getWall().profile.get(0);
		final int vingCurrentUserID = user.getVingUserID();
		// Hidden first on every bind, so a recycled row shows the new badge only if this item
		// qualifies below.
		holder.noRepliesBox.setVisibility(View.GONE);

		// This section of code implements different screen densitys to resize fonts and avatar image
		if (displayWidth <= 480) {
			// smaller fonts for ldpi screen
			holder.vingViews.setTextSize(13);
		}

		// This section of code implements different screen sizes to resize avatar image
		Log.d(TAG, " displayWidth " + displayWidth);
		// Sizes are raw pixels that replace the inflated layout params; with screenSize below 2
		// the XML sizes stay. Widths of 1200 or more get a 270x360 avatar and a 540x720 vings
		// block, smaller widths 180x240 and 360x480, both in 3:4 proportion. RIGHT_OF and BELOW
		// are added again because the new params carry none of the inflated rules.
		if (screenSize >= 2) {

			if (displayWidth >= 1200) {

				final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(270, 360);
				final RelativeLayout.LayoutParams layoutParamsVings = new RelativeLayout.LayoutParams(540, 720);
				layoutParams.setMargins(10, 10, 0, 0);
				layoutParamsVings.addRule(RelativeLayout.RIGHT_OF, R.id.threadUserImage);
				layoutParamsVings.addRule(RelativeLayout.BELOW, R.id.threadStartDate);
				layoutParamsVings.setMargins(10, 0, 0, 0);

				holder.threadUserImage.setLayoutParams(layoutParams);
				holder.vings.setLayoutParams(layoutParamsVings);

			} else {
				final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(180, 240);
				final RelativeLayout.LayoutParams layoutParamsVings = new RelativeLayout.LayoutParams(360, 480);
				layoutParams.setMargins(10, 10, 0, 0);
				layoutParamsVings.addRule(RelativeLayout.RIGHT_OF, R.id.threadUserImage);
				layoutParamsVings.addRule(RelativeLayout.BELOW, R.id.threadStartDate);
				layoutParamsVings.setMargins(10, 0, 0, 0);
				holder.threadUserImage.setLayoutParams(layoutParams);
				holder.vings.setLayoutParams(layoutParamsVings);

			}
		}

		// Handle link to play vingbacks section
		if (item.getVingBackCount() > 0) {
			// set backcount
			String formatString = "so far";
			// One reply picks the singular format and any higher count the plural; String.format
			// then fills the count into it.
			if (item.getVingBackCount() == 1) {
				formatString = context.getString(R.string.ving_back_count_format);
			} else {
				formatString = context.getString(R.string.ving_backs_count_format);
			}
			final String text = String.format(formatString, item.getVingBackCount());

			// set newBackcount
			final int newCount = item.getVingBackCountNew();
			// The new-replies label is built even for a count of 0, giving "0 " followed by the
			// new text.
			final String textNewReplies = newCount + " " + context.getString(R.string.new_text);

			// show backcount
			holder.playAllLink.setText(text);
			// Both branches set the same label, and only the box background differs: light blue
			// when there are new replies, white otherwise so a recycled row loses the highlight.
			if (newCount > 0) {
				holder.playNewLink.setText(textNewReplies);
				holder.repliesBox.setBackgroundColor(context.getResources().getColor(R.color.LightBlue));
			} else {
				holder.playNewLink.setText(textNewReplies);
				holder.repliesBox.setBackgroundColor(context.getResources().getColor(android.R.color.white));
			}
			holder.repliesBox.setVisibility(View.VISIBLE);
		} else {
			holder.repliesBox.setVisibility(View.GONE);
			// With no replies, the New badge shows only for a new ving posted by someone other
			// than the signed-in user.
			if (item.isNew() && item.getVingUserID() != vingCurrentUserID) {
				holder.newParentVing.setText("New");
				holder.noRepliesBox.setVisibility(View.VISIBLE);
				holder.noRepliesBox.setBackgroundColor(context.getResources().getColor(R.color.LightBlue));
			}
		}

		final int vingID = item.getVingID();
		// handle public and private display icons
		final int publicVing = item.getPublicVing();
		final int privateVing = item.getPrivateVing();
		// The public icon shows only for a value of exactly 1, the private icon for any positive
		// value. The null bitmap clears an icon left over from a recycled row.
		if (publicVing == 1) {
			holder.globalImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_location_web_site_dark));
		} else {
			holder.globalImage.setImageBitmap(null);
		}
		if (privateVing > 0) {
			holder.privateImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_device_access_accounts_dark));
		} else {
			holder.privateImage.setImageBitmap(null);
		}

		// If this item has a playable ving, set listener on thumbnail clicked
		if (getOnThumbnailClicked() != null && vingID > 0) {
			holder.threadThumbnail.setOnClickListener(getOnThumbnailClicked());
			holder.playTransparent.setVisibility(View.VISIBLE);
		} else {
			holder.threadThumbnail.setOnClickListener(null);
			holder.playTransparent.setVisibility(View.GONE);
		}

		// Listener on username clicked
		holder.threadThumbnail.setTag(item);
		// ViewPagerAdapter.onClick reads these tags to know which ving was tapped.
		holder.threadUsername.setTag(item);

		// Own vings, and every row shown in a context whose String.valueOf form begins with the
		// VingHomeUserActivity class name, get a plain black name with no click. Other rows get
		// blue text and the username listener when one is set.
		if (vingCurrentUserID == item.getUser().getVingUserID() || String.valueOf(context).startsWith("com.alvirio.android.app.VingHomeUserActivity") ) {
			holder.threadUsername.setOnClickListener(null);
			holder.threadUsername.setTextColor(Color.BLACK);
		} else {
			if (getOnUsernameClicked() != null) {
				holder.threadUsername.setOnClickListener(getOnUsernameClicked());
			}
			holder.threadUsername.setTextColor(Color.BLUE);
		}
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder {

		TextView threadUsername;
		TextView usernameVingedTitle;
		TextView vingViews;
		TextView threadStartDate;
		ImageView threadUserImage;
		ImageView threadThumbnail;
		TextView playNewLink;
		TextView playAllLink;
		TextView newParentVing;
		RelativeLayout repliesBox;
		RelativeLayout noRepliesBox;
		ImageView playTransparent;
		ImageView globalImage;
		ImageView privateImage;
		RelativeLayout vings;
	}
}
