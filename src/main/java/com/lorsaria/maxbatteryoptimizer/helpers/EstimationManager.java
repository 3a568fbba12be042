package com.lorsaria.maxbatteryoptimizer.helpers;

import android.content.Context;

/**
 * @description This is the manager class for the EstimationAlgorithm
 * The real work is done via the Estimation Algorithm class
 */
public class EstimationManager {

  final String tag = EstimationManager.class.getSimpleName();

  // This is the interface function to be used for estimation
  public ResultClass estimateRemainingTime(Context context) {

    // Delegates to the static algorithm, so all manager instances share one battery state.
    return EstimationAlgorithm.estimateRemainingTime(context);

  }

}
