/*
 * Reads a version-check reply given as XML text and keeps its version, action type and URL. parse
 * builds a namespace-aware pull parser over the string and walks it in parseXml, which reads each
 * known element's text through readTagText and readText; description and the two error elements
 * are consumed but discarded. Errors met while walking are logged, not thrown, so the getters
 * return null for any value not reached.
 */
package app.message.api;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.util.LogUtils;

public class VersionCheckResponse {
    private String actionType;
    private String version;
    private String url;
    /**
     * A null namespace makes require match the tag name without checking its namespace.
     */
    private static final String namespace = null;

    /**
     * Event types 2 and 3 are START_TAG and END_TAG: the parser must sit on the opening tag of str
     * before reading and on its closing tag after, or require throws.
     */
    private String readTagText(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, namespace, str);
        String value = readText(xmlPullParser);
        xmlPullParser.require(3, namespace, str);
        return value;

    }

    private void parseXml(XmlPullParser xmlPullParser) {
        int eventType;
        String name = "";
        try {
            eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                name = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("version")) {
                            version = readTagText(xmlPullParser, "version");
                            break;
                        } else if (name.equals("description")) {
                            readTagText(xmlPullParser, "description");
                            break;
                        } else if (name.equals("actionType")) {
                            actionType = readTagText(xmlPullParser, "actionType");
                            break;
                        } else if (name.equals("url")) {
                            url = readTagText(xmlPullParser, "url");
                            break;
                        } else if (name.equals("error_code")) {
                            readTagText(xmlPullParser, "error_code");
                            break;
                        } else if (name.equals("error_text")) {
                            readTagText(xmlPullParser, "error_text");
                            break;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        xmlPullParser.getText();
                        break;
                }
                // readTagText leaves the parser on the element's end tag, so next moves past it to
                // the following event.
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            LogUtils.error("VersionCheckResponse", e.getClass().getName() + " in parseXML", e);
        }

    }

    /**
     * Advances one event: if it is text, returns it and moves on to the end tag; for an empty
     * element the next event is already the end tag and the result is an empty string.
     */
    private String readText(XmlPullParser xmlPullParser) throws XmlPullParserException {
        String result = "";
        try {
            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                result = xmlPullParser.getText();
                xmlPullParser.nextTag();
            }
        } catch (IOException e) {
            LogUtils.error("VersionCheckResponse", e.getClass().getName() + " in readText", e);
        }
        return result;
    }

    public String getActionType() {
        return this.actionType;
    }

    public void parse(String str) throws XmlPullParserException {
        XmlPullParserFactory newInstance = XmlPullParserFactory.newInstance();
        newInstance.setNamespaceAware(true);
        XmlPullParser newPullParser = newInstance.newPullParser();
        newPullParser.setInput(new StringReader(str));
        parseXml(newPullParser);
    }

    public String getVersion() {
        return this.version;
    }

    public String getUrl() {
        return this.url;
    }
}
