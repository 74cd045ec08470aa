/*
 * Loads the media's address into the image view through Glide, which ties the request to this
 * fragment's lifecycle so it stops when the page goes away.
 */
package com.renrinix.freeflight.mediaplayer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renrinix.freeflight.R;

/**
 * Player page showing a photo.
 */
public class MediaPlayerImageFragment extends MediaPlayerFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_player_image, container, false);
        ImageView imageView = view.findViewById(R.id.image_media_player);
        Glide.with(this).load(mMediaInfos.url).into(imageView);
        return view;
    }
}
