/*
 * Runs the first-start setup screen: it checks the local database, helps the user create, pick or
 * repair one, and then makes sure a client certificate is present before the main screen opens.
 * Control runs from checkAll to checkCertificate when the check reports READY, or to
 * dbTroubleshoot otherwise. From there it goes through createDatabase or selectDatabase to
 * requestCertificate, and onActivityResult picks the chain up again when the token-entry and
 * database-picker screens return. Each step appends a row to tableLayout with an optional ok or
 * alert icon, and showLineStatus later sets the icon of the last row. Listener callbacks may
 * arrive off the UI thread, so all view changes and dialogs are posted with runOnUiThread.
 */
package com.brilario.mt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.activity.ProgressListener;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.transport.TransportException;
import com.brilario.android.util.GeoUtil;
import com.brilario.android.util.StorageOptions;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.SetupController;
import com.brilario.mt.dom.Config;
import com.brilario.mt.sync.SecureHttpClient;

import java.io.File;

@ContentView(content = R.layout.setup_layout)
public class SetupActivity extends BaseActivity {
    /**
     * Request code for the token-entry screen; on RESULT_OK its result carries the token in the
     * "token" extra.
     */
    private static final int RC_TOKEN = 1000;
    /**
     * Request code for the database picker; a chosen file is signalled by result code 1, not
     * RESULT_OK, with the choice in the "dbInfo" extra.
     */
    private static final int RC_SELECT_DB = 1001;

    @BindView(R.id.tableLayout)
    TableLayout tableLayout;

