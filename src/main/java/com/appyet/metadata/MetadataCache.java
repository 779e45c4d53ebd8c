/*
 * Holds the feed list with two id-keyed lookups, and pages a module's feed items out of the app's
 * repository. The constructor keeps the ApplicationContext, so getFeedItems needs that context's
 * repository to be ready.
 */
package com.appyet.metadata;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Hashtable;
import java.util.List;

/**
 * Lookups the article list fills on each refresh, and FeedQuery modules' item lists.
 */
public class MetadataCache {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> moduleFeedsByFeedId = new Hashtable<>();

    private final ApplicationContext appContext;

    public MetadataCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * A FeedQuery module's items: its MetadataModuleFeedSql.Query as the WHERE.
     */
    public List<FeedItem> getFeedItems(Module module, long limit, long offset) {
        // Paging is left to the repository: the module id, limit and offset pass through
        // unchanged.
        return appContext.repository.getModuleFeedItems(module.getModuleId(), limit, offset);
    }
}
