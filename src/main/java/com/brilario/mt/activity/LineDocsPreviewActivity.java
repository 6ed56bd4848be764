/*
 * Shows a saved order, stock or return document on two swipeable pages: an info page and a
 * rendered preview. onCreate reads the document id from the launch intent, looks up the stored
 * Document to choose the mode and the action bar title, and asks that mode's controller to load
 * the document. When loading ends, the listener works on the UI thread: it creates or reuses the
 * two fragments, builds the pager adapter on them and tells the preview to show. Fragment tags
 * written in onSaveInstanceState are used on recreation to find the earlier fragments.
 */
package com.brilario.mt.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brilario.android.activity.BaseFragmentActivity;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.order.OrderInfoFragment;
import com.brilario.mt.activity.returns.ReturnInfoFragment;
import com.brilario.mt.controller.BaseDocumentController;
import com.brilario.mt.controller.OrderController;
import com.brilario.mt.controller.ReturnController;
import com.brilario.mt.controller.StockController;
import com.brilario.mt.dom.MTDocument.DOCTYPE;
import com.brilario.mt.entity.Document;

@ContentView(content = R.layout.pager_tab_strip)
public class LineDocsPreviewActivity extends BaseFragmentActivity {

    /**
     * This is built only when the document load ends, so it is null until then.
     */
    public PageAdapter mPagerAdapter;
    @BindView(R.id.pager)
    ViewPager mViewPager;

    /**
     * These are set in the load listener. The adapter hands out these exact instances, and their
     * tags are saved for recreation.
     */
    DocInfoFragment infoFragment = null;
    PreviewFragment previewFragment = null;
    enum PREVIEW_MODE {ORDER, STOCK, RETURN}
    /**
     * The mode is chosen from the document type in onCreate; controller() switches on it.
     */
    PREVIEW_MODE mode = null;
    public Long docId = null;

    public static void show(Activity activity, long docId) {
        Intent intent = new Intent(activity, LineDocsPreviewActivity.class);
        intent.putExtra("docId", docId);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch without extras fails at once, because the docId extra is required.
        if (getIntent() == null || getIntent().getExtras() == null)  throw new IllegalArgumentException();

        // getLong gives 0 when the key is absent, so docId is never null after this line.
        docId = getIntent().getExtras().getLong("docId");

        Document doc = MT.pm().find(Document.class, docId);

        ActionBar actionBar = getActionBar();
        LayoutInflater inflater = getLayoutInflater();
        // The mask is SHOW_CUSTOM|SHOW_TITLE|SHOW_HOME and the value is SHOW_CUSTOM. Only the
        // custom title layout stays; the default title and home icon are hidden.
        int actionBarDisplayOptions = ActionBar.DISPLAY_SHOW_CUSTOM;
        View layout = inflater.inflate(R.layout.doc_title_bar, null);
        actionBar.setDisplayOptions(actionBarDisplayOptions,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        TextView titleText = (TextView) layout.findViewById(R.id.titleText);
        actionBar.setCustomView(layout);

        // The stored datatype is used as an index into DOCTYPE.values(), so it must be a valid
        // ordinal.
        DOCTYPE docType = DOCTYPE.values()[doc.getDatatype()];

        // Only these three types set a mode. For any other type, mode stays null and the switch in
        // controller() throws NullPointerException.
        switch (docType) {
            case ORDER:
                mode = PREVIEW_MODE.ORDER;
                titleText.setText(R.string.order_title);
                break;
            case STOCK:
                mode = PREVIEW_MODE.STOCK;
                titleText.setText(R.string.stock_title);
                break;
            case RETURN:
                mode = PREVIEW_MODE.RETURN;
                titleText.setText(R.string.return_title);
                break;


        }

        // On recreation, fragments found under the tags saved in onSaveInstanceState are removed
        // in one transaction.
        if (savedInstanceState != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            for (String tag : new String[]{"infoFragmentTag", "previewFragmentTag"}) {
                if (getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString(tag)) != null) {
                    fragmentTransaction.remove(getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString(tag)));
                }
            }
            fragmentTransaction.commit();
        }