    /**
     * When true, a missing database is created at once without showing the choice dialog. It is
     * only read in the NOT_FOUND branch of dbTroubleshoot.
     */
    boolean forceCreateDb = false;

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not itself an
     * activity, such as an application context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SetupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * The dialog lists connection names in getConnectionConfigs() order, and the click handler
     * indexes the same list with which. For example, tapping the third name switches to the config
     * at index 2. Both reads must therefore see the same list. The optional listener runs last,
     * after the switch and MT.deconfigure().
     */
    public static void changeConfig(Activity activity,
                                    final DialogInterface.OnClickListener onClick
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.change_config));
        String names[] = new String[MT.config().getConnectionConfigs().size()];
        int i = 0;
        for (Config config : MT.config().getConnectionConfigs()) {
            names[i++] = config.getName();
        }
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MTController.getInst().changeConfiguration(MT.config().getConnectionConfigs().get(which).getId());
                MT.deconfigure();
                if(onClick != null) onClick.onClick(dialog, which);
            }
        });
        builder.create().show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title becomes the app name, a comma and the current connection's name.
        setTitle(new StringBuilder(getString(R.string.app_name)).
                append(", ").
                append(MT.config().currentConnectionConfig().getName())
                .toString()
        );

        // When MT is already ready, setup is skipped in the same way as on a successful run:
        // finish, allow init on boot, open MainActivity. Otherwise the configuration is reset
        // before the checks start.
        if (!MT.isReady()) {
            MT.deconfigure();
            checkAll();
        } else {
            finish();
            MT.config().setValue("can_init_on_boot", "true");
            MainActivity.start(this);
        }
    }


    private void checkAll() {
        // Each callback appends a status row. onEnd either continues to the certificate step or
        // hands the result to dbTroubleshoot.
        SetupController.getInst().checkCurrentDatabase(new SimpleProgressListener<SetupController.DbCheckResult>() {
            @Override
            public void onStart(SetupController.DbCheckResult dbCheckResult) {
                showProgressIndeterminate(true);
                // A null status adds the row without an icon, marking a step that is still
                // running.
                addLine(null, getString(R.string.setup_checkdb));
            }

            @Override
            public void onProgress(SetupController.DbCheckResult dbCheckResult, int progress) {
                // Progress values here are step codes, not percentages: 1 file found, 2 opened, 3
                // version checked, 4 upgraded. Any other value adds no row.
                switch (progress) {
                    case 1:
                        addLine(true, getString(R.string.setup_file_was_found));
                        break;
                    case 2:
                        addLine(true, getString(R.string.setup_open_db));
                        break;
                    case 3:
                        addLine(true, getString(R.string.setup_check_db_version));
                        break;
                    case 4:
                        addLine(true, getString(R.string.setup_upgrade_db_version));
                        break;
                }
            }

            @Override
            public void onEnd(final SetupController.DbCheckResult res) {
                showProgressIndeterminate(false);
                // The result is handled on the UI thread because both branches may show dialogs or
                // start activities.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (res == SetupController.DbCheckResult.READY) {
                            // This either opens the main screen straight away or starts the
                            // certificate request.
                            checkCertificate();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MT.getContext());
                            // GPS is switched on only when the "saveLocation" preference is true
                            // (true when unset) and the device lets the app toggle it. Any failure
                            // is swallowed, so setup is never stopped by it.
                            if (prefs.getBoolean("saveLocation", true)) {
                                if (GeoUtil.canToggleGPS(MT.getContext())) {
                                    try {
                                        GeoUtil.turnGPSOn(MT.getContext());
                                    } catch (Throwable e) {
                                    }
                                }
                            }
                        } else {
                            dbTroubleshoot(res);
                        }
                    }
                });
            }
        });

    }


    /**
     * Turns a failed check into a recovery dialog. READY and any result without a case here do
     * nothing. Every dialog is non-cancelable, so the user must pick an item, and any item past
     * the listed choices finishes the activity.
     */
    protected void dbTroubleshoot(SetupController.DbCheckResult result) {
        switch (result) {
            case NOT_FOUND:
                Log.v("ASSISTEX", "Database not found");
                addLine(false, getString(R.string.setup_file_not_found));
                // Skips the dialog and creates the database directly.
                if (forceCreateDb) {
                    createDatabase();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.setup_file_not_found_title));
                    // Item 0 creates a new database, item 1 opens the picker, and anything else
                    // closes setup.
                    builder.setItems(R.array.setup_choose_when_db_not_exists, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    createDatabase();
                                    break;
                                case 1:
                                    selectDatabase();
                                    break;
                                default:
                                    finish();
                                    break;
                            }
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                }
                break;

            // Offers the same create/select/close choices as the not-found case. This dialog is
            // also reused after an open error and after the picker returns without a file.
            case TOO_MANY_DB_FILES_FOUND:
                addLine(false, getString(R.string.setup_file_many_found));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.setup_file_many_found));
                builder.setItems(R.array.setup_choose_when_many_db_exists, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        switch (item) {
                            case 0:
                                createDatabase();
                                break;
                            case 1:
                                selectDatabase();
                                break;
                            default:
                                finish();
                                break;
                        }
                    }
                });
                builder.create().show();
                break;

            // Once the user acknowledges the alert, the flow re-enters as TOO_MANY_DB_FILES_FOUND,
            // so the user can create a new file or pick another.
            case OPEN_ERROR:
                addLine(false, getString(R.string.setup_error_opendb));
                showAlert(getString(R.string.setup_error_opendb_alert),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dbTroubleshoot(SetupController.DbCheckResult.TOO_MANY_DB_FILES_FOUND);
                            }
                        }
                );
                break;

            // Item 0 migrates, 1 creates a new database, 2 opens the picker, and anything else
            // closes setup.
            case VERSION_MISMATCH:
                addLine(false, getString(R.string.setup_version_mismatch));
                builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.setup_version_mismatch));
                builder.setItems(R.array.setup_choose_when_migration, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        switch (item) {
                            case 0:
                                migrateDb();
                                break;
                            case 1:
                                createDatabase();
                                break;
                            case 2:
                                selectDatabase();
                                break;
                            default:
                                finish();
                                break;
                        }
                    }
                });
                builder.create().show();
                break;
        }
    }


    /**
     * With no external card, the database goes to internal storage without asking. Otherwise item
     * 0 picks internal storage and every other item picks the card.
     */
    protected void createDatabase() {
        final StorageOptions.CardInfo ci = StorageOptions.getInst().externalStorage();
        if (ci == null) {
            createDatabase(StorageOptions.getInst().internalStorage());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.setup_have_ext_card));
        builder.setItems(R.array.setup_choose_db_location, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        createDatabase(StorageOptions.getInst().internalStorage());
                        break;
                    default:
                        createDatabase(ci);
                        break;
                }
            }
        });
        builder.setCancelable(false);
        builder.create().show();

    }


    /**
     * Makes sure the storage home directory exists, asks SetupController for a file name there
     * (starting from 0), and creates the database in that file. Success leads on to the
     * certificate step. Failure marks the row with an alert and stops the chain.
     */
    protected void createDatabase(final StorageOptions.CardInfo cardInfo) {
        Log.v("ASSISTEX", "Create database file " + cardInfo.getPath());
        if (!new File(cardInfo.homeDir()).exists()) new File(cardInfo.homeDir()).mkdirs();
        File f = SetupController.getInst().nextDbName(new File(cardInfo.homeDir()), 0);
        SetupController.getInst().createDb(f.getAbsolutePath(), new SimpleProgressListener<SetupController.DbCheckResult>() {
            @Override
            public void onStart(SetupController.DbCheckResult dbCheckResult) {
                showProgressIndeterminate(true);
                addLine(null, getString(R.string.setup_create_db));
            }

            @Override
            public void onEnd(SetupController.DbCheckResult o) {
                showProgressIndeterminate(false);
                // This marks the "create db" row added in onStart, because showLineStatus always
                // changes the most recently added row.
                showLineStatus(true);
                if (cardInfo.isExternal()) {
                    // On a memory card the user is warned first, and the certificate request
                    // starts only after the alert is dismissed.
                    showAlert(getString(R.string.setup_db_created_on_memory_card) + " . " + getString(R.string.setup_safe_him), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestCertificate(null);
                        }
                    });
                } else {
                    requestCertificate(null);
                }
            }

            @Override
            public void onException(SetupController.DbCheckResult dbCheckResult, Throwable e) {
                showProgressIndeterminate(false);
                showLineStatus(false);
                // The failure row is marked before the base listener's exception handling runs. No
                // certificate request follows.
                super.onException(dbCheckResult, e);
            }
        });
    }


    protected void selectDatabase() {
        SelectDbActivity.start(this, RC_SELECT_DB);
    }


    /**
     * With a null token, the "demo" connection uses "demo" as its token. Other connections first
     * look for a previously stored token and, if none is found, open the token-entry screen. With
     * a token, the certificate is requested from the server behind a delay dialog.
     */
    protected void requestCertificate(String token) {
        if (token == null) {
            if ("demo".equals(MT.config().currentConnectionConfig().getId())) {
                requestCertificate("demo");
                return;
            }
            SetupController.getInst().searchLastToken(new SimpleProgressListener<String>() {
                @Override
                public void onEnd(String result) {
                    super.onEnd(result);
                    if (result != null) {
                        addLine(true, getString(R.string.setup_token_was_found));
                        // Recursing with the found token takes the non-null branch and requests
                        // the certificate.
                        requestCertificate(result);
                    } else {
                        addLine(false, getString(R.string.setup_token_not_found));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(SetupActivity.this, InstallCertificateActivity.class);
                                startActivityForResult(intent, RC_TOKEN);
                            }
                        });
                    }
                }
            });
        } else {
            SetupController.getInst().requestCertificate(token, new ProgressListener<Void>() {
                @Override
                public void onStart(Void aVoid) {
                    showDelayDlg(true);
                }

                @Override
                public void onEnd(Void aVoid) {
                    showDelayDlg(false);
                    addLine(true, getString(R.string.setup_certificate_loaded));
                    // On success the connection config is saved and setup ends: main screen first,
                    // then SyncActivity on top of it.
                    MT.properties().saveConnectionConfig();
                    SetupActivity.this.finish();
                    MT.config().setValue("can_init_on_boot", "true");
                    MainActivity.start(SetupActivity.this);
                    SyncActivity.start(SetupActivity.this, 2, false, false);
                }

                @Override
                public void onException(Void aVoid, Throwable e) {
                    showDelayDlg(false);
                    // HTTP 403 is reported as an invalid token. Every other failure, including
                    // non-transport exceptions and a missing status code, gets the generic
                    // message. Either way the token screen opens again after the alert.
                    showAlert(getString(e instanceof TransportException &&
                                    ((TransportException) e).getHttpStatusCode() != null &&
                                    ((TransportException) e).getHttpStatusCode().intValue() == 403 ?
                                    R.string.invalid_token_error :
                                    R.string.unknown_token_error),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(SetupActivity.this, InstallCertificateActivity.class);
                                            startActivityForResult(intent, RC_TOKEN);
                                        }
                                    });
                                }
                            }
                    );
                }
            });
        }

    }

    protected void migrateDb() {
        //TODO: need realize
    }


    /**
     * Token screen OK retries the certificate request with the entered token, while any other
     * result restarts this setup screen as a fresh instance. Picker result 1 makes the chosen file
     * the current database, logs its path and re-runs the full check. Any other picker result
     * returns to the create/select dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RC_TOKEN) {
            if (resultCode == Activity.RESULT_OK) {
                requestCertificate((String) intent.getExtras().get("token"));
            } else {
                if (requestCode == RC_TOKEN) {
                    finish();
                    start(this);
                } else {
                    finish();
                }
            }
        } else if (requestCode == RC_SELECT_DB) {
            if (resultCode == 1) {
                SetupController.DbInfo dbInfo = (SetupController.DbInfo) intent.getSerializableExtra("dbInfo");
                SetupController.getInst().setupCurrentDb(dbInfo.getFile().getAbsolutePath());
                addLine(true, getString(R.string.file_choosen) + " " + dbInfo.getFile().getAbsolutePath());
                checkAll();
            } else {
                dbTroubleshoot(SetupController.DbCheckResult.TOO_MANY_DB_FILES_FOUND);
            }
        }

    }


    /**
     * The persistence manager is set up only if it is not already ready, so repeated calls don't
     * initialise it twice. The keystore check then decides whether setup can end here.
     */
    protected void checkCertificate() {
        if (!MT.isPmReady()) MT.initPersistenceManager();
        if (SecureHttpClient.haveKeystore()) {
            addLine(true, getString(R.string.setup_certificate_loaded));
            finish();
            MT.config().setValue("can_init_on_boot", "true");
            // These steps match the success paths in onCreate and requestCertificate: finish,
            // allow init on boot, open MainActivity.
            MainActivity.start(this);
        } else {
            addLine(false, getString(R.string.setup_certificate_not_loaded));
            // A null token starts the demo, stored-token or token-screen path in
            // requestCertificate.
            requestCertificate(null);
        }
    }


    /**
     * Each row holds an ImageView followed by a TextView. true shows the ok icon, false the alert
     * icon, and null leaves the image empty so showLineStatus can fill it later. Work is posted to
     * the UI thread, so background callbacks can call this directly.
     */
    private void addLine(final Boolean showRes, final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TableRow row = new TableRow(SetupActivity.this);
                tableLayout.addView(row);
                ImageView image = new ImageView(SetupActivity.this);
                image.setPadding(5, 5, 5, 5);
                if (showRes != null)
                    image.setImageResource(showRes.booleanValue() ?
                            R.drawable.ok :
                            R.drawable.alert);
                row.addView(image);
                TextView t = new TextView(SetupActivity.this);
                t.setPadding(5, 5, 5, 5);
                row.addView(t);
                t.setText(message);

            }
        });
    }

    private void showLineStatus(final boolean ok) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int lineCount = tableLayout.getChildCount();
                // Child 0 of each row is the ImageView that addLine adds first. Only the last
                // row's icon changes, so an earlier row's status cannot be updated here.
                ImageView image = (ImageView) ((TableRow) tableLayout.getChildAt(lineCount - 1)).getVirtualChildAt(0);
                image.setImageResource(ok ?
                        R.drawable.ok :
                        R.drawable.alert);
            }
        });
    }


}
