/*
 * Helpers that step an XmlPullParser through simple elements: reading the text of a leaf element,
 * asserting the current event, skipping whitespace-only text and skipping an unwanted element up
 * to its end tag.
 */
package org.kxml.generator.runtime;

import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * Utility methods for the XmlPullParser.
 * </p>
 */
public class XPPUtils {


	/**
	 * Expects the parser on the start tag of tag. Reads one text, CDATA or WBXML opaque event, or
	 * "" for an empty element, and leaves the parser on that element's END_TAG; it throws if
	 * anything else follows.
	 */
	public static String parseSimpleStringTag(XmlPullParser p, String tag)
			throws XmlPullParserException, IOException {
		p.next();
		String value = null;

		if (p.getEventType() == XmlPullParser.TEXT) {
			value = p.getText();
			p.next();
		} else if (p.getEventType() == XmlPullParser.CDSECT) {
			value = p.getText();
			p.next();
		} else if (p.getEventType() == WbxmlParser.WAP_EXTENSION
				&& p instanceof WbxmlParser) {
			WbxmlParser wp = (WbxmlParser) p;
			int wapCode = wp.getWapCode();
			switch (wapCode) {
			// opaque literal data
			case Wbxml.OPAQUE:
				// The opaque bytes are turned into text with the platform default charset.
				byte[] bval = (byte[]) wp.getWapExtensionData();
				value = new String(bval);
				p.next();
				break;
			default:
				throw new XmlPullParserException("Unknown wapId " + wapCode);
			}
		} else {
			value = "";
		}

		require(p, XmlPullParser.END_TAG, null, tag);
		return value;
	}

	public static void require(XmlPullParser p, int type, String namespace, String name)
			throws XmlPullParserException {
		if (type != p.getEventType()
				|| (namespace != null && !namespace.equals(p.getNamespace()))
				|| (name != null && !name.equals(p.getName()))) {
			StringBuffer sb = new StringBuffer();
			sb.append("Expected ").append(
					XmlPullParser.TYPES[type]).append(
					p.getPositionDescription()).append(
					" -- Found ").append(
					XmlPullParser.TYPES[p.getEventType()]);
			throw new XmlPullParserException(sb.toString());
		}
	}

	/**
	 * Advances one event; if it is whitespace-only text it advances again, so the parser lands on
	 * the next markup event, while non-blank text throws.
	 */
	public static void nextSkipSpaces(XmlPullParser p) throws XmlPullParserException, IOException {
		int type = p.next();

		if (type == XmlPullParser.TEXT) {
			if (!p.isWhitespace()) {
				String s = p.getText();
				if (s.length() > 0)
					throw new XmlPullParserException("Unexpected text: " + s);
			}
			p.next();
		}
	}

	public static void skipUnknownToken(XmlPullParser p, String name)
			throws XmlPullParserException, IOException {
		do {
			p.next();
		} while (p.getEventType() != XmlPullParser.END_TAG || !name.equals(p.getName()));
	}

}
