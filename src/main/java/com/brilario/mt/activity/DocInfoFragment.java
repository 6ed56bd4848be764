/*
 * Abstract base for document screens: it shows retail details, a note and custom attributes in a
 * ListView, with a status footer below them. onAttach reads "retailId" and an optional "docId"
 * from the arguments, and onCreateView resolves the Document and Retail, builds the footer and
 * sets an empty adapter. reload later fills the list with retail items, subclass items and the
 * controller's custom values. Subclasses supply the controller, an optional extra layout, fixed
 * attributes and sendDocument. The status button either sends the document or cancels it by
 * status, then finishes the host activity with RC_DOC_STATE_CHANGED.
 */
package com.brilario.mt.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.activity.returns.ReturnActivity;
import com.brilario.mt.adapter.AttributesAdapter;
import com.brilario.mt.adapter.DocAttributeItem;
import com.brilario.mt.adapter.DocAttributeItem.InputType;
import com.brilario.mt.adapter.DocAttributeItem.TypeVariant;
import com.brilario.mt.controller.BaseDocumentController;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.dom.MTCustomAttrValue;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.InboxEntry;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.sync.preferences.CustomAttr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@ContentView(content = R.layout.doc_info_fragment)
abstract public class DocInfoFragment extends BaseFragment {

	protected String retailId = null;
	protected Long docId = null;
	protected Document doc = null;
	protected Retail retail = null;

	
	/**
	 * Both results put "docId" into the host activity's own intent before handing it back with
	 * setResult.
	 */
	public final static int RC_DOC_STATE_CHANGED = 7255;
	public final static int RC_NEW_FROM_GIVEN = 7256;

	@Override
	public void onAttach(Activity activity) {
		Log.d("ASSISTEX", "onAttach " + DocInfoFragment.class.getName()
				+ " to activity " + activity.toString());
		super.onAttach(activity);
		// getArguments() must be non-null here; a missing "retailId" is handled in onCreateView
		// through docId.
		retailId = getArguments().getString("retailId");

		// getLong would give 0 for a missing key, so the key is checked to leave docId null when
		// it is absent.
		if (getArguments().containsKey("docId"))
			docId = getArguments().getLong("docId");
	}

	protected InboxEntry inboxEntry = null;

	protected AttributesAdapter attrAdapter = null;
	protected TextView statusText;
	protected Button statusButton;
	@BindView(R.id.retailAttr)
	protected ListView rtAttrLV;
	protected ImageView imgView;
	protected Button newFromGivenBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("ASSISTEX", "onCreateView " + this);

		View subcls = super.onCreateView(inflater, container, savedInstanceState);

		// hard coded status
		LayoutInflater li = inflater;

		// Inflated with no parent, because it is placed in the LinearLayout footer below.
		View statusLayout = li.inflate(R.layout.doc_status_layout, null);

		statusText = (TextView) statusLayout.findViewById(R.id.status);
		imgView = (ImageView) statusLayout.findViewById(R.id.statusImg);
		statusButton = (Button) statusLayout.findViewById(R.id.statusButton);
		newFromGivenBtn = (Button) statusLayout.findViewById(R.id.new_from_given);

		// A docId alone is enough, since retailId is then taken from the loaded document. With
		// neither value the view cannot be built. doc is loaded only on this path.
		if (retailId == null) {
			if (docId == null)
				throw new NullPointerException("retailId is null!");
			else {
				doc = MT.pm().find(Document.class, docId);
				retailId = doc.getRetailId();
			}
		}

		retail = MT.pm().find(Retail.class, retailId);

		// Must run after the status views are found and doc is resolved.
		displayDocumentStatus();

		// Starts empty; reload() fills it later.
		List<DocAttributeItem> items = new ArrayList<DocAttributeItem>();

		statusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onStatusButtonClick();

			}
		});

		newFromGivenBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Returns the host's own intent with "docId" added, so the caller can tell which
				// document to copy from.
				getActivity().setResult(
						RC_NEW_FROM_GIVEN,
						getActivity().getIntent().putExtra("docId", docId));

				getActivity().finish();
			}
		});

		LinearLayout ll = new LinearLayout(getActivity());

		// AbsListView.LayoutParams are used because the layout becomes a ListView footer.
		AbsListView.LayoutParams llLp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT, 0);

		ll.setLayoutParams(llLp);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(statusLayout);

		View v = getDocInfoLayout();
		if (v != null)
			ll.addView(v);

		// Passing false for isSelectable keeps the footer from acting as a clickable list row.
		rtAttrLV.addFooterView(ll, null, false);


		// The third argument is true only when the host is a LineDocsPreviewActivity.
		attrAdapter = new AttributesAdapter(getActivity(), items,
				(getActivity() instanceof LineDocsPreviewActivity) ? true
						: false
				);

		rtAttrLV.setAdapter(attrAdapter);

		return subcls;
	}

	/**
	 * Items are added in a fixed order: retail info, then subclass attributes, then custom
	 * attributes. A new adapter replaces the old one each time.
	 */
	public void reload() {
		List<DocAttributeItem> items = new ArrayList<DocAttributeItem>();

		// hard codded standart attributes
		addRetailInfoAttributesTo(items);

		addHardAttributesTo(items);

		List<MTCustomAttrValue> attrValueFromDock = getController().getCustomValues();

		// custom attributes defined in retail preferences
		List<DocAttributeItem> customItems = convertToAdapterItems(attrValueFromDock);

		items.addAll(customItems);

		attrAdapter = new AttributesAdapter(getActivity(), items,
				(getActivity() instanceof LineDocsPreviewActivity) ? true
						: false);

		rtAttrLV.setAdapter(attrAdapter);

		attrAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds four items. The first three are INFO items read from retail each time getValue is
	 * called. The note is a STRING item read from and written to the controller, with a null note
	 * shown as "".
	 */
	protected void addRetailInfoAttributesTo(List<DocAttributeItem> items) {
		DocAttributeItem[] standartItems = new DocAttributeItem[] {

		new DocAttributeItem("sys_rtNameId", InputType.INFO,
				getString(R.string.retail),
				null, new TypeVariant() {

					@Override
					public String getValue() {
						return retail.getName();
					}

				}),

		new DocAttributeItem("sys_rtAddressId", InputType.INFO,
				getString(R.string.address),
				null, new TypeVariant() {

					@Override
					public String getValue() {
						return retail.getAddress();
					}

				}),

		new DocAttributeItem("sys_rtCategotyId", InputType.INFO,
				getString(R.string.category),
				null, new TypeVariant() {

					@Override
					public String getValue() {
						// Assumes the retail has a category.
						return retail.getCategory().getName();
					}

				}),

		new DocAttributeItem("sys_noteId",
				InputType.STRING, getString(R.string.note), null, new TypeVariant() {

					@Override
					public String getValue() {
						return getController().getNote() == null ? ""
								: getController().getNote();
					}

					@Override
					public void setValue(String value2) {
						getController().setNote(value2);
					}

				}) };

		items.addAll(Arrays.asList(standartItems));
	}

	protected abstract void addHardAttributesTo(List<DocAttributeItem> items);

	protected abstract View getDocInfoLayout();

	/**
	 * A null list gives an empty result. For each value, the metadata type string is upper-cased
	 * and matched to an InputType constant, so "select" becomes SELECT. Only SELECT items get the
	 * metadata's option values, and a type with no matching constant makes valueOf throw.
	 */
	protected List<DocAttributeItem> convertToAdapterItems(List<MTCustomAttrValue> attrValueFromDock) {
		if (attrValueFromDock == null)
			return new ArrayList<DocAttributeItem>();
		
		
		List<DocAttributeItem> customItems = new ArrayList<DocAttributeItem>(
				attrValueFromDock.size());

		for (MTCustomAttrValue dav : attrValueFromDock) {
			// Final so that each item's getter and setter capture their own attrId and read or
			// write only that value through the controller.
			final String attrId = dav.getAttrId();

			CustomAttr abr = getController().getCustomAttributeMetaInfo(attrId);

			InputType iType = InputType.valueOf(abr.getType().toUpperCase());

			DocAttributeItem attrItem = new DocAttributeItem(
					attrId,
					iType,
					dav.getTitle(),
					iType.equals(InputType.SELECT) ? abr.getValues() : null,
					new TypeVariant() {

						@Override
						public String getValue() {
							return getController().getCustomVal(attrId);
						}

						@Override
						public void setValue(String value) {
							getController().writeCustomVal(attrId, value);
						}

					});

			customItems.add(attrItem);
		}
		return customItems;
	}

	/**
	 * Order and return hosts send the document. Other hosts pick by status: RECEIVED asks for
	 * confirmation, cancels through MTController, starts SyncActivity and finishes. Every other
	 * status calls cancelDocSend on the subclass controller without asking.
	 */
	public void onStatusButtonClick() {
		if (getActivity() instanceof OrderActivity
				|| getActivity() instanceof ReturnActivity) {
			sendDocument();
		} else {
			// The stored status is used as an ordinal into STATUS.values(), so doc must be
			// non-null and its status within range.
			MTDocument.STATUS curState = MTDocument.STATUS.values()[doc.getStatus()];

			switch (curState) {
			// pending to confirm or given already
			case RECEIVED:
				activityMessenger().showYesNoDialog(R.string.cancel_document_warning,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								MTController.getInst().cancelDocument(doc,
										new SimpleProgressListener<Void>() {

											@Override
											public void onStart(Void data) {
												// Callbacks post their view changes with
												// runOnUiThread, so they work whichever thread
												// invokes them.
												getActivity().runOnUiThread(new Runnable() {

													@Override
													public void run() {
														getActivity()
																.setProgressBarIndeterminateVisibility(true);
													}
												});
											}

											@Override
											public void onEnd(Void data) {
												getActivity().runOnUiThread(new Runnable() {

													@Override
													public void run() {
														getActivity()
																.setProgressBarIndeterminateVisibility(false);
														// SyncActivity is started before the result is set
														// and the host finishes.
														SyncActivity.start(getActivity(), 1, false, false);
														getActivity()
																.setResult(
																		RC_DOC_STATE_CHANGED,
																		getActivity()
																				.getIntent()
																				.putExtra(
																						"docId",
																						docId));
														getActivity().finish();
													}
												});

											}
										});

							}
						});

				break;

			default:
				getController().cancelDocSend(
						new SimpleProgressListener<Void>() {

							@Override
							public void onStart(Void data) {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										getActivity()
												.setProgressBarIndeterminateVisibility(true);
									}
								});
							}

							@Override
							public void onEnd(Void data) {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										getActivity()
												.setProgressBarIndeterminateVisibility(false);
										getActivity()
												.setResult(
														RC_DOC_STATE_CHANGED,
														getActivity()
																.getIntent()
																.putExtra(
																		"docId",
																		docId));
										getActivity().finish();
									}
								});

							}
						});
				break;
			}
		}
	}

	protected abstract BaseDocumentController getController();

	protected abstract void sendDocument();

	/**
	 * A null doc is shown as a new document in progress. Otherwise an InboxEntry found by the
	 * document's guid supplies the icon code and text color, and it takes precedence over the
	 * document's own status.
	 */
	protected void displayDocumentStatus() {

		// Если 1 вход
		if (doc == null) {
			statusText.setText(getText(R.string.doc_in_work));
			statusButton.setText(getText(R.string.doc_ready));
			imgView.setImageResource(R.drawable.st_edit_big);
			return;
		}

		Integer status = null;
		String statusTextColor = null;

		if (doc.getGuid() != null) {
			inboxEntry = (InboxEntry) MT.pm().find(InboxEntry.class,
					doc.getGuid());

			if (inboxEntry != null) {
				status = inboxEntry.getStatusIcon();
				statusTextColor = inboxEntry.getStatusTextColor();
			}
		}

		// Parsed with Color.parseColor, for example "#FF0000". Strings it rejects leave the
		// current color in place.
		if (statusTextColor != null && !"".equals(statusTextColor)) {
			try {
				int color = Color
						.parseColor(statusTextColor);
				statusText.setTextColor(color);
			} catch (Exception e) {
			}
		}

		// Cancelled documents cannot use the status button.
		statusButton.setEnabled(!doc.isCancelled());

		// Shown only for ORDER documents whose status is not NEW; this method never hides it
		// again.
		if (MTDocument.DOCTYPE.values()[doc.getDatatype()].equals(MTDocument.DOCTYPE.ORDER)
				&& !MTDocument.STATUS.values()[doc.getStatus()]
						.equals(MTDocument.STATUS.NEW)) {
			newFromGivenBtn.setVisibility(View.VISIBLE);

		}

		// Если статус из базы за который мы отвечаем
		if (status != null) {

			// Icon code 0 maps to stop, 1 to complete and 2 to delivery, and any other code to
			// cloud. In this branch the button always reads as cancel.
			switch (status) {
			case 0:
				imgView.setImageResource(R.drawable.st_stop_big);
				break;
			case 1:
				imgView.setImageResource(R.drawable.st_complete_big);
				break;
			case 2:
				imgView.setImageResource(R.drawable.st_delivery_big);
				break;

			default:
				imgView.setImageResource(R.drawable.st_cloud_big);
				break;
			}

			statusText.setText(inboxEntry.getStatusTitle());

			statusButton.setText(R.string.doc_cancel);
		}

		// Если статус из документа.
		else {
			CharSequence statusTextStr = null;
			CharSequence statusButtonStr = null;
			int drawable = R.drawable.st_cloud_big;
			// Fallback when no inbox status exists. For example, ACQUIRE_LOCATION shows the GPS
			// icon with the cancel-receive button, and any status not listed shows the outbox
			// icon.
			MTDocument.STATUS curState = MTDocument.STATUS.values()[doc.getStatus()];

			switch (curState) {
			// pending to confirm or given already
			case RECEIVED:
				statusTextStr = getText(R.string.sync_document_received);
				statusButtonStr = getText(R.string.doc_cancel);
				drawable = R.drawable.st_cloud_big;
				break;

			case NEW:
				statusTextStr = getText(R.string.doc_in_work);
				statusButtonStr = getText(R.string.doc_ready);
				drawable = R.drawable.st_edit_big;
				break;

			case ACQUIRE_LOCATION:
				drawable = R.drawable.st_gps_big;
				statusTextStr = getText(R.string.doc_search_coordinates);
				statusButtonStr = getText(R.string.document_cancel_receive);
				break;


			default:
				drawable = R.drawable.st_outbox_big;
				statusTextStr = getText(R.string.doc_ready_to_send);
				statusButtonStr = getText(R.string.document_cancel_receive);
				break;
			}

			imgView.setImageResource(drawable);
			statusText.setText(statusTextStr);
			statusButton.setText(statusButtonStr);
		}

		// Если отменен
		if (doc.isCancelled()) {
			// Cancellation replaces the status text and strikes it through. The else branch clears
			// only that flag, so earlier strike-through is removed and other paint flags are kept.
			statusText.setPaintFlags(statusText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			statusText.setText(R.string.doc_cancelled);
		}

		else {
			statusText.setPaintFlags(statusText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}

	}
}
