/*
 * Turns one script element of the scripts XML into its name, its text content and case-insensitive
 * multiline patterns that say where the text goes and when not to insert it. Scripts named top or
 * bottom get default anchors after the opening body tag or before the closing body tag when no
 * position attribute is given.
 */
package com.dalnorex.filter;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DalnoRexScript {

    public DalnoRexScript(Node scriptTag) {

        NamedNodeMap atts = scriptTag.getAttributes();

        this.name = value(atts, "name");
        this.content = scriptTag.getTextContent();
        // The condition is compiled as given; an invalid regex throws PatternSyntaxException from
        // the constructor.
        this.doNotReplace = value(atts, "DoNotReplaceCondition") != null ? Pattern.compile(value(atts,
            "DoNotReplaceCondition"), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE) : null;

        final String be = value(atts, "InsertBefore");
        final String ae = value(atts, "InsertAfter");

        // Precedence: an explicit InsertBefore wins; otherwise a script named bottom, in any case,
        // with no InsertAfter defaults to matching </body>.
        this.insertBefore = be != null ? Pattern.compile(be, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE)
            : ("bottom".equalsIgnoreCase(this.name) && (ae == null) ? Pattern.compile("</body>", Pattern.MULTILINE
                | Pattern.CASE_INSENSITIVE) : null);

        // Resolved after insertBefore so the top default applies only when no before-pattern was
        // set. Example: top with neither attribute matches the opening body tag including its
        // attributes; top with InsertBefore gets no after-pattern. Other names without attributes
        // end with both patterns null.
        this.insertAfter = ae != null ? Pattern.compile(ae, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE)
            : ("top".equalsIgnoreCase(this.name) && (this.insertBefore == null) ? Pattern.compile("<body[^>]*>",
                Pattern.MULTILINE | Pattern.CASE_INSENSITIVE) : null);
    }

    /**
     * Returns null for an absent attribute, which each caller treats as not configured.
     */
    private String value(NamedNodeMap atts, String name) {

        Node att = atts.getNamedItem(name);
        return att != null ? att.getTextContent() : null;
    }

    public final String name;

    public final String content;

    public final Pattern doNotReplace;

    public final Pattern insertBefore;

    public final Pattern insertAfter;

    private final static Logger log = LoggerFactory.getLogger(DalnoRexScriptInjectFilter.class);

}
