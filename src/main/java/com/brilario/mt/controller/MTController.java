/*
 * Acts as the app's single controller between the screens, the local SQLite store and the server.
 * Screens call asynchronous methods that run on a shared cached thread pool and report through a
 * ProgressListener. Many of these have a Synchronous twin that does the work on the calling
 * thread. Documents are kept as rows whose xml column holds a BindDocument serialized by XStream.
 * loadDocumentSynchronous and saveDocumentSynchronous convert between that XML and the MTDocument
 * model. A sync first posts pending documents, then refreshes RSS channels, runs the XSync
 * classifier exchange, and finally downloads inbox documents and missing images, reporting
 * progress to every registered MTListener. Shared state includes the retail-list and ware caches,
 * the sync traffic counters and the location status, which several of these steps read and reset.
 */
package com.brilario.mt.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.brilario.android.activity.ProgressListener;
import com.brilario.android.persistence.MappingOptions;
import com.brilario.android.persistence.ObjectsFilter;
import com.brilario.android.persistence.PersistenceException;
import com.brilario.android.persistence.PersistenceManager;
import com.brilario.android.transport.TransportException;
import com.brilario.android.util.ExtCalendar;
import com.brilario.core.xsync.client.XSyncClient;
import com.brilario.core.xsync.core.StatusCode;
import com.brilario.core.xsync.core.SyncType;
import com.brilario.core.xsync.core.XSyncException;
import com.brilario.core.xsync.core.XSyncException.DestType;
import com.brilario.mt.MT;
import com.brilario.mt.MTProperties;
import com.brilario.mt.R;
import com.brilario.mt.Util;
import com.brilario.mt.activity.PermissionRequestActivity;
import com.brilario.mt.controller.NotificationHelper.MessageType;
import com.brilario.mt.controller.SyncProgressBean.TaskType;
import com.brilario.mt.dom.CheckValue;
import com.brilario.mt.dom.ExtRssItem;
import com.brilario.mt.dom.MTCheckReport;
import com.brilario.mt.dom.MTContainerInfo;
import com.brilario.mt.dom.MTCustomAttrValue;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTDocument.DOCTYPE;
import com.brilario.mt.dom.MTDocument.STATUS;
import com.brilario.mt.dom.MTIncassAttorney;
import com.brilario.mt.dom.MTIncassOrder;
import com.brilario.mt.dom.MTIncassReport;
import com.brilario.mt.dom.MTLegalPerson;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTListDocument;
import com.brilario.mt.dom.MTOrder;
import com.brilario.mt.dom.MTProfile;
import com.brilario.mt.dom.MTReturn;
import com.brilario.mt.dom.MTStock;
import com.brilario.mt.dom.MTTaskReport;
import com.brilario.mt.dom.RetailPlaneItem;
import com.brilario.mt.dom.RetailProperty;
import com.brilario.mt.dom.ReturnItem;
import com.brilario.mt.dom.bind.BaseLinesDocument;
import com.brilario.mt.dom.bind.BasePoint;
import com.brilario.mt.dom.bind.BindAttachment;
import com.brilario.mt.dom.bind.BindCheckList;
import com.brilario.mt.dom.bind.BindCheckReport;
import com.brilario.mt.dom.bind.BindCheckReportItem;
import com.brilario.mt.dom.bind.BindContainerInfo;
import com.brilario.mt.dom.bind.BindCustomValue;
import com.brilario.mt.dom.bind.BindDocument;
import com.brilario.mt.dom.bind.BindIncassAttorney;
import com.brilario.mt.dom.bind.BindIncassOrder;
import com.brilario.mt.dom.bind.BindIncassReport;
import com.brilario.mt.dom.bind.BindIncassRetail;
import com.brilario.mt.dom.bind.BindItem;
import com.brilario.mt.dom.bind.BindLegalPerson;
import com.brilario.mt.dom.bind.BindLine;
import com.brilario.mt.dom.bind.BindLocation;
import com.brilario.mt.dom.bind.BindOrder;
import com.brilario.mt.dom.bind.BindReceiptPoint;
import com.brilario.mt.dom.bind.BindRetailProfile;
import com.brilario.mt.dom.bind.BindRetailProperty;
import com.brilario.mt.dom.bind.BindReturn;
import com.brilario.mt.dom.bind.BindStock;
import com.brilario.mt.dom.bind.BindTaskReport;
import com.brilario.mt.dom.bind.BindWarehouse;
import com.brilario.mt.dom.rss.Item;
import com.brilario.mt.dom.rss.Rss;
import com.brilario.mt.entity.CheckList;
import com.brilario.mt.entity.CheckListByRetailCategory;
import com.brilario.mt.entity.DiscountMatrix;
import com.brilario.mt.entity.DiscountMatrixRef;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.DocumentAttachment;
import com.brilario.mt.entity.HardMatrix;
import com.brilario.mt.entity.HardMatrixRef;
import com.brilario.mt.entity.Image;
import com.brilario.mt.entity.IncassOrder;
import com.brilario.mt.entity.IncassOrderToReport;
import com.brilario.mt.entity.IncassReportBalanceItem;
import com.brilario.mt.entity.LegalPerson;
import com.brilario.mt.entity.LogEntry;
import com.brilario.mt.entity.OrderLine;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailCheckList;
import com.brilario.mt.entity.RetailDebt;
import com.brilario.mt.entity.RetailTask;
import com.brilario.mt.entity.RssChannel;
import com.brilario.mt.entity.RssKnownMessageHash;
import com.brilario.mt.entity.SalesAgent;
import com.brilario.mt.entity.SalesAgentPlan;
import com.brilario.mt.entity.SortRule;
import com.brilario.mt.entity.SortRuleRef;
import com.brilario.mt.entity.Task;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.Warehouse;
import com.brilario.mt.sync.SecureHttpClient;
import com.brilario.mt.sync.XSAttachmentConverter;
import com.brilario.mt.sync.XStreamBody;
import com.brilario.mt.sync.XSyncClientImpl;
import com.brilario.mt.sync.bind.Channel;
import com.brilario.mt.sync.bind.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.message.BasicNameValuePair;

public class MTController {
   
   /**
    * Sync modes for sync(). syncSynchronous compares the raw numbers 0, 1 and 2 rather than these
    * names, so the values must not change. Mode 0 sends pending documents and then receives. Mode
    * 1 only sends, adding an END-SESSION header to every post, and reports completion straight
    * after sending. Mode 2 skips sending and only does the receive phases.
    */
   public static final int MODE_SYNC_ALL=0;
   public static final int MODE_UPDATE_SERVER=1;     
   public static final int MODE_UPDATE_CLIENT=2;     
   
   /**
    * Shared XStream that parses incoming document XML in loadDocumentSynchronous(String) and
    * writes the xml column in saveDocumentSynchronous, so both directions use the same aliases and
    * converters.
    */
   protected static XStream xDoc=BindDocument.getXs();
   /**
    * Shared formats used from several pool threads at once. threadSafeFormat wraps each one so
    * concurrent format and parse calls run one at a time. ISO_DATETIME_FORMAT writes local time
    * with no zone suffix, so a document read back on a device in another time zone is interpreted
    * in that device's zone.
    */
   public static final SimpleDateFormat ISO_DATETIME_FORMAT=threadSafeFormat("yyyy-MM-dd'T'HH:mm:ss");
   public static final SimpleDateFormat ISO_DATE_FORMAT=threadSafeFormat("yyyy-MM-dd");
   /**
    * Parser for the raw channel bytes that syncChannel stores; convertRss uses it to turn a saved
    * channel back into items.
    */
   private static final XStream rssXs=Rss.factory();
   
