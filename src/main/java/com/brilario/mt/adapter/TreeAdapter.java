/*
 * Shows a tree of group nodes as a flat list with an extra "all groups" row at position 0.
 * currentList is an unmodifiable snapshot of the visible nodes: roots plus the children of
 * expanded nodes, in sorted order. It is rebuilt after every reload, mode change, expand or
 * collapse, followed by notifyDataSetChanged. modeAllItems changes the sort order, the count shown
 * in each row and whether nodes without rule items are enabled. Thumbnails load on a three-thread
 * pool and are applied on the UI thread only if the logo view still carries the same node.
 */
package com.brilario.mt.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.TreeBuilder.Node;
import com.brilario.mt.entity.Image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TreeAdapter extends BaseAdapter {
	/**
	 * Wrapped as synchronized, and iteration over it is guarded by synchronized(roots) blocks.
	 */
	private List<Node> roots = Collections.synchronizedList(new ArrayList<Node>());
	/**
	 * Starts empty, so before the first reload the list shows only the "all groups" row.
	 */
	private List<Node> currentList = Collections.emptyList();
	private boolean modeAllItems = false;
	private Activity activity;
	/**
	 * Background threads that load node thumbnails from storage, at most three at a time.
	 */
	ExecutorService executorService = Executors.newFixedThreadPool(3);
	
	public TreeAdapter(Activity activity) {
		super();
		this.activity = activity;
	}
	
	public void reload(List<Node> nodes) {
		roots.clear();
		roots.addAll(nodes);
		this.currentList = asList();
		synchronized (roots) {
			sort(roots);
		}
		notifyDataSetChanged();
	}
	
	public boolean isModeAllItems() {
		return modeAllItems;
	}
	
	public void setModeAllItems(boolean modeAllItems) {
		this.modeAllItems = modeAllItems;
		this.currentList = asList();
		notifyDataSetChanged();
	}
	
	private List<Node> asList() {
		List<Node> tmpList = new LinkedList<Node>();
		synchronized (roots) {
			synchronized (roots) {
				sort(roots);
			}
			for (Node node : roots) {
				asListRecursive(tmpList, node);
			}
		}
		return Collections.unmodifiableList(tmpList);
	}
	
	private void sort(List<Node> list) {
		Collections.sort(list, new Comparator<Node>() {
			@Override
			public int compare(Node first, Node second) {
				// Unless all items are shown, nodes with rule items sort before nodes without;
				// otherwise by title. For example A with 0 and B with 3 rule items order as B, A
				// normally, but as A, B in all-items mode.
				if ((first.getRulesItemsQuantity() > 0) && (second.getRulesItemsQuantity() == 0) && (!modeAllItems)) {
					return -1;
				} else {
					if ((first.getRulesItemsQuantity() == 0) && (second.getRulesItemsQuantity() > 0) && (!modeAllItems)) {
						return 1;
					} else {
						return first.getTitle().compareTo(second.getTitle());
					}
				}
			}
		});
		// Children are sorted with the same comparator, depth first.
		for (Node node : list) {
			if (!node.isLeaf()) {
				sort(node.getChildrenList());
			}
		}
	}
	
	private List<Node> asListRecursive(List<Node> tmpList, Node node) {
		tmpList.add(node);
		// A collapsed node contributes only itself; its whole subtree is left out of the visible
		// list.
		if (node.isExpanded()) {
			for (Node child : node.getChildrenList()) {
				asListRecursive(tmpList, child);
			}
		}
		return tmpList;
	}
	
	public void expandNode(Node node) {
		if (!node.isExpanded()) {
			// Collapse other nodes
			for (Node root : roots) {
				// Each root is closed before the node is expanded, so at most one root branch
				// stays open.
				root.close();
			}
			node.expand();
			this.currentList = asList();
			notifyDataSetChanged();
		}
	}
	
	public void closeNode(Node node) {
		if (node.isExpanded()) {
			node.close();
			this.currentList = asList();
			notifyDataSetChanged();
		}
	}
	
	public int position(Node node) {
		// Adds one for the leading "all groups" row; a node not in the visible list gives indexOf
		// -1 and so 0, that row.
		return currentList.indexOf(node) + 1;
	}
	
	@Override
	public int getCount() {
		return this.currentList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the "all groups" row, represented by null; later positions are shifted
		// down by one into currentList.
		return position > 0 ? this.currentList.get(position - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		// The "all groups" row gets id -1.
		return position > 0 ? this.currentList.get(position - 1).getId() : -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because some rows are disabled by isEnabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		Node node = (Node)getItem(position);
		// The "all groups" row is always enabled, every row is enabled in all-items mode, and
		// otherwise only nodes with more than zero rule items are.
		return node == null ? true : (modeAllItems) ? true : (node.getRulesItemsQuantity() > 0);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final boolean hasThumbnail;
		final Node node = (Node)getItem(position);
		// A thumbnail is shown only for a node with an image id and only in portrait orientation.
		if ((node != null) && (node.getImageId() != null)
				&& (MT.getContext().getResources()
						.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
			hasThumbnail = true;
		} else {
			hasThumbnail = false;
		}
		// The presence of the logo view tells the two layouts apart, so a recycled view is reused
		// only if it matches the needed layout.
		if (convertView == null
				|| (convertView.findViewById(R.id.logo) != null
						&& !hasThumbnail)
						||
						(convertView.findViewById(R.id.logo) == null
						&& hasThumbnail)) {
			convertView = activity.getLayoutInflater().inflate(
					hasThumbnail ? R.layout.group_tree_item
							: R.layout.group_tree_item_no_image, null);
		}
		convertView.setEnabled(isEnabled(position));
		
		final TextView text = (TextView)convertView.findViewById(R.id.text);
		final ImageView img = (ImageView)convertView.findViewById(R.id.img);
		final ImageView logoImg = (ImageView)convertView.findViewById(R.id.logo);
		
		// Set text
		text.setText(node != null ?
				new StringBuilder().append(node.getTitle())
					.append(" [")
					.append(modeAllItems ?
							node.getAnyItemsQuantity()
							: node.getRulesItemsQuantity())
					.append("]").toString()
				: MT.getContext().getString(R.string.all_groups));
		text.setEnabled(isEnabled(position));
		
		// Set image
		int drawableId = R.drawable.tree_leaf;
		// Non-leaf nodes get an open or closed icon by expansion state; leaves and the "all
		// groups" row get the leaf icon.
		if (node != null) {
			if (!node.isLeaf()) {
				drawableId = node.isExpanded() ? R.drawable.tree_opened_node : R.drawable.tree_closed_node;
			}
		} else {
			drawableId = R.drawable.tree_leaf;
		}
		img.setBackgroundResource(drawableId);
		Resources resources = MT.getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int baseMargin = Float.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics)).intValue();
		// Both sizes are converted from dp to pixels. At density 2.0 the base is 10 px and the
		// indent 20 px, so a level-2 node gets a left margin of 10 + 2 × 20 = 50 px.
		int nodeIndent = Float.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics)).intValue();
		((ViewGroup.MarginLayoutParams)img.getLayoutParams()).setMargins(node != null ? baseMargin + node.getLevel() * nodeIndent : baseMargin, 0, 0, 0);
		
		// INVISIBLE rather than GONE keeps the icon's space, so disabled rows stay aligned.
		img.setVisibility(isEnabled(position) ? View.VISIBLE : View.INVISIBLE);
		if (hasThumbnail) {
			// The node is kept in the tag so the background load can tell whether this view still
			// shows it.
			logoImg.setTag(node);
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					String imageId = node.getImageId();
					// The image is looked up and decoded on a pool thread, off the UI thread.
					final Image image = MT.pm().find(Image.class, imageId);
					if ((image != null) && (image.getContent() != null)) {
						Bitmap bm = BitmapFactory.decodeByteArray(image.getContent(), 0, image.getContent().length);
						final Bitmap bm1 = bm;
						
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Identity check: if the view was recycled for another node
								// meanwhile, the bitmap is not applied.
								if (logoImg.getTag() == node) {
									logoImg.setImageBitmap(bm1);
									logoImg.setVisibility(View.VISIBLE);
								}
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (logoImg.getTag() == node) {
									// A node whose image is missing or has no content hides the
									// logo but keeps its space.
									logoImg.setVisibility(View.INVISIBLE);
								}
							}
						});
					}
				}
			});
		}
		return convertView;
	}
}
