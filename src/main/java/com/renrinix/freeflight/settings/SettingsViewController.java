/*
 * Connects a list of settings categories, built once by an ISettingsBuilder, to a category
 * ListView, an entry RecyclerView, a title and a reset button. Selecting a category refreshes it
 * from the models and swaps the visible entries. Changes to either model are coalesced into one
 * update() on the main thread. That update refreshes every category and redraws only what changed
 * in the selected one. The caller must call onDestroy to unregister the model listeners and cancel
 * a pending update.
 */
package com.renrinix.freeflight.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.settings.model.SettingsCategory;
import com.renrinix.freeflight.settings.model.SettingsEntry;
import com.renrinix.freeflight.settings.view.QuadcopterSettingsViewHolderFactory;
import com.renrinix.freeflight.view.CustomRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a settings panel: the category list, the entries of the selected category, its title and
 * its reset button. Entry values are read again whenever the device or settings model changes.
 */
public class SettingsViewController<T extends Model, U extends Model, V> {

    @NonNull
    private final T mModel;
    @NonNull
    private final U mSettingsModel;
    @NonNull
    private final List<SettingsCategory<T, U>> mCategories;
    @NonNull
    private final QuadcopterSettingsViewHolderFactory mViewHolderFactory;
    @NonNull
    private final TextView mTitleView;
    @NonNull
    private final TextView mResetView;
    @NonNull
    private final CategoryAdapter mCategoryAdapter;
    @NonNull
    private final EntryAdapter mEntryAdapter = new EntryAdapter();
    @NonNull
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The entries shown by the RecyclerView; this class replaces the list whole on selection or
     * when the visible set changes, and does not modify it in place.
     */
    @NonNull
    private List<SettingsEntry<?, ?, T, U>> mVisibleEntries = new ArrayList<>();
    /**
     * -1 until a category is selected; it stays -1 when the builder returns no categories, which
     * also makes the reset button do nothing.
     */
    private int mSelectedCategory = -1;

    @NonNull
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    @NonNull
    private final Model.Listener mModelListener = new Model.Listener() {
        @Override
        public void onChange() {
            // Models may change on another thread; the views are refreshed on the main one.
            mHandler.removeCallbacks(mUpdateRunnable);
            // Removing before posting keeps at most one update queued, so a burst of changes from
            // both models is handled by a single update().
            mHandler.post(mUpdateRunnable);
        }
    };

