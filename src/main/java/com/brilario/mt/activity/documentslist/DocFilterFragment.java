/*
 * Builds the filter panel for the documents list: a list of document types headed by an "all
 * documents" row, a dialog of fixed periods, and start and end date fields that open date pickers.
 * Each choice is pushed into the hosting DocumentsListActivity through its setters, so the
 * activity holds the filter state and this fragment only shows it. The bound views are injected by
 * super.onCreateView, so they are usable only after that call. The adapter's constructor fills
 * docTypeFilterItems when the fragment is constructed, so the list exists before any click handler
 * reads it.
 */
package com.brilario.mt.activity.documentslist;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.mt.R;
import com.brilario.mt.activity.documentslist.DocumentsListActivity.PERIOD_STATE;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTDocument.DOCTYPE;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@ContentView(content = R.layout.doc_filter)
/*
 * Фрагмент фильтров списка документов
 */

public class DocFilterFragment extends BaseFragment implements OnItemClickListener, OnClickListener {
	/**
	 * Ссылка на главную активити
	 */
	DocumentsListActivity thisActivity;
	
	/*
	 * Внедряемые вью компоненты 
	 */
	@BindView(R.id.types) ListView typesList;
	/**
	 * Both date fields hold text in the dd.MM.yyyy pattern. The custom-period branch parses them
	 * and the date picker writes them in that pattern.
	 */
	@BindView(R.id.start) TextView startDt;
	@BindView(R.id.end) TextView endDt;
	/**
	 * This container holds the two date fields. Only the "no period" choice hides it.
	 */
	@BindView(R.id.custom_period) LinearLayout custom_period;
	@BindView(R.id.period) TextView period;
	
	/**
	 * Адаптер для списка видов документов
	 */
	DocTypeAdapter docType = new DocTypeAdapter();
	/**
	 * Формат даты для задания периода
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * Список типов документов, доступных для фильтра + всё. 
	 * В элемент списка заносится порядковый номер типа
	 */
	private List<Integer> docTypeFilterItems;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// This call inflates the layout and injects the bound views, so every access to typesList,
		// period and the date fields below must come after it.
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		
		
		// The cast fails with ClassCastException under any other host activity. Every handler in
		// this class relies on thisActivity being set here.
		thisActivity = (DocumentsListActivity) getActivity();
		
		typesList.setAdapter(docType);
		typesList.setOnItemClickListener(this);
		
