/*
 * Shows an editor for the quantity of one order line, with an on-screen numeric keypad. The
 * fragment picks one of three sub-layouts from the mode and from whether the ware has packs, and
 * moves its rows into the main table. It then binds the annotated view fields against that table.
 * Keypad buttons edit whichever quantity field has focus, and every edit recomputes the price sum
 * through syncSum. The pack spinner changes the multiplier and rescales the shown count so the
 * total units stay the same. Saving writes the result into the line and returns it to the activity
 * with setResult.
 */
package com.brilario.mt.activity.order;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.ext.NoImeEditText;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.WarePack;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@ContentView(content = R.layout.order_line_editor_fragment)
public class LineEditorFragment extends BaseFragment {

    @BindView(R.id.table)
    TableLayout table;

    @BindView(R.id.warePack)
    Spinner warePackView;

    @BindView(R.id.orderQuantity)
    NoImeEditText quantityView;

    @BindView(R.id.orderQuantityTitle)
    TextView orderQuantityTitleView;

    @BindView(R.id.orderUom)
    TextView orderUomView;

    @BindView(R.id.stockQuantity)
    NoImeEditText stockQuantityView;

    @BindView(R.id.stockUom)
    TextView stockUomView;

    @BindView(R.id.name)
    TextView nameView;

    @BindView(R.id.sum)
    TextView sumView;

    @BindView(R.id.quantitySum)
    TextView quantitySumView;

    @BindView(R.id.quantitySumUOM)
    TextView quantitySumUOMView;

    @BindView(R.id.currency)
    TextView currencyView;

    @BindView(R.id.point)
    Button pointButton;

    @BindView(R.id.backspace)
    Button backspaceButton;

    @BindView(R.id.save_button)
    Button saveButton;

    @BindView(R.id.reset)
    Button resetButton;

    List<WarePack> warePacks;

    /**
     * Mode values come from the "mode" argument: 0 stock, 1 order, 2 return. They choose the
     * layout, the field that gets initial focus, and what enterClick writes back.
     */
    final int STOCK_MODE = 0;
    final int ORDER_MODE = 1;
    final int RETURN_MODE = 2;
    int mode = STOCK_MODE;
    /**
     * Units per selected pack, or 1 when no pack is chosen; the shown count times this value is
     * the line quantity in base units.
     */
    float multiplier = 1;

