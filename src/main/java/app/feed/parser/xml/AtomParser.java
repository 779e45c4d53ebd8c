package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;

/**
 * (issue 5)
 */
public class AtomParser {
    public AtomParser(ApplicationContext context) {
    }

    public ParseResult parse(Feed feed) {
        throw new UnsupportedOperationException("issue 5");
    }
}
