/*
 * Shows the academy's flight runs in a list backed by MyFlightsAdapter and keeps that list in step
 * with AcademyManager. While resumed, the activity listens to the academy, and each change
 * reported calls refresh(), which asks for the flights and lets FlightsListener replace the
 * adapter's contents. Resuming also clears the unread flight count and asks for a run list sync.
 * Tapping a row opens a dialog that saves a grade and visibility or sends the run by e-mail, and
 * the adapter's delete callback asks for confirmation first. Results come back through static
 * listener classes that act only while the activity can still be reached.
 */
package com.renrinix.freeflight.academy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.AcademyManager;

import java.util.List;

/**
 * Lists the pilot's flights, newest first. A flight can be deleted, graded (with its visibility)
 * and sent by e-mail.
 */
public class MyFlightsActivity extends AppCompatActivity {

    /**
     * Shared manager from CoreManager; every read, change and e-mail request of this screen goes
     * through it.
     */
    private AcademyManager mAcademyManager;
    private MyFlightsAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_flights);
        mAcademyManager = CoreManager.getInstance().getAcademyManager();

        // The adapter reports only a position, so the run is looked up in the adapter at that
        // moment, before the confirmation dialog holds on to it.
        mAdapter = new MyFlightsAdapter(this, new MyFlightsAdapter.OnDeleteListener() {
            @Override
            public void onItemDelete(int position) {
                confirmDelete(mAdapter.getItem(position));
            }
        });
        final ListView list = (ListView) findViewById(R.id.list_flights);
        list.setAdapter(mAdapter);
        // When the adapter has no runs, the list shows the empty text instead.
        list.setEmptyView(findViewById(R.id.text_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFlightDialog(mAdapter.getItem(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered before the sync is asked, so changes reported from then on
        // call refresh(); onPause removes it again.
        mAcademyManager.registerListener(mAcademyListener);
        mAcademyManager.resetUnreadFlightCount();
        mAcademyManager.syncRunList();
    }

    @Override
    protected void onPause() {
        mAcademyManager.unregisterListener(mAcademyListener);
        super.onPause();
    }

    private void confirmDelete(@NonNull final ARAcademyRun run) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.my_flights_delete_question)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The run is removed from the academy by its UUID and from the adapter at
                        // once, so the row goes away without waiting for a refresh.
                        mAcademyManager.removeRun(run.getUuid());
                        mAdapter.remove(run);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showFlightDialog(@NonNull final ARAcademyRun run) {
        final View content = getLayoutInflater().inflate(R.layout.dialog_flight_grade, null);
        final RatingBar ratingBar = (RatingBar) content.findViewById(R.id.ratingbar_grade);
        final CheckBox visibleBox = (CheckBox) content.findViewById(R.id.checkbox_visible);
        // The dialog opens on the run's current grade and visibility, so pressing OK without
        // changes sends the same values back.
        ratingBar.setRating(run.getGrade());
        visibleBox.setChecked(run.getVisible());
        new AlertDialog.Builder(this)
                .setTitle(R.string.my_flights_grade_title)
                .setView(content)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both go to the front of the run thread's queue, so the grade posted last is
                        // applied before the list is read.
                        refresh();
                        // The rating is truncated to an int: a rating bar showing 3.5 sends 3.
                        mAcademyManager.updateRunGrade(run.getUuid(), (int) ratingBar.getRating(), visibleBox.isChecked());
                    }
                })
                .setNeutralButton(R.string.my_flights_send_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAcademyManager.sendRunByEmail(run, new EmailListener(MyFlightsActivity.this));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void refresh() {
        // FlightsListener fills the adapter when the result arrives.
        mAcademyManager.requestFlights(new FlightsListener(this));
    }

    private final AcademyManager.Listener mAcademyListener = new AcademyManager.Listener() {
        @Override
        public void onChange() {
            refresh();
        }
    };

    private static class FlightsListener extends AcademyManager.AcademyRequestListener<MyFlightsActivity, List<ARAcademyRun>> {

        FlightsListener(@NonNull MyFlightsActivity activity) {
            super(activity);
        }

        @Override
        public void onSuccess(@Nullable List<ARAcademyRun> result) {
            final MyFlightsActivity activity = mWeakReference.get();
            if (activity != null && result != null) {
                activity.mAdapter.clear();
                activity.mAdapter.addAll(result);
            }
        }

        @Override
        public void onError(@NonNull ARACADEMY_ERROR_ENUM error, @Nullable Object extra) {
        }
    }

    private static class EmailListener extends AcademyManager.AcademyRequestListener<MyFlightsActivity, Object> {

        EmailListener(@NonNull MyFlightsActivity activity) {
            super(activity);
        }

        @Override
        public void onSuccess(@Nullable Object result) {
            final MyFlightsActivity activity = mWeakReference.get();
            if (activity != null) {
                Toast.makeText(activity, R.string.my_flights_email_sent, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(@NonNull ARACADEMY_ERROR_ENUM error, @Nullable Object extra) {
            final MyFlightsActivity activity = mWeakReference.get();
            if (activity != null) {
                Toast.makeText(activity, R.string.my_flights_email_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
