/*
 * Shows a tree of ware groups and an optional recommended-order/all-wares radio choice, and
 * reports the chosen group path and order mode through OnFilterChangedListener. The groups come
 * from one of three controllers picked by the "mode" argument, which must hold a DataSource. The
 * adapter is built in onCreate and refilled whenever that controller fires its init listener, so
 * onCreate must run before onCreateView binds it. Click handlers keep groupFilter, the checked
 * list row and the listener in step.
 */
package com.brilario.mt.activity.order;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.mt.R;
import com.brilario.mt.adapter.TreeAdapter;
import com.brilario.mt.controller.BaseDocumentController;
import com.brilario.mt.controller.OrderController;
import com.brilario.mt.controller.ReturnController;
import com.brilario.mt.controller.StockController;
import com.brilario.mt.controller.TreeBuilder;
import com.brilario.mt.controller.WareGroupList;

@ContentView(content = R.layout.order_filter_fragment)
public class FilterFragment extends BaseFragment {
	public static enum DataSource{
		ORDER_CONTROLLER, STOCK_CONTROLLER, RETURN_CONTROLLER
	}
	public static interface OnFilterChangedListener{
		public void onChange(String[] groupFilter, boolean recommendedOrder);
	}
	
	/**
	 * Currently selected tree node; null means no group filter, which the first list row restores.
	 */
	TreeBuilder.Node groupFilter;
	@BindView(R.id.recommended_order) RadioGroup recommendedOrderBtns;
	
	boolean recommendedOrder = true;
	
	public TreeBuilder.Node getGroupFilter(){
		return groupFilter;
	}
	
	public boolean isRecommendedOrder() {
		return recommendedOrder;
	}

	@BindView(R.id.groupsList) ListView groupsList;
	TreeAdapter groupsAdapter = null;
	
	/**
	 * Resolves the controller on each call from the "mode" argument, so every caller reads the
	 * same source the fragment was created for.
	 */
	protected WareGroupList controller(){
		DataSource src = (DataSource)getArguments().get("mode");
		switch(src){
		case ORDER_CONTROLLER:
			return OrderController.getInst();
		case STOCK_CONTROLLER:
			return StockController.getInst();
		case RETURN_CONTROLLER:
			return ReturnController.getInst();
		default:
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Only redraws the current rows, while reload rebuilds them from the controller's groups; both
	 * do nothing until onCreate has built the adapter.
	 */
	public void refresh(){
		if(groupsAdapter != null) groupsAdapter.notifyDataSetChanged();
	}

	public void reload(){
		if(groupsAdapter != null){
			groupsAdapter.reload(controller().getGroups());
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.groupsAdapter = new TreeAdapter(getActivity());
		// Registered here and removed in onDestroy, so the controller stops calling back into this
		// fragment once it is destroyed.
		controller().addOnInitListener(initListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		controller().removeOnInitListener(initListener);
	}
	
	final BaseDocumentController.OnInitListener initListener = new BaseDocumentController.OnInitListener() {
		@Override
		public void onInit() {
			// Posted to the UI thread so the adapter is refilled there whichever thread fires
			// onInit.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FilterFragment.this.groupsAdapter.reload(controller().getGroups());
				}
			});
		}
	};

	 
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		groupsList.setAdapter(groupsAdapter);
		
		groupsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Starts with the first row checked, matching the null groupFilter.
		groupsList.setItemChecked(0, true);
		groupsList.setDividerHeight(0);
		
		if(recommendedOrderBtns != null){
			// The initial check is set before the change listener is attached, so restoring the
			// saved mode does not notify the filter listener.
			recommendedOrderBtns.check(recommendedOrder?R.id.item_recommended_order:R.id.item_all_wares);
			recommendedOrderBtns.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(recommendedOrderBtns==null) return;
					// Reads the checked button back from the group and looks it up under the root
					// view; if no button is found the state is left unchanged.
					final View rb = rootView.findViewById(recommendedOrderBtns.getCheckedRadioButtonId());
					if(rb == null) return;
					final Object tag = rb.getTag();
					// the button tagged "0" selects the recommended order
					recommendedOrder = "0".equals(tag);
					((TreeAdapter)groupsList.getAdapter()).setModeAllItems(!recommendedOrder);
					if(onFilterChangedListener != null) onFilterChangedListener.onChange(groupFilter!=null?groupFilter.path():null, recommendedOrder);
				}
			});
		}

		if(groupsList != null){
			groupsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Row 0 is not a tree node; it clears the filter instead of selecting a group.
					if(position == 0){
						groupFilter = null;
						groupsList.setItemChecked(0, true);
						if(onFilterChangedListener != null) onFilterChangedListener.onChange(null, recommendedOrder);
					}else{
						TreeBuilder.Node node = (TreeBuilder.Node)groupsList.getAdapter().getItem(position);
						groupFilter = node;
						
						// A tap on a branch toggles it open or closed; a leaf is only selected.
						if(!node.isLeaf() && !node.isExpanded()){
							((TreeAdapter)groupsList.getAdapter()).expandNode(node);
						}else if(!node.isLeaf() && node.isExpanded()){
							((TreeAdapter)groupsList.getAdapter()).closeNode(node);
						}
						
						// Expanding or closing shifts rows, so the node's position is asked again
						// before checking it.
						groupsList.setItemChecked(((TreeAdapter)groupsList.getAdapter()).position(node), true);
						// Branch taps notify only in landscape; in other orientations only a leaf
						// tap changes the filter for the listener.
						if(node.isLeaf() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
							if(onFilterChangedListener != null) onFilterChangedListener.onChange(groupFilter.path(), recommendedOrder);												
						}
					}
				}
			});
			groupsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(position == 0){
						// Long press on row 0 behaves exactly like a click there.
						groupsList.getOnItemClickListener().onItemClick(parent, view, position, id);
					}else{
						TreeBuilder.Node node = (TreeBuilder.Node)groupsList.getAdapter().getItem(position);
						groupFilter = node;
						// Unlike a click, a long press selects a branch without toggling it and
						// always notifies, in any orientation.
						groupsList.setItemChecked(((TreeAdapter)groupsList.getAdapter()).position(node), true);
						if(onFilterChangedListener != null) onFilterChangedListener.onChange(groupFilter.path(), recommendedOrder);					
					}
					return true;
				}
			});
		}
		
		return rootView;
	}
	
	public void setDefault(){
		groupFilter = null;
		recommendedOrder = true;
		if(recommendedOrderBtns != null){
			// groupFilter is cleared first, so if this check changes the button and fires the
			// change listener, the listener receives a null filter.
			recommendedOrderBtns.check(R.id.item_recommended_order);
		}
		reload();
		// Checks row 0 after reload so the selection matches the cleared filter; no filter
		// notification is sent from here directly.
		if(groupsList != null) groupsList.setItemChecked(0, true);
	}

	private OnFilterChangedListener onFilterChangedListener;

	public OnFilterChangedListener getOnFilterChangedListener() {
		return onFilterChangedListener;
	}

	public void setOnFilterChangedListener(OnFilterChangedListener onFilterChangedListener) {
		this.onFilterChangedListener = onFilterChangedListener;
	}
	
}
