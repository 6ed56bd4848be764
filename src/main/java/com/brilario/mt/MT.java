/*
 * Application class that holds the process's static state, which the rest of the app reaches
 * through static accessors. onCreate stores the context, builds the preferences config and
 * installs the crash handler. The database-backed PersistenceManager and MTProperties are opened
 * later by initPersistenceManager, and pm(), properties() and db() throw until then. deconfigure
 * releases the database layer and clears pm and properties, after which initPersistenceManager can
 * run again. The class also keeps shared number formats and a one-shot location listener.
 */
package com.brilario.mt;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.brilario.android.persistence.PersistenceManager;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.NotificationHelper;
import com.brilario.mt.entity.CheckList;
import com.brilario.mt.entity.CheckListByRetailCategory;
import com.brilario.mt.entity.DiscountMatrix;
import com.brilario.mt.entity.DiscountMatrixRef;
import com.brilario.mt.entity.Distributor;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.DocumentAttachment;
import com.brilario.mt.entity.HardMatrix;
import com.brilario.mt.entity.HardMatrixRef;
import com.brilario.mt.entity.Image;
import com.brilario.mt.entity.ImageKeywords;
import com.brilario.mt.entity.InboxEntry;
import com.brilario.mt.entity.InboxJournalEntry;
import com.brilario.mt.entity.IncassOrder;
import com.brilario.mt.entity.IncassOrderToReport;
import com.brilario.mt.entity.IncassReportBalanceItem;
import com.brilario.mt.entity.LegalPerson;
import com.brilario.mt.entity.LogEntry;
import com.brilario.mt.entity.OrderLine;
import com.brilario.mt.entity.Property;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailCategory;
import com.brilario.mt.entity.RetailCheckList;
import com.brilario.mt.entity.RetailDebt;
import com.brilario.mt.entity.RetailForProfile;
import com.brilario.mt.entity.RetailProfileForm;
import com.brilario.mt.entity.RetailTask;
import com.brilario.mt.entity.RssChannel;
import com.brilario.mt.entity.RssKnownMessageHash;
import com.brilario.mt.entity.SalesAgent;
import com.brilario.mt.entity.SalesAgentPlan;
import com.brilario.mt.entity.SalesAgentWarehouse;
import com.brilario.mt.entity.SortRule;
import com.brilario.mt.entity.SortRuleRef;
import com.brilario.mt.entity.Task;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.WareMatrix;
import com.brilario.mt.entity.WarePack;
import com.brilario.mt.entity.WareStock;
import com.brilario.mt.entity.Warehouse;
import com.brilario.mt.sync.SecureHttpClient;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;






public class MT extends Application implements Const {

	private static CustomExceptionHandler exceptionHandler;
	private static PersistenceManager pm;
	/**
	 * Up to three fraction digits with default-locale symbols. For example, 2.5 prints as 2.5 and
	 * 1.23456 as 1.235.
	 */
	public static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.###");
	public static DecimalFormat DECIMAL_CURRENCY_FORMAT = new DecimalFormat("#,###.###");
	private static SharedPreferencesConfig config;
	private static MTProperties properties = null;
	private static Context context;
	
	static {
	    // The currency format is forced to a '.' decimal separator and exactly two fraction
	    // digits, while grouping keeps the default locale's separator. In an English locale,
	    // 1234.5 prints as 1,234.50.
	    DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
	    decimalFormatSymbols.setDecimalSeparator('.');
        DECIMAL_CURRENCY_FORMAT.setDecimalFormatSymbols(decimalFormatSymbols);
        DECIMAL_CURRENCY_FORMAT.setMinimumFractionDigits(2);
        DECIMAL_CURRENCY_FORMAT.setMaximumFractionDigits(2);
	}
	/**
	 * Opens the database lazily when that is allowed. With pm null, isReady() is false, so the
	 * test reduces to the can_init_on_boot preference being the string "true"; otherwise the call
	 * throws. It locks MT.class, the same lock initPersistenceManager takes.
	 */
	public static synchronized PersistenceManager pm()
	{
		if(pm == null) {
		    
		    if(!isReady() && "true".equals(config().getValue("can_init_on_boot"))) {
	            initPersistenceManager();
	        } else {
	            throw new RuntimeException("Db is not initialized. First call MT.initPersistenceManager()");
	        }
		}
		return pm;
	}
	
