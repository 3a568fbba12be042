/*
 * Extends RecyclerView with a layout manager chosen by XML attributes and an optional empty-state
 * view that replaces the list when the adapter has no items. An observer on the current adapter
 * calls updateEmptyState on full changes, inserts and removals. That method toggles the list, the
 * empty view and an auxiliary view, then fills the empty view from content stored by
 * setEmptyContent. setEmptyView and setAdapter each trigger an update, so they work in either
 * order.
 */
package com.lorsaria.maxbatteryoptimizer.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsaria.maxbatteryoptimizer.R;

public class CustomRecyclerView extends RecyclerView {

    /**
     * Only count-changing callbacks are overridden; item moves and in-place range changes leave
     * the empty state as it is.
     */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };
    /**
     * Caller-supplied layout holding the empty-state widgets; while null, all empty-state handling
     * is skipped.
     */
    private View emptyView;
    /**
     * Shown when the list has items and hidden when it is empty, the inverse of emptyView; may be
     * null.
     */
    private View emptyAuxView;
    private String emptyDescription;
    private String emptyButtonText;
    //button on click listener
    OnClickListener emptyClickListener;
    /**
     * Assigned from the empty view on each render, so it is null until the first render.
     */
    Button emptyButton;
    private String emptyTitle;
    private int emptyImageResId;
    private Context context;

    public CustomRecyclerView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
        applyAttributes(context, attrs);

    }

    public CustomRecyclerView(Context context) {
        super(context);
        this.context = context;
    }

    private void applyAttributes(Context context, AttributeSet attrs) {

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomRecyclerView);
        // Span count defaults to 3.
        int orientation = typedArray.getInt(R.styleable.CustomRecyclerView_orientation, 0);
        int type = typedArray.getInt(R.styleable.CustomRecyclerView_type, 0);
        int spanCount = typedArray.getInt(R.styleable.CustomRecyclerView_spanCount, 3);

        // Skipped in the layout editor, where no layout manager is installed.
        if (!isInEditMode()) {
            int layoutOrientation = 1;
            switch (orientation) {
                case 0:
                    // vertical
                    layoutOrientation = LinearLayoutManager.VERTICAL;
                    break;

                case 1:
                    // horizontal
                    layoutOrientation = LinearLayoutManager.HORIZONTAL;
                    break;

                default:
                    layoutOrientation = LinearLayoutManager.VERTICAL;
                    break;
            }

            LayoutManager layoutManager;
            // Type 0 is a linear list, 1 a grid and 2 a staggered grid using spanCount; e.g. type
            // 1 with orientation 1 and no span attribute gives a horizontal 3-span grid. Unknown
            // values fall back to linear.
            switch (type) {

                case 0:
                    layoutManager = new LinearLayoutManager(context, layoutOrientation, false);
                    break;

                case 1:
                    layoutManager = new GridLayoutManager(context, spanCount, layoutOrientation, false);
                    break;

                case 2:
                    layoutManager = new StaggeredGridLayoutManager(spanCount, layoutOrientation);
                    break;

                default:
                    layoutManager = new LinearLayoutManager(context, layoutOrientation, false);
                    break;
            }

            setLayoutManager(layoutManager);
        }
        typedArray.recycle();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Detaching the observer from the old adapter keeps that adapter's later changes from
        // toggling this view's empty state.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }

        // Runs even when adapter is null, but updateEmptyState then does nothing.
        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }

    void updateEmptyState() {

        // Both an empty view and an adapter are required; otherwise visibility is left unchanged.
        if (emptyView != null && getAdapter() != null) {
            // For example, an adapter reporting 0 items shows emptyView and hides both this list
            // and emptyAuxView; 5 items does the reverse.
            boolean showEmptyView = getAdapter().getItemCount() == 0;

            emptyView.setVisibility(showEmptyView ? VISIBLE : GONE);

            if (emptyAuxView != null) {
                emptyAuxView.setVisibility(showEmptyView ? GONE : VISIBLE);
            }

            setVisibility(showEmptyView ? GONE : VISIBLE);

            // Content is re-rendered on every update, whether or not the list is empty.
            renderEmptyViews();
        }
    }

    public void setEmptyContent(String loadText, String loadErrorText,
                                String retryActionText, int emptyRes, OnClickListener onRetryClick) {
        this.emptyTitle = loadText;
        this.emptyDescription = loadErrorText;
        this.emptyButtonText = retryActionText;
        this.emptyImageResId = emptyRes;
        this.emptyClickListener = onRetryClick;
        // While the empty view is hidden the new content is only stored; the next updateEmptyState
        // renders it.
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            renderEmptyViews();
        }
    }

    public void setEmptyData(String title) {
        // Empty strings hide the description and button, and resource id 0 hides the image,
        // leaving only the title.
        setEmptyContent(title, "", "", 0, null);

    }

    private void renderEmptyViews() {

        // The empty view's layout must contain views with these four ids.
        TextView tvEmptyTitle = emptyView.findViewById(R.id.tvEmptyTitle);
        TextView tvEmptyDescription = emptyView.findViewById(R.id.tvEmptyDescription);
        ImageView ivEmptyImage = emptyView.findViewById(R.id.ivEmptyImage);
        emptyButton = emptyView.findViewById(R.id.btnEmpty);
        Animation textTitleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in);
        Animation textDescriptionAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in);
        Animation emptyImageViewAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in);
        Animation emptyButtonAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in);

        // TextUtils.isEmpty treats null and an empty string alike, so either one hides the
        // matching text widget or button.
        tvEmptyDescription.setVisibility(TextUtils.isEmpty(emptyDescription) ? GONE : VISIBLE);
        tvEmptyTitle.setVisibility(TextUtils.isEmpty(emptyTitle) ? GONE : VISIBLE);
        emptyButton.setVisibility(TextUtils.isEmpty(emptyButtonText) ? GONE : VISIBLE);
        ivEmptyImage.setVisibility(emptyImageResId > 0 ? VISIBLE : GONE);

        // Any exception while starting animations or setting the image is printed, and rendering
        // continues with the texts below.
        try {
            tvEmptyTitle.startAnimation(textTitleAnimation);
            tvEmptyDescription.startAnimation(textDescriptionAnimation);
            emptyButton.startAnimation(emptyButtonAnimation);
            if (ivEmptyImage.getVisibility() == VISIBLE) {
                ivEmptyImage.setImageResource(emptyImageResId);
                ivEmptyImage.startAnimation(emptyImageViewAnimation);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        tvEmptyTitle.setText(emptyTitle);
        tvEmptyDescription.setText(emptyDescription);
        emptyButton.setText(emptyButtonText);
        if (ivEmptyImage.getVisibility() == VISIBLE) {
            ivEmptyImage.setImageResource(emptyImageResId);
            ivEmptyImage.startAnimation(emptyImageViewAnimation);
        }
        // The wrapper reads emptyClickListener at click time, so a listener replaced by
        // setEmptyContent applies without re-rendering, and a null one makes the click do nothing.
        emptyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emptyClickListener != null) {
                    emptyClickListener.onClick(v);
                }
            }
        });
    }
}
