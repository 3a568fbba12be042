/*
 * Moves a view around a circle centred on the pivot view's left-bottom corner while spinning it.
 * Each frame computes the point for the current angle, rotates the view to that angle, and
 * translates by the step from the previous point kept in lastX/lastY.
 */
package com.lorsaria.maxbatteryoptimizer.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MyAnimation extends Animation {

    private View view, pivotView;
    private float deltaX, deltaY;
    private float radius, startX, startY, lastX, lastY;

    public MyAnimation(View view, float radius, View pivotView) {
        this.view = view;
        this.radius = radius;
        this.pivotView = pivotView;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The centre is captured once here, and lastX/lastY start at the centre, so the first
        // frame's step runs from the centre out to the circle.
        startX = pivotView.getLeft();
        startY = pivotView.getBottom();
        lastX = startX;
        lastY = startY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime == 0) {
            t.getMatrix().setTranslate(deltaX, deltaY);
        } else {
            // The -90 offset starts the sweep at the top: t=0.25 gives angle 0, so x=startX+radius
            // and y=startY.
            float angle = ((interpolatedTime * 360) - 90) % 360;
            float arc = (float) Math.toRadians(angle);

            view.setRotation(angle);

            float x = (float) ((startX) + radius * Math.cos(arc));
            float y = (float) ((startY) + radius * Math.sin(arc));

            float changeX = lastX - x;
            float changeY = lastY - y;

            // update last X and Y
            lastX = x;
            lastY = y;

            // update deltaX and deltaY
            deltaX = changeX;
            deltaY = changeY;

            t.getMatrix().setTranslate(changeX, changeY);
        }
    }
}