	public static void initPersistenceManager() {
	    // This check runs outside the lock, so a call made after a successful init throws instead
	    // of returning. The re-check inside the lock covers two threads that both pass it.
	    if(pm != null) {
            throw new IllegalStateException("Persistence manager already initialized");
        }
	    synchronized (MT.class) {
	        if(pm == null) {
    	        Log.d(LOG_TAG, "initPersistenceManager");
                String dbPath = config.getCurrentDbPath();
                // A null path and a path to a file that does not exist both abort before
                // PersistenceManager is touched.
                if(dbPath == null || !new File(dbPath).exists()) {
                    throw new RuntimeException("Db not found");
                }
                Log.d(LOG_TAG, "dbPath after=" + dbPath);

                PersistenceManager.configure(context, config().getCurrentDbPath(), 
                        Distributor.class
                        , RetailCategory.class
                        , RetailForProfile.class
                        , SalesAgent.class
                        , Retail.class
                        , RetailProfileForm.class
                        , CheckList.class
                        , Document.class
                        , RetailCheckList.class
                        , WarePack.class
                        , Ware.class
                        , WareMatrix.class
                        , DocumentAttachment.class
                        , SalesAgentPlan.class
                        , Property.class
                        , RssChannel.class
                        , LogEntry.class
                        , SortRule.class
                        , CheckListByRetailCategory.class
                        , RssKnownMessageHash.class
                        , RetailDebt.class
                        , OrderLine.class
                        , Image.class
                        , ImageKeywords.class
                        , SortRuleRef.class
                        , Task.class
                        , RetailTask.class
                        , InboxJournalEntry.class
                        , InboxEntry.class
                        , Warehouse.class
                        , WareStock.class
                        , SalesAgentWarehouse.class
                        , HardMatrix.class
                        , HardMatrixRef.class
                        , IncassOrder.class
                        , IncassOrderToReport.class
                        , IncassReportBalanceItem.class
                        , LegalPerson.class
                        , DiscountMatrix.class
                        , DiscountMatrixRef.class
                );
                
                pm = PersistenceManager.getInst();
                
                // properties is set in the same locked step as pm and cleared together with it in
                // deconfigure; properties() checks only pm.
                properties = new MTProperties();
	        }
		}
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static SharedPreferencesConfig config()
	{
		return config;
	}
	
	public static MTProperties properties()
	{
		if(pm == null) {
		    throw new RuntimeException("Db is not initialized. First call MT.initPersistenceManager()");
		}
		return properties;
	}
	
	/**
	 * Checks pm, but returns the database from PersistenceManager's static accessor.
	 */
	public static SQLiteDatabase db()
	{
	    if(pm == null) {
            throw new RuntimeException("Db is not initialized. First call MT.initPersistenceManager()");
        }
		return PersistenceManager.db();
	}
	
	public static Context getContext()
    {
        return context;
    }
	
	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	    // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
	    // can load.
	    MultiDex.install(this);
	}
	
	@Override
	public void onCreate() {
	    Log.v(LOG_TAG, "enter to MT.onCreate()");
		super.onCreate();
		// context is assigned first because the following steps and static accessors such as
		// getContext() depend on it.
		context = this;
		config = new SharedPreferencesConfig(this);
		// The handler is built before it is installed, so its constructor captures the previous
		// default handler; it chains to that handler after reporting a crash.
		exceptionHandler = new CustomExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        Intent intent = new Intent(this, MTServiceStarter.class);
        startService(intent);
        
        // Screen on and screen off broadcasts are delivered to ScreenReceiver, which is registered
        // against the application context.
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("android.intent.action.SCREEN_ON");
        theFilter.addAction("android.intent.action.SCREEN_OFF");

        BroadcastReceiver screenOnOffReceiver = new ScreenReceiver();
        registerReceiver(screenOnOffReceiver, theFilter);
        MTController.getInst(); 
        // Logs every file under the app's data directory together with its size.
        printInternalStat(new File("/data/data/com.brilario.mt"));
	}
	
	/**
	 * Recurses depth-first. A file logs its size in whole kilobytes by integer division, so 5000
	 * bytes shows as 4kb. A missing path is retried once through its canonical form, and an
	 * IOException there ends the walk without output.
	 */
	private void printInternalStat(File file) {
	    if(file.isFile()) {
	        Log.v(LOG_TAG, file.getAbsolutePath() + " " + file.length()/1024 + "kb");
	    } else {
	        if(!file.exists()) {
	            try {
                    file = file.getCanonicalFile();
                } catch (IOException e) {
                    return;    
                }
	        }
	        if(file.exists()) {
	            for(File f : file.listFiles()) {
	                printInternalStat(f);
	            }
	        }
	    }
	}
	
	@Override
	public void onTerminate() {
	    super.onTerminate();
	    this.deconfigure();
	}
	
	public static boolean isPmReady()
    {
        return pm != null;
    }
	
	/**
	 * Ready means the database is open and SecureHttpClient reports a keystore; isPmReady checks
	 * only the database.
	 */
	public static boolean isReady()
    {
        return pm != null && SecureHttpClient.haveKeystore();
    }
	
	/**
	 * Releases the database layer first, then notifications, SecureHttpClient and controller
	 * memory. Last, it nulls pm and properties so that pm(), properties() and db() fail again
	 * until the database is reinitialised. It runs on terminate and from the crash handler.
	 */
	public static void deconfigure()
    {
	    PersistenceManager.deconfigure(context);
        NotificationHelper.getInst().cancel();
        SecureHttpClient.deconfigure();
        MTController.getInst().freeMem();
        pm = null;
        properties = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.v(LOG_TAG, "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.v(LOG_TAG, "onTrimMemory");
    }

    public static void sendTraceback(Throwable e) {
        // Fire-and-forget: unlike the crash path, nothing waits for the upload, and the returned
        // executor is discarded.
        exceptionHandler.sendTraceback(e);
    }
    
    /**
     * Removes the shared listener, which cancels any update request made with it.
     */
    public static void stopRequestLocation() {
        LocationManager locationManager = (LocationManager) MT.getContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);        
    }
    
    /**
     * One-shot listener: the first location delivered unregisters it, so each request yields at
     * most one fix. The fix itself is not stored here.
     */
    private static LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            LocationManager locationManager = (LocationManager) MT.getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListener);                
        }

        @Override
        public void onProviderDisabled(String provider) {
            
        }

        @Override
        public void onProviderEnabled(String provider) {
            
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            
        }
    };
}
