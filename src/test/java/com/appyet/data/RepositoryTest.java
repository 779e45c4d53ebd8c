/*
 * Runs against the real application's Repository under Robolectric, and each test checks one store
 * rule through its public calls. The sync helper builds a bare Feed with only its id set and
 * passes the items to insertNewFeedItems. The counts and lists each test reads back depend on what
 * the earlier calls in the same test stored.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The store's rules the feed sync, the next start and the download list rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    /**
     * Taken from the application Robolectric builds for the test, so the test and the app work on
     * one Repository instance.
     */
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private final Repository repository = app.repository;

    /** Stores a synced feed's items (guids, each with an enclosure); returns how many were new. */
    private int sync(long feedId, String... guids) {
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        List<FeedItem> items = new ArrayList<>();
        for (String guid : guids) {
            FeedItem item = new FeedItem();
            item.setGuid(guid);
            // The guid doubles as the enclosure link, so every synced item passes the
            // "EnclosureLink is not null" filter used in the download test.
            item.setEnclosureLink(guid);
            items.add(item);
        }
        return repository.insertNewFeedItems(feed, items);
    }

    @Test
    public void syncStoresOnlyItemsTheFeedDoesNotHold() {
        assertEquals(2, sync(1, "a", "b"));
        // Feed 1 already holds b, so only c counts as new.
        assertEquals(1, sync(1, "b", "c"));
        // The same guid under another feed counts as new, so duplicates are judged per feed.
        assertEquals(1, sync(2, "a"));
        // Summing the three syncs gives 2 + 1 + 1 = 4 items, all within the first page of 50.
        assertEquals(4, repository.getAllFeedItems(50, 0).size());
    }

    @Test
    public void nextStartKeepsTheStoredModules() {
        repository.setModuleActive(2L, false);
        // A second Repository stores the same metadata the app started with, as a new start would.
        // The stored active flag must survive that, and no modules may be added.
        new Repository(app).storeMetadata(app.metadata);
        assertEquals(5, repository.getModules().size());
        assertFalse(repository.getModule(2L).getIsActive());
    }

    @Test
    public void downloadListHoldsTrackedNotDeletedItems() {
        sync(3, "a", "b", "c");
        // The list passes a null entry beside the second stored item (one item at offset 1). The
        // expected count of 1 shows that only the real item is counted.
        assertEquals(1, repository.deleteFeedItems(Arrays.asList(null, repository.getAllFeedItems(1, 1).get(0)), true));
        // Of the three items synced to feed 3, one was just deleted, and the expected result is
        // the single item a.
        List<FeedItem> items = repository.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", Arrays.asList(1L, 2L), 50, 0);
        assertEquals(1, items.size());
        assertEquals("a", items.get(0).getGuid());
    }
}
