package valneria.utils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a verification answer, an XML document whose result element is "success" or "fail" and
 * whose message element holds the code or text that goes with it.
 */
public class ResultParser {
    private String result = "";
    private String message = "";

    public void parse(XmlPullParser parser) throws Exception {
        String tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.END_TAG) {
                tag = null;
            } else if (event == XmlPullParser.TEXT && tag != null) {
                if (tag.equalsIgnoreCase("result")) result = parser.getText().trim();
                else if (tag.equalsIgnoreCase("message")) message = parser.getText().trim();
            }
        }
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
