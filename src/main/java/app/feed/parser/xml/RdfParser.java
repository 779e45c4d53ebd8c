/*
 * Sets up the shared feed parser for RDF documents, whose root is matched by its local name.
 */
package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;

/**
 * RDF (RSS 1.0): items beside the <channel>, not in it.
 */
public class RdfParser extends FeedParser {
    public RdfParser(ApplicationContext context) {
        super("RDF", "item");
    }
}
