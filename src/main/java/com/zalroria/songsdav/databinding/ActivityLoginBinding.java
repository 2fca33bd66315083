/*
 * Exposes the login screen's seven views as typed fields: three EditText inputs, two buttons, a
 * status TextView and a Toolbar. inflate creates the layout and passes its root to bind. bind
 * checks each required ID in turn and either returns a complete binding or throws, so a caller
 * never receives a binding with a null view.
 */
package com.zalroria.songsdav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.songsdav.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button loginContinue;

  @NonNull
  public final EditText loginEmail;

  @NonNull
  public final EditText loginPassword;

  @NonNull
  public final EditText loginPin;

  @NonNull
  public final Button loginResend;

  @NonNull
  public final TextView loginStatus;

  @NonNull
  public final Toolbar loginToolbar;

  /**
   * Reached only from bind, after every lookup has succeeded, so each assigned view is known to be
   * non-null.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull Button loginContinue,
      @NonNull EditText loginEmail, @NonNull EditText loginPassword, @NonNull EditText loginPin,
      @NonNull Button loginResend, @NonNull TextView loginStatus, @NonNull Toolbar loginToolbar) {
    this.rootView = rootView;
    this.loginContinue = loginContinue;
    this.loginEmail = loginEmail;
    this.loginPassword = loginPassword;
    this.loginPin = loginPin;
    this.loginResend = loginResend;
    this.loginStatus = loginStatus;
    this.loginToolbar = loginToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater cannot apply the root element's layout parameters from a parent,
   * and nothing is attached.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here even when attaching is wanted, because attaching is done below with
    // addView. A null parent combined with attachToParent true throws at that call.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // id always holds the ID currently being looked up, so when a lookup returns null and the
    // block is left, id identifies that view. For example, if login_pin is missing, the error
    // names login_pin even if later views are also absent.
    int id;
    missingId: {
      id = R.id.login_continue;
      Button loginContinue = ViewBindings.findChildViewById(rootView, id);
      if (loginContinue == null) {
        break missingId;
      }

      id = R.id.login_email;
      EditText loginEmail = ViewBindings.findChildViewById(rootView, id);
      if (loginEmail == null) {
        break missingId;
      }

      id = R.id.login_password;
      EditText loginPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginPassword == null) {
        break missingId;
      }

      id = R.id.login_pin;
      EditText loginPin = ViewBindings.findChildViewById(rootView, id);
      if (loginPin == null) {
        break missingId;
      }

      id = R.id.login_resend;
      Button loginResend = ViewBindings.findChildViewById(rootView, id);
      if (loginResend == null) {
        break missingId;
      }

      id = R.id.login_status;
      TextView loginStatus = ViewBindings.findChildViewById(rootView, id);
      if (loginStatus == null) {
        break missingId;
      }

      id = R.id.login_toolbar;
      Toolbar loginToolbar = ViewBindings.findChildViewById(rootView, id);
      if (loginToolbar == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all lookups have
      // passed.
      return new ActivityLoginBinding((LinearLayout) rootView, loginContinue, loginEmail,
          loginPassword, loginPin, loginResend, loginStatus, loginToolbar);
    }
    // getResourceName turns the ID number into a readable resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
