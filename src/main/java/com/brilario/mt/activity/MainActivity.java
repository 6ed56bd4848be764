/*
 * Builds the home screen as a vertical list of tappable rows, each tagged "main_menu_" plus an
 * item id, and routes taps, long taps and the options menu to other screens. onCreate fills the
 * list once. onStart then asks MTController for a MainPageBean and writes its counts into the rows
 * through setAdditionalInfo, which finds the rows by those tags. onResume restarts the activity
 * when the theme preference or new-version availability no longer matches the built screen.
 * update() prepares an external-storage folder, downloads the new package through MTController and
 * hands it to the system installer.
 */
package com.brilario.mt.activity;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.activity.ProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.util.GeoUtil;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.Util;
import com.brilario.mt.activity.documentslist.DocumentsListActivity;
import com.brilario.mt.activity.incass.IncassReportsListActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MainPageBean;
import com.brilario.mt.sync.SecureHttpClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

@ContentView(content = R.layout.main, optionsMenu = R.menu.main_activity_options)
public class MainActivity extends BaseActivity {
    /**
     * FLAG_ACTIVITY_NEW_TASK lets any Context launch this screen, not only an activity; onResume
     * also uses this method to rebuild the screen after finishing itself.
     */
    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ctx.startActivity(intent);
    }

    /**
     * Item ids serve both as tag suffixes for rows (for example "main_menu_4" for sync) and as
     * switch keys in menuDispatcher, so each value must stay unique.
     */
    private static final int ITEM_VISITS = 0;
    private static final int ITEM_DOCS = 1;
    @SuppressWarnings("unused")
    private static final int ITEM_REPRESENTATIONS = 2;
    @SuppressWarnings("unused")
    private static final int ITEM_RETAIL_PROFILES = 3;
    private static final int ITEM_SYNC = 4;
    private static final int ITEM_MESSAGES = 5;
    private static final int ITEM_SYNC_LOG = 6;
    private static final int ITEM_SETTINGS = 7;
    private static final int ITEM_UPDATE_VERSION = 8;
    private static final int ITEM_RELEASE_NOTES = 9;
    private static final int ITEM_INCASS= 10;

    public static final int UPDATE_VERSION_REQUEST_CODE = 999;

    @BindView(R.id.mainMenuLayout)
    private LinearLayout mainMenuLayout;
    
    private TextView checkUpdate = null;

    @BindView(R.id.org)
    private TextView org = null;

    @BindView(R.id.version)
    private TextView version = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        // When MT.isReady() is false, the menu is never built: this screen finishes and the setup
        // screen opens instead.
        if (!MT.isReady()) {
            finish();
            SetupActivity.start(this);
        }
        else {
	
	        // appVersion stays null if the package lookup fails, and then neither the title nor
	        // the version text is set.
	        String appVersion = null;
	    	try {
	        	appVersion = MT.getContext().getPackageManager().getPackageInfo(MT.getContext().getPackageName(), 0).versionName;
	        	// Each "-b" in the version name becomes a dot, so "2.5-b17" turns into "2.5.17".
	        	appVersion = appVersion.replaceAll("\\-b", ".");
	            setTitle(new StringBuilder(getString(R.string.app_name)).append(" v").append(appVersion).append(", ").append(MT.config().currentConnectionConfig().getName()).toString());
	        } catch (PackageManager.NameNotFoundException e) {}           
	    	
	    	// getActionBar exists from API 11. There the bar is hidden and the version is shown in
	    	// the layout's own TextView instead, and any failure is ignored.
	    	if (Build.VERSION.SDK_INT >= 11) {
		    	try {
					getActionBar().hide();		
		    	if (appVersion != null) {
		    			version.setText("v" + appVersion + ", " + MT.config().currentConnectionConfig().getName());	    			
		    	}
					
				} catch (Throwable e) {
					
				}
			}
	        
	        try {
	            // Parses the subject DN of the certificate returned by SecureHttpClient into a
	            // map; its CN and O values form the organisation line.
	            Hashtable<String, String> certParams = Util.parseDn(SecureHttpClient.getCertificate().getSubjectX500Principal().getName());
	
	            // DON'T TRANSLATE!
	            org.setText(certParams.get("CN") + ", " + certParams.get("O"));
	        } catch (IOException e) {
	            // A failure to read the certificate goes to the shared exception handler, and the
	            // menu is still built.
	            ActivityExceptionHandler.handleException(e);
	        }
	
	        // Adding the update row before the others puts it at the top of the menu.
	        if (MTController.getInst().haveNewVersion()) {
	        	addUpdateInfo();
	        }
	
	        // The fifth argument picks the row layout that has an additionalInfo view.
	        // setAdditionalInfo looks that view up on the Visits, Messages and Sync rows, so those
	        // three must keep it true.
	        addMenuItem(ITEM_VISITS, R.drawable.visits, R.string.visits, R.string.visits_description, true, true);
	        addMenuItem(ITEM_MESSAGES, R.drawable.mail, R.string.messages, R.string.messages_description, true, true);
	        addMenuItem(ITEM_DOCS, R.drawable.file_doc, R.string.documents, R.string.documents_description, false, false);
	        addMenuItem(ITEM_INCASS, R.drawable.incassreport, R.string.incass_reports, R.string.incass_reports_description, false, false);
	
	        addSeparator(R.string.service);
	        addMenuItem(ITEM_SYNC, R.drawable.sync, R.string.sync_button, R.string.sync_description, true, true);
	        addMenuItem(ITEM_SYNC_LOG, R.drawable.log, R.string.log, R.string.log_description, false, true);
	       
	        addMenuItem(ITEM_SETTINGS, R.drawable.gear, R.string.settings, R.string.settings_description, false, false);
	        
	        addMenuItem(ITEM_RELEASE_NOTES, android.R.drawable.sym_def_app_icon, R.string.release_notes, R.string.release_notes_description, false, false);

        }

        // This runs whether or not the menu was built: if a sync is already in progress, its
        // screen opens on top.
        if (MTController.getInst().isSyncStarted()) {
            SyncActivity.start(this);
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	 // The theme preference is stored as a string: "1" selects BlackTheme and any other number
    	 // selects LightTheme. Integer.valueOf throws on a non-numeric value.
    	 int newTheme = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "0"));
         // The screen is rebuilt when the chosen theme differs from the one applied, or when a new
         // version became known after onCreate and the update row is missing from the menu.
         if (((newTheme == 1)? R.style.BlackTheme:R.style.LightTheme) != this.theme || 
        		 (MTController.getInst().haveNewVersion() && mainMenuLayout.findViewWithTag("main_menu_" + ITEM_UPDATE_VERSION) == null)) {
        	 this.finish();
        	 start(this);
         }
    }

    private void addMenuItem(final int id, final int img, int title, int description, boolean additionalInfo, boolean divider) {
    	// Each row gets its own fresh wrapper appended to the menu. Because a non-null root is
    	// passed, View.inflate attaches the row layout to that wrapper and returns the wrapper
    	// itself. The tag, background and listeners therefore land on the wrapper, and
    	// findViewWithTag searches its inflated children.
    	LinearLayout parent = new LinearLayout(this);
    	mainMenuLayout.addView(parent);
        LinearLayout layout = (LinearLayout)View.inflate(this, additionalInfo?R.layout.main_menu_item2:R.layout.main_menu_item, parent);
        layout.setBackgroundResource(android.R.drawable.list_selector_background);
        layout.setTag("main_menu_" + id);

        // The child views are found by the "image", "title" and "description" tags carried in both
        // row layouts.
        ImageView imageView = (ImageView)(layout.findViewWithTag("image"));
        TextView titleView = (TextView)(layout.findViewWithTag("title"));
        TextView descriptionView = (TextView)(layout.findViewWithTag("description"));

        imageView.setImageResource(img);
        titleView.setText(title);
        descriptionView.setText(description);
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuDispatcher(id);
            }
        });

        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the sync row consumes a long press. For every other id,
                // longClickMenuDispatcher returns false, which leaves the event unconsumed.
                return longClickMenuDispatcher(id);
            }
        });

        // The divider is appended to the menu after the row's wrapper.
        if (divider) {
        	mainMenuLayout.addView(LayoutInflater.from(this).inflate(R.layout.line_delimiter, null));
        }
    }
    
    /**
     * Adds the update row with the ITEM_UPDATE_VERSION tag that onResume looks for, always
     * followed by a divider; its content comes entirely from main_menu_version_update.
     */
    private void addUpdateInfo() {
    	LinearLayout parent = new LinearLayout(this);
    	mainMenuLayout.addView(parent);
        LinearLayout layout = (LinearLayout)View.inflate(this, R.layout.main_menu_version_update, parent);
        layout.setBackgroundResource(android.R.drawable.list_selector_background);
        layout.setTag("main_menu_" + ITEM_UPDATE_VERSION);

        ImageView imageView = (ImageView)(layout.findViewWithTag("image"));
        TextView titleView = (TextView)(layout.findViewWithTag("title"));
        TextView descriptionView = (TextView)(layout.findViewWithTag("description"));


        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuDispatcher(ITEM_UPDATE_VERSION);
            }
        });
                
        mainMenuLayout.addView(LayoutInflater.from(this).inflate(R.layout.line_delimiter, null));
    }

    private void addSeparator(int title) {
        // Passing mainMenuLayout as the parent with attachToRoot false gives the header the menu's
        // layout params; the header is then added explicitly.
        View inflated = (LinearLayout) getLayoutInflater().inflate(R.layout.main_menu_delimiter,  mainMenuLayout, false);
        TextView tv = (TextView)inflated.findViewById(R.id.text);
        tv.setText(title);
        mainMenuLayout.addView(inflated);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!MT.isReady()) {
            finish();
            SetupActivity.start(this);
        }
        else {
            // Every start requests fresh counts. The row texts are posted through runOnUiThread,
            // while the "update" extra is checked directly inside onEnd.
            MTController.getInst().composeMainPageBean(new ProgressListener<MainPageBean>() {
                @Override
                public void onEnd(final MainPageBean bean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setAdditionalInfo(bean);
                        }
                    });

                    // A true "update" extra starts the download. update() resets the extra to
                    // false so a later onStart does not repeat the download.
                    if (getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("update")==true) {
                        update();
                    }

                }
            });
        }
    }

    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onStart see the extras of the newest launch rather than
        // the first one.
        setIntent(intent);
    }

    /**
     * For example, 3 unread messages shows the new_messages text followed by ": 3", while 0 clears
     * the Messages line.
     */
    public void setAdditionalInfo(MainPageBean bean) {
        ((TextView)(((LinearLayout)mainMenuLayout.findViewWithTag("main_menu_" + ITEM_VISITS)).findViewWithTag("additionalInfo")))
                .setText(String.format(getString(R.string.visits_additional), bean.getTotalRetails(), bean.getTodayRetails()));

        ((TextView)(((LinearLayout)mainMenuLayout.findViewWithTag("main_menu_" + ITEM_MESSAGES)).findViewWithTag("additionalInfo")))
                .setText(bean.getUnreadMessageQty() > 0 ? getString(R.string.new_messages) + ": " + bean.getUnreadMessageQty() : "");

        TextView syncTextView = (TextView)(((LinearLayout)mainMenuLayout.findViewWithTag("main_menu_" + ITEM_SYNC)).findViewWithTag("additionalInfo"));

        // The last-sync part shows the time as "dd.MM.yyyy HH:mm" when a sync time exists and the
        // last sync did not fail, the error string when it failed, and "-" when there is no time.
        syncTextView.setText(String.format(getString(R.string.sync_additional),
                bean.getUndeliveredDocuments(),
                bean.getLastSync() != null && !bean.isSyncFailed() ? new SimpleDateFormat("dd.MM.yyyy HH:mm").format(bean.getLastSync()) :
                        bean.isSyncFailed() ? getString(R.string.sync_status_sync_error) : "-"));

        // The same view persists across onStart calls, so the normal style must be restored once a
        // sync stops failing.
        if (bean.isSyncFailed()) {
            syncTextView.setTextAppearance(this, R.style.alertColor);
        }
        else {
            syncTextView.setTextAppearance(this, R.style.main_menu_item_text);
        }
    }

    public void menuDispatcher(final int id) {

        // isUserAMonkey is true under the Android monkey test tool. Then only Visits opens,
        // directly, without the sync or location prompts, and every other id is ignored.
        boolean isMonkey = false;
        try {
            isMonkey = ActivityManager.isUserAMonkey();
        } catch (Throwable e) {}

        if (isMonkey) {
            if (id == ITEM_VISITS) {
                RetailsActivity.start(this);
            }
            return;
        }

        // These ids open their screens even while a sync is running.
        switch (id) {
            case ITEM_SYNC: {
                SyncActivity.start(this, 2, true, false);
                break;
            }
            case ITEM_MESSAGES:{
                RssActivity.start(this);
                break;
            }
            case ITEM_SYNC_LOG:{
                LogActivity.start(this);
                break;
            }
            case ITEM_UPDATE_VERSION: {
                update();
                break;
            }

            case ITEM_RELEASE_NOTES: {
                ReleaseNotes.show(this);
                break;
            }
            case ITEM_INCASS: {
                IncassReportsListActivity.start(this);
                break;
            }

            // Visits, Docs, Settings and any unknown id land here. During a running sync the user
            // is first asked to cancel it; on yes, the sync is cancelled if still running and the
            // same id is dispatched again.
            default: {
                if (MTController.getInst().isSyncStarted()) {
                    showYesNoDialog(R.string.do_you_want_cancel_sync, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (MTController.getInst().isSyncStarted()) {
                                MTController.getInst().cancelSync();
                            }
                            menuDispatcher(id);
                        }
                    }, null);
                }
                else {
                    switch (id) {
                        case ITEM_VISITS:

                            // Location saving is treated as on when the preference has never been
                            // set.
                            boolean saveLocation = PreferenceManager.getDefaultSharedPreferences(MT.getContext()).getBoolean("saveLocation", true);
                            // With location saving on, Visits is held back by a prompt while the
                            // secure mock-location setting is anything but "0", or while
                            // geolocation is off. Each prompt leads to the matching system
                            // settings, and the retail screen opens only when neither case
                            // applies.
                            if (saveLocation && !Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0")) {
                                showYesNoDialog(R.string.mock_location_enabled, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                                    }
                                });
                            }
                            else if (saveLocation && !GeoUtil.isGeoEnabled(this)) {

                                showYesNoDialog(R.string.enable_geo, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                });
                            }
                            else {
                                RetailsActivity.start(this);
                            }
                            break;
                        case ITEM_DOCS:
                            DocumentsListActivity.start(this);
                            break;

                        case ITEM_SETTINGS:
                            MTPreferencesActivity.start(this);
                            break;

                        default:
                            break;
                    }
                }

            }

        }
    }

    public boolean longClickMenuDispatcher(final int id) {
        switch (id) {
            case ITEM_SYNC: {
                // Confirming removes the stored "last_sync" property before starting the same sync
                // the tap starts.
                showYesNoDialog(R.string.start_slow_sync_question, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MT.properties().remove("last_sync");

                        SyncActivity.start(MainActivity.this, 2, true, false);
                    }
                });
                // Returning true consumes the long press.
                return true;
            }
            default: {
                return false;
            }
        }
    }



    @Override
    protected void onDestroy() {
        // Location requests are stopped whenever this screen is destroyed, including the restarts
        // done in onResume.
        MT.stopRequestLocation();
        super.onDestroy();
    }

    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	
	    // The update entry is added only if a new version is already known when the menu is
	    // created.
	    if (MTController.getInst().haveNewVersion()) {
	        menu.add(R.string.update_version).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item) {
	                update();
	            
	                return true;
	            }
	        });
	    }
	    return true;
	}   

    public void update() {
        try {
        	// Clears the "update" extra so onStart cannot trigger a second download; any failure
        	// here is ignored.
        	getIntent().putExtra("update", false);
        } catch (Throwable e) {}
    
		// An external storage directory must exist, and the "assistex" folder in it must exist or
		// be creatable. Otherwise an alert is shown and nothing is downloaded.
		if (Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists()) {
		    //To create new folder "assistex" on memory card if it doesn't exist
			File assistex = new File(Environment.getExternalStorageDirectory(), "assistex");
			if (!assistex.exists() && !assistex.mkdir()) {
			    showAlert(getString(R.string.error_sdcard_required));
			    return;
			}
		} else {
			showAlert(getString(R.string.error_sdcard_required));
			return;
		}

        // The listener shows a wait dialog on start and hides it on end or on error. On error it
        // also shows an alert.
        MTController.getInst().downloadUpdate(new ProgressListener<File>() {

            @Override
            public void onStart(File object) {
                super.onStart(object);
                showDelayDlg(true, getString(R.string.wait_update_upload));
            }

            @Override
            public void onEnd(File object) {
                super.onEnd(object);

                // Once the file arrives, notification 2 is cancelled and this screen finishes. The
                // file is then opened with the package-archive MIME type so the system installer
                // handles it.
                showDelayDlg(false);
                ((NotificationManager) MT.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
                MainActivity.this.finish();

                Intent intent=new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(object), "application/vnd.android.package-archive");
                MainActivity.this.startActivity(intent);
            }

            @Override
            public void onException(File object, Throwable error) {
                try {
                    showDelayDlg(false);
                    showAlert(getString(R.string.error_update_upload));

                } catch (Throwable e) {}
            }
        });
    }
}
