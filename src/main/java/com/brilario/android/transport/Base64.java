package com.brilario.android.transport;

/**
 * The same Base64 as the xml runtime's (single-line encoding, decoding across line breaks), under
 * the name the transport code uses.
 */
public class Base64 extends org.kxml.generator.runtime.Base64 {
}
