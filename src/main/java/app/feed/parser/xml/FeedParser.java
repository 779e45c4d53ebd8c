/*
 * Downloads one feed over HTTP and reads its items with a namespace-aware pull parser, matching
 * elements by local name. parse checks the root element against the subclass's rootTag, then
 * collects every itemTag element below it through readItem. readItem reads only an item's direct
 * children and hands links, dates and durations to the static helpers. Any failure returns Failed
 * without touching the feed's items, which lets FeedSyncer try the next subclass.
 */
package app.feed.parser.xml;

import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.core.util.ErrorLogger;

/**
 * What the RSS, Atom and RDF parsers share: the fetch, the walk over the document and the item
 * fields. Each names only its root element and the element that holds one item; the fields go by
 * their local name, so RSS's description and Atom's summary, RSS's guid and Atom's id, pubDate,
 * dc:date and published land in the same place.
 */
abstract class FeedParser {
    // RFC 822 (z also reads +0530), then ISO 8601 (X reads Z and +05:30).
    private static final String[] DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    /**
     * These names are compared with the parser's local names, so they carry no prefixes.
     */
    private final String rootTag;
    private final String itemTag;

    FeedParser(String rootTag, String itemTag) {
        this.rootTag = rootTag;
        this.itemTag = itemTag;
    }

    /**
     * Fetches feed.getLink() and reads its items into feed. A failed fetch, or a document whose
     * root is not this parser's, gives Failed, so the caller can try the next parser.
     */
    public ParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            // 15-second limits on connecting and on each read, so a stalled server ends this
            // attempt with Failed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 gives Failed. That includes a redirect between http and
            // https, which HttpURLConnection does not follow.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new ParseResult(ParseResult.Status.Failed, feed);
            }
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName() returns local names. dc:date reads as date,
            // itunes:duration as duration and rdf:RDF as RDF.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(connection.getInputStream(), null);
            // nextTag skips leading whitespace. Text or any other event before the first start tag
            // throws and ends in the catch.
            if (parser.nextTag() != XmlPullParser.START_TAG || !rootTag.equals(parser.getName())) {
                return new ParseResult(ParseResult.Status.Failed, feed);
            }
            // Items are looked for anywhere below the root: RSS holds them in <channel>, RDF
            // beside it.
            List<FeedItem> items = new ArrayList<>();
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && itemTag.equals(parser.getName())) {
                    // readItem returns at the item's end tag, so the loop resumes after it. A
                    // child element with the item's own name is never read as a second item.
                    items.add(readItem(parser));
                }
            }
            // Set only here, after the whole document has been read, so a failure midway leaves
            // the feed's earlier items in place.
            feed.setFeedItems(items);
            return new ParseResult(ParseResult.Status.Success, feed);
        } catch (Exception ex) {
            ErrorLogger.debug(feed.getLink() + ": " + ex);
            return new ParseResult(ParseResult.Status.Failed, feed);
        } finally {
            // Disconnects on every path, including the early Failed returns.
            if (connection != null) connection.disconnect();
        }
    }

    private FeedItem readItem(XmlPullParser parser) throws Exception {
        FeedItem item = new FeedItem();
        // The loop ends at the end tag at this same depth, and only elements one level deeper are
        // read. Children of nested elements, such as an Atom author's name, are skipped.
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
                continue;
            }
            switch (parser.getName()) {
                case "title":
                    // nextText moves to the element's end tag and throws if the element holds
                    // child markup. One such item fails the whole document for this parser.
                    item.setTitle(parser.nextText().trim());
                    break;
                case "link":
                    // When the link has an href, nextText is not called and the parser stays on
                    // the start tag. The loop then passes the empty element's end tag, which is
                    // one level deeper.
                    readLink(parser, item);
                    break;
                case "description":
                case "summary":
                    item.setDescription(parser.nextText().trim());
                    break;
                case "pubDate":
                case "date":
                case "published":
                    // Unlike updated, these overwrite: when an item has several, the last one read
                    // wins. An unreadable date sets null.
                    item.setPubDate(parseDate(parser.nextText()));
                    break;
                case "updated":
                    // Atom's published wins over updated, whichever comes first.
                    Date updated = parseDate(parser.nextText());
                    if (item.getPubDate() == null) item.setPubDate(updated);
                    break;
                case "guid":
                case "id":
                    item.setGuid(parser.nextText().trim());
                    break;
                case "enclosure":
                    // Attributes of an empty element, read without moving the parser. A missing
                    // attribute gives null.
                    item.setEnclosureLink(parser.getAttributeValue(null, "url"));
                    item.setEnclosureType(parser.getAttributeValue(null, "type"));
                    break;
                case "duration":
                    // Null when the text is not made of whole numbers between colons.
                    item.setEnclosureDuration(parseDuration(parser.nextText()));
                    break;
                default:
                    break;
            }
        }
        return item;
    }

    /**
     * RSS and RDF give the link as text. Atom gives it in href: the page is the link with no rel or
     * rel="alternate", rel="enclosure" is the media, other rels are skipped.
     */
    private static void readLink(XmlPullParser parser, FeedItem item) throws Exception {
        // The href check runs whatever the feed type. An atom:link inside an RSS item is read this
        // way too, since its local name is link.
        String href = parser.getAttributeValue(null, "href");
        if (href == null) {
            item.setLink(parser.nextText().trim());
            return;
        }
        String rel = parser.getAttributeValue(null, "rel");
        // With several matching links, each call overwrites the last, so the last one in the item
        // is kept.
        if (rel == null || rel.equals("alternate")) {
            item.setLink(href);
        } else if (rel.equals("enclosure")) {
            item.setEnclosureLink(href);
            item.setEnclosureType(parser.getAttributeValue(null, "type"));
        }
    }

    /**
     * Formats are tried in order and the first that parses wins. DateFormat.parse may stop before
     * the end of the text, so the date-only pattern must come last: tried first, it would accept
     * the start of an ISO timestamp and drop the time. Empty text matches no format and gives
     * null.
     */
    static Date parseDate(String text) {
        text = text.trim();
        for (String format : DATE_FORMATS) {
            try {
                // A new SimpleDateFormat on each try, because instances are not thread-safe and
                // this method is static. Locale.US reads English day and month names whatever the
                // device language.
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException ignored) {
                // the next format
            }
        }
        return null;
    }

    /**
     * itunes:duration as seconds, MM:SS or HH:MM:SS, in milliseconds (the player's unit).
     */
    static Integer parseDuration(String text) {
        // Each part shifts the total up one unit: 1:02:03 gives ((1×60)+2)×60+3 = 3723 seconds,
        // returned as 3723000. A bare 95 gives 95000.
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part);
            }
        } catch (NumberFormatException ex) {
            // Empty text splits into one empty part, which fails parseInt, so it gives null too.
            // So does a decimal such as 12.5.
            return null;
        }
        return seconds * 1000;
    }
}
