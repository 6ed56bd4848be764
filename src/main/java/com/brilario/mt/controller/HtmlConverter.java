/*
 * Builds the HTML pages that preview each kind of document, plus a page listing the
 * cash-collection balance of one legal person. toHtml picks a builder by the document's runtime
 * type. Each builder opens the page with header(), writes a two-column title table with
 * appendTitleRow(), writes a bordered item table with td(), and then closes BODY and HTML itself.
 * The balance page reads the local database through cursors in a fixed sequence of display
 * methods. Those methods share one StringBuilder, a map of collected sums per order and a set of
 * orders already drawn.
 */
package com.brilario.mt.controller;

import android.database.Cursor;
import android.util.Log;

import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.Util;
import com.brilario.mt.activity.LocalStorageWebClient;
import com.brilario.mt.dom.CheckValue;
import com.brilario.mt.dom.MTCheckReport;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTIncassOrder;
import com.brilario.mt.dom.MTIncassReport;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTOrder;
import com.brilario.mt.dom.MTProfile;
import com.brilario.mt.dom.MTReturn;
import com.brilario.mt.dom.MTStock;
import com.brilario.mt.dom.MTTaskReport;
import com.brilario.mt.dom.RetailProperty;
import com.brilario.mt.dom.ReturnItem;
import com.brilario.mt.entity.LegalPerson;
import com.brilario.mt.entity.Ware;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static and keep no state between calls. Every builder returns a complete page
 * string. User text goes through htmlFilter before it is inserted. Labels come from string
 * resources through MT.getContext(), so a context must be available before any method here is
 * called.
 */
public class HtmlConverter {
	
	/**
	 * Tests the instanceof checks in this order and returns the first match. An unmatched type
	 * throws a RuntimeException naming the class. A null doc fails every test and then throws
	 * NullPointerException at doc.getClass(), not the RuntimeException.
	 */
	public static String toHtml(MTDocument doc) {
		if (doc instanceof MTOrder) 
			return order((MTOrder)doc);
		else 
		if (doc instanceof MTStock) 
			return stock((MTStock)doc);
		else 
		if (doc instanceof MTProfile) 
			return profile((MTProfile)doc);
		else 
		if (doc instanceof MTCheckReport) 
			return checkReport((MTCheckReport)doc);
		else 
		if (doc instanceof MTReturn) 
			return returnDoc((MTReturn)doc);
		else 
		if (doc instanceof MTTaskReport) 
			return taskReport((MTTaskReport)doc);
		else
		if (doc instanceof MTIncassOrder)
			return incassOrder((MTIncassOrder)doc);
		else 
		if (doc instanceof MTIncassReport)
			return incassReport((MTIncassReport)doc);
		else 
			throw new RuntimeException("Unsupported document type "+doc.getClass().getName());
	}
	
