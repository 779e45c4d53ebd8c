package com.appyet.metadata;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Hashtable;
import java.util.List;

/**
 * Lookups the article list fills on each refresh, and FeedQuery modules' item lists. (issue 4)
 */
public class MetadataCache {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> moduleFeedsByFeedId = new Hashtable<>();

    public List<FeedItem> getFeedItems(Module module, long limit, long offset) {
        throw new UnsupportedOperationException("issue 4");
    }
}
