/*
 * Builds DalnoRexScript from a parsed script element and checks its insertion patterns. The names
 * top and bottom, in any case, default to after the body start tag and before the closing body
 * tag. A given InsertBefore or InsertAfter attribute replaces the default.
 */
package com.dalnorex.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class DalnoRexScriptTest {

    /**
     * The attributes are pasted into a script start tag, so entities such as &lt; are decoded by
     * the XML parser before DalnoRexScript reads them.
     */
    private static DalnoRexScript script(String attributes) throws Exception {
        return new DalnoRexScript(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(("<script " + attributes + ">x</script>").getBytes("UTF-8")))
            .getDocumentElement());
    }

    @Test
    public void topAndBottomDefaultToTheBodyTags() throws Exception {
        DalnoRexScript top = script("name='TOP'");
        DalnoRexScript bottom = script("name='bottom'");

        assertEquals("<body[^>]*>", top.insertAfter.pattern());
        assertNull(top.insertBefore);
        assertEquals("</body>", bottom.insertBefore.pattern());
        assertNull(bottom.insertAfter);
        // A name other than top or bottom gets no default pattern.
        assertNull(script("name='other'").insertAfter);
    }

    @Test
    public void givenPatternsWinOverTheDefaults() throws Exception {
        // Giving top an InsertBefore drops its default InsertAfter, so only one pattern is set.
        DalnoRexScript top = script("name='top' InsertBefore='&lt;h1'");
        DalnoRexScript bottom = script("name='bottom' InsertAfter='&lt;/h1&gt;'");

        assertEquals("<h1", top.insertBefore.pattern());
        assertNull(top.insertAfter);
        assertEquals("</h1>", bottom.insertAfter.pattern());
        assertNull(bottom.insertBefore);
    }
}
