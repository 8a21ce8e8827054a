package com.belmetia.wallz.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Holds the image URLs of the grid in order; each cell is an image loaded with Picasso. Requests
 * are tagged with the context so that GridScrollListener can pause and resume them.
 */
public class GridAdapter extends ArrayAdapter<String> {
    private Context mContext;

    public GridAdapter(Context context) {
        super(context, 0);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(mContext);
        }
        Picasso.with(mContext).load(getItem(position)).tag(mContext).into(imageView);
        return imageView;
    }
}
