/*
 * Runs the example app in Jetty and checks the filter end to end over HTTP. It covers where the
 * top and bottom scripts land in index.html and which requests pass through byte for byte. It also
 * covers how the Disable and IgnoreHttpStatusCode settings change this, that edited script and
 * property files take effect on the next request, and that a cached page read through the filter
 * comes back as stored. Each test works on its own copy of the example in a temporary folder.
 */
package com.dalnorex.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnorex.ExampleApp;

import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DalnoRexScriptInjectFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void injectsBothScriptsWithRootPathAndCacheToken() throws Exception {
        try (ExampleApp app = new ExampleApp(tmp.getRoot()).start()) {
            String page = app.get("/index.html").text();

            // The top script follows the body start tag, with a protocol-relative URL to the test
            // server's host and port; the bottom one precedes the closing body tag and carries a
            // 32-digit hex token.
            assertTrue(page, page.contains("<body class=\"example\"><script src=\"//localhost:" + app.port() + "/top.js\"></script>\n<p>"));
            assertTrue(page, Pattern.compile("</p>\n<script>var dalnoRexToken = '[0-9a-f]{32}';</script></body>").matcher(page).find());
        }
    }

    @Test
    public void doNotReplaceConditionSkipsOnlyItsScript() throws Exception {
        try (ExampleApp app = new ExampleApp(tmp.getRoot()).start()) {
            // The page already holds a dalnoRexToken script, so only the top script is added and
            // the bottom one is skipped.
            app.write("token.html", "<html><body><script>var dalnoRexToken = 'x';</script></body></html>");

            assertEquals("<html><body><script src=\"//localhost:" + app.port() + "/top.js\"></script>"
                + "<script>var dalnoRexToken = 'x';</script></body></html>", app.get("/token.html").text());
        }
    }

    @Test
    public void passesThroughCookieQueryNonHtmlAndNon200Unchanged() throws Exception {
        try (ExampleApp app = new ExampleApp(tmp.getRoot()).start()) {
            byte[] index = app.read("index.html");
            app.write("page.txt", "<body>text</body>");

            // Each of these must come back unchanged: a DoNotProcessCookie cookie, the
            // dalnoRexDoNotProcess query flag, a non-HTML file that holds a body tag, and a
            // non-200 answer.
            assertArrayEquals(index, app.get("/index.html", "Cookie", "DoNotProcessCookie=1").body);
            assertArrayEquals(index, app.get("/index.html?dalnoRexDoNotProcess=true").body);
            assertEquals("<body>text</body>", app.get("/page.txt").text());
            // a Range request makes the default servlet answer 206 Partial Content
            ExampleApp.Response partial = app.get("/index.html", "Range", "bytes=0-");
            assertEquals(206, partial.status);
            // A 206 status is not 200, so the body is left as it is on disk.
            assertArrayEquals(index, partial.body);
        }
    }

    @Test
    public void disablePassesThroughAndIgnoreHttpStatusCodeInjects() throws Exception {
        // Each app gets its own folder because ExampleApp only copies files that don't yet exist
        // and appends settings, so a shared folder would keep the previous settings.
        try (ExampleApp app = new ExampleApp(tmp.newFolder(), "Disable=true").start()) {
            assertArrayEquals(app.read("index.html"), app.get("/index.html").body);
        }
        try (ExampleApp app = new ExampleApp(tmp.newFolder(), "IgnoreHttpStatusCode=true").start()) {
            ExampleApp.Response partial = app.get("/index.html", "Range", "bytes=0-");
            assertEquals(206, partial.status);
            // With IgnoreHttpStatusCode the same 206 answer does get the top script.
            assertTrue(partial.text().contains("top.js"));
        }
    }

    @Test
    public void reloadsChangedScriptsAndPropertiesWithoutRestart() throws Exception {
        try (ExampleApp app = new ExampleApp(tmp.getRoot()).start()) {
            assertTrue(app.get("/index.html").text().contains("top.js"));

            // write dates the file later than the loaded one, so the next request uses the new
            // script list; the $1 and \d must appear literally in the page, not be treated as
            // replacement or regex syntax.
            app.write("WEB-INF/DalnoRexScripts.xml", "<scripts><script name=\"top\">&lt;!--reloaded $1 \\d--&gt;</script></scripts>");
            String page = app.get("/index.html").text();
            assertTrue(page, page.contains("<body class=\"example\"><!--reloaded $1 \\d-->"));
            assertFalse(page, page.contains("top.js"));

            // After the properties are rewritten with Disable=true, the next response equals the
            // file on disk, with no restart in between.
            app.write("WEB-INF/DalnoRex.properties", "AllowedAddresses=203.0.113.0/24\nDisable=true\n");
            assertArrayEquals(app.read("index.html"), app.get("/index.html").body);
        }
    }

    @Test
    public void cachedPageThroughTheFilterStaysAsStored() throws Exception {
        // The servlet is registered on the context before start, so it is running when the server
        // comes up.
        ExampleApp app = new ExampleApp(tmp.getRoot());
        app.context.addServlet("com.dalnorex.servlet.DalnoRexCacheServlet", "/pages");
        try (ExampleApp started = app.start()) {
            // token() fetches index.html through the filter, which stores the page under that
            // token; reading it back from /pages also goes through the filter, yet it must equal
            // the file unchanged.
            assertArrayEquals(app.read("index.html"), app.get("/pages?h=" + app.token()).body);
        }
    }
}
