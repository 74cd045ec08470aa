/*
 * Plugs thermal photos and videos into MediaPlayerFragment.newInstance. register adds one shared
 * instance to the parser list. parse returns a thermal fragment when the url points at thermal
 * media, or null so the built-in choice applies.
 */
package com.renrinix.freeflight.mediaplayer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.renrinix.freeflight.core.academy.MediaInfos;
import com.renrinix.freeflight.media.MediaType;
import com.renrinix.freeflight.media.ThermalMediaHelper;
import com.renrinix.freeflight.thermal.ui.ThermalPhotoFragment;
import com.renrinix.freeflight.thermal.ui.ThermalReplayFragment;

public class ThermalMediaPlayerParser implements MediaPlayerFragment.MediaParser {

	private static ThermalMediaPlayerParser parser;

	/**
	 * The null check runs under synchronized, so repeated or concurrent calls add the parser only
	 * once.
	 */
	public synchronized static void register() {
		if (parser == null) {
			parser = new ThermalMediaPlayerParser();
			MediaPlayerFragment.addParser(parser);
		}
	}

	private ThermalMediaPlayerParser()
	{

	}

	@Nullable
	@Override
	public Fragment parse(@NonNull MediaInfos mediaInfos) {

		// Here the url decides between video and photo, not the isAVideo flag.
		if (MediaType.isVideo(mediaInfos.url)) {
			if (ThermalMediaHelper.isThermalVideo(mediaInfos.url)) {
				return new ThermalReplayFragment();
			}
		} else {
			if (ThermalMediaHelper.isThermalPhoto(mediaInfos.url)) {
				return new ThermalPhotoFragment();
			}
		}
		return null;
	}
}
