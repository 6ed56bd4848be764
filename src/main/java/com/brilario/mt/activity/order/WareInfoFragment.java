/*
 * Builds a read-only table for one order line. It takes the line from the "mtLine" argument and
 * prefers the stored Ware with the same id, falling back to the line's own ware when none is
 * stored. Each field then goes through row(), which appends a label and value row only for a
 * non-null value, so the rows appear in the order onCreateView calls row().
 */
package com.brilario.mt.activity.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.mt.Const;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.entity.Ware;

/**
 * The ware info tab of the line editor: what is known of the line's ware, with the line's price,
 * stocks and last order. Values that are not set get no row.
 */
@ContentView(content = R.layout.order_ware_info_fragment)
public class WareInfoFragment extends BaseFragment {

	@BindView(R.id.name)
	TextView nameView;

	@BindView(R.id.table)
	TableLayout table;

	@BindView(R.id.description)
	TextView descriptionView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		MTLine line = (MTLine) getArguments().get("mtLine");
		// A null result means no stored ware has this id, so the line's own copy supplies the
		// fields.
		Ware ware = MT.pm().find(Ware.class, line.getWare().getWareId());
		if (ware == null) {
			ware = line.getWare();
		}
		nameView.setText(ware.getName());
		// Joins the non-empty group names with " / ", skipping null and empty ones; groups "Food",
		// "", "Dairy" give "Food / Dairy".
		StringBuilder groups = new StringBuilder();
		for (String g : new String[] { ware.getGroup1(), ware.getGroup2(), ware.getGroup3(), ware.getGroup4(), ware.getGroup5() }) {
			if (g != null && g.length() > 0) {
				groups.append(groups.length() > 0 ? " / " : "").append(g);
			}
		}
		// With no group at all, null is passed so that row() adds no row.
		row(R.string.ware_groups, groups.length() > 0 ? groups : null);
		row(R.string.barcode, ware.getBarCode());
		// This row always appears because the string is never null: the formatted gross price,
		// then " / " and the unit when the ware has one.
		row(R.string.price, MT.DECIMAL_CURRENCY_FORMAT.format(line.getGrossPrice())
				+ (ware.getUom() != null ? " / " + ware.getUom() : ""));
		row(R.string.weight, ware.getWeight());
		row(R.string.size, ware.getSize());
		row(R.string.termOfSale, ware.getTermOfSale());
		row(R.string.retail_stock, line.getRetailStock());
		row(R.string.stock, line.getDistributorStock());
		// The previous-order row appears only when a date is set, showing the formatted quantity
		// with the date in parentheses.
		if (line.getPervOrderDate() != null) {
			row(R.string.prev_order_quantity, MT.DECIMAL_FORMAT.format(line.getPervOrderValue())
					+ " (" + Const.MT_DATE_FORMAT.format(line.getPervOrderDate()) + ")");
		}
		descriptionView.setText(ware.getDescription() != null ? ware.getDescription() : "");
		return v;
	}

	private void row(int labelRes, Object value) {
		if (value == null) {
			return;
		}
		TableRow row = new TableRow(getActivity());
		TextView label = new TextView(getActivity());
		label.setText(getString(labelRes) + ": ");
		TextView text = new TextView(getActivity());
		// Float values go through DECIMAL_FORMAT; any other value is shown with toString().
		text.setText(value instanceof Float ? MT.DECIMAL_FORMAT.format(value) : value.toString());
		row.addView(label);
		row.addView(text);
		table.addView(row);
	}
}
