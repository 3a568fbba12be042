/*
 * Base for fragments that inflate a layout chosen by the subclass and bind its views with
 * ButterKnife. onAttach keeps the host as a FragmentController when it implements that interface.
 * onCreateView inflates getLayoutId() and stores the Unbinder, which onDestroyView later uses to
 * release the bindings.
 */
package com.lorsaria.maxbatteryoptimizer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lorsaria.maxbatteryoptimizer.interfaces.FragmentController;

public abstract class BaseFragment extends Fragment {

  private FragmentController fragmentController;

  Unbinder unbinder;

  /**
   * Returning null falls back to the default Fragment view and skips binding; otherwise the id is
   * inflated into the container without attaching it.
   */
  public abstract Integer getLayoutId();


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof FragmentController) {
      // Stays null when the host does not implement FragmentController.
      fragmentController = (FragmentController) context;
    }

  }

  @Nullable
  @Override
  public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    View view = null;
    // With no inflater the method returns null, so no view is created and nothing is bound.
    if (inflater != null) {
      if (getLayoutId() == null) {
        view = super.onCreateView(inflater, container, savedInstanceState);
      } else {

        view = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, view);
      }
    }
    return view;
  }

  @Override
  public void onViewCreated(@Nullable View view, Bundle savedInstanceState) {
    if (view != null) {
      super.onViewCreated(view, savedInstanceState);
    }

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Nothing is bound when no layout was inflated
    if (unbinder != null) {
      unbinder.unbind();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }


}
