/*
 * Runs the example app and checks the cache servlet at /DalnoRexCache. A page stored under the
 * token from index.html comes back as the original file with its content type. DeleteAfterPull
 * removes a page after one fetch. Requests get an error status for a missing or unknown h
 * parameter, or when the last X-Forwarded-For address is not allowed.
 */
package com.dalnorex.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnorex.ExampleApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DalnoRexCacheServletTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fetchGivesTheOriginalPageWithItsContentType() throws Exception {
        try (ExampleApp app = new ExampleApp(tmp.getRoot()).start()) {
            byte[] index = app.read("index.html");

            // The body equals the file on disk, without the scripts the filter injects.
            ExampleApp.Response page = app.get("/DalnoRexCache?h=" + app.token());
            assertEquals(200, page.status);
            assertTrue(page.contentType, page.contentType.startsWith("text/html"));
            assertArrayEquals(index, page.body);

            // The dalnoRexTest query stores the page under the fixed id test, which the next fetch
            // reads back.
            app.get("/index.html?dalnoRexTest=true");
            assertArrayEquals(index, app.get("/DalnoRexCache?h=test").body);
        }
    }

    @Test
    public void deleteAfterPullRemovesTheFetchedPage() throws Exception {
        try (ExampleApp app = new ExampleApp(tmp.getRoot(), "DeleteAfterPull=true").start()) {
            String token = app.token();

            assertEquals(200, app.get("/DalnoRexCache?h=" + token).status);
            // The second fetch of the same token gets 404 because the first one removed the page.
            assertEquals(404, app.get("/DalnoRexCache?h=" + token).status);
        }
    }

    @Test
    public void checksTheParameterAndTheLastForwardedAddress() throws Exception {
        try (ExampleApp app = new ExampleApp(tmp.getRoot()).start()) {
            String path = "/DalnoRexCache?h=" + app.token();

            // No h gives 400; an unknown id gives 404 with a text/plain content type.
            assertEquals(400, app.get("/DalnoRexCache").status);
            ExampleApp.Response unknown = app.get("/DalnoRexCache?h=%3Cb%3Eunknown");
            assertEquals(404, unknown.status);
            assertTrue(unknown.contentType, String.valueOf(unknown.contentType).startsWith("text/plain"));
            assertEquals(403, app.get(path, "X-Forwarded-For", "198.51.100.7").status);
            assertEquals(200, app.get(path, "X-Forwarded-For", "203.0.113.9").status);
            assertEquals(200, app.get(path, "X-Forwarded-For", "198.51.100.7, 203.0.113.9").status);
            assertEquals(403, app.get(path, "X-Forwarded-For", "203.0.113.9, 198.51.100.7").status);
        }
    }
}
