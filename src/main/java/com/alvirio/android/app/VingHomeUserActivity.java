/*
 * Shows another user's posted vings together with the signed-in user's friendship status toward
 * them, and lets the user add, remove, accept or reject that friendship. The user shown is the
 * static vingCurrentUserID, and a value of 0 sends the screen back to VingHomeActivity. Loading
 * runs through base-class callbacks: onWallRefreshComplete requests the other user's wall, and
 * onOtherUserWallRefreshComplete calls bindData. bindData fills the list, picture and name, then
 * calls createFriendStatus to pick the friendship controls. Each friendship button records its
 * action in friendIndicator and starts a background task, so onLoginListenerComplete can retry
 * that action after a failed call leads to a new login. An orientation flag and the scroll
 * position are kept in GlobalState, so a recreated screen binds the data it already holds instead
 * of reloading.
 */
package com.alvirio.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.alvirio.android.R;
import com.alvirio.android.adapters.VingListAdapter;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.Ving;
import com.alvirio.android.data.VingOtherUserWall;
import com.alvirio.android.data.VingUser;
import com.alvirio.android.data.VingWall;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VingHomeUserActivity extends VingListActivity implements View.OnClickListener {
    private static final String TAG = "VingHomeActivity";
    private ListView vingListView;
    private Context context;

    private ImageButton friendRemove;
    private ImageButton friendAdd;
    private ImageButton friendStatusRequestAccept;
    private ImageButton friendStatusRequestReject;
    private TextView friendStatusPendingNotice;
    private TextView noVingsPosted;
    private TextView noVingsPostedNoVinger;
    private TextView vingUsernameTitle;
    private ImageView userProfileImage;
    private ProgressBar loadingProgress;
    private int firstNewVingID;
    private String vingCurrentUsername;
    private VingUser user;
    /**
     * Pending friendship action: 1 accept, 2 request, 3 remove, 4 reject, 0 none. It is set in
     * onClick and cleared after a successful task or after onLoginListenerComplete has acted on
     * it, so a task that fails and forces a login can be repeated.
     */
    private int friendIndicator = 0;
    /**
     * Never assigned in this class. The value 0 means no user is selected, and onCreate and
     * onResume then return to VingHomeActivity.
     */
    public static int vingCurrentUserID;
    /**
     * First visible row of the list, restored by bindData through setSelection. It is loaded from
     * GlobalState in onCreate and saved again in playNew and onRetainNonConfigurationInstance.
     */
    private int currentScrollPosition = 0;
    private TextView mAppName;
    /**
     * True when this instance was created after onRetainNonConfigurationInstance set the
     * GlobalState flag. It stops onCreate from starting a refresh, leaving onResume to bind the
     * data already held in VingApp.
     */
    private boolean orientationChangedCreate;
    /**
     * True when onCreate started a refresh, so the following onResume skips bindData and waits for
     * the refresh callback to bind fresh data.
     */
    private boolean onCreateRefresh;
    private int displayWidth;
    /**
     * Read from GlobalState; values of 2 or more make bindData enlarge the profile picture.
     */
    private int screenSize;
    private boolean showHomeUp = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.ving_user_home);

        friendRemove = (ImageButton) findViewById(R.id.friendRemove);
        friendAdd = (ImageButton) findViewById(R.id.friendAdd);
        friendStatusRequestAccept = (ImageButton) findViewById(R.id.friendStatusRequestAccept);
        friendStatusRequestReject = (ImageButton) findViewById(R.id.friendStatusRequestReject);
        friendStatusPendingNotice = (TextView) findViewById(R.id.friendStatusPendingNotice);
        noVingsPosted = (TextView) findViewById(R.id.noVingsPosted);
        noVingsPostedNoVinger = (TextView) findViewById(R.id.noVingsPostedNoVinger);
        userProfileImage = (ImageView) findViewById(R.id.userProfileImage);
        vingListView = (ListView) findViewById(R.id.list);
        loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
        vingUsernameTitle = (TextView) findViewById(R.id.vingUsernameTitle);

        GlobalState gs = (GlobalState) getApplication();
        orientationChangedCreate = gs.getorientationChanged();
        currentScrollPosition = gs.getScrollPositionOther();
        displayWidth = gs.getdisplayWidth();
        screenSize = gs.getscreenSize();

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(showHomeUp);
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
        ab.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
        ab.setIcon(R.drawable.ving_home_logo);
        // getIdentifier returns 0 when the platform has no native action bar title view. In that
        // case the ActionBarSherlock title view id is used, so mAppName is found on either kind of
        // action bar.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (titleId == 0) { // Fall back to the support library's action bar title
            titleId = R.id.abs__action_bar_title;
        }
        mAppName = (TextView) findViewById(titleId);
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
        mAppName.setTypeface(face);

        // Every status control and the list start hidden. bindData and createFriendStatus show the
        // ones that fit once data has arrived.
        friendRemove.setVisibility(View.GONE);
        friendAdd.setVisibility(View.GONE);
        friendStatusPendingNotice.setVisibility(View.GONE);
        friendStatusRequestAccept.setVisibility(View.GONE);
        friendStatusRequestReject.setVisibility(View.GONE);
        noVingsPosted.setVisibility(View.GONE);
        noVingsPostedNoVinger.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        vingListView.setVisibility(View.GONE);

        friendAdd.setOnClickListener(this);
        friendRemove.setOnClickListener(this);
        friendStatusRequestAccept.setOnClickListener(this);
        friendStatusRequestReject.setOnClickListener(this);

        //Dynamically load up image button options
        friendAdd.setImageResource(R.drawable.ic_content_new);
        friendAdd.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
        friendRemove.setImageResource(R.drawable.ic_content_remove);
        friendRemove.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button));
        friendStatusRequestAccept.setImageResource(R.drawable.ic_navigation_accept);
        friendStatusRequestAccept.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
        friendStatusRequestReject.setImageResource(R.drawable.ic_content_remove);
        friendStatusRequestReject.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button));

        // With no user selected, the screen returns home. If the user is logged in and the main
        // wall is already loaded, only the other user's wall is fetched, behind the progress bar.
        // Otherwise refreshData reloads from the start. After a rotation neither refresh runs, and
        // onResume binds the data already held.
        if (vingCurrentUserID == 0) {
            Intent i = new Intent(this, VingHomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (VingApp.isLoggedIn(this) && VingApp.getWall() != null && !orientationChangedCreate) {
            refreshOtherUserData(vingCurrentUserID); // Need to resume here with data loaded in VingApp.
            vingListView.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
            onCreateRefresh = true;
        } else if (!orientationChangedCreate) {
            refreshData();
            onCreateRefresh = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (vingCurrentUserID == 0) {
            Intent i = new Intent(this, VingHomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            // Binds held data only when onCreate did not start a refresh, for example on return
            // from another screen or after a rotation. The scroll position is then reset to 0, so
            // a later bind opens at the top unless a new position is saved.
            if (VingApp.isLoggedIn(this) && !onCreateRefresh) {
                bindData();
                currentScrollPosition = 0;
            }
            // Both flags are cleared and the GlobalState copies overwritten, so the next onCreate
            // counts as a fresh start unless another configuration change sets the flag again.
            onCreateRefresh = false;
            orientationChangedCreate = false;

            GlobalState gs = (GlobalState) getApplication();
            gs.setorientationChanged(orientationChangedCreate);
            gs.setscrollPositionOther(currentScrollPosition);
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            Intent i = new Intent(this, VingHomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (itemId == R.id.profile) {
            startActivity(new Intent(this, UserManagementActivity.class));
        } else if (itemId == R.id.settings) {
            startActivity(new Intent(this, VingAppPreferencesActivity.class));
        } else if (itemId == R.id.about) {
            showAboutDialog();
        } else if (itemId == R.id.logout) {
            VingApp.logOut(this);
            sendToLogInQuit();
        } else if (itemId == R.id.menu_record) {
            //accidental double touch fix
            item.setEnabled(false);
            beginCaptureActivity();
        } else if (itemId == R.id.menu_vingers) {
            Intent intent = new Intent(this, FriendManagementActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        } else if (itemId == R.id.menu_vingers_add) {
            Intent intentAdd = new Intent(this, FriendManagementAddActivity.class);
            intentAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentAdd);
            this.finish();
        } else if (itemId == R.id.menu_refresh) {
            // Runs the same reload as onCreate. The action item shows a progress view while the
            // other user's wall is fetched.
            refreshOtherUserData(vingCurrentUserID); // Need to resume here with data loaded in VingApp.
            vingListView.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
            item.setActionView(R.layout.indeterminate_progress_action);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Thumbnail clicks come from VingListAdapter through setOnThumbnailClicked(this), and each
        // row's Ving is carried in the view tag.
        if (id == R.id.threadThumbnail) {
            Ving ving = (Ving) view.getTag();
            playNew(ving, null);
        } else if (id == R.id.friendStatusRequestAccept) {
            // Each button is disabled before its request so repeated taps cannot start duplicate
            // tasks. friendIndicator records which action onLoginListenerComplete should retry.
            friendStatusRequestAccept.setEnabled(false);
            friendIndicator = 1;
            acceptFriend();
        } else if (id == R.id.friendAdd) {
            friendAdd.setEnabled(false);
            friendIndicator = 2;
            requestFriend();
        } else if (id == R.id.friendRemove) {
            friendRemove.setEnabled(false);
            friendIndicator = 3;
            removeFriend();
        } else if (id == R.id.friendStatusRequestReject) {
            friendStatusRequestReject.setEnabled(false);
            friendIndicator = 4;
            rejectFriend();
        }
    }

    /**
     * Confirms the shown user's friend request on a worker thread. A false result is treated as a
     * lost session and sends the user to log in, leaving friendIndicator set for the retry. On
     * success it clears the indicator, reloads through refreshData and swaps the accept and reject
     * buttons for the remove button.
     */
    private class AsyncAcceptFriend extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {
            // context is the activity stored in onCreate, and its session cookie authenticates the
            // API call.
            ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
            Log.d(TAG, " vingCurrentUserIDB " + vingCurrentUserID);
            return api.confirmVingFriend(vingCurrentUserID);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                sendToLogIn();
            } else {
                friendIndicator = 0;
                refreshData();
                friendStatusRequestAccept.setVisibility(View.GONE);
                friendStatusRequestReject.setVisibility(View.GONE);
                friendRemove.setVisibility(View.VISIBLE);
                showMessage(String.format("%1s is now one of your Vingers!", vingCurrentUsername));
            }
        }
    }

    /**
     * Declines the shown user's request. Failure and success follow the same pattern as
     * AsyncAcceptFriend, except that success leaves the add button showing.
     */
    private class AsyncRejectFriend extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {
            ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
            return api.rejectVingFriend(vingCurrentUserID);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                sendToLogIn();
            } else {
                friendIndicator = 0;
                refreshData();
                friendStatusRequestReject.setVisibility(View.GONE);
                friendStatusRequestAccept.setVisibility(View.GONE);
                friendAdd.setVisibility(View.VISIBLE);
                showMessage(String.format("%1s's Vinger request has been rejected!", vingCurrentUsername));
            }
        }
    }

    /**
     * Ends the friendship with the shown user. On success the remove button is replaced by the add
     * button; on failure the user is sent to log in.
     */
    private class AsyncRemoveFriend extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {
            ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
            return api.removeVingFriend(vingCurrentUserID);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                sendToLogIn();
            } else {
                friendIndicator = 0;
                refreshData();
                friendRemove.setVisibility(View.GONE);
                friendAdd.setVisibility(View.VISIBLE);
                showMessage(String.format("%1s has been removed as one of your Vingers!", vingCurrentUsername));
            }
        }
    }

    /**
     * Sends a friend request to the shown user. On success the add button gives way to the pending
     * notice.
     */
    private class AsyncRequestFriend extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {
            ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
            return api.requestVingFriend(vingCurrentUserID);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                sendToLogIn();
            } else {
                friendIndicator = 0;
                refreshData();
                friendAdd.setVisibility(View.GONE);
                friendStatusPendingNotice.setVisibility(View.VISIBLE);
                showMessage(String.format("Your Vinger request has been sent to %1s", vingCurrentUsername));
            }
        }
    }

    private void rejectFriend() {
        // From Honeycomb on, execute() runs tasks one at a time on a serial executor, so the
        // thread pool is named explicitly. Older versions only offer execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AsyncRejectFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AsyncRejectFriend().execute();
        }
    }

    private void removeFriend() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AsyncRemoveFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AsyncRemoveFriend().execute();
        }
    }

    private void acceptFriend() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AsyncAcceptFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AsyncAcceptFriend().execute();
        }
    }

    private void requestFriend() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AsyncRequestFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AsyncRequestFriend().execute();
        }
    }

    private void showMessage(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Saves the scroll position so a later bind can restore it. It stores the parent ving in
     * GlobalState, which is the tapped ving itself when parentVing is null, as it always is from
     * onClick, together with a play id and play mode 1. It then opens VingViewActivity to read
     * them.
     */
    private void playNew(Ving ving, Ving parentVing) {
        currentScrollPosition = vingListView.getFirstVisiblePosition();

        //Save Ving state in GlobalState to be accessed by VingViewActivity
        GlobalState gs = (GlobalState) getApplication();
        if (parentVing == null) {
            gs.setvingParent(ving);
        } else {
            gs.setvingParent(parentVing);
        }

        //Save Ving ID state in GlobalState to be accessed by VingViewActivity
        gs.setplayVingID(firstNewVingID);

        //Save and set mode to play mode
        gs.setplayMode(1);

        Intent intent = new Intent(this, VingViewActivity.class);
        startActivity(intent);
    }

    /**
     * Handles additional logic for this class when the wall refresh is completed.
     *
     * @param wall
     */
    @Override
    public void onWallRefreshComplete(VingWall wall) {
        // The base class handles the wall first. A null wall or a null ving list is treated as a
        // failed session, and any other result goes on to fetch the shown user's own wall.
        super.onWallRefreshComplete(wall);
        if (wall == null || wall.vings == null) {
            sendToLogIn();
        } else {
            refreshOtherUserData(vingCurrentUserID); // Need to resume here with data loaded in VingApp.
            vingListView.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onOtherUserWallRefreshComplete(VingOtherUserWall userwall) {
        super.onOtherUserWallRefreshComplete(userwall);

        // A missing wall or ving list again counts as a failed session. Only a complete result
        // reaches bindData, which needs vingsOtherUser and profileOtherUser.
        if (userwall == null || userwall.vingsOtherUser == null) {
            sendToLogIn();
        } else {
            bindData();
        }

    }

    /**
     * Chooses the friendship controls from VingApp.getWall(), whose profile.get(0) is the
     * signed-in user. It checks friends, then friendsPending, then friendsRequested, and each
     * later list is scanned only if the earlier checks failed and the shown user is someone else.
     * For example, if user 42 appears in friendsPending but not in friends, only the pending
     * notice shows and friendsRequested is never scanned. On the user's own page no control shows
     * and the explanation text is hidden.
     */
    public void createFriendStatus() {
        int currentListMatch = 0; // Keep this as a zero value if looping and no friend or request found
        int friendSize = VingApp.getWall().friends.size();
        boolean friendStatus = false;
        boolean friendStatusPending = false;
        boolean friendStatusRequest = false;

        // Requires a non-empty profile list in the main wall.
        VingUser user = VingApp.getWall().profile.get(0);
        int vingThisUserID = user.getVingUserID();

        // Controls shown for an earlier state are hidden before the current one is shown.
        friendRemove.setVisibility(View.GONE);
        friendAdd.setVisibility(View.GONE);
        friendStatusPendingNotice.setVisibility(View.GONE);
        friendStatusRequestAccept.setVisibility(View.GONE);
        friendStatusRequestReject.setVisibility(View.GONE);

        //Check to see if user is already a Vinger
        if (vingCurrentUserID != vingThisUserID) {
            for (int i = 0; i < friendSize; i++) {
                currentListMatch = VingApp.getWall().friends.get(i).getVingUserID();
                if (currentListMatch == vingCurrentUserID) {
                    friendStatus = true;
                    break;
                }
            }
        }

        if (friendStatus) {
            //Display friend removal button
            friendRemove.setVisibility(View.VISIBLE);
        } else if (vingCurrentUserID != vingThisUserID) {
            int friendSizePending = VingApp.getWall().friendsPending.size();
            //Check to see if user is already a sent a Vinger request
            for (int i = 0; i < friendSizePending; i++) {
                currentListMatch = VingApp.getWall().friendsPending.get(i).getVingUserID();
                if (currentListMatch == vingCurrentUserID) {
                    friendStatusPending = true;
                    break;
                }
            }
        }

        if (friendStatusPending) {
            //Notice saying pending friend
            friendStatusPendingNotice.setVisibility(View.VISIBLE);
        } else if (vingCurrentUserID != vingThisUserID) {
            int friendSizeRequest = VingApp.getWall().friendsRequested.size();
            //Check to see if user is already a sent a Vinger request for respond to
            for (int i = 0; i < friendSizeRequest; i++) {
                // Entries in friendsRequested are matched on getVingUserIDFriendRequest, not on
                // getVingUserID as in the two lists above.
                currentListMatch = VingApp.getWall().friendsRequested.get(i).getVingUserIDFriendRequest();
                if (currentListMatch == vingCurrentUserID) {
                    friendStatusRequest = true;
                    break;
                }
            }
        }

        if (friendStatusRequest) {
            //Display friend add buttons to Accept or Reject
            friendStatusRequestAccept.setVisibility(View.VISIBLE);
            friendStatusRequestReject.setVisibility(View.VISIBLE);
            noVingsPostedNoVinger.setVisibility(View.VISIBLE);

            //Vinger Request Accept text above Vings list
            noVingsPostedNoVinger.setText(String.format("Respond to the Vinger Request from %1s above.", vingCurrentUsername));
        }

        // Reached only for another user with no friendship, no pending request and no incoming
        // request. In that case the add button and an explanation are shown.
        if (!friendStatus && !friendStatusPending && !friendStatusRequest && vingCurrentUserID != vingThisUserID) {
            //Display friend add button
            friendAdd.setVisibility(View.VISIBLE);
            //No Vings! Message
            noVingsPostedNoVinger.setVisibility(View.VISIBLE);
            noVingsPostedNoVinger.setText(String.format("Press the button above to send %1s a Vinger request and view their Vings.", vingCurrentUsername));
        } else if (!friendStatusRequest) {
            noVingsPostedNoVinger.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the adaptor with data.
     */
    private void bindData() {
        // Callers reach this method only once the other-user wall is loaded: onResume when
        // onCreate started no refresh, or the other-user callback after its null checks. The
        // progress bar gives way to the list.
        loadingProgress.setVisibility(View.GONE);
        vingListView.setVisibility(View.VISIBLE);

        List<Ving> vingsOtherUser = VingApp.getOtherUserWall().vingsOtherUser;

        // A new adapter is built on every bind, so the list always reflects the current
        // vingsOtherUser.
        VingListAdapter adapterUserWall = new VingListAdapter(this, vingsOtherUser, displayWidth, screenSize);
        adapterUserWall.setOnThumbnailClicked(this);
        vingListView.setDivider(null);
        vingListView.setDividerHeight(0);
        vingListView.setAdapter(adapterUserWall);

        //Restore the scroll position saved in GlobalState
        vingListView.setSelection(currentScrollPosition);

        //Load profile image with UrlImageViewHelper
        user = VingApp.getOtherUserWall().profileOtherUser.get(0);
        String profilePicUrl = ApiWorker.getUserPicUrl(user.getProfilePictureFileName());
        // A blank URL skips the download and shows the default picture. The same picture is the
        // placeholder while UrlImageViewHelper loads a real one.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(profilePicUrl))
            UrlImageViewHelper.setUrlDrawable(userProfileImage, profilePicUrl, R.drawable.user_profile_80x80_default);
        else {
            userProfileImage.setImageDrawable(getResources().getDrawable(R.drawable.user_profile_80x80_default));
        }

        //Resize dynamic layouts for larger devices and tablets
        if (screenSize >= 2) {
            int widthDynamic = 180;
            int heightDynamic = 240;
            if (displayWidth >= 1200) {
                widthDynamic = 270;
                heightDynamic = 360;
            }
            LinearLayout.LayoutParams imgParamsControl = new LinearLayout.LayoutParams(widthDynamic, heightDynamic);
            imgParamsControl.setMargins(0, 0, 10, 0);
            userProfileImage.setLayoutParams(imgParamsControl);
        }

        //Set Username for user Vings
        vingCurrentUsername = user.getUsername();
        vingUsernameTitle.setText(vingCurrentUsername);
        vingUsernameTitle.setTypeface(null, Typeface.BOLD);

        Log.d(TAG, " vingCurrentUserIDB " + user.getProfilePictureFileName());

        //Call friend status if user
        createFriendStatus();

        //Show a notice if this user has no Vings
        if (VingApp.getOtherUserWall().vingsOtherUser.size() == 0) {
            loadingProgress.setVisibility(View.GONE);
            vingListView.setVisibility(View.GONE);
            noVingsPosted.setVisibility(View.VISIBLE);
        } else {
            noVingsPosted.setVisibility(View.GONE);
        }
    }

    /* Once a login is validated, retry the pending friend action, or refresh the user's wall if there is none
     */
    @Override
    public void onLoginListenerComplete(LoginResponse loginresponse) {
        // A null response means the login failed. Otherwise the stored friendIndicator action is
        // retried, or the shown user's wall is reloaded if no action is pending.
        super.onLoginListenerComplete(loginresponse);
        if (loginresponse == null) {
            sendToLogInInvalid();
        } else {
            if (friendIndicator == 1) {
                acceptFriend();
            } else if (friendIndicator == 2) {
                requestFriend();
            } else if (friendIndicator == 3) {
                removeFriend();
            } else if (friendIndicator == 4) {
                rejectFriend();
            } else {
                refreshOtherUserData(vingCurrentUserID); // Need to resume here with data loaded in VingApp.
            }
            // Cleared after the retry starts, so a later login does not repeat the action. A
            // retried task that fails again leads to another login, with the indicator cleared.
            friendIndicator = 0;
        }
    }

    /**
     * Returns an {@link android.content.Intent} that may be used to start this activity.
     *
     * @param context The application context.
     */
    public static Intent createIntent(Context context) {
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the back stack and removes the
        // activities above it, instead of stacking a second copy.
        Intent i = new Intent(context, VingHomeUserActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Called when the activity is about to be recreated, as on rotation. Setting the flag
        // makes the next onCreate skip its refresh, and the saved row lets onResume's bind reopen
        // at the same place. Nothing is retained through the return value itself.
        GlobalState gs = (GlobalState) getApplication();
        gs.setorientationChanged(true);
        gs.setscrollPositionOther(vingListView.getFirstVisiblePosition());
        return null;
    }

}