	/**
	 * Builds a standalone error page with a localized heading followed by the full stack trace of
	 * e. Unlike the document pages, it has no TITLE element.
	 */
	public static String formatError(Throwable e) {
		StringBuilder html = new StringBuilder();
		html.append("<HTML>"); 
		html.append("<HEAD>"); 
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		html.append("</HEAD>"); 
		html.append("<BODY>"); 
		html.append("<H2>"); 
		html.append(MT.getContext().getString(R.string.preview_error)); 
		html.append("&nbsp;");
		html.append("</H2>");		
		// The trace is printed into an in-memory byte buffer so that it can be turned into one
		// string. Each newline then becomes a <br> so the trace keeps its line layout in the page.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		try {		
			e.printStackTrace(pw);
			// PrintWriter buffers its output, so flush must come before baos.toString(); without
			// it the string could be empty or cut short.
			pw.flush();
			html.append(baos.toString().replaceAll("\n", "<br>"));
		} finally {
			pw.close();
			// ByteArrayOutputStream.close declares IOException, so the call must sit in a try
			// block even though closing an in-memory stream does nothing.
			try {baos.close();} catch (IOException ex) {};
		}
		html.append("</BODY></HTML>");				
		return html.toString();
	}
	
	/**
	 * Profile page. The heading shows the guid, or the no-number text when the guid is null. The
	 * retail block appears when the profile has a retail; otherwise a single row shows "?". It
	 * ends with a numbered table of every property in profile.all().
	 */
	public static String profile(MTProfile profile) {
		StringBuilder html = new StringBuilder();
		header(html, getResString(R.string.profile_preview), getResString(R.string.profile_num), (profile.getGuid() != null) ? profile.getGuid() : getResString(R.string.no_number), profile.getDate());
		html.append("<TABLE>");
		if (profile.getRetail()!=null) {
			appendTitleRow(html, R.string.retail, htmlFilter(profile.getRetail().getName(), false));
			appendTitleRow(html, R.string.inn, htmlFilter(profile.getRetail().getInn(), false));
			appendTitleRow(html, R.string.kpp, htmlFilter(profile.getRetail().getKpp(), false));
			// Joins city and address. Any null part becomes empty, and the ", " separator is added
			// only after a present city. For example, city "Kazan" with a null address gives
			// "Kazan, ", and a null city with address "Main 1" gives "Main 1".
			appendTitleRow(html, R.string.address, htmlFilter((((profile.getRetail().getCity()!=null))?(profile.getRetail().getCity()+", "):"")+
				  ((profile.getRetail().getAddress()!=null)?profile.getRetail().getAddress():""), false));
		} else appendTitleRow(html, R.string.retail, "?");
		html.append("</TABLE>");
		html.append("<BR>");				
		html.append("<TABLE border='1' style='border-collapse:collapse; border:1px solid; max-width:100%'>");
		html.append("<TR>");
		td(html, R.string.pp_num);		
		td(html, R.string.item_name);
		td(html, R.string.value);
		html.append("</TR>");
		int num = 1;
		// Locks the same collection object that is iterated. Other code that also synchronizes on
		// it cannot change it while the rows are written.
		synchronized (profile.all()) {
			for (RetailProperty p : profile.all()) {				
				html.append("<TR>");
				// Row numbers start at 1 and grow with each property, so they follow the iteration
				// order of all().
				td(html, String.valueOf(num++));
				td(html, htmlFilter(p.getDescription(), false));
				if (p.getValue()!=null) {
					// For a PHOTO property the value must parse as a long attachment id. If the
					// stored file is not in its original state, a placeholder image with a message
					// is shown instead of the picture.
					if ("PHOTO".equals(p.getType())) {
						try {
							final Long attachmentId = Long.parseLong(p.getValue());
							if(MTController.getInst().getAttachmentFilePersistenceStatus(attachmentId) != MTController.AttachmentStatus.ORIGINAL) {
								td(html, "<img src=\"" + LocalStorageWebClient.attachmentNotFoundUrl() + "\" style=\"max-width:80%\"><span>Файл не найден или был изменен</span>");
							} else {
								td(html, "<img src=\"" + LocalStorageWebClient.attachmentUrl(attachmentId) + "\" style=\"max-width:80%\">");
							}
						} catch (Throwable ex) {
							Log.e("ASSISTEX",ex.getMessage(),ex);
						}
					} else
						td(html, htmlFilter(p.getValue(), false));
				} else
					td(html, "&nbsp;");
				html.append("</TR>");				
			}
		}
		html.append("</TABLE>");
		html.append("</BODY>"); 
		html.append("</HTML>");
		return html.toString();
	}

	/**
	 * Check-list page with the same three-column layout as profile. The retail fields are read
	 * without a null check, so the report must have a retail. Its attached photos follow the
	 * table.
	 */
	public static String checkReport(MTCheckReport checkReport) {
		StringBuilder html = new StringBuilder();
		header(html, getResString(R.string.check_list_preview), getResString(R.string.check_list_num), (checkReport.getGuid() != null) ? checkReport.getGuid() : getResString(R.string.no_number), checkReport.getDate());
		html.append("<TABLE>");
			appendTitleRow(html, R.string.retail, htmlFilter(checkReport.getRetail().getName(), false));
			appendTitleRow(html, R.string.inn, htmlFilter(checkReport.getRetail().getInn(), false));
			appendTitleRow(html, R.string.kpp, htmlFilter(checkReport.getRetail().getKpp(), false));
			appendTitleRow(html, R.string.address, htmlFilter((((checkReport.getRetail().getCity()!=null))?(checkReport.getRetail().getCity()+", "):"")+
				  ((checkReport.getRetail().getAddress()!=null)?checkReport.getRetail().getAddress():""), false));
		html.append("</TABLE>");
		html.append("<BR>");				
		html.append("<TABLE border='1' style='border-collapse:collapse; border:1px solid;'>");
		html.append("<TR>");
		td(html, R.string.pp_num);		
		td(html, R.string.item_name);
		td(html, R.string.value);
		html.append("</TR>");
		int num = 1;
		// Locks the values collection while iterating it, as profile does with its properties.
		synchronized (checkReport.getValues()) {
			for (CheckValue value : checkReport.getValues()) {				
				html.append("<TR>");
				td(html, String.valueOf(num++));
				td(html, htmlFilter(value.getItem().getName(), false));				
				// A null check value is shown as a non-breaking space so the cell still renders.
				td(html, (value.getValue()!=null)?htmlFilter(value.getValue(), false):"&nbsp;");
				html.append("</TR>");				
			}
		}
		html.append("</TABLE>");
		///// Photos /////
		html.append("<br>");
		// Photos are listed only for a report that has a document id. Each attachment id is
		// checked for its file state: an original file shows its image, anything else shows the
		// placeholder image and message. Two line breaks follow each image.
		if(checkReport.getDocumentId()!=null){
			try{
				for(final long attachmentId : MTController.getInst().attachmentIdsListSynchronous(checkReport.getDocumentId())){
					 if(MTController.getInst().getAttachmentFilePersistenceStatus(attachmentId) != MTController.AttachmentStatus.ORIGINAL) {
						 html.append("<img src=\"").append(LocalStorageWebClient.attachmentNotFoundUrl()).append("\" style=\"max-width:80%\">");
						 html.append("<span style = \"padding-left:5px\">Файл не найден или был изменен</span>");
					 } else {
						 html.append("<img src=\"").append(LocalStorageWebClient.attachmentUrl(attachmentId)).append("\" style=\"max-width:80%\">");
					 }
					 html.append("<br>");
					 html.append("<br>");
				}
			}
			catch(final Throwable ex){
				ActivityExceptionHandler.handleException(ex);
			}
		}
		html.append("</BODY>"); 
		html.append("</HTML>");
		return html.toString();
	}
	
	/**
	 * Order page. A first pass over the lines sums the total weight and checks for any discount.
	 * Together these decide whether the discount and weight columns exist before the header row is
	 * written. A second pass writes the rows and a totals row.
	 */
	public static String order(MTOrder order) {
		float weightSum = 0;
		boolean hasDiscount = false;
		synchronized(order.getItems()){
			for (MTLine l : order.getItems()){
				if (l.getWare().getWeight() != null)
					weightSum += l.getWare().getWeight().floatValue() * l.getQuantity();
				hasDiscount |= l.hasDiscount();
			}
		}
		StringBuilder html = new StringBuilder();
		header(html, getResString(R.string.order_preview), getResString(R.string.order_num), order.getGuid() != null ? order.getGuid() : getResString(R.string.no_number), order.getDate());
		html.append("<TABLE>");
		// The warehouse row is optional. The consignee block after it reads the retail without a
		// null check.
		if (order.getWarehouse() != null) { appendTitleRow(html, R.string.warehouse, htmlFilter(order.getWarehouse().getName(), false)); }
		appendTitleRow(html, R.string.consignee, htmlFilter(order.getRetail().getName(), false));
			appendTitleRow(html, R.string.inn, htmlFilter(order.getRetail().getInn(), false));
			appendTitleRow(html, R.string.kpp, htmlFilter(order.getRetail().getKpp(), false));
			appendTitleRow(html, R.string.address, htmlFilter((((order.getRetail().getCity()!=null))?(order.getRetail().getCity()+", "):"")+
								(((order.getRetail().getAddress()!=null))?order.getRetail().getAddress():""), false));
		if (order.getDeliveryDate() != null) {
			appendTitleRow(html, R.string.delivery_date, htmlFilter(new SimpleDateFormat("dd.MM.yyyy").format(order.getDeliveryDate()), false));
		}
		if (order.getContainerInfo() != null) {
			NumberFormat formatter = MT.DECIMAL_CURRENCY_FORMAT;
			int containersCount = order.getContainerInfo().getContainersCount();
			appendTitleRow(html, R.string.containers_count, String.valueOf(containersCount));
			// One container picks the single-container label, and any other count picks the
			// last-container label. The fill value goes through the shared
			// MT.DECIMAL_CURRENCY_FORMAT and gets " %" appended.
			appendTitleRow(html, containersCount == 1 ? R.string.single_container_filled : R.string.last_container_filled, formatter.format( order.getContainerInfo().getLastContainerFill() ) + " %");
		}
		html.append("</TABLE>");
		html.append("<BR>");				
		html.append("<TABLE border='1' style='border-collapse:collapse; border:1px solid;'>");
		html.append("<TR>");
		td(html, R.string.pp_num);		
		td(html, R.string.ware_name);
		td(html, R.string.cnt);
		td(html, R.string.price);
		td(html, R.string.sum);
		// The discount column header is written only when at least one line reported hasDiscount
		// in the first pass.
		if(hasDiscount){
			td(html, R.string.discountSum);
		}
		// The weight column exists only when the summed weight is nonzero. When it exists, each
		// row writes either its own weight or a blank cell.
		if (weightSum != 0) { 
			td(html, R.string.weightSum); 
		}
		html.append("</TR>");
		int num = 1;
		float sum = 0;
		float itemDiscountSumTotal = 0;
		synchronized(order.getItems()){
			for (MTLine l : order.getItems()) {				
				html.append("<TR>");
				td(html, String.valueOf(num++));		
				td(html, htmlFilter(l.getWare().getName(), false));
				td(html, String.valueOf(l.getQuantity()));
				td(html, String.valueOf(l.getGrossPrice()));
				// The line sum is rounded half-up to two decimals with Math.round on hundredths.
				// For example, 3 × 1.2345 = 3.7035 → round(370.35) = 370 → 3.7.
				double subsum = l.getQuantity()*l.getGrossPrice();
				subsum = (double)Math.round(subsum*100D)/100D;
				td(html, String.valueOf(subsum));
				if(l.hasDiscount()){					
					Ware ware = l.getWare();
					// The discount is the undiscounted amount (quantity times the ware's base
					// price) minus the rounded gross line sum, normalized by Util.normFloat. For
					// example, base 10 and gross 9 at quantity 2 gives 20 − 18 = 2.
					float undiscountedSum = Util.preciseFloatMultiply(l.getQuantity(), ware.getBasePrice());
					float itemDiscountSum = Util.normFloat(((double)undiscountedSum - subsum));
					td(html, String.valueOf(itemDiscountSum));
					// The per-line discounts are also summed for the totals row, where the total
					// is normalized again.
					itemDiscountSumTotal += itemDiscountSum;
				}
				if (weightSum != 0) {
					if (l.getWare().getWeight() != null) {
						td(html, String.valueOf(l.getQuantity()*l.getWare().getWeight().floatValue())); 
					} else td(html, "&nbsp;"); 
				}
				html.append("</TR>");
				// The grand total adds the already-rounded line sums in a float, so it is the sum
				// of the values shown above it.
				sum += subsum;
			}
		}
		html.append("<TR>");
		// The label spans the number, name, quantity and price columns, so the total lands under
		// the sum column.
		html.append("<TD colspan='4'>");
		html.append(getResString(R.string.sum));
		html.append("</TD>");
		td(html, String.valueOf(sum));
		if(hasDiscount){
			td(html, String.valueOf(Util.normFloat(itemDiscountSumTotal)));
		}
		if (weightSum != 0) { 
			// The weight total is rounded to two decimals the same way as the line sums. For
			// example, 12.3456 → 1234.56 → 1235 → 12.35.
			double weightRound = (double)Math.round(weightSum*100D)/100D;
			td(html, Double.toString(weightRound)); 
		}
		html.append("</TR>");
		html.append("</TABLE>");
		// The note is written only when it is non-null and non-empty. It is escaped and shown in
		// italics under the table.
		if(order.getNote()!=null && !"".equals(order.getNote())){
			html.append("<BR><i>");
			html.append(getResString(R.string.note));
			html.append(": ");
			html.append(htmlFilter(order.getNote(), false));
			html.append("</i>");
		}		
		html.append("</BODY>"); 
		html.append("</HTML>");
		return html.toString();
	}

	/**
	 * Stock page. It has no price columns, and its heading uses the header variant without a
	 * number, so the document number appears in the title table. It uses the same pre-pass as
	 * order to decide on the weight column.
	 */
	public static String stock(MTStock stock) {
		float weightSum = 0;
		synchronized(stock.getItems()){
			for (MTLine l : stock.getItems())
				if (l.getWare().getWeight() != null)
					weightSum += l.getWare().getWeight().floatValue() * l.getQuantity();			
		}
		StringBuilder html = new StringBuilder();
		header(html, getResString(R.string.order_preview), getResString(R.string.stock_title2), stock.getDate());
		html.append("<TABLE>");
		// The stock number is escaped like user text; a null number becomes an empty cell through
		// htmlFilter.
		appendTitleRow(html, R.string.document_num, htmlFilter(stock.getNumber(), false));
		appendTitleRow(html, R.string.retail_title, htmlFilter(stock.getRetail().getName(), false));
			appendTitleRow(html, R.string.inn, htmlFilter(stock.getRetail().getInn(), false));
			appendTitleRow(html, R.string.kpp, htmlFilter(stock.getRetail().getKpp(), false));
			appendTitleRow(html, R.string.address, htmlFilter((((stock.getRetail().getCity()!=null))?(stock.getRetail().getCity()+", "):"")+
								(((stock.getRetail().getAddress()!=null))?stock.getRetail().getAddress():""), false));
		html.append("</TABLE>");
		html.append("<BR>");				
		html.append("<TABLE border='1' style='border-collapse:collapse; border:1px solid;'>");
		html.append("<TR>");
		td(html, R.string.pp_num);		
		td(html, R.string.ware_name);
		td(html, R.string.cnt);
		// The header cells and the per-row weight cells are guarded by the same weightSum test, so
		// the column count always matches.
		if (weightSum != 0) { td(html, R.string.weightSum); }
		html.append("</TR>");
		int num = 1;
		float sum = 0;
		synchronized(stock.getItems()){
			for (MTLine l : stock.getItems()) {				
				html.append("<TR>");
				td(html, String.valueOf(num++));		
				td(html, htmlFilter(l.getWare().getName(), false));
				td(html, String.valueOf(l.getQuantity()));
				if (weightSum != 0) { 
					if (l.getWare().getWeight() != null) { 
						td(html, String.valueOf(l.getQuantity()*l.getWare().getWeight().floatValue())); 
					} else td(html, "&nbsp;"); 
				}
				html.append("</TR>");
				float subsum = l.getQuantity()*l.getGrossPrice();
				subsum = (float)((double)Math.round(subsum*100D)/100D);
				sum += subsum;
			}
		}
		// A totals row is written only when the weight column exists. Its label spans the number,
		// name and quantity columns.
		if (weightSum != 0) {
			html.append("<TR>");
			html.append("<TD colspan='3'>");
			html.append(getResString(R.string.sum));
			html.append("</TD>");
			double weightRound = (double)Math.round(weightSum*100D)/100D;
			td(html, Double.toString(weightRound)); 
			html.append("</TR>");
		}
		html.append("</TABLE>");
		if(stock.getNote()!=null && !"".equals(stock.getNote())){
			html.append("<BR><i>");
			html.append(getResString(R.string.note));
			html.append(": ");
			html.append(htmlFilter(stock.getNote(), false));
			html.append("</i>");
		}		
		html.append("</BODY>"); 
		html.append("</HTML>");
		return html.toString();
	}

	/**
	 * Return page. The lines are grouped under the order each item came from. Sorting by that
	 * order's date brings each group's lines together, and a header row is written whenever the
	 * date changes.
	 */
	public static String returnDoc(MTReturn mtr) {
		float weightSum = 0;
		synchronized(mtr.getItems()){
			for (MTLine l : mtr.getItems())
				if (l.getWare().getWeight() != null)
					weightSum += l.getWare().getWeight().floatValue() * l.getQuantity();
		}
		StringBuilder html = new StringBuilder();
		header(html, getResString(R.string.order_preview), getResString(R.string.return_num1), (mtr.getGuid() != null) ? mtr.getGuid() : getResString(R.string.no_number), mtr.getDate());
		html.append("<TABLE>");
		appendTitleRow(html, R.string.consignor, htmlFilter(mtr.getRetail().getName(), false));
			appendTitleRow(html, R.string.inn, htmlFilter(mtr.getRetail().getInn(), false));
			appendTitleRow(html, R.string.kpp, htmlFilter(mtr.getRetail().getKpp(), false));
			appendTitleRow(html, R.string.address, htmlFilter(	(((mtr.getRetail().getCity()!=null))?(mtr.getRetail().getCity()+", "):"")+
							(((mtr.getRetail().getAddress()!=null))?mtr.getRetail().getAddress():""), false));
		// The reference line is written only when both the source document number and date are
		// present. They are passed to the receipt_date resource pattern as the number and a
		// dd.MM.yyyy string.
		if (mtr.getByDocumentNumber() != null && mtr.getByDocumentDate()!= null) {
			String message = String.format(getResString(R.string.receipt_date), mtr.getByDocumentNumber(), 
										   new SimpleDateFormat("dd.MM.yyyy").format(mtr.getByDocumentDate()));
			html.append("<TR>");
			html.append("<TD vAlign='top' colspan='2'>");
			html.append(message); 
			html.append("</TD>");
			html.append("</TR>");
		}
		html.append("</TABLE>");
		html.append("<BR>");				
		html.append("<TABLE border='1' style='border-collapse:collapse; border:1px solid;'>");
		html.append("<TR>");
		td(html, R.string.pp_num);		
		td(html, R.string.ware_name);
		td(html, R.string.cnt);
		td(html, R.string.price);
		td(html, R.string.sum);
		if (weightSum != 0) { td(html, R.string.weightSum); }
		html.append("</TR>");
		int num = 1;
		float sum = 0;

		synchronized(mtr.getItems()){
			// Sorts the document's own item list in place by source-order date, oldest first, with
			// dated items before undated ones. Collections.sort is stable, so equal dates keep
			// their earlier order. For example, [null, 5 Mar, 1 Mar] becomes [1 Mar, 5 Mar, null].
			Collections.sort(mtr.getItems(), new Comparator<ReturnItem>() {
				@Override
				public int compare(ReturnItem lhs, ReturnItem rhs) {
					if (lhs.getByOrderDate() != null && rhs.getByOrderDate() != null)
						return lhs.getByOrderDate().compareTo(rhs.getByOrderDate());
					else
					if (lhs.getByOrderDate() != null && rhs.getByOrderDate() == null)
						return -1;
					else
					if (lhs.getByOrderDate() == null && rhs.getByOrderDate() != null)
						return 1;
					return 0;
				}
			});
			ReturnItem prevItem = null;
			for (ReturnItem l : mtr.getItems()) {	
				// Items with zero quantity produce no row, take no row number, start no group and
				// add nothing to the sum.
				if (l.getQuantity() == 0) continue;
				// A group header is written for the first shown item and whenever the date differs
				// from the last header's item. compare treats two null dates as equal, so all
				// undated items share one header.
				if (prevItem == null || !compare(prevItem.getByOrderDate(), l.getByOrderDate())) {
					html.append("<TR>"); 
					// The group header spans the whole table: six columns with weight, five
					// without.
					html.append("<TD colspan='" + (weightSum != 0 ? "6" : "5") + "'>");
					if (l.getByOrderDate() != null) {
						html.append(MT.getContext().getString(R.string.doctype_order)).append(' ').append("№ ").append(l.getByOrderNumber()).append(' ');
						html.append(MT.getContext().getString(R.string.from_date)).append(' ').append(new SimpleDateFormat("dd.MM.yyyy").format(l.getByOrderDate()));
						if (l.getDeliveryDate() != null) {
							html.append(' ').append(MT.getContext().getString(R.string.delivery)).append(' ').append(new SimpleDateFormat("dd.MM.yyyy").format(l.getDeliveryDate()));
						}
					} else html.append(MT.getContext().getString(R.string.order_nd));
					html.append("</TD>"); 
					html.append("</TR>");
					// prevItem changes only when a header is written. Because the list is sorted,
					// comparing with the last header's date is enough to detect a new group.
					prevItem = l;
				}
				html.append("<TR>");
				td(html, String.valueOf(num++));		
				td(html, htmlFilter(l.getWare().getName(), false));
				td(html, String.valueOf(l.getQuantity()));
				td(html, String.valueOf(l.getGrossPrice()));
				double subsum = l.getQuantity()*l.getGrossPrice();
				subsum = (double)Math.round(subsum*100D)/100D;
				td(html, String.valueOf(subsum));
				if (weightSum != 0) {
					if (l.getWare().getWeight() != null) { 
						td(html, String.valueOf(l.getQuantity()*l.getWare().getWeight().floatValue())); 
					} else td(html, "&nbsp;"); 
				}	
				html.append("</TR>");
				subsum = l.getQuantity()*l.getGrossPrice();
				subsum = (double)Math.round(subsum*100D)/100D;
				// The total adds the rounded line sums, matching the sum cells shown in the rows.
				sum += subsum;
			}
		}
		html.append("<TR>");
		// The label spans four columns so the total sits under the sum column, with the weight
		// total, if any, in the last column.
		html.append("<TD colspan='4'>");
		html.append(getResString(R.string.sum));
		html.append("</TD>");
		td(html, String.valueOf(sum));
		if (weightSum != 0) { 
			double weightRound = (double)Math.round(weightSum*100D)/100D;
			td(html, Double.toString(weightRound)); 
		}
		html.append("</TR>");
		html.append("</TABLE>");
		if(mtr.getNote()!=null && !"".equals(mtr.getNote())){
			html.append("<BR><i>");
			html.append(getResString(R.string.note));
			html.append(": ");
			html.append(htmlFilter(mtr.getNote(), false));
			html.append("</i>");
		}		
		html.append("</BODY>"); 
		html.append("</HTML>");
		return html.toString();
	}


	/**
	 * Task-report page. It shows the escaped task title, the retail, an optional deadline and
	 * creator, and the task description. Below a rule come the completed or rejected status, the
	 * report note and the attached photos.
	 */
	public static String taskReport(MTTaskReport report) {
		StringBuilder html = new StringBuilder();
		header(html, getResString(R.string.task_report_preview), getResString(R.string.task_report_num), (report.getGuid() != null) ? report.getGuid() : getResString(R.string.no_number), report.getDate());
		html.append("<h3>");
		html.append(htmlFilter(report.getTask().getTitle(), false));
		html.append("</h3>");
		html.append("<TABLE>");			
			appendTitleRow(html, R.string.retail, htmlFilter(report.getRetail().getName(), false));
			if (report.getTask().getDtEnd() != null) 
				appendTitleRow(html, R.string.period_of_execution, new SimpleDateFormat("dd.MM.yyyy").format(report.getTask().getDtEnd()));
			if (report.getTask().getCreatorName() != null)
				appendTitleRow(html, R.string.who_task_creater, htmlFilter(report.getTask().getCreatorName(), false));
		html.append("</TABLE>");
		if (report.getTask().getDescription() != null && !"".equals(report.getTask().getDescription())) {
			html.append("<p>");
			html.append(htmlFilter(report.getTask().getDescription(), false));
			html.append("</p>");
		}
		html.append("<hr/>");		
		// isCompleted selects between the two status labels, so any report that is not completed
		// shows as rejected.
		html.append(getResString(R.string.status)).append(':').append(getResString(report.isCompleted() ? R.string.status_completed : R.string.status_rejected)).append("<br>");
		if (report.getNote() != null && !"".equals(report.getNote())) {
			html.append("<p>");
			html.append(htmlFilter(report.getNote(), false));
			html.append("</p>");
		}
		///// Photos /////
		if(report.getDocumentId()!=null){
			// The photo block works as in checkReport. Any failure goes to
			// ActivityExceptionHandler, and the page keeps the images appended so far.
			try{
				for(final long attachmentId : MTController.getInst().attachmentIdsListSynchronous(report.getDocumentId())){
					 if(MTController.getInst().getAttachmentFilePersistenceStatus(attachmentId) != MTController.AttachmentStatus.ORIGINAL) {
						 html.append("<img src=\"").append(LocalStorageWebClient.attachmentNotFoundUrl()).append("\" style=\"max-width:80%\">");
						 html.append("<span style = \"padding-left:5px\">Файл не найден или был изменен</span>");
					 } else {
						 html.append("<img src=\"").append(LocalStorageWebClient.attachmentUrl(attachmentId)).append("\" style=\"max-width:80%\">");
					 }
					 html.append("<br>");
					 html.append("<br>");
				}
			}
			catch(final Throwable ex){
				ActivityExceptionHandler.handleException(ex);
			}
		}
		html.append("</BODY>"); 
		html.append("</HTML>");
		return html.toString();
	}
	
	/**
	 * Cash-collection order page, reached only through toHtml. getIncassOrderDate, getAttorney and
	 * getCollectionSum are used without null checks, so they must be set; the attorney's number
	 * and date are optional.
	 */
	private static String incassOrder(MTIncassOrder order) {
		StringBuilder html = new StringBuilder();
		header(html, getResString(R.string.incass_order_preview), getResString(R.string.incass_order_num),
				(order.getGuid() != null) ? order.getGuid() : getResString(R.string.no_number), order.getDate());
		html.append("<TABLE>");
		appendTitleRow(html, R.string.retail, htmlFilter(order.getRetail().getName(), false));
		appendTitleRow(html, R.string.incass_order_date, new SimpleDateFormat("dd.MM.yyyy").format(order.getIncassOrderDate()));
		if (order.getAttorney().getAttorneyNum() != null) appendTitleRow(html, R.string.incass_order_attorney_num, htmlFilter(order.getAttorney().getAttorneyNum(), false));
		if (order.getAttorney().getAttorneyDate() != null) appendTitleRow(html, R.string.incass_order_attorney_date, new SimpleDateFormat("dd.MM.yyyy").format(order.getAttorney().getAttorneyDate()));
		// Legal-person code and name rows are added only when a legal person is linked.
		if (order.getLegalPerson() != null) {
			appendTitleRow(html, R.string.legal_person_code, htmlFilter(order.getLegalPerson().getCode(), false));
			appendTitleRow(html, R.string.legal_person_name, htmlFilter(order.getLegalPerson().getName(), false));
		}
		// A fresh DecimalFormat with at least two fraction digits and no grouping is used. For
		// example, 1234.5 prints as "1234.50", followed by the currency text from the
		// configuration.
		DecimalFormat formatter = new DecimalFormat( "#.##");
		formatter.setMinimumFractionDigits(2);
		String sum = formatter.format(order.getCollectionSum().doubleValue());
		appendTitleRow(html, R.string.incass_order_sum, sum + " " + MT.config().getValue("currency"));
		html.append("</TABLE>");
		html.append("<hr/>");	
		///// Photos /////
		if(order.getDocumentId()!=null){
			// The photo block works as in checkReport.
			try{
				for(final long attachmentId : MTController.getInst().attachmentIdsListSynchronous(order.getDocumentId())){
					 if(MTController.getInst().getAttachmentFilePersistenceStatus(attachmentId) != MTController.AttachmentStatus.ORIGINAL) {
						 html.append("<img src=\"").append(LocalStorageWebClient.attachmentNotFoundUrl()).append("\" style=\"max-width:80%\">");
						 html.append("<span style = \"padding-left:5px\">Файл не найден или был изменен</span>");
					 } else {
						 html.append("<img src=\"").append(LocalStorageWebClient.attachmentUrl(attachmentId)).append("\" style=\"max-width:80%\">");
					 }
					 html.append("<br>");
					 html.append("<br>");
				}
			}
			catch(final Throwable ex){
				ActivityExceptionHandler.handleException(ex);
			}
		}
		html.append("</BODY>"); 
		html.append("</HTML>");
		return html.toString();
	}

	/**
	 * Collection-report page. It shows optional check number, check date and legal-person rows.
	 * Then it lists every order the report closed, each in its own indented table, followed by the
	 * bold closed total and the photos.
	 */
	private static String incassReport(MTIncassReport report) {
		StringBuilder html = new StringBuilder();
		header(html, getResString(R.string.incass_report_preview), getResString(R.string.incass_report_num),
				(report.getGuid() != null) ? report.getGuid() : getResString(R.string.no_number), report.getDate());
		html.append("<TABLE>");
		if (report.getCheckNum() != null) appendTitleRow(html, R.string.incass_report_check_num, htmlFilter(report.getCheckNum(), false));
		if (report.getCheckDate() != null) appendTitleRow(html, R.string.incass_report_check_date, new SimpleDateFormat("dd.MM.yyyy").format(report.getCheckDate()));
		if (report.getLegalPerson() != null) {
			appendTitleRow(html, R.string.legal_person_code, htmlFilter(report.getLegalPerson().getCode(), false));
			appendTitleRow(html, R.string.legal_person_name, htmlFilter(report.getLegalPerson().getName(), false));
		}
		NumberFormat formatter = MT.DECIMAL_CURRENCY_FORMAT;
		html
			.append("<td colspan='2'>")
			.append("Закрытые документы:")
			.append("</td>");
		// Each order is shown with its guid (or the no-number text), date, retail, optional
		// attorney data, collection sum and closed sum.
		for (MTIncassOrder order : report.getIncassOrders()) {
			html.append("<TABLE style = 'padding-left: 15px'>");
			String id = (order.getGuid() != null) ? order.getGuid() : getResString(R.string.no_number);
			appendTitleRow(html, R.string.incass_order_id, String.valueOf(id));
			appendTitleRow(html, R.string.incass_order_date, new SimpleDateFormat("dd.MM.yyyy").format(order.getIncassOrderDate()));
			appendTitleRow(html, R.string.retail, htmlFilter(order.getRetail().getName(), false));
			if (order.getAttorney().getAttorneyNum() != null) appendTitleRow(html, R.string.incass_order_attorney_num, htmlFilter(order.getAttorney().getAttorneyNum(), false));
			if (order.getAttorney().getAttorneyDate() != null) appendTitleRow(html, R.string.incass_order_attorney_date, new SimpleDateFormat("dd.MM.yyyy").format(order.getAttorney().getAttorneyDate()));
			// This call changes the shared MT.DECIMAL_CURRENCY_FORMAT object itself, so the
			// two-digit minimum stays in effect for later users of that formatter.
			formatter.setMinimumFractionDigits(2);
			String sum = formatter.format(order.getCollectionSum().doubleValue());
			appendTitleRow(html, R.string.incass_order_sum, sum + " " + MT.config().getValue("currency"));
			// A null closed sum is shown as 0 formatted with the same formatter.
			appendTitleRow(html, R.string.incass_closing_sum, formatter.format((order.getClosedSum()!=null)?order.getClosedSum().doubleValue():0.0)  + " " + MT.config().getValue("currency"));
			html.append("</TABLE>");
			html.append("<br/>");
		}
		// The report total comes from getIncassSum, not from adding the order rows above.
		html.append("<b>").append(getResString(R.string.incass_report_closed_sum)).append(" ").append(formatter.format(report.getIncassSum().doubleValue())).append(" ").append(MT.config().getValue("currency")).append("</b>");
		html.append("</TABLE>");
		html.append("<hr/>");	
		///// Photos /////
		if(report.getDocumentId()!=null){
			// The photo block works as in checkReport.
			try{
				for(final long attachmentId : MTController.getInst().attachmentIdsListSynchronous(report.getDocumentId())){
					 if(MTController.getInst().getAttachmentFilePersistenceStatus(attachmentId) != MTController.AttachmentStatus.ORIGINAL) {
						 html.append("<img src=\"").append(LocalStorageWebClient.attachmentNotFoundUrl()).append("\" style=\"max-width:80%\">");
						 html.append("<span style = \"padding-left:5px\">Файл не найден или был изменен</span>");
					 } else {
						 html.append("<img src=\"").append(LocalStorageWebClient.attachmentUrl(attachmentId)).append("\" style=\"max-width:80%\">");
					 }
					 html.append("<br>");
					 html.append("<br>");
				}
			}
			catch(final Throwable ex){
				ActivityExceptionHandler.handleException(ex);
			}
		}
		html.append("</BODY>"); 
		html.append("</HTML>");
		return html.toString();
	}

	/**
	 * Balance page for one legal person. When the code is not found, only a heading with a message
	 * is produced. Otherwise the page has a six-column table filled by the display methods in a
	 * fixed order, followed by a colour legend. The order matters: the earlier calls record which
	 * orders have already been drawn and how much each has collected, and the later calls read and
	 * extend that record.
	 */
	public static String incassBalanceDetails(final String legalPersonCode) {
		StringBuilder html = new StringBuilder();
		LegalPerson legalPerson = MT.pm().find(LegalPerson.class, legalPersonCode);
        if(legalPerson != null){
            header(html, "Баланс по инкассации", "Для юридического лица: "+htmlFilter(legalPerson.getName(), false), new Date());
            html.append("<TABLE border='1' style='border-collapse:collapse; border:1px solid;'>");
            new TR(html){ void row(){
                th(sb, "Дата", "width='20%'");
                th(sb, "Тип", "width='15%'");
                th(sb, "№", "width='15%'");
                th(sb, "Сумма\n(Долг)", "width='20%'");
                th(sb, "№ закрытых", "width='15%'");
                th(sb, "Закрытые суммы", "width='15%'");
            }}.append();

            // The map holds each order guid's collected total, summed over the reports processed
            // so far. The set holds guids already drawn as rows, so no order is listed twice.
            HashMap<Long, BigDecimal> orderToCollectedSum = new HashMap<Long, BigDecimal>();
            HashSet<Long> orderGuidWithOpenReport = new HashSet<Long>();

            displayReportsWithOrders(legalPersonCode, html, orderToCollectedSum, orderGuidWithOpenReport);
            // This runs after all sent reports, so it draws only cancelled orders not placed in
            // any window between report dates.
            displayNotShowedCancelledOrders(legalPersonCode, html, orderGuidWithOpenReport);

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // The cutoff is now minus 31 days, in milliseconds. Unclosed orders dated before it
            // are drawn in orange with strike-through.
            cal.add(Calendar.DAY_OF_MONTH, -31);
            displayNotClosedOrders(legalPersonCode, html, cal.getTime().getTime());

            // Unsent reports come after the sent ones and reuse the same map and set. An order
            // partly closed by a sent report therefore continues from its earlier collected total.
            displayNotSentReportWithOrders(legalPersonCode, html, orderToCollectedSum, orderGuidWithOpenReport);
            displayNotSentOrders(legalPersonCode, html);

            html.append("</TABLE>");
            // The legend colours are the same ones the row writers put in their styles: red for
            // unsent, orange for old unclosed, grey for cancelled.
            html.append("<p><span style='color:red'>■</span> Неотправленные документы</p>");
            html.append("<p><span style='color:orange'>■</span> Незакрытые в прошлом документы. Скорее всего кассир уже закрыл этот документ, свяжитесь с ним для проверки. Этот документ не влияет на долг.</p>");
            html.append("<p><span style='color:#6D7B8D'>■</span> Отмененные документы о приеме денег. Отменять можно только незакрытые документы о ПД</p>");
        } else {
            header(html, "Юридического лица с кодом " + htmlFilter(legalPersonCode, false) +" не существует", "Возможно информация по нему уже не акутальна и была удалена из базы данных", new Date());
        }
		html.append("</BODY>"); 
		html.append("</HTML>");
		return html.toString();
	}

	/**
	 * Draws every sent report (one with a guid) of the legal person, ordered by calendar day and
	 * then guid. Before each report it draws the cancelled orders dated since the previous report.
	 * Then come the report's linked orders that are not yet drawn, and finally the report row with
	 * its sum, its debt or overpayment, and the closed order guids and amounts.
	 */
	private static void displayReportsWithOrders(String legalPersonCode,
			StringBuilder html, Map<Long, BigDecimal> orderToCollectedSum,
			Set<Long> orderGuidWithOpenReport) {

		Cursor reports = MT.db().rawQuery(
				  "select d.date, d.guid, irbi.incassReportId, round(irbi.incassSum,2), round(irbi.closedSum,2), round(irbi.incassSum - irbi.closedSum,2) as overpayment "
				+ "from IncassReportBalanceItem irbi left join Document d on d.documentId = irbi.incassReportId "
				+ "where irbi.legalPersonCode = ? and d.guid is not null and d.datatype = ? order by date(d.date/1000, 'unixepoch'), d.guid", 
				new String[] { legalPersonCode, String.valueOf(MTDocument.DOCTYPE.INCASSRPT.ordinal())});
		// The first window starts at 0, so cancelled orders dated up to the first report's date
		// are all included.
		Long prev_date = 0L;
		while (reports.moveToNext()) {
			final Long date = reports.getLong(0);
			final Long incassReportId = reports.getLong(2);
			// The window is inclusive at both ends, so an order dated exactly on a report date
			// could match two windows. The shared set keeps it to one row.
			displayCancelledOrders(legalPersonCode, html, prev_date, date,
					orderGuidWithOpenReport);
			Cursor incassOrdersToReport = MT.db().rawQuery(
					  "select iotr.incassOrderGuid, round(iotr.closedSum,2), round(io.collectionSum,2), d.date, round(io.closedSum,2) "
					+ "from IncassOrderToReport iotr "
					+ "left join IncassOrder io on iotr.incassOrderGuid = io.guid "
					+ "left join Document d on io.guid = d.guid "
					+ "where iotr.incassReportId = ? and d.guid is not null "
					+ "order by date(d.date/1000, 'unixepoch'), d.guid", 
					new String[] { String.valueOf(incassReportId) });

			final List<String> closedSumGuids = new ArrayList<>();
			final List<BigDecimal> closedSums = new ArrayList<>();
			BigDecimal debt = BigDecimal.ZERO;
			while (incassOrdersToReport.moveToNext()) {
				final Long guid = incassOrdersToReport.getLong(0);
				final BigDecimal sum = Util.toBigDecimal(incassOrdersToReport.getFloat(1));
				final BigDecimal fullSum = Util.toBigDecimal(incassOrdersToReport.getFloat(2));
				final Long orderDate = incassOrdersToReport.getLong(3);
				// Keeps a running total per order across reports. For example, an order of 500
				// closed by 200 in one report and 300 in a later one has collected 200, then 500.
				if (orderToCollectedSum.get(guid) == null)
					orderToCollectedSum.put(guid, BigDecimal.ZERO);
				orderToCollectedSum.put(guid,
						orderToCollectedSum.get(guid).add(sum));
				// An order already drawn, by an earlier report or as cancelled, is not drawn
				// again, but it still counts toward this report's closed lists and debt.
				if (!orderGuidWithOpenReport.contains(guid)) {
					new TR(html) {
						void row() {
							td(sb, new SimpleDateFormat("dd.MM.yyyy")
									.format(orderDate),
									"align='center' padding='5px'");
							td(sb, "ПД", "align='center' padding='5px'");
							td(sb, guid.toString(),
									"align='center' padding='5px'");
							td(sb, MT.DECIMAL_CURRENCY_FORMAT.format(fullSum),
									"align='right' padding='5px'");
							td(sb, "");
							td(sb, "");
						}
					}.append();
				}
				closedSumGuids.add(String.valueOf(guid));
				closedSums.add(sum);
				orderGuidWithOpenReport.add(guid);
				// Debt adds what remains unpaid on each linked order after all closings seen so
				// far. In the example above, the first report adds 500 − 200 = 300 and the second
				// adds 500 − 500 = 0.
				debt = debt.add(fullSum.subtract(orderToCollectedSum.get(guid)));
			}
			incassOrdersToReport.close();
			final Long id = reports.getLong(1);
			final BigDecimal incassSum = Util.toBigDecimal(reports.getFloat(3));
			final BigDecimal overpayment = Util.toBigDecimal(reports.getFloat(5));
			final BigDecimal finalDebt = debt;
			new TR(html) {
				void row() {
					td(sb, new SimpleDateFormat("dd.MM.yyyy").format(date),
							"align='center' padding='5px'");
					td(sb, "ИНК", "align='center' padding='5px'");
					td(sb, id.toString(), "align='center' padding='5px'");
					// Overpayment is the report sum minus its closed sum, rounded in SQL. If it is
					// positive, it is shown negated in parentheses under the sum; otherwise a
					// positive debt is shown in parentheses. For example, 1000 collected and 800
					// closed shows 1000 with (−200) beneath.
					if (overpayment.floatValue() > 0) {
						td(sb, MT.DECIMAL_CURRENCY_FORMAT.format(incassSum) + "\n" + "(" + MT.DECIMAL_CURRENCY_FORMAT.format(overpayment.negate()) + ")", "align='right' padding='5px' style='white-space:pre'");
					} else {
						td(sb, MT.DECIMAL_CURRENCY_FORMAT.format(incassSum) +
							((finalDebt.floatValue()>0) ? "\n" + "(" + MT.DECIMAL_CURRENCY_FORMAT.format(finalDebt) + ")" : ""), "align='right' padding='5px' style='white-space:pre'");
					}
					StringBuilder guids = new StringBuilder();
					for (String closedSumGuid : closedSumGuids) {
						guids.append(closedSumGuid).append("\n");
					}
					if (guids.length()!=0){
						// Each guid and sum is followed by a newline, and substring drops the
						// final one. With white-space:pre, each closed order then sits on its own
						// line, and the guid and sum cells line up row for row.
						td(sb, guids.toString().substring(0,	guids.length() - 1), "align='right' padding='5px' style='white-space:pre'");

						StringBuilder sums = new StringBuilder();
						for (BigDecimal closedSum : closedSums) {
							sums.append(MT.DECIMAL_CURRENCY_FORMAT.format(closedSum)).append("\n");
						}

						td(sb, sums.toString().substring(0, sums.length() - 1), "align='right' padding='5px' style='white-space:pre'");
					}
					else {
						td(sb, "");
						td(sb, "");
					}
				}
			}.append();
			// The next report's cancelled-order window starts at this report's date.
			prev_date = date;
		}
		reports.close();
	}

	/**
	 * Draws reports not yet sent (document guid is null) in red, with a fixed placeholder instead
	 * of a number. Each report's linked orders and debt are computed as in
	 * displayReportsWithOrders, continuing the shared collected totals and drawn set.
	 */
	private static void displayNotSentReportWithOrders(
			String legalPersonCode, StringBuilder html,
			Map<Long, BigDecimal> orderToCollectedSum,
			Set<Long> orderGuidWithOpenReport) {

		Cursor reports = MT.db()
				.rawQuery(
						"select irbi.incassReportId, d.date, round(irbi.incassSum,2), round(irbi.incassSum - irbi.closedSum,2) as over "
								+ "from IncassReportBalanceItem irbi left join Document d on irbi.incassReportId = d.documentId "
								+ "where irbi.legalPersonCode = ? and d.guid is null order by d.date",
						new String[] { legalPersonCode });
		while (reports.moveToNext()) {
			final Long id = reports.getLong(0);
			final Long date = reports.getLong(1);
			final BigDecimal incassSum = Util.toBigDecimal(reports.getFloat(2));
			final BigDecimal overpayment = Util.toBigDecimal(reports.getFloat(3));
			Cursor incassOrdersToReport = MT.db().rawQuery(
						"select iotr.incassOrderGuid, round(iotr.closedSum,2), round(io.collectionSum,2), d.date "
						+ "from IncassOrderToReport iotr "
						+ "left join IncassOrder io on iotr.incassOrderGuid = io.guid "
						+ "left join Document d on io.guid = d.guid "
						+ "where iotr.incassReportId = ? and d.guid is not null order by date(d.date/1000, 'unixepoch'), d.guid", 
						new String[] { String.valueOf(id) });
			final List<String> closedSumGuids = new ArrayList<>();
			final List<BigDecimal> closedSums = new ArrayList<>();
			BigDecimal debt = BigDecimal.ZERO;
			while (incassOrdersToReport.moveToNext()) {
				final Long guid = incassOrdersToReport.getLong(0);
				final BigDecimal sum = Util.toBigDecimal(incassOrdersToReport.getFloat(1));
				final BigDecimal fullSum = Util.toBigDecimal(incassOrdersToReport.getFloat(2));
				final Long orderDate = incassOrdersToReport.getLong(3);
				if (orderToCollectedSum.get(guid) == null)
					orderToCollectedSum.put(guid, BigDecimal.ZERO);
				orderToCollectedSum.put(guid, orderToCollectedSum.get(guid).add(sum));
				if (!orderGuidWithOpenReport.contains(guid)) {
					new TR(html) {
						void row() {
							td(sb, new SimpleDateFormat("dd.MM.yyyy").format(orderDate), "align='center' padding='5px'");
							td(sb, "ПД", "align='center' padding='5px'");
							td(sb, guid.toString(), "align='center' padding='5px'");
							td(sb, MT.DECIMAL_CURRENCY_FORMAT.format(fullSum), "align='right' padding='5px'");
							td(sb, "");
							td(sb, "");
						}
					}.append();
				}
				closedSumGuids.add(String.valueOf(guid));
				closedSums.add(sum);
				orderGuidWithOpenReport.add(guid);
				debt = debt.add(fullSum.subtract(orderToCollectedSum.get(guid)));
			}
			incassOrdersToReport.close();
			final BigDecimal finalDebt = debt;
			new TR(html) {
				void row() {
					td(sb,
							new SimpleDateFormat("dd.MM.yyyy").format(date),
							"align='center' padding='5px' style='color:red'");
					td(sb, "ИНК", "align='center' padding='5px' style='color:red'");
					td(sb, "н/а", "align='center' padding='5px' style='color:red'");
					// Sum, overpayment and debt cells follow the same rule as for sent reports,
					// but in red.
					if (overpayment.floatValue() > 0) {
						td(sb, MT.DECIMAL_CURRENCY_FORMAT.format(incassSum) + "\n" + "(" + MT.DECIMAL_CURRENCY_FORMAT.format(overpayment.negate()) + ")",
								"align='right' padding='5px' style='white-space:pre; color:red'");
					} else {
						td(sb, MT.DECIMAL_CURRENCY_FORMAT.format(incassSum) +
							((finalDebt.floatValue() > 0) ? "\n" + "(" + MT.DECIMAL_CURRENCY_FORMAT.format(finalDebt) + ")" : ""),
							"align='right' padding='5px' style='white-space:pre; color:red'");
					}
					// With no linked orders, two blank cells keep the row at six columns.
					if (closedSumGuids.isEmpty()) {
						td(sb, "");
						td(sb, "");
					} else {
						StringBuilder guids = new StringBuilder();
						for (String closedSumGuid : closedSumGuids) {
							guids.append(closedSumGuid).append("\n");
						}
						td(sb, guids.toString().substring(0, guids.length() - 1), "align='right' padding='5px' style='white-space:pre; color:red'");

						StringBuilder sums = new StringBuilder();
						for (BigDecimal closedSum : closedSums) {
							sums.append(MT.DECIMAL_CURRENCY_FORMAT.format(closedSum)).append("\n");
						}
						td(sb, sums.toString().substring(0,	sums.length() - 1), "align='right' padding='5px' style='white-space:pre; color:red'");
					}
				}
			}.append();
		}
		reports.close();
	}

	/**
	 * Draws every non-cancelled order of the legal person whose closed sum is null or zero,
	 * without checking the drawn set. localFuture is a millisecond cutoff: rows dated before it
	 * are drawn in orange with strike-through, and a null cutoff leaves every row unstyled.
	 */
	private static void displayNotClosedOrders(String legalPersonCode,
			StringBuilder html, Long localFuture) {
		Cursor notClosedOrders = MT.db()
                .rawQuery("select d.date, d.guid, io.collectionSum from Document d join IncassOrder io on io.guid = d.guid where d.cancelled = 'false' and io.legalPersonCode = ? and (io.closedSum is null or io.closedSum = 0)",
						new String[] { legalPersonCode });
		while (notClosedOrders.moveToNext()) {
			final Long orderDate = notClosedOrders.getLong(0);
			final Long orderId = notClosedOrders.getLong(1);
			final BigDecimal debt = Util.toBigDecimal(notClosedOrders.getFloat(2));
			// The style text begins with a space so it can be appended after the alignment
			// attributes inside the tag.
			String color = (localFuture != null && orderDate < localFuture)?" style='color:orange; text-decoration: line-through'":"";
			new TR(html) {
				void row() {
					td(sb, new SimpleDateFormat("dd.MM.yyyy")
									.format(orderDate), "align='center' padding='5px'" + color);
					td(sb, "ПД", "align='center' padding='5px'" + color);
					td(sb, orderId.toString(), "align='center' padding='5px'" + color);
					td(sb, MT.DECIMAL_CURRENCY_FORMAT.format(debt),
							"align='right' padding='5px'" + color);
					td(sb, "");
					td(sb, "");
				}
			}.append();
		}
		notClosedOrders.close();
	}

	/**
	 * Draws cancelled collection orders dated within [prev_date, date], in grey with
	 * strike-through, skipping guids already drawn. Each drawn guid is added to the set, so later
	 * windows and displayNotShowedCancelledOrders skip it.
	 */
	private static void displayCancelledOrders(String legalPersonCode,StringBuilder html, Long prev_date, Long date,Set<Long> orderGuidWithOpenReport) {
        Cursor cancelledOrders = MT.db().rawQuery(
                "select io.guid, round(io.collectionSum,2), d.date from IncassOrder io join Document d on d.guid = io.guid "
                        + "where io.legalPersonCode = ? and d.guid is not null and (d.date between ? and ?) and d.cancelled = 'true' and d.datatype = ? order by date(d.date/1000, 'unixepoch'), d.guid",
                new String[]{legalPersonCode, String.valueOf(prev_date), String.valueOf(date), String.valueOf(MTDocument.DOCTYPE.INCASSORD.ordinal())});
        while (cancelledOrders.moveToNext()) {
            final Long guid = cancelledOrders.getLong(0);
            final BigDecimal sum = Util.toBigDecimal(cancelledOrders.getFloat(1));
            final Long orderDate = cancelledOrders.getLong(2);

            if (!orderGuidWithOpenReport.contains(guid)) {
                new TR(html) {
                    void row() {
                        td(sb, new SimpleDateFormat("dd.MM.yyyy").format(orderDate), "align='center' padding='5px' style='color: #6D7B8D; text-decoration: line-through'");
                        td(sb, "ПД", "align='center' padding='5px'  style='color: #6D7B8D; text-decoration:line-through'");
                        td(sb, guid.toString(), "align='center' padding='5px' style='color: #6D7B8D; text-decoration: line-through'");
                        td(sb, MT.DECIMAL_CURRENCY_FORMAT.format(sum), "align='right' padding='5px' style='color: #6D7B8D; text-decoration:line-through'");
                        td(sb, "");
                        td(sb, "");
                    }
                }.append();
                orderGuidWithOpenReport.add(guid);

            }
        }
        cancelledOrders.close();
    }

    /**
     * Draws every cancelled collection order not yet in the set, in grey without strike-through.
     * Running after the report loop, it catches orders dated after the last report or for a legal
     * person with no reports.
     */
    private static void displayNotShowedCancelledOrders(String legalPersonCode,StringBuilder html, Set<Long> orderGuidWithOpenReport) {
        Cursor cancelledOrders = MT.db().rawQuery(
                "select io.guid, round(io.collectionSum,2), d.date from IncassOrder io join Document d on d.guid = io.guid "
                        + "where io.legalPersonCode = ? and d.guid is not null and d.cancelled = 'true' and d.datatype = ? order by date(d.date/1000, 'unixepoch'), d.guid",
                new String[]{legalPersonCode, String.valueOf(MTDocument.DOCTYPE.INCASSORD.ordinal())});
        while (cancelledOrders.moveToNext()) {
            final Long guid = cancelledOrders.getLong(0);
            final BigDecimal sum = Util.toBigDecimal(cancelledOrders.getFloat(1));
            final Long orderDate = cancelledOrders.getLong(2);

            if (!orderGuidWithOpenReport.contains(guid)) {
                new TR(html) {
                    void row() {
                        td(sb, new SimpleDateFormat("dd.MM.yyyy").format(orderDate), "align='center' padding='5px' style='color: #6D7B8D'");
                        td(sb, "ПД", "align='center' padding='5px'  style='color: #6D7B8D'");
                        td(sb, guid.toString(), "align='center' padding='5px' style='color: #6D7B8D'");
                        td(sb, MT.DECIMAL_CURRENCY_FORMAT.format(sum), "align='right' padding='5px' style='color: #6D7B8D'");
                        td(sb, "");
                        td(sb, "");
                    }
                }.append();
                orderGuidWithOpenReport.add(guid);

            }
        }
        cancelledOrders.close();
    }

	/**
	 * Draws orders not yet sent (guid is null) in red with a placeholder number. It finds their
	 * date through the local document id, because such orders have no guid to join on. It does not
	 * read or change the shared set.
	 */
	private static void displayNotSentOrders(String legalPersonCode,
			StringBuilder html) {
		Cursor notSendedOrders = MT.db()
				.rawQuery(
						"select d.date, round(io.collectionSum,2) from IncassOrder io "
								+ "left join Document d on io.incassOrderId = d.documentId "
								+ "where io.legalPersonCode = ? and io.guid is null order by d.date",
						new String[] { legalPersonCode });
		while (notSendedOrders.moveToNext()) {
			final Long orderDate = notSendedOrders.getLong(0);
			final BigDecimal debt = Util.toBigDecimal(notSendedOrders.getFloat(1));
			new TR(html) {
				void row() {
					td(sb, new SimpleDateFormat("dd.MM.yyyy").format(orderDate),
							"align='center' padding='5px'" + " style='color: red'");
					td(sb, "ПД", "align='center' padding='5px'"	+" style='color: red'");
					td(sb, "н/а", "align='center' padding='5px'" + " style='color: red'");
					td(sb, MT.DECIMAL_CURRENCY_FORMAT.format(debt), "align='right' padding='5px'" + " style='color: red'");
					td(sb, "");
					td(sb, "");
				}
			}.append();
		}
		notSendedOrders.close();
	}
	
	/**
	 * Opens the page: HEAD with a UTF-8 meta tag and TITLE, then BODY and an H2 of title, number,
	 * from-label and date as dd.MM.yyyy, separated by non-breaking spaces. BODY and HTML stay open
	 * for the caller to close. The title strings are inserted without escaping.
	 */
	private static void header(StringBuilder html, String htmlTitle, String pageTitle, String num, Date date) {
		html.append("<HTML>"); 
		html.append("<HEAD>"); 
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		html.append("<TITLE>"); 
		html.append(htmlTitle); 
		html.append("</TITLE>");
		html.append("</HEAD>"); 
		html.append("<BODY>"); 
		html.append("<H2>"); 
		html.append(pageTitle); 
		html.append("&nbsp;");
		html.append(num);
		html.append("&nbsp;");
		html.append(getResString(R.string.from_date));
		html.append("&nbsp;");
		html.append(new SimpleDateFormat("dd.MM.yyyy").format(date));
		html.append("</H2>");		
	}
		
	
	/**
	 * Same as the variant above but without the number and from-label. The balance page uses it so
	 * that its H2 can carry its own text.
	 */
	private static void header(StringBuilder html, String htmlTitle, String pageTitle, Date date) {
		html.append("<HTML>"); 
		html.append("<HEAD>"); 
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		html.append("<TITLE>"); 
		html.append(htmlTitle); 
		html.append("</TITLE>");
		html.append("</HEAD>"); 
		html.append("<BODY>"); 
		html.append("<H2>"); 
		html.append(pageTitle); 
		html.append("&nbsp;");
		html.append(new SimpleDateFormat("dd.MM.yyyy").format(date));
		html.append("</H2>");		
	}
	
	/**
	 * With non-empty props, the attribute text is inserted verbatim after a space inside the
	 * opening tag; with empty props, the tag is bare. The cell content is not escaped.
	 */
	private static void th(StringBuilder sb, String str, String props) {
		if (props == null || props.isEmpty())
			sb.append("<TH").append(props).append(">");
		else sb.append("<TH ").append(props).append(">");
		sb.append(str);
		sb.append("</TH>");		
	}
	private static void th(StringBuilder sb, String str) {
		th(sb, str, "");
	}
	
	/**
	 * Content and props are inserted as given. Callers pass htmlFilter output for user text, or
	 * markup such as img tags when they mean it.
	 */
	private static void td(StringBuilder sb, String str, String props) {
		if (props == null || props.isEmpty())
			sb.append("<TD").append(props).append(">");
		else sb.append("<TD ").append(props).append(">");
		sb.append(str);
		sb.append("</TD>");		
	}

	private static void td(StringBuilder sb, String str) {
		td(sb, str, "");
	}

	/**
	 * Writes a header-style cell from a string resource, without attributes or escaping.
	 */
	private static void td(StringBuilder sb, int resId) {
		String str = getResString(resId);
		sb.append("<TD>");
		sb.append(str);
		sb.append("</TD>");		
	}

	/**
	 * Writes one label/value row for the borderless title tables. The label comes from a resource,
	 * and the value is inserted as given, so callers escape user text before passing it.
	 */
	private static void appendTitleRow(StringBuilder html, int titleResId, String text) {
		html.append("<TR>");
		html.append("<TD style='vertical-align: top; padding:2px'>");
		html.append(getResString(titleResId));
		html.append("</TD>");
		html.append("<TD style='vertical-align: top; padding-bottom:2px; padding-top:2px; padding-left: 15px'>");
		html.append(text);
		html.append("</TD>");
		html.append("</TR>");		
	}
	
	/**
	 * This escapes one character at a time, so entities it produces are never escaped again. Null
	 * becomes an empty string. Example: a<b & c becomes a&lt;b &amp; c. Backslash is doubled, and
	 * %, quote and apostrophe become numeric or named entities.
	 */
	public static String htmlFilter(String message, boolean breakLines) {
		if (message == null) 
			message = "";
		int len = message.length();
		// Copies the string into a char array so the loop can index characters directly.
		char[] holder = new char[len];
		message.getChars(0, message.length(), holder, 0);
		// Adds 50 characters of headroom because each escaped character grows into a
		// several-character entity.
		StringBuffer sb = new StringBuffer(len + 50);
		for (int i = 0; i < len; i++) {
			switch (holder[i]) {
			case '\\':
				sb.append("\\\\");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '%':
				sb.append("&#37;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(holder[i]);
			}
		}
		message = sb.toString();
		// Line breaks are turned into <br> after escaping, so the tags survive. Carriage returns
		// are dropped, so "a\r\nb" becomes "a<br>b". Every caller here passes false.
		if (breakLines) {
			message = message.replaceAll("\n", "<br>").replaceAll("\r", "");
		}
		return message;
	};

	/**
	 * Small template for one table row. An anonymous subclass writes its cells into sb in row(),
	 * and append() wraps them in TR tags. The subclasses read final locals captured from the
	 * enclosing loop, so each instance is built and appended in the same iteration.
	 */
	private static abstract class TR {
		StringBuilder sb;

		TR(StringBuilder sb) {
			this.sb = sb;
		}

		void append() {
			sb.append("<TR>");
			row();
			sb.append("</TR>");
		}

		abstract void row();
	}

	/**
	 * Every resource label on these pages goes through MT.getContext(), so a missing context fails
	 * at the first label.
	 */
	private static String getResString(int resId) {
		return MT.getContext().getString(resId);
	}	
	
	/**
	 * Dates are equal when both are null or when equals holds; one null and one set are unequal.
	 * For example, (null, null) is true and (null, 1 Mar) is false.
	 */
	private static boolean compare(Date lhs, Date rhs) {
		if (lhs == null && rhs == null) return true;
		if (lhs != null && lhs.equals(rhs)) return true;
		return false;
	}

}
