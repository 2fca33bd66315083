/*
 * Inflates or wraps the folder picker layout and exposes its six required child views as typed,
 * final fields. Callers either use inflate, which inflates the layout and hands the root to bind,
 * or call bind on a root they already have; bind looks up each view by ID and builds the object
 * only when all of them exist. Once built, the binding always points at the same views.
 */
package com.zalroria.songsdav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.songsdav.R;

public final class ActivityFolderPickerBinding implements ViewBinding {
  /**
   * Kept private and handed out only through getRoot, which returns it as a LinearLayout so
   * callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView folderPickerEmpty;

  @NonNull
  public final ListView folderPickerList;

  @NonNull
  public final TextView folderPickerPath;

  @NonNull
  public final Button folderPickerSelect;

  @NonNull
  public final Toolbar folderPickerToolbar;

  @NonNull
  public final Button folderPickerUp;

  /**
   * Private, so bind is the only way to create an instance, and every field therefore holds a view
   * that was actually found.
   */
  private ActivityFolderPickerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView folderPickerEmpty, @NonNull ListView folderPickerList,
      @NonNull TextView folderPickerPath, @NonNull Button folderPickerSelect,
      @NonNull Toolbar folderPickerToolbar, @NonNull Button folderPickerUp) {
    this.rootView = rootView;
    this.folderPickerEmpty = folderPickerEmpty;
    this.folderPickerList = folderPickerList;
    this.folderPickerPath = folderPickerPath;
    this.folderPickerSelect = folderPickerSelect;
    this.folderPickerToolbar = folderPickerToolbar;
    this.folderPickerUp = folderPickerUp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFolderPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is given the parent but told not to attach, so the root can take layout
   * parameters from the parent while attaching happens here. Passing attachToParent as true with a
   * null parent fails at addView.
   */
  @NonNull
  public static ActivityFolderPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_folder_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFolderPickerBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup so that, after a break out of the labelled block, it still
    // names the view that was not found. Only the first missing view in this order is reported.
    int id;
    missingId: {
      id = R.id.folder_picker_empty;
      TextView folderPickerEmpty = ViewBindings.findChildViewById(rootView, id);
      if (folderPickerEmpty == null) {
        break missingId;
      }

      id = R.id.folder_picker_list;
      ListView folderPickerList = ViewBindings.findChildViewById(rootView, id);
      if (folderPickerList == null) {
        break missingId;
      }

      id = R.id.folder_picker_path;
      TextView folderPickerPath = ViewBindings.findChildViewById(rootView, id);
      if (folderPickerPath == null) {
        break missingId;
      }

      id = R.id.folder_picker_select;
      Button folderPickerSelect = ViewBindings.findChildViewById(rootView, id);
      if (folderPickerSelect == null) {
        break missingId;
      }

      id = R.id.folder_picker_toolbar;
      Toolbar folderPickerToolbar = ViewBindings.findChildViewById(rootView, id);
      if (folderPickerToolbar == null) {
        break missingId;
      }

      id = R.id.folder_picker_up;
      Button folderPickerUp = ViewBindings.findChildViewById(rootView, id);
      if (folderPickerUp == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout; any other root type
      // throws ClassCastException here.
      return new ActivityFolderPickerBinding((LinearLayout) rootView, folderPickerEmpty,
          folderPickerList, folderPickerPath, folderPickerSelect, folderPickerToolbar, folderPickerUp);
    }
    // The numeric ID is turned into its resource name so the exception message names the view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
