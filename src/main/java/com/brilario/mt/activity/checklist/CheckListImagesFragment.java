/*
 * Lists the check list's images through an ImagesAdapter bound to the CheckListController and adds
 * an empty view whose image acts as a camera button when there are no items. Row taps and the
 * context menu's delete entry turn the row position into the adapter's item id and pass that to
 * the matching listener. The adapter is created on the first reload, so the list shows only the
 * empty view until reload runs, and reload needs onCreateView to have bound listView first.
 */
package com.brilario.mt.activity.checklist;

import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.mt.R;
import com.brilario.mt.adapter.ImagesAdapter;
import com.brilario.mt.controller.CheckListController;

@ContentView(content = R.layout.check_list, contextMenu = R.menu.gallery_image_context)
public class CheckListImagesFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	public static interface OnImageClickListener {
		void onClick(long id);
	}

	public static interface OnDeleteImageListener {
		void onDelete(long id);
	}

	public static interface OnCameraClickListener {
		void onClick();
	}

	@BindView(android.R.id.list)
	ListView listView;
	/**
	 * Created with the fragment and handed to the ImagesAdapter in reload.
	 */
	final Handler handler = new Handler();

	ImagesAdapter adapter;

	private OnImageClickListener onImageClickListener;

	private OnDeleteImageListener onDeleteImageListener;

	private OnCameraClickListener onCameraClickListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);

		// The empty view is added to the list's parent as a full-size sibling, because
		// setEmptyView only switches visibility between views already in the hierarchy.
		View emptyView = inflater.inflate(R.layout.empty_view_image_list, null,
				false);
		((ViewGroup) listView.getParent()).addView(emptyView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		emptyView.findViewById(R.id.imageView).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (onCameraClickListener != null) {
							onCameraClickListener.onClick();
						}
					}
				});

		// Registers the list so a long press opens the context menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		listView.setEmptyView(emptyView);
		listView.setClickable(false);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(this);
		return ret;
	}

	public void reload() {
		// The adapter is built once and reused on later reloads; getActivity must be non-null on
		// the first call.
		if (adapter == null) {
			adapter = new ImagesAdapter(getActivity(), handler,
					CheckListController.getInst(), true);
		}
		// Reattaches only when the list holds a different adapter, for example a new ListView from
		// a later onCreateView while this field keeps the old adapter.
		if (listView.getAdapter() != adapter) {
			listView.setAdapter(adapter);
		}
		adapter.reload();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (onImageClickListener != null) {
			onImageClickListener.onClick(adapter.getItemId(position));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.gallery_image_context, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete) {
			// The position of the long-pressed row, supplied by the ListView because it was
			// registered for context menus.
			int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
			if (onDeleteImageListener != null) {
				onDeleteImageListener.onDelete(adapter.getItemId(position));
			}
		}
		// Delete is not marked as consumed here; the result of the default handling is returned in
		// every case.
		return super.onContextItemSelected(item);
	}

	public OnImageClickListener getOnImageClickListener() {
		return onImageClickListener;
	}

	public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
		this.onImageClickListener = onImageClickListener;
	}

	public OnDeleteImageListener getOnDeleteImageListener() {
		return onDeleteImageListener;
	}

	public void setOnDeleteImageListener(
			OnDeleteImageListener onDeleteImageListener) {
		this.onDeleteImageListener = onDeleteImageListener;
	}

	public OnCameraClickListener getOnCameraClickListener() {
		return onCameraClickListener;
	}

	public void setOnCameraClickListener(
			OnCameraClickListener onCameraClickListener) {
		this.onCameraClickListener = onCameraClickListener;
	}
}
