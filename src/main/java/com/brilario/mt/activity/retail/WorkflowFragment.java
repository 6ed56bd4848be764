/*
 * Builds a retail outlet's workflow screen as a single ListView. The list holds buttons for
 * creating documents, the outlet's tasks and today's documents for that outlet. TwistedAdapter
 * joins six sub-adapters into one list: three section dividers, the create buttons, the tasks and
 * the documents. It maps each flat list position back to a sub-adapter and a local position, and
 * clicks and context menus use that mapping. Before another activity is opened, the two isReload
 * flags are set. refresh() then re-queries only the lists whose flag is set, clears the flags and
 * rebuilds the combined list. Empty task or document lists are swapped for a one-row placeholder
 * and swapped back once they have rows again.
 */
package com.brilario.mt.activity.retail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.ext.SimpleCursorAdapter;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.android.persistence.MappingOptions;
import com.brilario.android.util.ExtCalendar;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.DocumentJournalActivity;
import com.brilario.mt.activity.RetailProfileActivity;
import com.brilario.mt.activity.SyncActivity;
import com.brilario.mt.activity.TaskActivity;
import com.brilario.mt.activity.checklist.CheckListActivity;
import com.brilario.mt.activity.incass.IncassOrderActivity;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.activity.returns.ReturnActivity;
import com.brilario.mt.adapter.DocListAdapter;
import com.brilario.mt.adapter.ReloadableAdapter;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.ObjectNotFondException;
import com.brilario.mt.controller.ProfileController;
import com.brilario.mt.controller.TaskController;
import com.brilario.mt.controller.WorkflowController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.CheckList;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.InboxEntry;
import com.brilario.mt.entity.IncassOrderToReport;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@ContentView(content=R.layout.retail_workflow_layout)
public class WorkflowFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

	/**
	 * This is the same host activity as wfCallback, cast to its concrete type. It is used for
	 * document status and type lookups in the context menu.
	 */
	RetailWorkflowActivity thisActivity;
	
	/**
	 * The host activity must implement this. The fragment hands it the combined adapter and asks
	 * it to open a document editor.
	 */
	interface WorkflowCallbacks {
		void setWfAdapter(TwistedAdapter adapter);
		void startEditor(Document doc);
	}

	/**
	 * These are positions in the sub-adapter array built in onCreateView(): 1 is the create
	 * buttons, 3 is the retail tasks and 5 is today's documents. An EmptyViewAdapter replaces its
	 * sub-adapter at the same index, so these values stay valid. If the array order changes, these
	 * constants must change with it.
	 */
	final int DOC_CREATE_TASK_IDX = 1; 
	final int TASKS_ADAPTER_IDX = 3; 
	final int DOCS_ADAPTER_IDX = 5; 
	
	@BindView(R.id.tasks_list) 
	ListView tasksList;
	TwistedAdapter adapter;
	LayoutInflater mInflater;
	String retailId;
	DocListAdapter docsAdapter;
	Cursor docsCursor;
	DocTasksListAdapter docTasksAdapter;
	RetailTasksListAdapter retailTasksAdapter;
	Cursor tasksCursor;
	@BindView(R.id.lines_container)
	LinearLayout linesContainer;

	/**
	 * Both flags start true so that the first refresh() from onCreateView() runs both queries.
	 * They are set again before each action that may change the data, and refresh() clears them
	 * once it has reloaded.
	 */
	boolean isReloadDocAdapter=true;
	boolean isReloadTaskAdapter=true;
	
	WorkflowCallbacks wfCallback;

	/**
	 * The host must implement WorkflowCallbacks and be a RetailWorkflowActivity. The fragment
	 * arguments must carry "retailId", because every query here is scoped to it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		wfCallback=(WorkflowCallbacks)activity;
		retailId=getArguments().getString("retailId");
		thisActivity=(RetailWorkflowActivity)getActivity();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflater is kept because TwistedAdapter.reload() later builds EmptyViewAdapter
		// placeholders with it.
		mInflater=inflater;
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		Retail r=MT.pm().find(Retail.class, retailId);
		
        setHasOptionsMenu(true);
		
        // Both cursor adapters start on the current cursor fields. refresh() at the end of this
        // method replaces those with fresh query results.
        docTasksAdapter=new DocTasksListAdapter(mInflater);
        retailTasksAdapter=new RetailTasksListAdapter(getActivity(), tasksCursor);
		docsAdapter=new DocListAdapter(getActivity(), docsCursor);
        
    	// The array order gives indices 0 to 5: a divider, the create buttons, a divider, the
    	// tasks, a divider and the documents. Indices 1, 3 and 5 must match the *_IDX constants.
    	tasksList.setAdapter(new TwistedAdapter(new BaseAdapter[] {
        		//чеклисты и отчеты по задачам по ретейлу
        		new DividerAdapter(getActivity().getLayoutInflater(), getString(R.string.doc_tasks)),
        		docTasksAdapter,
        		//задачи по ретейлу
        		new DividerAdapter(getActivity().getLayoutInflater(), getString(R.string.retail_task)),
				retailTasksAdapter.getCount() == 0 ?
						new EmptyViewAdapter(mInflater, retailTasksAdapter) : retailTasksAdapter,
        		//документы за текущий день
				new DividerAdapter(getActivity().getLayoutInflater(), getString(R.string.current_day_docs)),
				
				docsAdapter.getCount() == 0 ?
						new EmptyViewAdapter(mInflater, docsAdapter) : docsAdapter
    		}));
    	adapter=(TwistedAdapter)tasksList.getAdapter();
    	tasksList.setOnItemClickListener(this);
    	// The host receives the same combined adapter instance that the list uses.
    	wfCallback.setWfAdapter(adapter);

    	// Long-pressing a row calls onCreateContextMenu(), which builds a menu only for task and
    	// document rows.
    	registerForContextMenu(tasksList);
    	
        refresh();
        
		return v;
	}
	
	/**
	 * Binds RetailTask rows from tasksCursor. The "retailTaskId" argument is passed to the base
	 * adapter as the id column.
	 */
	public class RetailTasksListAdapter extends SimpleCursorAdapter implements ReloadableAdapter {

		public RetailTasksListAdapter(Activity context, Cursor cursor) {
			super(
					context, R.layout.retail_workflow_item_layout, cursor,
					"retailTaskId",
					new String[]{},
					new int[]{}
					);
		}

		/**
		 * This moves the adapter's own cursor, so it has to be read on the thread that also binds
		 * rows. The position is local to this sub-adapter, not a list position.
		 */
		public RetailTask getRetailTaskAtPos(int pos) {
			mCursor.moveToPosition(pos);
			return MT.pm().bind(RetailTask.class, mCursor, new MappingOptions(true, true));
		}

        @Override
        public void reload() {
            // Only notifies the list of a change. The new cursor is supplied beforehand by
            // createNewTaskCursor().
            notifyDataSetChanged();
        }
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			RetailTask rt=MT.pm().bind(RetailTask.class, cursor);
			// Tasks whose task or retail object cannot be resolved get no binding. onItemClick()
			// ignores these rows in the same way.
			if(rt.getTask()==null || rt.getRetail()==null) return;
			
			List<Document> taskReportsDocs=WorkflowController.getInst().getTaskReportsDocs(rt);
			
			LinearLayout llView=(LinearLayout)view;
			boolean completed;
			// A task counts as completed only if its completed flag is true and the first report
			// document, if any, is RECEIVED, FOR_SEND or ACQUIRE_LOCATION. For example, a task
			// marked completed whose first report has any other status is drawn as not completed.
			completed=!(taskReportsDocs.size() > 0 && taskReportsDocs.get(0).getStatus()!=MTDocument.STATUS.RECEIVED.ordinal()
					&& taskReportsDocs.get(0).getStatus()!=MTDocument.STATUS.FOR_SEND.ordinal()
					&& taskReportsDocs.get(0).getStatus()!=MTDocument.STATUS.ACQUIRE_LOCATION.ordinal())
					&& rt.getCompleted()!=null && rt.getCompleted();
			String name=rt.getTask().getTitle();
			String status=null;
			// This repeats the completed test from above. A status text is set only for completed
			// tasks: "completed" when successfully is true, otherwise "rejected".
			if(!(taskReportsDocs.size() > 0 && taskReportsDocs.get(0).getStatus()!=MTDocument.STATUS.RECEIVED.ordinal()
					&& taskReportsDocs.get(0).getStatus()!=MTDocument.STATUS.FOR_SEND.ordinal()
					&& taskReportsDocs.get(0).getStatus()!=MTDocument.STATUS.ACQUIRE_LOCATION.ordinal())
					&& rt.getCompleted()!=null && rt.getCompleted()) {
				status=rt.getSuccessfully()!=null && rt.getSuccessfully() ?
					MT.getContext().getString(R.string.status_completed) :
					MT.getContext().getString(R.string.status_rejected);
			}
			
			int icon; 
			// User-managed tasks get the clock icon. Other tasks get the red hammer when high
			// priority and the plain hammer otherwise. The complete icon overrides both once the
			// task is completed.
			if(rt.getUserManaged() != null && rt.getUserManaged())
				icon=R.drawable.clock_blue;
			else
				icon=rt.getTask().getHighPriority()!=null && rt.getTask().getHighPriority() ? 
					R.drawable.red_hammer : R.drawable.hammer;
			if(completed) {
				((ImageView)llView.findViewById(R.id.icon)).setImageResource(R.drawable.st_complete);
			} else {
				((ImageView)llView.findViewById(R.id.icon)).setImageResource(icon);
			}
			((TextView)llView.findViewById(R.id.name)).setText(name);
			if(status != null) ((TextView)llView.findViewById(R.id.details)).setText(status);
		}
		
	}
	
	/**
	 * A one-row placeholder that stands in a sub-adapter slot while the wrapped task or document
	 * adapter is empty. It still wraps that adapter so it can reload it and hand it back.
	 */
	public class EmptyViewAdapter extends BaseAdapter implements ReloadableAdapter {

		private LayoutInflater inflater;
		private ReloadableAdapter adapter;
		
		public EmptyViewAdapter(LayoutInflater inflater, ReloadableAdapter adapter) {
			super();
			this.inflater = inflater;
			this.adapter = adapter;
		}
		
		/**
		 * TwistedAdapter.reload() calls this on the placeholder. It re-queries only when the
		 * matching reload flag is still set. refresh() clears its flags before reloading the
		 * combined adapter, so after refresh() this step does nothing and restoreAdapter() reads
		 * the count that refresh() already loaded.
		 */
		@Override
		public void reload() {
            if(adapter instanceof RetailTasksListAdapter && isReloadTaskAdapter ) {
                createNewTaskCursor();
                adapter.reload();
            } else if(adapter instanceof DocListAdapter && isReloadDocAdapter) {
                createNewDocCursor();
                adapter.reload();
            }
		}
		
		/**
		 * Returns the wrapped adapter once it has at least one row, so TwistedAdapter can put it
		 * back in the slot. Returns null while it is still empty.
		 */
		public ReloadableAdapter restoreAdapter() {
			return ((BaseAdapter)adapter).getCount() > 0 ? adapter : null;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The row text depends on which kind of list is empty. A wrapped adapter of any other type
		 * would leave the text as inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.simple_list_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.item);
			if(adapter instanceof DocListAdapter) {
				tv.setText("Документов нет");
			} else if(adapter instanceof RetailTasksListAdapter) {
				tv.setText("Поручений нет");
			}
			// The no-op listener makes the row handle its own taps. Without it, onItemClick()
			// would treat the placeholder as a real row at local position 0, and for the document
			// slot it would look up a document that does not exist and throw.
			convertView.setClickable(false);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
			return convertView;
		}
		
	}
	
	/**
	 * The create-document buttons, one per TaskItem loaded from preferences. The list is loaded
	 * once, when the adapter is constructed, and onItemClick() switches on each item's doctype.
	 */
	public class DocTasksListAdapter extends BaseAdapter {
		
		private List<WorkflowController.TaskItem> tasks = WorkflowController.loadPreferences();
		private LayoutInflater inflater;
		
		public DocTasksListAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}
		
		@Override
		public int getCount() {
			return tasks.size();
		}
		
		@Override
		public Object getItem(int position) {			
			return tasks.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * TwistedAdapter always passes a null convertView, so a new view is inflated on every
		 * call. Disabling a row therefore never carries over to another row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            int rId = -1;
			CharSequence title = "";
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.doctype_list_item, null);
                // setBackground only exists from Jelly Bean on, so older devices use the
                // deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    convertView.setBackgroundDrawable(null);
                else
                    convertView.setBackground(null);
			}
			ImageView iv = (ImageView) convertView.findViewWithTag("image");
			TextView tv = (TextView) convertView.findViewWithTag("title");
            // Items flagged disabled in preferences are shown at half opacity and disabled. The
            // switch below can disable PROFILE and CHECKLIST rows for their own reasons.
            if(tasks.get(position).isDisabled()) {
                convertView.setEnabled(false);
                convertView.setOnClickListener(null);
                convertView.setAlpha(0.5f);
            }
			switch (tasks.get(position).getDoctype()) {
			case PROFILE:
				rId = R.drawable.profile;
				title = getText(R.string.create_profile);
				// The profile button is greyed out when ProfileController finds no form for this
				// outlet.
				if(ProfileController.getInst().findForm(retailId) == null) {
					convertView.setEnabled(false);
					convertView.setOnClickListener(null);
					convertView.setAlpha(0.5f);
				}
				break;
			case CHECKLIST:
				// If the lookup throws, the exception is reported and the set stays empty, so the
				// checklist button is greyed out as if there were no checklists.
				HashSet<String> checkLists = new HashSet<String>();
				try {
					checkLists=MTController.getInst().checkListsForRetailSynchronous(retailId);
				} catch (ObjectNotFondException e) {
					ActivityExceptionHandler.handleException(e);
				}
				if(checkLists.isEmpty()) {
					convertView.setEnabled(false);
					convertView.setOnClickListener(null);
					convertView.setAlpha(0.5f);
				}
				rId = R.drawable.camera;
				title = getText(R.string.create_checklist);
				break;
			case ORDER:
				rId = R.drawable.kspread;
				title = getText(R.string.create_order);
				break;
			case RETURN:
				rId = R.drawable.return_icon;
				title = getText(R.string.create_return);
				break;
			case TASK_REPORT:
				rId = R.drawable.clock_blue;
				title = getText(R.string.create_task_report);
				break;
			case INCASSORD:
				rId = R.drawable.incass;
				title = getText(R.string.create_incass_order);
				break;
            case STOCK:
                rId = R.drawable.stock_doctype;
                title = getText(R.string.create_stock);
                break;
            // Any other doctype leaves rId at -1 and the title empty, and those values are passed
            // on as they are.
            default:
            	break;
			}
			iv.setImageResource(rId);
			tv.setText(title);
			return convertView;
		}
		
	}

	/**
	 * A single section header row with a fixed title. Its view is inflated again on every call.
	 */
	public class DividerAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private CharSequence title;
		
		public DividerAdapter(LayoutInflater inflater, CharSequence title) {
			this.inflater=inflater;
			this.title=title;
		}
		
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=inflater.inflate(R.layout.main_menu_delimiter, null);
			((TextView)v.findViewById(R.id.text)).setText(title);
			return v;
		}
		
		
	}
	
	/**
	 * Concatenates sub-adapters into one list. The total count is the sum of their counts, and a
	 * flat position maps to the sub-adapter whose range contains it. Slots are replaced in place,
	 * never inserted or removed, so a sub-adapter's index stays stable.
	 */
	public class TwistedAdapter extends BaseAdapter implements ReloadableAdapter {

		/**
		 * Pairs a sub-adapter with a position local to it, as returned by
		 * getSubAdapterWithinNormPos().
		 */
		class SubAdapterInfo {
			BaseAdapter adapter;
			int pos;
			
			SubAdapterInfo(BaseAdapter adapter, int pos) {
				this.adapter=adapter;
				this.pos=pos;
			}
		}
		
		private List<BaseAdapter> adapters=new ArrayList<BaseAdapter>();
		
		public TwistedAdapter(BaseAdapter[] subadapters) {
			Collections.addAll(adapters, subadapters);
		}
		
		/**
		 * Reloadable slots are reloaded, and one that ends up empty is wrapped in a placeholder at
		 * the same index. A placeholder counts as reloadable, but its count is always 1, so it is
		 * never wrapped again. It then reaches the second branch, which puts the real adapter back
		 * if that adapter has rows. Dividers and the create buttons are not reloadable and are
		 * left as they are.
		 */
		@Override
		public void reload() {
			for(BaseAdapter adapter : adapters) {
				int idx=adapters.indexOf(adapter);
				if(adapter instanceof ReloadableAdapter) {
					
						Log.d("ASSISTEX",adapter.getClass().getName()+" reload");
                        ReloadableAdapter ra = (ReloadableAdapter)adapter;
                        ra.reload();
                        // Only the list slot is replaced here. The loop variable still refers to
                        // the real adapter, so the placeholder check below does not apply to it
                        // during this pass.
                        if(adapter.getCount() == 0) {
                            adapters.set(idx, new EmptyViewAdapter(mInflater, ra));
                        }

				}
				if(adapter instanceof EmptyViewAdapter) {
                        ReloadableAdapter ra = ((EmptyViewAdapter)adapter).restoreAdapter();
                        if(ra != null) {
                            adapters.set(idx, (BaseAdapter) ra);
                        }
				}
			}
			notifyDataSetChanged();
		}
		
		public int getSubAdapterIndex(BaseAdapter adapter) {
			return adapters.indexOf(adapter);
		}
		
		@Override
		public int getCount() {
			int count = 0;
			for(BaseAdapter adapter : adapters) {				
				count += adapter.getCount();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			SubAdapterInfo s=getSubAdapterWithinNormPos(position);
			return s.adapter.getItem(s.pos);
		}

		/**
		 * The flat position serves as the id, so ids change whenever an earlier section grows or
		 * shrinks.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubAdapterInfo s=getSubAdapterWithinNormPos(position);
			// The recycled view is dropped because the sections use different row layouts, and
			// this adapter declares no view types. A view recycled from another section would be
			// the wrong kind.
			return s.adapter.getView(s.pos, null, parent);
		}

		/**
		 * Each earlier slot's count is added up to find where a slot starts. For example, with 4
		 * create buttons and 2 tasks, slots start at 0, 1, 5, 6, 8 and 9, so position 7 maps to
		 * slot 3 at local position 1. The method returns null for a position past the last row.
		 */
		public SubAdapterInfo getSubAdapterWithinNormPos(int position) {
			for(BaseAdapter adapter : adapters) {			
				int idx=adapters.indexOf(adapter);
				int num = 0;
				for(int i=0; i < idx; i++) {
					num += adapters.get(i).getCount();
				}
				if(position >= num && position < adapter.getCount() + num) {
					return new SubAdapterInfo(adapter, position - num); 
				}
			}
			return null;
		}
		
	}
	
	/**
	 * The menu is chosen by the slot the pressed row belongs to. Rows in any other slot, and
	 * placeholders, which sit in the task or document slot but are not those adapters, produce no
	 * menu items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View arg1,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, arg1, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		
		TwistedAdapter.SubAdapterInfo s=adapter.getSubAdapterWithinNormPos(pos);
		
		int idx=adapter.getSubAdapterIndex(s.adapter);
		switch(idx) {
		case TASKS_ADAPTER_IDX:
			inflater.inflate(R.menu.task_list_context, menu);
			
			RetailTask rt=retailTasksAdapter.getRetailTaskAtPos(s.pos);
			
			// "Repeat" is offered only for completed, user-managed tasks. "Edit" and "delete" are
			// offered for any user-managed task.
			menu.findItem(R.id.repeat_task).setVisible(rt != null && rt.getCompleted()!=null && rt.getCompleted()
					&& rt.getUserManaged() != null && rt.getUserManaged());
			menu.findItem(R.id.edit_task).setVisible(rt != null && rt.getUserManaged() != null && rt.getUserManaged());
			menu.findItem(R.id.delete_task).setVisible(rt != null && rt.getUserManaged() != null && rt.getUserManaged());
			break;
		case DOCS_ADAPTER_IDX:
			inflater.inflate(R.menu.document_list_context, menu);
			
			Document doc = docsAdapter.getDocumentAtPos(s.pos);
			MTDocument.STATUS status = ((RetailWorkflowActivity)getActivity()).getStatus(doc);
			MTDocument.DOCTYPE type = ((RetailWorkflowActivity)getActivity()).getType(doc);
			
			// Editing, deleting and marking ready apply only to NEW documents. Cash-collection
			// orders and reports cannot be marked ready from here. Receipt can be undone only
			// while the document is FOR_SEND or ACQUIRE_LOCATION. Cancellation is limited to
			// received orders, returns and cash-collection orders that are not already cancelled.
			menu.findItem(R.id.edit).setVisible(status == MTDocument.STATUS.NEW);
			menu.findItem(R.id.new_from_given).setVisible(type == MTDocument.DOCTYPE.ORDER);
			menu.findItem(R.id.delete).setVisible(status == MTDocument.STATUS.NEW);
			menu.findItem(R.id.ready).setVisible(status == MTDocument.STATUS.NEW && thisActivity.getType(doc) != MTDocument.DOCTYPE.INCASSORD && thisActivity.getType(doc) != MTDocument.DOCTYPE.INCASSRPT);
			menu.findItem(R.id.cancel_receive).setVisible(!doc.isCancelled() && (status == MTDocument.STATUS.FOR_SEND || status== MTDocument.STATUS.ACQUIRE_LOCATION));
			menu.findItem(R.id.cancel_document).setVisible(!doc.isCancelled() &&
					status == MTDocument.STATUS.RECEIVED && 
					(type == MTDocument.DOCTYPE.ORDER  || type == MTDocument.DOCTYPE.RETURN || type == MTDocument.DOCTYPE.INCASSORD)
					);
			menu.findItem(R.id.journal).setVisible(doc.getGuid()!=null && status == MTDocument.STATUS.RECEIVED);

            menu.findItem(R.id.showOnMap).setVisible(!(doc.getLocationProvider() == null));

			// The header reads as a per-type prefix, then the guid or a no-number text, then the
			// from-date label and the date as dd.MM.yyyy. Types without a prefix start directly
			// with the number.
			StringBuilder sb = new StringBuilder();
			switch (type) {
			case PROFILE:
				sb.append(getString(R.string.profile_num));
				menu.findItem(R.id.edit).setTitle(getString(R.string.enter_changes));
				break;
			case CHECKLIST:
				sb.append(getString(R.string.checklist_num));
				break;
			case ORDER:
				sb.append(getString(R.string.order_num));
				break;
			case RETURN:
				sb.append(getString(R.string.return_num));
				break;
			case TASK_REPORT:
				sb.append(getString(R.string.task_report_num));
				break;
			case INCASSORD:
				sb.append(getString(R.string.incass_order_num));
				break;
			default:
				break;
			}
			sb.append(doc.getGuid() != null ? doc.getGuid() : getString(R.string.no_number))
			  .append(' ')
			  .append(getString(R.string.from_date))
			  .append(' ')
			  .append(new SimpleDateFormat("dd.MM.yyyy").format(doc.getDate()));
			menu.setHeaderTitle(sb);
			
			break;
		}
	}
	
    /**
     * Context menu selections are offered to each fragment in turn. Returning false while the
     * pager shows DocListFragment lets that fragment handle a menu opened on its own page.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemId = item.getItemId();

		if(((RetailWorkflowActivity)getActivity()).mPagerAdapter.getCurrentFragment() instanceof DocListFragment)
			return false;
		
		TwistedAdapter.SubAdapterInfo s = adapter.getSubAdapterWithinNormPos(info.position);
		int pos = s.pos;
		int subAdapterIndex = adapter.getSubAdapterIndex(s.adapter);
		
		switch(subAdapterIndex) {
		case TASKS_ADAPTER_IDX:
			// Task actions re-query the tasks. For tasks that are not user-managed, the document
			// list is re-queried as well.
			isReloadTaskAdapter=true;
			RetailTask rt=retailTasksAdapter.getRetailTaskAtPos(pos);
			if(rt.getUserManaged() == null || !rt.getUserManaged()) {
				isReloadDocAdapter=true;
			}
			handleTaskOnContextItem(rt, itemId, retailTasksAdapter);
			break;
		case DOCS_ADAPTER_IDX:
			isReloadDocAdapter=true;
			handleDocListOnContextItem(docsAdapter.getDocumentAtPos(pos,true), itemId, docsAdapter);
			break;
		}
		
		return true;
	}
	
	/**
	 * Delete and repeat reload the given adapter only after the controller reports completion in
	 * onEnd. Edit opens the task editor, and the reload flags set by the caller take effect on the
	 * next refresh().
	 */
	private void handleTaskOnContextItem(final RetailTask rt, int itemId, final ReloadableAdapter adapter) {
		switch (itemId) {
		case R.id.delete_task:
			TaskController.getInst().deleteTask(rt, new SimpleProgressListener<Void>(){
				@Override
				public void onEnd(Void result) {
					super.onEnd(result);
					adapter.reload();
				}
			});
			break;
		case R.id.edit_task:
			TaskActivity.editTask(getActivity(), rt.getTask().getTaskId(), retailId);
			break;
		case R.id.repeat_task:
			// Clearing completed makes the task match the "completed is null" condition of the
			// task query again, and it is drawn as not completed.
			rt.setCompleted(null);
			TaskController.getInst().saveRetailTask(rt, new SimpleProgressListener<Void>() {
				@Override
				public void onEnd(Void result) {
					super.onEnd(result);
					adapter.reload();
				}
			});
			break;
		}
	}
	
	/**
	 * Runs the chosen document action. Delete and cancel ask for confirmation first, show the
	 * indeterminate progress bar while the controller works, and hide it on the UI thread when it
	 * finishes.
	 */
	public void handleDocListOnContextItem(final Document doc, int itemId, final ReloadableAdapter adapter) {
		switch (itemId) {
        case R.id.showOnMap:
            String lat = String.valueOf(doc.getLatitude());
            String lon = String.valueOf(doc.getLongitude());
            // The geo URI carries the coordinates both as the map centre and as the query, so a
            // map app opens with a marker at the document's location.
            final String  geoUri = "geo:" + lat + "," + lon + "?q=" + String.valueOf(doc.getLatitude()) + "," + String.valueOf(doc.getLongitude());
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(geoUri)));
            break;
		case R.id.preview:
			wfCallback.startEditor(doc);
			break;
		case R.id.edit:
			wfCallback.startEditor(doc);
			break;
        case R.id.journal:
            DocumentJournalActivity.start(getActivity(), doc.getGuid());
            break;
		case R.id.new_from_given:
			if(((RetailWorkflowActivity)getActivity()).getType(doc) == MTDocument.DOCTYPE.ORDER) {
				// A new order can be copied only while the document's retail outlet still exists
				// locally. Otherwise the user gets an alert.
				if(MT.pm().find(Retail.class, doc.getRetailId()) == null) {
                    activityMessenger().showAlert(R.string.can_not_create_for_broken_retail);
                } else {
                    OrderActivity.newFromGiven(getActivity(), doc, 0);
                }
			} else {
				activityMessenger().showAlert("not supported this");
			}
			break;
		case R.id.ready:
			((RetailWorkflowActivity)getActivity()).changeDocState(doc,MTController.getInst().nextStatusForSend(doc));
			break;
		case R.id.cancel_receive:
			((RetailWorkflowActivity)getActivity()).changeDocState(doc,MTDocument.STATUS.NEW);
			break;
		case R.id.cancel_document:
			boolean canCancelDoc=true;
			// A cash-collection order cannot be cancelled once any IncassOrderToReport row refers
			// to its guid. Other document types can always be cancelled from here.
			if(doc.getDatatype()==MTDocument.DOCTYPE.INCASSORD.ordinal()) {
				canCancelDoc = MT.pm().query(IncassOrderToReport.class).whereEqual("incassOrderGuid", doc.getGuid()).list().isEmpty();
			}
			
			if(canCancelDoc) {
				activityMessenger().showYesNoDialog(R.string.cancel_document_warning, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MTController.getInst().cancelDocument(doc, new SimpleProgressListener<Void>() {
							@Override
							public void onStart(Void result) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										getActivity().setProgressBarIndeterminateVisibility(true);
									}
								});
							}
							@Override
							public void onEnd(Void result) {
								// The callback may arrive after the fragment has left its
								// activity. Nothing is done in that case.
								if (getActivity() == null) return;
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										getActivity().setProgressBarIndeterminateVisibility(false);
										// After a successful cancel a sync run is started, while a
										// delete below only refreshes the local lists.
										SyncActivity.start(getActivity(), 1, false, false);
									}
								});
							}
						});
					}
				});
			} else {
				activityMessenger().showAlert("Документ не может быть отменен, так как он уже закрыт отчетом об инкассации");
			}
			break;
		case R.id.delete:
			activityMessenger().showYesNoDialog(R.string.sure_delete_order_question, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MTController.getInst().deleteDocument(doc, new SimpleProgressListener<Void>() {
						@Override
						public void onStart(Void args) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getActivity().setProgressBarIndeterminateVisibility(true);
								}
							});
						}
						@Override
						public void onEnd(Void result) {
							if (getActivity() == null) return;
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getActivity().setProgressBarIndeterminateVisibility(false);
									isReloadDocAdapter=true;
									refresh();
								}
							});
						}
					});
				}
			});
			break;
		}
	}
	
	/**
	 * Handles taps by slot. Each branch sets the reload flags for the data the opened screen can
	 * change, and the next refresh() re-queries only those lists. Taps on dividers match no case
	 * and are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View clickedView, int position,
			long id) {
		TwistedAdapter.SubAdapterInfo s=adapter.getSubAdapterWithinNormPos(position);
		int pos = s.pos;
		
		int idx=adapter.getSubAdapterIndex(s.adapter);
		switch(idx) {
		case DOC_CREATE_TASK_IDX:
			WorkflowController.TaskItem it = (WorkflowController.TaskItem)s.adapter.getItem(pos);
			switch (it.getDoctype()) {
			case PROFILE:
				isReloadDocAdapter=true;
				RetailProfileActivity.start(getActivity(), retailId, 0);
				break;
			case CHECKLIST:
				isReloadDocAdapter=true;
				createCheckList(getActivity(), retailId, 0);
				break;
			case ORDER:
				isReloadDocAdapter=true;
				OrderActivity.newDocument(getActivity(), retailId, 0, OrderActivity.MODE.ORDER, true);
				break;
			case RETURN:
				isReloadDocAdapter=true;
				ReturnActivity.newDocument(getActivity(), retailId, 0);				
				break;
			case TASK_REPORT:
				isReloadTaskAdapter=true;
				TaskActivity.newTask(getActivity(), retailId);
				break;
			case INCASSORD:
				isReloadDocAdapter=true;
				IncassOrderActivity.newDocument(getActivity(), retailId, 0);
				break;
            case STOCK:
				isReloadDocAdapter=true;
                OrderActivity.newDocument(getActivity(), retailId, 0, OrderActivity.MODE.STOCK, true);
                break;
			default:
				// Reaching this means a create button was configured with a doctype that has no
				// editor here.
				throw new RuntimeException("Can't create the document of this type");
			}
			break;
		case DOCS_ADAPTER_IDX:
			isReloadDocAdapter=true;
			Document doc = docsAdapter.getDocumentAtPos(pos);
			if(doc == null)
				throw new RuntimeException("No doc, pos = "+pos+" docsAdapter count ="+docsAdapter.getCount());
			wfCallback.startEditor(doc);
			break;
		case TASKS_ADAPTER_IDX:
			isReloadTaskAdapter=true;
			RetailTask rt = retailTasksAdapter.getRetailTaskAtPos(pos);
			// Tasks that could not be resolved are ignored, matching how bindView() leaves their
			// rows unbound.
			if(rt==null || rt.getTask()==null || rt.getRetail()==null) return;
			if(rt.getUserManaged() == null || !rt.getUserManaged()) {
				isReloadDocAdapter=true;
			}
			TaskActivity.viewTask(getActivity(), rt.getTask().getTaskId(), rt.getRetail().getRetailId());
			break;
		}
	}

    /**
     * Each flag is cleared right after its list is re-queried. The combined adapter is reloaded
     * last, so placeholders see the new counts and swap in or out without running a second query.
     */
    public void refresh() {
    	Log.d("ASSISTEX", "isReloadDocAdapter = "+isReloadDocAdapter+" isReloadTaskAdapter = "+isReloadTaskAdapter);
		if(isReloadDocAdapter) {
			createNewDocCursor();
			docsAdapter.reload();
			isReloadDocAdapter=false;
		}

		if(isReloadTaskAdapter) {
			createNewTaskCursor();
			retailTasksAdapter.reload();
			isReloadTaskAdapter=false;
		}

		adapter.reload();
    }
    
	private void createNewDocCursor() {
		Log.d("ASSISTEX", "*** create new doc cursor");
		// Selects the outlet's documents dated within today, from the start of today up to but not
		// including the start of tomorrow, newest first. The left join adds the inbox status icon
		// and colour where an entry exists. Dates are compared as epoch milliseconds passed as
		// strings.
		String query="select d.*,ie.statusIcon, ie.statusTextColor from "+Document.class.getSimpleName()+" d "
					+"left join "+InboxEntry.class.getSimpleName()+" ie "
					+"on d.guid=ie.documentId "
					+" where d.retailId=? and d.date>=? and d.date<? "
					+"order by date desc";
		ExtCalendar cal = new ExtCalendar(new Date()).rollToDayStart();
		docsCursor=MT.db().rawQuery(
				query, 
				new String[]{retailId, 
						String.valueOf(cal.getTime().getTime()), 
						String.valueOf(cal.nextDay(1).getTime().getTime())});
		docsAdapter.changeCursor(docsCursor);
	}

	private void createNewTaskCursor() {
		Log.d("ASSISTEX", "*** create new task cursor");
		// Keeps tasks that are not completed (completed is null or the string 'false') and tasks
		// whose report date is after the start of today. Completed tasks therefore stay visible
		// for the rest of the day they were reported.
		tasksCursor=MT.db().rawQuery(
				"select * from RetailTask rt where rt.retailId=? and (rt.completed is null or rt.completed='false' or rt.reportDate>?)", 
				new String[]{retailId, Long.toString(new ExtCalendar(new Date()).rollToDayStart().getTime().getTime())});
		retailTasksAdapter.changeCursor(tasksCursor);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Both cursors are first created by the refresh() at the end of onCreateView(). Those cursors,
	 * or later replacements, are closed here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		docsCursor.close();
		tasksCursor.close();
	}

	/**
	 * The checklist list is filled by the controller into the given list. With exactly one
	 * checklist, it is opened directly. Otherwise, including when there are none, a chooser dialog
	 * lists the checklist titles on the UI thread.
	 */
	public void createCheckList(final Activity context, final String retailId, final int reqCode) {
		final List<CheckList> items=new ArrayList<CheckList>();
			
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.choose_check_list));	
		
		MTController.getInst().loadCheckLists(new SimpleProgressListener<Void>() {
			@Override
			public void onEnd(Void args) {
				super.onEnd(args);
				if(items.size() == 1) {
					CheckListActivity.newDocument(context, retailId, items.get(0).getCheckListId(), reqCode);
				} else if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						CharSequence[] names = new CharSequence[items.size()];
						int i=0;
						for(CheckList cl : items)
							names[i++] = cl.getTitle();
						
						builder.setItems(names, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						    	// Dereferencing the id makes a null checklist id fail here, before
						    	// the activity is started.
						    	items.get(item).getCheckListId().getClass();
						    	CheckListActivity.newDocument(context, retailId, items.get(item).getCheckListId(), reqCode);
						    }
						});
						
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}

		}, retailId, items);
	}

}
