/*
 * Runs a screen for editing one return document held by the ReturnController singleton. onCreate
 * asks the controller to load an existing document or start a new one, and only its completion
 * callback builds the fragments and the four-page ViewPager. The filter state is kept in fields:
 * group path, recommended flag, search text and selected order id. Each change goes through
 * refresh, which reselects the controller's current order and then reloads every list fragment on
 * the UI thread. Line quantities change through manageLine, from the long-press dialog or from a
 * LineActivity result. The document is saved on send, on skip, on destroy and before instance
 * state is saved, and fragment tags are stored so that a recreated activity reuses its restored
 * fragments.
 */
package com.brilario.mt.activity.returns;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.brilario.android.activity.BaseFragmentActivity;
import com.brilario.android.activity.ProgressListener;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.PreviewActivity;
import com.brilario.mt.activity.order.FilterFragment;
import com.brilario.mt.activity.order.LineActivity;
import com.brilario.mt.controller.DocumentSyncSaver;
import com.brilario.mt.controller.ObjectNotFondException;
import com.brilario.mt.controller.ReturnController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.ReturnItem;

import java.util.Date;

/**
 * Implements the callbacks of its fragments and of the pager, so every user action in a fragment
 * comes back here and usually ends in refresh.
 */
@ContentView(content = R.layout.pager_tab_strip, optionsMenu = R.menu.return_options)
public class ReturnActivity extends BaseFragmentActivity implements
  OrderListFragment.OnSelectOrderListener, ReturnListFragment.OnItemClickListener,
  ReturnListFragment.OnGroupItemClickListener, FilterFragment.OnFilterChangedListener, 
  LeftTabsFragment.OnChangeTabListener, ViewPager.OnPageChangeListener {
  public static final int RC_SEND_DOCUMENT = 1;
  /**
   * Request code passed to LineActivity and checked again in onActivityResult before the returned
   * line is applied.
   */
  private static final int ORDER_LINE_AS_ACTIVITY_FOR_RESULT = 1;
  /**
   * These fragment fields stay null until the controller's load or new-document callback runs,
   * which is why onSaveInstanceState checks each one for null.
   */
  OrderListFragment orderListFragment;
  ReturnListFragment returnListFragment;
  ReturnListFragment returnOnlyFragment;
  FilterFragment filterFragment;
  LeftTabsFragment leftTabsFragment;
  ReturnInfoFragment infoFragment;
  @BindView(R.id.pager)
  ViewPager viewPager;
  PageAdapter pageAdapter;
  /**
   * Page index seen before the latest selection; onPageSelected uses it to detect a move from page
   * 1 to page 2.
   */
  private int prevPage;
  /**
   * Filter fields passed to selectCurrentOrder by refresh; onChangeTab and onSelectOrder reset
   * some of them when the context changes.
   */
  String[] groupFilter = null;
  String search = null;
  boolean recommendedOrder = true;
  boolean isInstanceSaved = false;
  Long currentOrderId = null;
  /**
   * Monitor on which onSaveInstanceState waits until the save callback calls notify.
   */
  private final Object syncToken = new Object();
  static final int RETURN_DATE_DIALOG_ID = 0;
  
  /**
   * Assigned in onCreateOptionsMenu; before that it is null, so every use of the search view
   * checks it first.
   */
  Menu optionsMenu = null;
  
  /**
   * canSkip is true for any nonzero request code. For example, requestCode 0 gives false, and
   * onPrepareOptionsMenu then hides the Skip item.
   */
  public static void newDocument(Activity c, String partnerId, int requestCode) {
    Intent intent = new Intent(c, ReturnActivity.class);
    intent.putExtra("retailId", partnerId);
    intent.putExtra("canSkip", requestCode != 0);
    c.startActivityForResult(intent, requestCode);
  }

  
  /**
   * docId is stored as a long extra; onCreate reads it with get and casts it to Long, so an intent
   * from newDocument yields null and takes the new-document path.
   */
  public static void editDocument(Activity c, long docId, int requestCode) {
    Intent intent = new Intent(c, ReturnActivity.class);
    intent.putExtra("docId", docId);
    intent.putExtra("canSkip", requestCode != 0);
    c.startActivityForResult(intent, requestCode);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("MTAPP", "ReturnActivity onCreate");
    View customNav = getLayoutInflater().inflate(R.layout.doc_title_bar, null);
    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, 
      ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | 
      ActionBar.DISPLAY_SHOW_TITLE);
    ((TextView) customNav.findViewById(R.id.titleText)).setText(R.string.return_title);
    getActionBar().setCustomView(customNav);
    final Long docIdForStart;
    // A docId saved in state wins over the intent's, since a document started as new may have been
    // given an id before the activity was recreated.
    if (savedInstanceState != null) {
      if (savedInstanceState.get("docId") != null) {
        docIdForStart = (Long) savedInstanceState.get("docId");
      } else {
        docIdForStart = (Long) getIntent().getExtras().get("docId");
      }
    } else {
      docIdForStart = (Long) getIntent().getExtras().get("docId");
    }
    // Only newDocument puts retailId, so for an edited document partnerId is null and is passed to
    // the info fragment as null.
    final String partnerId = (String) getIntent().getExtras().get("retailId");
    // Runs after the controller finishes loading or creating the document; the fragments are wired
    // on the UI thread because the callback may arrive on another thread.
    SimpleProgressListener initListener = new SimpleProgressListener<Void>() {
      @Override
      public void onEnd(Void result) {
        super.onEnd(result);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setProgressBarIndeterminateVisibility(false);
            orderListFragment = (OrderListFragment) Fragment.instantiate(ReturnActivity.this, OrderListFragment.class.getName());
            orderListFragment.setOnSelectOrderListener(ReturnActivity.this);
            Bundle args = new Bundle();
            // If the fragment manager has already restored a fragment under the saved tag, that
            // instance is reused; otherwise a new one is created, so there are no duplicate
            // fragments after recreation.
            if (savedInstanceState != null && savedInstanceState.getString("infoFragmentTag") != null && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("infoFragmentTag")) != null) {
              infoFragment = (ReturnInfoFragment) getSupportFragmentManager()
              .findFragmentByTag(savedInstanceState.getString("infoFragmentTag"));
            } else {
              args.putString("retailId", partnerId);
              if (docIdForStart != null) {
                args.putLong("docId", docIdForStart);
              }
              Log.d("MTAPP", "Create new InfoFragment");
              infoFragment = (ReturnInfoFragment)
              Fragment.instantiate(ReturnActivity.this, ReturnInfoFragment.class.getName(), args);
              // Retained so the header fragment keeps its instance across configuration changes.
              infoFragment.setRetainInstance(true);
            }
            if (savedInstanceState != null && savedInstanceState.getString("filterFragmentTag") != null && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("filterFragmentTag")) != null) {
              filterFragment = (FilterFragment) getSupportFragmentManager()
              .findFragmentByTag(savedInstanceState.getString("filterFragmentTag"));
            } else {
              // The same args bundle is reused, so the filter fragment gets retailId and docId as
              // well as the mode.
              args.putSerializable("mode", FilterFragment.DataSource.RETURN_CONTROLLER);
              filterFragment = (FilterFragment) Fragment.instantiate(ReturnActivity.this, FilterFragment.class.getName(), args);
            }
            filterFragment.setOnFilterChangedListener(ReturnActivity.this);
            if (savedInstanceState != null && savedInstanceState.getString("leftTabsFragmentTag") != null && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("leftTabsFragmentTag")) != null) {
              leftTabsFragment = (LeftTabsFragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("leftTabsFragmentTag"));
            } else {
              leftTabsFragment = (LeftTabsFragment) Fragment.instantiate(ReturnActivity.this, LeftTabsFragment.class.getName());
            }
            // The order list fragment is created anew on every initialization and handed to the
            // tabs fragment along with the filter fragment.
            leftTabsFragment.setGroupsFragment(filterFragment);
            leftTabsFragment.setOrderListFragment(orderListFragment);
            leftTabsFragment.setOnChangeTabListener(ReturnActivity.this);
            if (savedInstanceState != null && savedInstanceState.getString("returnListFragmentTag") != null && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("returnListFragmentTag")) != null) {
              returnListFragment = (ReturnListFragment) getSupportFragmentManager()
                  .findFragmentByTag(savedInstanceState.getString("returnListFragmentTag"));
            } else {
              returnListFragment = (ReturnListFragment) Fragment.instantiate(ReturnActivity.this, ReturnListFragment.class.getName());
            }
            returnListFragment.setOnItemClickListener(ReturnActivity.this);
            returnListFragment.setOnGroupItemClickListener(ReturnActivity.this);
            if (savedInstanceState != null && savedInstanceState.getString("returnWaresFragmentTag") != null && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("returnWaresFragmentTag")) != null) {
              returnOnlyFragment = (ReturnListFragment) getSupportFragmentManager()
              .findFragmentByTag(savedInstanceState.getString("returnWaresFragmentTag"));
            } else {
              // A fresh bundle, so the returns-only list gets only the returnsOnly flag and none
              // of the document arguments.
              args = new Bundle();
              args.putBoolean("returnsOnly", true);
              returnOnlyFragment = (ReturnListFragment) Fragment.instantiate(ReturnActivity.this, ReturnListFragment.class.getName(), args);
            }
            returnOnlyFragment.setOnItemClickListener(ReturnActivity.this);
            returnOnlyFragment.setOnGroupItemClickListener(ReturnActivity.this);
            pageAdapter = new PageAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pageAdapter);
            // There are only four pages, so this limit keeps every page's fragment attached while
            // swiping.
            viewPager.setOffscreenPageLimit(4);
            // The pager starts on the wares page. The change listener is attached only afterwards,
            // so onPageSelected is called by hand to set prevPage and the search item visibility.
            viewPager.setCurrentItem(2);
            onPageSelected(viewPager.getCurrentItem());
            viewPager.setOnPageChangeListener(ReturnActivity.this);
            filterFragment.reload();
            infoFragment.reload();
            returnListFragment.refresh();
            returnOnlyFragment.refresh();
          }
        });
      }
    };
    // The docId decides between loading an existing document and creating one for the partner.
    if (docIdForStart != null) {
      ReturnController.getInst().loadDocument(docIdForStart, initListener);
    } else {
      ReturnController.getInst().newDocument(partnerId, initListener);
    }
  }
  
  public String[] getGroupFilter() {
    return groupFilter;
  }
  
  public boolean isRecomendedOnly() {
    return recommendedOrder;
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // The background listener is registered only while the activity is resumed and removed again
    // in onPause, so progress updates never reach a paused activity.
    ReturnController.getInst().setBackgroundListener(backgroundListener);
    DocumentSyncSaver.getInst().setShowToast(true);
  }

  @Override
  protected void onPause() {
    super.onPause();
    ReturnController.getInst().setBackgroundListener(null);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Saves without sending when the document has unsaved changes, so leaving the screen keeps any
    // edits.
    if (ReturnController.getInst().isChanged()
        && !ReturnController.getInst().isSaved()) {
      ReturnController.getInst().save(false, null);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    isInstanceSaved = true;
    Log.v("MTAPP", "onSaveInstanceState");
    // Saves without sending and without a toast, and the UI thread waits until the save ends so
    // the saved docId below is current.
    if (ReturnController.getInst().isChanged()
        && !ReturnController.getInst().isSaved()) {
      DocumentSyncSaver.getInst().setShowToast(false);
      // block until the pending save has finished or failed
      synchronized (syncToken) {
        // Save starts while this thread holds syncToken. A callback on another thread cannot
        // notify until wait releases the monitor, so its notify is not lost. Both success and
        // failure notify, so the wait ends in either case.
        ReturnController.getInst().save(false, new ProgressListener<Void>() {
          @Override
          public void onEnd(Void result) {
            super.onEnd(result);
            synchronized (syncToken) {
              syncToken.notify();
            }
          }

          @Override
          public void onException(Void result, Throwable e) {
            super.onException(result, e);
            synchronized (syncToken) {
              syncToken.notify();
            }
          }
        });
        try {
          syncToken.wait();
        } catch (InterruptedException e) {
        }
      }
    }
    // docId is written only when the document already has one; otherwise onCreate falls back to
    // the intent.
    if (ReturnController.getInst().getDocument() != null && ReturnController
        .getInst().getDocument().getDocumentId() != null) {
      outState.putLong("docId", ReturnController.getInst()
          .getDocument().getDocumentId());
    }
    // Each fragment's tag is stored so onCreate can find the restored instance with
    // findFragmentByTag.
    if (infoFragment != null) {
      outState.putString("infoFragmentTag", infoFragment.getTag());
    }
    if (filterFragment != null) {
      outState.putString("filterFragmentTag", filterFragment.getTag());
    }
    if (returnListFragment != null) {
      outState.putString("returnListFragmentTag", returnListFragment.getTag());
    }
    if (returnOnlyFragment != null) {
      outState.putString("returnWaresFragmentTag", returnOnlyFragment.getTag());
    }
    if (leftTabsFragment != null) {
      outState.putString("leftTabsFragmentTag", leftTabsFragment.getTag());
    }
  }
  
  /**
   * Reports true once onSaveInstanceState has run on this instance.
   */
  @Override
  public boolean isStateSaved() {
    return isInstanceSaved;
  }
  
  @Override
  public void onChangeTab(String tag) {
    Log.d("MTAPP", "Enter to onChangeTab");
    // The groups tab clears the selected order and resets the filter fragment. Any other tab
    // clears the group filter and the search, and sets the recommended flag back to true.
    if ("groups".equals(tag)) {
      currentOrderId = null;
      filterFragment.setDefault();
    } else {
      groupFilter = null;
      recommendedOrder = true;
      search = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && optionsMenu != null) {
        ((SearchView)optionsMenu.findItem(R.id.menu_search).getActionView()).setQuery("", false);
      }
    }
    refresh(false);
  }

  @Override
  public void onChange(String[] group, boolean isRecDoc) {
    Log.d("MTAPP", "Enter to onChange");
    groupFilter = group;
    recommendedOrder = isRecDoc;
    // Filter changes reported before the controller is initialized only update the fields; the
    // init callback already reloads everything.
    if (ReturnController.getInst().isInitialized()) {
      refresh(true);
    }
  }
  
  /**
   * Passes the current search, group path, recommended flag and order id to the controller, then
   * reloads all lists and the filter on the UI thread. With toPageOne set it jumps to pager index
   * 2, the wares page.
   */
  private void refresh(final boolean toPageOne) {
    ReturnController.getInst().selectCurrentOrder(search, groupFilter, recommendedOrder, false, new SimpleProgressListener<Void>() {
      @Override
      public void onStart(Void result) {
        showProgressIndeterminate(true);
      }
      
      @Override
      public void onEnd(Void result) {
        super.onEnd(result);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              showProgressIndeterminate(false);
              orderListFragment.refresh();
              returnListFragment.refresh();
              returnOnlyFragment.refresh();
              filterFragment.reload();
              if (toPageOne) {
                viewPager.setCurrentItem(2);
              }
            }
          });
      }
    }, currentOrderId);
  }

  @Override
  public void onItemClick(ReturnItem returnItem) {
    LineActivity.startForReturnResult(this, returnItem, ORDER_LINE_AS_ACTIVITY_FOR_RESULT);
  }
  
  @Override
  public void onLongItemClick(final ReturnItem item) {
    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle(R.string.change_quantity);
    alert.setItems(R.array.quantity_change, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String quantityString = getResources().getStringArray(R.array.quantity_change)[which];
        // A leading '+' or '=' is stripped before parsing, while a leading '-' is left for
        // parseInt. For example, an entry "+5" gives 5 and "-3" gives -3.
        int plus = quantityString.charAt(0) == '+' || quantityString.charAt(0) == '=' ? Integer.parseInt(quantityString.substring(1)) : Integer.parseInt(quantityString);
        try {
          // A step of 0 sets the quantity to 0; otherwise the step is added and the result is
          // clamped at 0. For example, quantity 2 with step -5 gives -3, which becomes 0, and
          // quantity 2 with step 3 gives 5.
          ReturnController.getInst().manageLine(item, plus != 0 ? (item.getQuantity() + plus) >= 0 ? item.getQuantity() + plus : 0 : 0);
        } catch (ObjectNotFondException e) {
          ActivityExceptionHandler.handleException(e);
        }
        refresh(false);
      }
    });
    alert.setCancelable(true);
    alert.show();
  }

  /**
   * Clicking a group row in either return list acts like picking that order in the order list.
   */
  @Override
  public void onGroupItemClick(Long orderId) {
    onSelectOrder(orderId);
  }

  @Override
  public void onSelectOrder(Long orderId) {
    Log.d("MTAPP", "Enter to onSelectOrder");
    // Selecting an order clears any active search, both the field and the visible query text,
    // before the order is applied.
    search = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
        optionsMenu != null) {
      ((SearchView)optionsMenu.findItem(R.id.menu_search).getActionView()).setQuery("", false);
    }
    currentOrderId = orderId;
    refresh(true);
  }
  
  @OnOptionsItemSelected(R.id.return_date)
  public void onSetDeliveryDate(MenuItem item) {
    showDialog(RETURN_DATE_DIALOG_ID);
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case RETURN_DATE_DIALOG_ID:
      // The dialog is prefilled from the controller, and its callback writes the chosen number and
      // date straight back. Dialogs managed through showDialog are created once and then reused.
      dialog = new ByDocumentDialog(this, new ByDocumentDialog.Callback() {
        @Override
        public void onClick(String number, Date date) {
          ReturnController.getInst().setByDocumentNumber(number);
          ReturnController.getInst().setByDocumentDate(date);
        }
      }, ReturnController.getInst().getByDocumentNumber(), ReturnController.getInst().getByDocumentDate());
      break;
    default:
      dialog = null;
      break;
    }
    return dialog;
  }
  
  @OnOptionsItemSelected(R.id.doOrder)
  public void sendDocument(MenuItem item) {
    // An empty document cannot be sent. Otherwise it is saved with the send flag and the caller
    // gets RESULT_FIRST_USER.
    if (ReturnController.getInst().isEmpty()) {
      showAlert(R.string.unable_save_empty_order);
    } else {
      ReturnController.getInst().save(true, null);
      setResult(RESULT_FIRST_USER);
      finish();
    }
  }

  @OnOptionsItemSelected(R.id.skip)
  public void skip(MenuItem item) {
    // Skip saves without sending and only for a non-empty document. Either way it returns the same
    // result code as sending.
    if (!ReturnController.getInst().isEmpty()) {
      ReturnController.getInst().save(false, null);
    }
    setResult(RESULT_FIRST_USER);
    finish();
  }
  
  @OnOptionsItemSelected(R.id.preview)
  public void previewDoc(MenuItem mi) {
    PreviewActivity.showCurrent(this, MTDocument.DOCTYPE.RETURN);
  }
  
  @OnOptionsItemSelected(R.id.sort)
  public void sort(MenuItem mi) {
    String[] items = getResources().getStringArray(R.array.wareSortOrder);
    // Item 1 is checked only when the stored value is exactly "1"; any other or missing value
    // checks item 0. The chosen index is stored back as a string.
    int checkedItem = "1".equals(MT.config().getValue("wareSortOrder")) ? 1 : 0;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.choose_sort_order));
    builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          MT.config().setValue("wareSortOrder", Integer.toString(item));
          refresh(false);
          dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  @OnOptionsItemSelected(R.id.note)
  public void onNoteMenuItem(MenuItem item) {
    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle(getString(R.string.enter_note));
    final EditText input = (EditText) LayoutInflater.from(this).inflate(R.layout.multiline_text, null);
    input.setText(ReturnController.getInst().getNote());
    alert.setView(input);
    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        ReturnController.getInst().setNote(input.getText().toString());
      }
    });
    alert.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    alert.show();
  }
  
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // LineActivity returns the edited line under "mtLine"; its quantity is applied as the new
    // absolute value, and then both return lists are refreshed.
    if (requestCode == ORDER_LINE_AS_ACTIVITY_FOR_RESULT && resultCode == RESULT_FIRST_USER) {
      final ReturnItem item = (ReturnItem) data.getSerializableExtra("mtLine");
      try {
        ReturnController.getInst().manageLine(item, item.getQuantity());
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            returnListFragment.refresh();
            returnOnlyFragment.refresh();
          }
        });
      } catch (ObjectNotFondException e) {
        ActivityExceptionHandler.handleException(getString(R.string.exception), e);
      }
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // The search view exists only from Honeycomb on. Submitting sets the search and returns to the
    // wares page.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
          search = query;
          searchView.clearFocus();
          refresh(true);
          return true;
        }
        
        @Override
        public boolean onQueryTextChange(String newText) {
          // An empty query triggers a refresh only when a search was active, so typing into an
          // already cleared field does not reload.
          if ("".equals(newText) && search != null) {
            search = null;
            refresh(true);
          }
          return true;
        }
      });
      // From Ice Cream Sandwich on, collapsing the search item also clears the search and
      // refreshes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        menu.findItem(R.id.menu_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
          @Override
          public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
          }
          
          @Override
          public boolean onMenuItemActionCollapse(MenuItem item) {
            search = null;
            refresh(true);
            return true;
          }
        });
      }
    }
    optionsMenu = menu;
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Pages 0 to 2 are the editing pages. On page 3, the to-return list, only Preview is shown
    // among these five items, and the other four are hidden.
    boolean justOne = viewPager.getCurrentItem() != 3;
    menu.findItem(R.id.preview).setVisible(!justOne);
    menu.findItem(R.id.return_date).setVisible(justOne);
    menu.findItem(R.id.note).setVisible(justOne);
    menu.findItem(R.id.menu_search).setVisible(justOne);
    // Skip also needs the canSkip extra, which is set from a nonzero request code.
    menu.findItem(R.id.skip).setVisible(justOne && getIntent().getExtras().getBoolean("canSkip", false));
    return true;
  }
  
  @Override
  public void onPageScrollStateChanged(int state) {
  }
  
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int pageIndex) {
    // In portrait, moving from the groups page (1) to the wares page (2) applies the filter
    // fragment's group path when it differs from the current one. Paths of equal length are
    // compared element by element, treating nulls as equal only to nulls. A null current path or a
    // different length applies the new path at once.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT 
          && pageIndex == 2 && prevPage == 1
        && filterFragment.getGroupFilter() != null) 
    {
      String[] groupFilter = filterFragment.getGroupFilter().path();
      if (this.groupFilter != null && this.groupFilter.length == groupFilter.length) {
        if (groupFilter.length == this.groupFilter.length) {
          int i = 0;
          for (String filter : groupFilter) {
            if ((filter == null && this.groupFilter[i] != null) ||
                (filter != null && !filter.equals(this.groupFilter[i]))) {
              this.groupFilter = groupFilter;
              refresh(true);
              break;
            }
            i++;
          }
        }
      } else {
        this.groupFilter = groupFilter;
        refresh(true);
      }
    } 
    // Updated after the comparison above, so the next call sees this page as the previous one.
    prevPage = viewPager.getCurrentItem();
    if (optionsMenu != null) {
      // The search item is visible only on the page that shows wares in the current orientation:
      // index 1 in landscape and index 2 in portrait.
      optionsMenu.findItem(R.id.menu_search)
        .setVisible(viewPager.getCurrentItem() == (getResources().getConfiguration().orientation ==
          Configuration.ORIENTATION_LANDSCAPE ? 1 : 2));
    }
  }
  
  /**
   * Shows and hides the title-bar progress for background controller work on the UI thread, and
   * sends failures to the shared exception handler.
   */
  private ProgressListener<Void> backgroundListener = new ProgressListener<Void>() {
    @Override
    public void onStart(Void none) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setProgressBarIndeterminateVisibility(true);
        }
      });
    }
    
    @Override
    public void onEnd(Void none) {
      runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          setProgressBarIndeterminateVisibility(false);
        }
      });
    }
    
    @Override
    public void onException(Void result, Throwable t) {
      ActivityExceptionHandler.handleException(t);
    }
  };
  
  /**
   * Maps four fixed positions to the fragments built in onCreate: header, tabs, wares and returns
   * only. FragmentPagerAdapter calls getItem only when no fragment for that position is attached
   * yet.
   */
  private class PageAdapter extends FragmentPagerAdapter {
    private PageAdapter(FragmentManager fm) {
      super(fm);
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
      switch (position) {
        case 0:
          return getString(R.string.doc_header);
        case 1:
          return getString(R.string.groups_and_prev_orders);
        case 2:
          return getString(R.string.wares);
        case 3:
          return getString(R.string.to_return);
      }
      // Positions outside 0 to 3 get an empty title.
      return "";
    }
 
    @Override
    public Fragment getItem(int position) {
      // Any position other than 0, 1 or 2 returns the returns-only fragment.
      return position == 0 ? infoFragment : position == 1 ? 
        leftTabsFragment : position == 2 ? returnListFragment 
        : returnOnlyFragment;
    }
    
    @Override
    public int getCount() {
      return 4;
    }
  }
}
