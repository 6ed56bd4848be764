/*
 * Edits a single MTLine in two tabs, a line editor and ware info, on a swipeable pager. A start
 * method launches it for a result with "mode" set to 0 for stock, 1 for order or 2 for return.
 * Both tabs get the same arguments carrying the line and that mode.
 */
package com.brilario.mt.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.brilario.android.activity.BaseFragmentActivity;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.fragment.TabsAdapter;
import com.brilario.mt.R;
import com.brilario.mt.dom.MTLine;

@ContentView(content = R.layout.fragments_tab_pager)
public class LineActivity extends BaseFragmentActivity {
	public static final String TAB_INFO = "info";
	public static final String TAB_EDITOR = "editor";
	
	@BindView(R.id.pager) ViewPager mViewPager;
	@BindView(android.R.id.tabhost) TabHost tabHost;
	TabsAdapter mTabsAdapter;
	
	public static void startForStockResult(Activity context, MTLine line, int requestCode){
		Intent intent = new Intent(context, LineActivity.class);
		intent.putExtra("mtLine", line);
		intent.putExtra("mode", 0);
		// Opened without a transition animation.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivityForResult(intent, requestCode);
	}

	public static void startForOrderResult(Activity context, MTLine line, int requestCode){
		Intent intent = new Intent(context, LineActivity.class);
		intent.putExtra("mtLine", line);
		intent.putExtra("mode", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivityForResult(intent, requestCode);
	}

	public static void startForReturnResult(Activity context, MTLine line, int requestCode){
		Intent intent = new Intent(context, LineActivity.class);
		intent.putExtra("mtLine", line);
		intent.putExtra("mode", 2);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The action bar exists only from Honeycomb on; any failure while hiding it is ignored so
		// the screen still opens.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			try{
				getActionBar().hide();
			}catch(Throwable e){}
		}
		
		// Falls back to 1, the order mode, when the intent has no "mode" extra.
		int mode = getIntent().getIntExtra("mode", 1);

		MTLine line = (MTLine)getIntent().getExtras().get("mtLine");

		Bundle args = new Bundle();
		args.putSerializable("mtLine", line);
		// Stored as a boxed Integer, so the fragments read the same number that selected the
		// title.
		args.putSerializable("mode", getIntent().getIntExtra("mode", 1));
		
		tabHost.setup();
		mTabsAdapter = new TabsAdapter(this, tabHost, mViewPager);

		// Example: mode 2 from startForReturnResult gives the return document title, and any mode
		// other than 0 or 1 does too.
		String title = getString( mode == 0
				? R.string.line_editor_stock_title
				: mode == 1
				? R.string.tab_line_editor
				: R.string.doctype_return );
		mTabsAdapter.addTab(tabHost.newTabSpec(TAB_EDITOR).setIndicator(title), LineEditorFragment.class, args);
		mTabsAdapter.addTab(tabHost.newTabSpec(TAB_INFO).setIndicator(getString(R.string.tab_ware_info)), WareInfoFragment.class, args);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Back always finishes with RESULT_CANCELED and returns the line object taken from the
		// launching intent's extras.
		intent.putExtra("mtLine", (MTLine)getIntent().getExtras().get("mtLine"));		
		LineActivity.this.setResult(RESULT_CANCELED, intent);
		LineActivity.this.finish();		
	}
}
