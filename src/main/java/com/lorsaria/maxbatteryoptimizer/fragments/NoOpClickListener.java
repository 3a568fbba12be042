/*
 * Click listener that does nothing when a view is clicked.
 */
package com.lorsaria.maxbatteryoptimizer.fragments;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
  @Override
  public void onClick(View view) {

  }
}
