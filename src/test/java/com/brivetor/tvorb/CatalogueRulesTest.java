/*
 * Checks three pieces of catalogue logic: guide times parsed from XMLTV-style text and judged as
 * airing or not, with a progress figure; channel database queries by category and by number over
 * data that logIn loads from the test panel; and favourites added, found and removed per stream
 * type.
 */
package com.brivetor.tvorb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivetor.tvorb.miscelleneious.common.UrlUtils;
import com.brivetor.tvorb.model.FavouriteEntry;
import com.brivetor.tvorb.model.database.ChannelDatabase;
import com.brivetor.tvorb.model.database.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest extends PanelTestSupport {

    /**
     * The pattern has no milliseconds, so a parsed time is cut to the whole second.
     */
    private static String xmltv(long time) {
        return new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).format(new Date(time));
    }

    @Test
    public void guideTimesTellOnNowOverAndToCome() {
        long now = System.currentTimeMillis();
        // Start is 15.5 minutes ago and end 44.5 minutes ahead, a 60-minute programme airing now.
        Long start = UrlUtils.parseTimestamp(xmltv(now - 930000));
        Long end = UrlUtils.parseTimestamp(xmltv(now + 2670000));
        // 930000 is a whole number of seconds, so cutting now - 930000 to the second equals
        // cutting now first and then subtracting.
        assertEquals(now / 1000 * 1000 - 930000, (long) start);
        assertTrue(UrlUtils.isAiring(start, end, context()));
        // 44.5 of its 60 minutes are still to run.
        assertEquals(74, UrlUtils.getProgress(start, end, context()));
        // A programme that ended exactly at this start, and one that starts at this end, are both
        // outside now.
        assertFalse(UrlUtils.isAiring(start - 3600000, start, context()));
        assertFalse(UrlUtils.isAiring(end, end + 3600000, context()));
        // Unparseable text yields 0 rather than null or an exception.
        assertEquals(0L, (long) UrlUtils.parseTimestamp("not a time"));
    }

    @Test
    public void uncategorisedStreamsAndNumberSearch() {
        logIn();
        ChannelDatabase database = new ChannelDatabase(context());
        assertEquals("Open Channel", database.getStreams("-2", "live").get(0).getName());
        assertEquals(1, database.countStreams("-2", "live"));
        assertEquals(2, database.getStreams("1", "live").size());
        // "3" finds a stream but "33" finds none.
        assertEquals("Sport One", database.searchStreams("3", "live").get(0).getName());
        assertTrue(database.searchStreams("33", "live").isEmpty());
        // The same number searched under movie finds a different stream, so the search is per
        // stream type.
        assertTrue(database.searchStreams("3", "movie").get(0).getName().equals("Third Movie"));
    }

    @Test
    public void favouritesAddFindRemove() {
        DataManager favourites = new DataManager(context());
        FavouriteEntry entry = new FavouriteEntry();
        entry.setCategoryId("1");
        entry.setStreamId(102);
        favourites.addFavourite(entry, "live");
        assertEquals(1, favourites.getFavouritesFor(102, "1", "live").size());
        // A favourite is stored per type: the same stream and category under movie is not found.
        assertTrue(favourites.getFavouritesFor(102, "1", "movie").isEmpty());
        assertEquals(102, favourites.getFavourites("live").get(0).getStreamId());
        // Removal takes the same id, category and type the entry was added with.
        favourites.removeFavourite(102, "1", "live");
        assertTrue(favourites.getFavourites("live").isEmpty());
    }
}