   /**
    * SimpleDateFormat keeps parsing state in the instance, so it cannot be shared across threads
    * unguarded. DateFormat.format(Date) and parse(String) both funnel into the two overloads
    * overridden below. Making those synchronized makes every caller of the shared formats wait for
    * the instance's monitor.
    */
   private static SimpleDateFormat threadSafeFormat(String pattern){
      return new SimpleDateFormat(pattern){
         @Override
         public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos){
            return super.format(date, toAppendTo, pos);
         }
         @Override
         public synchronized Date parse(String source, ParsePosition pos){
            return super.parse(source, pos);
         }
      };
   }
   
   /**
    * Lazily created singleton; getInst is the only place that assigns it.
    */
   private static MTController inst=null;
   
   /**
    * Location state of the document being edited. setLocationStatus notifies listeners only when
    * the value actually changes. haveDocumentsForAcquireLocation and updateDocumentsLocation set
    * DEFINED unless the status is NOT_REQUIRED or still null.
    */
   public enum LocationStatus{        
      /**
       * Проверка на координаты не требуется(система настроена без использования геолокации)
       */
      NOT_REQUIRED,     
      
      /**
       * Местоположение не определено. 
       */
      NOT_DEFINED, 
      
      /**
       * Выполнено определение местоположения
       */
      LOCATING, 
      
      /**
       * Местоположение определено
       */
      DEFINED
   }
   
   /**
    * Stays null until something calls setLocationStatus, which is why every reader checks for null
    * before comparing.
    */
   protected LocationStatus locationStatus;
   
   /**
    * Most recent network-provider fix, written by locationListener from the location callback.
    * saveDocumentSynchronous uses it as a fallback when a document arrives without coordinates. It
    * stays null until the first fix comes in.
    */
   static Location lastNetworkLocation=null;
   /**
    * Only onLocationChanged does any work. Status and enable/disable events are ignored, so a
    * disabled provider simply leaves the last fix in place.
    */
   private static final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
           lastNetworkLocation=location;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
      };   
   
   
   
   /**
    * Field initializers run before this body regardless of where they appear in the class, so
    * mListeners and threadPool already exist here. InternalListener is added first, so it is
    * always in the set before any screen registers.
    */
   private MTController(){
      mListeners.add(new InternalListener());
      LocationManager locationManager = (LocationManager) MT.getContext().getSystemService(Context.LOCATION_SERVICE);
      try {
         if(locationManager.getProvider( LocationManager.NETWORK_PROVIDER )!=null){
            try {
               // removeTestProvider throws when no test provider of that name is registered, which
               // is the usual case. The Throwable is swallowed so real updates are still requested
               // below.
               locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);  
            } catch (Throwable ignored) {
            }
   
            // Asks for network fixes no more often than every 120L*1000 = 120000 ms and only after
            // a move of at least 1000 metres.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120L*1000, 1000, locationListener);
         }
      } catch (SecurityException se) {
         // Without location permission, requestLocationUpdates throws SecurityException. The user
         // is then sent to the permission screen. FLAG_ACTIVITY_NEW_TASK is needed because
         // MT.getContext() is used as the starting context rather than an Activity. No location
         // updates are registered in this case.
         Intent intent = new Intent(MT.getContext(), PermissionRequestActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         ContextCompat.startActivities(MT.getContext(), new Intent[] {intent});
      }
   }
   
   /**
    * Cached pool that creates threads on demand. Every asynchronous method, every sync, and every
    * listener notification posted after a save runs here, so tasks submitted in sequence may still
    * run in parallel.
    */
   private final ExecutorService threadPool=Executors.newCachedThreadPool();
   
   /**
    * Sends a GET to the TEST destination off the calling thread. On a response, the HTTP status
    * code goes to onEnd. Any failure, including a missing certificate, goes to onException with
    * progress 0.
    */
   public void testConnection(final ProgressListener<Integer> listener){
      threadPool.execute(new Runnable() {
         
         @Override
         public void run() {
            if(MT.isReady()){
               HttpGet hget=new HttpGet(MT.properties().url(MTProperties.DestinationURL.TEST));
               try {
                  HttpResponse responce=SecureHttpClient.execute(hget);
                  try{
                     listener.onEnd(responce.getStatusLine().getStatusCode());
                  }finally{
                     // Consuming the entity in finally releases the pooled connection even when
                     // the listener's onEnd throws.
                     responce.getEntity().consumeContent();
                  }
               } catch (Throwable e) {
                  listener.onException(0, e);
               }         
            }else{
               listener.onException(0, new Exception("Certificate not ready"));
            }
         }
      });
   }
   
   /**
    * Cached retail list built by retailList, holding every retail before any search filter is
    * applied. freeMem, changeConfiguration and InternalListener's onDbChanged and onSyncComplete
    * set it to null to force a reload.
    */
   private List<RetailItem> retailItems=null;
   /**
    * Day start of the plan date the cached list was built for, or null when the cache holds all
    * retails. retailList compares it with the requested planDate to decide whether the cache can
    * be reused.
    */
   private Date retailItemsByDate=null;
   /**
    * Ware lookups keyed by wareId, filled by initWareCache and findWareSynchronous. freeMem clears
    * it in place and changeConfiguration drops it; findWareSynchronous recreates it when null.
    */
   private HashMap<String, Ware> wareCache=null;
   /**
    * A copy-on-write set, so the sync thread and the pool threads can iterate listeners while
    * screens add or remove them without a ConcurrentModificationException.
    */
   private Set<MTListener> mListeners=new CopyOnWriteArraySet<MTListener>();
   /**
    * Future of the running sync. isSyncStarted reads it, and cancelSync cancels it and sets it to
    * null.
    */
   private Future syncFuture=null;
   /**
    * One SyncProgressBean per TaskType, updated in place by onSyncProgress and cleared at the
    * start of each sync. Loops over it synchronize on the list itself.
    */
   private final List<SyncProgressBean> syncTasks=Collections.synchronizedList(new ArrayList<SyncProgressBean>());
   private long unreadRssMessagesBeforeSync=0;
   /**
    * Start time and traffic and document counters for the current sync. syncSynchronous resets
    * them, and saveLogEntry writes them to a LogEntry when InternalListener sees the sync end.
    */
   private Date syncStartedAt=null;
   private int inboundTraffic=0;
   private int outboundTraffic=0;
   private int receivedDocumentsNumber=0;
   /**
    * Copied from the XSync client in each of its terminal callbacks and stored as the slowSync
    * flag of the log entry.
    */
   private boolean isSlowSyncType;
   /**
    * Set to false when a sync starts and to true only by the XSync onCancel callback.
    */
   private boolean isSyncCancelled=false;
   /**
    * Last progress message and percentage, written by the sync thread while it works and read by
    * screens through the getters.
    */
   private String lastSyncProgressMessage=null;
   private int lastSyncProgress=0;
   
   /**
    * Releases the cached retail list and wares before a sync. It also resets allWareLoaded, so the
    * next findWareSynchronous reloads the full ware table rather than trusting a half-empty cache.
    */
   public void freeMem(){
      if(retailItems!=null){
         retailItems.clear();
         retailItems=null;           
      }
      allWareLoaded=false;
      if(wareCache!=null){
         wareCache.clear();
      }
   }

   /**
    * The synchronized block makes checking for a running sync and submitting a new one a single
    * step, so two callers cannot both start one; a second call throws IllegalStateException. The
    * worker first drops caches, fires onStartSync (InternalListener snapshots the unread RSS count
    * there), then runs syncSynchronous.
    */
   public void sync(final int syncMode)throws IllegalStateException{
      synchronized(this){
         if(isSyncStarted())throw new IllegalStateException("Synchronization already started");
         syncFuture=threadPool.submit(
            new Runnable() {
               
               @Override
               public void run() {
                  try {
                     freeMem();
                     for(MTListener l: mListeners){
                        l.onStartSync();
                     }
                     syncSynchronous(syncMode);                
                  } catch (Exception e) {                                
                     // Ending a transaction that was never marked successful rolls it back. This
                     // also closes the transaction syncSynchronous opens for the XSync exchange
                     // when an exception escapes it.
                     if(MT.db().inTransaction())MT.db().endTransaction();
                     // An exception counts as a cancellation when it is an InterruptedException,
                     // an InterruptedIOException, or an IOException with the message "Connection
                     // already shutdown". Anything else is an error. Listeners see onSyncCanceled
                     // for the first kind and onSyncError for the rest.
                     if(e instanceof InterruptedException
                        ||
                        (e instanceof InterruptedIOException)
                        ||
                          (((e instanceof IOException)) && ("Connection already shutdown".equals(e.getMessage())))
                     ){
                        for(MTListener l: mListeners){
                           l.onSyncCanceled();
                        }
                     }else{
                        for(MTListener l: mListeners){
                           l.onSyncError(e);
                        }
                     }
                     Log.e("ASSISTEX", "Synchronization error", e);
                  }
               }
            }
         );
      }
   }
   
   
   
   /**
    * The sync counts as running while a submitted future has not completed. A cancelled future
    * counts as done, and cancelSync also sets the field to null, so this turns false as soon as a
    * cancel is requested.
    */
   public boolean isSyncStarted(){
      return syncFuture!=null && !syncFuture.isDone();
   }
   
   /**
    * HTTP requests are aborted first so a worker blocked in network I/O returns, then the worker
    * thread is interrupted through cancel(true). checkInterrupted picks the flag up at its next
    * poll. The field is set to null immediately, even though the worker may still be winding down.
    */
   public void cancelSync()throws IllegalStateException{
      if(syncFuture!=null){
         SecureHttpClient.cancelAll();
         syncFuture.cancel(true);
         syncFuture=null;
      }
   }
   
   /**
    * Polled between steps of a sync. It only reads the interrupt flag, and rolls back any open
    * transaction before throwing so the database is not left locked by a half-finished batch.
    * Errors while ending the transaction are ignored so the InterruptedException still surfaces.
    */
   protected void checkInterrupted()throws InterruptedException{
      if(Thread.currentThread().isInterrupted()){
         try {
            if(MT.db().inTransaction()){
               MT.db().endTransaction();
            }
         } catch (Exception ignored) {
         }
         throw new InterruptedException();
      }
   }
   
   /**
    * Written by the sync thread and read here without locking, so the value is whatever was stored
    * most recently.
    */
   public String getLastSyncProgressMessage(){
      return lastSyncProgressMessage;
   }
   
   public int getLastSyncProgress(){
      return lastSyncProgress;
   }
   
   //XXX синхронизация осуществляется в потоке синхронизации
   protected void syncSynchronous(int mode)throws Exception{                  
      // Runs a whole sync on the sync thread. Traffic and document counters and the task list are
      // reset first so the log entry and progress screen describe only this run. If the send phase
      // fails, the method stops before any receiving. In that phase an interruption is also
      // reported through onSyncError, while the channel phase reports it as a cancellation.
      SecureHttpClient.resetCookies();
      syncTasks.clear();
      inboundTraffic=0;
      outboundTraffic=0;
      receivedDocumentsNumber=0;
      isSyncCancelled=false;
      syncStartedAt=new Date();
      // Modes 0 and 1 send. Only mode 1 fires onSyncComplete here, because mode 0 continues to the
      // receive phases and completes from the XSync callback instead.
      if(mode==0 || mode==1){
         try{
            sendDocumentSynchronous(mode);
            if(mode==1){
               for(MTListener l: mListeners){
                  l.onSyncComplete();
               }
            }
         }catch(Throwable e){
            // Marks the document task failed at 100 of 100 so the progress screen shows it as
            // finished with an error.
            onSyncProgress(TaskType.RECEIVE_DOCUMENTS, MT.getContext().getString(R.string.sync_status_sync_error), 100, 100, true);
            for(MTListener l: mListeners){
               l.onSyncError(e);
            }
            return;
         }
      }
      // The receive phases run in order: RSS channels first, then the XSync exchange, whose
      // onComplete callback downloads inbox documents and then images. A failure in any step ends
      // the chain.
      if(mode==0 || mode==2){
         try{
            syncChannels();
         }catch(Throwable e){
            if(e instanceof InterruptedException){
               for(MTListener l: mListeners){
                  l.onSyncCanceled();
               }
            }else{
               onSyncProgress(TaskType.SYNC_CHANNELS, MT.getContext().getString(R.string.sync_status_sync_error), 100, 100, true);
               for(MTListener l: mListeners){
                  l.onSyncError(e);
               }
            }
            
            return;
         }
                  
         // Opens the transaction that the XSync exchange and the follow-up downloads run in. It is
         // not ended in this method; sync()'s catch rolls it back if an exception escapes.
         MT.db().beginTransaction();
         final XSyncClientImpl client=new XSyncClientImpl();            
         client.provider().sequence();
         // Receives the exchange's progress and outcome. Every terminal callback adds the client's
         // traffic to the counters already collected while sending and copies the slow-sync flag,
         // so the log entry covers the whole run whichever way it ends.
         client.addListener(new XSyncClient.ProgressListener() {
            
            int sendCnt=0;
            // Stores the percentage and message for the getters and updates the RECEIVE_XSYNC_CMDS
            // bean, always with a total of 100.
            void publishProgress(String task, int progress){
               lastSyncProgress=progress;
               lastSyncProgressMessage=task;
               onSyncProgress(TaskType.RECEIVE_XSYNC_CMDS, task, 100, progress, false);
            }
            
            public void onBeginSync(SyncType type) {                   
               onSyncProgress(TaskType.RECEIVE_XSYNC_CMDS, String.format(MT.getContext().getString(R.string.sync_classifiers_init)), 0, 0, false);
            }
            
            
            // Reports object upload progress under its own task type, so it shows as a separate
            // line from the command-receiving progress.
            public void onProgressSend(int current, int total) {
               onSyncProgress(TaskType.SEND_XSYNC_OBJECTS, String.format(MT.getContext().getString(R.string.sync_classifiers_send_objects),current, total), total, current, false);
            }
            
            public void onProgressSync(int current, int total) {                  
                onSyncProgress(TaskType.RECEIVE_XSYNC_CMDS, 
                   String.format(MT.getContext().getString(R.string.sync_classifier),current, total), 
                   total, current, false
                );
            }
            
            // Runs only after the classifier exchange finished. Documents are downloaded before
            // images, and onSyncComplete fires only when both succeed.
            public void onComplete(Collection<XSyncClient.SyncResult> results) {                  
               inboundTraffic+=client.getInboundTraffic();
               outboundTraffic+=client.getOutboundTraffic();
               isSlowSyncType=client.isSlowSyncType();
               publishProgress(MT.getContext().getString(R.string.sync_classifiers),100);
               try {
                  downloadDocuments();
               } catch (Throwable e) {
                  // A download failure is wrapped and sent through onException, which marks the
                  // task failed and reports the error. The return prevents the image step and the
                  // completion event.
                  this.onException(new XSyncException(e));                     
                  return;
               }
               try {
                  syncImages();
               } catch (Throwable e) {
                  this.onException(new XSyncException(e));
                  return;
               }
               for(MTListener l: mListeners){
                  l.onSyncComplete();
               }
            }
            
            // The single error path for the exchange and its follow-up steps. It records traffic,
            // marks RECEIVE_XSYNC_CMDS failed at 100 of 100 and passes the exception to every
            // listener.
            public void onException(XSyncException e) {
               inboundTraffic+=client.getInboundTraffic();
               outboundTraffic+=client.getOutboundTraffic();
               isSlowSyncType=client.isSlowSyncType();
               onSyncProgress(TaskType.RECEIVE_XSYNC_CMDS, MT.getContext().getString(R.string.sync_status_sync_error), 100, 100, true);
               for(MTListener l: mListeners){
                  l.onSyncError(e);
               }
            }
              
            @Override
            public void onCancel() {
               // Cancellation still adds the client's traffic, so the log entry written by
               // InternalListener.onSyncCanceled includes the partial transfer.
               inboundTraffic+=client.getInboundTraffic();
               outboundTraffic+=client.getOutboundTraffic();
               isSlowSyncType=client.isSlowSyncType();
               isSyncCancelled=true;
               for(MTListener l: mListeners){
                  l.onSyncCanceled();
               }                     
            }
         });                        
         // Starts the exchange; its results arrive through the listener registered above.
         client.sync();        
      }
   }
   
   /**
    * Posts every FOR_SEND document to the DOC endpoint one at a time. Check lists and profiles are
    * in the second UNION ALL branch, placed after the other pending documents. Cursor columns are,
    * by index: 0 xml, 1 documentId, 2 longitude, 3 latitude, 4 accuracy, 5 locationProvider, 6
    * locationTime, 7 cancelled, 8 docNumber. Each accepted document is committed as RECEIVED
    * before the next is sent, so an abort leaves only the unsent ones pending.
    */
   protected void sendDocumentSynchronous(int mode)throws Exception{
      XStream xs=BindDocument.getXs();
      // The attachment converter is registered on the XStream used for the outgoing body, so the
      // BindAttachment ids added below are written through XSAttachmentConverter.
      xs.registerConverter(new XSAttachmentConverter());
      
      Cursor cursor=MT.db().rawQuery("select xml,documentId,longitude, latitude, accuracy, locationProvider,locationTime,cancelled,docNumber from Document where status="+STATUS.FOR_SEND.ordinal()+" and datatype<>"+DOCTYPE.CHECKLIST.ordinal()+" and datatype<>"+DOCTYPE.PROFILE.ordinal()+" UNION ALL select xml,documentId,longitude, latitude, accuracy, locationProvider,locationTime,cancelled,docNumber from Document where status="+STATUS.FOR_SEND.ordinal()+" and ( datatype="+DOCTYPE.CHECKLIST.ordinal()+" or datatype="+DOCTYPE.PROFILE.ordinal()+")",null);
      cursor.moveToFirst();            
      try{
         // With an empty cursor the loop is skipped and the method returns without touching
         // progress.
         if(cursor.getCount()>0){
            int cnt=0;               
            while(!cursor.isAfterLast()){
               // Checked once per document, so a cancel takes effect between documents as well as
               // during an HTTP call that cancelAll aborts.
               checkInterrupted();
               byte[] b=cursor.getBlob(0);
               ByteArrayInputStream in=new ByteArrayInputStream(b);
               BindDocument doc=null;
               try {
                  doc=(BindDocument) xs.fromXML(in); 
               } finally {
                  in.close();
               }
               // Coordinates are attached only when a provider name is stored (column 5). A
               // document that never received a fix is sent without a location element.
               if(!cursor.isNull(5)){
                  BindLocation location=new BindLocation();                     
                  location.setLongitude(cursor.getFloat(2));
                  location.setLatitude(cursor.getFloat(3));
                  location.setAccuracy(cursor.getFloat(4));
                  location.setProvider(cursor.getString(5));                     
                  location.setTime(cursor.getLong(6));
                  doc.setLocation(location);
               }
               // The cancelled column is read as text. Boolean.valueOf is true only for "true",
               // ignoring case, so any other value leaves the document uncancelled.
               if(cursor.getString(7)!=null && Boolean.valueOf(cursor.getString(7))) {
                  doc.setCancelled(true);
               }
               
               // Attachment ids come from DocumentAttachment rows for this document. The list
               // element is created only when at least one exists.
               List<Long> ids=getInst().attachmentIdsListSynchronous(cursor.getLong(1));
               if(!ids.isEmpty()){
                  doc.setAttachments(new ArrayList<BindAttachment>());
                  for(Long id: ids){
                     doc.getAttachments().add(new BindAttachment(id)); 
                  }
               }
               HttpPost hpost=new HttpPost(MT.properties().url(MTProperties.DestinationURL.DOC));                  
               final XStreamBody body= new XStreamBody(doc, xs);
               // The body is produced while the request is written rather than buffered first.
               // Because its length is not known in advance, the entity is sent chunked.
               EntityTemplate et=new EntityTemplate(new ContentProducer() {
                  
                  @Override
                  public void writeTo(OutputStream outstream) throws IOException {
                     body.writeTo(outstream);             
                  }
               });
               et.setChunked(true);
               et.setContentType("text/xml");
               et.setContentEncoding("UTF-8");
               hpost.setEntity(et);            
               cnt++;                  
               String status=String.format(MT.getContext().getString(R.string.sync_status_send_orders),cnt, cursor.getCount());
               // Percentage of documents handled including this one. For example, the third of
               // four gives round(3/4*100) = 75. The bean is given cnt-1 completed because this
               // document is not sent yet.
               lastSyncProgress=Math.round(((float)cnt)/((float)cursor.getCount())*100f);
               lastSyncProgressMessage=status;               
               onSyncProgress(TaskType.RECEIVE_DOCUMENTS, status, cursor.getCount(), cnt-1, false);  
               HttpResponse responce=null;
               Long guid=null;
               try{
                  boolean isSend=false;
                  // Retries only when the IOException's cause is NonRepeatableRequestException.
                  // Any other IOException becomes a TransportException at once. cntr starts at 0
                  // and the method gives up once cntr exceeds 4, so the post is tried at most six
                  // times.
                  for(byte cntr=0;!isSend;cntr++){
                     try {
                        if (mode == MODE_UPDATE_SERVER){
                           hpost.addHeader("END-SESSION","true");
                        }
                        responce = SecureHttpClient.execute(hpost);
                        isSend = true;
                        inboundTraffic += responce.getEntity().getContentLength();
                        // body.getSize() is read after the request, once the body has been written
                        // to the connection.
                        outboundTraffic += body.getSize();
                     }catch(IOException t){
                        if (cntr > 4 || !(t.getCause() instanceof NonRepeatableRequestException)){
                           Log.v("ASSISTEX", t.getMessage(), t);
                           throw new TransportException(t);
                        }
                     }
                  }
                  // On HTTP 200 the body is the server-assigned guid as plain text. A body that
                  // does not parse as a long leaves guid null, and the document is still marked
                  // RECEIVED, just without a guid. Any other status throws and aborts the
                  // remaining documents.
                  if(responce.getStatusLine().getStatusCode()==200){                     
                     ByteArrayOutputStream bos=new ByteArrayOutputStream();
                     responce.getEntity().writeTo(bos);                                          
                     String guidStr=bos.toString();
                     bos.close();
                     try{
                        guid=Long.parseLong(guidStr);
                     }catch(NumberFormatException t){
                     }
                  }else{
                     throw new TransportException(responce.getStatusLine().getStatusCode());
                  }
               }finally{
                  if(responce!=null)responce.getEntity().consumeContent();
               }
               // The status change and the IncassOrder guid are committed together. If this fails,
               // the document stays FOR_SEND and is posted again on the next sync.
               MT.db().beginTransaction();
               try{
               SQLiteStatement stm=null;
               if(guid!=null){
                  // documentId and guid are numbers and are concatenated into the SQL directly.
                  // The guid is written only when the server returned one, so an earlier guid is
                  // never replaced with null.
                  stm=MT.db().compileStatement("update Document set status="+STATUS.RECEIVED.ordinal()+", guid="+guid+" where documentId="+cursor.getLong(1));
               }else{
                  stm=MT.db().compileStatement("update Document set status="+STATUS.RECEIVED.ordinal()+" where documentId="+cursor.getLong(1));
               }
               try{
                  stm.execute();
               }finally{
                  stm.close();
               }
               // IncassOrder rows share the document's id as their key (saveDocumentSynchronous
               // creates them that way), so a collection order gets the server guid copied here as
               // well.
               IncassOrder order = MT.pm().find(IncassOrder.class, cursor.getLong(1));
               if (order!=null){
                  order.setGuid(guid);
                  MT.pm().persist(order);
               }
               MT.db().setTransactionSuccessful();
               }finally{
                  MT.db().endTransaction();
               }
               // Counts the documents sent in this run; the sync log stores it as receiveDocs.
               receivedDocumentsNumber=cnt;
               if(cursor.getCount()>0){
                  onSyncProgress(TaskType.RECEIVE_DOCUMENTS, MT.getContext().getString(R.string.sync_document_received),cursor.getCount(), cnt, false);
               }
               cursor.moveToNext();
            }
         }
      }finally{
         cursor.close();
      }
   }
   
   protected void syncChannels()
         throws TransportException, IOException,InterruptedException,    
               ClassNotFoundException, ParseException
   {       
      // Builds a map of local channels by URI, downloads the server's channel list, re-fetches
      // channels that are new or stale, and deletes local channels the server no longer lists. All
      // database changes run in one transaction, so an interruption part-way leaves the channel
      // table as it was.
      lastSyncProgressMessage=MT.getContext().getString(R.string.sync_read_channels_list);
      onSyncProgress(TaskType.SYNC_CHANNELS, lastSyncProgressMessage, 0, 0, false);
      ObjectsFilter of=MT.pm().query(RssChannel.class);
      Iterator i=of.iterate();
      Hashtable<String, RssChannel> localChannels=new Hashtable<String, RssChannel>();
      while(i.hasNext()){
         RssChannel c=(RssChannel) i.next();
         localChannels.put(c.getUri(), c);
      }
      // Checked before the network call, and again once the list arrives, so a cancel issued while
      // loading local channels takes effect before any request.
      checkInterrupted();
      HttpGet hget=new HttpGet(MT.properties().url(MTProperties.DestinationURL.CHANNELS));
      List<Channel> list;
      HttpResponse responce=SecureHttpClient.execute(hget);
      try{
         if(responce.getStatusLine().getStatusCode()==200){
            InputStream in=responce.getEntity().getContent();
            try{
               inboundTraffic+=responce.getEntity().getContentLength();
               list = (List<Channel>) XStreamFactory.getXStream().fromXML(in);
               
            }finally{
               in.close();
            }
         }else{
            throw new TransportException(responce.getStatusLine().getStatusCode());
         }
      }finally{
         responce.getEntity().consumeContent();
      }
      
      
      checkInterrupted();
      int changesCnt=0;
      MT.db().beginTransaction();
      try{
      HashSet<String> remoteChannels=new HashSet<String>();
      for(Channel channel: list){
         RssChannel local=localChannels.get(channel.getUri());
         // A channel is fetched when it is unknown locally or the server's lastUpdate is later
         // than the local one. syncChannel stores the device time of the fetch as lastUpdate, so
         // the comparison is between server time and device time. For example, local 1000 and
         // remote 2000 triggers a fetch.
         if(local==null || local.getLastUpdate()<channel.getLastUpdate()){
            checkInterrupted();
            // changesCnt counts every remote channel visited, fetched or not. The third of five
            // channels shows round(2/5*100) = 40%. The final message therefore says channels
            // changed whenever the server lists at least one channel.
            lastSyncProgress=Math.round(((float)changesCnt)/((float)list.size())*100f);  
            lastSyncProgressMessage=String.format(MT.getContext().getString(R.string.sync_read_rss),changesCnt, list.size());
            onSyncProgress(TaskType.SYNC_CHANNELS, lastSyncProgressMessage, list.size(), 1, false);
            syncChannel(channel, local);
         }
         ++changesCnt;
         remoteChannels.add(channel.getUri());         
      }
      for(RssChannel channel: localChannels.values()){
         if(!remoteChannels.contains(channel.getUri())){
            // Also removes read-marks with no channel id, along with the vanished channel's own
            // marks, before deleting the channel row.
            MT.db().execSQL("delete from RssKnownMessageHash where channelId=? or channelId is null", 
               new String[]{Long.toString(channel.getRssChannelId())}
            );
            MT.pm().delete(channel);
         }            
      }
      MT.db().setTransactionSuccessful();
      }finally{
         // Commits only if setTransactionSuccessful was reached; any exception in the loop rolls
         // every channel change back.
         if(MT.db().inTransaction())MT.db().endTransaction();
      }
      
      onSyncProgress(TaskType.SYNC_CHANNELS, MT.getContext().getString(changesCnt>0? R.string.sync_channels_changed:R.string.sync_channels_not_changed), 1, 1, false);
   }
      
   protected void syncChannel(Channel remoteChannel, RssChannel local)
         throws TransportException, IOException,InterruptedException,    
               ClassNotFoundException, ParseException         
   {
      // Fetches one channel's RSS document, stores the raw bytes and the item count, and persists
      // the channel. For a channel that already existed, it also drops read-marks whose item hash
      // no longer appears in the feed. A new channel gets its name and URI from the server list
      // only when it is created.
      boolean isNew=false;
      if(local==null){
         local=new RssChannel();  
         local.setUri(remoteChannel.getUri());
         local.setName(remoteChannel.getName());
         isNew=true;
      }
      // Records the device time before downloading. syncChannels compares this value with the
      // server's lastUpdate on the next run.
      local.setLastUpdate(System.currentTimeMillis());       
      HttpGet hget=new HttpGet(MT.properties().url(MTProperties.DestinationURL.RSS)+"/"+remoteChannel.getUri());
      ByteArrayOutputStream in;
      HttpResponse responce=SecureHttpClient.execute(hget);
      try{
         if(responce.getStatusLine().getStatusCode()==200){
            InputStream is=responce.getEntity().getContent();
            try{          
               in=new ByteArrayOutputStream();
               byte[] b=new byte[1024];
               int read;
               while((read=is.read(b))>=0){
                  in.write(b,0,read);
               }
            }finally{
               is.close();
            }
         }else{
            throw new TransportException(responce.getStatusLine().getStatusCode());
         }
      }finally{
         responce.getEntity().consumeContent();
      }
      // Only the body size is counted as inbound traffic, since the whole response was read into
      // memory.
      inboundTraffic+=in.size();
      local.setData(in.toByteArray());
      Rss rss=null;
      try{
         // A feed that fails to parse is reported through MT.sendTraceback but still saved with
         // its raw data and the previous message count. rss stays null, so the read-mark pruning
         // below is skipped.
         rss=(Rss) Rss.factory().fromXML(in.toString());      
         // messageQuantity becomes 0 when the feed has no channel or no items. unreadMessageCount
         // sums this column.
         local.setMessageQuantity(rss.getChannel()==null?0L:(rss.getChannel().getItems()==null?0L:rss.getChannel().getItems().size()));
      }catch (Throwable t) {
         MT.sendTraceback(t);
      }
      
      MT.pm().persist(local);   
      if(!isNew && rss!=null){
         // Read-marks are matched by the item's hashCode widened to long. A mark survives only
         // while an item with the same hash is still in the feed.
         ObjectsFilter of=MT.pm().query(RssKnownMessageHash.class).whereEqual("channelId", local.getRssChannelId());
         Iterator i=of.iterate();
         HashSet<Long> hashCodes=new HashSet<Long>();
         if(rss.getChannel()!=null && rss.getChannel().getItems()!=null){
            for(Item item: rss.getChannel().getItems()){
               hashCodes.add((long)item.hashCode());
            }
         }
         while(i.hasNext()){                        
            RssKnownMessageHash hash=(RssKnownMessageHash)i.next();
            if(!hashCodes.contains(hash.getHashValue())){
               MT.pm().delete(hash);
            }
         }
      }
   }      
   
   /**
    * Downloads content for every Image row whose content is null, one request per image keyed by
    * the URL-encoded image id. Images the server does not return with HTTP 200 are skipped and
    * stay null, so they are requested again on the next sync.
    */
   protected void syncImages()throws TransportException, IOException,InterruptedException{
     
      // Counting first lets the method return at once when nothing is missing, and gives the total
      // shown in progress.
      long imageCount=MT.pm().query(Image.class).whereEqual("content", null).count();
      if(imageCount==0)return;
      
      Iterator i=MT.pm().query(Image.class).whereEqual("content", null).iterate();
      ByteArrayOutputStream in;
      int cnt=0;
      this.lastSyncProgressMessage=String.format(MT.getContext().getString(R.string.sync_load_images),0, imageCount);
      onSyncProgress(TaskType.DOWNLOAD_IMAGES,this.lastSyncProgressMessage,(int)imageCount, 1, false);
      while(i.hasNext()){
         Image image=(Image) i.next();
         HttpGet hget=new HttpGet(MT.properties().url(MTProperties.DestinationURL.IMAGES)+"/"+URLEncoder.encode(image.getImageId()));
         HttpResponse responce=SecureHttpClient.execute(hget);
         try{
            if(responce.getStatusLine().getStatusCode()==200){
               InputStream is=responce.getEntity().getContent();
               try{
                  in=new ByteArrayOutputStream();
                  byte[] b=new byte[1024];
                  int read;
                  while((read=is.read(b))>=0){
                     in.write(b,0,read);
                  }
               }finally{
                  is.close();
               }
            }else{
               // continue inside the try still runs the finally, so the skipped response's entity
               // is released.
               continue;
            }
         }finally{
            responce.getEntity().consumeContent();
         }
         inboundTraffic+=in.size();
         image.setContent(in.toByteArray());
         
         MT.pm().persist(image);  
         // Checked after each saved image, so a cancel keeps the images already stored.
         checkInterrupted();
         cnt++;
         // For example, 5 of 20 images gives round(5/20*100) = 25%.
         lastSyncProgress=Math.round(((float)cnt)/((float)imageCount)*100f);
         lastSyncProgressMessage=String.format(MT.getContext().getString(R.string.sync_load_images),cnt, imageCount);
         onSyncProgress(
            TaskType.DOWNLOAD_IMAGES,
            lastSyncProgressMessage, 
            (int)imageCount, cnt, false
         );  
      }
   }
   
   protected void downloadDocuments() throws TransportException,IOException,InterruptedException,    
         ControllerException, ObjectNotFondException
   {
      // The downloadDocuments setting sets how far back orders, returns and stock are fetched. "0"
      // disables the step. "1" means no limit. "2", "3" and "4" go back nextMonth(-1),
      // nextMonth(-3) and nextMonth(-6). With no setting the default is one month. Any other value
      // keeps a fresh ExtCalendar with no shift as the cutoff. Collection orders and reports are
      // never limited by date.
      String days = MT.config().getValue("downloadDocuments");
      if ("0".equals(days))
         return;
      ExtCalendar cal = null;
      if (!("1".equals(days))){
         cal = new ExtCalendar();
            if (days != null){
               if ("2".equals(days)){
                  cal = cal.nextMonth(-1);
               } else if ("3".equals(days)){
                  cal = cal.nextMonth(-3);
               } else if ("4".equals(days)){
                  cal = cal.nextMonth(-6);
               }
            } else {
               cal = cal.nextMonth(-1);
            }
      }
      // Lists inbox entries that have no local Document with that guid. Collection orders,
      // collection reports, and orders, returns and stock come from separate UNION ALL branches.
      // The five arguments fill the placeholders in that order. Only the last branch gets the SQL
      // date filter, and only when a cutoff exists.
      Cursor c = MT.db().rawQuery("select ie.documentId, d.guid, ije.datetime,  ie.docType from InboxEntry ie left join Document d " +
         "on ie.documentId=d.guid left join InboxJournalEntry ije on ie.documentId=ije.documentId where d.guid is null and ie.docType=? " +
         "group by ie.documentId having max(ije.datetime) union all " +
         "select ie.documentId, d.guid, ije.datetime, ie.docType from InboxEntry ie left join Document d " +
         "on ie.documentId=d.guid left join InboxJournalEntry ije on ie.documentId=ije.documentId where d.guid is null and ie.docType=? " +
         "group by ie.documentId having max(ije.datetime) union all " +
         "select ie.documentId, d.guid, ije.datetime,  ie.docType from InboxEntry ie left join Document d " +
         "on ie.documentId=d.guid left join InboxJournalEntry ije on ie.documentId=ije.documentId where d.guid is null and (ie.docType=?" +
         " or ie.docType=? or ie.docType=?) " + (cal!=null?" and ije.datetime>="+Long.toString(
            cal.getTime().getTime()):"") + " group by ie.documentId having max(ije.datetime)", new String[]{
         DOCTYPE.INCASSORD.name(),
         DOCTYPE.INCASSRPT.name(),
         DOCTYPE.ORDER.name(),
         DOCTYPE.RETURN.name(),
         DOCTYPE.STOCK.name()
      });
      try{
         int cnt=c.getCount();
         if(cnt>0){            
            this.lastSyncProgressMessage=String.format(MT.getContext().getString(R.string.sync_load_documents),0, cnt);
            onSyncProgress(TaskType.DOWNLOAD_DOCUMENTS,this.lastSyncProgressMessage,cnt, 1, false);
         }
         for(c.moveToFirst(), cnt=0;!c.isAfterLast();c.moveToNext()){
            Long ijDate = c.isNull(2)?
               null:
               c.getLong(2);
            // Collection documents bypass the cutoff check below and are always downloaded.
            boolean isIncass =
                    c.getString(3).equals(DOCTYPE.INCASSORD.name()) ||
                    c.getString(3).equals(DOCTYPE.INCASSRPT.name());
            // Rows without a journal date, or whose date is not after the cutoff, are skipped. For
            // example, with a one-month cutoff, an order last journaled two months ago is not
            // fetched.
            if (cal != null && !isIncass
                  && (ijDate == null || !cal.getTime().before(new Date(ijDate))))
               continue;
            final long id = c.getLong(0);
            HttpGet hget=new HttpGet(MT.properties().url(MTProperties.DestinationURL.DOC) + "?id="+id);
            HttpResponse responce = SecureHttpClient.execute(hget);
            try{
               if(responce.getStatusLine().getStatusCode()==200){
                  InputStream is=responce.getEntity().getContent();
                  ByteArrayOutputStream in;
                  try{
                     in=new ByteArrayOutputStream();
                     byte[] b=new byte[1024];
                     // The interrupt flag is checked after every 1024-byte read, so a cancel stops
                     // even a large document mid-transfer.
                     while(true){
                        int read=is.read(b);
                        checkInterrupted();
                        if(read<0){
                           break;
                        }
                        in.write(b,0,read);
                     }
                  }finally{
                     is.close();
                  }
                  inboundTraffic+=in.size();
                  
                  try{
                     // Incoming documents are parsed with ignoreMissingReferences, so unknown
                     // wares or retails become placeholders instead of failing. After the first
                     // save, the server id becomes the guid and the row is saved again as
                     // RECEIVED. Any failure is wrapped in ControllerException and stops the whole
                     // download step.
                     Document d = saveDocumentSynchronous(loadDocumentSynchronous(in.toString(), true));
                     d.setGuid(id);
                     d.setStatus(STATUS.RECEIVED.ordinal());
                     // A collection order's IncassOrder row is keyed by the local document id, so
                     // it gets the same guid here. This is how later collection reports find it by
                     // guid.
                     if (d.getDatatype() == DOCTYPE.INCASSORD.ordinal()){
                        IncassOrder order = MT.pm().find(IncassOrder.class, d.getDocumentId());
                        if (order!=null){
                           order.setGuid(id);
                           MT.pm().persist(order);
                        }
                     }
                     MT.pm().persist(d);
                  }catch (Throwable t) {
                     throw new ControllerException(t);
                  }
                  
                  checkInterrupted();
                  Log.v("ASSISTEX", new String(in.toByteArray()));
                  cnt++;
                  // The percentage uses the full cursor count, including rows skipped by the date
                  // check, so it may not reach 100.
                  lastSyncProgress=Math.round(((float)cnt)/((float)c.getCount())*100f);
                  lastSyncProgressMessage=String.format(MT.getContext().getString(R.string.sync_load_documents),cnt, c.getCount());
                  onSyncProgress(
                     TaskType.DOWNLOAD_DOCUMENTS,lastSyncProgressMessage, 
                     c.getCount(), cnt, false
                  );  
               }
            }finally{
               responce.getEntity().consumeContent();
            }
         }
      }finally{
         c.close();
      }
   }

    /**
     * Writes one LogEntry for the finished sync. InternalListener passes status 0 for an error, 1
     * for completion and 2 for cancellation. The throwable's stack trace is stored as bytes. Any
     * failure is only logged, so writing the log can never mask the sync outcome.
     */
    private void saveLogEntry(int status, Throwable th) {
       try {
          LogEntry entry = new LogEntry();
          entry.setDtStart(syncStartedAt);
          entry.setDtEnd(new Date());
          entry.setRequestDataSize(outboundTraffic);
          entry.setResponseDataSize(inboundTraffic);
          entry.setReceiveDocs(receivedDocumentsNumber);
          entry.setStatus(status);
          entry.setSlowSync(isSlowSyncType?1:0);
          if(th!=null){
             ByteArrayOutputStream bos=new ByteArrayOutputStream();
             PrintStream pw=new PrintStream(bos);
             th.printStackTrace(pw);
             pw.flush();
             entry.setException(bos.toByteArray());
             pw.close();
             try {
                bos.close();
             } catch (IOException ignored) {
             }
          }
          MT.db().beginTransaction();
          MT.pm().persist(entry);
          MT.db().setTransactionSuccessful();
          MT.db().endTransaction();
       } catch (Throwable t) {
          Log.e("ASSISTEX", t.getMessage(), t);
       }
    }
    
   /**
    * True while at least one document is still waiting to be sent.
    */
   public boolean haveUndeliveredDocuments(){
      return MT.pm().query(Document.class)
         .whereEqual("status", STATUS.FOR_SEND.ordinal())
         .count()>0;
   }
   
   /**
    * Returns a read-only view of the live list, not a copy, so it keeps changing as the sync
    * thread reports progress.
    */
   public List<SyncProgressBean> getSyncTasks(){
      return Collections.unmodifiableList(syncTasks);
   }
   
   /**
    * Finds or creates the bean for the task and updates it in place. The last argument sets the
    * bean's failed flag. Each listener then receives its own copy of all beans, taken under the
    * list's lock, so listeners can keep or iterate it while the sync thread continues.
    */
   private void onSyncProgress(TaskType task, String info, int items, int number, boolean completed){
      SyncProgressBean bean=null;
      synchronized(syncTasks){
         for(SyncProgressBean back: syncTasks){
            if(back.getTaskType()==task){
               bean=back;
               break;
            }
         }
      }
      if(bean==null){
         bean=new SyncProgressBean();
         bean.setTaskType(task);
         syncTasks.add(bean);
      }
      
      bean.setTaskName(info);
      bean.setTotal(items);
      bean.setCompleted(number);
      bean.setFailed(completed);
      synchronized (syncTasks) {
         for(MTListener listener: mListeners){
            List<SyncProgressBean> snd=new ArrayList<SyncProgressBean>(syncTasks.size());
            snd.addAll(syncTasks);
            listener.onSyncProgress(snd);
         }
      }
   }

   /**
    * Stores the selected configuration and drops the retail, plan-date and ware caches so nothing
    * from the previous configuration is served. onDbChanged then tells screens to reload.
    */
   public void changeConfiguration(String currentCfg)  {
      MT.config().setValue("current_config", currentCfg);
      retailItems=null;
      retailItemsByDate=null;
      wareCache=null;
      allWareLoaded=false;
      for(MTListener l: mListeners){
         l.onDbChanged();
      }
   }
   
   
   /**
    * One row of the retail list. documentsStatus holds the smallest status ordinal among the
    * retail's documents, excluding collection reports, or null if it has none. visited is set when
    * a document is dated on the requested plan day. The object is Serializable so it can be passed
    * in an Intent or Bundle.
    */
   public static class RetailItem implements Serializable{
      private Retail retail;
      private Integer documentsStatus;
      private RetailDebt debt;
      private boolean visited;
      
      public Retail getRetail() {
         return retail;
      }
      public void setRetail(Retail retail) {
         this.retail = retail;
      }
      public Integer getDocumentsStatus() {
         return documentsStatus;
      }
      public void setDocumentsStatus(Integer documentsStatus) {
         this.documentsStatus = documentsStatus;
      }
      public RetailDebt getDebt() {
         return debt;
      }
      public void setDebt(RetailDebt debt) {
         this.debt = debt;
      }
      public boolean isVisited() {
         return visited;
      }
      public void setVisited(boolean visited) {
         this.visited = visited;
      }
      
   }
   
   /**
    * Fills the caller's list on a pool thread. The cached full list is reused when it matches the
    * requested plan date; otherwise retails, debts and document states are reloaded. Search,
    * sorting and visited marking are applied to the caller's list, never to the cache. A null
    * listener is replaced by a plain ProgressListener so the calls below need no null checks.
    */
   public void retailList(
      final ProgressListener<Void> listener, final List<RetailItem> list, final String startFrom,
      final Date planDate, final Location nearToPosition
   ){
      threadPool.execute(new Runnable() {
         
         public void run() {
            Log.d("ASSISTEX", "Enter to load retail list synchronous");
            ProgressListener<Void> l = listener;
            if (l == null) l = new ProgressListener<Void>();
            l.onStart(null);
            Long hasSortOrder = MT.properties().getAsLong("RETAIL_SORT_ORDER");
            // RETAIL_SORT_ORDER chooses the ordering: 1 sorts by distance from nearToPosition, and
            // 0, a missing value, or anything outside 0..1 sorts by name.
            final long sortOrder = (hasSortOrder != null && hasSortOrder>=0 && hasSortOrder<=1)?hasSortOrder:0;
            
            // The cache is reused only when both dates are null, or both are set with equal
            // millisecond values. retailItemsByDate holds a day start, so a planDate of 10:00 on
            // the cached day does not match and the list is reloaded.
            if(retailItems!=null 
             && ((planDate!=null && retailItemsByDate!=null) || (planDate==null && retailItemsByDate==null)) 
             && ((planDate==null || retailItemsByDate==null) || (planDate!=null && retailItemsByDate!=null && planDate.getTime()==retailItemsByDate.getTime()))            
            ){//копирование из кэша
               Log.d("ASSISTEX", "Copy retail list from cache");
               list.clear();
               if(startFrom!=null){
                  Log.d("ASSISTEX", "Search in cache");
                  // Same matching as matchesSearch. INN and KPP must start with the query, while
                  // name and address may also contain it anywhere. j always equals i here. For
                  // example, "ma" matches a name "Alma" but not an INN ending in "ma".
                  String test=startFrom.trim().toLowerCase();
                  for(RetailItem item: retailItems){
                     Retail retail = item.getRetail();
                     String[] values = new String[]{
                        retail.getInn(),
                        retail.getKpp(),
                        retail.getName(),
                        retail.getAddress()
                     };
                     boolean[] searchSubsting = new boolean[]{
                        false,
                        false,
                        true,
                        true
                     };
                     for(int i = 0, j=0;i<values.length;i++) {
                        String val = values[i]!=null?values[i].toLowerCase().trim():null;
                        if(val!=null && (val.startsWith(test) || (searchSubsting[j] && val.contains(test)))){
                           list.add(item);
                           break;
                        }
                        j++;
                     }
                  }
                  
               }else{
                  list.addAll(retailItems);
               }
               // The distance sort is used only when a position is given. Otherwise names are
               // sorted, with null names placed first.
               if (sortOrder==1 && nearToPosition!=null) {
                  sortRetailsByLocation(list, nearToPosition);
               }else{                     
                  Collections.sort(list, new Comparator<RetailItem>() {

                     @Override
                     public int compare(RetailItem a, RetailItem b) {
                        if(a.getRetail().getName()!=null && b.getRetail().getName()!=null){
                           return a.getRetail().getName().compareTo(b.getRetail().getName());
                        }
                        if(b.getRetail().getName()!=null){
                           return -1;
                        }
                        return a.getRetail().getName()!=null?1:0;
                     }
                  });   
               }
            }else{
               try {
                  List<RetailItem> tmp = new ArrayList<RetailItem>();
                  // Loads many-to-one references eagerly instead of lazily, so retails and debts
                  // come back with their referenced objects already bound.
                  MappingOptions mop=new MappingOptions();
                  mop.setLazyManyToOne(false);
                  Iterator<RetailDebt> i=MT.pm().query(RetailDebt.class)
                     .setMappingOptions(mop)                       
                     .iterate();
                  // Debts keyed by retailId, so each retail finds its debt with one map lookup.
                  HashMap<String, RetailDebt> debts=new HashMap<String, RetailDebt>();
                  while(i.hasNext()){
                     RetailDebt d = i.next();
                     debts.put(d.getRetailId(), d);
                  }
                  // Without a plan date, every retail is loaded, ordered by name, and the cache is
                  // marked as undated.
                  if(planDate == null) {
                     Log.d("ASSISTEX", "Not by date search");
                     Iterator<Retail> iter=MT.pm().query(Retail.class)
                        .setMappingOptions(mop)
                        .setOrderBy("name")
                        .iterate();
                     
                     
                     while (iter.hasNext()){
                        Retail retail = iter.next();
                        RetailItem item = new RetailItem();
                        item.retail = retail;
                        item.debt = debts.get(retail.getRetailId());
                        tmp.add(item);
                     }
                     retailItemsByDate = null;
                  } else {
                     // A plan date loads only retails planned for that day. The day start is
                     // formatted as yyyy-MM-dd to match visitDateStr, and that day start is cached
                     // as retailItemsByDate.
                     ExtCalendar sd = new ExtCalendar(planDate).rollToDayStart();
                     String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(sd.getTime());
                     Cursor c = MT.db().rawQuery("select r.* from SalesAgentPlan rbd, Retail r where rbd.retailId=r.retailId and rbd.visitDateStr=? order by r.name", new String[]{
                        dateStr
                     });
                     c.moveToFirst();
                     
                     
                     while(!c.isAfterLast()){
                        RetailItem item = new RetailItem();
                        
                        item.retail = MT.pm().bind(Retail.class, c);
                        item.debt = debts.get(item.retail.getRetailId());
                        
                        tmp.add(item);
                        c.moveToNext();
                     }
                     c.close();
                     retailItemsByDate = sd.getTime();
                  }
                  // The caller gets only matching retails, but the full unfiltered tmp is what
                  // ends up cached, so a later search can be answered from memory.
                  list.clear();
                  for(RetailItem item: tmp){
                     if(matchesSearch(item.getRetail(), startFrom)){
                        list.add(item);
                     }
                  }
                  // The load path sorts by distance only when RETAIL_SORT_ORDER is 1 and a
                  // position is known; otherwise it keeps the order by name from the queries.
                  if (sortOrder==1)
                  if (nearToPosition!=null) {
                     sortRetailsByLocation(list, nearToPosition);
                  }
                  Log.d("ASSISTEX", "Notify what retail list loadad without states");
                  // Lets the screen show the list before document states are loaded. The items are
                  // shared with tmp, so states assigned below appear in the already displayed
                  // items.
                  l.onProgress(null, 1);
                  //LOAD DOCUMENT STATES
                  Hashtable<String, Integer> docStates = new Hashtable<String, Integer>();
                  // Finds the smallest status ordinal per retail over all documents except
                  // collection reports. For example, rows with statuses 3 and 1 for one retail
                  // leave 1.
                  Cursor c=MT.db().rawQuery("select distinct retailId,status from Document where datatype<>?", new String[]{String.valueOf(DOCTYPE.INCASSRPT.ordinal())});
                  c.moveToFirst();
                  while(!c.isAfterLast()){
                     String retailId=c.getString(0);
                     int status=c.getInt(1);
                     if(docStates.get(retailId)==null){
                        docStates.put(retailId, status);
                     }else{
                        if(docStates.get(retailId)>status){//поиск самого маленького статуса
                           docStates.put(retailId, status);                              
                        }
                     }
                     c.moveToNext();
                  }
                  c.close();
                  for(RetailItem item:tmp){
                     item.setDocumentsStatus(docStates.get(item.retail.getRetailId()));             
                  }
                  // The cache is published only after states are filled, so a later cache hit
                  // always has them.
                  retailItems=tmp;
                  Log.d("ASSISTEX", "Retail list completed");
               } catch (Throwable e) {
                  // After onException the method still goes on to the visited marking and then
                  // calls onEnd, so listeners receive both callbacks.
                  Log.e("ASSISTEX", "Error read retails list", e);
                  l.onException(null, e);
               }
            }
            // A retail counts as visited when any of its documents is dated from the plan day's
            // start up to the time given by sd.nextDay(1). The marks are set under the list's
            // monitor.
            if(planDate!=null) {
               ExtCalendar sd = new ExtCalendar(planDate).rollToDayStart();
               Date startDate = sd.getTime();
               Cursor c = MT.db().rawQuery("select distinct d.retailId from Document d where d.date>=? and d.date<?", new String[]{String.valueOf(startDate.getTime()), String.valueOf(sd.nextDay(1).getTime().getTime())});
               c.moveToFirst();
               HashSet<String> doc = new HashSet<String>();
               while (!c.isAfterLast()){
                  doc.add(c.getString(0));
                  c.moveToNext();
               }
               c.close();
               synchronized (list) {
                  for(RetailItem ri: list){
                     if (doc.contains(ri.getRetail().getRetailId()))
                        ri.setVisited(true);
                  }
               }
            }
            Log.d("ASSISTEX", "Notify end load retail list");
            l.onEnd(null);
         }
      });
   }
   public void retailPlaneItemList(
         final ProgressListener<List<RetailPlaneItem>> listener, final List<RetailPlaneItem> list,
         final Date planDate
   ){
      threadPool.execute(new Runnable() {
         
         public void run() {
            // The read lock lets several of these loads run together but waits while
            // saveRetailPlane holds the write lock, so a half-saved plan is never read.
            ReadLock l=retailPlaneLock.readLock();
            ProgressListener<List<RetailPlaneItem>> task = listener;
            if (task == null) task = new ProgressListener<List<RetailPlaneItem>>();
            task.onStart(null);
            l.lock();
            try{
               ExtCalendar end = new ExtCalendar(planDate).rollToDayStart();
               // d and end are the same calendar object, so the add(MONTH, -1) further down also
               // moves end. endDate was captured before that shift.
               ExtCalendar d = end;
               Date endDate = end.getTime();
               
               

               //ЗАГРУЗИТЬ ПЛАНЫ
               Cursor c = MT.db().rawQuery("select rbd.* from SalesAgentPlan rbd where rbd.visitDateStr=?", new String[]{new SimpleDateFormat("yyyy-MM-dd").format(d.getTime())});
               // Plans for the day keyed by retailId. If a retail has more than one plan for that
               // day, the last row bound is kept.
               HashMap<String, SalesAgentPlan> plans = new HashMap<String, SalesAgentPlan>();
               c.moveToFirst();
               while(!c.isAfterLast()){
                  SalesAgentPlan plan = MT.pm().bind(SalesAgentPlan.class, c);
                  if(plan!=null){
                     if(plan.getRetail()!=null) {
                        plans.put(plan.getRetail().getRetailId(), plan);
                     }
                  }
                  c.moveToNext();
               }
               c.close();

               //ЗАГРУЗИТЬ ПОСЛЕДНИЕ ВИЗИТЫ
               HashMap<String, Document> lastDocuments = new HashMap<String, Document>();
               // Finds the latest document per retail from one month before the plan day onward.
               // Documents come newest first, so the first one seen for a retail is its latest.
               d = end;
               d.add(Calendar.MONTH, -1);
               Iterator<Document> docIt = MT.pm().query(Document.class)
               .setMappingOptions(new MappingOptions(false, false))
               .where("date", ObjectsFilter.RelationType.GRATE_OR_EQ, d.getTime().getTime())
               .setOrderBy("date desc")
               .iterate();
               while(docIt.hasNext()){
                  Document document = docIt.next();
                  if(lastDocuments.get(document.getRetailId())==null){
                     lastDocuments.put(document.getRetailId(), document);
                  }
               }
               //ЗАГРУЗИТЬ РИТЕЙЛЕРОВ
               Iterator<Retail> it = MT.pm().query(Retail.class).iterate();
               // Every retail becomes an item, checked when it has a plan for the day. Items are
               // appended to the caller's list, which is not cleared first.
               while(it.hasNext()){
                  Retail retail = it.next();
                  RetailPlaneItem item = new RetailPlaneItem();
                  item.setRetail(retail);
                  item.setSalesAgentPlan(plans.get(retail.getRetailId()));
                  item.setChecked(item.getSalesAgentPlan()!=null);
                  item.setLastDocumentDate(lastDocuments.get(retail.getRetailId())!=null?lastDocuments.get(retail.getRetailId()).getDate():null);
                  list.add(item);
               }
               // Retails with no recent document come first, then those with a document, oldest
               // first, so the longest-unvisited rise to the top. Ties are ordered by name, with
               // null names first.
               Collections.sort(list, new Comparator<RetailPlaneItem>() {

                  public int compare(RetailPlaneItem object1, RetailPlaneItem object2) {
                     Date o1date = object1.getLastDocumentDate()!=null?object1.getLastDocumentDate():null;
                     Date o2date = object2.getLastDocumentDate()!=null?object2.getLastDocumentDate():null;
                     if(
                        (o1date==null || o2date==null) && !(o1date==null && o2date==null)
                     ){
                        return o1date==null?-1:1;
                     }else if(!(o1date==null && o2date==null) && o1date.compareTo(o2date)!=0){
                        return o1date.compareTo(o2date);
                     }
                     if(object1.getRetail().getName()==null || object2.getRetail().getName()==null){
                        return object1.getRetail().getName()!=null?1:(object2.getRetail().getName()!=null?-1:0);
                     }
                     return object1.getRetail().getName().compareTo(object2.getRetail().getName());
                  }
               });  
               task.onEnd(list);
            }catch(PersistenceException e){
               task.onException(null, e);
            }finally{
               l.unlock();
            }            
         }
      });
   }
   
   /**
    * Read lock for loading plans, write lock for saving them.
    */
   private ReentrantReadWriteLock retailPlaneLock=new ReentrantReadWriteLock();
   
   public void saveRetailPlane(final Date date, final List<RetailPlaneItem> items, final ProgressListener<Void> t){
      // Toggles each passed item. An item without a plan gets a new user-managed plan for the
      // given day. An item with a user-managed plan loses it. Plans not marked user-managed are
      // left alone, so this can never delete them. onDbChanged then tells screens to refresh. The
      // listener must not be null.
      threadPool.execute(new Runnable() {
         public void run() {
            t.onStart(null);
            WriteLock l=retailPlaneLock.writeLock();
            l.lock();
            try{
               SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
               for(RetailPlaneItem item: items){
                  if(item.getSalesAgentPlan()==null){
                     ExtCalendar d = new ExtCalendar(date).rollToDayStart();
                     SalesAgentPlan p = new SalesAgentPlan();
                     p.setRetail(item.getRetail());
                     p.setVisitDateStr(sdf.format(d.getTime()));
                     p.setUserManaged(true);
                     MT.pm().persist(p);
                     item.setSalesAgentPlan(p);
                  }else if(item.getSalesAgentPlan().isUserManaged()){
                     MT.pm().delete(item.getSalesAgentPlan());
                     item.setSalesAgentPlan(null);
                  }
               }
               for (MTListener tl:mListeners){
                  tl.onDbChanged();
               }
               t.onEnd(null);
            }catch(Throwable ex){
               t.onException(null, ex);
            }finally{
               l.unlock();
            }            
         }
      });
   }
   
   /**
    * Сортировка ритейлеров от ближнего к дальнему
    */
   private void sortRetailsByLocation(List<RetailItem> list, Location position){
      // Computes great-circle distances with the spherical law of cosines and an earth radius of
      // 6371 km. For example, two points one degree of latitude apart on the same meridian give
      // acos(cos 1°) = 0.01745 rad, times 6371 ≈ 111.2 km.
      final HashMap<RetailItem, Double> distances=new HashMap<RetailItem, Double>(); 
      final double currentLon=(position.getLongitude()*Math.PI)/180;
      final double currentLat=(position.getLatitude()*Math.PI)/180;
      for(RetailItem item: list){
         if(item.getRetail().getLongitude()!=null && item.getRetail().getLatitude()!=null){
            double longitude=item.getRetail().getLongitude();
            double latitude=item.getRetail().getLatitude();
            double objLon=(longitude*Math.PI)/180;
            double objLat=(latitude*Math.PI)/180; 
            double distance=Math.acos(
               Math.sin(currentLat)*Math.sin(objLat)+Math.cos(currentLat)*Math.cos(objLat)*Math.cos(currentLon-objLon)
            )*6371;
            distances.put(item, distance);
         }
      }
      // Retails with coordinates are sorted nearest first, and those without coordinates go after
      // them. An exception inside compare is treated as equal so the sort itself does not fail.
      Collections.sort(list, new Comparator<RetailItem>() {

         @Override
         public int compare(RetailItem lhs, RetailItem rhs) {
            try{
               Double l = distances.get(lhs);
               Double r = distances.get(rhs);
               if(l!=null || r!=null){
                  if(l==null){
                     return 1;
                  }else if(r==null){
                     return -1;
                  }
                  return l.compareTo(r);
               }
               return 0;
            }catch(Throwable e){
               return 0;
            }
         }
      });
   }
   
   
   /**
    * A null query matches every retail. The query is trimmed and lower-cased. INN and KPP must
    * start with it, while name and address may also contain it. A blank query trims to "" and
    * matches any retail with at least one non-null field.
    */
   private static boolean matchesSearch(Retail retail, String startFrom){
      if(startFrom==null){
         return true;
      }
      String test=startFrom.trim().toLowerCase();
      String[] values = new String[]{retail.getInn(), retail.getKpp(), retail.getName(), retail.getAddress()};
      boolean[] searchSubsting = new boolean[]{false, false, true, true};
      for(int i = 0;i<values.length;i++) {
         String val = values[i]!=null?values[i].toLowerCase().trim():null;
         if(val!=null && (val.startsWith(test) || (searchSubsting[i] && val.contains(test)))){
            return true;
         }
      }
      return false;
   }
   
   /**
    * Picks the status a document moves to when sent. With the saveLocation preference on (the
    * default), a document without a gps fix created within 15*60*1000 = 900000 ms goes to
    * ACQUIRE_LOCATION to wait for a fix. Otherwise it goes to FOR_SEND. For example, a
    * network-located order from 10 minutes ago waits, while one from 20 minutes ago is sent. With
    * no document, the preference alone decides.
    */
   public MTDocument.STATUS nextStatusForSend(Document doc){
      final Context ctx = MT.getContext();
      boolean isGPSCheckRequied=PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("saveLocation", true); 
      if(doc==null){
         return isGPSCheckRequied?STATUS.ACQUIRE_LOCATION:STATUS.FOR_SEND;
      }else {
         boolean acquireLocation=isGPSCheckRequied && 
                  (doc.getLocationProvider()==null || !"gps".equals(doc.getLocationProvider())) && 
                  System.currentTimeMillis()-doc.getDate().getTime()<=15*60*1000;
         return acquireLocation?
            STATUS.ACQUIRE_LOCATION:
               STATUS.FOR_SEND;
      }
   }
   
   /**
    * Only stored and returned by the two methods below.
    */
   boolean forbidSync = false;

   public boolean isForbidSync() {
      return forbidSync;
   }

   public void forbidSync(boolean forbidSync) {
       Log.d("ASSISTEX", "forbidSync = " + forbidSync);
      this.forbidSync = forbidSync;
   }

    public MTDocument loadDocumentSynchronous(long documentId, boolean ignoreMissingReferences)
            throws PersistenceException, ObjectNotFondException, ControllerException
    {
        // Loads a stored document and sets the controller's location status from it. With no
        // provider, or an empty one, the status is NOT_DEFINED. It is LOCATING when the preference
        // is on and the stored fix is non-gps and at most 15 minutes old. It is DEFINED otherwise.
        // For example, "network" at 5 minutes gives LOCATING, and "gps" gives DEFINED.
        Document d = MT.pm().find(Document.class, documentId);
        if (d == null) throw new ObjectNotFondException(Document.class, documentId);
        LocationStatus loc = LocationStatus.NOT_DEFINED;
        final Context ctx = MT.getContext();
        boolean isGPSCheckRequied =
                PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("saveLocation", true) &&
                !(d.getLocationProvider() == null || "gps".equals(d.getLocationProvider()) || d.getDate() == null || System.currentTimeMillis()-d.getDate().getTime()>15*60*1000);

        if (d.getLocationProvider() != null && !"".equals(d.getLocationProvider())){
            loc = isGPSCheckRequied ? LocationStatus.LOCATING : LocationStatus.DEFINED;
        }
        getInst().setLocationStatus(loc);
        return loadDocumentSynchronous(d, ignoreMissingReferences);
    }
   
    private MTDocument loadDocumentSynchronous(String s, boolean ignoreMissingReferences)
            throws PersistenceException, ObjectNotFondException, ControllerException
    {
        // Builds the model object from document XML. The type name picks the MTDocument subclass,
        // then the type's fields are copied and the retail is resolved. When
        // ignoreMissingReferences is false, unknown wares, warehouses or retails throw
        // InvalidObjectRefException. When it is true, placeholders are built from data carried in
        // the XML and the document is flagged as having a broken reference. Status starts as
        // RECEIVED; the public overload replaces it with the stored status.
        Log.d("ASSISTEX", "Enter to load document synchronous from xml");
        BindDocument d = (BindDocument) xDoc.fromXML(s);
        // valueOf throws IllegalArgumentException for an unknown name. The default branch covers
        // enum constants that have no model class.
        MTDocument.DOCTYPE docType = MTDocument.DOCTYPE.valueOf(d.getDocType());
        MTDocument doc;
        switch (docType) {
            case PROFILE:
                doc = new MTProfile();
                break;
            case CHECKLIST:
                doc = new MTCheckReport();
                break;
            case ORDER:
                doc = new MTOrder();
                break;
            case STOCK:
                doc = new MTStock();
                break;
            case RETURN:
                doc = new MTReturn();
                break;
            case TASK_REPORT:
                doc = new MTTaskReport();
                break;
            case INCASSORD:
                doc = new MTIncassOrder();
                break;
            case INCASSRPT:
                doc = new MTIncassReport();
                break;
            default:
                throw new ControllerException("Unknown doctype");
        }
        doc.setStatus(MTDocument.STATUS.RECEIVED);
        doc.setNote(d.getNote());
        Log.d("ASSISTEX", "Load custom vals wihtin loadDoc");
        // Custom attribute values are copied only for orders; other types keep no custom
        // attributes even if the XML has them.
        if (d.getCustomValues() != null && !d.getCustomValues().isEmpty() && doc instanceof MTOrder){
            List<BindCustomValue> bcv = d.getCustomValues();
            doc.setCustomAttrs(new ArrayList<MTCustomAttrValue>());
            for (BindCustomValue value:bcv){
                MTCustomAttrValue cAttr = new MTCustomAttrValue();
                cAttr.setTitle(value.getTitle());
                cAttr.setAttrId(value.getAttrId());
                cAttr.setValue(value.getValue());
                cAttr.setVisibleValue(value.getVisibleValue());
                doc.getCustomAttrs().add(cAttr);
            }
        }
        String retailId = null, address = null, retailName = null, kpp = null, inn = null;
        switch (docType) {
            case PROFILE: {
                MTProfile rp =(MTProfile)doc;
                rp.setNumber(d.getRetailProfile().getNumber());
                // Properties and retail identity are read only when the profile and its property
                // list are both present.
                if (d.getRetailProfile() != null && d.getRetailProfile().getRetailProperties() != null) {
                    retailId = d.getRetailProfile().getRetailId();
                    address = d.getRetailProfile().getAddress();
                    retailName = d.getRetailProfile().getRetailName();
                    for (BindRetailProperty prop : d.getRetailProfile().getRetailProperties()) {
                        rp.setProperty(new RetailProperty(
                                prop.getId(), prop.getPropertyName(),
                                prop.getValue(), prop.getType()
                        ));
                    }
                }
            } break;

            case CHECKLIST: {
                MTCheckReport cr = (MTCheckReport) doc;
                retailId = d.getCheckReport().getRetailId();
                address = d.getCheckReport().getRetailAddress();
                retailName = d.getCheckReport().getRetailName();

                HashMap<String, BindCheckReportItem> bcks = new HashMap<String, BindCheckReportItem>();
                // Report values are rebuilt from the local check list definition. Definition items
                // with no reported value get a CheckValue without a value, and reported items
                // missing from the definition are dropped.
                cr.setCheckList(PersistenceManager.getInst().find(CheckList.class, d.getCheckReport().getCheckListId()));
                for (BindCheckReportItem bcri : d.getCheckReport().getItems()) {
                    bcks.put(bcri.getItemId(), bcri);
                }
                BindCheckList bcl = (BindCheckList) BindDocument.getXs().fromXML(new String(cr.getCheckList().getXml()));
                for (BindItem bi : bcl.getItems()) {
                    BindCheckReportItem bcri = bcks.get(bi.getId());
                    CheckValue cv = new CheckValue();
                    cv.setItem(bi);
                    if (bcri != null) cv.setValue(bcri.getValue());
                    cr.getValues().add(cv);
                }
            } break;

            case ORDER: {
                MTOrder o = (MTOrder) doc;
                retailId = d.getOrder().getPoint().getRetailId();
                address = d.getOrder().getPoint().getAddress();
                retailName = d.getOrder().getPoint().getName();
                inn = d.getOrder().getPoint().getInn();
                kpp = d.getOrder().getPoint().getKpp();
                // A warehouse missing locally throws unless references may be missing, in which
                // case the order's warehouse is set to null.
                if (d.getOrder().getWarehouse() != null) {
                    Warehouse wh = MT.pm().find(Warehouse.class, d.getOrder().getWarehouse().getWarehouseId());
                    if (wh == null && !ignoreMissingReferences){
                        throw new InvalidObjectRefException("Broken reference to warehouse (id=" + d.getOrder().getWarehouse().getWarehouseId() + ")");
                    }
                    o.setWarehouse(wh);
                }
                if (d.getOrder().getContainerInfo() != null) {
                    MTContainerInfo cInfo = new MTContainerInfo();
                    cInfo.setLastContainerFill(
                            Float.parseFloat(d.getOrder().getContainerInfo().getLastContainerFill())
                    );
                    cInfo.setContainersCount(
                            Integer.parseInt(d.getOrder().getContainerInfo().getContainersCount())
                    );
                    o.setContainerInfo(cInfo);
                }
                if (d.getOrder().getDeliveryDate() != null){
                    try {
                        o.setDeliveryDate(ISO_DATETIME_FORMAT.parse(d.getOrder().getDeliveryDate()));
                    } catch (ParseException ex) {
                        throw new ControllerException(ex);
                    }
                }
                o.setNumber(d.getOrder().getNumber());
                // Lines resolve wares through the ware cache. Quantities use MT.DECIMAL_FORMAT and
                // prices use Float.parseFloat, the same formats saveDocumentSynchronous writes, so
                // a saved document loads back with the same numbers.
                for (BindLine bl : d.getOrder().getLines()) {
                    Ware w = findWareSynchronous(bl.getWareId());
                    // A missing ware becomes an unsaved placeholder carrying the line's id,
                    // barcode and name, so the line can still be shown.
                    if (w == null) {
                        if (!ignoreMissingReferences) throw new InvalidObjectRefException("Broken object ref: wareId="+bl.getWareId());
                        o.setHaveBrokenObjectRef(true);
                        w = new Ware();
                        w.setWareId(bl.getWareId());
                        w.setBarCode(bl.getBarCode());
                        w.setName(bl.getName());
                    }
                    MTLine ol = new MTLine();
                    ol.setWare(w);
                    try {
                        ol.setQuantity(MT.DECIMAL_FORMAT.parse(bl.getQuantity()).floatValue());
                    } catch (ParseException ex) {
                        throw new ControllerException(ex);
                    }
                    ol.setGrossPrice(Float.parseFloat(bl.getPrice()));
                    o.getItems().add(ol);
                }
            } break;

            case STOCK: {
                MTStock stock = (MTStock) doc;
                retailId = d.getStock().getPoint().getRetailId();
                address = d.getStock().getPoint().getAddress();
                retailName = d.getStock().getPoint().getName();
                inn = d.getStock().getPoint().getInn();
                kpp = d.getStock().getPoint().getKpp();
                stock.setNumber(d.getStock().getNumber());
                for (BindLine bl : d.getStock().getLines()) {
                    Ware w = findWareSynchronous(bl.getWareId());
                    if (w == null) {
                        if (!ignoreMissingReferences) throw new InvalidObjectRefException("Broken object ref: wareId="+bl.getWareId());
                        stock.setHaveBrokenObjectRef(true);
                        w = new Ware();
                        w.setWareId(bl.getWareId());
                        w.setBarCode(bl.getBarCode());
                        w.setName(bl.getName());
                    }
                    MTLine ol = new MTLine();
                    ol.setWare(w);
                    try {
                        ol.setQuantity(MT.DECIMAL_FORMAT.parse(bl.getQuantity()).floatValue());
                    } catch (ParseException ex) {
                        throw new ControllerException(ex);
                    }
                    ol.setGrossPrice(Float.parseFloat(bl.getPrice()));
                    stock.getItems().add(ol);
                }
            } break;

            case RETURN: {
                MTReturn r= (MTReturn) doc;
                retailId = d.getfReturn().getReceiptPoint().getRetailId();
                address = d.getfReturn().getReceiptPoint().getAddress();
                retailName = d.getfReturn().getReceiptPoint().getName();
                inn = d.getfReturn().getReceiptPoint().getInn();
                kpp = d.getfReturn().getReceiptPoint().getKpp();
                if(d.getfReturn().getByDocumentDate()!=null){
                    try {
                        r.setByDocumentDate(ISO_DATETIME_FORMAT.parse(d.getfReturn().getByDocumentDate()));
                    } catch (ParseException ex) {
                        throw new ControllerException(ex);
                    }
                }
                r.setByDocumentNumber(d.getfReturn().getByDocumentNumber());
                r.setNumber(d.getfReturn().getNumber());
                // Return lines also carry the originating order's number, id, date, ordered
                // quantity and delivery date. Optional values stay null when absent, and a bad
                // number or date fails the whole load with ControllerException.
                for (BindLine bl: d.getfReturn().getLines()){
                    Ware w = findWareSynchronous(bl.getWareId());
                    if (w == null) {
                        if (!ignoreMissingReferences) throw new InvalidObjectRefException("Broken object ref: wareId="+bl.getWareId());
                        r.setHaveBrokenObjectRef(true);
                        w = new Ware();
                        w.setWareId(bl.getWareId());
                        w.setBarCode(bl.getBarCode());
                        w.setName(bl.getName());
                    }
                    ReturnItem ri = new ReturnItem();
                    ri.setWare(w);
                    try {
                        ri.setQuantity(MT.DECIMAL_FORMAT.parse(bl.getQuantity()).floatValue());
                        ri.setByOrderDate(bl.getByOrderDate() == null? null : ISO_DATETIME_FORMAT.parse(bl.getByOrderDate()));
                        ri.setByOrderNumber(bl.getByOrderNumber());
                        ri.setByOrderId(bl.getByOrderId()!=null?Long.parseLong(bl.getByOrderId()):null);
                        ri.setOrderedQuantity(bl.getOrderedQuantity() != null ? MT.DECIMAL_FORMAT.parse(bl.getOrderedQuantity()).floatValue() : null);
                        ri.setDeliveryDate(bl.getDeliveryDate() != null ? ISO_DATETIME_FORMAT.parse(bl.getDeliveryDate()) : null);
                    } catch (ParseException ex) {
                        throw new ControllerException(ex);
                    }
                    ri.setGrossPrice(Float.parseFloat(bl.getPrice()));
                    r.getItems().add(ri);
                }
            } break;

            case TASK_REPORT: {
                MTTaskReport tr = (MTTaskReport) doc;
                retailId = d.getTaskReport().getPoint().getRetailId();
                address = d.getTaskReport().getPoint().getAddress();
                retailName = d.getTaskReport().getPoint().getName();
                inn = d.getTaskReport().getPoint().getInn();
                kpp = d.getTaskReport().getPoint().getKpp();
                tr.setCompleted(d.getTaskReport().isCompleted());
                String taskId = d.getTaskReport().getTaskId();
                // The local Task is used when it exists. Otherwise an unsaved Task is built from
                // the copy of its fields carried in the report.
                Task task = MT.pm().find(Task.class, taskId);
                if (task!=null) tr.setTask(task);
                else {
                    task = new Task();
                    BindTaskReport report = d.getTaskReport();
                    task.setTaskId(report.getTaskId());
                    task.setDtCreated(report.getDtCreated());
                    task.setCreatorName(report.getCreatorName());
                    task.setDescription(report.getDescription());
                    task.setTitle(report.getTitle());
                    task.setForAllAgents(report.getForAllAgents());
                    task.setForAllRetails(report.getForAllRetails());
                    task.setHighPriority(report.getHighPriority());
                    tr.setTask(task);
                }

            } break;

            case INCASSORD: {
                MTIncassOrder o = (MTIncassOrder) doc;
                // An id that is not a number is ignored and leaves the order without an
                // incassOrderId.
                if (d.getIncassOrder().getIncassOrderId() != null) {
                    try {
                        o.setIncassOrderId(Long.parseLong(d.getIncassOrder().getIncassOrderId()));
                    } catch (NumberFormatException ignored) {}
                }
                retailId = d.getIncassOrder().getIncassRetail().getRetailId();
                address = d.getIncassOrder().getIncassRetail().getAddress();
                retailName = d.getIncassOrder().getIncassRetail().getName();
                inn = d.getIncassOrder().getIncassRetail().getInn();
                kpp = d.getIncassOrder().getIncassRetail().getKpp();
                if (d.getIncassOrder().getLegalPerson()!=null)
                    o.setLegalPerson(
                        new MTLegalPerson(d.getIncassOrder().getLegalPerson().getCode(),
                        d.getIncassOrder().getLegalPerson().getName()
                    ));
                o.setCollectionSum(d.getIncassOrder().getCollectionSum());
                try {
                    o.setIncassOrderDate(ISO_DATETIME_FORMAT.parse(d.getIncassOrder().getIncassOrderDate()));
                } catch (ParseException ex) {
                    throw new ControllerException(ex);
                }
                // The attorney is attached only when present in the XML. Its date uses the
                // date-only format.
                MTIncassAttorney attorney = new MTIncassAttorney();
                if (d.getIncassOrder().getIncassAttorney() != null) {
                    try {
                        String atDate = d.getIncassOrder().getIncassAttorney().getAttorneyDate();
                        if (atDate != null) {
                            attorney.setAttorneyDate(ISO_DATE_FORMAT.parse(atDate));
                        }
                    } catch (ParseException ex) {
                        throw new ControllerException(ex);
                    }
                    attorney.setAttorneyNum(d.getIncassOrder().getIncassAttorney().getAttorneyNum());
                    o.setAttorney(attorney);
                }

            }
            break;

            case INCASSRPT: {
                MTIncassReport t = (MTIncassReport) doc;
                if (d.getIncassReport().getCheckDate() != null){
                    try {
                        t.setCheckDate(ISO_DATE_FORMAT.parse(d.getIncassReport().getCheckDate()));
                    } catch (ParseException ex) {
                        throw new ControllerException(ex);
                    }
                }
                t.setCheckNum(d.getIncassReport().getCheckNum());
                t.setIncassSum(d.getIncassReport().getIncassSum());
                if (d.getIncassReport().getLegalPerson()!=null) {
                        t.setLegalPerson(new MTLegalPerson(
                                d.getIncassReport().getLegalPerson().getCode(),
                                d.getIncassReport().getLegalPerson().getName()
                        ));
                }
                // Each closed order in the report keeps its server id both as incassOrderId and as
                // guid. A missing closed sum becomes 0.
                List<BindIncassOrder> bios = d.getIncassReport().getIncassOrders();
                if (bios != null && !bios.isEmpty()) {
                    List<MTIncassOrder> ios = new ArrayList<MTIncassOrder>();
                    for (BindIncassOrder bio:bios){
                        MTIncassOrder io = new MTIncassOrder();
                        io.setIncassOrderId(Long.parseLong(bio.getIncassOrderId()));
                        io.setGuid(bio.getIncassOrderId()!=null? bio.getIncassOrderId() : null);
                        try {
                            io.setIncassOrderDate(ISO_DATETIME_FORMAT.parse(bio.getIncassOrderDate()));
                        } catch (ParseException ex) {
                            throw new ControllerException(ex);
                        }
                        io.setCollectionSum(bio.getCollectionSum());
                        io.setClosedSum(bio.getClosedSum() != null ? bio.getClosedSum() : 0);
                        MTIncassAttorney ia = new MTIncassAttorney();
                        try {
                            ia.setAttorneyDate(ISO_DATE_FORMAT.parse(bio.getIncassAttorney().getAttorneyDate()));
                        } catch (ParseException ex) {
                            throw new ControllerException(ex);
                        }
                        ia.setAttorneyNum(bio.getIncassAttorney().getAttorneyNum());
                        io.setAttorney(ia);
                        if(bio.getIncassRetail()!=null){
                            BindIncassRetail bir=bio.getIncassRetail();
                            Retail retail=new Retail();
                            retail.setRetailId(bir.getRetailId());
                            retail.setName(bir.getName());
                            retail.setAddress(bir.getAddress());
                            retail.setKpp(bir.getKpp());
                            retail.setInn(bir.getInn());
                            io.setRetail(retail);
                        }
                        ios.add(io);
                    }
                    t.setIncassOrders(ios);
                }
            }
            break;
        }
        // Collection reports have no retail. Every other type needs one, looked up by id. When it
        // may be missing, an unsaved Retail is built from the name, address, INN and KPP carried
        // in the document.
        if (docType != MTDocument.DOCTYPE.INCASSRPT){
            Retail r = retailId != null ? (Retail) MT.pm().find(Retail.class, retailId) : null;
            if (r == null) {
                if (!ignoreMissingReferences)
                    throw new InvalidObjectRefException("Invalid retail reference");
                r = new Retail();
                r.setRetailId(retailId);
                r.setName(retailName);
                r.setAddress(address);
                r.setInn(inn);
                r.setKpp(kpp);
            }
            doc.setRetail(r);
        }
        try {
            // The creation date is required; a missing or malformed value fails the load.
            doc.setDate(ISO_DATETIME_FORMAT.parse(d.getCreated()));
        } catch (ParseException ex) {
            throw new ControllerException(ex);
        }
        if (d.getLocation() != null) {
            doc.setLongitude(d.getLocation().getLongitude());
            doc.setLatitude(d.getLocation().getLatitude());
            doc.setAccuracy(d.getLocation().getAccuracy());
            doc.setLocationProvider(d.getLocation().getProvider());
            doc.setLocationTime(d.getLocation().getTime());
        }
        doc.setCancelled(d.getCancelled());
        Log.d("ASSISTEX", "Exit from load document synchronous");
        return doc;
    }
   
   public MTDocument loadDocumentSynchronous(Document document, boolean ignoreMissingReferences)throws PersistenceException, ObjectNotFondException, ControllerException{      
      // Adds what only the database row knows: the local id, the server guid as text (null when
      // not yet assigned), the number, and the stored status ordinal. For example, a stored status
      // of 2 becomes STATUS.values()[2], replacing the RECEIVED set during parsing.
      MTDocument doc=loadDocumentSynchronous(new String(document.getXml()), ignoreMissingReferences);
      doc.setDocumentId(document.getDocumentId());
      doc.setGuid(document.getGuid()!=null? Long.toString(document.getGuid()):null);
      doc.setNumber(document.getDocNumber());
      doc.setStatus(MTDocument.STATUS.values()[document.getStatus()]);
      return doc;
   }
   
   
   /**
    * Saves on a pool thread; the listener is optional and any failure is passed to onException.
    */
   public void saveDocument(final MTDocument doc, final ProgressListener<Void> listener){
      threadPool.execute(new Runnable() {
         
         @Override
         public void run() {
            if(listener!=null){
               listener.onStart(null);
            }
            try{
               saveDocumentSynchronous(doc);
               if(listener!=null){
                  listener.onEnd(null);
               }
            }catch(Throwable t){
               if(listener!=null){
                  listener.onException(null, t);
               }
            }
         }
      });      
   }
   
   public Document saveDocumentSynchronous(MTDocument doc)
      throws PersistenceException,ObjectNotFondException 
   {
      // Writes a model document to its Document row. It fills the header columns, builds a
      // BindDocument for the type and stores it as XML. Type-specific tables are updated in the
      // same transaction, and listeners are notified afterwards on the pool. New documents get
      // their id from persist, and it is copied back onto doc.
      Log.d("ASSISTEX", "Enter to save document synchronous, id=" + doc.getDocumentId());
      boolean isNew = (doc.getDocumentId() == null);
      // For a new document while the status is NOT_REQUIRED, the status becomes NOT_DEFINED when
      // the saveLocation preference is on, otherwise DEFINED.
      if (isNew &&
         getLocationStatus()!=null && getLocationStatus().equals(LocationStatus.NOT_REQUIRED)
      ){
         if (PreferenceManager.getDefaultSharedPreferences(MT.getContext()).getBoolean("saveLocation", true)){
            setLocationStatus(LocationStatus.NOT_DEFINED);
         } else {
            setLocationStatus(LocationStatus.DEFINED);
         }
      }


      final Document d =
      isNew ?
            new Document():
            MT.pm().find(Document.class, doc.getDocumentId())
      ;
      // An existing id with no row gives ObjectNotFondException.
      if (d == null) throw new ObjectNotFondException(Document.class, doc.getDocumentId());
      d.setDate(doc.getDate());
      d.setDocNumber(doc.getNumber());
      d.setStatus(doc.getStatus().ordinal());

      final boolean isIncassReport=doc instanceof MTIncassReport;


      // Collection reports carry no retail, so their retail columns are left unset.
      if (!isIncassReport) {
         d.setRetailId(doc.getRetail().getRetailId());
         d.setRetailName(doc.getRetail().getName());
      }
      d.setCancelled(doc.getCancelled()!=null && doc.getCancelled());
      // Coordinates are written only while the row has none. The model's own fix is preferred,
      // then the last network fix. A stored location is never overwritten by a later save.
      if(d.getLocationProvider()==null){
         if(doc.getLocationProvider()!=null){       
            d.setLocationProvider(doc.getLocationProvider());
            d.setLongitude(doc.getLongitude());
            d.setLatitude(doc.getLatitude());
            d.setLocationTime(doc.getLocationTime());            
         }else if(lastNetworkLocation!=null){
            d.setLocationProvider(lastNetworkLocation.getProvider());
            d.setLongitude(Double.valueOf(lastNetworkLocation.getLongitude()).floatValue());
            d.setLatitude(Double.valueOf(lastNetworkLocation.getLatitude()).floatValue());
            d.setLocationTime(lastNetworkLocation.getTime());
         }
      }


      BindDocument f = new BindDocument();
      // The sender is the first SalesAgent row. Without one, the sender id and name are null.
      SalesAgent a = (SalesAgent) MT.pm().query(SalesAgent.class).getFirstResult();
      f.getFrom().setSalesAgentId(a != null ? a.getSalesAgentId() : null);
      f.getFrom().setName(a != null ? a.getName() : null);
      f.setNote(doc.getNote());
      // The creation stamp falls back to the current time when the document has no date.
      f.setCreated(ISO_DATETIME_FORMAT.format(doc.getDate() == null ? new Date() : doc.getDate()));
      if (doc.getCustomAttrs() != null && doc instanceof MTOrder ){
         Log.d("ASSISTEX","Write custom attrs within saveDoc with id = " + doc.getDocumentId());
         List<MTCustomAttrValue> mtcValue = doc.getCustomAttrs();
         f.setCustomValues(new ArrayList<BindCustomValue>());
         for (MTCustomAttrValue value:mtcValue){
            BindCustomValue bcValue = new BindCustomValue();
            bcValue.setAttrId(value.getAttrId());
            bcValue.setTitle(value.getTitle());
            bcValue.setValue(value.getValue());
            bcValue.setVisibleValue(value.getVisibleValue());
            f.getCustomValues().add(bcValue);
         }
      }
      if (doc instanceof MTProfile) {
         d.setDatatype(MTDocument.DOCTYPE.PROFILE.ordinal());
         f.setDocType(MTDocument.DOCTYPE.PROFILE.name());
         BindRetailProfile brp = new BindRetailProfile();
         f.setRetailProfile(brp);
         brp.setRetailId(doc.getRetail().getRetailId());
         brp.setRetailName(doc.getRetail().getName());
         // The address is sent as "city, address" when a city is set, for example "Springfield,
         // Main St 1"; otherwise the address alone.
         brp.setAddress((doc.getRetail().getCity() != null && !"".equals(doc.getRetail().getCity()) ? (doc.getRetail().getCity() + ", ") : "") + doc.getRetail().getAddress());
         brp.setProfileId(ProfileController.getInst()
            .findForm(doc.getRetail()
            .getRetailId())
            .getRetailProfileFormId()
         );

         Collection<com.brilario.mt.dom.RetailProperty> props=((MTProfile) doc).all();
         // Properties are copied while holding the collection's monitor, so edits made under the
         // same lock cannot interleave. Only properties with a value are sent.
         synchronized (props) {
            for (RetailProperty prop : ((MTProfile) doc).all()) {
               if (prop.getValue() != null) {
                  BindRetailProperty brProp = new BindRetailProperty();
                  brProp.setId(prop.getKey());
                  brProp.setPropertyName(prop.getDescription());
                  brProp.setValue(prop.getValue());
                  brProp.setType(prop.getType());
                  brp.getRetailProperties().add(brProp);
               }
            }
         }
      } else if (doc instanceof MTCheckReport) {
         MTCheckReport cr = (MTCheckReport) doc;
         d.setDatatype(MTDocument.DOCTYPE.CHECKLIST.ordinal());
         d.setCheckListNuid(cr.getCheckList().getCheckListId());
         f.setDocType(MTDocument.DOCTYPE.CHECKLIST.name());
         BindCheckReport bcr = new BindCheckReport();
         bcr.setRetailId(cr.getRetail().getRetailId());
         bcr.setRetailName(cr.getRetail().getName());
         bcr.setRetailAddress((cr.getRetail().getCity() != null && !"".equals(cr.getRetail().getCity()) ? (cr.getRetail().getCity()+ ", ") : "")  + cr.getRetail().getAddress());
         bcr.setCheckListId(cr.getCheckList().getCheckListId());
         bcr.setCheckListName(cr.getCheckList().getTitle());
         synchronized (cr.getValues()) {
            for (CheckValue cv : cr.getValues()) {
               BindCheckReportItem bcri = new BindCheckReportItem();
               bcri.setItemId(cv.getItem().getId());
               bcri.setTitle(cv.getItem().getName());
               bcri.setValue(cv.getValue());
               bcr.getItems().add(bcri);
            }
         }
         f.setCheckReport(bcr);
      } else if (doc instanceof MTListDocument) {
         final MTListDocument dc = (MTListDocument) doc;
         final boolean isOrder = doc instanceof MTOrder;

         BaseLinesDocument backed = null;
         if (isOrder) {
            d.setDatatype(MTDocument.DOCTYPE.ORDER.ordinal());
            f.setDocType(MTDocument.DOCTYPE.ORDER.name());
            backed = new BindOrder();
            Warehouse wh = ((MTOrder) doc).getWarehouse();
            if (wh != null) {
               ((BindOrder) backed).setWarehouse(
                       new BindWarehouse(wh.getWarehouseId(), wh.getName())
               );
            }
            BindOrder o = (BindOrder) backed;
            f.setOrder(o);
            o.setDeliveryDate(((MTOrder) doc).getDeliveryDate()!=null ? ISO_DATETIME_FORMAT.format(((MTOrder) doc).getDeliveryDate()) : null);
            MTOrder mtOrder = (MTOrder) doc;
            if(mtOrder.getContainerInfo()!=null){
               BindContainerInfo bi = new BindContainerInfo();
               bi.setContainersCount(String.valueOf(mtOrder.getContainerInfo().getContainersCount()));
               bi.setLastContainerFill(String.valueOf(mtOrder.getContainerInfo().getLastContainerFill()));
               o.setContainerInfo(bi);
            }
         } else {
            d.setDatatype(MTDocument.DOCTYPE.STOCK.ordinal());
            f.setDocType(MTDocument.DOCTYPE.STOCK.name());
            backed = new BindStock();
            f.setStock((BindStock) backed);
         }
         backed.setDocumentDate(ISO_DATETIME_FORMAT.format(dc.getDate()));
         backed.setNumber(dc.getNumber());
         BasePoint p = backed.getPoint();


         p.setRetailId(dc.getRetail().getRetailId());
         p.setInn(dc.getRetail().getInn());
         p.setKpp(dc.getRetail().getKpp());
         p.setName(dc.getRetail().getName());
         p.setAddress((dc.getRetail().getCity() != null && !"".equals(dc.getRetail().getCity()) ? (dc.getRetail().getCity() + ", ") : "") + dc.getRetail().getAddress());
         float summ = 0;
         // Lines are numbered from 1, so cnt ends one past the line count. For example, three
         // lines leave cnt at 4 and linesAmount 3. The sum is quantity times price, so 2 × 10.5
         // plus 1 × 4 gives 25.0, also stored in orderSum.
         int cnt = 1;
         synchronized (dc.getItems()) {
            for (final MTLine item : dc.getItems()) {
               BindLine line = new BindLine();
               line.setWareId(item.getWare().getWareId());
               line.setBarCode(item.getWare().getBarCode());
               line.setLineNumber(Integer.toString(cnt));
               line.setName(item.getWare().getName());
               line.setQuantity(MT.DECIMAL_FORMAT.format(item.getQuantity()));
               line.setPrice(Float.toString(item.getGrossPrice()));
               line.setLineSum(Float.toString(item.getGrossPrice() * item.getQuantity()));
               summ += item.getGrossPrice() * item.getQuantity();
               backed.getLines().add(line);
               cnt++;
            }
         }
         if (isOrder) {

            backed.getTotals().setLinesAmount(cnt - 1);
            backed.getTotals().setOrderSum(summ);
            d.setOrderSum(summ);
         } else {

            // Stock documents are sent with no totals element.
            backed.setTotals(null);

         }
      }else if(doc instanceof MTReturn){
         MTReturn ret = (MTReturn) doc;
         d.setDatatype(MTDocument.DOCTYPE.RETURN.ordinal());
         f.setDocType(MTDocument.DOCTYPE.RETURN.name());
         BindReturn r = new BindReturn();
         f.setfReturn(r);
         r.setDocDate(ISO_DATETIME_FORMAT.format(ret.getDate()));
         r.setByDocumentDate(ret.getByDocumentDate()!=null?ISO_DATETIME_FORMAT.format(ret.getByDocumentDate()):null);
         r.setByDocumentNumber(ret.getByDocumentNumber());
         r.setNumber(ret.getNumber());
         BindReceiptPoint point = r.getReceiptPoint();
         point.setRetailId(ret.getRetail().getRetailId());
         point.setInn(ret.getRetail().getInn());
         point.setKpp(ret.getRetail().getKpp());
         point.setName(ret.getRetail().getName());
         point.setAddress((ret.getRetail().getCity() != null && !"".equals(ret.getRetail().getCity()) ? (ret.getRetail().getCity() + ", ") : "") + ret.getRetail().getAddress());
         float sum = 0;
         int cnt = 1;
         synchronized (ret.getItems()) {
            for (ReturnItem item : ret.getItems()) {
               // Return lines with zero quantity are omitted and do not use up a line number.
               if(item.getQuantity()!=0) {
                  BindLine line = new BindLine();
                  line.setWareId(item.getWare().getWareId());
                  line.setBarCode(item.getWare().getBarCode());
                  line.setLineNumber(Integer.toString(cnt));
                  line.setName(item.getWare().getName());
                  line.setByOrderDate(item.getByOrderDate() != null ? ISO_DATETIME_FORMAT.format(item.getByOrderDate()) : null);
                  line.setDeliveryDate(item.getDeliveryDate() != null ? ISO_DATETIME_FORMAT.format(item.getDeliveryDate()) : null);
                  line.setByOrderNumber(item.getByOrderNumber());
                  line.setByOrderId(item.getByOrderId() != null ? Long.toString(item.getByOrderId()) : null);
                  line.setOrderedQuantity(item.getOrderedQuantity() != null ? MT.DECIMAL_FORMAT.format(item.getOrderedQuantity()) : null);
                  line.setQuantity(MT.DECIMAL_FORMAT.format(item.getQuantity()));
                  line.setPrice(Float.toString(item.getGrossPrice()));
                  line.setLineSum(Float.toString(item.getGrossPrice() * item.getQuantity()));
                  sum += item.getGrossPrice() * item.getQuantity();
                  r.getLines().add(line);
                  cnt++;
               }
            }
         }
         r.getTotals().setLinesAmount(cnt - 1);
         r.getTotals().setOrderSum(sum);
         d.setOrderSum(sum);
      } else if (doc instanceof MTTaskReport) {
         MTTaskReport tr = (MTTaskReport) doc;
         d.setDatatype(MTDocument.DOCTYPE.TASK_REPORT.ordinal());
         f.setDocType(MTDocument.DOCTYPE.TASK_REPORT.name());
         // When a task is attached, the report copies its fields so the receiver can rebuild it;
         // its id is also stored on the row.
         BindTaskReport btr = tr.getTask()!=null? new BindTaskReport(tr.getTask()) : new BindTaskReport();
         f.setTaskReport(btr);
         if (tr.getRetail() != null) btr.setPoint(new BasePoint(tr.getRetail()));
         btr.setCompleted(tr.isCompleted());
         if (tr.getTask()!=null){
            d.setTaskId(tr.getTask().getTaskId());
         }
      } else if (doc instanceof MTIncassOrder){
         MTIncassOrder o = (MTIncassOrder) doc;
         d.setDatatype(MTDocument.DOCTYPE.INCASSORD.ordinal());
         d.setOrderSum(o.getCollectionSum());
         BindIncassOrder bo = new BindIncassOrder();
         bo.setIncassOrderDate(ISO_DATETIME_FORMAT.format(o.getIncassOrderDate()));
         bo.setCollectionSum(o.getCollectionSum());
         // A new order has no guid yet, so its incassOrderId is sent only once the server has
         // assigned one.
         if (d.getGuid()!=null)
            bo.setIncassOrderId(String.valueOf(d.getGuid()));
         BindIncassRetail br = new BindIncassRetail();
         br.setRetailId(o.getRetail().getRetailId());
         br.setAddress(o.getRetail().getAddress());
         br.setInn(o.getRetail().getInn());
         br.setKpp(o.getRetail().getKpp());
         br.setName(o.getRetail().getName());
         bo.setIncassRetail(br);
         BindIncassAttorney att = new BindIncassAttorney();
         if (o.getAttorney().getAttorneyNum() != null)
            att.setAttorneyNum(o.getAttorney().getAttorneyNum());
         if (o.getAttorney().getAttorneyDate() != null)
            att.setAttorneyDate(ISO_DATE_FORMAT.format(o.getAttorney().getAttorneyDate()));
         bo.setIncassAttorney(att);
         // The legal person is re-read from the local table. If it is not found there, none is
         // sent.
         if (o.getLegalPerson() != null) {
            LegalPerson lp = MT.pm().find(LegalPerson.class,o.getLegalPerson().getCode());
            if (lp!=null){
               BindLegalPerson blp = new BindLegalPerson();
               blp.setCode(lp.getCode());
               blp.setName(lp.getName());
               blp.setInn(lp.getInn());
               blp.setAddress(lp.getAddress());
               bo.setLegalPerson(blp);
            } else bo.setLegalPerson(null);
         }
         f.setDocType(MTDocument.DOCTYPE.INCASSORD.name());
         f.setIncassOrder(bo);
      } else if (isIncassReport){
         MTIncassReport t = (MTIncassReport) doc;
         d.setDatatype(MTDocument.DOCTYPE.INCASSRPT.ordinal());
         BindIncassReport ir = new BindIncassReport();
         d.setOrderSum(t.getIncassSum());
         if (t.getCheckNum() != null)
            ir.setCheckNum(t.getCheckNum());
         if (t.getCheckDate() != null)
            ir.setCheckDate(ISO_DATETIME_FORMAT.format(t.getCheckDate()));
         if (t.getLegalPerson()!=null){
            LegalPerson lp = MT.pm().find(LegalPerson.class,t.getLegalPerson().getCode());
            if (lp!=null){
               BindLegalPerson blp = new BindLegalPerson();
               blp.setCode(lp.getCode());
               blp.setName(lp.getName());
               blp.setInn(lp.getInn());
               blp.setAddress(lp.getAddress());
               ir.setLegalPerson(blp);
            } else ir.setLegalPerson(null);
         }
         ir.setIncassSum(t.getIncassSum() != null ? t.getIncassSum() : 0);
         List<MTIncassOrder> ios = t.getIncassOrders();
         if (ios != null && !ios.isEmpty()) {
            List<BindIncassOrder> bType = new ArrayList<BindIncassOrder>();
            for (MTIncassOrder io : ios){
               BindIncassOrder bio = new BindIncassOrder();
               bio.setIncassOrderId(io.getGuid());
               bio.setCollectionSum(Util.normFloat(io.getCollectionSum()));
               if (io.getClosedSum() == null || io.getClosedSum() == 0) continue;
               bio.setClosedSum(Util.normFloat(io.getClosedSum()));
               bio.setIncassOrderDate(ISO_DATETIME_FORMAT.format(io.getIncassOrderDate()));
               BindIncassRetail br = new BindIncassRetail();
               br.setRetailId(io.getRetail().getRetailId());
               br.setAddress(io.getRetail().getAddress());
               br.setInn(io.getRetail().getInn());
               br.setKpp(io.getRetail().getKpp());
               br.setName(io.getRetail().getName());
               bio.setIncassRetail(br);
               BindIncassAttorney att = new BindIncassAttorney();
               att.setAttorneyNum(io.getAttorney().getAttorneyNum());
               att.setAttorneyDate(ISO_DATE_FORMAT.format(io.getAttorney().getAttorneyDate()));
               bio.setIncassAttorney(att);
               bType.add(bio);
            }
            ir.setIncassOrders(bType);
         }
         f.setDocType(MTDocument.DOCTYPE.INCASSRPT.name());
         f.setIncassReport(ir);
      }

      
      // Stored with the platform default charset; the loaders decode with new String(bytes), which
      // uses the same charset.
      d.setXml(xDoc.toXML(f).getBytes());
      MT.db().beginTransaction();
      try {
         // persist assigns the id for a new row. It is copied back before the type tables below,
         // which key on it.
         MT.pm().persist(d);
         doc.setDocumentId(d.getDocumentId());
         if (doc instanceof MTProfile) {
            //РИТЕЙЛЕР ЗАПОЛНЕН
            Retail r = MT.pm().refresh(doc.getRetail());
            // Saving a profile marks its retail as having a completed profile.
            r.setCompleteProfile('Y');
            MT.pm().persist(r);
         } else if (doc instanceof MTOrder) {
            // The order's OrderLine rows are deleted and rewritten on each save. Lines without a
            // ware or retail are skipped, and a line that fails to save is dropped quietly.
            // searchPrevOrderLine reads these rows.
            MT.db().execSQL("delete from OrderLine where documentId=?", new String[]{Long.toString(d.getDocumentId())});
            //СОХРАНИТЬ НОВЫЕ ЗАПИСИ
            MTListDocument listDoc1=(MTListDocument) doc;
            final List<MTLine> listFinal1 = listDoc1.getItems();
            synchronized (listFinal1) {
               for (final MTLine item : ((MTListDocument) doc).getItems()) {
                  OrderLine ol = new OrderLine();
                  ol.setDocument(d);
                  ol.setQuantity(item.getQuantity());
                  ol.setWare(item.getWare());
                  ol.setRetail(doc.getRetail());
                  ol.setDate(doc.getDate());
                  try {
                     if (ol.getWare()!=null && ol.getRetail()!=null)
                        MT.pm().persist(ol);
                  } catch (Throwable t) {
                  }
               }
            }
         } else if (doc instanceof MTTaskReport) {
            MTTaskReport report = (MTTaskReport) doc;
            // The matching RetailTask, found by retail and task id, is marked completed with the
            // report's outcome, date and note.
            RetailTask task = report.getTask() == null ? null : (RetailTask) MT.pm().query(RetailTask.class)
               .whereEqual("retailId", report.getRetail().getRetailId())
               .whereEqual("taskId", report.getTask().getTaskId()).getSingleResult();
            if (task!=null){
               task.setCompleted(true);
               task.setSuccessfully(report.isCompleted());
               task.setReportDate(report.getDate());
               task.setReportText(report.getNote());
               MT.pm().persist(task);
            }

         } else if (doc instanceof MTIncassOrder){
            MTIncassOrder io = (MTIncassOrder) doc;
            // The IncassOrder row uses the document id as its key. It starts with a closed sum of
            // 0, and later saves update the attorney, sum and legal person without resetting what
            // has been closed.
            IncassOrder order = MT.pm().find(IncassOrder.class, d.getDocumentId());
            if (order==null) {
               order = new IncassOrder();
               order.setIncassOrderId(doc.getDocumentId());
               order.setClosedSum((float) 0);
               order.setIncassOrderDate(io.getIncassOrderDate());
               order.setRetailId(io.getRetail().getRetailId());
            }
            order.setIncassOrderAttorneyDate(io.getAttorney().getAttorneyDate());
            order.setIncassOrderAttorneyNum(io.getAttorney().getAttorneyNum());
            order.setCollectionSum(Util.normFloat(io.getCollectionSum()));
            if (io.getLegalPerson() != null)
               order.setLegalPersonCode(io.getLegalPerson().getCode());
            MT.pm().persist(order);
         } else if (doc instanceof MTIncassReport){
            MTIncassReport ir = (MTIncassReport) doc;
            // For every closed order, the sum is added to the IncassOrder found by guid, but only
            // when that order's document exists and is not cancelled. It is added only once per
            // report, guarded by the IncassOrderToReport row. For example, an order closed at 100
            // plus 40 from this report becomes 140; saving the report again finds the link and
            // leaves it at 140. The report's own total counts the 40 each time it is computed.
            IncassReportBalanceItem iri = MT.pm().find(IncassReportBalanceItem.class, d.getDocumentId());
            if (iri==null)
               iri = new IncassReportBalanceItem();
            iri.setIncassReportId(doc.getDocumentId());
            Float closed = 0f;
            for (BindIncassOrder io : f.getIncassReport().getIncassOrders()){
               if (io.getClosedSum()>0){
                  IncassOrderToReport iorelation = new IncassOrderToReport();
                  iorelation.setOrderGuid(Long.parseLong(io.getIncassOrderId()));
                  iorelation.setIncassReportId(doc.getDocumentId());
                  iorelation.setClosedSum(Util.normFloat(io.getClosedSum()));

                  IncassOrder order = null;
                  Document orderDoc = null;
                  try{
                     order = (IncassOrder) MT.pm().query(IncassOrder.class).whereEqual("guid",iorelation.getOrderGuid()).getFirstResult();
                  } catch (NullPointerException e) {}
                  try{
                     orderDoc = (Document) MT.pm().query(Document.class).whereEqual("guid",iorelation.getOrderGuid()).getFirstResult();
                  } catch (NullPointerException e) {}
                  if(order != null && orderDoc != null && !orderDoc.isCancelled()) {
                     boolean isExist = MT.pm().query(IncassOrderToReport.class).whereEqual("incassOrderGuid",order.getGuid())
                     .whereEqual("incassReportId", doc.getDocumentId()).count() > 0;
                     if (!isExist) {
                        order.setClosedSum(Util.preciseFloatPlus(order.getClosedSum(), iorelation.getClosedSum()));
                        MT.pm().persist(order);
                        MT.pm().persist(iorelation);
                     }
                     closed = Util.preciseFloatPlus(closed, io.getClosedSum());
                  }
               }
            }
            iri.setClosedSum(closed);
            iri.setIncassSum(Util.normFloat(ir.getIncassSum()));
            LegalPerson lp = null;
            if (ir.getLegalPerson()!=null)
               lp = MT.pm().find(LegalPerson.class, ir.getLegalPerson().getCode());
            iri.setLegalPersonCode(lp!=null?lp.getCode():null);
            MT.pm().persist(iri);
         }
      } catch(PersistenceException e) {
            MT.db().endTransaction();
            throw e;
      } catch(RuntimeException e) {
            MT.db().endTransaction();
            throw e;
      }
      MT.db().setTransactionSuccessful();
      MT.db().endTransaction();
      
      // Listeners are told on a pool thread, so their work never runs inside the caller's thread
      // or the finished transaction.
      threadPool.execute(new Runnable() {
         public void run() {
            for(MTListener l: mListeners){
               Log.d("ASSISTEX", "Notify listener what document saved");
               l.onDocumentSaved(d);
            }
         }
      });
      Log.d("ASSISTEX", "Exit from save document synchronous, id=" + doc.getDocumentId());
      return d;
   }

   
   
   /**
    * Before saving a status, an order that is being sent (FOR_SEND or ACQUIRE_LOCATION) for a
    * retail whose debt alarm is set must carry a non-empty note. Otherwise the listener gets
    * NotValidDocumentForSendException and nothing is saved. The caller sets the new status on doc
    * first.
    */
   public void saveDocumentStatus(final Document doc, final ProgressListener<Void> listener){
      threadPool.execute(new Runnable() {
         
         @Override
         public void run() {            
            if(listener!=null){
               listener.onStart(null);
            }
            try{
               boolean valid = true;
               if (doc.getDatatype() == DOCTYPE.ORDER.ordinal() && (doc.getStatus() == STATUS.FOR_SEND.ordinal() ||
                  doc.getStatus() == STATUS.ACQUIRE_LOCATION.ordinal())
               ){
                  RetailDebt debt = MT.pm().find(RetailDebt.class, doc.getRetailId());
                  if (debt!=null && debt.getAlarm()!=null && debt.getAlarm()
                     && MTController.getInst().loadDocumentSynchronous(doc, true)!=null){
                     String note = MTController.getInst().loadDocumentSynchronous(doc, true).getNote();
                     if (note==null || note.isEmpty()) {
                        valid = false;
                     }
                  }
               }
               if (!valid) {
                  throw new NotValidDocumentForSendException();
               }
               saveDocumentStatusSynchronous(doc);
               if(listener!=null){
                  listener.onEnd(null);
               }
            }catch(Throwable t){
               if(listener!=null){
                  listener.onException(null, t);
               }
            }
         }
      });      
   }

    public void saveDocumentStatusSynchronous(final Document doc) throws PersistenceException, ObjectNotFondException {
        // Persists the whole row in its own transaction, then tells listeners on the pool that the
        // document was saved.
        Log.d("ASSISTEX", "Enter to save document status synchronous");
        MT.db().beginTransaction();
        MT.pm().persist(doc);
        MT.db().setTransactionSuccessful();
        MT.db().endTransaction();

        threadPool.execute(new Runnable() {
            public void run() {
               for(MTListener l: mListeners){
                  Log.d("ASSISTEX", "Notify what document status changed (saveDocumentStatusSynchronous)");
                  l.onDocumentSaved(doc);
               }

            }
         });
         Log.d("ASSISTEX", "Exit from save document status synchronous");
      }

   public void saveDocumentStatusSynchronous(final MTDocument doc)
         throws PersistenceException,ObjectNotFondException 
   {
      // Copies the model's status onto the stored row. An unsaved model throws
      // ObjectNotFondException, and a missing row throws NullPointerException.
      Log.d("ASSISTEX", "Enter to save MTDocument status synchronous");
      if(doc.getDocumentId()==null){
         throw new ObjectNotFondException("Can't change status before document does not persist");
      }
      Document d=(Document) MT.pm().find(Document.class, doc.getDocumentId());
      if(d==null)throw new NullPointerException("Document not found. Id="+doc.getDocumentId());
      d.setStatus(doc.getStatus().ordinal());
      saveDocumentStatusSynchronous(d);
      Log.d("ASSISTEX", "Exit from save MTDocument status synchronous");
   }

   /**
    * Cancels on a pool thread; the listener is optional.
    */
   public void cancelDocument(
         final Document doc,
         final ProgressListener<Void> listener
   ){
      threadPool.execute(new Runnable() {
         
         @Override
         public void run() {            
            if(listener!=null){
               listener.onStart(null);
            }
            try{
               cancelDocumentSynchronous(doc);
               if(listener!=null){
                  listener.onEnd(null);
               }
            }catch(Throwable t){
               if(listener!=null){
                  listener.onException(null, t);
               }
            }
         }
      });      
   }
   
   public void cancelDocumentSynchronous(final Document doc) throws PersistenceException, ObjectNotFondException {
      // A cancellation is itself sent to the server. The row returns to FOR_SEND with the
      // cancelled flag, which sendDocumentSynchronous turns into a cancelled element. Its
      // OrderLine rows are deleted so the cancelled order is no longer offered as a previous line.
      Log.d("ASSISTEX", "Enter to save document status synchronous");
      MT.db().beginTransaction();
      doc.setStatus(STATUS.FOR_SEND.ordinal());
      doc.setCancelled(true);
      MT.db().execSQL("delete from OrderLine where documentId=?", new String[]{Long.toString(doc.getDocumentId())});
      MT.pm().persist(doc);
      MT.db().setTransactionSuccessful();
      MT.db().endTransaction();
      
      threadPool.execute(new Runnable() {
         public void run() {
            for(MTListener l: mListeners){
               Log.d("ASSISTEX", "Notify what document status changed (cancelDocumentSynchronous)");
               l.onDocumentSaved(doc);
            }
         }
      });
      Log.d("ASSISTEX", "Exit from save document status synchronous");
   }

   /**
    * Deletes on a pool thread; unlike the other wrappers, this listener must not be null.
    */
   public void deleteDocument(final Document doc, final ProgressListener<Void> listener){
      threadPool.execute(new Runnable() {
         @Override
         public void run() {
            listener.onStart(null);
            try{                  
               deleteDocumentSynchronous(doc);
               listener.onEnd(null);                  
            }catch(Throwable t){
               listener.onException(null, t);
            }
         }
      });
   }

    public void deleteDocumentSynchronous(final Document doc) throws PersistenceException, ObjectNotFondException {
        // The row must still exist. A collection order also loses its IncassOrder row, which
        // shares the document id, in the same transaction.
        Log.d("ASSISTEX", "Enter to  delete document synchronous, id=" + doc.getDocumentId());
        Document document = MT.pm().find(Document.class, doc.getDocumentId());
        if (document == null) throw new ObjectNotFondException(Document.class, doc.getDocumentId());
        MT.db().beginTransaction();
        MT.pm().delete(doc);
        if (doc.getDatatype() == DOCTYPE.INCASSORD.ordinal()){
            IncassOrder order = MT.pm().find(IncassOrder.class, doc.getDocumentId());
            MT.pm().delete(order);
        }
        MT.db().setTransactionSuccessful();
        MT.db().endTransaction();

        threadPool.execute(new Runnable() { 
            public void run() {
                Log.d("ASSISTEX", "Notify listeners what document deleted, id=" + doc.getDocumentId());
                for(MTListener l: mListeners){
                    l.onDocumentDeleted(doc);
                }
            }
        });
        Log.d("ASSISTEX", "Exit from  delete document synchronous, id=" + doc.getDocumentId());
    }
    

   //returns TRUE if documents still waiting for a location remain
   public synchronized boolean haveDocumentsForAcquireLocation(){
      // Sends on every ACQUIRE_LOCATION document that is older than 15 minutes or already has a
      // gps fix by setting it to FOR_SEND. It then returns whether any are still waiting. When
      // none qualify, nothing is updated and false is returned straight away. For example, one
      // created 20 minutes ago is released, while one from 5 minutes ago with a network fix keeps
      // waiting.
      Cursor c=MT.db().rawQuery(
         "select count(*) from " +Document.class.getSimpleName()+" where  status=? and (date<? or locationProvider='gps')", 
         new String[]{
            Long.toString(STATUS.ACQUIRE_LOCATION.ordinal()),
            Long.toString(System.currentTimeMillis()-15*60*1000)
         }
      );
      int cnt;
      try 
      { 
        c.moveToFirst();   
        cnt=c.getInt(0);
      } 
      finally 
      { 
          c.close(); 
      }
      if(cnt>0){
         MT.db().execSQL(
            "update Document set status=? where status=? and (date<? or locationProvider='gps')", 
            new Object[]{
               STATUS.FOR_SEND.ordinal(),
               STATUS.ACQUIRE_LOCATION.ordinal(),
               System.currentTimeMillis()-15*60*1000
            }
         );
         // Any released document means the location wait is over, unless location checks are
         // switched off.
         if(getLocationStatus()!=null && !getLocationStatus().equals(LocationStatus.NOT_REQUIRED)){
            setLocationStatus(LocationStatus.DEFINED);
         }
         for(MTListener l: mListeners){
            Log.d("ASSISTEX", "Notify what document status changed (haveDocumentsForAcquireLocation)");
            l.onDbChanged();
         }         
         return MT.pm()
            .query(Document.class)
            .whereEqual("status", STATUS.ACQUIRE_LOCATION.ordinal())
            .count().longValue()>0;
      }
      return false;
   }
   
   public boolean haveNewDocumentForLocation(){
      // True when a NEW document from the last 15 minutes still lacks a gps fix, that is, a fix
      // would still be applied by updateDocumentsLocation.
      Cursor c=MT.db().rawQuery(
         "select count(*) from Document where status=? and ((locationProvider is null or locationProvider<>'gps') and date>?)", 
         new String[]{
            String.valueOf(STATUS.NEW.ordinal()),            
            String.valueOf(System.currentTimeMillis()-15*60*1000)
         }
      );
      c.moveToFirst();
      try{
         return c.getLong(0)>0;
      }finally{
         c.close();
      }
   }  
   
   public void updateDocumentsLocation(Location location){
      Log.v("ASSISTEX", location.toString());
      // Stamps the fix on NEW and ACQUIRE_LOCATION documents from the last 15 minutes that lack a
      // gps fix, so gps documents are never overwritten. It then releases waiting documents as in
      // haveDocumentsForAcquireLocation. For example, when the fix is from gps, the documents just
      // stamped now have provider "gps" and are released at once.
      MT.db().execSQL("update Document set longitude=?,latitude=?,locationProvider=?,accuracy=?,locationTime=? where (status=? or status=?) and date>? and (locationProvider is null or locationProvider<>'gps')",
         new Object[]{
            location.getLongitude(),
            location.getLatitude(),
            location.getProvider(),
            location.getAccuracy(),
            location.getTime(),
            STATUS.NEW.ordinal(),
            STATUS.ACQUIRE_LOCATION.ordinal(),
            System.currentTimeMillis()-15*60*1000
         }         
      );
      MT.db().execSQL("update Document set status=? where status=? and (date<? or locationProvider='gps')",new Object[]{
         STATUS.FOR_SEND.ordinal(),
         STATUS.ACQUIRE_LOCATION.ordinal(),
         System.currentTimeMillis()-15*60*1000
      });
      
      if(getLocationStatus()!=null && !getLocationStatus().equals(LocationStatus.NOT_REQUIRED)){
         setLocationStatus(LocationStatus.DEFINED);
      }
      for(MTListener l: mListeners){
         Log.d("ASSISTEX", "Notify what document status changed (updateDocumentsLocation)");
         l.onDbChanged();
      }
   }
   
   /**
    * Clears the collection and fills it with the check lists that apply to the retail. The order
    * follows the HashSet of ids, so it is not fixed.
    */
   public void loadCheckLists(final ProgressListener<Void> listener, final String retailId, final List<CheckList> collection){
      threadPool.execute(new Runnable() {
         
         @Override
         public void run() {
            Log.d("ASSISTEX", "Enter to load check lists synchronous");
            ProgressListener<Void> l = listener;
            if(l==null){
               l = new ProgressListener<Void>();
            }
            l.onStart(null);
            collection.clear();
            try {
               for (String s : getInst().checkListsForRetailSynchronous(retailId)) {
                  collection.add(MT.pm().find(CheckList.class, s));
               }
            } catch (Throwable e) {
               l.onException(null, e);
               return;
            }
            Log.d("ASSISTEX", "Notify end load check lists");
            l.onEnd(null);
         }
      });
   }
   
   /**
    * Searches on a pool thread; the listener must not be null and receives null when no profile
    * exists.
    */
   public void searchLastProfile(final String retailId, final ProgressListener<MTProfile> listener){
      threadPool.execute(new Runnable() {
         
         @Override
         public void run() {
            listener.onStart(null);
            try{
               listener.onEnd(searchLastProfileSynchronous(retailId));
            }catch(Exception t){
              listener.onException(null, t);
            }            
         }
      });
   }
   
   public MTProfile searchLastProfileSynchronous(String retailId) throws PersistenceException, ObjectNotFondException, ControllerException{
      // Loads the retail's newest profile document. It is loaded with strict references, so a
      // broken reference throws instead of returning placeholders.
      Retail r = (Retail) MT.pm().find(Retail.class, retailId);
      if(r == null) throw new ObjectNotFondException(Retail.class, retailId);
      Document d = (Document) MT.pm().query(Document.class)
         .whereEqual("datatype", DOCTYPE.PROFILE.ordinal())
         .whereEqual("retailId", r.getRetailId())
         .setOrderBy(" date desc")
         .getFirstResult();
      
      if(d!=null){
         return (MTProfile) loadDocumentSynchronous(d, false);
      }
      return null; 
   }

    public HashSet<String> checkListsForRetailSynchronous(String retailId) throws PersistenceException, ObjectNotFondException {
        // Merges three sources: lists for the retail's category, lists assigned to the retail
        // itself, and lists marked for all retails. The set removes duplicates. The retail must
        // exist and have a category.
        Retail r = (Retail) MT.pm().find(Retail.class, retailId);
        if (r == null) throw new ObjectNotFondException(Retail.class, retailId);
        HashSet<String> ids = new HashSet<String>();
        Iterator<CheckListByRetailCategory> i = MT.pm().query(CheckListByRetailCategory.class)
                .whereEqual("retailCategoryId", r.getCategory().getRetailCategoryId())
                .setMappingOptions(new MappingOptions(true, false))
                .iterate();
        while (i.hasNext()) {
           CheckListByRetailCategory c = i.next();
           ids.add(c.getCheckList().getCheckListId());
        }
        Iterator<RetailCheckList> i2 = MT.pm().query(RetailCheckList.class)
                .whereEqual("retailId", r.getRetailId())
                .setMappingOptions(new MappingOptions(true, false))
                .iterate();
        while (i2.hasNext()) {
           RetailCheckList rcl = i2.next();
           ids.add(rcl.getCheckList().getCheckListId());
        }

        Iterator<CheckList> i3 = MT.pm().query(CheckList.class)
                .whereEqual("forAllRetail", true)
                .iterate();
        while (i3.hasNext()) {
            CheckList cl = i3.next();
            ids.add(cl.getCheckListId());
        }
        return ids;
    }
   
   
   /**
    * Loads attachment ids on a pool thread; a null listener is replaced by a plain
    * ProgressListener.
    */
   public void attachmentIdsList(final long documentId, final ProgressListener<List<Long>> collection){
      threadPool.execute(new Runnable() {
         
         @Override
         public void run() {
            Log.d("ASSISTEX", "Enter to load attachments id's synchronous");
            ProgressListener<List<Long>> l = collection;
            if(l==null){
               l = new ProgressListener<List<Long>>();
            }
            List<Long> ids;
            try {
               l.onStart(null);
               ids = attachmentIdsListSynchronous(documentId);
               
            } catch (Throwable e) {
               l.onException(null, e);
               return;
            }
            Log.d("ASSISTEX", "Notify end load attachments");
            l.onEnd(ids);
         }
      });
   }
   
   public List<Long> attachmentIdsListSynchronous(long documentId){
      // Ids of every attachment of the document; empty when it has none. sendDocumentSynchronous
      // also calls this for each outgoing document.
      List<Long> ids=new ArrayList<Long>();
      Cursor c=MT.db().rawQuery("select documentAttachmentId from DocumentAttachment where documentId=?", new String[]{
         Long.toString(documentId)
      });
      c.moveToFirst();
      while(!c.isAfterLast()){
         ids.add(c.getLong(0));
         c.moveToNext();            
      }      
      c.close();
      return ids;
   }
   
   /**
    * Reads the file on a pool thread and writes all of it to out. The stream is neither flushed
    * nor closed here.
    */
   public void loadAttachmentContent(final long documentAttachmentId, final int resolution, final ProgressListener<Void> collection, final OutputStream out){
     threadPool.execute(new Runnable() {
         
         @Override
         public void run() {    
            Log.d("ASSISTEX", "Enter to load attachment asynchronous, documentAttachmentId="+documentAttachmentId);
            ProgressListener<Void> l = collection;
            if(l==null){
               l = new ProgressListener<Void>();
            }
            l.onStart(null);
            try {
               out.write(loadAttachmentContentSynchronous(documentAttachmentId, resolution));
            } catch (Throwable e) {
               l.onException(null, e);
               return;
            }
            Log.d("ASSISTEX", "Notify end load attachments");
            l.onEnd(null);
         }
      });
   }
   
    public String getAttachmentFilePath(final long documentAttachmentId, final int resolution) throws ObjectNotFondException {
        // Builds the attachment's file path. Resolution 0 selects the thumbnail, named from the
        // part of the stored name before its first dot plus "_thumb.jpg". For example, "/a.b.jpg"
        // becomes "/a_thumb.jpg". Any other value selects the full image. The stored name starts
        // with "/", so plain concatenation yields a path.
        Cursor c = MT.db().rawQuery("select imgPath, imgName from DocumentAttachment where documentAttachmentId=?", new String[]{
            Long.toString(documentAttachmentId)
        });
        c.moveToFirst();
        if (c.isAfterLast()) {
            c.close();
            throw new ObjectNotFondException(DocumentAttachment.class, documentAttachmentId);
        }
        String imgPath = c.getString(0);
        String imgName = c.getString(1);
        if (resolution == 0){
            String[] name = imgName.split("\\.");
            imgName = name[0] + "_thumb.jpg";
        }
        if (!c.isClosed()) c.close();
        return imgPath + imgName;
    }
   
   public byte[] loadAttachmentContentSynchronous(long documentAttachmentId, int resolution) throws ObjectNotFondException{
      // A missing file gives an empty array. An IOException while reading leaves out null, so null
      // is returned.
      byte[] out=null;
      FileInputStream in=null;
      String filePath=getAttachmentFilePath(documentAttachmentId, resolution);
      try{
         in = new FileInputStream(filePath);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         byte[] b=new byte[2048];
         try{
            int read;
            while((read=in.read(b))!=-1){
               bos.write(b,0,read);
            }
            out=bos.toByteArray();
         }catch (IOException e){
         } finally{
            try{
               in.close();
               bos.close();
            }catch(IOException e){}
         }
        }catch(FileNotFoundException e){
        return new byte[0];
      }
      return out; 
   }

    protected synchronized DocumentAttachment addAttachmentSynchronous(final Document doc, final File file, String contentType, String annotation) throws Exception {
        // Resizes the file in place and writes its thumbnail before hashing, so the stored MD5
        // matches the file as kept on disk. The row is saved in its own transaction, and listeners
        // are told on the pool. Synchronized so concurrent adds do not interleave.
        final DocumentAttachment da = new DocumentAttachment();
        da.setContentType(contentType);
        da.setCreated(new Date());
        da.setAnnotation(annotation);
        da.setDocument(doc);
        bindImage(da, file);
        da.setMd5(createMD5(file));
        MT.db().beginTransaction();
        MT.pm().persist(da);
        MT.db().setTransactionSuccessful();
        MT.db().endTransaction();
        threadPool.execute(new Runnable() {
            public void run() {
               Log.d("ASSISTEX", "Notify listeners what added attachment for document, id=" + doc.getDocumentId());
               for (MTListener l: mListeners) {
                  l.onAddedAttachment(doc);
               }
            }
         });
         return da;
    }


   protected DocumentAttachment replaceAttachmentSynchronous(final DocumentAttachment da, File file) throws Exception{
      // Deletes the old image and thumbnail before resizing the new file into place and re-hashing
      // it. The same row is kept, so the attachment id does not change.
      da.setCreated(new Date());
      File del = new File(da.getImgPath()+da.getImgName());
      del.delete();
      File delThumbnail = new File(da.getImgPath()+da.getImgName().split("\\.")[0] + "_thumb.jpg");
      delThumbnail.delete();
      bindImage(da, file);
      // Расчет хэша файла
      da.setMd5(createMD5(file));
      MT.db().beginTransaction();
      MT.pm().persist(da);
      MT.db().setTransactionSuccessful();
      MT.db().endTransaction();
      threadPool.execute(new Runnable() {
         public void run() {
            Log.d("ASSISTEX", "Notify listeners what replaced attachment for document, id=" + da.getDocument().getDocumentId());
            for(MTListener l: mListeners){
               l.onAddedAttachment(da.getDocument());
            }
         }
      });
      return da;
   }
   
   
   /**
    * Deletes the image, its thumbnail and the row. A file that cannot be deleted is ignored, and
    * an unknown id is a no-op that still reports onEnd.
    */
   public void deleteAttachment(final long documentAttachmentId, final ProgressListener<Void> collection){
     threadPool.execute(new Runnable() {
         
         @Override
         public void run() {    
            Log.d("ASSISTEX", "Enter to load attachment synchronous, documentAttachmentId="+documentAttachmentId);
            ProgressListener<Void> l = collection;
            if(l==null){
               l = new ProgressListener<Void>();
            }
            l.onStart(null);
            try {
               DocumentAttachment dat=(DocumentAttachment) MT.pm().find(DocumentAttachment.class, documentAttachmentId, new MappingOptions(false,false));
               if(dat!=null){
                  File del = new File(dat.getImgPath()+dat.getImgName());
                  del.delete();
                  File thumbnail = new File(dat.getImgPath()+dat.getImgName().split("\\.")[0] + "_thumb.jpg");
                  thumbnail.delete();
                  MT.pm().delete(dat);
               }
            } catch (Throwable e) {
               l.onException(null, e);
               return;
            }
            Log.d("ASSISTEX", "Notify end load attachments");
            l.onEnd(null);
         }
      });
   }


    /**
     * Result of comparing an attachment's file with the MD5 stored when it was added.
     */
    public enum AttachmentStatus {ORIGINAL, NOT_FOUND, CHANGED}

    public AttachmentStatus getAttachmentFilePersistenceStatus(Long attachmentId) throws NoSuchAlgorithmException {
        // NOT_FOUND covers both a missing row and a missing file. A file whose hash differs from
        // the stored one is CHANGED, and that includes the case where createMD5 returns null after
        // a read error.
        DocumentAttachment att = MT.pm().find(DocumentAttachment.class, attachmentId, new MappingOptions(false, false));
        if (att != null){
            File file = new File(att.getImgPath()+att.getImgName());
            if (file.exists()){
                // если вложение найдено
                if(!att.getMd5().equals(createMD5(file))){
                    // если хэш md5 файла не совпадает с исходным
                    return AttachmentStatus.CHANGED;
                }
                return AttachmentStatus.ORIGINAL;
            } else {
                // если вложение не найдено
                return AttachmentStatus.NOT_FOUND;
            }
        } else {
            // если вложение не найдено
            return AttachmentStatus.NOT_FOUND;
        }
    }

    /**
     * True once initWareCache has read the whole ware table, which stops findWareSynchronous from
     * reloading it on every miss.
     */
    boolean allWareLoaded = false;

    /**
     * Reads every ware into the cache, keeping entries already cached, and marks the table as
     * fully loaded.
     */
    public void initWareCache()
    {
        if (wareCache == null)
            wareCache = new HashMap<String, Ware>();
        Iterator<Ware> iter = MT.pm().query(Ware.class)
                .setMappingOptions(new MappingOptions(false, false))
                .iterate();
        while (iter.hasNext()) {
            Ware ware = iter.next();
            if (wareCache.get(ware.getWareId()) == null) wareCache.put(ware.getWareId(), ware);
        }
        allWareLoaded = true;
    }

    /**
     * Returns the cache's live values view, loading the full table on first use.
     */
    public Collection<Ware> allWares() throws PersistenceException
    {
        if (!allWareLoaded) initWareCache();
        return wareCache.values();
    }

   /**
    * Answers from the cache first. On a miss, the whole table is loaded once. After that, a
    * remaining miss falls back to a direct lookup and caches any result. Unknown ids return null
    * and are looked up again each time.
    */
   public Ware findWareSynchronous(String wareId) throws PersistenceException {
        if(wareCache==null){
           wareCache = new HashMap<String, Ware>();
        }
        Ware cW = wareCache.get(wareId);
        if (cW!=null) return cW;
        if (!allWareLoaded) initWareCache();
        cW = wareCache.get(wareId);
        if (cW==null){
            cW = MT.pm().find(Ware.class, wareId);
            if (cW!=null)
                wareCache.put(cW.getWareId(), cW);
        }
        return cW;
   }
      
   /**
    * Поиск последней строки документа по ритейлеру товару
    */
   public void searchPrevOrderLine(final String retailId, final String wareId, final ProgressListener<OrderLine> listener){
      // Finds the newest OrderLine for the retail and ware among RECEIVED documents and passes it
      // to onEnd, or null when there is none. The listener must not be null.
      threadPool.execute(new Runnable() {
         
         @Override
         public void run() {
            listener.onStart(null);
            try{
               Cursor c=MT.db().rawQuery(
                  "select ol.* from OrderLine ol, Document d " +
                  "where ol.documentId=d.documentId and    ol.retailId=? and ol.wareId=? and d.status=? order by ol.date desc",
                  new String[]{
                     retailId, wareId,
                     Integer.toString(STATUS.RECEIVED.ordinal())
                  }
               );
               c.moveToFirst();
               OrderLine l=null;
               if(!c.isAfterLast()){
                  l=MT.pm().bind(OrderLine.class, c);
                  c.moveToNext();
               }
               c.close();
               listener.onEnd(l);
            }catch(Throwable e){
               listener.onException(null, e);
            }            
         }
      });
   }
   public List<Rule> findRules(Retail retail){
      // Collects sort rules linked by retail id (type 1), by the retail's category (type 2), or to
      // everyone (type 0 with a null object id), ordered by priority. Rows without JSON are
      // skipped. The retail must have a category.
      List<Rule> rules = new LinkedList<Rule>();
      Log.v("ASSISTEX", "retail="+retail);
      Cursor c=MT.db().rawQuery(
         "select sr.* from SortRule sr where sr.sortRuleId in " +
         "   (select r.sortRuleId " +
         "    from SortRuleRef r " +
         "    where (r.objectId=? and r.type=1) or (r.objectId=? and r.type=2) or (r.objectId is null and r.type=0)) order by sr.priority",
         new String[]{
            retail.getRetailId(), retail.getCategory().getRetailCategoryId()
         }
      );
      c.moveToFirst();
      while(!c.isAfterLast()){
         SortRule rule=MT.pm().bind(SortRule.class, c);
         if(rule.getRuleAsJson()!=null){
            rules.add(Rule.fromJson(new String(rule.getRuleAsJson())));
         }
         c.moveToNext();
      }
      c.close();
      return rules;
   }

    public List<DiscountRule> findDiscountRules(Retail retail){
        // Same linking as findRules, for discount matrices, with no defined order. A fresh cursor
        // starts before the first row, so moveToNext alone walks every row. Each rule takes its
        // discount from its matrix row.
        List<DiscountRule> rules = new LinkedList<DiscountRule>();
        Cursor c=MT.db().rawQuery(
            "select dm.* from DiscountMatrix dm where dm.discountMatrixId in " +
            "   (select r.discountMatrixId " +
            "    from DiscountMatrixRef r " +
            "    where (r.objectId=? and r.type=1) or (r.objectId=? and r.type=2) or (r.objectId is null and r.type=0)) ",
            new String[]{
                retail.getRetailId(), retail.getCategory().getRetailCategoryId()
            }
        );

        while (c.moveToNext()){
            DiscountMatrix matrix = MT.pm().bind(DiscountMatrix.class, c);
            if (matrix.getRuleAsJson() != null) {
                DiscountRule rule = DiscountRule.fromJson(new String(matrix.getRuleAsJson()));
                rule.setDiscount(matrix.getDiscount());
                rules.add(rule);
            }
        }
        c.close();

        return rules;
    }

    public List<Rule> findHardMatrix(Retail retail){
        // Same linking as findRules, for hard matrices, with no defined order.
        List<Rule> rules = new LinkedList<Rule>();
        Log.v("ASSISTEX", "retail="+retail);
        Cursor c=MT.db().rawQuery(
                "select sr.* from HardMatrix sr where sr.hardMatrixId in " +
                        "   (select r.hardMatrixId " +
                        "    from HardMatrixRef r " +
                        "    where (r.objectId=? and r.type=1) or (r.objectId=? and r.type=2) or (r.objectId is null and r.type=0)) ",
                new String[]{
                        retail.getRetailId(), retail.getCategory().getRetailCategoryId()
                }
        );
        c.moveToFirst();
        while(!c.isAfterLast()){
            HardMatrix mtMatrix = MT.pm().bind(HardMatrix.class, c);
            if(mtMatrix.getRuleAsJson() != null){
                rules.add(Rule.fromJson(new String(mtMatrix.getRuleAsJson())));
            }
            c.moveToNext();
        }
        c.close();
        return rules;
    }

    public void saveHardMatrix(HardMatrix hm) throws Exception {
        // Replaces the matrix and its links in one transaction. Old links are deleted, one link is
        // written per retail id (type 1) and per category id (type 2), and a single type 0 link
        // with a null object id is added when the rule names neither. That is how findHardMatrix
        // finds rules meant for everyone. Any exception rolls back and is rethrown.
        MT.db().beginTransaction();
        try{
            HardMatrix hmForDel=(HardMatrix) MT.pm().find(HardMatrix.class, hm.getHardMatrixId());
            if(hmForDel!=null){
                MT.db().execSQL("delete from HardMatrixRef where hardMatrixId=:id", new String[]{hm.getHardMatrixId()});
            }
            MT.pm().persist(hm);
            Rule r = Rule.fromJson(new String(hm.getRuleAsJson()));
            HashSet<String> retailIds = r.retailIdSet();
            HashSet<String> retailCategoryIds = r.retailCategoryIdSet();
            // 1 - ритейлер, 2 - категория ритейлера, 0 - для всех
            int[] types = new int[]{
                    1,
                    2
            };
            for(int type:types){
                Set<String> ids = (type==1?retailIds:retailCategoryIds);
                for(String id:ids){
                    HardMatrixRef ref = new HardMatrixRef();
                    ref.setHardMatrix(hm);
                    ref.setObjectId(id);
                    ref.setType(type);
                    MT.pm().persist(ref);
                }
            }
            if(retailIds.isEmpty() && retailCategoryIds.isEmpty()){
                HardMatrixRef ref = new HardMatrixRef();
                ref.setHardMatrix(hm);
                ref.setObjectId(null);
                ref.setType(0);
                MT.pm().persist(ref);
            }
            MT.db().setTransactionSuccessful();
            MT.db().endTransaction();
        }catch(Exception e){
            MT.db().endTransaction();
            throw e;
        }
    }

   public void saveRule(SortRule r) throws Exception{
      // Same replace-and-relink scheme as saveHardMatrix, for sort rules; findRules relies on
      // these links.
      MT.db().beginTransaction();
      try{
         SortRule removed=(SortRule) MT.pm().find(SortRule.class, r.getSortRuleId());
         if(removed!=null){
            MT.db().execSQL("delete from SortRuleRef where sortRuleId=:id", new String[]{r.getSortRuleId()});
         }
         MT.pm().persist(r);
         Rule ro = Rule.fromJson(new String(r.getRuleAsJson()));
         HashSet<String> retailIds = ro.retailIdSet();
         HashSet<String> retailCategoryIds = ro.retailCategoryIdSet();
         int[] types = new int[]{
            1,
            2
         };
         for(int type:types){
            Set<String> ids = (type==1?retailIds:retailCategoryIds);
            for(String id:ids){
               SortRuleRef ref = new SortRuleRef();
               ref.setSortRule(r);
               ref.setObjectId(id);
               ref.setType(type);
               MT.pm().persist(ref);
            }
         }
         if(retailIds.isEmpty() && retailCategoryIds.isEmpty()){
            SortRuleRef ref = new SortRuleRef();
            ref.setSortRule(r);
            ref.setObjectId(null);
            ref.setType(0);
            MT.pm().persist(ref);
         }
         MT.db().setTransactionSuccessful();
         MT.db().endTransaction();
      }catch(Exception e){
         MT.db().endTransaction();
         throw e;
      }
   }

    public void saveDiscountMatrix(DiscountMatrix discountMatrix) throws Exception{
        // Same replace-and-relink scheme, for discount matrices; findDiscountRules relies on these
        // links.
        MT.db().beginTransaction();
        try{
            DiscountMatrix removed=(DiscountMatrix) MT.pm().find(DiscountMatrix.class, discountMatrix.getDiscountMatrixId());
            if(removed!=null){
                MT.db().execSQL("delete from DiscountMatrixRef where discountMatrixId=:id", new String[]{discountMatrix.getDiscountMatrixId()});
            }
            MT.pm().persist(discountMatrix);
            DiscountRule rule = DiscountRule.fromJson(new String(discountMatrix.getRuleAsJson()));
            HashSet<String> retailIds = rule.retailIdSet();
            HashSet<String> retailCategoryIds = rule.retailCategoryIdSet();
            int[] types = new int[]{
                    1,
                    2
            };
            for(int type:types){
                Set<String> ids = (type==1?retailIds:retailCategoryIds);
                for(String id:ids){
                    DiscountMatrixRef ref = new DiscountMatrixRef();
                    ref.setDiscountMatrix(discountMatrix);
                    ref.setObjectId(id);
                    ref.setType(type);
                    MT.pm().persist(ref);
                }
            }
            if(retailIds.isEmpty() && retailCategoryIds.isEmpty()){
                DiscountMatrixRef ref = new DiscountMatrixRef();
                ref.setDiscountMatrix(discountMatrix);
                ref.setObjectId(null);
                ref.setType(0);
                MT.pm().persist(ref);
            }
            MT.db().setTransactionSuccessful();
            MT.db().endTransaction();
        }catch(Exception e){
            MT.db().endTransaction();
            throw e;
        }
    }

    public boolean haveNewVersion(){
        // True when the last_release stored by checkUpdateSynchronous, read as a number, is
        // greater than this package's versionCode. A missing or non-numeric value, or a failed
        // package lookup, gives false.
        String s = MT.config().getValue("last_release");
        if(s==null){
            return false;
        }
        Long l = null;
        try{
            l=Long.parseLong(s);
        }catch(NumberFormatException e){
            Log.e("ASSISTEX", e.getMessage(), e);
            return false;
        }
        int r=0;
        PackageInfo info;
        try {
            info = MT.getContext().getPackageManager().getPackageInfo(MT.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ASSISTEX", e.getMessage(), e);
            return false;
        }
        r=info.versionCode;
        Log.d("ASSISTEX", "Last build version: "+l+", current="+r);
        return (r<l);
    }
   
   /**
    * Runs the check on a pool thread. checkUpdateSynchronous catches its own errors, so onEnd is
    * called even when the version could not be fetched.
    */
   public void checkUpdate(final ProgressListener<Void> t) {
      threadPool.execute(new Runnable() {
         public void run() {
            try{
               checkUpdateSynchronous();               
               t.onEnd(null);
            }catch(Throwable ex){
               t.onException(null, ex);
            }
         }
      });
   }
   
   public void checkUpdateSynchronous() {
      // Stores the first line of the version URL as last_release. Any failure is only logged and
      // keeps the previous value.
      try{
         Log.d("ASSISTEX", "Enter to checkUpdate");
         URL url = new URL( MT.config().currentConnectionConfig().getAppVersionUrl());
         InputStream in=url.openStream();
         try{
            BufferedReader r=new BufferedReader(new InputStreamReader(in));
            String s=r.readLine();
            MT.config().setValue("last_release", s);
         }finally{
            in.close();
         }
      }  catch(Throwable e) {
         Log.e("ASSISTEX", e.getMessage(), e);
      }
   }
   
   public void downloadUpdate(final String url, final ProgressListener<File> t) {
      // Downloads the package to update.apk in an assistex folder on external storage, replacing
      // any earlier copy, and passes the file to onEnd. The folder is not created here.
      threadPool.execute(new Runnable() {
         public void run() {
            try{
               t.onStart(null);
               File tmpDir =new File(Environment.getExternalStorageDirectory(),"assistex");
               File file=new File(tmpDir,"update.apk");
               InputStream in = new URL(url).openStream();
               FileOutputStream fout=null;
               try{
                  fout=new FileOutputStream(file);
                  byte[] b=new byte[4096];
                  int read;
                  while((read=in.read(b))!=-1){
                      fout.write(b,0,read);
                  }
               }finally{
                  try{
                     in.close();
                  }catch (IOException ignored) {}
                  if(fout!=null)fout.close();
               }
               Log.v("ASSISTEX", "Update loaded");
               t.onEnd(file);  
            }catch(Throwable e){
               t.onException(null, e);
            }
         }
      });
   }
   
   /**
    * Downloads from the current connection configuration's application location.
    */
   public void downloadUpdate(ProgressListener<File> t) {
      downloadUpdate(MT.config().currentConnectionConfig().getAppLocationUrl(),t);
   }


    /**
     * Synchronized so concurrent callers cannot both see a change. Listeners are told on the pool,
     * and only when the value actually changes.
     */
    public synchronized void setLocationStatus(final LocationStatus state){
        if (this.locationStatus == null || !this.locationStatus.equals(state)){
            this.locationStatus = state;
            threadPool.execute(new Runnable() {
                public void run() {
                    Log.d("ASSISTEX", "Notify listeners location status changed");
                    for(MTListener l: mListeners){
                        l.onLocationStatusChanged();
                    }
                }
            });
        }

    }

    public LocationStatus getLocationStatus(){
        return locationStatus;
    }

    public static Location getLastNetworkLocation(){
        return lastNetworkLocation;
    }


    /**
     * Overwrites the file with a resized JPEG and writes a 320-pixel thumbnail next to it. The
     * target width comes from imageQuality, 800 when unset. The image goes through a _temp file,
     * which is always deleted afterwards. The row gets the folder as path, the name with a leading
     * "/" and the size after resizing.
     */
    private void bindImage(DocumentAttachment da, File file) throws Exception {
        // Задание ограничения размера
        final String quality = MT.config().getValue("imageQuality") != null ? MT.config().getValue("imageQuality") : "800";
        final int size = Integer.parseInt(quality);
        final ByteArrayOutputStream resizedImage = new ByteArrayOutputStream();
        File temp = new File(file.getAbsolutePath() + "_temp");
        if(!temp.exists()){
            temp.createNewFile();
        }
        // Копирование изображения во временный
        OutputStream out = null;
        out = new FileOutputStream(temp);
        da.setImgPath(file.getParent());
        da.setImgName("/" + file.getName());
        try{
            resize(file, resizedImage, size);
            out.write(resizedImage.toByteArray());
            out.close();
            out = new FileOutputStream(file);
            InputStream in=new FileInputStream(temp);
            try{
                byte[] b=new byte[2048];
                int read;
                while((read=in.read(b))!=-1) {
                    out.write(b,0,read);
                }
            } finally{
                in.close();
            }
        } finally{
            resizedImage.close();
            out.close();
            if(temp.exists()){
                temp.delete();
            }

        }
        da.setSize(file.length());
        // The thumbnail name is the file name up to its first dot plus "_thumb.jpg", the same rule
        // getAttachmentFilePath and the delete methods use.
        File preView = new File(file.getParent() + "/" + file.getName().split("\\.")[0] + "_thumb.jpg");
        if (!preView.exists()) {
            preView.createNewFile();
        }
        final ByteArrayOutputStream resize = new ByteArrayOutputStream();
        final FileOutputStream preViewFos = new FileOutputStream(preView);
        try {
            resize(file, resize, 320);
            preViewFos.write(resize.toByteArray());
        } finally {
            resize.close();
            preViewFos.close();
        }
    }

    private void resize(File src, OutputStream out, int size) throws FileNotFoundException, IOException
    {
        // The first pass reads only the bounds. The sample size doubles while half the sampled
        // width is still at least the target. For example, 4000 px with target 800 gives scale 4
        // and a decoded width of 1000, then scales by 800/1000 = 0.8 to 800 px, keeping the aspect
        // ratio. A 600 px image is decoded at full size and scaled up to 800. Output is JPEG at
        // quality 100.
        InputStream in = new FileInputStream(src);
        int scale = 1;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try{
            BitmapFactory.decodeStream(in, null, o);
        } finally{
            in.close();
        }
        while (o.outWidth / scale / 2 >= size)
        {
            scale *= 2;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = scale;
        in = new FileInputStream(src);
        Bitmap bitmap = null;
        try{
            bitmap = BitmapFactory.decodeStream(in,null,opt);
        } finally{
            in.close();
        }
        float scaleW = (float) size / (o.outWidth / scale);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleW, scaleW);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    }

    private String createMD5(File file) throws NoSuchAlgorithmException
    {
        // Returns the MD5 as hex from BigInteger, so leading zeros are dropped and the string can
        // be shorter than 32 characters. It returns null on a read error. The loop appends the
        // full 2048-byte buffer on every read, not only the bytes read, so the hash covers that
        // padded stream. Changing the loop would alter every hash and make stored attachments
        // report CHANGED.
        String structure = null;
        ByteArrayOutputStream bos = null;
        FileInputStream currFile = null;
        try {
            currFile = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] b = new byte[2048];
            final MessageDigest md = MessageDigest.getInstance("MD5");
            while((currFile.read(b))!=-1) {
                bos.write(b);
            }
            structure = new BigInteger(1, md.digest(bos.toByteArray())).toString(16);
            currFile.close();
        } catch (IOException ignored) {
        } finally {
            try {
                if(currFile != null) {
                    currFile.close();
                }
                if(bos != null){
                    bos.close();
                }
            } catch (IOException ignored) {}
        }
        return structure;
    }

    /**
     * Resets the client key store on a pool thread; a null listener is replaced by a plain
     * ProgressListener.
     */
    public void removeCertificate(final ProgressListener<Void> listener){
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                ProgressListener<Void> l=listener;
                if(l==null){
                    l=new ProgressListener<Void>();
                }
                l.onStart(null);
                SecureHttpClient.resetKeyStore();
                l.onEnd(null);
            }
        });
    }


    /**
     * Collects items from one channel, or from all channels when channel is null. They are sorted
     * newest first with undated items last, and each is marked new unless its hashCode is among
     * the stored read-marks. A PersistenceException is reported, but the list is still filled with
     * what was collected and onEnd follows.
     */
    public void rssItemList(
        final ProgressListener<Void> listener, final List<ExtRssItem> list, final RssChannel channel
    ){
       threadPool.execute(new Runnable() {
          
          public void run() {
             ProgressListener<Void> l=listener;
             if(l==null){
                l=new ProgressListener<Void>();
             }
             l.onStart(null);
             List<ExtRssItem> tmp=new LinkedList<ExtRssItem>();
             Log.d("ASSISTEX", "Enter to load rss items");
             try{
                if(channel==null){
                   ObjectsFilter of=MT.pm().query(RssChannel.class);
                   of.count();   
                   Iterator i=of.iterate();
                   while(i.hasNext()){
                      RssChannel channel=(RssChannel) i.next();
                      tmp.addAll(convertRss(channel));                                        
                   }
                }else{
                   tmp.addAll(
                         convertRss(
                               (RssChannel) MT.pm().find(RssChannel.class, channel.getRssChannelId())
                         )
                   );
                }
                Collections.sort(tmp, new Comparator<Item>() {

                   @Override
                   public int compare(Item i1, Item i2) {
                      if(i1.getPubDate()!=null && i2.getPubDate()!=null){
                         return i1.getPubDate().compareTo(i2.getPubDate())*-1;
                      }
                      if(i1.getPubDate()!=null){
                         return -1;
                      }
                      return i2.getPubDate()!=null?1:0;
                   }
                });
             }catch(PersistenceException e){
                Log.e("ASSISTEX", "Error read rss items", e);
                l.onException(null, e);
             }
             // пометить прочитанные сообщения
             Iterator i = MT.pm().query(RssKnownMessageHash.class).iterate();
             // Read-marks from all channels are gathered together, so an item is treated as read
             // if any channel's mark has the same hash.
             HashSet<Long> knownItems=new HashSet<Long>();
             while (i.hasNext()){
                knownItems.add(((RssKnownMessageHash)i.next()).getHashValue());                                  
             }
             for(ExtRssItem it: tmp){
                it.setNewItem(!knownItems.contains((long)it.hashCode()));
             }
             list.clear();
             list.addAll(tmp);
             l.onEnd(null);
             Log.d("ASSISTEX", "Exit from load rss items");            
          }
       });
    }
   
   
    /**
     * Records the item as read once, keyed by its hashCode. The notification is cancelled only
     * when a new mark is written.
     */
    public void markRssItem(final ExtRssItem item){
       threadPool.execute(new Runnable() {
          public void run() {
             RssKnownMessageHash hash=MT.pm().find(RssKnownMessageHash.class, (long)item.hashCode());
             if(hash==null){
                hash=new RssKnownMessageHash();
                hash.setChannel(item.getChannel());
                hash.setHashValue((long)item.hashCode());
                MT.pm().persist(hash);
                NotificationHelper.getInst().cancel();
             }
          }
       });                 
    }
    
    /**
     * Parses the bytes saved by syncChannel. A channel without items gives an empty, immutable
     * list.
     */
    private List<ExtRssItem> convertRss(RssChannel channel){
       ByteArrayInputStream in=new ByteArrayInputStream(channel.getData());
       Rss rss;
       try{
          rss = (Rss) rssXs.fromXML(in);
       }finally{
          try {
             in.close();
          } catch (IOException ignored) {}
       }                                         
       if(rss.getChannel().getItems()!=null){
          List<ExtRssItem> result=new ArrayList<ExtRssItem>(rss.getChannel().getItems().size());
          for(Item item: rss.getChannel().getItems()){
             result.add(new ExtRssItem(item, channel));
          }
          return result;
       }
       return Collections.emptyList();
    }
    
    
    /**
     * Loads all channels into the caller's list, replacing its contents. After a
     * PersistenceException the list is still replaced with whatever was read, and onEnd follows.
     */
    public void rssChannelList(final ProgressListener<Void> listener, final List<RssChannel> list){
       threadPool.execute(new Runnable() {
          
          public void run() {
             ProgressListener<Void> l=listener;
             if(l==null){
                l=new ProgressListener<Void>();
             }
             l.onStart(null);
             List<RssChannel> tmp=new ArrayList<RssChannel>();
             Log.d("ASSISTEX", "Enter to load rss channels");
             try{
                ObjectsFilter of=MT.pm().query(RssChannel.class);
                of.setMappingOptions(new MappingOptions(false, false));
                Iterator i=of.iterate();
                while(i.hasNext()){
                   tmp.add((RssChannel) i.next());
                }
             }catch(PersistenceException e){
                Log.e("ASSISTEX", "Error read rss channels", e);
                l.onException(null, e);
             }
             list.clear();
             list.addAll(tmp);
             l.onEnd(null);
             Log.d("ASSISTEX", "Exit from load rss channels");            
          }
       });
    }
    
   /**
    * Unread count is the sum of every channel's messageQuantity minus the number of read-marks.
    * For example, 12 messages with 5 marks gives 7.
    */
   protected long unreadMessageCount(){
      long mCount=0;
      Cursor c=null;
      try{
         c=MT.db().rawQuery("select sum(messageQuantity) from RssChannel t", new String[]{});
         c.moveToFirst();
         mCount=c.getLong(0);
         mCount=mCount-MT.pm().query(RssKnownMessageHash.class).count();
      }finally{
         if(c!=null)c.close();
      }
      return mCount;
    }
    
    /**
     * Gathers the main-page figures in one background pass: retail count, plans for today,
     * documents waiting to be sent, last sync time, whether the last status was SYNC_FAILED, and
     * unread messages. The listener must not be null.
     */
    public void composeMainPageBean(final ProgressListener<MainPageBean> listener){
       threadPool.execute(new Runnable() {
          
          public void run() {
             try{
                long rc = MT.pm().query(Retail.class).count();
                ExtCalendar planDate = new ExtCalendar().rollToDayStart();                
                Cursor c = MT.db().rawQuery("select count(*) from SalesAgentPlan rbd where rbd.visitDateStr=?", new String[]{new SimpleDateFormat("yyyy-MM-dd").format(planDate.getTime())});
                c.moveToFirst();
                long pc = c.getLong(0);
                c.close();
                Long last = MT.properties().getAsLong("last_sync");
                String status = MT.properties().getAsString("last_sync_status");
                long ds = MT.pm().query(Document.class).whereEqual("status", STATUS.FOR_SEND.ordinal()).count();
                long unreadMessages=unreadMessageCount();
                listener.onEnd(new MainPageBean(rc, pc, ds, last!=null?new Date(last):null, status!=null 
                   && StatusCode.valueOf(status) == StatusCode.SYNC_FAILED, unreadMessages
                ));
             }catch (Throwable t) {
                listener.onException(null, t);
             }
             
          }
       });
       
    }
   
   /**
    * The backing set already ignores duplicates, so a listener is registered at most once.
    */
   public void addListener(MTListener l){
      if(!mListeners.contains(l)){
         mListeners.add(l);
      }
   }
   
   public void removeListener(MTListener l){
      mListeners.remove(l);
   }
   protected void notifyDbChanged(){
      for(MTListener l: mListeners){
         l.onDbChanged();
      }
   }
   
   /**
    * Runs any task on the controller's shared pool.
    */
   public void run(Runnable task){
      threadPool.execute(task);
   }


    /**
     * Synchronized so concurrent first calls create only one controller.
     */
    public static synchronized MTController getInst() {
        if (inst == null) inst = new MTController();
        return inst;
    }

   
   /**
    * Registered in the constructor. It keeps caches, the sync log and the RSS notification
    * consistent with what happens in the database and the sync. Its callbacks run on the thread
    * that fires them, usually the sync thread.
    */
   private static class InternalListener extends MTListener{

      /**
       * Unread count taken when a sync starts, compared after the sync to decide which
       * notification to show.
       */
      private long unreadRssMessageCount=0;
      
      public void onDbChanged() {
         MTController.getInst().retailItems=null;
      }
      
      public void onStartSync() {
         unreadRssMessageCount=MTController.getInst().unreadMessageCount();
      }
      
      /**
       * Logs the cancellation (status 2) and tells the server through the CANCEL endpoint. A
       * failed notice is ignored.
       */
      public void onSyncCanceled() {
         MTController.getInst().saveLogEntry(2,null);
         HttpPost cancel = new HttpPost(MT.properties().url(MTProperties.DestinationURL.CANCEL));
         try{
            SecureHttpClient.execute(cancel).getEntity().consumeContent();
         } catch (IOException ignored) {
         }
      }
      
      /**
       * Logs success (status 1), drops the retail cache and updates the notification. More unread
       * messages than at the start shows NEW_RSS_MESSAGES, none cancels it, and anything else
       * shows NORMAL_NO_ACTION. For example, 3 before and 5 after announces new messages, while 3
       * before and 2 after does not.
       */
      public void onSyncComplete() {
         MTController.getInst().saveLogEntry(1,null);
         MTController.getInst().retailItems=null;
         long newUnreadMessageCount=MTController.getInst().unreadMessageCount();
         if(newUnreadMessageCount>unreadRssMessageCount){
            NotificationHelper.getInst().notify(MessageType.NEW_RSS_MESSAGES);
         }else if(newUnreadMessageCount==0){
            NotificationHelper.getInst().cancel();
         }else{
            NotificationHelper.getInst().notify(MessageType.NORMAL_NO_ACTION);
         }
      }
      
      /**
       * Logs the error (status 0). I/O problems, server or user-facing XSync errors, transport
       * errors and interruptions are not reported further. Other errors are posted to TRACEBACK as
       * a form with the stack trace and, when a client certificate exists, its subject as user. If
       * that post fails, MT.sendTraceback sends the error instead.
       */
      public void onSyncError(Throwable error) {
         MTController.getInst().saveLogEntry(0,error);
         if((error instanceof IOException) || error.getCause() instanceof IOException){
            return;
         }else if(error instanceof XSyncException && (
            ((XSyncException)error).getThrown()==DestType.SERVER_EXCEPTION || ((XSyncException)error).isUserFriendlyMessage()
         )){
            return;
         }else if(error instanceof TransportException || error instanceof InterruptedException){
            return;
         }
         HttpPost tb = new HttpPost(MT.properties().url(MTProperties.DestinationURL.TRACEBACK));
         ByteArrayOutputStream bos=new ByteArrayOutputStream();
         PrintWriter pw=new PrintWriter(bos);
         error.printStackTrace(pw);
         pw.flush();
         List<NameValuePair> nameValues=new ArrayList<NameValuePair>();
         nameValues.add(new BasicNameValuePair("stacktrace", new String(bos.toByteArray())));
         if (SecureHttpClient.getCertificate()!=null){
            nameValues.add(new BasicNameValuePair(
               "user",
               SecureHttpClient.getCertificate().getSubjectX500Principal().toString()
            ));
         }
         try{
            UrlEncodedFormEntity e=new UrlEncodedFormEntity(nameValues, "UTF-8");
            tb.setEntity(e);
            SecureHttpClient.execute(tb).getEntity().consumeContent();
         } catch (Throwable t) {
            MT.sendTraceback(error);
         }
      }
   }

}
