/*
 * Sets up the shared feed parser for Atom's feed root and its entry items.
 */
package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;

/**
 * Atom: <entry> elements of a <feed>.
 */
public class AtomParser extends FeedParser {
    public AtomParser(ApplicationContext context) {
        super("feed", "entry");
    }
}
