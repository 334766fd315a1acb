/*
 * Binds a list of vings to horizontal gallery cells showing username, date, thumbnail and profile
 * picture. Each cell is sized to a third of the screen width, capped at 360 pixels. In play mode 1
 * it dims cells to half opacity when they are not playing and are either already seen or belong to
 * the signed-in user. Thumbnail clicks go to the listener set through setOnThumbnailClicked, with
 * the tapped Ving stored as the thumbnail's tag.
 */
package com.alvirio.android.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.alvirio.android.R;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.Ving;
import com.alvirio.android.data.VingUser;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VingBackListAdapter extends BaseAdapter {

	private static final String TAG = "VingBackListAdapter";
	private final Context context;
	private final List<Ving> items;
	private final int playMode;
	private final int screenWidth;
	private final int screenHeight;
	private final int screenSize;
	private final float screenDensity;
	/**
	 * Optional; when it is null, getView attaches no listener to the thumbnail.
	 */
	private View.OnClickListener onThumbnailClicked;

	public VingBackListAdapter(final Context context, final List<Ving> items, final int playMode, final int screenSize, final float screenDensity, final int screenHeight,
							   final int screenWidth) {
		this.context = context;
		this.items = items;
		this.playMode = playMode;
		this.screenSize = screenSize;
		this.screenDensity = screenDensity;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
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
		// Item ids come from Ving.hashCode, so they are only as distinct as those hash codes.
		return getItem(position).hashCode();
	}

	public View.OnClickListener getOnThumbnailClicked() {
		return onThumbnailClicked;
	}

	public void setOnThumbnailClicked(final View.OnClickListener onThumbnailClicked) {
		this.onThumbnailClicked = onThumbnailClicked;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		ViewHolder holder;
		// Child views are inflated and looked up once per new cell; a recycled cell reuses the
		// holder stored in its tag.
		if (convertView == null) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.vingback_list_item, parent, false);

			holder = new ViewHolder();
			holder.threadUsername = (TextView) convertView.findViewById(R.id.threadUsername);
			holder.threadStartDate = (TextView) convertView.findViewById(R.id.threadStartDate);
			holder.threadUserImage = (ImageView) convertView.findViewById(R.id.threadUserImage);
			holder.threadThumbnail = (ImageView) convertView.findViewById(R.id.threadThumbnail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The signed-in user is taken as the first profile entry, so the profile list must not be
		// empty while cells are bound.
		final VingUser user = VingApp.getWall().profile.get(0);
		final int vingCurrentUserID = user.getVingUserID();

		final Ving item = (Ving) getItem(position);
		holder.threadUsername.setText(item.getUser().getUsername());
		holder.threadStartDate.setText(item.getCreateDate());
		UrlImageViewHelper.setUrlDrawable(holder.threadThumbnail, ApiWorker.getVingThumbnailUrl(item), R.drawable.ving_thumbnail_default);

		// profile photo
		final String profilePicUrl = ApiWorker.getUserPicUrl(item.getUser());
		// A blank picture URL falls back to the bundled default avatar instead of a download.
		if (StringUtils.isNotBlank(profilePicUrl)) {
			UrlImageViewHelper.setUrlDrawable(holder.threadUserImage, profilePicUrl, R.drawable.user_profile_80x80_default);
		} else {
			holder.threadUserImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.user_profile_80x80_default));
		}

		double ifactor = 1;
		// Dividing by 3.0 keeps the fraction: a width of 720 gives 240 pixels, while 1440 gives
		// 480, which is capped to 360. The cast in setLayoutParams then drops any remaining
		// fraction.
		final double screenFactor = screenWidth / 3.0;
		if (screenFactor > 360.0) {
			ifactor = 360.0;
		} else {
			ifactor = screenFactor;
		}
		convertView.setLayoutParams(new Gallery.LayoutParams((int) (ifactor), ViewGroup.LayoutParams.FILL_PARENT));
		Log.d(TAG, " screenWidth " + screenWidth);

		// fade items already seen (or own ones) when playing new vings
		if (playMode == 1 && !item.isPlaying() && (!item.isNew() || item.getUser().getVingUserID() == vingCurrentUserID)) {
			// Equal start and end alpha with zero duration and fill-after holds the view at half
			// opacity until the animation is cleared.
			final AlphaAnimation alpha = new AlphaAnimation(0.5f, 0.5f);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			convertView.startAnimation(alpha);
		} else {
			// A recycled cell may still carry the fade from an earlier item, so the animation is
			// cleared for items that should show fully.
			convertView.clearAnimation();
		}
		if (getOnThumbnailClicked() != null) {
			holder.threadThumbnail.setOnClickListener(getOnThumbnailClicked());
		}
		// The tag is set on every bind so the listener sees this cell's ving even in a recycled
		// cell.
		holder.threadThumbnail.setTag(item);
		return convertView;
	}

	private static class ViewHolder {

		TextView threadUsername;
		TextView threadStartDate;
		ImageView threadUserImage;
		ImageView threadThumbnail;
	}
}