    /**
     * Unrounded count kept after a pack switch, so currentQuantity can undo the display rounding;
     * it stays null until the spinner first fires.
     */
    private BigDecimal preciseQuantity = null;

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b)
    {
        View v = super.onCreateView(i, c, b);

        MTLine l = (MTLine) getArguments().get("mtLine");
        mode = getArguments().getInt("mode");

        warePacks = new ArrayList<WarePack>();
        // The ware, looked up by the line's ware id, supplies the packs and the unit of measure
        // used for labels.
        Ware ware = MT.pm().find(Ware.class, l.getWare().getWareId());
        int layoutId;
        // Only non-stock modes use packs. Non-null packs are kept in order pack1 to pack5, and
        // that order sets both the spinner positions and which pack searchPack tries first.
        if (mode != STOCK_MODE) {
            WarePack[] warePackArray = {
                    ware.getPack1(),
                    ware.getPack2(),
                    ware.getPack3(),
                    ware.getPack4(),
                    ware.getPack5()
            };
            for (WarePack warePack : warePackArray) {
                if (warePack != null) {
                    warePacks.add(warePack);
                }
            }
            // Without packs the mode2 layout is used; with at least one pack the mode4 layout is
            // used.
            layoutId = warePacks.isEmpty() ? R.layout.order_line_editor_mode2 : R.layout.order_line_editor_mode4;
        }
        else {
            layoutId = R.layout.order_line_editor_mode1;
        }
        LinearLayout user_container = (LinearLayout) v;
        View user_layout = i.inflate(layoutId, user_container);
        TableLayout table_layout = (TableLayout) user_layout.findViewWithTag("tmp_table");
        int tableIndex = 0;
        // move the rows into the main table; in return mode the first row is dropped
        while (table_layout.getChildCount() > 0) {
            // Child 0 is taken each time because removing it shifts the rest down. A view must
            // leave its old parent before addView, or Android throws IllegalStateException.
            View view_skip = table_layout.getChildAt(0);
            table_layout.removeView(view_skip);
            if (mode != RETURN_MODE || tableIndex != 0) {
                table.addView(view_skip);
            }
            tableIndex++;
        }
        /* remove the temporary layout */
        user_container.removeView(user_layout);

        // Fields are bound by searching the main table after the rows moved, so views from the
        // chosen sub-layout get assigned. A field whose id is absent keeps its earlier value,
        // which is why later code null-checks views such as currencyView, stockUomView and
        // warePackView.
        Iterator<Field> fi = fieldDictionary.fieldsFor(LineEditorFragment.class);
        while (fi.hasNext()) {
            Field f = fi.next();
            BindView bv = f.getAnnotation(BindView.class);
            if (bv != null) {
                View findView = table.findViewById(bv.value());
                if (findView != null) {
                    reflectionProvider.writeField(this, f.getName(), findView, f.getDeclaringClass());
                }
            }
        }
        // Return mode gives the quantity field a different title.
        if(mode == RETURN_MODE){
            orderQuantityTitleView.setText(getString(R.string.cnt));
        }
        // The currency label is set only when the config value is non-empty.
        String currency = MT.config().getValue("currency");
        if (currencyView != null && currency != null && !"".equals(currency)) {
            currencyView.setText(currency);
        }
        String ware_uom = "";
        if (ware.getUom() != null) {
            ware_uom = ware.getUom();
        }
        if (stockUomView != null) {
            stockUomView.setText(ware_uom);
        }
        if (quantitySumUOMView != null) {
            quantitySumUOMView.setText(ware_uom);
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // onlyPacks needs the preference set, at least one pack, and order mode. When true the
        // spinner has no "no pack" entry and position i is warePacks[i]. Otherwise position 0 is
        // the placeholder and pack i sits at position i+1.
        final boolean onlyPacks = sp.getBoolean("onlyPacks", false) && !warePacks.isEmpty() && mode == ORDER_MODE;
        if (warePackView != null){
            String[] items;
            int offset;
            if (onlyPacks) {
                items = new String[warePacks.size()];
                offset = 0;
            }
            else {
                items = new String[warePacks.size() + 1];
                items[0] = getString(R.string.no_pack_selected);
                offset = 1;
            }
            for (WarePack p : warePacks) {
                items[offset] = p.getName();
                offset++;
            }
            ArrayAdapter<String> warePacksAdapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.medium_spiner_item,
                    items);
            warePacksAdapter.setDropDownViewResource(R.layout.medium_spiner_item);
            warePackView.setAdapter(warePacksAdapter);

            warePackView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The total in base units is kept across a switch. Example: count 3 with
                    // multiplier 1, then a pack of 6 is picked, giving 3 × 1 / 6 = 0.5. BigDecimal
                    // is built from String.valueOf so the float's binary expansion is not carried
                    // in, and division keeps 10 places, rounded half-even.
                    float old_value = currentQuantity();
                    float nom = multiplier;
                    BigDecimal preciseOldValue = new BigDecimal(String.valueOf(old_value)).multiply(new BigDecimal(String.valueOf(nom)));
                    // Position 0 (the placeholder) or -1 (nothing selected) means single units,
                    // unless onlyPacks removed the placeholder.
                    if (position <= 0 && !onlyPacks) {
                        multiplier = 1;
                    }
                    else {
                        multiplier = warePacks.get(position - (onlyPacks ? 0 : 1)).getQuantity();
                    }
                    preciseQuantity = preciseOldValue.divide(new BigDecimal(String.valueOf(multiplier)), 10, BigDecimal.ROUND_HALF_EVEN);
                    quantityView.setText(formatNumber(preciseQuantity.floatValue()));
                    // With a pack the unit label gets a prefix such as "x6 ", and with multiplier
                    // 1 it is just the unit.
                    orderUomView.setText((multiplier != 1 ? "x" + MT.DECIMAL_FORMAT.format(multiplier) + " " : "")
                            + ware.getUom());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        // Each digit button's tag holds its digit, matching the array order num0 to num9, so one
        // listener shape serves all ten. These buttons are looked up in the root view, not the
        // table.
        Integer[] ids = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};
        int btn_num = 0;
        for (Integer bid : ids) {
            Button b_num = (Button)v.findViewById(bid);
            b_num.setTag(btn_num);
            b_num.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNumberClick((Integer) view.getTag());
                }
            });
            btn_num++;
        }
        pointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPointButton();
            }
        });
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackspaceButton();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterClick();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResetButton();
            }
        });
        nameView.setText(l.getWare().getName());
        // The focused field is the one the keypad edits through currentField: the stock field in
        // stock mode, otherwise the order quantity field.
        NoImeEditText q = null;
        if (mode == STOCK_MODE){
            q = stockQuantityView;
        }
        else {
            q = quantityView;
        }
        q.focus();
        q.setText(formatNumber(l.getQuantity()));
        if(mode == STOCK_MODE){
            stockQuantityView.setText(formatNumber(l.getQuantity()));
        }
        else {
            if(stockQuantityView!=null){
                stockQuantityView.setText(formatNumber(l.getRetailStock()));
            }
            // The first pack whose size divides the line quantity exactly is preselected. Example:
            // quantity 12 with packs 5 and 6 gives the pack of 6, so the field shows 2 and the
            // label "x6". Quantity 0, or no match, shows the plain quantity with multiplier 1.
            WarePack selectedWarePack = searchPack(l.getQuantity());
            if (selectedWarePack != null) {
                if (warePackView != null) {
                    warePackView.setSelection(warePacks.indexOf(selectedWarePack) + (onlyPacks ? 0 : 1));
                }
                quantityView.setText(formatNumber(l.getQuantity() / selectedWarePack.getQuantity()));
                multiplier = selectedWarePack.getQuantity();
                orderUomView.setText("x" + MT.DECIMAL_FORMAT.format(multiplier) + " " + ware.getUom());
            }
            else {
                if (warePackView != null) {
                    warePackView.setSelection(0);
                }
                quantityView.setText(formatNumber(l.getQuantity()));
                multiplier = 1;
                orderUomView.setText(ware.getUom());
            }
        }
        syncSum();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

        // Input comes only from the on-screen keypad, so the system soft keyboard is hidden once
        // the activity exists.
        InputMethodManager imm = (InputMethodManager) 
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Stock mode stores the stock field as the quantity. Other modes store count × multiplier,
     * plus the retail stock when that field exists. The line goes back under the extra "mtLine"
     * with result code 1, and the activity finishes.
     */
    protected void enterClick() {
        MTLine l = (MTLine) getArguments().get("mtLine");
        try {
            if(mode == STOCK_MODE){
                l.setQuantity(MT.DECIMAL_FORMAT.parse(stockQuantityView.getText().toString()).floatValue());
            }
            else {
                l.setQuantity(currentQuantity() * multiplier);
                if (stockQuantityView != null) {
                    l.setRetailStock(MT.DECIMAL_FORMAT.parse(stockQuantityView.getText().toString()).floatValue());
                }
            }
        } catch (ParseException e) {
            // A parse failure is rethrown unless the app runs under a monkey test, in which case
            // quantity 0 is saved. Any error while asking counts as not a monkey.
            boolean monkey = false;
            try {
                monkey = ActivityManager.isUserAMonkey();
            } catch (Throwable ex) {
                // ignore
            }
            if (!monkey) {
                throw new RuntimeException(e);
            }
            l.setQuantity(0f);
        }
        /* result */
        Intent i = new Intent();
        i.putExtra("mtLine", l);
        getActivity().setResult(1, i);
        getActivity().finish();
    }

    /**
     * Appends the decimal separator of MT.DECIMAL_FORMAT only if the text has none, so a second
     * press does nothing. The sum is not recomputed here.
     */
    public void onPointButton() {
        char point = MT.DECIMAL_FORMAT.getDecimalFormatSymbols().getDecimalSeparator();
        EditText editText = currentField();
        if (editText != null) {
            if (editText.getText().toString().indexOf(point) < 0) {
                editText.setText(editText.getText().toString() + point);
                editText.setSelection(editText.getText().length());
            }
        }
    }

    /**
     * The field never becomes empty: deleting its last character leaves "0", and "0" itself is
     * left alone. Example: "12" becomes "1", then "0".
     */
    public void onBackspaceButton() {
        EditText editText = currentField();
        if (editText != null) {
            String old = editText.getText().toString();
            if (!"0".equals(old)) {
                if (old.length() == 1) {
                    editText.setText("0");
                }
                else {
                    editText.setText(old.substring(0, old.length() - 1));
                }
            }
            editText.setSelection(editText.getText().length());
            syncSum();
        }
    }

    /**
     * Sets the focused field back to "0" and refreshes the sum.
     */
    public void onResetButton() {
        EditText editText = currentField();
        if (editText != null) {
            editText.setText("0");
            editText.setSelection(editText.getText().length());
            syncSum();
        }
    }

    /**
     * A null value is shown as "0".
     */
    private String formatNumber(Float novalue) {
        if (novalue != null) {
            return MT.DECIMAL_FORMAT.format(novalue);
        }
        return "0";
    }

    /**
     * A zero quantity returns no pack. Packs are tried in warePacks order with an exact float
     * remainder test. Example: 10 with packs 4 and 5 gives 10 % 4 = 2, then 10 % 5 = 0, so the
     * pack of 5 is chosen. A pack of size 0 gives NaN and never matches.
     */
    private WarePack searchPack(float novalue) {
        if (warePacks != null && novalue != 0) {
            for (WarePack pack : warePacks) {
                float reminder = novalue % pack.getQuantity();
                if (reminder == 0) {
                    return pack;
                }
            }
        }
        return null;
    }

    /**
     * The stock field is checked before the quantity field. With neither focused the result is
     * null, and keypad presses do nothing.
     */
    private EditText currentField() {
        EditText[] fields = {stockQuantityView, quantityView};
        for (EditText editText : fields) {
            if (editText != null && editText.isFocused()) {
                return editText;
            }
        }
        return null;
    }

    /**
     * A lone "0" is replaced rather than extended, so pressing 5 gives "5", not "05". "0." is not
     * "0", so pressing 5 there gives "0.5".
     */
    public void onNumberClick(int num) {
        EditText editText = currentField();
        if (editText != null) {
            editText.setText("0".equals(editText
                    .getText()
                    .toString()) ? Integer.toString(num) : editText.getText().toString() + Integer.toString(num));
            editText.setSelection(editText.getText().length());
            syncSum();
        }
    }

    /**
     * Returns the shown count, or 0 when there is no quantity field or the text does not parse. If
     * the text equals preciseQuantity rounded to three places, the unrounded value is returned so
     * count × multiplier rebuilds the original total. Example: 1 unit moved to a pack of 3 gives
     * 0.3333333333, and text reading 0.333 yields about 0.3333333, so the total is close to 1
     * instead of 0.999. A typed value that differs falls back to the parsed number.
     */
    float currentQuantity() {
        try {
            if (quantityView != null) {
                float floatValue = MT.DECIMAL_FORMAT.parse(quantityView.getText().toString()).floatValue();
                if (preciseQuantity != null) {
                    if (floatValue == preciseQuantity.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue()
                            && floatValue - preciseQuantity.floatValue() < 0.001) {
                        return preciseQuantity.floatValue();
                    }
                }
                return floatValue;
            }
        } catch (ParseException e) {
            // ignore
        }
        return 0;
    }

    /**
     * Price sum is count × multiplier × gross price, and the quantity sum shows count × multiplier
     * in base units. Nothing happens when quantityView was not bound.
     */
    private void syncSum() {
        MTLine line = (MTLine) getArguments().get("mtLine");
        if (quantityView != null) {
            float count = currentQuantity();
            sumView.setText(MT.DECIMAL_FORMAT.format(count * multiplier * line.getGrossPrice()));
            if(quantitySumView!=null){
                quantitySumView.setText(formatNumber(count * multiplier));
            }
        }
    }
}
