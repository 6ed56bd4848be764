/*
 * Hosts a TabHost with a groups tab and an orders tab, and puts two fragments supplied from
 * outside into the tabs' placeholder containers. The setters for groupsFragment, orderListFragment
 * and the OnChangeTabListener must be called before onActivityCreated, since updateTab uses all
 * three. Tabs are rebuilt with each view in onCreateView, while the selected index lives in
 * currentTab and, because the instance is retained, survives re-creation of the activity. Each tab
 * change is recorded and passed on to the listener by its tag.
 */
package com.brilario.mt.activity.returns;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.mt.R;
import com.brilario.mt.activity.order.FilterFragment;

@ContentView(content = R.layout.return_left_tabs)
public class LeftTabsFragment extends BaseFragment implements
		TabHost.OnTabChangeListener {
	public static final String TAB_GROUPS = "groups";
	public static final String TAB_ORDERS = "orders";

	@BindView(android.R.id.tabhost)
	TabHost tabHost;

	FilterFragment groupsFragment;
	OrderListFragment orderListFragment;
	private OnChangeTabListener onChangeTabListener;
	/**
	 * Index of the selected tab, 0 for groups at first; written by onTabChanged and reapplied in
	 * onActivityCreated.
	 */
	int currentTab;

	public FilterFragment getGroupsFragment() {
		return groupsFragment;
	}

	public void setGroupsFragment(FilterFragment wareGroupsFragment) {
		this.groupsFragment = wareGroupsFragment;
	}

	public OrderListFragment getOrderListFragment() {
		return orderListFragment;
	}

	public void setOrderListFragment(OrderListFragment orderListFragment) {
		this.orderListFragment = orderListFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d("ASSISTEX", "LeftTab fragment onCreateView");
		
		View root = super.onCreateView(inflater, container, savedInstanceState);
		tabHost.setup();

		tabHost.addTab(newTab(TAB_GROUPS, R.string.tab_ware_groups, R.id.tab_1));
		tabHost.addTab(newTab(TAB_ORDERS, R.string.tab_orders, R.id.tab_2));

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retaining the instance keeps currentTab and the two fragment references when the
		// activity is rebuilt.
		setRetainInstance(true);

		// The listener is attached before the saved tab is selected, so restoring the orders tab
		// also goes through onTabChanged and reaches the listener.
		tabHost.setOnTabChangedListener(this);

		tabHost.setCurrentTab(currentTab);

		Log.d("ASSISTEX", "Tab1 update Start");
		updateTab(TAB_GROUPS, R.id.tab_1);
		Log.d("ASSISTEX", "Tab1 update End");

		Log.d("ASSISTEX", "Tab2 update Start");
		updateTab(TAB_ORDERS, R.id.tab_2);
		Log.d("ASSISTEX", "Tab2 update End");
	}

	private TabHost.TabSpec newTab(String tag, int label, int id) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		tabSpec.setIndicator(getText(label));
		tabSpec.setContent(id);
		return tabSpec;
	}

	@Override
	public void onTabChanged(String tabId) {
		currentTab = tabHost.getCurrentTab();
		if (onChangeTabListener != null) {
			onChangeTabListener.onChangeTab(tabId);
		}
	}

	private void updateTab(String tabId, int placeholder) {
		FragmentManager fm = getFragmentManager();
		// A fragment already added under this tag, for example after re-creation, is left in
		// place, so each tab's fragment is added once.
		if (fm.findFragmentByTag(tabId) == null) {
			
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.replace(placeholder,
					TAB_GROUPS.equals(tabId) ? groupsFragment : orderListFragment,
					tabId);

			// A plain commit after the state has been saved throws IllegalStateException, so the
			// listener decides which commit to use; it must already be set here.
			if (onChangeTabListener.isStateSaved()) {
				Log.d("ASSISTEX", "AllowStateLoss commit");
				fragmentTransaction.commitAllowingStateLoss();
			} else {
				fragmentTransaction.commit();
				Log.d("ASSISTEX", "Normal commit");
			}

		}
	}

	public OnChangeTabListener getOnChangeTabListener() {
		return onChangeTabListener;
	}

	public void setOnChangeTabListener(OnChangeTabListener onChangeTabListener) {
		this.onChangeTabListener = onChangeTabListener;
	}

	public static interface OnChangeTabListener {
		public void onChangeTab(String newTabId);

		boolean isStateSaved();
	}
}
