/*
 * Shows each recorded flight run as a list row with its date and time, duration, crash count,
 * capture and video counts, drone icon, GPS marker and rating. Each row is inflated and set up
 * once, and its views are cached in a holder that is stored as the row's tag. Every later bind for
 * that row then only rewrites the values for the current run. Capture and video counts come from
 * the shared media manager and are read only when external storage can be read. Delete taps go to
 * the listener given to the constructor with the row position.
 */
package com.renrinix.freeflight.academy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.home.DroneImageSelector;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyFlightsAdapter extends ArrayAdapter<ARAcademyRun> {

    /**
     * Keeps the views found once when a row is inflated, so recycled rows skip the findViewById
     * lookups on every bind.
     */
    private static class ViewHolder {
        public TextView flightDateTextView;
        public TextView flightTimeTextView;
        public TextView flightDurationTextView;
        public TextView flightCrashesTextView;
        public TextView flightCapturesTextView;
        public TextView flightVideosTextView;
        public Button deleteButton;
        public ImageView iconPilotingTypeImageView;
        public ImageView flightGpsImageView;
        public RatingBar flightRatingBar;

    }

    /**
     * Receives the adapter position of the row whose delete button was tapped; removing the item
     * is left to the listener, since this adapter does not do it.
     */
    public interface OnDeleteListener
    {
        void onItemDelete(int position);
    }

    @NonNull
    private final SimpleDateFormat mFlightDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    @NonNull
    private final DateFormat mDateInstanceFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
    @NonNull
    private final DateFormat mTimeInstanceFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    @NonNull
    private final MyFlightsAdapter.OnDeleteListener mDeleteListener;
    @NonNull
    private final MediaManager mMediaManager;

    public MyFlightsAdapter(@NonNull Context context, @NonNull MyFlightsAdapter.OnDeleteListener deleteListener) {
        // Resource id 0 because getView always inflates its own row layout and never uses
        // ArrayAdapter's default view creation.
        super(context, 0);

        mDeleteListener = deleteListener;
        // Taken once from the CoreManager singleton and reused on every bind for the capture and
        // video counts.
        mMediaManager = CoreManager.getInstance().getMediaManager();
    }

    @Override
    @NonNull
    public View getView(final int position, @Nullable View v, @NonNull ViewGroup parent) {
        // Only a new row is inflated, tinted and given fonts; a recycled row already carries a
        // holder in its tag and goes straight to binding.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.my_flights_list_item, parent, false);

            Button deleteButton = (Button) v.findViewById(R.id.button_delete_flight);
            ImageView iconPilotingTypeImageView = (ImageView) v.findViewById(R.id.imageview_icon_piloting_type);
            TextView flightDateTextView = (TextView) v.findViewById(R.id.textview_flight_date);
            TextView flightTimeTextView = (TextView) v.findViewById(R.id.textview_flight_time);
            ImageView flightDurationImageView = (ImageView) v.findViewById(R.id.imageview_flight_duration);
            TextView flightDurationTextView = (TextView) v.findViewById(R.id.textview_flight_duration);
            ImageView flightCrashesImageView = (ImageView) v.findViewById(R.id.imageview_flight_crashes);
            TextView flightCrashesTextView = (TextView) v.findViewById(R.id.textview_flight_crashes);
            ImageView flightCapturesImageView = (ImageView) v.findViewById(R.id.imageview_flight_captures);
            TextView flightCapturesTextView = (TextView) v.findViewById(R.id.textview_flight_captures);
            ImageView flightVideosImageView = (ImageView) v.findViewById(R.id.imageview_flight_videos);
            TextView flightVideosTextView = (TextView) v.findViewById(R.id.textview_flight_videos);
            ImageView flightGpsImageView = (ImageView) v.findViewById(R.id.imageview_flight_gps);
            RatingBar flightRatingBar = (RatingBar) v.findViewById(R.id.ratingbar_my_flights_details_note);
            // Tinted once per inflated row, so later binds only need to change the rating value.
            ThemeTintDrawable.tintRatingBar(flightRatingBar, ContextCompat.getColor(getContext(), R.color.white));

            MyFlightsAdapter.ViewHolder holder = new MyFlightsAdapter.ViewHolder();

            holder.deleteButton = deleteButton;
            holder.iconPilotingTypeImageView = iconPilotingTypeImageView;
            holder.flightDateTextView = flightDateTextView;
            holder.flightTimeTextView = flightTimeTextView;
            holder.flightDurationTextView = flightDurationTextView;
            holder.flightCrashesTextView = flightCrashesTextView;
            holder.flightCapturesTextView = flightCapturesTextView;
            holder.flightVideosTextView = flightVideosTextView;
            holder.flightGpsImageView = flightGpsImageView;
            holder.flightRatingBar = flightRatingBar;

            FontUtils.applyFont(getContext(), holder.deleteButton);
            FontUtils.applyFont(getContext(), holder.flightDateTextView);
            FontUtils.applyFont(getContext(), holder.flightTimeTextView);
            FontUtils.applyFont(getContext(), holder.flightDurationTextView);
            FontUtils.applyFont(getContext(), holder.flightCrashesTextView);
            FontUtils.applyFont(getContext(), holder.flightCapturesTextView);
            FontUtils.applyFont(getContext(), holder.flightVideosTextView);

            // These icons look the same on every row, so they are tinted once here, and their
            // ImageViews are not kept in the holder.
            flightDurationImageView.setImageDrawable(
                    ThemeTintDrawable.getTintedDrawable(getContext(), flightDurationImageView.getDrawable(), R.color.academy_icon_color)
            );

            flightCrashesImageView.setImageDrawable(
                    ThemeTintDrawable.getTintedDrawable(getContext(), flightCrashesImageView.getDrawable(), R.color.academy_icon_color)
            );

            flightCapturesImageView.setImageDrawable(
                    ThemeTintDrawable.getTintedDrawable(getContext(), flightCapturesImageView.getDrawable(), R.color.academy_icon_color)
            );

            flightVideosImageView.setImageDrawable(
                    ThemeTintDrawable.getTintedDrawable(getContext(), flightVideosImageView.getDrawable(), R.color.academy_icon_color)
            );

            flightGpsImageView.setImageDrawable(
                    ThemeTintDrawable.getTintedDrawable(getContext(), flightGpsImageView.getDrawable(), R.color.academy_icon_color)
            );


            v.setTag(holder);
        }

        ARAcademyRun flight = getItem(position);
        MyFlightsAdapter.ViewHolder holder = (MyFlightsAdapter.ViewHolder) v.getTag();

        // Replaced on every bind because a recycled row can show a different position; the click
        // reports the position captured at bind time.
        holder.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                    mDeleteListener.onItemDelete(position);
            }
        });

        try {
            Date flightDate = mFlightDateFormat.parse(flight.getDate());
            holder.flightDateTextView.setText(mDateInstanceFormat.format(flightDate));
            holder.flightTimeTextView.setText(mTimeInstanceFormat.format(flightDate));
        } catch (ParseException e) {
            // If the date string does not match the pattern, both the date and the time fields
            // show the unknown-value text instead.
            holder.flightDateTextView.setText(R.string.my_flights_unknown_value);
            holder.flightTimeTextView.setText(R.string.my_flights_unknown_value);
            e.printStackTrace();
        }

        // The duration is in milliseconds; it shows as whole minutes, hours included, and seconds.
        int flightDuration = flight.getTotalRunTime();
        // Example: 3723000 ms gives 3723000 / 60000 = 62 minutes and 3723000 / 1000 = 3723, then
        // 3723 % 60 = 3 seconds, so the row reads "62 m 3 s".
        String durationString = String.format(Locale.getDefault(), "%d m %d s", flightDuration / 60000, flightDuration / 1000 % 60);
        holder.flightDurationTextView.setText(durationString);

        holder.flightCrashesTextView.setText(Integer.toString(flight.getCrash()));

        // The counts are looked up only when external storage can be read; otherwise these two
        // text views are not set in this call.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            int nbOfCapture = mMediaManager.getNumberOfCaptures(flight.getUuid(),flight.getCaptures());

            // A negative count from the media manager means the number is not known, so a question
            // mark is shown in its place.
            if (nbOfCapture < 0) {
                holder.flightCapturesTextView.setText(R.string.question_mark);
            }
            else {
                holder.flightCapturesTextView.setText(Integer.toString(nbOfCapture));
            }

            int nbOfVideos = mMediaManager.getNumberOfVideos(flight.getUuid(), flight.getVideos());

            if (nbOfVideos < 0) {
                holder.flightVideosTextView.setText(R.string.question_mark);
            }
            else {
                holder.flightVideosTextView.setText(Integer.toString(nbOfVideos));
            }
        }

        int imageId;
        ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(flight.getProductId());

        // The three JS variants share one fixed icon; every other product gets its icon from
        // DroneImageSelector.
        switch (product) {
            case ARDISCOVERY_PRODUCT_JS:
            case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
            case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                imageId = R.drawable.sidebar_icn_product_0902;
                break;

            default:
                imageId = DroneImageSelector.getMyFlightsImageId(product);
        }

        // The resource is set first so that getDrawable returns it, and then it is replaced by a
        // white-tinted copy.
        holder.iconPilotingTypeImageView.setImageResource(imageId);
        holder.iconPilotingTypeImageView.setImageDrawable(
                ThemeTintDrawable.getTintedDrawable(getContext(), holder.iconPilotingTypeImageView.getDrawable(), R.color.white)
        );

        // GONE takes the GPS icon out of the layout when the run has no GPS data.
        holder.flightGpsImageView.setVisibility(flight.getGpsAvailable() ? View.VISIBLE : View.GONE);

        // Products on the hide list get INVISIBLE rather than GONE, so the rating bar's space is
        // kept and rows stay aligned.
        if (!shouldHideDisplayRatingBar(product)) {
            holder.flightRatingBar.setVisibility(View.VISIBLE);
            holder.flightRatingBar.setRating(flight.getGrade());
        } else {
            holder.flightRatingBar.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    /**
     * True for the six minidrone products listed; these rows show no grade.
     */
    private boolean shouldHideDisplayRatingBar(@NonNull ARDISCOVERY_PRODUCT_ENUM product) {
        return product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE ||
                product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL ||
                product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK ||
                product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT ||
                product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_DELOS3 ||
                product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_WINGX;
    }

}
