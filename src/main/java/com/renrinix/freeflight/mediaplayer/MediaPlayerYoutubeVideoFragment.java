/*
 * Shows the video's name, or its address when it has none. A tap hands the address to whichever
 * application handles ACTION_VIEW on it, such as a browser.
 */
package com.renrinix.freeflight.mediaplayer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.util.ui.FontUtils;

/**
 * Player page of an online video: it names the video and opens it in the application that plays
 * its address.
 */
public class MediaPlayerYoutubeVideoFragment extends MediaPlayerFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_player_youtube, container, false);
        TextView titleView = view.findViewById(R.id.text_media_player_online_title);
        Button playButton = view.findViewById(R.id.button_media_player_online_play);
        titleView.setText(mMediaInfos.name != null ? mMediaInfos.name : mMediaInfos.url);
        FontUtils.applyFont(getContext(), titleView);
        FontUtils.applyFont(getContext(), playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The address is parsed on each tap from the current mMediaInfos.url.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mMediaInfos.url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }
}
