package com.brilario.mt.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.activity.BaseListActivity;
import com.brilario.android.annotation.ContentView;
import com.brilario.mt.R;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.Rule;
import com.brilario.mt.entity.Retail;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a legend of the rules MTController finds for the Retail passed in the "retail" extra: one
 * list row per rule name, drawn in that rule's display colour.
 */
@ContentView(content = R.layout.legend)
public class OrderLegendActivity extends BaseListActivity {

    private String[] data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Retail retail = (Retail)(getIntent().getSerializableExtra("retail"));
        setTitle(getString(R.string.legend));

        ArrayList<String> ruleNames = new ArrayList<String>();

        // Names are collected in the same order as rules, so a row's position indexes straight
        // into rules in getView.
        final List<Rule> rules = MTController.getInst().findRules(retail);
        for (Rule rule: rules) {
            ruleNames.add(rule.getName());
        }
        data = ruleNames.toArray(new String[ruleNames.size()]);

        setListAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The colour is set on every getView call, recycled views included.
                // getDisplayColor must return a string Color.parseColor accepts, such as
                // "#FF0000", or it throws.
                View v = super.getView(position, convertView, parent);
                ((TextView)v).setTextColor(Color.parseColor(rules.get(position).getDisplayColor()));
                return v;
            }
        });

        ListView lv = getListView();
        lv.setItemsCanFocus(true);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
}
