/*
 * Manages the app's local SQLite database and device certificate during setup. It checks and
 * migrates the current database, creates a new one from the bundled asset, finds candidate
 * databases on every storage card, copies them between internal and external storage, and tests
 * the server connection with the certificate stored inside a database. Most public operations run
 * on a shared cached thread pool and report only through a ProgressListener, using onStart,
 * onProgress, onEnd or onException, rather than through return values. The expected schema version
 * is read once from the db.version asset, then compared against and stamped onto databases. The
 * chosen database path and its uid are kept in MT.config(), which checkCurrentDatabase, createDb,
 * setupCurrentDb and selectDatabase read or update.
 */
package com.brilario.mt.controller;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.brilario.android.activity.ProgressListener;
import com.brilario.android.persistence.PersistenceManager;
import com.brilario.android.transport.Base64;
import com.brilario.android.transport.SslAuthHttpClient;
import com.brilario.android.transport.TransportException;
import com.brilario.android.util.StorageOptions;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.SharedPreferencesConfig;
import com.brilario.mt.entity.SortRule;
import com.brilario.mt.sync.SecureHttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SetupController {

	/**
	 * Name of the bundled asset that createDb copies, and the preferred file name that nextDbName
	 * picks.
	 */
	public static final String DB_NAME = "mt.sqlite";
	public static final String DB_PATH = "/data/data/com.brilario.mt/databases/";
	public static final String SENDER_ID = "ACMESALES";
	
	/**
	 * Outcomes of checkCurrentDatabase: NOT_FOUND when no path is stored or the file is gone,
	 * OPEN_ERROR for any failure while opening or migrating, VERSION_MISMATCH when no migration
	 * step fits, READY otherwise.
	 */
	public enum DbCheckResult { NOT_FOUND, TOO_MANY_DB_FILES_FOUND, OPEN_ERROR, VERSION_MISMATCH, READY }

	/**
	 * Describes one database file found or copied; the controller sets cardPath, cardLabel and
	 * extStorage directly after construction, so they can differ from the constructor arguments.
	 */
	public static class DbInfo implements Serializable {
		/**
		 * Distributor name read from the file, "?" when its agent join has no row, or empty for
		 * the current database in copyDbToExternalStorage.
		 */
		String companyName;
		String agentName;
		boolean extStorage;
		File file;
		
		/**
		 * Path and label of the storage card that holds the file, "?" when StorageOptions knows no
		 * card for it, and null in the DbInfo that copyDb returns.
		 */
		String cardLabel;
		String cardPath; 
		

		public DbInfo(File file, String companyName, String agentName, boolean e) {
			super();
			this.file = file;
			this.companyName = companyName;
			this.agentName = agentName;
			this.extStorage = e;
		}

		public File getFile() {
			return file;
		}

		public String getCompanyName() {
			return companyName;
		}

		public String getAgentName() {
			return agentName;
		}

		public boolean isExtStorage() {
			return extStorage;
		}

		public String getCardPath() {
			return cardPath;
		}

		public String getCardLabel() {
			return cardLabel;
		}

	}
	
	/**
	 * Shared by all asynchronous operations; a cached pool starts threads as needed, so separate
	 * calls may run at the same time, with no order between them.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	
	private static SetupController inst;
	
	/**
	 * Schema version the app expects, read from the db.version asset; it stays 0 if the asset
	 * cannot be read.
	 */
	private int actualDbVersion;
	
	private SetupController() {
		try {
			// Reads at most 128 bytes in one read and parses them as a decimal integer, so the
			// asset must hold only the number.
			InputStream is = MT.getContext().getAssets().open("db.version");
			try {
				byte[] b = new byte[128];
				int length = is.read(b);
				actualDbVersion = Integer.parseInt(new String(b, 0, length));
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the stored current database on a pool thread: it must exist, open, and be at
	 * actualDbVersion or migratable to it. Progress values mark the step reached: 1 file found, 2
	 * opened, 3 version already current, 4 migration starting.
	 */
	public void checkCurrentDatabase(final ProgressListener<DbCheckResult> listener) {
		threadPool.execute(new Runnable() {
			public void run() {
				listener.onStart(null);
				String newFname;
				newFname = MT.config().getCurrentDbPath();
				if (newFname == null || !new File(newFname).exists()) {
					listener.onEnd(DbCheckResult.NOT_FOUND);
					return;
				}
				Log.v("ACMESALES", "DB path " + newFname + ", config=" + MT.config().currentConnectionConfig().getId());
				listener.onProgress(null, 1);
				SQLiteDatabase db;
				try {
					// Opened read-only just to read the version and closed before any migration,
					// which opens the file through its own handles.
					db = SQLiteDatabase.openDatabase(newFname, null, SQLiteDatabase.OPEN_READONLY);
					listener.onProgress(null, 2);
					int version;
					try {
						version = db.getVersion(); 
					} finally {
						db.close();
					}
					// For example, a file at version 13 with actualDbVersion 14 is migrated, while
					// a file at 12 with 14 expected gets VERSION_MISMATCH, because canMigrate
					// allows only single steps.
					if (version != actualDbVersion) {
						if (!canMigrate(version, actualDbVersion)) {
							listener.onEnd(DbCheckResult.VERSION_MISMATCH);
							return;
						}
						listener.onProgress(null, 4);
						migrateCurrentDb(newFname, version, actualDbVersion);
					} else {
						listener.onProgress(null, 3);
					}
				} catch (Throwable e) {
					MT.config().removeCurrentDbPath();
					listener.onEnd(DbCheckResult.OPEN_ERROR);
					return;
				}
				listener.onEnd(DbCheckResult.READY);
			}
		});
	}
	
	/**
	 * Records dbPath as current, together with the uid that PersistenceManager reports;
	 * selectDatabase later compares candidate files against that uid.
	 */
	public void setupCurrentDb(String dbPath) {
		MT.config().setCurrentDbPath(dbPath);
		MT.config().setCurrentDbUid(PersistenceManager.getDatabaseUid());
	}
	
	/**
	 * Creates a new database at path by copying the bundled asset, stamping it with
	 * actualDbVersion and making it current. The listener gets onEnd only after success; on any
	 * failure it gets onException and the stored configuration is left unchanged.
	 */
	public void createDb(final String path, final ProgressListener listener) {
		threadPool.execute(new Runnable() {
			public void run() {
				listener.onStart(null);
				try {
					InputStream is = MT.getContext().getAssets().open(DB_NAME);
					OutputStream os;
					try {
						os = new FileOutputStream(path);
					} catch (IOException e) {
						// The input stream is closed here because the finally block below has not
						// been reached when the output file cannot be opened.
						is.close();
						throw e;
					}
					try {
						byte[] b = new byte[1024];
						while (true) {	
							int length = is.read(b);
							// read returns -1 at end of stream; a return of 0 also ends the copy.
							if (length <= 0) break; 
							os.write(b, 0, length);
						}
					} finally {
						try { os.close(); } catch (IOException e) { /* ignore */ }
						is.close();
					}
					SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
					try {
						// A failure to enable foreign keys is ignored, and the version is still
						// stamped.
						db.execSQL("PRAGMA foreign_keys = ON;");
					} catch (Throwable e) {
						// ignored
					}
					try {
						// Stamping actualDbVersion makes the next checkCurrentDatabase report
						// READY without a migration.
						db.setVersion(actualDbVersion);
					} finally {
						db.close();
					}
				} catch (Throwable e) {
					listener.onException(null, e);
					return;
				}
				// The configuration changes only after the file is complete; then the persistence
				// manager is initialised for the new path.
				MT.config().setCurrentDbPath(path);
				MT.config().setCurrentDbUid(PersistenceManager.getDatabaseUid());
				MT.initPersistenceManager();
				listener.onEnd(null);
			}
		});	
	}
	
	/**
	 * Only the single steps 12 to 13 and 13 to 14 are supported; any other pair, including 12 to
	 * 14 or a downgrade, returns false.
	 */
	public boolean canMigrate(int fromDbVersion, int toDbVersion) {
		return (fromDbVersion == 12 && toDbVersion == 13) || (fromDbVersion == 13 && toDbVersion == 14);
	}

	/**
	 * Upgrades the database at currentDbPath by one step and does nothing for other pairs;
	 * checkCurrentDatabase calls it only after canMigrate accepts the pair.
	 */
	public void migrateCurrentDb(String currentDbPath, int fromDbVersion, int toDbVersion) throws Exception {
		if ((fromDbVersion == 12 && toDbVersion == 13)) {
			if (!MT.isPmReady()) {
				MT.initPersistenceManager();
			}
			// Each existing SortRule is read through the persistence manager and written back with
			// MTController.saveRule; then the version is set through MT.db() before MT is
			// deconfigured.
			Iterator<SortRule> iter = MT.pm().query(SortRule.class).iterate();
			while (iter.hasNext()) {
				SortRule rule = iter.next();
				MTController.getInst().saveRule(rule);
			}
			MT.db().setVersion(toDbVersion);
			MT.deconfigure();
		} else if ((fromDbVersion == 13 && toDbVersion == 14)) {
			// MT is deconfigured before this branch opens its own read-write handle on the file,
			// and again after that handle is closed.
			MT.deconfigure();
			SQLiteDatabase db = SQLiteDatabase.openDatabase(currentDbPath, null, SQLiteDatabase.OPEN_READWRITE);
			try {
				db.execSQL("PRAGMA foreign_keys = ON;");
			} catch (Throwable e) {
				// ignored
			}
			try {
				// A failure here, such as RetailTask not existing, is ignored so the upgrade can
				// go on.
				db.execSQL("drop table RetailTask");
			} catch (Throwable e) {
			}
			try {
				db.execSQL("drop table if exists Task");
				// Version 14 is set only if dropping Task succeeds; the handle is closed either
				// way.
				db.setVersion(14);
			} finally {
				db.close();
			}
			MT.deconfigure();
		}
	}


	/**
	 * Runs searchDbSynchronous on a pool thread; onEnd gets every database found, possibly as an
	 * empty array, and any failure goes to onException.
	 */
	public void searchDb(final ProgressListener<DbInfo[]> listener) {
		threadPool.execute(new Runnable() {
			public void run() {
				listener.onStart(null);
				DbInfo[] result;
				try {
					result = searchDbSynchronous();
					System.out.println(result.length);
					listener.onEnd(result);
				} catch (Throwable e) {
					listener.onException(null, e);
				}
			}
		});
	}
	
	/**
	 * Copies the current database to the external card. The source DbInfo has empty company and
	 * agent names and card details looked up from the current path, "?" when no card matches. With
	 * no external card the listener gets onException at once on the calling thread, and no copy
	 * starts.
	 */
	public void copyDbToExternalStorage(ProgressListener<DbInfo> listener) {
		StorageOptions.CardInfo destinationCard = StorageOptions.getInst().externalStorage();
		if (destinationCard == null) {
			listener.onException(null, new ControllerException("External card not found"));
			return;
		}
		StorageOptions.CardInfo myCard = StorageOptions.getInst().forPath(MT.config().getCurrentDbPath());
		DbInfo src = new DbInfo(new File(MT.config().getCurrentDbPath()), "", "", myCard != null && myCard.isExternal());
		src.cardPath = myCard != null ? myCard.getPath() : "?";
		src.cardLabel = myCard != null ? myCard.getLabel() : "?";
		copyDb(src, StorageOptions.getInst().externalStorage(), listener);
	}
	
	public void copyDbToInternalStorage(DbInfo src, ProgressListener<DbInfo> listener) {
		copyDb(src, StorageOptions.getInst().internalStorage(), listener);
	}
	
	/**
	 * Copies the file of src into the home directory of dst on a pool thread, under a name from
	 * nextDbName, so an existing file there is not chosen as the target. The returned DbInfo keeps
	 * the names and extStorage flag of src.
	 */
	private void copyDb(final DbInfo src, final StorageOptions.CardInfo dst, final ProgressListener<DbInfo> listener) {
		threadPool.execute(new Runnable() {
			public void run() {
				listener.onStart(null);
				try {
					File dstDir = new File(dst.homeDir());
					if (!dstDir.exists()) dstDir.mkdirs();
					
					File dstFile = nextDbName(dstDir, 0);
					
					InputStream in = null;
					OutputStream out = null;
					try 
					{
						out = new FileOutputStream(dstFile);
						in = new FileInputStream(src.getFile());
						// Streams 4096 bytes at a time until read returns -1.
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
					} finally {
						if (in != null) in.close();
						if (out != null) out.close();
					}
					listener.onEnd(new DbInfo(dstFile, src.companyName, src.agentName, src.extStorage));
				} catch (Throwable e) {
					listener.onException(null, e);
				} 
			}
		});
	}
	
	/**
	 * Returns the first free file name in dir: mt.sqlite if it is absent, otherwise mt0.sqlite,
	 * mt1.sqlite and so on, recursing once for each taken name. For example, with mt.sqlite and
	 * mt0.sqlite present, a call with n 0 recurses to n 1 and returns mt1.sqlite.
	 */
	public File nextDbName(File dir, int n) {
		if (n == 0 && !(new File(dir, DB_NAME)).exists()) {
			return new File(dir, DB_NAME);
		} else {
			if (!(new File(dir, "mt" + n + ".sqlite")).exists()) {
				return new File(dir, "mt" + n + ".sqlite"); 
			} else {
				return nextDbName(dir, n + 1);
			}
		}
	}

	/**
	 * Scans every storage card path that StorageOptions reports and gathers the databases found
	 * under each one, in card order.
	 */
	public DbInfo[] searchDbSynchronous() {
		StorageOptions.reset();
		List<DbInfo> result = new ArrayList<DbInfo>();
		for (StorageOptions.CardInfo card : StorageOptions.getInst().getUniquePaths()) {
			DbInfo[] includeList = searchDbSynchronous(new File(card.getPath()));
			for (DbInfo di : includeList) {
				result.add(di);
			}
		}		
		return result.toArray(new DbInfo[result.size()]);
	}
	
	/**
	 * Walks dir recursively, depth first, and returns a DbInfo for each .sqlite file that opens
	 * and answers the agent and distributor query; a directory whose listFiles returns null adds
	 * nothing.
	 */
	private DbInfo[] searchDbSynchronous(File dir) {
		List<DbInfo> result = new ArrayList<DbInfo>();
		File[] files = dir.listFiles();
		if (files != null) {
			fl: for (File f : dir.listFiles()) {
				if (f.isDirectory()) {
					DbInfo[] includeList = searchDbSynchronous(f);
					for (DbInfo di : includeList) {
						result.add(di);
					}
				} else {
					// The regex must match the whole name, so only names that end exactly in
					// .sqlite, with case respected, are tried.
					if (!f.getName().matches(".*\\.sqlite")) continue fl;
					SQLiteDatabase db = null;
					try {
						db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
				        // Only the first row of the join is used: column 1, the distributor name,
				        // becomes the company, and column 0 becomes the agent.
				        Cursor cursor = db.rawQuery(
				        		"select sa.name,d.name from SalesAgent sa, Distributor d where sa.distributorId = d.distributorId", 
				        		new String[0]);
			            try {             
				            cursor.moveToFirst();
				            if (!cursor.isAfterLast()) {
				            	DbInfo info = new DbInfo(f, cursor.getString(1), cursor.getString(0), false);
				                // extStorage starts false and takes the card's value only when
				                // StorageOptions knows the path; otherwise card path and label are
				                // "?".
				                StorageOptions.CardInfo ci = StorageOptions.getInst().forPath(f.getAbsolutePath());
				                if (ci != null) {
					                info.cardPath = ci.getPath();
					                info.cardLabel = ci.getLabel();
					                info.extStorage = ci.isExternal(); 
				                } else {
					                info.cardPath = "?";
					                info.cardLabel = "?";
				                }
				            	result.add(info);
				            } else {
				            	// A database whose join returns no rows is still listed, with "?"
				            	// for both names.
				            	DbInfo info = new DbInfo(f, "?", "?", false);
				                StorageOptions.CardInfo ci = StorageOptions.getInst().forPath(f.getAbsolutePath());
				                if (ci != null) {
					                info.cardPath = ci.getPath();
					                info.cardLabel = ci.getLabel();
					                info.extStorage = ci.isExternal(); 
				                } else {
					                info.cardPath = "?";
					                info.cardLabel = "?";
				                }
				            	result.add(info);
				            }
			            } finally {
			            	cursor.close();
			        	}
					} catch (Throwable e) {
						// not a readable application database, skip it
					} finally {
						if (db!=null) {
							db.close();
						}
					}
				}
			}
		}
		return result.toArray(new DbInfo[result.size()]);
	}

	/**
	 * Searches the SMS inbox newest first for a message whose sender equals the sender literal,
	 * ignoring case, and whose body contains the current app location URL, and reports the text
	 * after the first line of that body. For example, a body made of the URL, a newline and ABC
	 * yields ABC; a body with no newline yields the whole body, since indexOf returns -1. With no
	 * match, onEnd gets null.
	 */
	public void searchLastToken(final ProgressListener<String> l) {
		threadPool.execute(new Runnable() {
			public void run() {
				l.onStart(null);
				Cursor c = null;
				try {
					Uri uri = Uri.parse("content://sms/inbox");
					c = MT.getContext().getContentResolver().query(uri, null, null, null, "date desc");
					if (c.moveToFirst()) {
						for (int i = 0; i < c.getCount(); i++) {
							if ("ACMESALES".equalsIgnoreCase(c.getString(c.getColumnIndexOrThrow("address")).toString())) {
								if (c.getString(c.getColumnIndexOrThrow("body")).toString().indexOf(MT.config().currentConnectionConfig().getAppLocationUrl()) > -1) {
									String sms = c.getString(c.getColumnIndexOrThrow("body")).toString();
									l.onEnd(sms.substring(sms.indexOf('\n') + 1));
									c.close();
									return;
								}
							}
							c.moveToNext();
						}
					}
					c.close();
				} catch (Throwable e) {
					if (c != null) c.close();
					l.onException(null, e);
				}
				l.onEnd(null);
			}
		});
	}

	/**
	 * Loads the client certificate for token through SecureHttpClient on a pool thread; only
	 * TransportException reaches the listener.
	 */
	public void requestCertificate(final String token, final ProgressListener<Void> l) {
		threadPool.execute(new Runnable() {
			public void run() {
				ProgressListener<Void> control;
				// A null listener is replaced by a plain ProgressListener, so the calls below need
				// no null checks.
				if (l == null) {
					control = new ProgressListener<Void>();
				} else {
					control = l;
				}
				try {
					control.onStart(null);
					SecureHttpClient.loadCertificateByToken(token);
					control.onEnd(null);
				} catch (TransportException e) {
					Log.e("ACMESALES", "Unable load certificate for token " + token);
					control.onException(null, e);
				}
			}
		});
	}

	/**
	 * Runs testCertificateSynchronous on a pool thread; onStart is not called, onEnd gets the
	 * localized success text, and onException gets the message chosen by the step that failed.
	 */
	public void testCertificate(final File file, final ProgressListener<String> l) {
		threadPool.execute(new Runnable() {
			
			
			public void run() {
				try {
					testCertificateSynchronous(file);
					l.onEnd(MT.getContext().getString(R.string.connection_established));
				} catch (Exception e) {
					l.onException(e.getMessage(), e);
				}
			}
		});
		
	}

	/**
	 * Opens the database in file, builds an HTTPS client from the PKCS12 certificate in its
	 * Property table and requests the server's device test path, throwing unless the status is
	 * 200. Every failure is rethrown as one Exception carrying the most specific localized message
	 * set before it.
	 */
	@SuppressWarnings("resource")
	public void testCertificateSynchronous(File file) throws Exception {
		// Each step that can fail first replaces this message; the outer catch uses the last one
		// set, which starts as the generic cannot-connect text.
		final String[] errorMessage = { MT.getContext().getString(R.string.can_not_connect) };
		SQLiteDatabase db = null;
		Cursor c = null;
		SslAuthHttpClient sslHttpClient = null;
		try {
			db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
			Map<String, String> props = new HashMap<String, String>();
			// Host, port and context come first from the stored connection settings; Property rows
			// with the same names replace them, because they go into the same map afterwards.
			SharedPreferencesConfig config = new SharedPreferencesConfig(MT.getContext());
			props.put("host", config.currentConnectionConfig().getHost());
			props.put("secure_port", config.currentConnectionConfig().getHttpsAuthPost());
			props.put("server_context", "/" + config.currentConnectionConfig().getContext());
			c = db.rawQuery("select name,value from Property", new String[0]);
			try {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// Values are stored as blobs and turned into strings with the platform default
					// charset.
					props.put(c.getString(0), new String(c.getBlob(1)));
					c.moveToNext();
				}
				if (props.get("certificate") == null) {
					errorMessage[0] = MT.getContext().getString(R.string.cert_not_loaded);
					throw new Exception();
				}
			} finally {
				c.close();
			}
			KeyStore keyStore;
			// The certificate property is Base64 text of a PKCS12 keystore; the same password
			// literal opens the keystore and is passed to the client.
			InputStream is = new ByteArrayInputStream(Base64.decode(props.get("certificate")));
			try {
				keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(is, "1111".toCharArray());				
			} catch (Exception e) {
				errorMessage[0] = MT.getContext().getString(R.string.cert_not_loaded);
				throw new Exception();
			} finally {
				try {
					is.close();
				} catch (IOException e) {}
			}
			sslHttpClient = new SslAuthHttpClient(keyStore, "1111");
			X509Certificate xcert = (X509Certificate) keyStore.getCertificate("client pair");
			String url = "https://" + props.get("host") + ":" + props.get("secure_port") + props.get("server_context") + "/device/test";
			HttpGet get = new HttpGet(url);
			HttpResponse response = sslHttpClient.execute(get);
			int responseCode = response.getStatusLine().getStatusCode();
			response.getEntity().consumeContent();
			// A 403 gets the certificate-specific message; any other status except 200 gets the
			// generic status text with the code appended, for example that text followed by 500.
			if (responseCode != 200) {
				if (responseCode == 403) { // FORBIDDEN
					errorMessage[0] = MT.getContext().getString(R.string.can_not_connect_with_certificate);
				} else {
					errorMessage[0] = MT.getContext().getString(R.string.can_not_connect_http_status) + responseCode;
				}
				throw new Exception();
			}
		} catch (Throwable e) {
			// This also wraps the bare Exceptions thrown above, so the caller sees only
			// errorMessage[0], with the first failure as the cause.
			throw new Exception(errorMessage[0], e);
		} finally {
			// The connection manager and the database are released whether or not the test passed.
			if (sslHttpClient != null) sslHttpClient.getConnectionManager().shutdown();
			if (db != null) db.close();
		}
	}

	/**
	 * Reports success for any HTTP response, whatever its status; only a failure to get a response
	 * reaches onException.
	 */
	public void checkNetworkConnection(final String testUrl, final ProgressListener<Void> l) {
		threadPool.execute(new Runnable() {
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					l.onStart(null);
					HttpGet get = new HttpGet(testUrl);
					HttpResponse response = client.execute(get);
					response.getEntity().consumeContent();
					l.onEnd(null);
				} catch (Exception e) {
					l.onException(null, e);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		});
	}

	/**
	 * Runs selectDatabase on a pool thread and passes the chosen DbInfo, or null when none
	 * qualifies, to onEnd.
	 */
	public void autoselectDb(final DbInfo[] dbInfos, final boolean isCheckCert, final ProgressListener<DbInfo> l) {
		threadPool.execute(new Runnable() {
			public void run() {
				try {
					l.onStart(null);
					DbInfo result = selectDatabase(dbInfos, isCheckCert);
					l.onEnd(result);
				} catch (Throwable e) {
					l.onException(null, e);
				}
			}
		});
	}
	
	/**
	 * Returns the first item, in array order, that checkDatabase accepts. When none does and a uid
	 * is stored, the uid is removed, so a later search falls back to the certificate test or
	 * accepts any item.
	 */
	private DbInfo selectDatabase(DbInfo[] items, boolean isCheckCert) {
		DbInfo di = null;
		for (DbInfo dbInfo : items) {
			if (checkDatabase(dbInfo, isCheckCert)) {
				di = dbInfo;
				break;
			}
		}
		if (MT.config().getCurrentDbUid() != null && di == null) {
			MT.config().removeCurrentDbUid();
		}
		return di;
	}
	
	/**
	 * Applies one test by priority: with a stored uid, the file's uid must match it, even when
	 * isCheckCert is true; otherwise the certificate test runs if it was requested; with neither,
	 * every file passes. Any exception means rejection.
	 */
	private boolean checkDatabase(DbInfo dbInfo, boolean isCheckCert) {
		try {
			if (MT.config().getCurrentDbUid() != null) {
				checkDatabaseUid(dbInfo.getFile());
			} else if (isCheckCert){
				testCertificateSynchronous(dbInfo.getFile());
			} else {
				return true;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Throws unless the value in the file's uid table equals the stored uid. A mismatch, no row or
	 * a null value fails with the not-equal message; a missing table fails in compileStatement and
	 * keeps that error's message.
	 */
	private void checkDatabaseUid(File file) throws Exception {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
			SQLiteStatement smt = db.compileStatement("select uid from uid");
			try {
				String uid = smt.simpleQueryForString();
				if (uid.equals(MT.config().getCurrentDbUid())) {
					//ok
				} else {
					throw new Exception();
				}
			} catch (Exception e) {
				throw new Exception(MT.getContext().getString(R.string.not_equal_uids), e);
			} finally {
				smt.close();
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage(), e);
		} finally {
			if (db != null) db.close();
		}
	}

	/**
	 * Creates the instance on the first call; the constructor then reads the expected schema
	 * version once.
	 */
	public static SetupController getInst() {
		if (inst == null) {
			inst = new SetupController();
		}
		return inst;
	}


}
