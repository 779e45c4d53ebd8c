/*
 * Sets up the shared feed parser for RSS documents and their item elements.
 */
package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;

/**
 * RSS 2.0: items in <channel>.
 */
public class RssParser extends FeedParser {
    public RssParser(ApplicationContext context) {
        super("rss", "item");
    }
}
