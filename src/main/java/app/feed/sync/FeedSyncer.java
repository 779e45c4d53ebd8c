package app.feed.sync;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;

/**
 * Fetches and stores the feeds in the background, then broadcasts appContext.broadcastAction. (issue 5)
 */
public class FeedSyncer {
    public FeedSyncer(ApplicationContext context) {
    }

    public void syncModule(Long moduleId, boolean manual) {
        // issue 5
    }

    public void syncAll(boolean manual) {
        // issue 5
    }

    public int getSyncCount() {
        return 0;
    }

    public void prepareFeedItem(Feed feed, FeedItem item) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void processFeedItems(List<FeedItem> items, boolean stored) {
        throw new UnsupportedOperationException("issue 5");
    }
}
