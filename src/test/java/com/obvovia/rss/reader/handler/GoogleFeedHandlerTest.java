/*
 * Runs the feed search and feed lookup of GoogleFeedHandler against a local stub server holding
 * four entries. setUp starts the stub on a free port and points the handler at it through two
 * system properties, and tearDown stops it and clears them so that other tests see no override.
 * The search test checks tag and entity clean-up and the dropping of duplicate URLs, and the
 * lookup test checks the fields of one feed.
 */
package com.obvovia.rss.reader.handler;

import static org.junit.Assert.assertEquals;

import com.obvovia.rss.reader.adapter.SearchFeedsEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import stubs.server.FeedSearchServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleFeedHandlerTest {
    private FeedSearchServer server;

    @Before
    public void setUp() throws Exception {
        // Two entries share ring.xml, the third has no snippet, and the fourth has nothing to do
        // with boxing.
        server = new FeedSearchServer(Arrays.asList(
                new FeedSearchServer.Entry("Ring <b>News</b>", "http://a.test/ring.xml", "Boxing &amp; more"),
                new FeedSearchServer.Entry("Ring Mirror", "http://a.test/ring.xml", "boxing copy"),
                new FeedSearchServer.Entry("Gym Boxing", "http://b.test/gym.xml", null),
                new FeedSearchServer.Entry("Science", "http://c.test/sci.xml", "atoms")));
        server.start(0);
        System.setProperty("rss.feedsearch.url", server.searchUrlPrefix());
        System.setProperty("rss.feedload.url", server.loadUrlPrefix());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("rss.feedsearch.url");
        System.clearProperty("rss.feedload.url");
    }

    @Test
    public void searchCutsFeedPrefixAndDropsDuplicateUrls() throws Exception {
        List<SearchFeedsEntry> feeds = new GoogleFeedHandler().getFeeds("boxing");
        // Three entries mention boxing, but the second one repeats the first URL, so two results
        // remain, in server order.
        assertEquals(2, feeds.size());
        assertEquals("http://a.test/ring.xml", feeds.get(0).getUrl());
        // The <b> tag is stripped from the title and &amp; is decoded in the snippet.
        assertEquals("Ring News", feeds.get(0).getTitle());
        assertEquals("Boxing & more", feeds.get(0).getContentSnippet());
        assertEquals("http://b.test/gym.xml", feeds.get(1).getUrl());
        // Only the "Gym Boxing" entry matches the two-word query.
        assertEquals(1, new GoogleFeedHandler().getFeeds("gym boxing").size());
    }

    @Test
    public void feedFromUrlGivesTitleUrlAndDescription() throws Exception {
        SearchFeedsEntry feed = new GoogleFeedHandler().getFeedFromUrl("http://c.test/sci.xml");
        assertEquals("Science", feed.getTitle());
        assertEquals("http://c.test/sci.xml", feed.getUrl());
        assertEquals("atoms", feed.getContentSnippet());
    }
}
