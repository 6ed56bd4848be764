/*
 * Shows the requisites card of one retail outlet: name, city and address, tax number, category and
 * current debt. onCreateView inflates the layout, binds the annotated fields by reflection, loads
 * the outlet by the retailId argument and fills the views, failing with an exception when the
 * outlet cannot be found. The debt record is looked up by the same id and, when present, adds
 * details and turns the debt text red on alarm.
 */
package com.brilario.mt.activity.retail;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilario.android.annotation.BindView;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailDebt;

import java.lang.reflect.Field;
import java.util.Iterator;

/**
 * Fragment that should show information about retail
 */
public class RequisitesFragment extends BaseFragment {

	private Retail retail;

	@BindView(R.id.name)
	private TextView name;
	@BindView(R.id.address)
	private TextView address;
	@BindView(R.id.inn)
	private TextView inn;
	@BindView(R.id.category)
	private TextView category;
	@BindView(R.id.debt)
	private TextView debt;
	@BindView(R.id.debtDetails)
	private TextView debtDetails;

	public RequisitesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.retail_card, container, false);
		// bind the @BindView fields to the views of the inflated layout
		for (Iterator iterator = fieldDictionary.fieldsFor(getClass()); iterator.hasNext();) {
			Field field = (Field) iterator.next();
			BindView bindView = field.getAnnotation(BindView.class);
			if (bindView != null) {
				View v = root.findViewById(bindView.value());
				if (v != null) {
					reflectionProvider.writeField(this, field.getName(), v, getClass());
				}
			}
		}
		String retailId = null;
		if (getArguments() != null)
			retailId = getArguments().getString("retailId");
		retail = null;
		if (retailId != null)
			retail = MT.pm().find(Retail.class, retailId);

		// A missing argument and an unknown id both end here with the same exception.
		if (retail == null)
			throw new RuntimeException("Retail not found");
		name.setText(retail.getName());

		StringBuilder sb_city_add = new StringBuilder();

		// City and address are joined with ", " only when both are non-empty: city Tver and
		// address Main 1 give "Tver, Main 1", an empty city gives just "Main 1".
		if (retail.getCity() != null && (!"".equals(retail.getCity())))
			sb_city_add.append(retail.getCity());

		if ((retail.getAddress() != null && (!"".equals(retail.getAddress()))))
			sb_city_add.append((retail.getCity() != null && (!"".equals(retail.getCity()))) ? ", " : "").append(retail.getAddress());


		address.setText(sb_city_add.toString());
		inn.setText(retail.getInn());
		category.setText(retail.getCategory() != null ? retail.getCategory()
				.getName() : "");
		// The debt record shares the outlet id as its key; with no record the debt line reads as
		// 0.
		RetailDebt d = MT.pm().find(RetailDebt.class, retailId);
		debt.setText(getString(R.string.debt)
				+ ": "
				+ (d != null ? d.getDebtSum() : "0"));
		// Details are only written when non-empty, so the layout's own text stays otherwise.
		if (d != null && d.getDetails() != null && !d.getDetails().isEmpty()) {
			debtDetails.setText(d.getDetails());
		}
		// A null alarm counts as no alarm and leaves the default text color.
		if (d != null && d.getAlarm() != null && d.getAlarm()) {
			debt.setTextColor(Color.RED);
		}

		return root;
	}
}
