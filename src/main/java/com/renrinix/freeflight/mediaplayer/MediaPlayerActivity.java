/*
 * Shows a swipeable pager of photos and videos, one page for each entry of a list of MediaInfos,
 * opening at a chosen position. The list and position come from the launching intent, or from
 * saved state when the activity is recreated. The adapter builds each page through
 * MediaPlayerFragment.newInstance. mPosition is shared by the page listener, the share button and
 * the title bar update: swiping changes it, the share button sends the file of that entry, and the
 * title bar is shown or hidden by the page's fragment type.
 */
package com.renrinix.freeflight.mediaplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.academy.MediaInfos;
import com.renrinix.freeflight.media.MediaSharingHelper;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MediaPlayerActivity extends AppCompatActivity {

	/**
	 * These keys serve both as intent extras and as saved instance state keys, so onCreate reads
	 * either source the same way.
	 */
	public static final String EXTRA_MEDIAS = "medias key";
	public static final String EXTRA_POSITION = "position key";

	/**
	 * Index into mMediaInfos of the page on screen, kept in step with the pager by onPageSelected.
	 */
	private int mPosition;
	@Nullable
	private ArrayList<MediaInfos> mMediaInfos;
	private ViewPager mMediaViewPager;
	private MediaAdapter mMediaAdapter;
	private Button mUploadButton;
	private View mTitleBar;

	@NonNull
	private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			mPosition = position;
			updateTitleBarVisibility();
		}

		@Override
		public void onPageScrollStateChanged(int state) {}
	};


	@NonNull
	public static Intent getStartingIntent(@NonNull final Context context, @NonNull final ArrayList<MediaInfos> mediaInfos, final int position) {
		final Intent intent = new Intent(context, MediaPlayerActivity.class);
		intent.putExtra(EXTRA_MEDIAS, mediaInfos);
		intent.putExtra(EXTRA_POSITION, position);
		return intent;
	}

	@NonNull
	public static Intent getStartingIntent(@NonNull final Context context, @NonNull final MediaInfos mediaInfos) {
		final Intent intent = new Intent(context, MediaPlayerActivity.class);
		intent.putExtra(EXTRA_MEDIAS, new ArrayList<>(Collections.singleton(mediaInfos)));
		intent.putExtra(EXTRA_POSITION, 0);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_media_player);

		// Saved state takes precedence over the intent, so after a rotation the user sees the page
		// they swiped to rather than the one first requested.
		if (savedInstanceState != null) {
			mMediaInfos = savedInstanceState.getParcelableArrayList(EXTRA_MEDIAS);
			mPosition = savedInstanceState.getInt(EXTRA_POSITION, 0);
		} else {
			Intent intent = getIntent();
			mMediaInfos = intent.getParcelableArrayListExtra(EXTRA_MEDIAS);
			mPosition = intent.getIntExtra(EXTRA_POSITION, 0);
		}

		mTitleBar = findViewById(R.id.layout_mediaplayer_title);
		mMediaViewPager = (ViewPager) findViewById(R.id.pager_media_player);
		mMediaAdapter = new MediaAdapter(getSupportFragmentManager());
		mMediaViewPager.setAdapter(mMediaAdapter);

		final ImageButton backButton = (ImageButton) findViewById(R.id.button_mediaplayer_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mUploadButton = (Button) findViewById(R.id.button_mediaplayer_upload);
		// Shares the entry on screen as a video or as an image, chosen by isAVideo, building the
		// File from the entry's url.
		mUploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mMediaInfos != null) {
					MediaInfos mediaInfos = mMediaInfos.get(mPosition);
					if (mediaInfos != null) {
						if (mediaInfos.isAVideo) {
							MediaSharingHelper.shareVideo(MediaPlayerActivity.this, R.string.my_flights_details_share, new File(mediaInfos.url));
						} else {
							MediaSharingHelper.shareImage(MediaPlayerActivity.this, R.string.my_flights_details_share, new File(mediaInfos.url));
						}
					}
				}
			}
		});
		backButton.setImageDrawable(ThemeTintDrawable.getTintedDrawable(this, backButton.getDrawable()));
		FontUtils.applyFont(this, mUploadButton);
		// This runs before onResume adds the page listener, so onPageSelected does not fire here;
		// the explicit update below sets the title bar for the first page.
		mMediaViewPager.setCurrentItem(mPosition);

		updateTitleBarVisibility();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mMediaViewPager.addOnPageChangeListener(mOnPageChangeListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the list and position lets onCreate rebuild the same pager at the same page after
		// recreation.
		outState.putParcelableArrayList(EXTRA_MEDIAS, mMediaInfos);
		outState.putInt(EXTRA_POSITION, mPosition);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		mMediaViewPager.removeOnPageChangeListener(mOnPageChangeListener);
	}

	private void updateTitleBarVisibility() {
		// getItem builds a new fragment for the position rather than fetching the one on screen;
		// only its needTitleBar answer is used. Pages that are not MediaPlayerFragment instances
		// leave the title bar unchanged.
		final Fragment currentFragment = mMediaAdapter.getItem(mPosition);
		if (currentFragment instanceof MediaPlayerFragment) {
			final MediaPlayerFragment currentMediaFragment = (MediaPlayerFragment) currentFragment;
			int visibility = currentMediaFragment.needTitleBar() ? View.VISIBLE: View.GONE;
			mTitleBar.setVisibility(visibility);
		}
	}


	/**
	 * The count is 0 when no list was passed, so the pager then stays empty and getItem is not
	 * called by the pager.
	 */
	private class MediaAdapter extends FragmentPagerAdapter {

		public MediaAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			return MediaPlayerFragment.newInstance(mMediaInfos.get(i));
		}

		@Override
		public int getCount() {
			return mMediaInfos != null ? mMediaInfos.size() : 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}

	}

}
