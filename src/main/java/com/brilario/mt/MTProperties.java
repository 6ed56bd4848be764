/*
 * Holds named settings as byte arrays in an in-memory table, loaded once from the persistence
 * manager in the constructor. Each write is persisted at once. Typed helpers store strings as
 * UTF-8 and longs as 8-byte values. Connection settings fall back to the current connection config
 * until they are stored, and the server endpoint URLs are built from them. A synchronized counter
 * hands out document numbers.
 */
package com.brilario.mt;

import com.brilario.mt.entity.Property;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;

public class MTProperties {

	public static final String LAST_SYNC = "last_sync";
	public static final String CERTIFICATE = "certificate";
	public static final String ORDER_COUNTER = "order_counter";
	public static final String DISTRIBUTOR_NAME = "distributor_name";
	public static final String AGENT_ID = "agent_id";
	public static final String AGENT_NAME = "agent_name";
	public static final String KPP = "kpp";
	public static final String INN = "inn";
	public static final String LAST_SYNC_STATUS = "last_sync_status";
	public static final String ENABLE_CREATE_ORDER = "enable_create_order";

	private static final String SERVLET_CONTEXT = "/device";

	/**
	 * In-memory copy of every stored Property, keyed by name. Reads never touch storage; all
	 * writes go through set or remove.
	 */
	private Hashtable<String, Property> cache = new Hashtable<String, Property>();

	public byte[] get(String key) {
		Property value = cache.get(key);
		return value != null ? value.getValue() : null;
	}

	/**
	 * Creates the Property on first use of a key and otherwise reuses the cached one. Either way
	 * it is persisted right after the value changes.
	 */
	public void set(String key, byte[] value) {
		Property prop = cache.get(key);
		if (prop == null) {
			prop = new Property();
			prop.setName(key);
			cache.put(key, prop);
		}
		prop.setValue(value);
		MT.pm().persist(prop);
	}

	/**
	 * Deletes from storage only keys that are in the cache. An unknown key does nothing.
	 */
	public void remove(String key) {
		Property prop = cache.get(key);
		if (prop != null) {
			cache.remove(key);
			MT.pm().delete(prop);
		}
	}

