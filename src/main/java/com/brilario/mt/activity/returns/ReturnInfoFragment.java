/*
 * Document info screen for a return, bound to the ReturnController singleton. It adds no hard
 * attributes and supplies no extra layout. Sending refuses an empty return with an alert;
 * otherwise it saves through the controller and, when saving ends, returns the document id to the
 * caller and closes the activity.
 */
package com.brilario.mt.activity.returns;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.annotation.ContentView;
import com.brilario.mt.R;
import com.brilario.mt.activity.DocInfoFragment;
import com.brilario.mt.adapter.DocAttributeItem;
import com.brilario.mt.controller.BaseDocumentController;
import com.brilario.mt.controller.ReturnController;
import com.brilario.mt.dom.MTDocument;

import java.util.List;

@ContentView(content = R.layout.doc_info_fragment)
public class ReturnInfoFragment extends DocInfoFragment {
	
	private ReturnController controller;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The cast needs getController to return a ReturnController, which the override below
		// does.
		controller = (ReturnController) getController();
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void addHardAttributesTo(List<DocAttributeItem> attributes) {
	}

	@Override
	protected void sendDocument() {
		if (ReturnController.getInst().isEmpty()) {
			activityMessenger().showAlert(R.string.unable_save_empty_order);
		} else {
			// The activity is finished only in onEnd, so it stays open until the save completes.
			ReturnController.getInst().save(true, new SimpleProgressListener<Void>() {

				@Override
				public void onEnd(Void result) {
					super.onEnd(result);

					MTDocument doc = ((MTDocument) getController()
							.getDocument());
					// The saved document's id goes back in the "docId" extra under result code
					// RC_DOC_STATE_CHANGED, and the caller has to check for that exact code.
					getActivity().setResult(RC_DOC_STATE_CHANGED, getActivity().getIntent().putExtra("docId", doc.getDocumentId()));
					getActivity().finish();
				}

			});
		}
	}

	@Override
	protected BaseDocumentController getController() {
		return ReturnController.getInst();
	}

	@Override
	protected View getDocInfoLayout() {
		return null;
	}


}
