/*
 * Feeds a RecyclerView with one flat list of gallery elements, in which section headers and media
 * thumbnails sit side by side and each element's type picks the holder layout. The owner passes
 * elements with setItems, the selection mode with setSelectionMode and a click listener with
 * setListener. The listener must be set before any holder is created, because each item holder
 * keeps the one it received at creation. On every bind, an item holder resets its visibility
 * flags, loads the preview through Glide and asks the listener whether its media is selected. A
 * click then either opens the media or toggles its selection, depending on the mode.
 */
package com.renrinix.freeflight.gallery.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.gallery.data.GalleryElement;
import com.renrinix.freeflight.gallery.data.GalleryHeader;
import com.renrinix.freeflight.gallery.data.GalleryMedia;
import com.renrinix.freeflight.gallery.fragment.AbsMediaFragment;
import com.renrinix.freeflight.media.MediaSizeUtils;
import com.renrinix.freeflight.media.ParrotDateFormatter;
import com.renrinix.freeflight.media.ThermalMediaHelper;
import com.renrinix.freeflight.media.ThermalTransformation;
import com.renrinix.freeflight.util.ui.FontUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The adapter is left untyped so that two unrelated holder classes can be returned; binding
 * dispatches between them with instanceof.
 */
public class GalleryMediaAdapter extends RecyclerView.Adapter {

    @NonNull
    private final Context mContext;

    @NonNull
    private List<GalleryElement> mMediasList;

    /**
     * Passed to every item bind, where it controls the play button, the background level and what
     * a click does.
     */
    @AbsMediaFragment.SelectionMode
    private int mMode = AbsMediaFragment.SELECTION_MODE_NONE;

    /**
     * Callbacks an item uses to open a media or to keep a selection set in step with its toggled
     * state; selection is tracked by media name, so removal and lookup need only the name.
     */
    public interface OnClickMediaListener {
        void onMediaClicked(@NonNull GalleryMedia media);
        void addSelection(@NonNull GalleryMedia media);
        void removeSelection(@NonNull String name);
        boolean isMediaSelected(@NonNull String name);
    }

    @Nullable
    private OnClickMediaListener mListener;

