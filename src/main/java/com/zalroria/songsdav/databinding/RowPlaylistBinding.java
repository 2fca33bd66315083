/*
 * Binds one playlist row card. inflate creates the row from its layout, and bind resolves the
 * count and title text views and the delete, fix and open buttons beneath the card root. A binding
 * is returned only when all five are found; otherwise bind throws, naming the first missing ID in
 * lookup order. getRoot gives the card, and the row's parts are set through the public final
 * fields.
 */
package com.zalroria.songsdav.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.songsdav.R;

public final class RowPlaylistBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView playlistCount;

  @NonNull
  public final AppCompatImageButton playlistDelete;

  @NonNull
  public final AppCompatImageButton playlistFix;

  @NonNull
  public final AppCompatImageButton playlistOpen;

  @NonNull
  public final TextView playlistTitle;

  private RowPlaylistBinding(@NonNull CardView rootView, @NonNull TextView playlistCount,
      @NonNull AppCompatImageButton playlistDelete, @NonNull AppCompatImageButton playlistFix,
      @NonNull AppCompatImageButton playlistOpen, @NonNull TextView playlistTitle) {
    this.rootView = rootView;
    this.playlistCount = playlistCount;
    this.playlistDelete = playlistDelete;
    this.playlistFix = playlistFix;
    this.playlistOpen = playlistOpen;
    this.playlistTitle = playlistTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so the returned root is the card itself
    // rather than parent. Attaching happens below only when requested, and it needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.row_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPlaylistBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing view can be named in the exception.
    int id;
    missingId: {
      // Lookups run in this fixed order, so when several views are absent the exception names the
      // earliest one, for example playlist_count before playlist_title.
      id = R.id.playlist_count;
      TextView playlistCount = ViewBindings.findChildViewById(rootView, id);
      if (playlistCount == null) {
        break missingId;
      }

      id = R.id.playlist_delete;
      AppCompatImageButton playlistDelete = ViewBindings.findChildViewById(rootView, id);
      if (playlistDelete == null) {
        break missingId;
      }

      id = R.id.playlist_fix;
      AppCompatImageButton playlistFix = ViewBindings.findChildViewById(rootView, id);
      if (playlistFix == null) {
        break missingId;
      }

      id = R.id.playlist_open;
      AppCompatImageButton playlistOpen = ViewBindings.findChildViewById(rootView, id);
      if (playlistOpen == null) {
        break missingId;
      }

      id = R.id.playlist_title;
      TextView playlistTitle = ViewBindings.findChildViewById(rootView, id);
      if (playlistTitle == null) {
        break missingId;
      }

      // The card root is cast here. Each field stays non-null for the binding's lifetime, since it
      // is final and assigned only after its null check passed.
      return new RowPlaylistBinding((CardView) rootView, playlistCount, playlistDelete, playlistFix,
          playlistOpen, playlistTitle);
    }
    // A break lands here with id still set to the failed lookup, for example playlist_fix if count
    // and delete were found. The message becomes the prefix followed by that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
