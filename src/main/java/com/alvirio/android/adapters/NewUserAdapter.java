/*
 * Shows the new-user instruction items as rows of text with an image beside it. ArrayAdapter keeps
 * the list and position lookup, and getView fills a recycled or newly inflated row from the item
 * at that position.
 */
package com.alvirio.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvirio.android.R;
import com.alvirio.android.app.NewUserInfo;

import java.util.List;

public class NewUserAdapter extends ArrayAdapter<NewUserInfo>{

    Context context;
    int layoutResourceId;
    NewUserInfo data[] = null;

    /**
     * The layout id passed here is inflated for every row and must contain the userInstructions
     * and userInstructionsImage views.
     */
    public NewUserAdapter(Context context, int layoutResourceId, List<NewUserInfo> newUserInfo)
    {
        super(context, layoutResourceId, newUserInfo);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NewUserInfoHolder holder;

        if(row == null)
        {
            // The context is cast to Activity to get its inflater, so passing any other kind of
            // context throws ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            // The two views are found once per inflated row and kept in the holder stored in the
            // row's tag.
            holder = new NewUserInfoHolder();
            holder.userInstructions = (TextView)row.findViewById(R.id.userInstructions);
            holder.userInstructionsImage = (ImageView) row.findViewById(R.id.userInstructionsImage);

            row.setTag(holder);
        }
        else
        {
            holder = (NewUserInfoHolder)row.getTag();
        }

        NewUserInfo newUserInfo = getItem(position);
        holder.userInstructions.setText(newUserInfo.userInstructions);
        // The image field holds a drawable resource id, not a bitmap.
        holder.userInstructionsImage.setImageResource(newUserInfo.userInstructionsImage);

        return row;
    }

    static class NewUserInfoHolder
    {
        TextView userInstructions;
        ImageView userInstructionsImage;
    }
}
