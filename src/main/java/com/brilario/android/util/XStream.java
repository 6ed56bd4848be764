package com.brilario.android.util;

/**
 * The XStream through which the app reads and writes its own XML (settings, configurations, bind
 * classes). Since XStream 1.4.18 only types that were allowed can be read; besides XStream's
 * standard types (primitives, strings, dates, collections and maps) this allows the app's own
 * classes, those under com.brilario.
 */
public class XStream extends com.thoughtworks.xstream.XStream {

	public XStream() {
		super();
		allowTypesByWildcard(new String[] { "com.brilario.**" });
	}
}
