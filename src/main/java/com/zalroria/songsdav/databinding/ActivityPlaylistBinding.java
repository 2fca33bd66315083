/*
 * Binds the playlist screen's layout: a status TextView, a Toolbar and a RecyclerView for songs,
 * all held in a LinearLayout root. inflate builds the layout and passes the root to bind, which
 * returns a binding only when all three views are present and otherwise throws.
 */
package com.zalroria.songsdav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.songsdav.R;

public final class ActivityPlaylistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView playlistStatus;

  @NonNull
  public final Toolbar playlistToolbar;

  @NonNull
  public final RecyclerView songList;

  /**
   * Only bind calls this constructor, after all three lookups have succeeded, so no field is ever
   * null.
   */
  private ActivityPlaylistBinding(@NonNull LinearLayout rootView,
      @NonNull TextView playlistStatus, @NonNull Toolbar playlistToolbar,
      @NonNull RecyclerView songList) {
    this.rootView = rootView;
    this.playlistStatus = playlistStatus;
    this.playlistToolbar = playlistToolbar;
    this.songList = songList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, and the root is added to the parent here instead.
   * attachToParent true with a null parent fails at addView.
   */
  @NonNull
  public static ActivityPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaylistBinding bind(@NonNull View rootView) {
    // Assigned before each lookup so that leaving the labelled block leaves id on the view that
    // was missing, which the error then names.
    int id;
    missingId: {
      id = R.id.playlist_status;
      TextView playlistStatus = ViewBindings.findChildViewById(rootView, id);
      if (playlistStatus == null) {
        break missingId;
      }

      id = R.id.playlist_toolbar;
      Toolbar playlistToolbar = ViewBindings.findChildViewById(rootView, id);
      if (playlistToolbar == null) {
        break missingId;
      }

      id = R.id.song_list;
      RecyclerView songList = ViewBindings.findChildViewById(rootView, id);
      if (songList == null) {
        break missingId;
      }

      // The cast expects a LinearLayout root; any other root type throws ClassCastException.
      return new ActivityPlaylistBinding((LinearLayout) rootView, playlistStatus, playlistToolbar,
          songList);
    }
    // Converts the failed ID into its resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