        // onEnd may arrive off the main thread, so all view and fragment work is posted with
        // runOnUiThread.
        SimpleProgressListener listener = new SimpleProgressListener<Void>() {

            public void onEnd(final Void param) {
                super.onEnd(param);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);

                        Bundle b = new Bundle();
                        // Both fragments get the same arguments: the preview flag and the document
                        // id.
                        b.putBoolean("preview", true);

                        if (docId == null) {
                            throw new RuntimeException("Document Id is null");
                        } else {
                            b.putLong("docId", docId);
                        }

                        // A new info fragment is made unless a tag was saved and still resolves to
                        // a fragment. Order and stock share OrderInfoFragment; return uses
                        // ReturnInfoFragment.
                        if (savedInstanceState == null || savedInstanceState.getString("infoFragmentTag") == null ||
                                LineDocsPreviewActivity.this.getSupportFragmentManager().
                                        findFragmentByTag(savedInstanceState.getString("infoFragmentTag")) == null) {

                            Log.d("ASSISTEX", "Create new InfoFragment");

                            if (mode.equals(PREVIEW_MODE.ORDER) || mode.equals(PREVIEW_MODE.STOCK)) {
                                infoFragment = (OrderInfoFragment) Fragment.instantiate(LineDocsPreviewActivity.this,
                                        OrderInfoFragment.class.getName(), b);
                            } else {
                                infoFragment = (ReturnInfoFragment) Fragment.instantiate(LineDocsPreviewActivity.this,
                                        ReturnInfoFragment.class.getName(), b);
                            }
                            // Retained fragments keep their instance across configuration changes.
                            infoFragment.setRetainInstance(true);
                        } else {
                            if (mode.equals(PREVIEW_MODE.ORDER) || mode.equals(PREVIEW_MODE.STOCK)) {
                                infoFragment = (OrderInfoFragment) getSupportFragmentManager().
                                        findFragmentByTag(savedInstanceState.getString("infoFragmentTag"));
                            } else {
                                infoFragment = (ReturnInfoFragment) getSupportFragmentManager().
                                        findFragmentByTag(savedInstanceState.getString("infoFragmentTag"));
                            }
                        }

                        // The preview page follows the same create-or-reuse rule as the info page.
                        if (savedInstanceState == null || savedInstanceState.getString("previewFragmentTag") == null ||
                                LineDocsPreviewActivity.this.getSupportFragmentManager().
                                        findFragmentByTag(savedInstanceState.getString("previewFragmentTag")) == null) {

                            Log.d("ASSISTEX", "Create new PreviewFragment");
                            previewFragment = (PreviewFragment) Fragment.instantiate(LineDocsPreviewActivity.this,
                                    PreviewFragment.class.getName(), b);
                            previewFragment.setRetainInstance(true);
                        } else {
                            previewFragment = (PreviewFragment) getSupportFragmentManager().
                                    findFragmentByTag(savedInstanceState.getString("previewFragmentTag"));
                        }

                        // The adapter is made here because the fragments exist only now. An
                        // offscreen limit of 1 keeps both pages alive, and the pager opens on page
                        // 1, the preview.
                        mPagerAdapter = new PageAdapter(LineDocsPreviewActivity.this.getSupportFragmentManager());
                        mViewPager.setOffscreenPageLimit(1);
                        mViewPager.setAdapter(mPagerAdapter);
                        mViewPager.setCurrentItem(1);
                        // the pager makes its pages only once attached: a load that ends before
                        // the first layout shows the preview after it
                        mViewPager.post(new Runnable() {
                            public void run() {
                                previewFragment.show();
                            }
                        });
                    }
                });
            }

        };

        if (docId != null) {
            controller().loadDocument(docId, listener);
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v("ASSISTEX", "onSaveInstanceState (OrderActivity)");

        // The tags are read back in onCreate to find or remove these fragments.
        outState.putLong("docId", docId);
        if (infoFragment != null) {
            outState.putString("infoFragmentTag", infoFragment.getTag());
        }
        if (previewFragment != null) {
            outState.putString("previewFragmentTag", previewFragment.getTag());
        }

    }

    /**
     * Returns the singleton controller for the current mode, so it must be called after onCreate
     * sets mode.
     */
    public BaseDocumentController controller() {
        switch (mode) {
            case ORDER: return OrderController.getInst();
            case STOCK: return StockController.getInst();
            case RETURN: return ReturnController.getInst();
            default: return null;
        }
    }


    /**
     * Page 0 is the info fragment and page 1 the preview. getItem returns the prepared instances
     * instead of making new ones, and FragmentPagerAdapter calls it only when no fragment is
     * attached yet for that position.
     */
    public class PageAdapter extends FragmentPagerAdapter {

        private PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    // Tab titles are shown in upper case. Other positions fall back to the default
                    // title.
                    return (getText(R.string.doc_header)).toString().toUpperCase();
                case 1:
                    return (getText(R.string.order_preview)).toString().toUpperCase();
                default:
                    return super.getPageTitle(position);
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return infoFragment;
                case 1:
                    return previewFragment;
                default:
                    // Positions beyond the two pages have no fragment.
                    return null;
            }
        }

        public float getPageWidth(int position) {
            //tab weight
            if (LineDocsPreviewActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                return 1f;
            return super.getPageWidth(position);
        }

        public int getCount() {
            // The count is fixed at two pages, matching getItem and getPageTitle.
            return 2;
        }

        public Fragment getCurrentFragment() {
            // Returns the fragment of the page the pager currently shows.
            return getItem(mViewPager.getCurrentItem());
        }
    }
}
