/*
 * Binds one song row card. inflate builds it from its layout, and bind looks up the actions
 * container, artist and title under the card root, returning a binding only when all three exist.
 * A missing view ends bind with a NullPointerException naming it, so no field is null on a
 * returned binding.
 */
package com.zalroria.songsdav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.songsdav.R;

public final class RowSongBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout songActions;

  @NonNull
  public final TextView songArtist;

  @NonNull
  public final TextView songTitle;

  private RowSongBinding(@NonNull CardView rootView, @NonNull LinearLayout songActions,
      @NonNull TextView songArtist, @NonNull TextView songTitle) {
    this.rootView = rootView;
    this.songActions = songActions;
    this.songArtist = songArtist;
    this.songTitle = songTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSongBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent, so the root gets no layout params from a
    // container until it is added to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_song, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSongBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing view can be named in the exception.
    int id;
    missingId: {
      // song_actions is checked first, so a row missing both it and song_title reports
      // song_actions.
      id = R.id.song_actions;
      LinearLayout songActions = ViewBindings.findChildViewById(rootView, id);
      if (songActions == null) {
        break missingId;
      }

      id = R.id.song_artist;
      TextView songArtist = ViewBindings.findChildViewById(rootView, id);
      if (songArtist == null) {
        break missingId;
      }

      id = R.id.song_title;
      TextView songTitle = ViewBindings.findChildViewById(rootView, id);
      if (songTitle == null) {
        break missingId;
      }

      // Only reached after all three checks pass, and the root must be a CardView or the cast
      // fails.
      return new RowSongBinding((CardView) rootView, songActions, songArtist, songTitle);
    }
    // id holds the failed lookup's ID, for example song_artist if only the actions container was
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
