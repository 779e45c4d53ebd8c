/*
 * Runs the RSS, Atom and RDF parsers against documents served over local HTTP by a class-wide
 * server, so each parse fetches its feed link for real. Helpers build a Feed whose link is the
 * server's base URL plus a path, and items() insists on a successful parse before handing back the
 * parsed items. Expected dates are written as ISO strings and compared as instants.
 */
package app.feed.parser.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    /**
     * One server for the whole class; every expected link is built from its base URL.
     */
    @ClassRule
    public static final TestSupport.Server SERVER = new TestSupport.Server();

    private static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    private static ParseResult parse(FeedParser parser, String path) {
        Feed feed = new Feed();
        // Only the link is set; the parsed items come back on the result's feed.
        feed.setLink(SERVER.server.baseUrl() + path);
        return parser.parse(feed);
    }

    private static List<FeedItem> items(FeedParser parser, String path) {
        ParseResult result = parse(parser, path);
        assertEquals(ParseResult.Status.Success, result.getStatus());
        return result.getFeed().getFeedItems();
    }

    private static Date date(String iso) throws Exception {
        // The XXX zone pattern accepts both an offset such as +05:30 and Z, so
        // 2024-03-08T09:30:00+05:30 parses to the same instant as 04:00 UTC.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(iso);
    }

    @Test
    public void aDocumentOfAnotherKindOrAFailedFetchFails() {
        ApplicationContext app = app();
        // Each parser meets a foreign format in a cycle: RSS gets Atom, Atom gets RDF, RDF gets
        // RSS.
        assertEquals(ParseResult.Status.Failed, parse(new RssParser(app), "/feeds/atom.xml").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new AtomParser(app), "/feeds/rdf.xml").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new RdfParser(app), "/feeds/rss.xml").getStatus());
        // not XML, not found, nobody listening
        assertEquals(ParseResult.Status.Failed, parse(new RssParser(app), "/media/a.wav").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new RssParser(app), "/feeds/missing.xml").getStatus());
        Feed closed = new Feed();
        closed.setLink("http://127.0.0.1:1/feeds/rss.xml");
        // Port 1 on loopback, where the test expects no listener, so the fetch itself fails.
        assertEquals(ParseResult.Status.Failed, new RssParser(app).parse(closed).getStatus());
    }

    @Test
    public void rssItemsWithRfc822DatesAndEnclosures() throws Exception {
        ApplicationContext app = app();
        List<FeedItem> items = items(new RssParser(app), "/feeds/rss.xml");
        assertEquals(3, items.size());
        FeedItem first = items.get(0);
        assertEquals("Thalassery Chicken Biryani", first.getTitle());
        assertEquals(SERVER.server.baseUrl() + "/recipes/thalassery-chicken-biryani", first.getLink());
        assertEquals("biryani-kitchen-101", first.getGuid());
        assertEquals(date("2024-03-08T09:30:00+05:30"), first.getPubDate());
        // The second item is checked at UTC, beside the first item's +05:30 offset.
        assertEquals(date("2024-03-06T18:00:00Z"), items.get(1).getPubDate());
        // An item without an enclosure reports a null enclosure link.
        assertNull(first.getEnclosureLink());

        // A separate podcast document supplies the enclosure case: link, MIME type and duration
        // from its first item.
        FeedItem episode = items(new RssParser(app), "/feeds/podcast.xml").get(0);
        assertEquals(SERVER.server.baseUrl() + "/media/onam-sadya.wav", episode.getEnclosureLink());
        assertEquals("audio/wav", episode.getEnclosureType());
        assertEquals(Integer.valueOf(2000), episode.getEnclosureDuration());
    }

    @Test
    public void atomEntriesTakeTheAlternateLinkAndIso8601Dates() throws Exception {
        List<FeedItem> items = items(new AtomParser(app()), "/feeds/atom.xml");
        assertEquals(3, items.size());
        FeedItem first = items.get(0);
        // rel="alternate" before rel="replies"; published wins over an earlier updated
        assertEquals(SERVER.server.baseUrl() + "/recipes/appam-vegetable-stew", first.getLink());
        assertEquals("tag:malabar-table,2024:appam-stew", first.getGuid());
        assertEquals(date("2024-03-07T07:45:00+05:30"), first.getPubDate());
        assertEquals("Lacy rice hoppers with a mild coconut milk stew.", first.getDescription());
        // a link with no rel, and updated alone
        assertEquals(SERVER.server.baseUrl() + "/recipes/kerala-fish-molee", items.get(1).getLink());
        assertEquals(date("2024-03-05T10:20:00Z"), items.get(1).getPubDate());
    }

    @Test
    public void rdfItemsBesideTheChannel() throws Exception {
        // In RDF documents the items sit beside the channel under the root rather than inside it,
        // so the parser must look beyond the channel.
        List<FeedItem> items = items(new RdfParser(app()), "/feeds/rdf.xml");
        assertEquals(2, items.size());
        assertEquals("Garam Masala, Kerala Style", items.get(0).getTitle());
        assertEquals(SERVER.server.baseUrl() + "/notes/garam-masala", items.get(0).getLink());
        assertEquals(date("2024-03-06T11:00:00+05:30"), items.get(0).getPubDate());
        assertEquals(date("2024-03-01T09:00:00Z"), items.get(1).getPubDate());
    }
}
