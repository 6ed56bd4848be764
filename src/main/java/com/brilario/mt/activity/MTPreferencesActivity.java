/*
 * Preference screen that applies the chosen theme and fills summaries from the current database,
 * server properties, image directory and client certificate. Its click handlers switch database,
 * copy the database to external storage, reset the certificate or test the connection. Long work
 * goes to MTController or SetupController with a ProgressListener whose callbacks may arrive off
 * the UI thread, so each dialog helper here posts itself with runOnUiThread. The delayDialog made
 * in onCreate is shown while a copy runs and dismissed when it ends or fails.
 */
package com.brilario.mt.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.brilario.android.activity.ProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.util.StorageOptions;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.Util;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.SetupController;
import com.brilario.mt.sync.SecureHttpClient;

import java.io.File;

public class MTPreferencesActivity extends PreferenceActivity {

	/**
	 * Created in onCreate; delay checks it for null before use.
	 */
	protected ProgressDialog delayDialog;

	public static void start(Context context) {
		Intent intent = new Intent(context, MTPreferencesActivity.class);

		// NEW_TASK lets callers start this screen from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme is stored as a string and "1" selects the black theme; it is applied before
		// super.onCreate so the views created there use it.
		if (Integer.parseInt(prefs.getString("theme", "0")) == 1) {
			this.setTheme(R.style.BlackTheme);
		}

		super.onCreate(savedInstanceState);

		delayDialog = new ProgressDialog(this);

		addPreferencesFromResource(R.xml.preferences);
		// The summary shows the current database path and the size of that file, formatted by
		// Util.size.
		findPreference("DatabaseConfig").setSummary(String.format(getString(R.string.db_file), MT.config().getCurrentDbPath())
				+ "\n" + String.format(getString(R.string.db_size), Util.size(new File(MT.config().getCurrentDbPath()).length())));

		findPreference("selectDb").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The screen closes before the current database path and uid are cleared, init on
				// boot is switched off and MT is deconfigured.
				finish();
				MT.config().removeCurrentDbPath();
				MT.config().removeCurrentDbUid();
				MT.config().setValue("can_init_on_boot", "false");
				MT.deconfigure();

				return false;
			}
		});

		findPreference("copyDb").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				StorageOptions.reset();

				// Copying is allowed only when the database is not already on external storage and
				// external storage exists. Otherwise the user is told which of the two conditions
				// failed.
				// A path on no known card counts as internal storage.
				StorageOptions.CardInfo dbCard = StorageOptions.getInst().forPath(MT.config().getCurrentDbPath());
				boolean onExternal = dbCard != null && dbCard.isExternal();
				boolean can = (onExternal || StorageOptions
						.getInst().externalStorage() == null) ? false : true;

				if (!can) {
					if (onExternal) {
						alert(getString(R.string.db_already_on_external_storage));
					} else if (StorageOptions.getInst().externalStorage() == null) {
						alert(getString(R.string.you_have_no_sdcard));
					}

					return false;
				}

				// The dialog blocks the screen from onStart until onEnd or onException.
				SetupController.getInst().copyDbToExternalStorage(new ProgressListener<SetupController.DbInfo>() {

					protected void showProgressIndeterminate(final boolean b) {
						runOnUiThread(new Runnable() {
							public void run() {
								setProgressBarIndeterminateVisibility(b);
							}
						});
					}

					@Override
					public void onStart(SetupController.DbInfo object) {
						super.onStart(object);
						delay(true);
					}

					@Override
					public void onEnd(SetupController.DbInfo object) {
						super.onEnd(object);
						delay(false);

						// On success the alert shows the absolute path of the file in the returned
						// DbInfo.
						alert(getString(R.string.successfully_copy_db) + object.getFile().getAbsolutePath());
					}

					@Override
					public void onException(SetupController.DbInfo object, Throwable ex) {
						super.onException(object, ex);
						delay(false);
						// Also hides the indeterminate progress indicator before handing the error
						// to ActivityExceptionHandler.
						showProgressIndeterminate(false);
						ActivityExceptionHandler.handleException(getString(R.string.exception), ex);
					}
				});

				return false;
			}
		});

		Preference certificate = findPreference("certificate");
		// The summary is the subject distinguished name of the certificate that SecureHttpClient
		// returns.
		certificate.setSummary(SecureHttpClient.getCertificate().getSubjectX500Principal().getName());
		certificate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				resetCertificate();
				return false;
			}
		});

		findPreference("host").setSummary(MT.properties().getHost());
		findPreference("httpsPort").setSummary(MT.properties().getHttpsPort());
		findPreference("httpsPortWithCert").setSummary(MT.properties().getHttpsAuthPort());
		findPreference("appContext").setSummary(MT.properties().getAppContextURI());
		findPreference("testConnection").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				testConnection();
				return false;
			}
		});

		findPreference("theme").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true keeps the new value; the screen is then reopened so onCreate
				// applies the theme again.
				finish();
				MTPreferencesActivity.start(MTPreferencesActivity.this);
				return true;
			}
		});

		findPreference("imgDirPath").setSummary(String.format(getResources().getString(R.string.img_path_sum), MT.config().getImgDirPath()));

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Each listed preference is enabled unless the boolean "<name>.enabled" in the default
		// shared preferences is false; a missing flag counts as enabled.
		String[] names = { "allowBackgroundSync", "backgroundSyncInterval", "currency", "onlyPacks", "imageQuality", "saveLocation",
				"useWbXML", "stockVisibility", "saveEmptyStock", "orderExcludeZeroStocks", "downloadDocuments" };
		for (String name : names) {
			boolean enabled = preferences.getBoolean(name + ".enabled", true);
			findPreference(name).setEnabled(enabled);

			if (name.equals("currency")) {
				// The currency summary inserts the saved currency text, falling back to the
				// built-in default when none is saved.
				findPreference(name).setSummary(
						String.format(getResources().getString(R.string.currency), preferences.getString(name, "Руб.")));
			}
		}
	}

	private void testConnection() {
		MTController.getInst().testConnection(new ProgressListener<Integer>() {
			public void onEnd(Integer statusCode) {
				// Only status 200 counts as success; any other code is appended to the failure
				// text, so a 404 shows the not-established message followed by " 404".
				alert(statusCode == 200 ? getString(R.string.connection_established) : getString(R.string.connection_not_established)
						+ " " + statusCode);
			}

			public void onException(Integer statusCode, Throwable t) {
				// On failure the exception message is shown in place of a status code.
				alert(getString(R.string.connection_not_established) + " " + t.getMessage());
			}
		});
	}

	private void resetCertificate() {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MTPreferencesActivity.this);
				// Nothing is removed until the user confirms with yes; no just cancels the dialog.
				builder.setMessage(R.string.sure_reset_certificate).setCancelable(true)
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								MTController.getInst().removeCertificate(new ProgressListener<Void>() {
									public void onEnd(Void object) {
										// The callback may arrive off the UI thread, so closing
										// the screen, switching off init on boot and deconfiguring
										// are posted to it.
										runOnUiThread(new Runnable() {
											public void run() {
												finish();
												MT.config().setValue("can_init_on_boot", "false");
												MT.deconfigure();
											}
										});
									}
								});
							}
						}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Can be called from background callbacks because it posts to the UI thread; the dialog is not
	 * cancelable and closes only through Ok.
	 */
	private void alert(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MTPreferencesActivity.this);
				builder.setMessage(msg).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	protected void delay(boolean startUp) {
		// A null message makes the dialog use the default please-wait text.
		delay(startUp, null);
	}

	protected void delay(final boolean startUp, final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				// startUp true shows a non-cancelable indeterminate dialog; false dismisses it.
				if (startUp && delayDialog != null) {
					delayDialog.setMessage(msg == null ? getString(R.string.pleas_wait) : msg);
					delayDialog.setIndeterminate(true);
					delayDialog.setCancelable(false);
					delayDialog.show();
				} else if (delayDialog != null) {
					try {
						// Any Throwable from dismiss is ignored and the posted runnable simply
						// ends.
						delayDialog.dismiss();
					} catch (Throwable t) {
					}
				}
			}
		});
	}
}
