/*
 * Creates the play-control widget through Robolectric's widget manager and clicks its buttons,
 * checking the PlaybackRig's state and current song, the stored shuffle flag and the favourite
 * playlist rows. Each click goes through click(), which idles and then has the rig deliver the
 * service starts the click queued, so the service has acted before the asserts. The PartialUpdates
 * shadow applies partial updates onto the live widget view, and the second test makes every full
 * update replace that view, so buttons must keep working on each new copy.
 */
package com.lorberen.musicplayer.activity;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lorberen.musicplayer.PlaybackRig;
import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.SessionLink;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.util.PlayTypeUtil;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionLink.class, WidgetPlayControl41Test.PartialUpdates.class})
public class WidgetPlayControl41Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetShowsTheSongAndItsButtonsWork() {
        PlaybackRig rig = new PlaybackRig();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetPlayControl41.class, R.layout.widget_play_control_41);
        View widget = widgets.getViewFor(id);
        // The title line joins title, artist and album with " | ".
        assertEquals("A | Artist A | Album", ((TextView) widget.findViewById(R.id.txTitleWidget41)).getText().toString());

        click(rig, widget, R.id.imgPlayPauseWidget41);
        assertEquals(STATE_PLAYING, rig.state());
        click(rig, widget, R.id.imgPlayNextWidget41);
        // Read from a fresh getViewFor, since an update can replace the view the first lookup
        // returned.
        assertEquals("B | Artist B | Album", ((TextView) widgets.getViewFor(id).findViewById(R.id.txTitleWidget41)).getText().toString());
        click(rig, widget, R.id.imgPlayPreviousWidget41);
        // Previous returns to A; this is checked on the rig rather than on the widget.
        assertEquals("A", rig.current());

        click(rig, widget, R.id.imgShuffleWidget41);
        assertTrue(new PlayTypeUtil(app).getShuffle());
        String favourites = "SELECT song_title FROM playlist_songs_table WHERE playlist_name = ?";
        click(rig, widget, R.id.imgFavouriteWidget41);
        assertEquals("A", PlaybackRig.rows(favourites, app.getString(R.string.favourite)));
        click(rig, widget, R.id.imgFavouriteWidget41);
        assertEquals("", PlaybackRig.rows(favourites, app.getString(R.string.favourite)));
    }

    // Clicks, idles the looper, then delivers the started-service intents to the rig's service, so
    // the service acts on the click before the caller asserts.
    private static void click(PlaybackRig rig, View widget, int id) {
        widget.findViewById(id).performClick();
        TestHost.idle();
        rig.deliverStartedServices();
    }

    @Test
    public void buttonsKeepWorkingAfterTheWidgetIsRedrawn() throws InterruptedException {
        PlaybackRig rig = new PlaybackRig();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A launcher replaces the whole widget on a full update.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(WidgetPlayControl41.class, R.layout.widget_play_control_41);
        // The album art arrives from Picasso's threads.
        Map<?, ?> pendingArt = ReflectionHelpers.getField(Picasso.get(), "targetToAction");
        // Waits until no art load is pending, so a late image update cannot replace the views in
        // the middle of the clicks.
        TestHost.awaitPicasso(pendingArt::isEmpty);
        // Each click fetches the current view, since the one before may have been replaced.
        click(rig, widgets.getViewFor(id), R.id.imgPlayNextWidget41);
        click(rig, widgets.getViewFor(id), R.id.imgShuffleWidget41);
        click(rig, widgets.getViewFor(id), R.id.imgFavouriteWidget41);
        assertEquals("B | Artist B | Album", ((TextView) widgets.getViewFor(id).findViewById(R.id.txTitleWidget41)).getText().toString());
        assertTrue(new PlayTypeUtil(app).getShuffle());
        // Favourite acted on B, the song reached by next.
        assertEquals("B", PlaybackRig.rows("SELECT song_title FROM playlist_songs_table WHERE playlist_name = ?",
                app.getString(R.string.favourite)));
    }

    /** The launcher's part of a partial update: the views are applied onto the widget as it is. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        /**
         * Reapplies the partial RemoteViews onto the view already showing, leaving the parts they
         * do not set as they are.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            // Applies the same views to each id in turn.
            for (int appWidgetId : appWidgetIds) {
                partiallyUpdateAppWidget(appWidgetId, views);
            }
        }
    }
}
