/*
 * Shows documents from the local database, left-joined with their inbox status icon and colour and
 * filtered by the type and period held in DocumentsListActivity. createNewCursor builds the SQL
 * from those filter values and swaps the resulting cursor into a DocListAdapter. It runs once at
 * view creation and again from refresh when the controller reports a database change while the
 * fragment is started, or on the next start after such a change. The host activity must implement
 * onEditDocument: it receives taps to open a document and is handed this fragment and its adapter.
 */
package com.brilario.mt.activity.documentslist;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.android.persistence.MappingOptions;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.adapter.DocListAdapter;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.InboxEntry;
import com.brilario.mt.entity.Retail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 *	Фрагмент для показа списка документов.
 */
@ContentView(content = R.layout.list, contextMenu = R.menu.document_list_context, optionsMenu = R.menu.document_list_options)
public class DocListFragment extends BaseFragment {

	@BindView(android.R.id.list)
	ListView listView;

	@BindView(android.R.id.empty)
	TextView emptyLabel;

	/*
	 * адаптер списка
	 */
	private DocListAdapter adapter = null;
	/*
	 * курсор по списку
	 */
	private Cursor cursor;
	/*
	 * true, если что-то меняли в списке, для того чтобы обновить контент
	 */
	private boolean changed = false;
	/*
	 * true, если фрагмент виден и стартовал
	 */
	private boolean started = false;
	
	/*
	 * ретейл
	 */
	private Retail retail = null;
	
	/**
	 * Ссылка на окружающую активити
	 */
	private DocumentsListActivity thisActivity = null;
	
	
	/*
	 * Интерфейс редактирования документов из списка 
	 */
	onEditDocument mCallback;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		
		thisActivity = (DocumentsListActivity) getActivity();
		
		final MappingOptions options = new MappingOptions();
		options.setLazyBlod(false);
		options.setLazyManyToOne(false);
		// At this point cursor is still null on first creation. The adapter must exist before
		// createNewCursor, which calls changeCursor and reload on it.
		adapter = new DocListAdapter(thisActivity, cursor);
		createNewCursor();
		emptyLabel.setText(getString(R.string.no_documents));
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyLabel);
		registerForContextMenu(listView);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// This relies on onAttach having stored the host activity as onEditDocument.
				mCallback.startEditor(adapter.getDocumentAtPos(pos));
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Returning false leaves the long press unconsumed, so the context menu registered
				// above can open.
				return false;
			}
		});
		
		// The listener registered here is removed in onDestroy.
		MTController.getInst().addListener(changesListener);
		
		mCallback.setFragment(this);
		mCallback.setAdapter(adapter);
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Этот метод вызывается для активити, чтобы присоединить к нему фрагмент.

	    // Убеждаемся, что класс-хозяин зарегистрировал интерфейс обратного вызова.
	    // Если нет, то пишем в лог
	    try {
	        // When the cast fails, the error is only logged and mCallback stays null.
	        mCallback = (onEditDocument) activity;
	    } catch (ClassCastException e) {
	        Log.d("MTAPP", activity.toString()
	                + " must implement OnFieldClickListener");
	    }
		
	}

	/**
	 * Подписываемся на изменения контена
	 */
	private MTListener changesListener = new MTListener() {
		@Override
		public void onDbChanged() {
			Log.d("MTAPP", "Activity " + DocumentsListActivity.class.getSimpleName() + " got refresh notify");
			// The flag is set before refresh, so a change that arrives while the fragment is
			// stopped is kept and applied in onStart.
			changed = true;
			refresh();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		started = true;
		// This re-queries only if a change arrived earlier, because changed starts false.
		refresh();
	}

	@Override
	public void onStop() {
		super.onStop();
		started = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This closes the cursor created most recently by createNewCursor.
		cursor.close();
		MTController.getInst().removeListener(changesListener);
	}

	
	
	/**
	 * Создаём новый курсор
	 */
	public void createNewCursor(){
		
		final List<String> whereArgs = new ArrayList<String>();
		final StringBuilder sql = new StringBuilder();
		
		sql.append("select d.*,ie.statusIcon, ie.statusTextColor from ")
			.append(Document.class.getSimpleName())
		   .append(" d left join ")
		   .append(InboxEntry.class.getSimpleName())
		   .append(" ie on d.guid=ie.documentId ");
		// where_params always equals whereArgs.size() and is used to size the argument array.
		int where_params = 0; // подсчёт параметров для запроса, чтобы правильно сформировать массив аргументов
		boolean no_where = true; //признак первого условия
		
		// Each present filter adds "where" if it is the first condition, or " and " otherwise. For
		// example, a type plus a start date gives "... where d.datatype=? and d.date>=? order by
		// date desc" with two arguments.
		if(thisActivity.getDocType() != null){
			sql.append("where ");
			whereArgs.add(Integer.toString(thisActivity.getDocType()));
			
			sql.append("d.datatype=?");
			no_where = false;
			where_params++;
		}
	
		if(thisActivity.getPeriodStart() != null){
			if(no_where){
				sql.append("where ");
				no_where = false;
			} 
			else sql.append(" and ");
			// Dates are compared as epoch milliseconds passed as strings.
			whereArgs.add(Long.toString(thisActivity.getPeriodStart().getTime()));
			sql.append("d.date>=?");
			where_params++;
		}
		
		// no_where is not updated here because this is the last condition.
		if(thisActivity.getPeriodEnd() != null){
			if(no_where){
				sql.append("where ");
			} 
			else sql.append(" and ");

			// This makes the end bound exclusive, set to the following midnight. For example, an
			// end of some day at 14:30 moves one day forward and is reset to 00:00:00.000, so
			// "d.date<?" takes in the whole end day. getGreatestMinimum(HOUR_OF_DAY) is 0.
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(thisActivity.getPeriodEnd());
			cal.add(Calendar.DAY_OF_WEEK, 1);
			cal.set(Calendar.HOUR_OF_DAY, cal.getGreatestMinimum(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			whereArgs.add(Long.toString(cal.getTime().getTime()));
			
			sql.append("d.date<?");
			where_params++;
		}
		
		// This space separates the last condition from "order by". Without conditions, the join
		// clause already ends with a space.
		if(!no_where){
			sql.append(" ");
		}
		
		sql.append("order by date desc");
		
		// The query runs on the calling thread, and the adapter then takes the new cursor and
		// reloads.
		cursor = MT.db().rawQuery(sql.toString(), (String[]) whereArgs.toArray(new String[where_params]) );
		adapter.changeCursor(cursor);
		adapter.reload();

	}
	
	public DocListAdapter getAdapter() {
		return adapter;
	};
	
	/*
	 * Если фрагмент присоединён и есть изменения в контенте, то обновляем
	 */
	private void refresh() {
		// The query runs only when the fragment is started and a change is pending. changed is
		// cleared at once, while the query itself runs later on the UI thread.
		if (started && changed) {
			thisActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("MTAPP", "Activity " + DocumentsListActivity.class.getSimpleName() + " call reload data");
					
					createNewCursor();
				}
			});
			changed = false;
		}
	}
	
	/**
	 * Интерфейс с контейнером. Позволяет активити среагировать на выбор документа из списка
	 */
    public interface onEditDocument {
        /**
         * Called with the document at the tapped row.
         */
        public void startEditor(Document doc);
        /**
         * Gives the host the adapter created in onCreateView.
         */
        public void setAdapter(DocListAdapter adapter);
        /**
         * Gives the host this fragment once its view is built.
         */
        public void setFragment(DocListFragment docListFragment);
    }
    
    
}
