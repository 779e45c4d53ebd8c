package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The store's rules the sync, the next start and the download list rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private final Repository repository = app.repository;

    private static FeedItem item(String guid) {
        FeedItem item = new FeedItem();
        item.setGuid(guid);
        item.setEnclosureLink("http://x/" + guid + ".mp3");
        return item;
    }

    private static Feed feed(long id) {
        Feed feed = new Feed();
        feed.setFeedId(id);
        return feed;
    }

    @Test
    public void syncStoresOnlyItemsTheFeedDoesNotHold() {
        assertEquals(2, repository.insertNewFeedItems(feed(1), Arrays.asList(item("a"), item("b"))));
        assertEquals(1, repository.insertNewFeedItems(feed(1), Arrays.asList(item("b"), item("c"))));
        assertEquals(1, repository.insertNewFeedItems(feed(2), Arrays.asList(item("a"))));
        assertEquals(4, repository.getAllFeedItems(50, 0).size());
    }

    @Test
    public void nextStartKeepsTheStoredModules() {
        repository.setModuleActive(2L, false);
        new Repository(app).storeMetadata(app.metadata);
        assertEquals(5, repository.getModules().size());
        assertFalse(repository.getModule(2L).getIsActive());
    }

    @Test
    public void downloadListHoldsTrackedNotDeletedItems() {
        repository.insertNewFeedItems(feed(3), Arrays.asList(item("a"), item("b"), item("c")));
        FeedItem b = new FeedItem();
        b.setFeedItemId(2L);
        assertEquals(1, repository.deleteFeedItems(Arrays.asList(null, b), true));
        List<FeedItem> items = repository.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", Arrays.asList(1L, 2L), 50, 0);
        assertEquals(1, items.size());
        assertEquals("a", items.get(0).getGuid());
    }
}
