/*
 * Pairs a parse outcome with the feed it was run on.
 */
package app.feed.parser.xml;

import com.appyet.data.Feed;

public class ParseResult {
    /**
     * FeedParser gives only Success or Failed, and FeedSyncer stores items only on Success.
     */
    public enum Status {Success, Failed, NoChange}

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