		// This local formatter uses the same pattern as dateFormat. Both fields start showing the
		// current day.
		final SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy");
		startDt.setText(dt.format(new Date()));
		endDt.setText(dt.format(new Date()));
		/*
		 * обработчик отвечает за создание диалога с выбором одного из заданных фиксированных периодов
		 */
		period.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
				builder.setTitle(R.string.choose_period);
				builder.setItems(R.array.period_array, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The fields are made visible first, so every choice except index 0 leaves
						// them shown.
						custom_period.setVisibility(View.VISIBLE);
						String str = "";
						
						/*
						 * В зависимости от выбранного пункта заполняем строку параметров периода и данные в активити
						 */
						switch (which) {
						// Index 0 clears the period. str stays empty, so the label shows only the
						// item text.
						case 0: 
							thisActivity.setPeriodState(PERIOD_STATE.NO_PERIOD);
							custom_period.setVisibility(View.GONE);
							break;
						case 1:
							str = DOCUMENTS_FOR;
							thisActivity.setPeriodState(PERIOD_STATE.TODAY);
							break;
						case 2:
							str = DOCUMENTS_FOR;
							thisActivity.setPeriodState(PERIOD_STATE.YESTERDAY);
							break;
						case 3:
							// This keeps DOCUMENTS_FOR up to and including its first space, so the
							// week and month labels get a shorter prefix than today and yesterday.
							// indexOf finds the first space, and the +1 keeps that space in the
							// result.
							str = DOCUMENTS_FOR.substring(0, DOCUMENTS_FOR.indexOf(" ")+1);
							thisActivity.setPeriodState(PERIOD_STATE.WEEK);
							break;
						case 4:
							str = DOCUMENTS_FOR.substring(0, DOCUMENTS_FOR.indexOf(" ")+1);
							thisActivity.setPeriodState(PERIOD_STATE.MONTH);
							break;
						// For the custom period, start and end come from whatever the date fields
						// show. Text that fails to parse falls back to the current time, so both
						// setters always receive a non-null date before the state becomes CUSTOM.
						case 5:
							str = DOCUMENTS_FOR;
							Date start;
							try {
								start = dateFormat.parse(startDt.getText().toString());
							} catch (ParseException e) {
								start = new Date();
							}
							thisActivity.setPeriodStart(start);
							
							Date end;
							try {
								end = dateFormat.parse(endDt.getText().toString());
							} catch (ParseException e) {
								end = new Date();
							}
							thisActivity.setPeriodEnd(end);
							thisActivity.setPeriodState(PERIOD_STATE.CUSTOM);
							break;
						
						}
	
						/*
						 * Для любого из выбранных периодов заполняем поля фильтра, кроме режима задания периода пользователем
						 */
						if(which != 0 && which != 5){
							// For the fixed periods, the fields are refreshed from the activity's
							// getters right after setPeriodState. This makes them show the dates
							// the activity now holds.
							startDt.setText(dt.format(thisActivity.getPeriodStart()));
							endDt.setText(dt.format(thisActivity.getPeriodEnd()));
						}
						// The label is the prefix chosen above plus the selected period_array
						// entry. For example, choice 1 gives the full DOCUMENTS_FOR followed by
						// item 1's text.
						period.setText(str + getResources().getStringArray(R.array.period_array)[which]);
					}						
				});
				builder.setCancelable(true);
				builder.show();
			}});
		/*
		 * Устанавливаем собой в качестве слушателя изменения даты для полей начальной и конечной дат периода. 
		 */
		startDt.setOnClickListener(this);
		// Both date fields share this fragment's onClick, which tells them apart by view id.
		endDt.setOnClickListener(this);
		return view;
	}
	
	/**
	 * Строка текста для задания периода
	 */
	private String DOCUMENTS_FOR = "документы за ";
	
	/**
	 * Position 0 is the "all documents" row and is left unchecked, while any other tapped row is
	 * checked. The stored value at that position is passed on, so choosing "all" sends ALL_DOCS
	 * (-1) to setDocType, not null.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		/*
		 * Отметку ставим на всех типах документах кроме первого
		 */
		if(position == 0){
			typesList.setItemChecked(position, false);
		}
		else{
			typesList.setItemChecked(position, true);
		}
		
		/*
		 * заполняем значение фильтра типа документа
		 */
		thisActivity.setDocType(docTypeFilterItems.get(position));
	}
	
	
	/**
	 * Адаптер списка типов документов
	 */
	private class DocTypeAdapter extends BaseAdapter{
		
		/**
		 * This marks the "all documents" row. Enum ordinals are zero or greater, so -1 cannot
		 * collide with a real type.
		 */
		private final int ALL_DOCS = -1;
		
		/**
		 * The constructor writes the outer fragment's list: ALL_DOCS first, then each DOCTYPE
		 * ordinal in declaration order. As a result, row i for i ≥ 1 holds ordinal i-1.
		 */
		public DocTypeAdapter() {
			docTypeFilterItems = new ArrayList<Integer>();
			docTypeFilterItems.add(ALL_DOCS);
			for(DOCTYPE doctype : MTDocument.DOCTYPE.values()){
				docTypeFilterItems.add(doctype.ordinal());
			}
		}
		
		
		@Override
		public int getCount() {
			return docTypeFilterItems.size();
		}

		@Override
		public Object getItem(int position) {
			return docTypeFilterItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position, so it does not identify a document type on its
			// own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and only a null convertView is inflated. The layout must contain
			// views tagged "image" and "title", because both are looked up by tag.
			if ( convertView == null ) {
		        convertView = thisActivity.getLayoutInflater().inflate( R.layout.doctype_list_item, null );
		    }
			final ImageView iv = (ImageView) convertView.findViewWithTag("image");
			final TextView tv = (TextView) convertView.findViewWithTag("title");
			final int res;
			final String str; 
			// The "all documents" row hides its icon and shows the all_documents string.
			if(docTypeFilterItems.get(position) == ALL_DOCS){
				iv.setVisibility(View.GONE);
				res = -1;
				str = getText(R.string.all_documents).toString();
			}
			else{
				iv.setVisibility(View.VISIBLE);
				// The stored ordinal is mapped back to its enum constant to pick the icon and
				// label. A constant not listed falls to default, which gives res -1 and empty
				// text.
				switch(MTDocument.DOCTYPE.values()[docTypeFilterItems.get(position)]){
				case ORDER:
					res = R.drawable.kspread;
					str = getText(R.string.doctype_order).toString();
					break;
				case RETURN:
					res = R.drawable.return_icon;
					str = getText(R.string.doctype_return).toString();
					break;
				case TASK_REPORT:
					res = R.drawable.red_hammer;
					str = getText(R.string.doctype_task_report).toString();
					break;
				case CHECKLIST:
					res = R.drawable.camera;
					str = getText(R.string.doctype_mr_report).toString();
					break;
				case PROFILE:
					res = R.drawable.profile;
					str = getText(R.string.doctype_profile).toString();
					break;
				case STOCK: 
					res = R.drawable.stock_doctype;
					str = getText(R.string.doctype_stock).toString();
					break;
				case INCASSORD :
					res = R.drawable.incass;
					str = getText( R.string.incass_order_type).toString();
					break;
				case INCASSRPT :
					res = R.drawable.incassreport;
					str = getText( R.string.incass_report).toString();
					break;
				default: 
					res = -1;
					str = "";
					break;
				}
				
			}
			iv.setImageResource(res);
			tv.setText(str);
			
			return convertView;
		}
		
	}
	
	
	
	/**
	 * Opens a date picker for the tapped field. The picker is preset to the activity's start or
	 * end date, or to today when that date is null.
	 */
	@Override
	public void onClick(View v) {
		GregorianCalendar calendar = new GregorianCalendar();
		final TextView field = (TextView)v;
		/*
		 * Ставим на календаре дату начальную или конечную из фильтра. если не задано то на текущую
		 */
		calendar.setTime(new Date());	
		
		// The view id decides which bound is read: R.id.start reads the period start and R.id.end
		// reads the period end.
		if(field.getId() == R.id.start && thisActivity.getPeriodStart() != null) calendar.setTime(thisActivity.getPeriodStart());
		if(field.getId() == R.id.end && thisActivity.getPeriodEnd() != null) calendar.setTime(thisActivity.getPeriodEnd());

		
		final DatePickerDialog picker = new DatePickerDialog(getActivity(), new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// The picked day becomes midnight in the default time zone. DatePicker supplies a
				// zero-based month, which is what GregorianCalendar expects, so no adjustment is
				// needed.
				GregorianCalendar calendar = new GregorianCalendar(year,monthOfYear,dayOfMonth);
				Date set = calendar.getTime();
				
				/*
				 * Обновляем на форме текстовые поля с дата 
				 */
				field.setText(dateFormat.format(set));
				
				/*
				 * Если меняем начальную дату, то нужно обновить начальную дату фильтра
				 */
				if(field.getId() == R.id.start) thisActivity.setPeriodStart(calendar.getTime());
				
				/*
				 * Если меняем конечну дату, то нужно обновить конечную дату фильтра
				 */
				if(field.getId() == R.id.end) thisActivity.setPeriodEnd(calendar.getTime());
				
				/*
				 * Если адаптер списка документов есть, то перечитываем документы
				 */
				if(thisActivity.listAdapter != null) thisActivity.listAdapter.reload();
				// After a manual date change, the label uses the full prefix and the last entry of
				// period_array. The state is then set to CUSTOM.
				period.setText(DOCUMENTS_FOR + getResources().getStringArray(R.array.period_array)[getResources().getStringArray(R.array.period_array).length-1]);
				thisActivity.setPeriodState(PERIOD_STATE.CUSTOM);
			}
	} ,calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	
	// The picker is shown without blocking. The field and the filter change only inside onDateSet.
	picker.show();
	
	}
	
}
