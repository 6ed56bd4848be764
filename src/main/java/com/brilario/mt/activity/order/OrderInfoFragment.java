/*
 * Document-info screen for a line document, extended for orders. The controller comes from the
 * host activity, OrderActivity or LineDocsPreviewActivity. Sending first checks the order for
 * emptiness and a missing debt note, then saves, reports the document id to the caller and closes.
 * Order documents also get warehouse and delivery-date attributes that write straight into
 * OrderController, and a legend of display rules for the retail point is added when any rules
 * exist.
 */
package com.brilario.mt.activity.order;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.annotation.ContentView;
import com.brilario.mt.Const;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.DocInfoFragment;
import com.brilario.mt.activity.LineDocsPreviewActivity;
import com.brilario.mt.adapter.DocAttributeItem;
import com.brilario.mt.controller.BaseDocumentController;
import com.brilario.mt.controller.ListDocumentController;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.OrderController;
import com.brilario.mt.controller.Rule;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Warehouse;
import com.brilario.mt.sync.preferences.CustomListItem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@ContentView(content = R.layout.doc_info_fragment)
public class OrderInfoFragment extends DocInfoFragment {

    /**
     * Cached before the base class builds the view, so the base setup and later callbacks can use
     * it.
     */
    private ListDocumentController controller = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        this.controller = (ListDocumentController) getController();
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    protected BaseDocumentController getController() {
        // Any host activity other than OrderActivity is cast to LineDocsPreviewActivity.
        if (getActivity() instanceof OrderActivity) {
            return ((OrderActivity)getActivity()).controller();
        } else {
            return ((LineDocsPreviewActivity)getActivity()).controller();
        }
    }
    
    @Override
    protected void sendDocument() {
        // Checks in order: an order with no lines and no stock cannot be saved, then a debt needs
        // a note; only past both does saving start.
        if (getController() instanceof OrderController && 
            controller.isEmpty() && ((OrderController)getController()).isStockEmpty()) {
            activityMessenger().showAlert(R.string.unable_save_empty_order);
        } else if (getController() instanceof OrderController && ((OrderController)getController()).hasDebtAndEmptyNote()) {
            activityMessenger().showAlert(R.string.enter_debt_note);
        } else {
            getController().save(true, new SimpleProgressListener<Void>() {
                @Override
                public void onEnd(Void result) {
                    super.onEnd(result);
                    // onEnd may run off the UI thread, so the result and finish are posted to it;
                    // the caller gets RC_DOC_STATE_CHANGED with the saved document's id.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().setResult(
                                    RC_DOC_STATE_CHANGED,
                                    getActivity().getIntent().putExtra("docId", 
                                        ((MTDocument)getController().getDocument())
                                            .getDocumentId()));
                            getActivity().finish();
                        }
                    });
                }
            });
        }
    }
    
    @Override
    protected View getDocInfoLayout() {
        // Returns null when the retail point has no rules, so no legend panel is added.
        List<Rule> rules = MTController.getInst().findRules(retail);
        if (!rules.isEmpty()) {
            LinearLayout panel = new LinearLayout(getActivity());
            panel.setOrientation(LinearLayout.VERTICAL);
            
            LinearLayout delimeter = 
                        (LinearLayout)getActivity().getLayoutInflater().inflate(
                                        R.layout.main_menu_delimiter, null);
            TextView tv = (TextView)delimeter.findViewById(R.id.text);
            // Aligns the legend heading and each rule name with the left padding of the status
            // button.
            tv.setPadding(
                    statusButton.getPaddingLeft(), 
                    tv.getPaddingTop(), 
                    tv.getPaddingRight(), 
                    tv.getPaddingBottom());
            tv.setText(getString(R.string.legend));
            panel.addView(delimeter);
            
            for (Rule rule : rules) {
                View view = getActivity().getLayoutInflater().inflate(
                                R.layout.simple_list_item, null);
                TextView text = (TextView)view.findViewById(R.id.item);
                text.setText(rule.getName());
                // replaces a Cyrillic capital Es with a Latin C in the color value
                text.setTextColor(
                        Color.parseColor(
                            rule.getDisplayColor().replace("\u0421", "C")));
                text.setPadding(
                    statusButton.getPaddingLeft() + text.getPaddingLeft(), 
                    text.getPaddingTop(), 
                    text.getPaddingRight(), 
                    text.getPaddingBottom());
                panel.addView(text);
            }
            return panel;
        }
        return null;
    }
    
    @Override
    public void addHardAttributesTo(List<DocAttributeItem> list) {
        if (getController() instanceof OrderController) {
            // Each warehouse from the controller becomes a choice keyed by its id and labeled with
            // its name; the attribute is left out when there are none.
            List<CustomListItem> warehouses = new ArrayList<CustomListItem>();
            for (Warehouse warehouse : controller.getWarehouseList()) {
                warehouses.add(new CustomListItem(warehouse.getWarehouseId(), warehouse.getName()));
            }
            
            if (!warehouses.isEmpty()) {
                list.add(new DocAttributeItem("sys_warehouseId", DocAttributeItem.InputType.SELECT, 
                    getString(R.string.warehouse), warehouses, 
                    new DocAttributeItem.TypeVariant() {
        
                    @Override
                    public String getValue() {
                        if (OrderController.getInst().getWarehouse() == null) {
                            return null;
                        }
                        return OrderController.getInst().getWarehouse().getName();
                    }
        
                    @Override
                    public void setValue(String val) {
                        // A value with no matching Warehouse is ignored and the current warehouse
                        // stays.
                        Warehouse warehouse = MT.pm().find(Warehouse.class, val);
                        if (warehouse != null) {
                            OrderController.getInst().setWarehouse(warehouse);
                        }
                    }
                 }));
            }
        
            list.add(new DocAttributeItem("sys_deliveryDateId", DocAttributeItem.InputType.DATE, 
                    getString(R.string.delivery_date), null, 
                    new DocAttributeItem.TypeVariant() {
        
                @Override
                public String getValue() {
                    // With no delivery date set, today's date is shown, but it is not stored until
                    // setValue runs.
                    return Const.MT_DATE_FORMAT.format(
                        OrderController.getInst().getDeliveryDate() != null ? 
                                OrderController.getInst().getDeliveryDate() : new Date());
                }
        
                @Override
                public void setValue(String val) {
                    Date date = null;
                    try {
                        date = Const.MT_DATE_FORMAT.parse(val);
                        OrderController.getInst().setDeliveryDate(date);
                    } catch (ParseException e) {
                        // A value that does not parse as MT_DATE_FORMAT aborts with an unchecked
                        // exception, and the date is left unchanged.
                        throw new RuntimeException();
                    }
                }
             }));
        }
    }
}