	public String getAsString(String key) {
		byte[] bts = get(key);
		if (bts != null) {
			try {
				return new String(bts, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			return null;
		}
	}

	/**
	 * Reads the first 8 bytes as a big-endian long, the format written by set(key, long). A
	 * shorter array fails in readLong, and that failure is rethrown as a RuntimeException.
	 */
	public Long getAsLong(String key) {
		byte[] bts = get(key);
		if (bts != null) {
			InputStream bis = new ByteArrayInputStream(bts);
			DataInputStream dis = new DataInputStream(bis);
			try {
				return dis.readLong();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					bis.close();
					dis.close();
				} catch (IOException e) {
					;
				}
			}
		} else {
			return null;
		}
	}

	public void set(String key, String value) {
		try {
			set(key, value.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * DataOutputStream writes the value big-endian, so 1L is stored as seven zero bytes followed
	 * by 0x01.
	 */
	public void set(String key, long value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			dos.writeLong(value);
			set(key, out.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				dos.close();
				out.close();
			} catch (IOException e) {
				;
			}
		}

	}

	/**
	 * The counter is read, incremented and persisted under the object lock, so concurrent callers
	 * never get the same number. The constructor seeds it with 0, so the first number is 1.
	 */
	public synchronized long nextDocumentNum() {
		Long num = getAsLong(ORDER_COUNTER);
		num++;
		set(ORDER_COUNTER, num);
		return num;
	}

	/**
	 * Any stored value other than exactly "false", or no value at all, means orders are enabled.
	 */
	public boolean isOrderEnabled() {
		String value = getAsString(ENABLE_CREATE_ORDER);
		return !"false".equals(value);
	}

	public void setOrderEnabled(boolean value) {
		set(ENABLE_CREATE_ORDER, Boolean.toString(value));
	}

	/**
	 * Writes the currently effective host, ports and context into storage. After that, a change in
	 * the connection config no longer affects them.
	 */
	public void saveConnectionConfig() {
		setHost(getHost());
		setHttpsPort(getHttpsPort());
		setSecurePort(getHttpsAuthPort());
		setAppContextUri(getAppContextURI());
	}

	/**
	 * A stored value wins. Without one, the host comes from the current connection config.
	 */
	public String getHost() {
		return getAsString("host") == null ? MT.config().currentConnectionConfig().getHost() : getAsString("host");
	}

	public void setHost(String host) {
		set("host", host);
	}

	public String getHttpsPort() {
		return getAsString("https_port") == null ? MT.config().currentConnectionConfig().getHttpsPost() : getAsString("https_port");
	}

	public void setHttpsPort(String port) {
		set("https_port", port);
	}

	public String getHttpsAuthPort() {
		return getAsString("secure_port") == null ? MT.config().currentConnectionConfig().getHttpsAuthPost()
				: getAsString("secure_port");
	}

	public void setSecurePort(String port) {
		set("secure_port", port);
	}

	/**
	 * The config context gets a leading "/" here, while a stored value is used as is. A config
	 * context of c gives "/c".
	 */
	public String getAppContextURI() {
		return getAsString("server_context") == null ? "/" + MT.config().currentConnectionConfig().getContext()
				: getAsString("server_context");
	}

	public void setAppContextUri(String uri) {
		set("server_context", uri);
	}

	public String getServerUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append(getHost());
		sb.append(":");
		sb.append(getHttpsPort());
		sb.append(getAppContextURI());
		return sb.toString();
	}

	public String getServerHttpsAuthURL() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append(getHost());
		sb.append(":");
		sb.append(getHttpsAuthPort());
		sb.append(getAppContextURI());
		return sb.toString();
	}

	public static enum DestinationURL {
		TOKEN, XSYNC, CHANNELS, RSS, DOC, TRACEBACK, KILL_SESSION, CANCEL, TEST, PUSH, IMAGES
	}

	/**
	 * TOKEN and TRACEBACK go to the plain HTTPS port; every other destination goes to the secure
	 * port. All of them get "/device" and a path, for example the base URL plus "/device/cert" for
	 * TOKEN.
	 */
	public String url(DestinationURL type) {
		switch (type) {
		case TOKEN:
			return getServerUrl() + SERVLET_CONTEXT + "/cert";
		case TRACEBACK:
			return getServerUrl() + SERVLET_CONTEXT + "/traceback";
		case XSYNC:
			return getServerHttpsAuthURL() + SERVLET_CONTEXT + "/sync";
		case CHANNELS:
			return getServerHttpsAuthURL() + SERVLET_CONTEXT + "/channels";
		case RSS:
			return getServerHttpsAuthURL() + SERVLET_CONTEXT + "/rss";
		case DOC:
			return getServerHttpsAuthURL() + SERVLET_CONTEXT + "/doc";
		case KILL_SESSION:
			return getServerHttpsAuthURL() + SERVLET_CONTEXT + "/killSession";
		case CANCEL:
			return getServerHttpsAuthURL() + SERVLET_CONTEXT + "/cancel";
		case TEST:
			return getServerHttpsAuthURL() + SERVLET_CONTEXT + "/test";
		case PUSH:
			return getServerHttpsAuthURL() + SERVLET_CONTEXT + "/push";
		case IMAGES:
			return getServerHttpsAuthURL() + SERVLET_CONTEXT + "/images";
		}
		// Every listed constant returns above, so this runs only for a constant added without a
		// case.
		throw new RuntimeException("Unknown destination " + type);
	}

	/**
	 * Fills the cache from every stored Property before any get or set, which is why the counter
	 * check below can rely on it.
	 */
	protected MTProperties() {
		Iterator<Property> iterator = MT.pm().query(Property.class).iterate();
		while (iterator.hasNext()) {
			Property p = iterator.next();
			cache.put(p.getName(), p);
		}
		iterator.remove();

		if (get(ORDER_COUNTER) == null) {
			set(ORDER_COUNTER, 0L);
		}
	}
}