    public GalleryMediaAdapter(@NonNull Context context) {
        mContext = context;
        mMediasList = new ArrayList<>();
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the passed list are not
     * seen until the next call; a full rebind follows because every position and type may have
     * shifted.
     */
    public void setItems(@NonNull List<GalleryElement> items) {
        mMediasList.clear();
        mMediasList.addAll(items);

        notifyDataSetChanged();
    }

    /**
     * Rebinds every row because each item's click handler captures the mode at bind time; without
     * the rebind, rows would keep behaving as in the old mode.
     */
    public void setSelectionMode(@AbsMediaFragment.SelectionMode int mode) {
        mMode = mode;
        notifyDataSetChanged();
    }

    public void setListener(@NonNull GalleryMediaAdapter.OnClickMediaListener listener) {
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        RecyclerView.ViewHolder holder = null;

        // 0: media item, 1: section header
        if (viewType == GalleryElement.TYPE_MEDIA) {
            View view  = View.inflate(parent.getContext(), R.layout.item_gallery_media, null);
            // The listener is read here, once per holder, so a later setListener only reaches
            // holders created after that call.
            holder = new ItemViewHolder(mContext, view, mListener);

        } else if (viewType == GalleryElement.TYPE_HEADER) {
            View view  = View.inflate(parent.getContext(), R.layout.item_gallery_media_header, null);
            holder = new HeaderViewHolder(mContext, view);
        }

        // Any other view type yields null.
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The casts hold only while every TYPE_HEADER element is a GalleryHeader and every
        // TYPE_MEDIA element is a GalleryMedia; any other pairing throws ClassCastException.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).setView((GalleryHeader) mMediasList.get(position));

        } else if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).setView((GalleryMedia) mMediasList.get(position), mMode);
        }
    }

    @Override
    public int getItemCount() {
        return mMediasList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mMediasList.get(position).getType();
    }


    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        @NonNull
        private final Context mContext;

        @NonNull
        private final TextView mTitleView;

        @NonNull
        private final TextView mCountView;

        HeaderViewHolder(@NonNull Context context, @NonNull View view) {
            super(view);

            mContext = context;

            mTitleView = view.findViewById(R.id.media_header_label);
            mCountView = view.findViewById(R.id.media_videos_count);

            FontUtils.applyFont(mContext, mTitleView);
            FontUtils.applyFont(mContext, mCountView);
        }

        public void setView(GalleryHeader header) {
            mTitleView.setText(header.getTitle());

            int id = R.string.media_one;

            // Counts of zero and one both use the singular string: a count of 0 gives media_one
            // formatted with 0, and a count of 5 gives media_several formatted with 5.
            if (header.getCount() > 1) {
                id = R.string.media_several;
            }

            mCountView.setText(mContext.getString(id, header.getCount()));
        }
    }


    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        @NonNull
        private final ImageView mPreviewView;

        @NonNull
        private final RelativeLayout mLayout;

        @NonNull
        private final ImageView mPlayButton;

        @NonNull
        private final ImageView mBestOfView;

        @NonNull
        private final TextView mDurationView;

        @NonNull
        private final TextView mSizeView;

        @NonNull
        private final TextView mDateView;

        @NonNull
        private final ImageView mThermalIcon;

        @NonNull
        private final Context mContext;

        /**
         * Shared by all item holders; the duration in milliseconds is formatted as a time past the
         * epoch, so 95000 ms prints as 01:35.
         */
        @NonNull
        private static final SimpleDateFormat DATE_FORMAT =  new SimpleDateFormat("mm:ss", Locale.getDefault());

        static {
            // A duration is no time of day: read in the local zone it would take the zone's offset.
            DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @NonNull
        private static final RequestOptions DEFAULT_OPTIONS = new RequestOptions();

        /**
         * Built once and reused; it is applied only to thermal videos.
         */
        @NonNull
        private static final RequestOptions THERMAL_VIDEO_OPTIONS = new RequestOptions().transform(new ThermalTransformation());

        @Nullable
        private OnClickMediaListener mOnClickMediaListener;


        ItemViewHolder(@NonNull Context context, @NonNull View view, @Nullable OnClickMediaListener listener) {
            super(view);

            mContext = context;
            mOnClickMediaListener = listener;

            mPreviewView = view.findViewById(R.id.media_preview);
            mLayout = view.findViewById(R.id.media_layout);
            mPlayButton = view.findViewById(R.id.media_play);
            mBestOfView = view.findViewById(R.id.media_bestof_available);
            mDurationView = view.findViewById(R.id.media_duration);
            mSizeView = view.findViewById(R.id.media_size);
            mDateView = view.findViewById(R.id.media_date);
            mThermalIcon = view.findViewById(R.id.media_thermal);

            FontUtils.applyFont(mContext, mDurationView, 1);
            FontUtils.applyFont(mContext, mSizeView, 1);
            FontUtils.applyFont(mContext, mDateView, 1);
        }


        /**
         * Holders are recycled, so every visibility and scale type this method can change is set
         * again on each bind rather than left over from the previous media.
         */
        void setView(final GalleryMedia media, @AbsMediaFragment.SelectionMode final int mode) {
            mDurationView.setText(DATE_FORMAT.format(media.getDuration()));
            mSizeView.setText(MediaSizeUtils.getSizeText(media.getSize()));
            // The size is the default footer; the date replaces it only once parsing succeeds, so
            // a missing or unparsable date leaves the size shown.
            mSizeView.setVisibility(View.VISIBLE);
            mDateView.setVisibility(View.GONE);

            try {
                if (media.getMediaInfo().date != null) {
                    Date date = ParrotDateFormatter.toDate(media.getMediaInfo().date);

                    // Builds two lines: the 24-hour time first, then the date in the device's
                    // short date format.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm\n", Locale.getDefault());

                    String dateText = timeFormat.format(date);
                    DateFormat mediumDate = android.text.format.DateFormat.getDateFormat(mContext);
                    dateText += mediumDate.format(date);

                    mDateView.setText(dateText);
                    mDateView.setVisibility(View.VISIBLE);
                    mSizeView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // A parse failure is only logged, and the defaults set above stay in place.
                e.printStackTrace();
            }

            RequestOptions options = DEFAULT_OPTIONS;

            // Thermal previews are fitted inside the view instead of cropped, and only thermal
            // videos get the thermal transformation; thermal photos load with the default options.
            if (ThermalMediaHelper.isThermalMedia(media.getPath())) {
                mThermalIcon.setVisibility(View.VISIBLE);
                mPreviewView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                if (media.isVideo()) {
                    options = THERMAL_VIDEO_OPTIONS;
                }

            } else {
                mThermalIcon.setVisibility(View.GONE);
                mPreviewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            Glide.with(mContext)
                    .load(media.getPath())
                    .apply(options)
                    .into(mPreviewView);

            // A negative duration hides the field even for a video, and photos never show it.
            mDurationView.setVisibility(media.isVideo() && media.getDuration() >= 0 ? View.VISIBLE : View.GONE);
            // The play badge appears only for videos and only outside selection mode.
            mPlayButton.setVisibility(mode == AbsMediaFragment.SELECTION_MODE_NONE && media.isVideo() ? View.VISIBLE : View.GONE);
            mBestOfView.setVisibility(media.isBestOfSupported() ? View.VISIBLE : View.GONE);

            setMode(mode);

            // The selected state comes from the listener's lookup by name, so a recycled holder
            // shows the selection of its new media; with no listener the row is unselected.
            mLayout.setSelected(mOnClickMediaListener != null && mOnClickMediaListener.isMediaSelected(media.getName()));

            // A new click handler is installed on each bind and captures this media and this mode.
            mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickMediaListener != null && mode == AbsMediaFragment.SELECTION_MODE_NONE) {
                        mOnClickMediaListener.onMediaClicked(media);

                    } else {
                        // Outside SELECTION_MODE_NONE a click first flips the row's selected state
                        // and then reports it, so the listener's set follows what the row shows.
                        mLayout.setSelected(!mLayout.isSelected());

                        if (mLayout.isSelected()) {
                            mOnClickMediaListener.addSelection(media);
                        } else {
                            mOnClickMediaListener.removeSelection(media.getName());
                        }
                    }
                }
            });

        }


        /**
         * The mode integer is used directly as the drawable level, so the background drawable
         * chooses its look from that level; a view without a background is left alone.
         */
        private void setMode(@AbsMediaFragment.SelectionMode int mode) {
            Drawable background = mLayout.getBackground();
            if(background != null) {
                background.setLevel(mode);
            }
        }

    }
}
