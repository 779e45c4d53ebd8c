package com.appyet.data;

import android.content.Context;

import com.appyet.metadata.Metadata;

import java.util.List;

import app.feed.json.FeedGroup;

/**
 * The feed store: modules, feeds and items in the app's SQLite database. (issue 4)
 */
public class Repository {

    public Repository(Context context) {
    }

    /**
     * On first start, stores the metadata's modules and their feeds.
     */
    public void storeMetadata(Metadata metadata) {
        throw new UnsupportedOperationException("issue 4");
    }

    /**
     * Unread, not deleted items the module lists, for the navigation panel.
     */
    public int getUnreadCount(Module module) {
        throw new UnsupportedOperationException("issue 4");
    }

    /**
     * Stores the items of a synced feed that it does not hold yet (by guid); returns how many.
     */
    public int insertNewFeedItems(Feed feed, List<FeedItem> items) {
        throw new UnsupportedOperationException("issue 4");
    }

    public List<Module> getModules() {
        throw new UnsupportedOperationException("issue 4");
    }

    public Module getModule(Long moduleId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public List<Feed> getFeeds() {
        throw new UnsupportedOperationException("issue 4");
    }

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        throw new UnsupportedOperationException("issue 4");
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        throw new UnsupportedOperationException("issue 4");
    }

    public List<FeedItem> getDownloadFeedItems(String where, List<Long> feedItemIds, long limit, long offset) {
        throw new UnsupportedOperationException("issue 4");
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        throw new UnsupportedOperationException("issue 4");
    }

    public List<FeedItem> getFeedGroupItems(FeedGroup feedGroup, long limit, long offset) {
        throw new UnsupportedOperationException("issue 4");
    }

    public List<FeedItem> reloadFeedItems(List<FeedItem> feedItems) {
        throw new UnsupportedOperationException("issue 4");
    }

    public int deleteFeedItems(List<FeedItem> feedItems, boolean isDeleted) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void deleteFeedItem(FeedItem feedItem, boolean isDeleted) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void setModuleActive(Long moduleId, boolean active) {
        throw new UnsupportedOperationException("issue 4");
    }

    /**
     * Keeps the layout the user chose for the module.
     */
    public void setModuleLayout(Long moduleId, String layout) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void cleanUp() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void markModuleItemsRead(Long moduleId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void markReadByQuery(String query) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void markFeedItemsRead(List<FeedItem> feedItems) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void updateRead(FeedItem feedItem, boolean isRead) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void updateStar(Long feedItemId, boolean isStar) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void updateEnclosurePosition(Long feedItemId, Integer position) {
        throw new UnsupportedOperationException("issue 4");
    }
}
