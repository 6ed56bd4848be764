/*
 * Shows one retail record (retailId from the launching intent) as four swipeable tabs: requisites,
 * workflow actions, document list and contacts. Each page is a retained fragment; on recreation
 * the activity finds the existing instances again through the tags it saved in the instance state.
 * A controller listener marks data as changed on every database change, and the workflow and
 * document pages reload only while the activity is started. Results from the contact pickers
 * assign the chosen contact to the retail record, and results from a document info screen reopen
 * or copy a document.
 */
package com.brilario.mt.activity.retail;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.brilario.android.activity.BaseFragmentActivity;
import com.brilario.android.activity.ProgressListener;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.mt.activity.DocInfoFragment;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.LineDocsPreviewActivity;
import com.brilario.mt.activity.PreviewActivity;
import com.brilario.mt.activity.RetailProfileActivity;
import com.brilario.mt.activity.TaskActivity;
import com.brilario.mt.activity.checklist.CheckListActivity;
import com.brilario.mt.activity.incass.IncassOrderActivity;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.activity.returns.ReturnActivity;
import com.brilario.mt.adapter.DocListAdapter;
import com.brilario.mt.controller.ContactController;
import com.brilario.mt.controller.IncassReportController;
import com.brilario.mt.controller.IncassReportsListController;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.NotValidDocumentForSendException;
import com.brilario.mt.controller.ObjectNotFondException;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;

@ContentView(content = R.layout.pager_tab_strip)
public class RetailWorkflowActivity extends BaseFragmentActivity implements WorkflowFragment.WorkflowCallbacks, DocListFragment.DocListFragmentCallbacks, ContactsFragment.ContactsCallbacks {

  /**
   * Entry point for this screen: retailId must be non-null, or onCreate throws. asDocList opens
   * the documents tab and takes priority over asRetailDetails, which opens the info tab.
   * FLAG_ACTIVITY_NEW_TASK lets callers start it from a non-activity context.
   */
  public static void start(Context context, String retail_id, boolean asDocList, boolean asRetailDetails) {
    Intent i = new Intent(context, RetailWorkflowActivity.class);
    i.putExtra("retailId", retail_id);
    i.putExtra("asDocList", asDocList);
    i.putExtra("asRetailDetails", asRetailDetails);

    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(i);
  }

  /**
   * The four page fragments. Each onCreate either finds them by saved tag or creates them, so
   * these fields always match what the pager shows.
   */
  private DocListFragment dlF;
  private WorkflowFragment wF;
  private ContactsFragment contF;
  private RequisitesFragment reqF;

  @BindView(R.id.pagerTabStrip)
  PagerTabStrip tabStrip;
  @BindView(R.id.pager)
  ViewPager mViewPager;

  public PageAdapter mPagerAdapter;
  /**
   * If the saved state holds true under this key, newly created fragments get restoring=true in
   * their arguments. Otherwise they get false.
   */
  private final String swapKey = "fromSwap";

  private final String restoringKey = "restoring";

  private String retailId;

  /**
   * Adapters that the fragments hand over through the callback methods. contactsAdapter must be
   * set before contact results are handled in onActivityResult.
   */
  protected WorkflowFragment.TwistedAdapter wfAdapter;
  protected DocListAdapter docListAdapter;
  protected ContactsFragment.ContactsAdapter contactsAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    retailId = getIntent().getStringExtra("retailId");
    // Without a retail id no page can load its data, so the activity fails immediately.
    if (retailId == null) throw new RuntimeException();
    // One shared argument bundle is given to every fragment that is created here, not to fragments
    // that are found again.
    Bundle arg = new Bundle();
    arg.putString("retailId", retailId);
    if(savedInstanceState != null && savedInstanceState.getBoolean(swapKey)){
      arg.putBoolean(restoringKey, true);
    } else {
      arg.putBoolean(restoringKey, false);
    }

