/*
 * Chooses which fragment shows a given MediaInfos and passes the entry to that fragment as an
 * argument. Parsers registered through addParser are asked first. If they leave no fragment, local
 * videos, online videos and images each get their own built-in player type. Subclasses read the
 * entry in onCreate and can override needTitleBar.
 */
package com.renrinix.freeflight.mediaplayer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.MediaInfos;
import com.renrinix.freeflight.core.academy.MediaManager;

import java.util.LinkedList;
import java.util.List;

public class MediaPlayerFragment extends Fragment {

	public final static String MEDIA_INFO_ARG = "MediaInfoArg";

	/**
	 * Static and shared by every call to newInstance; parsers are asked in the order they were
	 * registered.
	 */
	private static List<MediaParser> parsers = new LinkedList<>();

	static void addParser(final MediaParser mediaParser) {
		parsers.add(mediaParser);
	}

	@NonNull
	protected final MediaManager mMediaManager;
	protected MediaInfos mMediaInfos;

	interface MediaParser {
		@Nullable
		Fragment parse(@NonNull final MediaInfos mediaInfos);
	}

	public MediaPlayerFragment () {
		mMediaManager = CoreManager.getInstance().getMediaManager();
	}

	@NonNull
	public static Fragment newInstance(final @NonNull MediaInfos mediaInfos) {
		Fragment fragment = null;

		for (final MediaParser parser : parsers) {
			fragment = parser.parse(mediaInfos);
		}

		if (fragment == null) {
			if (mediaInfos.isAVideo) {
				if (mediaInfos.isLocal) {
					fragment = new MediaPlayerVideoFragment();
				} else {
					fragment = new MediaPlayerYoutubeVideoFragment();
				}
			} else {
				fragment = new MediaPlayerImageFragment();
			}
		}

		// The entry goes into the arguments bundle so it survives the fragment being recreated;
		// onCreate reads it back from there.
		Bundle args = new Bundle();
		args.putParcelable(MEDIA_INFO_ARG, mediaInfos);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMediaInfos = getArguments().getParcelable(MEDIA_INFO_ARG);
	}


	/**
	 * Default for every player page; the activity hides its title bar when a page returns false.
	 */
	public boolean needTitleBar() {
		return true;
	}
}
