/*
 * Lets the user create, edit or copy an order or stock document in a five-tab pager: header info,
 * group filter, wares, ordered wares and, in order mode only, a preview. The "mode" intent extra
 * picks which controller singleton holds the document, and every method reaches it again through
 * controller(). onCreate starts the load or creation, and the fragments and pager are built only
 * once the controller reports the document ready. Filter, search and sort changes all end in
 * reloadOrderFragments. The activity finishes with a result code, saving the document first.
 */
package com.brilario.mt.activity.order;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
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
import com.brilario.mt.activity.PreviewFragment;
import com.brilario.mt.controller.DocumentSyncSaver;
import com.brilario.mt.controller.InvalidObjectRefException;
import com.brilario.mt.controller.ListDocumentController;
import com.brilario.mt.controller.ObjectNotFondException;
import com.brilario.mt.controller.OrderController;
import com.brilario.mt.controller.StockController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.entity.Document;

import java.util.Date;
import java.util.GregorianCalendar;

@ContentView(content = R.layout.pager_tab_strip, optionsMenu = R.menu.orderv2_options)
public class OrderActivity extends BaseFragmentActivity implements OrderFragment.OnOrderItemClick,
  FilterFragment.OnFilterChangedListener, ViewPager.OnPageChangeListener {

  /**
   * Request and result codes work out to: delivery-date dialog 0, line activity 1, preferences 3,
   * send 1, skip 2. RC_SEND_ORDER has the same value as ORDER_LINE_AS_ACTIVITY_FOR_RESULT.
   */
  static final int DELIVERY_DATE_DIALOG_ID = 0;
  private static final int ORDER_LINE_AS_ACTIVITY_FOR_RESULT = 1;
  private static final int GROUPS_AS_ACTIVITY_FOR_RESULT = 0;
  private static final int PREVIEW_FOR_SEND_RESULT = GROUPS_AS_ACTIVITY_FOR_RESULT + 3;
  public static final int RC_PREFERENCES = PREVIEW_FOR_SEND_RESULT;
  public static final int RC_SEND_ORDER = ORDER_LINE_AS_ACTIVITY_FOR_RESULT;
  public static final int RC_SKIP = PREVIEW_FOR_SEND_RESULT - 1;
  /**
   * Pager page shown before the latest selection; onPageSelected uses it to detect a move from the
   * filter page (1) to the wares page (2).
   */
  private int prevPage;
  
  /**
   * Request code 0 turns off the skip action: canSkip is true for any other code and is read in
   * onPrepareOptionsMenu.
   */
  public static void newDocument(Activity parent, String retailId, int requestCode, MODE mode, boolean waitingForSave) {
    Intent i = new Intent(parent, OrderActivity.class);
    i.putExtra("retailId", retailId);
    i.putExtra("mode", mode);
    i.putExtra("waitingForSave", waitingForSave);
    i.putExtra("canSkip", requestCode != 0);
    parent.startActivityForResult(i, requestCode);
  }
  
  public static void editDocument(Activity parent, Document doc, int requestCode, boolean waitingForSave) {
    Intent i = new Intent(parent, OrderActivity.class);
    i.putExtra("docId", doc.getDocumentId());
    // The mode is derived from the document's datatype, so any datatype other than the ORDER
    // ordinal opens in stock mode.
    i.putExtra("mode", doc.getDatatype() == MTDocument.DOCTYPE.ORDER.ordinal() ? MODE.ORDER : MODE.STOCK);
    i.putExtra("waitingForSave", waitingForSave);
    i.putExtra("canSkip", requestCode != 0);
    parent.startActivityForResult(i, requestCode);
  }
  
  public static void editDocument(Activity parent, long docId, MODE mode, int requestCode, boolean waitingForSave) {
    Intent i = new Intent(parent, OrderActivity.class);
    i.putExtra("docId", docId);
    i.putExtra("mode", mode);
    i.putExtra("waitingForSave", waitingForSave);
    i.putExtra("canSkip", requestCode != 0);
    parent.startActivityForResult(i, requestCode);
  }
  
  /**
   * Puts no waitingForSave or canSkip extra, so both read as false. onCreate then builds the new
   * document from docId through controller().newFromGiven.
   */
  public static void newFromGiven(Activity parent, Document doc, int requestCode) {
    Intent i = new Intent(parent, OrderActivity.class);
    i.putExtra("docId", doc.getDocumentId());
    i.putExtra("mode", doc.getDatatype() == MTDocument.DOCTYPE.ORDER.ordinal() ? MODE.ORDER : MODE.STOCK);
    i.putExtra("newFromGiven", true);
    parent.startActivityForResult(i, requestCode);
  }

  @BindView(R.id.pager)
  ViewPager mViewPager;
  /**
   * Filter state shared by the pager pages: group path, recommended-order flag and search text.
   * The wares page reads all three, while the ordered-wares page reads only search.
   */
  private boolean recommendedOrder = true;
  private String search = null;
  private String[] groupFilter = null;
  private OrderInfoFragment infoFragment = null;
  private FilterFragment filterFragment = null;
  private OrderFragment orderFragment = null;
  private OrderFragment orderedWaresFragment = null;
  private PreviewFragment previewFragment = null;
  private PageAdapter pageAdapter = null;
  /**
   * Monitor used by onSaveInstanceState to wait for an asynchronous save to finish.
   */
  private final Object syncToken = new Object();

  public enum MODE {
    ORDER, STOCK;
  }

  /**
   * Reads the mode extra on every call, so OrderController or StockController must already hold
   * the current document when this is called.
   */
  protected ListDocumentController controller() {
    return (MODE) getIntent().getExtras().get("mode") == MODE.ORDER ? OrderController.getInst() : StockController
      .getInst();
  }

  private class PageAdapter extends FragmentPagerAdapter {

    private PageAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Maps positions 0 to 4 to info, filter, wares, ordered wares and preview. Any position
      // above 3 returns previewFragment.
      return position == 0 ? infoFragment : (position == 1 ? filterFragment
        : (position == 2 ? orderFragment : (position == 3 ? orderedWaresFragment : previewFragment)));
    }

    @Override
    public CharSequence getPageTitle(int position) {
      switch (position) {
      case 0:
        return getString(R.string.doc_header);
      case 1:
        return getString(R.string.filter);
      case 2:
        return getString(R.string.wares);
      case 3:
        return getString(R.string.ordered);
      case 4:
        return getString(R.string.preview);
      default:
        return "";
      }
    }

    @Override
    public int getCount() {
      // Stock mode never creates previewFragment, so it has four pages, and order mode has five.
      return previewFragment == null ? 4 : 5;
    }

    @Override
    public float getPageWidth(int position) {
      return 1.0f;
    }
  }

  Menu optionsMenu = null;

  @SuppressWarnings("unchecked")
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // After recreation the saved docId wins over the intent's. This lets a new document saved in
    // onSaveInstanceState be reloaded instead of created again.
    final Long docId = savedInstanceState != null && savedInstanceState.get("docId") != null ? (Long) savedInstanceState
      .get("docId") : (Long) getIntent().getExtras().get("docId");
    final String retailId = (String) getIntent().getExtras().get("retailId");
    final MODE mode = (MODE) getIntent().getExtras().get("mode");
    View v = getLayoutInflater().inflate(R.layout.doc_title_bar, null);
    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_HOME
      | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
    ((TextView) v.findViewById(R.id.titleText)).setText(mode.equals(MODE.ORDER) ? R.string.order_title
      : R.string.stock_title);
    getActionBar().setCustomView(v);
    // Runs when the controller has finished loading or creating the document. Only then are the
    // fragments attached, so none of them can see an unready controller.
    SimpleProgressListener<Void> listener = new SimpleProgressListener<Void>() {
      @Override
      public void onEnd(Void p) {
        super.onEnd(p);
        Log.d("ASSISTEX", "OrderActivity doc loaded");
        runOnUiThread(new Runnable() {

          @SuppressWarnings("unchecked")
          @Override
          public void run() {
            setProgressBarIndeterminateVisibility(false);
            Bundle args = new Bundle();

            // info fragment
            if (savedInstanceState != null && savedInstanceState.getString("infoFragmentTag") != null
              && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("infoFragmentTag")) != null) {
              infoFragment = (OrderInfoFragment) getSupportFragmentManager().findFragmentByTag(
                savedInstanceState.getString("infoFragmentTag"));
            } else {
              // A copied document has no retailId extra, so the retail id is read from the
              // document the controller just built.
              if (getIntent().getExtras().get("newFromGiven") != null
                && Boolean.TRUE.equals(getIntent().getExtras().get("newFromGiven"))) {
                args.putString("retailId", controller().getDocument().getRetail().getRetailId());
              } else {
                args.putString("retailId", retailId);
              }
              if (docId != null) {
                args.putLong("docId", docId);
              }
              Log.d("ASSISTEX", "Create new InfoFragment");
              infoFragment = (OrderInfoFragment) Fragment.instantiate(OrderActivity.this,
                OrderInfoFragment.class.getName(), args);
              infoFragment.setRetainInstance(true);
            }
            // filter fragment
            if (savedInstanceState != null && savedInstanceState.getString("filterFragmentTag") != null
              && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("filterFragmentTag")) != null) {
              filterFragment = (FilterFragment) getSupportFragmentManager().findFragmentByTag(
                savedInstanceState.getString("filterFragmentTag"));
            } else {
              // Reuses the info fragment's args bundle, so the filter fragment also gets its
              // retailId and docId entries. Here "mode" holds a FilterFragment.DataSource, not a
              // MODE.
              args.putSerializable("mode", mode == MODE.ORDER ? FilterFragment.DataSource.ORDER_CONTROLLER
                : FilterFragment.DataSource.STOCK_CONTROLLER);
              Log.d("ASSISTEX", "Create new FilterFragment");
              filterFragment = (FilterFragment) Fragment.instantiate(OrderActivity.this,
                FilterFragment.class.getName(), args);
              filterFragment.setRetainInstance(true);
            }
            filterFragment.setOnFilterChangedListener(OrderActivity.this);
            // order fragment
            if (savedInstanceState != null && savedInstanceState.getString("orderFragmentTag") != null
              && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("orderFragmentTag")) != null) {
              Log.d("ASSISTEX", "Find fragment by tag OrderFragment");
              orderFragment = (OrderFragment) getSupportFragmentManager().findFragmentByTag(
                savedInstanceState.getString("orderFragmentTag"));
            } else {
              Log.d("ASSISTEX", "Create new OrderFragment");
              // A fresh bundle keeps the filter's DataSource "mode" out of the wares fragment's
              // args.
              args = new Bundle();
              args.putSerializable("mode", (MODE) getIntent().getExtras().get("mode"));
              orderFragment = (OrderFragment) Fragment.instantiate(OrderActivity.this, OrderFragment.class.getName(),
                args);
              orderFragment.setRetainInstance(true);
            }
            orderFragment.setOnOrderItemClick(OrderActivity.this);
            // ordered wares fragment
            if (savedInstanceState != null && savedInstanceState.getString("orderedWaresFragmentTag") != null
              && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("orderedWaresFragmentTag")) != null) {
              orderedWaresFragment = (OrderFragment) getSupportFragmentManager().findFragmentByTag(
                savedInstanceState.getString("orderedWaresFragmentTag"));
            } else {
              Log.d("ASSISTEX", "Create new OrderedWaresFragment");
              Bundle waresArgs = new Bundle();
              // Copies "mode" from whatever args holds at this point. That is the MODE value when
              // the order fragment was just created above.
              waresArgs.putSerializable("mode", args.getSerializable("mode"));
              waresArgs.putBoolean("orderedOnly", true);
              orderedWaresFragment = (OrderFragment) Fragment.instantiate(OrderActivity.this,
                OrderFragment.class.getName(), waresArgs);
              orderedWaresFragment.setRetainInstance(true);
            }

            if (mode == MODE.ORDER) {
              if (savedInstanceState != null && savedInstanceState.getString("previewFragmentTag") != null
                && getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("previewFragmentTag")) != null) {
                previewFragment = (PreviewFragment) getSupportFragmentManager().findFragmentByTag(
                  savedInstanceState.getString("previewFragmentTag"));
              } else {
                Log.d("ASSISTEX", "Create new PreviewFragment");
                Bundle previewArgs = new Bundle();
                previewArgs.putSerializable("mode", args.getSerializable("mode"));
                previewFragment = (PreviewFragment) Fragment.instantiate(OrderActivity.this,
                  PreviewFragment.class.getName(), previewArgs);
                previewFragment.setRetainInstance(true);
              }
            }
            orderedWaresFragment.setOnOrderItemClick(OrderActivity.this);

            pageAdapter = new PageAdapter(getSupportFragmentManager());
            // Keeps every page alive (5 in order mode, 4 in stock mode), so the fragments are not
            // torn down while swiping.
            mViewPager.setOffscreenPageLimit(mode == MODE.ORDER ? 5 : 4);
            mViewPager.setAdapter(pageAdapter);
            // Landscape opens on the filter page (1), portrait on the wares page (2).
            mViewPager.setCurrentItem(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1
              : 2);
            mViewPager.setOnPageChangeListener(OrderActivity.this);
            // The filter state is reset to its defaults before the first reload of the list
            // fragments.
            recommendedOrder = true;
            groupFilter = null;
            filterFragment.reload();
            infoFragment.reload();
            reloadOrderFragments();
            if (previewFragment != null) {
              previewFragment.show();
            }
            if (controller().hasDebtAndEmptyNote()) {
              showAlert(R.string.debt_warning_message);
            }
          }
        });
      }

      @Override
      public void onException(Void p, final Throwable e) {
        // A document with a broken reference can't be edited, so the activity finishes once the
        // alert is confirmed. Other errors go to the default handling.
        if (e instanceof InvalidObjectRefException) {
          showAlert(getString(R.string.document_have_broken_ref_exception), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  finish();
                }
              });
            }
          });
          showDelayDlg(false);
          showProgressIndeterminate(false);
        } else {
          super.onException(p, e);
        }
      }

    };
    // newFromGiven is honored only on the first creation. After recreation the same docId is
    // loaded normally.
    if (docId != null) {
      if (getIntent().getExtras().get("newFromGiven") != null
        && Boolean.TRUE.equals(getIntent().getExtras().get("newFromGiven")) && savedInstanceState == null) {
        controller().newFromGiven(docId, listener);
      } else {
        controller().loadDocument(docId, listener);
      }
    } else {
      controller().newDocument(retailId, listener);
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
    // The background listener is attached only while the activity is in the foreground and
    // detached in onPause.
    controller().setBackgroundListener(backgroundListener);
    DocumentSyncSaver.getInst().setShowToast(true);
  }

  @Override
  protected void onPause() {
    super.onPause();
    controller().setBackgroundListener(null);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unsaved changes are saved with the false flag, the one skipDocument uses, while sendDocument
    // passes true.
    if (controller().isChanged() && !controller().isSaved()) {
      controller().save(false, null);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Log.v("ASSISTEX", "onSaveInstanceState (OrderActivity)");
    // Only a changed, unsaved document that has no id yet is saved here. It needs an id before
    // docId can be written to outState below.
    if (controller().isChanged() && !controller().isSaved()
      && controller().getDocument() != null && controller().getDocument().getDocumentId() == null) {
      DocumentSyncSaver.getInst().setShowToast(false);
      // block until the save has finished or failed
      synchronized (syncToken) {
        controller().save(false, new ProgressListener<Void>() {
          @Override
          public void onEnd(Void p) {
            super.onEnd(p);
            synchronized (syncToken) {
              syncToken.notify();
            }
          }

          @Override
          public void onException(Void p, Throwable e) {
            super.onException(p, e);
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
    if (controller().getDocument() != null && controller().getDocument().getDocumentId() != null) {
      outState.putLong("docId", controller().getDocument().getDocumentId());
    }
    // Fragment tags let onCreate find the retained fragments again instead of creating duplicates.
    if (infoFragment != null) {
      outState.putString("infoFragmentTag", infoFragment.getTag());
    }
    if (filterFragment != null) {
      outState.putString("filterFragmentTag", filterFragment.getTag());
    }
    if (orderFragment != null) {
      outState.putString("orderFragmentTag", orderFragment.getTag());
    }
    if (orderedWaresFragment != null) {
      outState.putString("orderedWaresFragmentTag", orderedWaresFragment.getTag());
    }
    if (previewFragment != null) {
      outState.putString("previewFragmentTag", previewFragment.getTag());
    }
  }

  /**
   * Shows the indeterminate progress spinner while the controller works in the background. The
   * callbacks may arrive off the UI thread, so they post to it.
   */
  private ProgressListener<Void> backgroundListener = new ProgressListener<Void>() {
    @Override
    public void onStart(Void p) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setProgressBarIndeterminateVisibility(true);
        }
      });
    }

    @Override
    public void onEnd(Void p) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setProgressBarIndeterminateVisibility(false);
        }
      });
    }

    @Override
    public void onException(Void p, Throwable e) {
      ActivityExceptionHandler.handleException(e);
    }
  };

  @OnOptionsItemSelected(R.id.order_pref)
  public void preferences(MenuItem i) {
    OrderPreferencesActivity.start(this, RC_PREFERENCES);
  }

  @OnOptionsItemSelected(R.id.ware_sort)
  public void sort(MenuItem i) {
    String[] items = getResources().getStringArray(R.array.wareSortOrder);
    // Any stored value other than "1" selects the first sort option (0). The chosen index is
    // stored back as a string, and the lists reload.
    int wareSortOrder = "1".equals(MT.config().getValue("wareSortOrder")) ? 1 : 0;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.choose_sort_order));
    builder.setSingleChoiceItems(items, wareSortOrder, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int item) {
        MT.config().setValue("wareSortOrder", Integer.toString(item));
        reloadOrderFragments();
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  @OnOptionsItemSelected(R.id.save_send)
  public void sendDocument(MenuItem i) {
    // An order is refused when both its lines and its stock are empty, or when it has debt with no
    // note. Stock documents skip both checks.
    if (controller() instanceof OrderController && controller().isEmpty()
      && ((OrderController) controller()).isStockEmpty()) {
      showAlert(R.string.unable_save_empty_order);
    } else if (controller() instanceof OrderController && controller().hasDebtAndEmptyNote()) {
      showAlert(getString(R.string.enter_debt_note));
    } else {
      // With waitingForSave the activity finishes only after the save completes. Otherwise it
      // returns RC_SEND_ORDER at once while the save runs on.
      if (getIntent().getExtras().getBoolean("waitingForSave", false)) {
        controller().save(true, new SimpleProgressListener<Void>() {
          @Override
          public void onEnd(Void p) {
            super.onEnd(p);
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                setResult(RC_SEND_ORDER);
                finish();
              }
            });
          }
        });
      } else {
        controller().save(true, null);
        setResult(RC_SEND_ORDER);
        finish();
      }
    }
  }
  
  @OnOptionsItemSelected(R.id.skip)
  public void skipDocument(MenuItem i) {
    // An empty document is not saved. The caller receives RC_SKIP (2) either way.
    if (!controller().isEmpty()) {
      controller().save(false, null);
    }
    setResult(RC_SKIP);
    finish();
  }

  @OnOptionsItemSelected(R.id.preview)
  public void previewDocument(MenuItem i) {
    PreviewActivity.showCurrent(OrderActivity.this,
      controller() instanceof OrderController ? MTDocument.DOCTYPE.ORDER : MTDocument.DOCTYPE.STOCK);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Below API 11 there is no SearchView, so search falls back to a dialog. Other items are
    // handled only once the controller is initialized; until then they return false.
    if (item.getItemId() == R.id.menu_search && Build.VERSION.SDK_INT < 11) {
      onOldSearch(item);
      return true;
    }
    if (controller().isInitialized()) {
      return super.onOptionsItemSelected(item);
    }
    return false;
  }

  public void onOldSearch(MenuItem i) {
    AlertDialog.Builder alert = new AlertDialog.Builder(OrderActivity.this);

    alert.setTitle(getString(R.string.search));

    // Set an EditText view to get user input
    final EditText input = new EditText(OrderActivity.this);
    // OK stores the typed text, which can be an empty string. Cancel resets search to null, and
    // both reload the lists.
    input.setText(this.search == null ? "" : this.search);
    input.setInputType(EditorInfo.TYPE_CLASS_TEXT);
    alert.setView(input);

    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        search = input.getText().toString();
        reloadOrderFragments();
      }
    });

    alert.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        search = null;
        reloadOrderFragments();
        dialog.cancel();
      }
    });

    alert.show();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DELIVERY_DATE_DIALOG_ID:
        final GregorianCalendar g = new GregorianCalendar();
        // set previous choosen value
        Date date = OrderController.getInst().getDeliveryDate();
        g.setTime(date == null ? new Date() : date);
        DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based like GregorianCalendar's, so monthOfYear passes
            // through unchanged.
            OrderController.getInst().setDeliveryDate(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime());
          }
        }, g.get(GregorianCalendar.YEAR), g.get(GregorianCalendar.MONTH), g.get(GregorianCalendar.DAY_OF_MONTH));
        return dlg;
    }
    return null;
  }

  @Override
  public void onOrderItemClick(MTLine item) {
    if (controller() instanceof StockController) {
      LineActivity.startForStockResult(this, item, ORDER_LINE_AS_ACTIVITY_FOR_RESULT);
    } else {
      LineActivity.startForOrderResult(this, item, ORDER_LINE_AS_ACTIVITY_FOR_RESULT);
    }
  }
  
  @Override
  public void onOrderLongItemClick(final MTLine item) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.change_quantity);
    builder.setItems(R.array.quantity_change, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        String[] items = getResources().getStringArray(R.array.quantity_change);
        
        // A leading '+' or '=' is removed before parsing, while a '-' is kept for parseInt. A
        // parsed zero sets the quantity to 0; any other value is added to the current quantity,
        // with the sum floored at zero. With a current quantity of 2, "-5" gives 0 and "+5" gives
        // 7.
        int quantity = Integer.parseInt(items[which].charAt(0) == '+' || items[which].charAt(0) == '=' ? items[which].substring(1) : items[which]);
        try {
          controller().manageLine(
            item.getWare().getWareId(), 
            quantity != 0 ? quantity + item.getQuantity() >= 0 ? item.getQuantity() + quantity : 0 : 0);
        } catch (ObjectNotFondException e) {
          ActivityExceptionHandler.handleException(e);
        }
        reloadOrderFragments();
      }
    });
    builder.setCancelable(true);
    builder.show();
  }

  @Override
  public void onChange(String[] groupFilter, boolean recommendedOrder) {
    this.groupFilter = groupFilter;
    this.recommendedOrder = recommendedOrder;
    orderFragment.reload(search, groupFilter, recommendedOrder, false);
    orderedWaresFragment.reload(search, null, false, false);
    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
      mViewPager.setCurrentItem(2);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The line activity returns resultCode 1 with the edited line. In order mode, a line carrying
    // retail stock also passes that stock as a float.
    if (requestCode == ORDER_LINE_AS_ACTIVITY_FOR_RESULT && resultCode == ORDER_LINE_AS_ACTIVITY_FOR_RESULT) {
      MTLine line = (MTLine) data.getExtras().get("mtLine");
      try {
        if (controller() instanceof OrderController && line.getRetailStock() != null) {
          ((OrderController) controller()).manageLine(line.getWare().getWareId(), line.getQuantity(),
            line.getRetailStock().floatValue());
        } else {
          controller().manageLine(line.getWare().getWareId(), line.getQuantity());
        }
      } catch (Exception e) {
        ActivityExceptionHandler.handleException(e);
      }
      orderFragment.refresh();
      orderedWaresFragment.reload(search, null, false, false);
      if (previewFragment != null) {
        previewFragment.show();
      }
    } else if (controller() instanceof StockController && requestCode == ORDER_LINE_AS_ACTIVITY_FOR_RESULT
      && resultCode == Activity.RESULT_CANCELED) {
      MTLine line = (MTLine) data.getExtras().get("mtLine");
      if (line.getQuantity() == 0) {
        try {
          ((StockController) controller()).removeLine(line.getWare().getWareId());
        } catch (ObjectNotFondException e) {
          ActivityExceptionHandler.handleException(e);
        }
      }
    } else if (requestCode == RC_PREFERENCES && resultCode == Activity.RESULT_FIRST_USER) {
      reloadOrderFragments();
    }
  }

  /**
   * Both list pages share the search text, but only the wares page applies the group filter and
   * recommended flag.
   */
  private void reloadOrderFragments() {
    orderFragment.reload(search, groupFilter, recommendedOrder, false);
    orderedWaresFragment.reload(search, null, false, false);
  }
  
  @SuppressLint("NewApi")
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // SearchView exists from API 11. Submitting sets the search, clearing the text resets it, and
    // from API 14 collapsing the view resets it too.
    if (Build.VERSION.SDK_INT >= 11) {
      final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
          search = query;
          searchView.clearFocus();
          reloadOrderFragments();
          return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
          if ("".equals(newText) && search != null) {
            search = null;
            reloadOrderFragments();
          }
          return true;
        }
      });
      if (Build.VERSION.SDK_INT >= 14) {
        menu.findItem(R.id.menu_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
          @Override
          public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
          }
          
          @Override
          public boolean onMenuItemActionCollapse(MenuItem item) {
            search = null;
            reloadOrderFragments();
            return true;
          }
        });
      }
    }
    // Kept so syncTitle can toggle the search item as pages change.
    optionsMenu = menu;
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MODE mode = (MODE) getIntent().getExtras().get("mode");
    // Page 3 is the ordered-wares page. The preview item is shown only there, and search,
    // preferences, sort and skip only on the other pages.
    boolean notPreview = mViewPager.getCurrentItem() != 3;
    menu.findItem(R.id.preview).setVisible(!notPreview);
    menu.findItem(R.id.legend).setVisible(false);
    menu.findItem(R.id.warehouse).setVisible(false);
    // Preferences apply only in order mode and the sort choice only in stock mode.
    menu.findItem(R.id.order_pref).setVisible(notPreview && mode == MODE.ORDER);
    menu.findItem(R.id.ware_sort).setVisible(notPreview && mode == MODE.STOCK);
    menu.findItem(R.id.menu_search).setVisible(notPreview);
    menu.findItem(R.id.delivery_date).setVisible(false);
    menu.findItem(R.id.note).setVisible(false);
    menu.findItem(R.id.skip).setVisible(notPreview && getIntent().getExtras().getBoolean("canSkip", false));
    return true;
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reattaching the adapter rebuilds the pager for the new layout. Then the page is recorded,
    // and the lists reload with the true flag.
    mViewPager.setAdapter(pageAdapter);
    prevPage = mViewPager.getCurrentItem();
    syncTitle(mViewPager.getCurrentItem());
    if (filterFragment != null) {
      filterFragment.refresh();
    }
    if (orderFragment != null) {
      orderFragment.reload(search, groupFilter, recommendedOrder, true);
    }
    if (orderedWaresFragment != null) {
      orderedWaresFragment.reload(search, null, false, true);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {}

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

  @Override
  public void onPageSelected(int position) {
    // filter changed
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && position == 2) {
      if (prevPage == 1 && filterFragment.groupFilter != null) {
        String[] newFilter = filterFragment.groupFilter.path();
        if (groupFilter == null || groupFilter.length != newFilter.length) {
          groupFilter = newFilter;
          reloadOrderFragments();
        } else {
          if (newFilter.length == groupFilter.length) {
            int i = 0;
            for (String s: newFilter) {
              // Positions where both values are null count as equal.
              if (s == null && groupFilter[i] != null) {
                groupFilter = newFilter;
                reloadOrderFragments();
                break;
              } else if (s != null && !s.equals(groupFilter[i])) {
                groupFilter = newFilter;
                reloadOrderFragments();
                break;
              }
              i++;
            }
          }
        }
      }
    }
    // Updated after the comparison, so the next selection can see the page just left.
    prevPage = mViewPager.getCurrentItem();
    syncTitle(position);
  }

  private void syncTitle(int position) {
    setTitle(getString((MODE) getIntent().getExtras().get("mode") == MODE.ORDER ? R.string.order_title
      : R.string.stock_title));
    if (optionsMenu != null) {
      // The search item is visible only while the wares page (2) is showing.
      optionsMenu.findItem(R.id.menu_search).setVisible(mViewPager.getCurrentItem() == 2);
    }
  }
}
