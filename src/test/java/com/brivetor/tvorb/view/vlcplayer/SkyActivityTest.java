/*
 * Drives the channel-list live screen, which shows a category name, a channel list and a player.
 * It is opened with a category id (0 all, -1 favourites, -2 uncategorised, or a category's own id)
 * and a stream id, where 0 plays the first channel of the list. Categories cycle All, Favourites,
 * News, Sport, Uncategorised and back to All. Clicking a listed channel plays it; clicking the
 * playing one goes fullscreen, where next/previous, number keys and play/pause act. The helpers
 * open the screen and wait until it plays, read and click list rows through the adapter, and
 * long-press a row to get the popup menu Robolectric records. Other tests cover the guide bar,
 * search, favourites, recording, external players, the menu, the clock and an empty catalogue.
 */
package com.brivetor.tvorb.view.vlcplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.brivetor.tvorb.PanelTestSupport;
import com.brivetor.tvorb.miscelleneious.common.UrlUtils;
import com.brivetor.tvorb.model.FavouriteEntry;
import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.brivetor.tvorb.model.database.DataManager;
import com.brivetor.tvorb.view.activity.NewDashboardActivity;
import com.brivetor.tvorb.view.activity.SettingsActivity;
import com.oscarsoftware.focus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SkyActivityTest extends PanelTestSupport {

    @Before
    public void logInToPanel() {
        logIn();
    }

    /**
     * Each test opened through here starts with playback running and 1.1 s more of main-looper
     * time run, so short delayed work after the start has happened.
     */
    private static NSTVLCPlayerSkyActivity openSky(int categoryId, int streamId) {
        NSTVLCPlayerSkyActivity sky = open(NSTVLCPlayerSkyActivity.class, "OPENED_CAT_ID", categoryId,
                "OPENED_STREAM_ID", streamId).get();
        waitForPlaying(sky);
        idleFor(1100);
        return sky;
    }

    private static ListView list(NSTVLCPlayerSkyActivity sky) {
        return sky.findViewById(R.id.lv_ch);
    }

    private static String shownChannels(NSTVLCPlayerSkyActivity sky) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list(sky).getAdapter().getCount(); i++) {
            // Joins the row names with commas in adapter order. An empty list gives an empty
            // string, which the search test relies on.
            names.append(names.length() > 0 ? "," : "").append(((com.brivetor.tvorb.model.StreamItem) list(sky).getAdapter().getItem(i)).getName());
        }
        return names.toString();
    }

    private static void click(NSTVLCPlayerSkyActivity sky, int position) {
        ListView list = list(sky);
        // A row view is built from the adapter for the position and passed to `performItemClick`,
        // with the position used as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static PopupMenu longPress(NSTVLCPlayerSkyActivity sky, int position) {
        ListView list = list(sky);
        // The long-click listener is called directly, and the menu it shows is read back from
        // `ShadowPopupMenu`.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu menu, int item) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /**
     * Only meaningful after `openSky` with stream 0: row 0 is already playing, so clicking it goes
     * fullscreen instead of switching channel.
     */
    private static void enterFullscreen(NSTVLCPlayerSkyActivity sky) {
        click(sky, 0);
    }

    @Test
    public void opensAtAllFavouritesUncategorisedOrTheStreamsCategoryAndPlays() {
        NSTVLCPlayerSkyActivity all = openSky(0, 0);
        assertEquals("All", text(all, R.id.tv_categories_view));
        assertEquals("News One,News Two,Sport One,Open Channel", shownChannels(all));
        assertEquals(101, all.playingStreamId);
        closeScreens();

        FavouriteEntry favourite = new FavouriteEntry();
        favourite.setCategoryId("2");
        favourite.setStreamId(103);
        new DataManager(context()).addFavourite(favourite, "live");
        // Favourites opened with stream 0 plays the first favourite, 103.
        NSTVLCPlayerSkyActivity favourites = openSky(-1, 0);
        assertEquals("Favourites", text(favourites, R.id.tv_categories_view));
        assertEquals("Sport One", shownChannels(favourites));
        assertEquals(103, favourites.playingStreamId);
        closeScreens();

        NSTVLCPlayerSkyActivity uncategorised = openSky(-2, 0);
        assertEquals("Open Channel", shownChannels(uncategorised));
        // Uncategorised is the last category: one step forward wraps to All.
        uncategorised.findViewById(R.id.btn_category_fwd).performClick();
        assertEquals("All", text(uncategorised, R.id.tv_categories_view));
        closeScreens();

        // With both a category and a stream id, the list shows only that category and the given
        // stream plays.
        NSTVLCPlayerSkyActivity sport = openSky(2, 103);
        assertEquals("Sport", text(sport, R.id.tv_categories_view));
        assertEquals("Sport One", shownChannels(sport));
        assertEquals(103, sport.playingStreamId);
    }

    @Test
    public void inTheM3u8FormatSavedInSettingsChannelsPlayAndPickTheirFirstAudioTrack() {
        // The format is chosen and saved through the settings screen, so the Sky screen must pick
        // it up from the saved setting as `allowedFormat`.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.rb_format_m3u8).performClick();
        settings.findViewById(R.id.bt_save_settings).performClick();
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        assertEquals("m3u8", sky.allowedFormat);
        checkPlaysAndPicksTheFirstAudioTrack(sky);
        // Clearing the saved audio track makes the second check depend on a track picked for
        // channel 2.
        prefs("currentAudioTrack").edit().clear().apply();
        click(sky, 1);
        checkPlaysAndPicksTheFirstAudioTrack(sky);
    }

    @Test
    public void clickPlaysAChannelThenGoesFullscreenAndBackReturns() {
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        // The first click on a row that is not playing switches to that channel. The second click
        // on the same row goes fullscreen and hides the side layout.
        click(sky, 1);
        assertEquals(102, sky.playingStreamId);
        assertEquals("2 - News Two", text(sky, R.id.app_video_status_text));
        waitForPlaying(sky);
        assertFalse(sky.fullscreen);
        click(sky, 1);
        assertTrue(sky.fullscreen);
        assertEquals(View.GONE, sky.findViewById(R.id.ll_layout_to_hide_4).getVisibility());
        // Two backs are needed to leave fullscreen, and a third finishes the activity.
        sky.onBackPressed();
        sky.onBackPressed();
        assertFalse(sky.fullscreen);
        assertEquals(View.VISIBLE, sky.findViewById(R.id.ll_layout_to_hide_4).getVisibility());
        sky.onBackPressed();
        assertTrue(sky.isFinishing());
    }

    @Test
    public void comingBackPlaysTheChannelSwitchedToOrTheFirstOfAShorterCategory() {
        ActivityController<NSTVLCPlayerSkyActivity> controller = open(NSTVLCPlayerSkyActivity.class,
                "OPENED_CAT_ID", 0, "OPENED_STREAM_ID", 0);
        NSTVLCPlayerSkyActivity sky = controller.get();
        waitForPlaying(sky);
        idleFor(1100);
        enterFullscreen(sky);
        sky.findViewById(R.id.exo_next).performClick();
        // Leaving before the switch starts it stops it; coming back plays the channel switched to.
        controller.pause().stop();
        // Idling 1.6 s, past the switch delay, shows that nothing restarts the released player
        // while the screen is stopped.
        idleFor(1600);
        assertTrue(sky.vlcPlayer.mediaPlayer.isReleased());
        controller.restart().resume();
        assertEquals(102, sky.playingStreamId);
        waitForPlaying(sky);
        sky.onBackPressed();
        sky.onBackPressed();

        // In list view, row 3 plays 104. Two steps forward then show News, which lacks 104, so
        // coming back plays the first News channel, 101.
        click(sky, 3);
        assertEquals(104, sky.playingStreamId);
        sky.findViewById(R.id.btn_category_fwd).performClick();
        sky.findViewById(R.id.btn_category_fwd).performClick();
        assertEquals("News", text(sky, R.id.tv_categories_view));
        controller.pause().stop().restart().resume();
        assertEquals(101, sky.playingStreamId);
        waitForPlaying(sky);
    }

    @Test
    public void categoryButtonsAndDpadFollowTheCategoryCycle() {
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        // Forward goes All, Favourites, News, and dpad right and left act as the forward and back
        // buttons. Three backs from Sport reach All, and one more wraps to Uncategorised.
        sky.findViewById(R.id.btn_category_fwd).performClick();
        assertEquals("Favourites", text(sky, R.id.tv_categories_view));
        sky.findViewById(R.id.btn_category_fwd).performClick();
        assertEquals("News", text(sky, R.id.tv_categories_view));
        assertEquals("News One,News Two", shownChannels(sky));
        press(sky, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Sport", text(sky, R.id.tv_categories_view));
        press(sky, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Uncategorised", text(sky, R.id.tv_categories_view));
        press(sky, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Sport", text(sky, R.id.tv_categories_view));
        sky.findViewById(R.id.btn_category_back).performClick();
        sky.findViewById(R.id.btn_category_back).performClick();
        sky.findViewById(R.id.btn_category_back).performClick();
        assertEquals("All", text(sky, R.id.tv_categories_view));
        sky.findViewById(R.id.btn_category_back).performClick();
        assertEquals("Uncategorised", text(sky, R.id.tv_categories_view));
    }

    @Test
    public void nextAndPreviousChannelWrapAtBothEnds() {
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        enterFullscreen(sky);
        // Previous from 101 wraps to 104, and the status shows number and name at once. Playback
        // follows the 1.6 s switch delay.
        sky.findViewById(R.id.exo_prev).performClick();
        assertEquals(104, sky.playingStreamId);
        assertEquals("4 - Open Channel", text(sky, R.id.app_video_status_text));
        idleFor(1600);
        waitForPlaying(sky);
        // The sequence is 104, then 101, 102, 101, 104, covering wrapping in both directions by
        // channel and dpad keys.
        press(sky, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(101, sky.playingStreamId);
        press(sky, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(102, sky.playingStreamId);
        press(sky, KeyEvent.KEYCODE_DPAD_DOWN);
        press(sky, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(104, sky.playingStreamId);
        idleFor(1600);
        waitForPlaying(sky);
    }

    @Test
    public void typedChannelNumberPlaysThatChannelOrSaysNoneFound() {
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        enterFullscreen(sky);
        press(sky, KeyEvent.KEYCODE_3);
        assertEquals("3", text(sky, R.id.app_channel_jumping_text));
        idleFor(3100);
        assertEquals(103, sky.playingStreamId);
        waitForPlaying(sky);
        // Two digits build 99. With no channel 99 the screen says so and keeps 103 playing.
        press(sky, KeyEvent.KEYCODE_9);
        press(sky, KeyEvent.KEYCODE_9);
        assertEquals("99", text(sky, R.id.app_channel_jumping_text));
        idleFor(3100);
        assertEquals("No channel found", text(sky, R.id.app_channel_jumping_text));
        assertEquals(103, sky.playingStreamId);
    }

    @Test
    public void nowNextBarAndFourRowGuideComeFromThePanelsGuide() {
        // A 12-hour format is saved before opening, so the programme start and end must be shown
        // in that format.
        prefs("timeFormat").edit().putString("timeFormat", "hh:mm a").apply();
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        ChannelDatabase database = new ChannelDatabase(context());
        // The third guide entry of `news1.uk` is the programme expected to be running. Its start
        // plus 1800000 ms (30 minutes) gives the end time shown.
        long start = UrlUtils.parseTimestamp(database.getEpgItems("news1.uk").get(2).getStart());
        SimpleDateFormat time = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        assertEquals("Now: News at Ten", text(sky, R.id.tv_current_program));
        assertEquals(time.format(start) + " - " + time.format(start + 1800000), text(sky, R.id.tv_current_time));
        assertEquals("Next: Weather", text(sky, R.id.tv_next_program));
        // Ten of its thirty minutes have run (eleven at most: the panel counts from its minute).
        int elapsed = ((ProgressBar) sky.findViewById(R.id.progressBar)).getProgress();
        // Ten of thirty minutes is 33%, and eleven is 36.7%, hence the range 33 to 37.
        assertTrue(String.valueOf(elapsed), elapsed >= 33 && elapsed <= 37);
        // The four rows hold the current programme and the next three, in order.
        assertEquals("News at Ten", text(sky, R.id.tv_epg1_program));
        assertEquals("Weather", text(sky, R.id.tv_epg2_program));
        assertEquals("Business Today", text(sky, R.id.tv_epg3_program));
        assertEquals("Late News", text(sky, R.id.tv_epg4_program));
        ImageView logo = sky.findViewById(R.id.iv_channel_logo);
        // The logo loads in the background. It must end up 80 px wide with a fixed colour at one
        // pixel.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 80
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(1, 1) == 0xFF1E78C8);
        assertEquals(View.GONE, sky.findViewById(R.id.ll_no_guide).getVisibility());
        // A channel without a guide says so.
        click(sky, 3);
        // Row 3 is Open Channel. 600 ms lets its guide lookup finish and swap the rows for the
        // no-guide notice.
        idleFor(600);
        assertEquals(View.VISIBLE, sky.findViewById(R.id.ll_no_guide).getVisibility());
        assertEquals(View.GONE, sky.findViewById(R.id.ll_epg1_box).getVisibility());
    }

    @Test
    public void toolbarSearchAndSearchFieldFilterTheListByName() {
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        // Expanding the search action gives its `SearchView`. `setQuery` without submit filters
        // the list as typed.
        sky.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        SearchView search = (SearchView) sky.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("sport", false);
        assertEquals("Sport One", shownChannels(sky));
        search.setQuery("nothing like it", false);
        assertEquals("", shownChannels(sky));
        assertEquals(View.VISIBLE, sky.findViewById(R.id.tv_no_record_found).getVisibility());
        // `searchEdit` is a second search field that filters the same list, and the no-record
        // notice hides again once rows match.
        sky.searchEdit.setText("news");
        assertEquals("News One,News Two", shownChannels(sky));
        assertEquals(View.GONE, sky.findViewById(R.id.tv_no_record_found).getVisibility());
        // A channel clicked in the results plays at its place in the whole list.
        sky.searchEdit.setText("sport");
        click(sky, 0);
        assertEquals(103, sky.playingStreamId);
        // Position 2 is Sport One's index in the full list of four, not 0 in the filtered one.
        // After the second click goes fullscreen, channel up therefore moves to 104.
        assertEquals("2", prefs("currentlyPlayingVideoPosition").getString("currentlyPlayingVideoPosition", ""));
        click(sky, 0);
        press(sky, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(104, sky.playingStreamId);
    }

    @Test
    public void longPressAddsAndRemovesAFavourite() {
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        // Row 2 is Sport One, which is not yet a favourite, so the menu offers only add. In the
        // Favourites list that follows it is row 0, which offers only remove.
        PopupMenu menu = longPress(sky, 2);
        assertTrue(menu.getMenu().findItem(R.id.nav_add_to_fav).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.nav_remove_from_fav).isVisible());
        choose(menu, R.id.nav_add_to_fav);
        assertEquals("Sport One added to favourites", ShadowToast.getTextOfLatestToast());
        sky.findViewById(R.id.btn_category_fwd).performClick();
        assertEquals("Sport One", shownChannels(sky));

        menu = longPress(sky, 0);
        assertTrue(menu.getMenu().findItem(R.id.nav_remove_from_fav).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.nav_add_to_fav).isVisible());
        choose(menu, R.id.nav_remove_from_fav);
        assertTrue(new DataManager(context()).getFavourites("live").isEmpty());
    }

    @Test
    public void recordSavesTheStreamAndASecondRecordIsQueued() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        // The first recording sets `downloadStatus` to processing. A second request while it runs
        // is queued with a toast. Both files must exist, and the status must be empty again, when
        // it is done.
        choose(longPress(sky, 0), R.id.nav_recording);
        assertEquals("processing", prefs("downloadStatus").getString("downloadStatus", ""));
        choose(longPress(sky, 2), R.id.nav_recording);
        assertEquals("Recording queued", ShadowToast.getTextOfLatestToast());
        waitFor(() -> UrlUtils.getFiles() != null && UrlUtils.getFiles().length == 2
                && prefs("downloadStatus").getString("downloadStatus", "").isEmpty());
        File[] files = UrlUtils.getFiles();
        // Files are named after the channels. The sport recording must be a full copy of the
        // panel's media file.
        assertEquals("newsone.ts", files[0].getName());
        assertEquals("sportone.ts", files[1].getName());
        assertEquals(new File("stubs/panel/data/media.mkv").length(), files[1].length());
    }

    @Test
    public void playWithMxPlayerOrVlcHandsTheStreamToThatApp() {
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        choose(longPress(sky, 1), R.id.nav_play_with_mx);
        Intent mx = shadowOf(sky).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mx.getAction());
        // The URL is built from server, port, username, password and stream id with a .ts suffix.
        // Handing playback to another app also leaves the in-app player without a library.
        assertEquals("http://127.0.0.1:" + panel.getPort() + "/live/demo/secret/102.ts", mx.getDataString());
        assertEquals("com.mxtech.videoplayer.ad", mx.getPackage());
        assertNull(sky.vlcPlayer.libVlc);
        closeScreens();
        NSTVLCPlayerSkyActivity again = openSky(0, 0);
        choose(longPress(again, 1), R.id.nav_play_with_vlc);
        assertEquals("org.videolan.vlc", shadowOf(again).getNextStartedActivity().getPackage());
    }

    @Test
    public void tracksPopupSwitchesTracksDelaysAndLoadsASubtitleFile() {
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        checkTracksPopup(sky);
    }

    @Test
    public void aspectRatioCyclesAndPlayPauseButtonsAndKeys() {
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        enterFullscreen(sky);
        // From mode 3, clicks go to 4 (4:3), then 5, then wrap to 0.
        sky.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("4:3", text(sky, R.id.app_aspect_ratio_text));
        assertEquals(4, prefs("loginPrefs").getInt("aspect_ratio", 0));
        sky.findViewById(R.id.btn_aspect_ratio).performClick();
        sky.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals(0, prefs("loginPrefs").getInt("aspect_ratio", -1));
        sky.findViewById(R.id.exo_pause).performClick();
        // Pausing swaps in the play button, which resumes playback. The pause and play/pause keys
        // do the same.
        assertEquals(View.VISIBLE, sky.findViewById(R.id.exo_play).getVisibility());
        waitFor(() -> !sky.vlcPlayer.mediaPlayer.isPlaying());
        sky.findViewById(R.id.exo_play).performClick();
        waitForPlaying(sky);
        press(sky, KeyEvent.KEYCODE_MEDIA_PAUSE);
        waitFor(() -> !sky.vlcPlayer.mediaPlayer.isPlaying());
        press(sky, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitForPlaying(sky);
    }

    @Test
    public void menuOpensHomeSettingsLogsOutAndRefreshes() {
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        press(sky, KeyEvent.KEYCODE_MENU);
        sky.menu.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(sky).getNextStartedActivity().getComponent().getClassName());

        // The guide and catalogue are emptied first, so each wait below proves that the menu's
        // refresh, once confirmed in its dialog, loaded them again from the panel.
        new ChannelDatabase(context()).replaceGuide(new java.util.ArrayList<>());
        sky.menu.performIdentifierAction(R.id.menu_load_tv_guide1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> new ChannelDatabase(context()).getEpgItems("news1.uk") != null);
        new ChannelDatabase(context()).replaceCatalogue(new java.util.ArrayList<>(), new java.util.ArrayList<>());
        sky.menu.performIdentifierAction(R.id.menu_load_channels_vod1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> new ChannelDatabase(context()).getStreams("0", "live").size() == 4);

        // Logging out clears the saved username and starts the dashboard. 100 ms of idle lets that
        // finish.
        sky.menu.performIdentifierAction(R.id.action_logout1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals("", prefs("loginPrefs").getString("username", ""));
        assertEquals(NewDashboardActivity.class.getName(), shadowOf(sky).getNextStartedActivity().getComponent().getClassName());

        // Home starts the dashboard and finishes this screen.
        sky.menu.performIdentifierAction(R.id.nav_home, 0);
        assertEquals(NewDashboardActivity.class.getName(), shadowOf(sky).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sky.isFinishing());
    }

    @Test
    public void clockShowsTimeAndDateAndTicks() {
        NSTVLCPlayerSkyActivity sky = openSky(0, 0);
        waitFor(() -> text(sky, R.id.time).equals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()))
                && text(sky, R.id.date).equals(new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(new Date())));
        // Clearing the time text and seeing it refilled shows the clock ticks. After the screens
        // close, a cleared text stays empty for 1.2 s, so the tick stops with the screen.
        sky.timeText.setText("");
        waitFor(() -> !text(sky, R.id.time).isEmpty());
        closeScreens();
        idleFor(600);
        sky.timeText.setText("");
        idleFor(1200);
        assertEquals("", text(sky, R.id.time));
    }

    @Test
    public void withNoChannelsPlayPauseKeysDoNothing() {
        // With an empty catalogue the screen is opened without waiting for playback. It shows No
        // channel found, and play/pause must leave `mediaPlayer` null instead of creating one.
        new ChannelDatabase(context()).replaceCatalogue(new java.util.ArrayList<>(), new java.util.ArrayList<>());
        NSTVLCPlayerSkyActivity sky = open(NSTVLCPlayerSkyActivity.class, "OPENED_CAT_ID", 0, "OPENED_STREAM_ID", 0).get();
        assertEquals("No channel found", text(sky, R.id.app_video_status_text));
        press(sky, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertNull(sky.vlcPlayer.mediaPlayer);
    }
}
