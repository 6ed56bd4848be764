/*
 * Shows the lines of an order or stock document as a list of group headers and ware rows, together
 * with a sum, the retail point and an optional container-fill note. The "mode" argument picks both
 * the layout and the controller: OrderController for ORDER, StockController otherwise.
 * onCreateView binds the views and builds the adapter. reload then asks the controller for
 * matching items, which are swapped in on the UI thread, and refresh redraws the rows and totals
 * after lines change. Clicks on ware rows go to an OnOrderItemClick listener set through
 * setOnOrderItemClick.
 */
package com.brilario.mt.activity.order;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.brilario.mt.activity.order.OrderActivity.MODE;
import com.brilario.mt.controller.ListDocumentController;
import com.brilario.mt.controller.OrderController;
import com.brilario.mt.controller.StockController;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTListItem;
import com.brilario.mt.entity.Retail;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@ContentView(content=R.layout.order_base_fragment)
public class OrderFragment extends BaseFragment
                           implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    @BindView(android.R.id.list)
    protected ListView list;
    @BindView(R.id.sum)
    protected TextView sumTextView;
    @BindView(R.id.retail)
    protected TextView retailTextView;
    @BindView(R.id.stockTitle)
    protected TextView stockTitle;
    @BindView(R.id.container_calc)
    protected TextView containerCalcTextView;
    /**
     * Recreated on each onCreateView; reload also builds one lazily if the view exists but no
     * adapter does yet.
     */
    protected OrderListAdapter adapter;
    public interface OnOrderItemClick {
        void onOrderItemClick(MTLine line);
        void onOrderLongItemClick(MTLine line);
    }
    protected OnOrderItemClick onOrderItemClick;
    /**
     * When set from the "orderedOnly" argument, reload drops the group and html filters and asks
     * only for ordered items.
     */
    protected boolean orderedOnly = false;
    /**
     * Read on every call rather than cached, so the arguments bundle must already hold "mode"
     * whenever any list or total code runs.
     */
    protected ListDocumentController controller() {
        MODE mode = (MODE)getArguments().get("mode");
        if (mode == MODE.ORDER) {
            return OrderController.getInst();
        } else {
            return StockController.getInst();
        }
    }
    
    /**
     * With fromTop true the list returns to the position saved in onCreateView; with false it
     * scrolls back to the first row.
     */
    public void reload(String regex, String[] groups, boolean htmlFilter, boolean fromTop) {
        if (adapter == null && getActivity() != null) {
            adapter = new OrderListAdapter(getActivity());
            list.setAdapter(adapter);
        }
        if (adapter != null) {
            int top = fromTop ? first : 0;
            int topPx = fromTop ? savedListTop : 0;
            adapter.reload(top, topPx, regex, orderedOnly ? null : groups, orderedOnly ? false : htmlFilter, orderedOnly);
        }
    }
    
    
    /**
     * Needs the adapter built by onCreateView; redraws the rows and recomputes the sum and
     * container note from the controller's current lines.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
        if (sumTextView != null) {
        	sumTextView.setText(String.format("%.2f", controller().calculateSum()));
        }
        
        if (containerCalcTextView != null &&
            controller().isContainerFillCalculationEnabled()) {
            showContainerInfo();
        }
    }

    /**
     * Recomputes the fill first, so the count and current fill read next are fresh. One container
     * uses a one-value template; several containers use a template that takes the count and then
     * the fill.
     */
    private void showContainerInfo() {
        controller().calculateContainersFill();
        if (controller().getContainersCount() == 1) {
            String template = getString(R.string.single_container_calc_info_template);
            containerCalcTextView.setText(
                    String.format(template, controller().getCurrentContainerFill()));
        } else {
            String template = getString(R.string.multi_containers_calc_info_template);
            containerCalcTextView.setText(
                    String.format(template, controller().getContainersCount(),
                            controller().getCurrentContainerFill()));
        }
        
        // Color bands relative to the minimum bound: with a bound of 0.8, a fill of 0.85 is good,
        // 0.5 is passable (at least 0.4) and 0.3 is low.
        float bound = controller().getMinFillBound();
        if (controller().getCurrentContainerFill() >= bound) {
            containerCalcTextView.setTextColor(
                        getResources().getColor(R.color.container_fill_good));
        } else if (controller().getCurrentContainerFill() >= bound / 2) {
            containerCalcTextView.setTextColor(
                    getResources().getColor(R.color.container_fill_passable));
        } else {
            containerCalcTextView.setTextColor(
                    getResources().getColor(R.color.container_fill_low));
        }
    }
    
    /**
     * Scroll position of the previous list view: the index of the first visible row and its pixel
     * offset from the top.
     */
    protected int first = 0, savedListTop = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        // On the first creation list is still null and the position stays 0; on recreation it
        // still points at the old list, so its scroll position is captured before the fields are
        // rebound below.
        if (list != null) {
            first = list.getFirstVisiblePosition();
            View view = list.getChildAt(0);
            savedListTop = (view == null ? 0 : view.getTop());
        }
        if (getArguments().containsKey("orderedOnly")) {
            Log.d("ASSISTEX", "orderedOnly = " + getArguments().getBoolean("orderedOnly"));
            this.orderedOnly = getArguments().getBoolean("orderedOnly");
        }
        MODE mode = (MODE)getArguments().get("mode");
        // The layout depends on the mode, so @BindView fields are bound by hand against the view
        // actually inflated instead of the layout named in @ContentView.
        View ret = inflater.inflate(mode == MODE.ORDER ? R.layout.order_base_fragment : R.layout.stock_base_fragment, 
                        container, false);
        Iterator<Field> iter = fieldDictionary.fieldsFor(OrderFragment.class);
        while(iter.hasNext()) {
            Field field = iter.next();
            BindView ann = field.getAnnotation(BindView.class);
            if (ann != null) {
                View view = ret.findViewById(ann.value());
                
                // Views that the inflated layout lacks are skipped, so their fields are not
                // written and keep whatever they held before.
                if (view != null) {
                    reflectionProvider.writeField(OrderFragment.this, field.getName(), view, field.getDeclaringClass());
                }
            }    
        }   
        
        if (stockTitle != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MT.getContext());
            String stockVisibility = sp.getString("stockVisibility", "1");
            stockTitle.setText(
                "1".equals(stockVisibility) ? 
                        R.string.order_stock_title_1 : R.string.order_stock_title_0);
        }
        
        adapter = new OrderListAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        // Restores the position captured above; the rows are still empty here, and reload keeps
        // the position once items arrive.
        list.setSelectionFromTop(first, savedListTop);
        
        if (containerCalcTextView != null) {
            containerCalcTextView.setVisibility(
                controller().isContainerFillCalculationEnabled() ? 
                View.VISIBLE : View.GONE);
        }
        return ret;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MTLine item = (MTLine)adapter.getItem(position);
        if (onOrderItemClick != null) {
            onOrderItemClick.onOrderItemClick(item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, 
                        int position, long id) {
        // Header rows are not MTLine and are ignored, but the long click is still consumed.
        if (onOrderItemClick != null && adapter.getItem(position) instanceof MTLine) {
            MTLine item = (MTLine)adapter.getItem(position);
            onOrderItemClick.onOrderLongItemClick(item);
        }
        // Returning true consumes the long click.
        return true;
    }
    
    /**
     * Holds a mixed list: MTLine items become ware rows, and any other MTListItem becomes a group
     * header showing its name.
     */
    protected class OrderListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<MTListItem> items = Collections.synchronizedList(new ArrayList<MTListItem>());

        public OrderListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);                   
        }

        /**
         * The header texts (retail, container note, sum) are filled at once from the controller,
         * while the list rows change only when the listener's onEnd fires.
         */
        public void reload(final int pos, final int top, String regex, 
                                String[] groups, boolean htmlFilter, boolean ordered) {
            final List<MTListItem> res = new ArrayList<MTListItem>();
            controller().requestItems(regex, groups, htmlFilter, ordered, res, 
                new SimpleProgressListener<Void>() {
                    @Override
                    public void onEnd(Void dummy) {
                        super.onEnd(null);
                        // The fragment may have been detached by the time loading ends; with no
                        // activity the result is dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is replaced on the UI thread, since the adapter must
                                // not change under the ListView from another thread.
                                items = Collections.synchronizedList(res);
                                notifyDataSetChanged();
                                // Posted so the position is applied after the list has laid out
                                // the new rows; set at once, it could be lost.
                                list.post(new Runnable() {
            
                                    @Override
                                    public void run() {
                                        list.setSelectionFromTop(pos, top);
                                    }
                                });
                            }
                        });
                    }
                });
            Retail retail = controller().getRetail();
            retailTextView.setText(retail.getName() + ", " + (retail.getAddress() != null ? retail.getAddress() : ""));
            if (containerCalcTextView != null &&
                controller().isContainerFillCalculationEnabled()) {
                showContainerInfo();
            }
            if (sumTextView != null) {
                sumTextView.setText(String.format("%.2f", controller().calculateSum()));
            }
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }
        
        class ViewHolder {
            LinearLayout layout;
            TextView text, quantity, sum, price, stock;
            ImageView img;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            MODE mode = (MODE)getArguments().get("mode");
            View view = convertView;
            if (items.get(position) instanceof MTLine) {
                ViewHolder holder;
                
                // A recycled TextView is a group header row and has no ViewHolder, so a ware row
                // needs a freshly inflated view.
                if (convertView == null || convertView instanceof TextView) {
                    view = mInflater.inflate(mode == MODE.ORDER ? R.layout.ware_list_item2 : R.layout.stock_list_item, null);
                    
                    holder = new ViewHolder();
                    holder.layout = (LinearLayout)view;
                    holder.text = (TextView) view.findViewById(R.id.text);
                    holder.quantity = (TextView) view.findViewById(R.id.quantity);
                    holder.img = (ImageView) view.findViewById(R.id.icon);
                    // Keeps the layout's original text colors in the tag so that a recycled row
                    // colored by a rule can be restored.
                    holder.text.setTag(holder.text.getTextColors());
                    // Only the order layout has stock, price and sum views; in stock mode these
                    // holder fields stay null.
                    if (mode == MODE.ORDER) {
                        holder.stock = (TextView) view.findViewById(R.id.stock);
                        holder.price = (TextView) view.findViewById(R.id.price);
                        holder.sum = (TextView) view.findViewById(R.id.sum);
                    }
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder)view.getTag();
                }
                
                MTLine item = (MTLine) items.get(position);
                // Lines with an earlier order show that quantity and its date under the ware name.
                if (item.getPervOrderDate() != null) {
                    holder.text.setText(
                            item.getWare().getName() + " \n" + 
                            getString(R.string.prev_order_quantity) + ": " + item.getPervOrderValue() + 
                            " (" + new SimpleDateFormat("dd.MM.yyyy").format(item.getPervOrderDate()) + ")");
                } else { 
                    holder.text.setText(item.getWare().getName());
                }
                holder.quantity.setText(MT.DECIMAL_FORMAT.format(item.getQuantity()));
                if (mode == MODE.ORDER) {
                    holder.price.setText(String.format("%.2f", item.getGrossPrice()));
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MT.getContext());
                    String stockVisibility = sp.getString("stockVisibility", "1");
                    // "stockVisibility" of "1" (the default) shows the retail stock, any other
                    // value the distributor stock; a missing stock shows "0".
                    holder.stock.setText(String.valueOf("1".equals(stockVisibility) ? 
                                    (item.getRetailStock() != null ? 
                                                    String.format("%.2f", item.getRetailStock()) :
                                                    "0") :
                                    (item.getDistributorStock() != null ?  
                                                    String.format("%.2f", item.getDistributorStock()) :
                                                                    "0")));
                	// Rounds the line total to cents before formatting: price 0.125 times quantity
                	// 3 is 0.375, times 100 is 37.5, rounds to 38, shown as "0.38".
                	holder.sum.setText(String.format("%.2f", Math.round(item.getGrossPrice() * item.getQuantity() * 100) / 100d));                    
                }
                Float stock = null;
                // Status icon only for ordered lines. In order mode with a warehouse chosen, a
                // distributor stock below the quantity shows the red icon: stock 2 against
                // quantity 5 is red, and missing stock counts as 0. Otherwise the complete icon is
                // shown.
                if (item.getQuantity() > 0) {
                    stock = (item.getDistributorStock() != null ? item.getDistributorStock().floatValue() : 0);
                    if (mode == MODE.ORDER && (OrderController.getInst().getWarehouse() != null && stock < item.getQuantity())) {
                         holder.img.setImageResource(R.drawable.redled);
                    } else {
                        holder.img.setImageResource(R.drawable.st_complete);
                    }
                } else {
                    holder.img.setImageBitmap(null);
                }
                
                // Background is reset first because recycled rows may still carry a previous
                // rule's tint.
                view.setBackgroundColor(0);
                if (item.getRule() != null) {
                    try {
                        // Theme "0" tints the whole row with the rule color at alpha 40 of 255,
                        // keeping the hue; other themes color the text instead. A bad theme number
                        // or color string falls back to the stored colors.
                        int theme = Integer.parseInt(
                                PreferenceManager.getDefaultSharedPreferences(
                                        OrderFragment.this.getActivity()).getString("theme", "0"));
                        String color = item.getRule().getDisplayColor();
                        int colorValue = Color.parseColor(color);
                        float[] hsv = new float[3];
                        Color.colorToHSV(colorValue, hsv);
                        if (theme == 0) {
                            view.setBackgroundColor(
                                 Color.HSVToColor(40, hsv));
                        } else {
                            holder.text.setTextColor(colorValue);
                        }
                    } catch (Exception e) {
                        holder.text.setTextColor((ColorStateList)holder.text.getTag());
                    }
                } else {
                    holder.text.setTextColor((ColorStateList)holder.text.getTag());
                }
                
            } else {
                // Header rows are never recycled: each call builds a new TextView, and a group
                // without a name is labeled with the no-group text.
                view = new TextView(new ContextThemeWrapper(OrderFragment.this.getActivity(), R.style.standard_text));
                ((TextView)view).setText(items.get(position).getName() == null ? 
                                getText(R.string.no_group) : items.get(position).getName());
                view.setOnClickListener(null);
                view.setBackgroundColor(0);
            }
            return view;
        }
        
        protected String value(MTLine line) {
            StringBuilder sb = new StringBuilder();
            sb.append(line.getGrossPrice());

            if (line.getQuantity() > 0) {
                sb.append('\n').append(String.valueOf(line.getQuantity())).append(' ').append(line.getWare().getUom() != null ? line.getWare().getUom() : ' ');
            }
            return sb.toString();
        }

    }

    public OnOrderItemClick getOnOrderItemClick() {
        return onOrderItemClick;
    }

    public void setOnOrderItemClick(OnOrderItemClick onOrderItemClick) {
        this.onOrderItemClick = onOrderItemClick;
    }
    
}
