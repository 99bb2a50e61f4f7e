// Written by hand in place of the view binding that the Android build would generate for
// res/layout/activity_main.xml.
package com.ixrino.taskreminder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrino.taskreminder.R;

public final class ActivityMainBinding {
  private final RelativeLayout rootView;
  public final View add;
  public final RelativeLayout frame;
  public final FrameLayout more;
  public final BottomNavigationView bottomNavigation;

  /**
   * Each view is looked up once, here, by searching the inflated tree. An id the layout lacks
   * leaves its field null instead of failing.
   */
  private ActivityMainBinding(RelativeLayout rootView) {
    this.rootView = rootView;
    add = rootView.findViewById(R.id.add);
    frame = rootView.findViewById(R.id.frame);
    more = rootView.findViewById(R.id.more);
    bottomNavigation = rootView.findViewById(R.id.bottomNavigation);
  }

  public RelativeLayout getRoot() { return rootView; }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // The layout is inflated with no parent and without attaching. The cast needs the layout's
    // root to be a RelativeLayout; any other root throws ClassCastException here.
    return new ActivityMainBinding((RelativeLayout) inflater.inflate(R.layout.activity_main, null, false));
  }
}
