/*
 * Supplies a three-page pager whose pages are each a freshly built ListView: the user's own vings,
 * the wall (or new-user help when the wall is empty), and public vings. Each page's first visible
 * row is kept in a per-page array and copied into the application's GlobalState. That saved row is
 * read back to reselect the same row when a page is rebuilt. Thumbnail and username clicks from
 * the lists come back to this adapter, which stores the current page and the chosen ving in
 * GlobalState and then starts the matching activity. lastPage changes only through the inner
 * page-change listener.
 */
package com.alvirio.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alvirio.android.R;
import com.alvirio.android.app.GlobalState;
import com.alvirio.android.app.NewUserInfo;
import com.alvirio.android.app.ScrollState;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.app.VingHomeUserActivity;
import com.alvirio.android.app.VingViewActivity;
import com.alvirio.android.data.Ving;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = "ViewPagerAdapter";
	/**
	 * Page titles; their count sets getCount and the size of scrollPosition, so page indexes run
	 * from 0 to 2.
	 */
	private static String[] titles = { "Your Vings", "Ving Wall", "Popular Vings" };
	private final Context context;
	/**
	 * Page last selected, written only by DetailOnPageChangeListener and handed to GlobalState
	 * before leaving for another activity; it is 0 until a page is selected.
	 */
	private int lastPage;
	private int firstNewVingID;
	private int displayWidth;
	/**
	 * First visible row for each page index, updated on every scroll and replaced as a whole by
	 * restoreState.
	 */
	private int[] scrollPosition = new int[titles.length];

	public ViewPagerAdapter(final Context context) {
		this.context = context;

		final GlobalState gs = (GlobalState)context.getApplicationContext();
		
		for (int i = 0; i < titles.length; i++) {
			scrollPosition[i] = 0;
		}
		// Only a positive saved position is copied, into the slot of the page recorded in
		// GlobalState; getlastPage must return 0 to 2 or this indexes past the array.
		if (gs.getScrollPosition() > 0) {
			scrollPosition[gs.getlastPage()] = gs.getScrollPosition();
		}
	}

	@Override
	public String getPageTitle(final int position) {
		return (titles[position]);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object instantiateItem(final ViewGroup pager, final int position) {

		// A new list is built on every call, and the returned view also serves as the page's key
		// object that isViewFromObject compares against.
		final ListView listView = new ListView(context);
		final GlobalState gs = (GlobalState)context.getApplicationContext();
		switch (position) {
			case 0: {
				final List<Ving> vingsUser = VingApp.getWall().vingsUser;
				final VingListAdapter adapterC = new VingListAdapter(context, vingsUser, gs.getdisplayWidth(), gs.getscreenSize());
				adapterC.setOnThumbnailClicked(this);
				adapterC.setOnUsernameClicked(this);
				listView.setAdapter(adapterC);
				listView.setSelection(gs.getScrollPosition());
			}
				break;
			case 1: {
				// An empty wall shows the new-user information list instead, with no click
				// listeners and no restored scroll row.
				if (VingApp.getWall().vings.size() > 0) {
					// some ving wall content
					final List<Ving> vings = VingApp.getWall().vings;
					final VingListAdapter adapter = new VingListAdapter(context, vings, gs.getdisplayWidth(), gs.getscreenSize());
					adapter.setOnThumbnailClicked(this);
					adapter.setOnUsernameClicked(this);
					listView.setAdapter(adapter);
					listView.setSelection(gs.getScrollPositionB());
				} else {
					final List<NewUserInfo> newUserInfo = VingApp.getNewUserInfo(context);
					final NewUserAdapter adapter = new NewUserAdapter(context, R.layout.new_user_information, newUserInfo);
					listView.setAdapter(adapter);
				}
			}
				break;
			case 2: {
				final List<Ving> vingsPublic = VingApp.getWall().vingsPublic;
				final VingListAdapter adapterB = new VingListAdapter(context, vingsPublic, gs.getdisplayWidth(), gs.getscreenSize());
				adapterB.setOnThumbnailClicked(this);
				adapterB.setOnUsernameClicked(this);
				listView.setAdapter(adapterB);
				listView.setSelection(gs.getScrollPositionC());
			}
				break;
		}

		listView.setDividerHeight(0);
		pager.addView(listView, 0);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				final GlobalState gs = (GlobalState)context.getApplicationContext();
				// Keeps the local and GlobalState copies in step so a rebuilt page can reselect
				// this row; for example, scrolling page 2 to row 7 stores 7 through
				// setscrollPositionC.
				scrollPosition[position] = firstVisibleItem;
				if (position == 0) {
					gs.setscrollPosition(scrollPosition[position]);
				} else if (position == 1) {
					gs.setscrollPositionB(scrollPosition[position]);
				} else if (position == 2) {
					gs.setscrollPositionC(scrollPosition[position]);
				}
			}
		});

		return listView;
	}

	@Override
	public void destroyItem(final ViewGroup pager, final int position, final Object view) {
		// Removes the ListView that instantiateItem returned; its scroll row stays saved in
		// scrollPosition and GlobalState.
		pager.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		return view.equals(object);
	}

	@Override
	public void finishUpdate(final ViewGroup view) {
	}

	@Override
	public void restoreState(final Parcelable state, final ClassLoader classLoader) {
		// Any other saved state type is ignored, and the current positions remain.
		if (state instanceof ScrollState) {
			scrollPosition = ((ScrollState) state).getScrollPos();
		}
	}

	@Override
	public Parcelable saveState() {
		return new ScrollState(scrollPosition);
	}

	@Override
	public void startUpdate(final ViewGroup view) {
	}

	// implements onClick
	@Override
	public void onClick(final View view) {
		// Both view ids get their Ving from the tag that VingListAdapter sets on the thumbnail and
		// username views while binding a row.
		final int id = view.getId();
		if (id == R.id.threadThumbnail) {
			final Ving ving = (Ving) view.getTag();
			playNew(ving);
		} else if (id == R.id.threadUsername) {
			final Ving ving = (Ving) view.getTag();
			viewHomeUser(ving);
		}
	}

	private void playNew(final Ving ving) {

		final GlobalState gs = (GlobalState) context.getApplicationContext();

		// GlobalState is filled before startActivity so the player finds the page to return to,
		// the parent ving, the ving id to start from and play mode 1.
		gs.setlastPage(lastPage);
		gs.setvingParent(ving);
		gs.setplayVingID(firstNewVingID);
		gs.setplayMode(1);

		final Intent i = new Intent(context, VingViewActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

	private void viewHomeUser(final Ving ving) {

		final GlobalState gs = (GlobalState) context.getApplicationContext();

		gs.setlastPage(lastPage);
		// The target activity reads the user id from this static field, so it is set before the
		// intent is sent.
		VingHomeUserActivity.vingCurrentUserID = ving.getUser().getVingUserID();

		final Intent i = new Intent(context, VingHomeUserActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

	/**
	 * Declared inner rather than static so that onPageSelected can write the outer adapter's
	 * lastPage along with its own currentPage.
	 */
	public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		private int currentPage;

		@Override
		public void onPageSelected(final int position) {
			currentPage = position;
			lastPage = position;
		}

		public int getCurrentPage() {
			return this.currentPage;
		}
	}
}