    // A fragment is reused only if its tag was saved and the fragment manager still holds it.
    // Otherwise a new one is created and retained, so it survives configuration changes. The tag
    // is the one FragmentPagerAdapter assigned when it added the fragment.
    if (savedInstanceState != null && savedInstanceState.getString("docListFragmentTag") != null && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("docListFragmentTag")) != null) {
      dlF = (DocListFragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("docListFragmentTag"));
    } else {
      dlF = (DocListFragment) Fragment.instantiate(this, DocListFragment.class.getName(), arg);
      dlF.setRetainInstance(true);
    }

    if (savedInstanceState != null && savedInstanceState.getString("workflowFragmentTag") != null && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("workflowFragmentTag")) != null) {
      wF = (WorkflowFragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("workflowFragmentTag"));
    } else {
      wF = (WorkflowFragment) Fragment.instantiate(this, WorkflowFragment.class.getName(), arg);
      wF.setRetainInstance(true);
    }

    if (savedInstanceState != null && savedInstanceState.getString("contactsFragmentTag") != null && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("contactsFragmentTag")) != null) {
      contF = (ContactsFragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("contactsFragmentTag"));
    } else {
      contF = (ContactsFragment) Fragment.instantiate(this, ContactsFragment.class.getName(), arg);
      contF.setRetainInstance(true);
    }

    if (savedInstanceState != null && savedInstanceState.getString("requisitesFragmentTag") != null && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("requisitesFragmentTag")) != null) {
      reqF = (RequisitesFragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("requisitesFragmentTag"));
    } else {
      reqF = (RequisitesFragment) Fragment.instantiate(this, RequisitesFragment.class.getName(), arg);
      reqF.setRetainInstance(true);
    }


    mPagerAdapter = new PageAdapter(getSupportFragmentManager());
    mViewPager.setAdapter(mPagerAdapter);
    // The default page is 1 (actions). For example, asDocList=true selects page 2, and only
    // asRetailDetails=true selects page 0.
    mViewPager.setCurrentItem(1);
    if (getIntent().getExtras().containsKey("asDocList") && getIntent().getExtras().getBoolean("asDocList")) {
      mViewPager.setCurrentItem(2);
    }else if (getIntent().getExtras().containsKey("asRetailDetails") && getIntent().getExtras().getBoolean("asRetailDetails")) {
      mViewPager.setCurrentItem(0);
    }

    // With four pages, a limit of 3 keeps every page alive from any position. The workflow and
    // document fragments therefore exist whenever refresh() reaches them.
    mViewPager.setOffscreenPageLimit(3);
    // This listener stays registered from onCreate to onDestroy, even while the activity is
    // stopped. deleteListener is registered only between onResume and onPause.
    MTController.getInst().addListener(dlChangesListener);
    tabStrip.setTabIndicatorColor(getResources().getColor(android.R.color.holo_blue_light));
  }

  /**
   * Together these decide when refresh() actually reloads: changed is set by database
   * notifications, and started follows onStart/onStop.
   */
  private boolean changed = false;
  private boolean started = false;

  @Override
  public void onStart() {
    super.onStart();
    started = true;
    // Runs any reload that was deferred because a change arrived while the activity was stopped.
    refresh();
  }

  @Override
  public void onStop() {
    super.onStop();
    started = false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    MTController.getInst().removeListener(dlChangesListener);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MTController.getInst().removeListener(deleteListener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    MTController.getInst().addListener(deleteListener);
  }

  /**
   * When a deleted document has the INCASSRPT datatype, it cleans up the related closing entities
   * and balance item, both keyed by the document id. Other datatypes are ignored.
   */
  MTListener deleteListener = new MTListener() {
    @Override
    public void onDocumentDeleted(Document document) {

      if (document.getDatatype() == MTDocument.DOCTYPE.INCASSRPT.ordinal()) {
        IncassReportController.getInstance().cleanClosingEntities(document.getDocumentId());
        IncassReportsListController.getInstance().deleteBalanceItem(document.getDocumentId());
      }
    }
  };

  /**
   * Reloads only when the activity is both started and changed. For example, a database change
   * after onStop sets changed=true but does nothing; the next onStart then reloads once and resets
   * the flag. The reload is posted to the UI thread because notifications may come from another
   * thread.
   */
  private void refresh() {
    if (started && changed) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.d("ASSISTEX", "Activity " + RetailWorkflowActivity.class.getSimpleName() + " call reload data");
          mPagerAdapter.refresh();
        }
      });
      changed = false;
    }
  }

  //=========== MTLISTENER
  private MTListener dlChangesListener = new MTListener() {

    @Override
    public void onDbChanged() {
      Log.d("ASSISTEX", "Activity " + RetailWorkflowActivity.class.getSimpleName() + " got refresh notify");
      // The flag is set before refresh(), so a change that arrives while the activity is stopped
      // is not lost.
      changed = true;
      // Also tells the workflow fragment to rebuild its document adapter the next time it checks
      // this flag.
      wF.isReloadDocAdapter = true;
      refresh();
    }
  };

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putString("retailId", retailId);
    // These tags let onCreate find the same retained fragments again after recreation.
    if (dlF != null) savedInstanceState.putString("docListFragmentTag", dlF.getTag());
    if (wF != null) savedInstanceState.putString("workflowFragmentTag", wF.getTag());
    if (contF != null) savedInstanceState.putString("contactsFragmentTag", contF.getTag());
    if (reqF != null) savedInstanceState.putString("requisitesFragmentTag", reqF.getTag());
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    retailId = savedInstanceState.getString("retailId");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
    // The contact branch runs only for a non-cancelled new-contact or select-contact request, and
    // only once a contacts adapter has been handed over.
    if(resultCode != Activity.RESULT_CANCELED && requestCode != Activity.RESULT_CANCELED &&
        (requestCode == ContactsFragment.RC_NEW_CONTACT ||
      requestCode == ContactsFragment.RC_SELECT_CONTACT) &&
    contactsAdapter != null){

      Uri newContactUri = (intent != null)? intent.getData():null;

      // With no returned URI there is nothing to assign, so the list is simply reloaded.
      if(newContactUri != null) {
        Log.d("ASSISTEX", newContactUri.toString());
        // The returned URI is converted to a contact lookup URI. Its last path segment is then
        // passed to assign as the contact key.
        newContactUri = ContactsContract.Contacts.lookupContact(getContentResolver(), newContactUri);
      } else {
        contactsAdapter.reload(this, retailId);
        return;
      }
      Log.d("ASSISTEX", newContactUri.toString());

      // The retail id is read again from the launching intent here. Progress and list updates are
      // posted to the UI thread because the listener callbacks may arrive on another thread.
      ContactController.getInst().assign(newContactUri.getLastPathSegment(), getIntent().getStringExtra("retailId"), new ProgressListener<Void>(){

        @Override
        public void onStart(Void result) {
          super.onStart(result);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              setProgressBarIndeterminateVisibility(true);
            }
          });
        }

        @Override
        public void onEnd(Void result) {
          super.onEnd(result);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              setProgressBarIndeterminateVisibility(false);
            contactsAdapter.reload(RetailWorkflowActivity.this, retailId);
              contactsAdapter.notifyDataSetChanged();
            }
          });
        }

        @Override
        public void onException(Void result, Throwable exc) {
          super.onException(result, exc);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              setProgressBarIndeterminateVisibility(false);
            }
          });
          ActivityExceptionHandler.handleException(exc);
        }
      });
      // Returns so that a contact result is never also treated as a document result.
      return;
    }
    // Request code 0 comes back with a document id. Result RC_DOC_STATE_CHANGED reopens that
    // document in its editor, and RC_NEW_FROM_GIVEN starts a new order built from it. If the
    // document is no longer found, nothing happens.
    if(requestCode == 0 && intent != null && intent.hasExtra("docId")){
      Long docId = intent.getLongExtra("docId", 0L);
      Document doc = MT.pm().find(Document.class, docId);
      if(doc == null) return;
      if(resultCode == DocInfoFragment.RC_DOC_STATE_CHANGED){
        docOperationUsed();
        startEditor(doc);
      } else if (resultCode == DocInfoFragment.RC_NEW_FROM_GIVEN) {
        docOperationUsed();
        OrderActivity.newFromGiven(RetailWorkflowActivity.this, doc, 0);
      }
    }
  }

  /**
   * Maps the stored ordinal to the enum. An ordinal outside the enum's range throws
   * ArrayIndexOutOfBoundsException. getType below works the same way for datatypes.
   */
  public MTDocument.STATUS getStatus(Document document) {
    return MTDocument.STATUS.values()[document.getStatus()];
  }

  public MTDocument.DOCTYPE getType(Document document) {
    return MTDocument.DOCTYPE.values()[document.getDatatype()];
  }

  /**
   * The new status is set on the passed object before the save starts, so the caller's instance
   * changes even if the save fails. NotValidDocumentForSendException shows the debt warning
   * instead of the default handling. The progress indicator is hidden on both end and exception.
   */
  public void changeDocState(Document doc, MTDocument.STATUS st) {
    doc.setStatus(st.ordinal());
    MTController.getInst().saveDocumentStatus(doc, new SimpleProgressListener<Void>(){
      @Override
      public void onStart(Void result) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setProgressBarIndeterminateVisibility(true);
          }
        });
      }
      @Override
      public void onException(Void result, Throwable exc) {
        if(exc instanceof NotValidDocumentForSendException){
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              showAlert(R.string.debt_warning_message);
            }
          });
        } else {
          super.onException(result, exc);
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setProgressBarIndeterminateVisibility(false);
          }
        });
      }
      @Override
      public void onEnd(Void result) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setProgressBarIndeterminateVisibility(false);
          }
        });
      }
    });
  }

  /**
   * Fixed mapping of four positions: 0 requisites, 1 workflow, 2 documents, 3 contacts. Titles and
   * items use the same indices, and getCount must stay at 4 to match them.
   */
  public class PageAdapter extends FragmentPagerAdapter {

    private PageAdapter(FragmentManager mFragmentManager) {
      super(mFragmentManager);
    }

    @Override
    public CharSequence getPageTitle(int val) {
      switch(val){
        case 0:
          return getText(R.string.info).toString().toUpperCase();
        case 1:
          return getText(R.string.actions).toString().toUpperCase();
        case 2:
          return getText(R.string.documents).toString().toUpperCase();
        case 3:
          return getText(R.string.contacts).toString().toUpperCase();
      }
      return super.getPageTitle(val);
    }

    @Override
    public Fragment getItem(int i) {
      switch (i){
        case 0:
          return reqF;
        case 1:
          return wF;
        case 2:
          return dlF;
        case 3:
          return contF;
      }
      return null;
    }

    /**
     * Only the workflow and document pages reload on data changes. The requisites and contacts
     * pages are not refreshed here.
     */
    public void refresh() {
      wF.refresh();
      dlF.refresh();
    }

    /**
     * Returns the fragment field for the pager's current index, not a lookup in the fragment
     * manager.
     */
    public Fragment getCurrentFragment(){
      return getItem(mViewPager.getCurrentItem());
    }

    @Override
    public float getPageWidth(int position) {
      // In landscape each page takes the full width (1f). Other orientations use the base
      // adapter's width.
      return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE? 1f : super.getPageWidth(position);
    }

    @Override
    public int getCount() {
      return 4;
    }
  }

  //=======CALLBACKS

  @Override
  public void setContactsAdapter(ContactsFragment.ContactsAdapter contactsAdapter) {
    this.contactsAdapter = contactsAdapter;
  }

  @Override
  public void setDLAdapter(DocListAdapter dlA) {
    docListAdapter = dlA;
  }

  /**
   * Called after a document operation so the workflow fragment rebuilds its document adapter. The
   * null check covers calls made before onCreate assigned wF.
   */
  @Override
  public void docOperationUsed() {
    if(wF != null) wF.isReloadDocAdapter = true;
  }

  /**
   * A document whose status is not NEW opens read-only: ORDER, STOCK and RETURN go to the
   * line-document preview, all other types to the generic preview. NEW documents open the editor
   * for their type.
   */
  @Override
  public void startEditor(Document document) {
    try {
      if (getStatus(document) != MTDocument.STATUS.NEW) {
        // During monkey testing, previews are skipped. If the check throws anything, monkey stays
        // false and the preview opens.
        boolean monkey = false;
        try{
          monkey = ActivityManager.isUserAMonkey();
        } catch (Throwable ignore){

        }
        if (!monkey) {
          if (!(getType(document).equals(MTDocument.DOCTYPE.ORDER) || getType(document).equals(MTDocument.DOCTYPE.STOCK) ||
              getType(document).equals(MTDocument.DOCTYPE.RETURN))) {
            PreviewActivity.show(this, document.getDocumentId());
          } else {
            LineDocsPreviewActivity.show(this, document.getDocumentId());
          }
        }
      } else {
        switch (getType(document)) {
          case ORDER:
            OrderActivity.editDocument(this, document, 0, false);
            break;
          case STOCK:
            OrderActivity.editDocument(this, document, 0, false);
            break;
          case RETURN:
            ReturnActivity.editDocument(RetailWorkflowActivity.this, document.getDocumentId(), 0);
            break;
          case PROFILE:
            RetailProfileActivity.edit(RetailWorkflowActivity.this, document.getDocumentId(), 0);
            break;
          case CHECKLIST:
            CheckListActivity.editDocument(RetailWorkflowActivity.this, document.getDocumentId(), 0);
            break;
          case TASK_REPORT:
            TaskActivity.viewTask(RetailWorkflowActivity.this, document.getTaskId(), document.getRetailId());
            break;
          case INCASSORD:
            // There is no break here, so INCASSORD falls into default, which only breaks. Types
            // without a case open nothing.
            IncassOrderActivity.loadDocument(RetailWorkflowActivity.this, document.getDocumentId(), 0);
          default:
            break;
        }
      }
    } catch (ObjectNotFondException e) {
      // A missing object is passed to the shared exception handler instead of being thrown to the
      // calling fragment.
      ActivityExceptionHandler.handleException(e);
    }
  }

  /**
   * Stored when the workflow fragment creates its adapter. This class keeps the adapter but does
   * not read it.
   */
  @Override
  public void setWfAdapter(WorkflowFragment.TwistedAdapter twistedAdapter) {
    wfAdapter = twistedAdapter;
  }
}
