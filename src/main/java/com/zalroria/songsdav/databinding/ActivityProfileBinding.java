/*
 * Exposes the profile screen's six required views: three TextViews for device, email and status,
 * logout and password buttons, and a Toolbar. inflate creates the layout and passes the root to
 * bind. bind looks up each view by ID in a fixed order and either returns a complete, unchangeable
 * binding or throws at the first view it cannot find.
 */
package com.zalroria.songsdav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.songsdav.R;

public final class ActivityProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView profileDevice;

  @NonNull
  public final TextView profileEmail;

  @NonNull
  public final Button profileLogout;

  @NonNull
  public final Button profilePassword;

  @NonNull
  public final TextView profileStatus;

  @NonNull
  public final Toolbar profileToolbar;

  /**
   * Private, so bind is the only caller, and it runs only after every view has been found.
   */
  private ActivityProfileBinding(@NonNull LinearLayout rootView, @NonNull TextView profileDevice,
      @NonNull TextView profileEmail, @NonNull Button profileLogout,
      @NonNull Button profilePassword, @NonNull TextView profileStatus,
      @NonNull Toolbar profileToolbar) {
    this.rootView = rootView;
    this.profileDevice = profileDevice;
    this.profileEmail = profileEmail;
    this.profileLogout = profileLogout;
    this.profilePassword = profilePassword;
    this.profileStatus = profileStatus;
    this.profileToolbar = profileToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root's layout parameters are not resolved against one and nothing is
   * attached.
   */
  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only for layout parameters; attaching is done below by
   * addView, which requires a non-null parent when attachToParent is true.
   */
  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, when one returns null and control breaks out, id still
    // identifies the view that was missing. For example, if profile_logout is absent, the error
    // names it, and profile_password and later views are never checked.
    int id;
    missingId: {
      id = R.id.profile_device;
      TextView profileDevice = ViewBindings.findChildViewById(rootView, id);
      if (profileDevice == null) {
        break missingId;
      }

      id = R.id.profile_email;
      TextView profileEmail = ViewBindings.findChildViewById(rootView, id);
      if (profileEmail == null) {
        break missingId;
      }

      id = R.id.profile_logout;
      Button profileLogout = ViewBindings.findChildViewById(rootView, id);
      if (profileLogout == null) {
        break missingId;
      }

      id = R.id.profile_password;
      Button profilePassword = ViewBindings.findChildViewById(rootView, id);
      if (profilePassword == null) {
        break missingId;
      }

      id = R.id.profile_status;
      TextView profileStatus = ViewBindings.findChildViewById(rootView, id);
      if (profileStatus == null) {
        break missingId;
      }

      id = R.id.profile_toolbar;
      Toolbar profileToolbar = ViewBindings.findChildViewById(rootView, id);
      if (profileToolbar == null) {
        break missingId;
      }

      // Throws ClassCastException if the root element is not a LinearLayout.
      return new ActivityProfileBinding((LinearLayout) rootView, profileDevice, profileEmail,
          profileLogout, profilePassword, profileStatus, profileToolbar);
    }
    // Turns the numeric ID into its resource name so the exception message shows which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
