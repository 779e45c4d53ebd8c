/*
 * The parsed form of a feed group's JSON: the ids of its feeds.
 */
package app.feed.json;

import java.util.List;

/**
 * A FeedGroup module's JsonData: the feeds it lists together.
 */
public class FeedGroup {
    public List<Long> feedIds;
}