    public SettingsViewController(@NonNull Context context, @NonNull T model, @NonNull U settingsModel,
                                  @Nullable V remoteModel, @NonNull ISettingsBuilder<T, U, V> settingsBuilder,
                                  @NonNull QuadcopterSettingsViewHolderFactory viewHolderFactory,
                                  @NonNull TextView titleView, @NonNull TextView resetView,
                                  @NonNull ListView categoryListView, @NonNull CustomRecyclerView entryListView,
                                  @Nullable RelativePositionController relativePositionController) {
        mModel = model;
        mSettingsModel = settingsModel;
        mViewHolderFactory = viewHolderFactory;
        mTitleView = titleView;
        mResetView = resetView;
        // Categories are built once here; the category list itself is not rebuilt later.
        mCategories = settingsBuilder.buildCategories(context, model, settingsModel, remoteModel, relativePositionController);

        mCategoryAdapter = new CategoryAdapter(context);
        categoryListView.setAdapter(mCategoryAdapter);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedCategory(position);
            }
        });
        entryListView.setAdapter(mEntryAdapter);

        mResetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against an empty category list; otherwise the selected category resets
                // and update() runs at once instead of waiting for the models to report the
                // change.
                if (mSelectedCategory >= 0) {
                    mCategories.get(mSelectedCategory).reset(mModel, mSettingsModel);
                    update();
                }
            }
        });

        mModel.addListener(mModelListener);
        mSettingsModel.addListener(mModelListener);
        // Selecting the first category comes last, after the adapters and listeners exist, since
        // it notifies both adapters.
        setSelectedCategory(0);
    }

    /**
     * Selects the category with this id, or the first one when no category has it.
     */
    public void setSelectedCategoryById(int id) {
        // With duplicate ids the first match wins; with no match or no categories, index 0 is
        // tried, and setSelectedCategory ignores it if it is out of range.
        int index = 0;
        for (int i = 0; i < mCategories.size(); i++) {
            if (mCategories.get(i).getId() == id) {
                index = i;
                break;
            }
        }
        setSelectedCategory(index);
    }

    public void setSelectedCategory(int index) {
        // Out-of-range indices, including any index into an empty list, are ignored and leave the
        // current selection.
        if (index < 0 || index >= mCategories.size()) {
            return;
        }
        mSelectedCategory = index;
        final SettingsCategory<T, U> category = mCategories.get(index);
        mTitleView.setText(category.getShortDescription());
        mResetView.setVisibility(category.needShowResetButton() ? View.VISIBLE : View.GONE);
        // The category is refreshed before its visible entries are read, so the list matches the
        // models' current values.
        category.update(mModel, mSettingsModel);
        mVisibleEntries = category.getVisibleSettingEntries();
        // The category adapter is notified too, so the old and new rows swap their selected
        // highlight.
        mCategoryAdapter.notifyDataSetChanged();
        mEntryAdapter.notifyDataSetChanged();
    }

    public int getSelectedCategory() {
        return mSelectedCategory;
    }

    /**
     * Reads every entry again and redraws the rows of the selected category whose value changed.
     */
    public void update() {
        // All categories are refreshed, not just the selected one, so each one's values follow the
        // models even while hidden.
        for (int i = 0; i < mCategories.size(); i++) {
            final SettingsCategory<T, U> category = mCategories.get(i);
            final List<Integer> changed = category.update(mModel, mSettingsModel);
            if (i == mSelectedCategory) {
                final List<SettingsEntry<?, ?, T, U>> visible = category.getVisibleSettingEntries();
                // List equality compares entries in order; a change in which entries are visible
                // forces a full rebind, since item positions no longer line up.
                if (!visible.equals(mVisibleEntries)) {
                    mVisibleEntries = visible;
                    mEntryAdapter.notifyDataSetChanged();
                } else {
                    // Otherwise only the positions reported by category.update are redrawn, passed
                    // straight to notifyItemChanged.
                    for (Integer position : changed) {
                        mEntryAdapter.notifyItemChanged(position);
                    }
                }
            }
        }
    }

    public void onDestroy() {
        // The view click listeners stay in place; only the model listeners and any queued update
        // are dropped.
        mHandler.removeCallbacks(mUpdateRunnable);
        mModel.removeListener(mModelListener);
        mSettingsModel.removeListener(mModelListener);
    }

    private class CategoryAdapter extends BaseAdapter {

        @NonNull
        private final LayoutInflater mInflater;

        CategoryAdapter(@NonNull Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public SettingsCategory<T, U> getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the category ids, the same ones setSelectedCategoryById searches.
            return mCategories.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field, including the selection state, is set again on
            // each call and a reused view shows no stale data.
            final View view = convertView != null ? convertView
                    : mInflater.inflate(R.layout.settings_category_item, parent, false);
            final SettingsCategory<T, U> category = getItem(position);
            ((ImageView) view.findViewById(R.id.image_category_icon)).setImageResource(category.getIconResId());
            ((TextView) view.findViewById(R.id.text_category_title)).setText(category.getShortDescription());
            view.setSelected(position == mSelectedCategory);
            view.setActivated(position == mSelectedCategory);
            return view;
        }
    }

    private class EntryAdapter extends RecyclerView.Adapter<QuadcopterSettingsViewHolderFactory.SettingsEntryViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // The factory picks both the view type for an entry and the holder for that type,
            // keeping the two consistent.
            return mViewHolderFactory.getViewType(mVisibleEntries.get(position));
        }

        @NonNull
        @Override
        public QuadcopterSettingsViewHolderFactory.SettingsEntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return mViewHolderFactory.createViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull QuadcopterSettingsViewHolderFactory.SettingsEntryViewHolder holder, int position) {
            holder.bind(mVisibleEntries.get(position));
        }

        @Override
        public int getItemCount() {
            return mVisibleEntries.size();
        }
    }
}
