/*
 * Runs every inherited test from Podcast36979Test on the second podcast by overriding the hooks
 * that name its list screen, episode screen, playlist manager, feed and title. It adds tests for
 * the track info that the list's long-press menu offers. trackInfo opens that menu on a row and
 * picks its first entry, and shown reads the resulting dialog, returning null for any field the
 * dialog hides. The server-stopping test restarts the shared server in a finally block, as the
 * base class's tests do.
 */
package com.zalnodor.ustadyusufmansur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The second podcast: every job of the first one on its own list and episode screens, and the
 * track info that its list offers.
 */
public class Podcast36980Test extends Podcast36979Test {
    /**
     * Each override names the second podcast's class, feed or title, so setUp, the helpers and
     * every inherited test act on it.
     */
    @Override
    Class<? extends Activity> listScreen() {
        return Podcast36980.class;
    }

    @Override
    Class<? extends Activity> episodeScreen() {
        return Podcast36980_Episode.class;
    }

    @Override
    Class<? extends Service> managerClass() {
        return Podcast36980_PlaylistManager.class;
    }

    @Override
    String feed() {
        return "podcast36980";
    }

    @Override
    String title() {
        return "Second Podcast";
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Podcast36980_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Podcast36980_PlaylistManager.getActionPrefix();
    }

    /** Long-presses the row and picks "Track info", then lets the lookup run. */
    private void trackInfo(int position) {
        View row = rows().findViewHolderForAdapterPosition(position).itemView;
        assertTrue(row.performLongClick());
        idle(0);
        android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // "Track info" must be the menu's first entry, since the click below picks index 0.
        assertEquals("Track info", String.valueOf(menu.getListView().getAdapter().getItem(0)));
        org.robolectric.Shadows.shadowOf(menu).clickOnItem(0);
        idle(0);
    }

    private String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so an absent metadata value can be told apart from an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheEpisodeAndWhatItsFileNames() {
        // Metadata is keyed by episode two's URL, the one behind row 0.
        ShadowMediaMetadataRetriever.addMetadata(episodeUrl(2), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Second host");
        ShadowMediaMetadataRetriever.addMetadata(episodeUrl(2), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        openList();
        trackInfo(0);
        // The long-press menu is a platform AlertDialog, so waiting for a showing support
        // AlertDialog waits for the info dialog itself.
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Episode two", shown(info, R.id.title_text));
        assertEquals("Second host", shown(info, R.id.artist_text));
        assertEquals("2024", shown(info, R.id.year_text));
        // No album was given, so the album field stays hidden.
        assertEquals(null, shown(info, R.id.album_text));
        assertEquals("The second episode of the second podcast.", shown(info, R.id.description_text));
    }

    @Test
    public void aTrackInfoLookupThatFailsSaysSo() throws Exception {
        openList();
        // The list is already loaded, so only the lookup fails; the finally block starts a new
        // server for later tests.
        server.stop();
        try {
            trackInfo(1);
            until(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server = startServer();
        }
    }
}
