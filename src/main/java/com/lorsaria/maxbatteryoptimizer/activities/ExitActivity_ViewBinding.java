/*
 * Connects ExitActivity's annotated view fields and click handler to the inflated layout. The
 * constructor looks up each required view by id and stores it in the target's field. It also gives
 * each of the seven clickable views a listener that forwards to the target's onViewClicked. Those
 * seven views are kept in private fields so unbind can later detach their listeners. unbind must
 * run at most once, and it clears every field it set; ExitActivity.adLoad relies on rlAdLayout
 * becoming null after that.
 */
package com.lorsaria.maxbatteryoptimizer.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsaria.maxbatteryoptimizer.R;

/**
 * After unbind this holds null, which is how a second unbind call is detected.
 */
public class ExitActivity_ViewBinding implements Unbinder {
    private ExitActivity target;

    /**
     * These references exist only so unbind can remove the click listeners it attached; the
     * target's own fields are nulled separately.
     */
    private View btnYesView;
    private View btnNoView;
    private View rlPolicyView;
    private View llAds1View;
    private View llAds2View;
    private View llAds3View;
    private View llAds4View;

    @UiThread
    public ExitActivity_ViewBinding(ExitActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws IllegalStateException, using this description in its message, if
        // the layout lacks the id; castView throws if the view is not of the expected class.
        view = Utils.findRequiredView(source, R.id.btnYes, "field 'btnYes' and method 'onViewClicked'");
        target.btnYes = Utils.castView(view, R.id.btnYes, "field 'btnYes'", AppCompatButton.class);
        btnYesView = view;
        // DebouncingOnClickListener drops rapid repeat clicks, so a double tap on Yes or No
        // reaches onViewClicked only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnNo, "field 'btnNo' and method 'onViewClicked'");
        target.btnNo = Utils.castView(view, R.id.btnNo, "field 'btnNo'", AppCompatButton.class);
        btnNoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // Views without a click handler are looked up and cast in one step, and no reference is
        // kept for unbind.
        target.rlContent = Utils.findRequiredViewAsType(source, R.id.rlContent, "field 'rlContent'", RelativeLayout.class);
        target.rlExitActivityRoot = Utils.findRequiredViewAsType(source, R.id.rlExitActivityRoot, "field 'rlExitActivityRoot'", RelativeLayout.class);
        // The field is spelled rlpolicy while the id is rlPolicy; the description strings name the
        // field as declared in ExitActivity.
        view = Utils.findRequiredView(source, R.id.rlPolicy, "field 'rlpolicy' and method 'onViewClicked'");
        target.rlpolicy = Utils.castView(view, R.id.rlPolicy, "field 'rlpolicy'", RelativeLayout.class);
        rlPolicyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.ivAds1 = Utils.findRequiredViewAsType(source, R.id.ivAds1, "field 'ivAds1'", ImageView.class);
        target.tvAds1 = Utils.findRequiredViewAsType(source, R.id.tvAds1, "field 'tvAds1'", TextView.class);
        view = Utils.findRequiredView(source, R.id.llAds1, "field 'llAds1' and method 'onViewClicked'");
        target.llAds1 = Utils.castView(view, R.id.llAds1, "field 'llAds1'", LinearLayout.class);
        llAds1View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.ivAds2 = Utils.findRequiredViewAsType(source, R.id.ivAds2, "field 'ivAds2'", ImageView.class);
        target.tvAds2 = Utils.findRequiredViewAsType(source, R.id.tvAds2, "field 'tvAds2'", TextView.class);
        view = Utils.findRequiredView(source, R.id.llAds2, "field 'llAds2' and method 'onViewClicked'");
        target.llAds2 = Utils.castView(view, R.id.llAds2, "field 'llAds2'", LinearLayout.class);
        llAds2View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.llHorizontal1 = Utils.findRequiredViewAsType(source, R.id.llHorizontal1, "field 'llHorizontal1'", LinearLayout.class);
        target.ivAds3 = Utils.findRequiredViewAsType(source, R.id.ivAds3, "field 'ivAds3'", ImageView.class);
        target.tvAds3 = Utils.findRequiredViewAsType(source, R.id.tvAds3, "field 'tvAds3'", TextView.class);
        view = Utils.findRequiredView(source, R.id.llAds3, "field 'llAds3' and method 'onViewClicked'");
        target.llAds3 = Utils.castView(view, R.id.llAds3, "field 'llAds3'", LinearLayout.class);
        llAds3View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.ivAds4 = Utils.findRequiredViewAsType(source, R.id.ivAds4, "field 'ivAds4'", ImageView.class);
        target.tvAds4 = Utils.findRequiredViewAsType(source, R.id.tvAds4, "field 'tvAds4'", TextView.class);
        view = Utils.findRequiredView(source, R.id.llAds4, "field 'llAds4' and method 'onViewClicked'");
        target.llAds4 = Utils.castView(view, R.id.llAds4, "field 'llAds4'", LinearLayout.class);
        llAds4View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.llHorizontal2 = Utils.findRequiredViewAsType(source, R.id.llHorizontal2, "field 'llHorizontal2'", LinearLayout.class);
        // rlAdLayout is assigned last, and ExitActivity.adLoad treats a non-null value as a sign
        // that the views are bound.
        target.rlAdLayout = Utils.findRequiredViewAsType(source, R.id.rlAdLayout, "field 'rlAdLayout'", RelativeLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        ExitActivity target = this.target;
        // A second call fails fast instead of running setOnClickListener on the already-nulled
        // view references below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnYes = null;
        target.btnNo = null;
        target.rlContent = null;
        target.rlExitActivityRoot = null;
        target.rlpolicy = null;
        target.ivAds1 = null;
        target.tvAds1 = null;
        target.llAds1 = null;
        target.ivAds2 = null;
        target.tvAds2 = null;
        target.llAds2 = null;
        target.llHorizontal1 = null;
        target.ivAds3 = null;
        target.tvAds3 = null;
        target.llAds3 = null;
        target.ivAds4 = null;
        target.tvAds4 = null;
        target.llAds4 = null;
        target.llHorizontal2 = null;
        target.rlAdLayout = null;

        // Removing the listeners drops each view's reference to the anonymous listener, which
        // holds this binding and, through it, the activity.
        btnYesView.setOnClickListener(null);
        btnYesView = null;
        btnNoView.setOnClickListener(null);
        btnNoView = null;
        rlPolicyView.setOnClickListener(null);
        rlPolicyView = null;
        llAds1View.setOnClickListener(null);
        llAds1View = null;
        llAds2View.setOnClickListener(null);
        llAds2View = null;
        llAds3View.setOnClickListener(null);
        llAds3View = null;
        llAds4View.setOnClickListener(null);
        llAds4View = null;
    }
}
