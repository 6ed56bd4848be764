/*
 * Drives a return document: it keeps the quantities a user enters per ware and per source order,
 * rebuilds the document's item list for either one chosen order or the no-order ware catalogue,
 * and turns those items into a sorted list of order titles, ware-group headers and item rows.
 * prepare creates or loads the MTReturn, seeds returnMap from stored items, initialises the nested
 * WareChooseController (an OrderController whose allItems and groups supply the catalogue), then
 * runs the no-order selection. selectCurrentOrderSynchronous replaces the document items,
 * manageLine changes one quantity in returnMap, noFilteredItemsMap and the item list, and
 * returnList reads the result. One shared instance is reached through getInst, which the nested
 * controller also uses, so its init needs this controller's document to exist first.
 */
package com.brilario.mt.controller;

import com.brilario.android.activity.ProgressListener;
import com.brilario.android.util.ExtCalendar;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTLineGroup;
import com.brilario.mt.dom.MTListDocument;
import com.brilario.mt.dom.MTOrder;
import com.brilario.mt.dom.MTReturn;
import com.brilario.mt.dom.ReturnGroupLabel;
import com.brilario.mt.dom.ReturnItem;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.SortRule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as a WareGroupList by handing out the group tree last copied from the nested ware
 * controller.
 */
public class ReturnController extends BaseDocumentController<MTReturn> implements WareGroupList {

    /**
     * Source of the ware catalogue (allItems) and group tree (groups) for the no-order view;
     * rebuilt by init on every prepare.
     */
    private WareChooseController wareChooseController = new WareChooseController();

    // Noted item by search and selectedOrder
    private final Map<ReturnKey, Float> returnMap = Collections.synchronizedMap(new HashMap<ReturnKey, Float>());

    // All returnable items. Useful when selectedOrder is null and no search
    private final Map<ReturnKey, ReturnItem> noFilteredItemsMap = Collections.synchronizedMap(new HashMap<ReturnKey, ReturnItem>());

    /**
     * Lazily created by getInst; the nested controller reads retail and document through it.
     */
    private static ReturnController inst;

    /**
     * Copied from the nested controller at the end of every selectCurrentOrderSynchronous and
     * returned by getGroups.
     */
    private List<TreeBuilder.Node> groupList;

    /**
     * Null means the no-order view; otherwise the document id of the order whose lines are shown.
     */
    private Long selectedOrder = null;

    @Override
    public void newDocument(String constraint, ProgressListener<Void> listener) {
        // Marks the nested controller uninitialised until prepare runs its init again, which sets
        // it READY.
        wareChooseController.setControllerStatus(ControllerStatus.NOT_INITIALIZED);
        super.newDocument(constraint, listener);
    }

    @Override
    public void loadDocument(long documentId, ProgressListener<Void> listener) {
        wareChooseController.setControllerStatus(ControllerStatus.NOT_INITIALIZED);
        super.loadDocument(documentId, listener);
    }

    @Override
    protected void prepare(ProgressListener<Void> listener) throws Exception {
        listener.onStart(null);

        // Cleared before a document is set up so quantities and items from the previous document
        // cannot match keys of the new one.
        returnMap.clear();
        noFilteredItemsMap.clear();
        selectedOrder = null;

        if (document == null) {
            document = new MTReturn();
            document.setDate(new Date());
            document.setNumber(Long.toString(MT.properties().nextDocumentNum()));
            document.setGuid(null);
            document.setStatus(MTDocument.STATUS.NEW);
            document.setRetail(retail);
            ((MTReturn)document).setItems(Collections.synchronizedList(new ArrayList<ReturnItem>()));

            // Runs after the new document is assigned, because init copies items from this
            // controller's document via getInst.
            wareChooseController.init();
        } else {
            retail = document.getRetail();

            wareChooseController.init();

            // Rebuilds the quantity map from stored items; items not tied to an order get a key
            // with a null order id.
            for (ReturnItem item : ((MTReturn)document).getItems()) {
                ReturnKey key = new ReturnKey(item.getByOrderId(), item.getWare().getWareId());
                returnMap.put(key, item.getQuantity());
            }

            groupList = wareChooseController.getGroups();
        }

        // Opens on the unfiltered no-order view restricted to recommended wares.
        selectCurrentOrderSynchronous(null, null, true, null);
    }

    public Long getSelectedOrder() {
        return selectedOrder;
    }

    @Override
    public List<TreeBuilder.Node> getGroups() {
        return groupList;
    }

    public static class WareChooseController extends OrderController {

        /**
         * Builds a fresh order for tomorrow holding this return's unbound items, prepares it
         * synchronously, and only then marks the controller READY.
         */
        public void init() throws Exception {
            retail = ReturnController.getInst().getRetail();

            document = new MTOrder();
            document.setDate(new Date());
            document.setNumber(Long.toString(MT.properties().nextDocumentNum()));
            document.setStatus(MTDocument.STATUS.NEW);
            document.setRetail(retail);

            ((MTListDocument)document).setItems(Collections.synchronizedList(new ArrayList<MTLine>()));

            MTOrder order = (MTOrder) document;

            // Delivery date is the start of the day after today.
            order.setDeliveryDate(new ExtCalendar().rollToDayStart().nextDay(1).getTime());

            // Initializing order with wares from Return document wares without single By Order link
            for (ReturnItem item : ReturnController.getInst().document.getItems()) {
                // Only items without a source order are copied, so returns already entered against
                // the catalogue reappear in it.
                if (item.getByOrderId() == null) {
                    ((MTListDocument)document).getItems().add(item);
                }
            }

            // Runs with a default listener, so progress and errors are not reported anywhere.
            prepare(new ProgressListener<Void>());

            // Don't set status BEFORE prepare
            setControllerStatus(ControllerStatus.READY);
        }

        @Override
        public void newDocument(String constraint, final ProgressListener<Void> listener) {
            // Same setup as init, but prepare runs in the background and the status is not set to
            // READY here.
            retail = ReturnController.getInst().getRetail();

            document = new MTOrder();
            document.setDate(new Date());
            document.setNumber(Long.toString(MT.properties().nextDocumentNum()));
            document.setStatus(MTDocument.STATUS.NEW);
            document.setRetail(retail);

            ((MTListDocument)document).setItems(Collections.synchronizedList(new ArrayList<MTLine>()));

            MTOrder order = (MTOrder) document;

            order.setDeliveryDate(new ExtCalendar().rollToDayStart().nextDay(1).getTime());

            // Initializing order with wares from Return document wares without single By Order link
            for (ReturnItem item : ReturnController.getInst().document.getItems()) {
                if (item.getByOrderId() == null) {
                    ((MTListDocument)document).getItems().add(item);
                }
            }

            MTController.getInst().run(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(null);
                    try {
                        prepare(new ProgressListener<Void>() {
                            @Override
                            public void onProgress(Void p, int progress) {
                                listener.onProgress(p, progress);
                            }

                            @Override
                            public void onException(Void p, Throwable e) {
                                listener.onException(null, e);
                            }
                        });
                        // Called explicitly because the wrapping listener forwards progress and
                        // exceptions but not the end event.
                        listener.onEnd(null);
                    } catch (Exception e) {
                        listener.onException(null, e);
                    }
                }
            });
        }

        @Override
        protected void setDocumentSynchronous(MTListDocument document, final ProgressListener<Void> listener) {
            // Replaces the order and prepares it on the caller's thread, forwarding progress,
            // errors and the end event.
            this.document = document;

            try {
                prepare(new ProgressListener<Void>() {
                    @Override
                    public void onProgress(Void p, int progress) {
                        listener.onProgress(p, progress);
                    }

                    @Override
                    public void onException(Void p, Throwable e) {
                        listener.onException(null, e);
                    }

                    @Override
                    public void onEnd(Void p) {
                        listener.onEnd(p);
                    }
                });
            } catch (Exception e) {
                // A failing prepare leaves the nested controller in ERROR.
                setControllerStatus(ControllerStatus.ERROR);
                if (listener != null) listener.onException(null, e);
            }
        }
    }

    /**
     * Rebuilds the document's item list: with an orderId it shows that order's lines plus other
     * orders' nonzero returns; with null it shows the filtered catalogue plus every order-bound
     * nonzero return, and records unfiltered results in noFilteredItemsMap.
     */
    public void selectCurrentOrderSynchronous(String constraint, String[] groups, boolean recommendedOnly, Long orderId) throws Exception {
        if (orderId != null) {
            MTDocument document = MTController.getInst().loadDocumentSynchronous(orderId, true);

            if (document == null) {
                throw new ControllerException("Order not found");
            }

            // Rejects anything that is not a list document before the cast to MTOrder below.
            if (!(document instanceof MTListDocument)) {
                throw new ControllerException("Invalid order type " + document.getClass() + ". Expected MTOrder ");
            }

            MTOrder order = (MTOrder) document;

            List<ReturnItem> items = new ArrayList<ReturnItem>(order.getItems().size());

            for (MTLine line : order.getItems()) {
                ReturnItem item = convert(line);

                item.setByOrderDate(order.getDate());
                item.setDeliveryDate(order.getDeliveryDate());
                item.setByOrderId(order.getDocumentId());
                item.setByOrderNumber(order.getNumber());

                // The key carries the order id, so a quantity entered for a ware in order 7 is
                // found only while order 7 is selected.
                ReturnKey key = new ReturnKey(orderId, line.getWare().getWareId());
                Float quantity = returnMap.get(key);
                item.setQuantity(quantity != null ? quantity : .0f);

                // A line is kept if its name matches the search or it already has a recorded
                // quantity, so returns stay visible whatever is typed.
                if (search(constraint, line.getWare().getName()) || quantity != null) items.add(item);
            }

            // push other ORDER wares or wares with returns
            synchronized (this.document.getItems()) {
                for (ReturnItem item : this.document.getItems()) {
                    // Lines of the selected order are skipped since they were just rebuilt; other
                    // items survive only with a nonzero quantity.
                    if (item.getByOrderId() != null && item.getByOrderId().equals(orderId)) continue;
                    if (item.getQuantity() != .0f) items.add(item);
                }

                // Cleared and refilled under the same monitor that returnList and manageLine lock,
                // so they never see the list half-replaced.
                this.document.getItems().clear();
                this.document.getItems().addAll(items);
            }

            selectedOrder = orderId;
        } else {
            // When no SortRule exists, the recommended-only filter is ignored so the list is not
            // empty.
            long recommendedOrderIsEmpty = MT.pm().query(SortRule.class).count();

            List<ReturnItem> items = new ArrayList<ReturnItem>(wareChooseController.allItems.size());

            // Config value "1" selects sorting by name only.
            boolean sortByNameOnly = "1".equals(MT.config().getValue("wareSortOrder"));

            synchronized (OrderController.wareSortComparator) {
                // allItems is re-sorted only when the shared comparator's mode differs from the
                // configured one.
                if (OrderController.wareSortComparator.isByNameOnly() != sortByNameOnly) {
                    OrderController.wareSortComparator.setByNameOnly(sortByNameOnly);

                    Collections.sort(wareChooseController.allItems, OrderController.wareSortComparator);
                }
            }

            for (MTLine line : wareChooseController.allItems) {
                // orderId is null in this branch, so these keys address returns not bound to any
                // order.
                ReturnKey key = new ReturnKey(orderId, line.getWare().getWareId());

                Float quantity = returnMap.get(key);

                ReturnItem item = convert(line);
                item.setQuantity(quantity != null ? quantity : .0f);

                // Because && binds tighter than ||, a line with a recorded quantity is kept
                // regardless of search, groups and recommendation; the rest need a name match, a
                // group match when groups are given, and a rule unless recommendedOnly is off or
                // no rules exist.
                if (search(constraint, line.getWare().getName()) &&
                        ((groups != null && line.getWare().isGroupsMatches(groups)) || groups == null) &&
                        (!recommendedOnly || line.getRule() != null || recommendedOrderIsEmpty == 0) || quantity != null) {
                    items.add(item);
                }

                // Only a pass with no search and no groups sees the whole catalogue, so only it
                // records nonzero items for the returned view.
                if (constraint == null && groups == null) {
                    if (quantity != null && quantity != .0f) {
                        noFilteredItemsMap.put(key, item);
                    }
                }
            }

            // push other ORDER wares or wares with returns
            synchronized (this.document.getItems()) {
                for (ReturnItem item : this.document.getItems()) {
                    // Unbound items are skipped because the catalogue loop above already rebuilt
                    // them with their quantities.
                    if (item.getByOrderId() == null) continue;
                    if (item.getQuantity() != .0f) {
                        if (constraint == null && groups == null) {
                            noFilteredItemsMap.put(new ReturnKey(item.getByOrderId(), item.getWare().getWareId()), item);
                        }
                        items.add(item);
                    }
                }

                this.document.getItems().clear();
                this.document.getItems().addAll(items);
            }

            selectedOrder = null;
        }

        groupList = wareChooseController.groups;
    }

    /**
     * Rejects uninitialised or failed controllers on the caller's thread, then runs the selection
     * in the background and reports any Throwable through the listener.
     */
    public void selectCurrentOrder(final String constraint, final String[] groups, final boolean recommendedOrderOnly, final boolean criticalWaresOnly, final ProgressListener<Void> listener, final Long orderId) {
        if (status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
            throw new IllegalStateException("Invalid status " + status.name());
        }

        MTController.getInst().run(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onStart(null);
                    selectCurrentOrderSynchronous(constraint, groups, recommendedOrderOnly, orderId);
                    listener.onEnd(null);
                } catch (Throwable e) {
                    listener.onException(null, e);
                }
            }
        });
    }

    /**
     * Copies ware, prices and rule, and stores the line's quantity as orderedQuantity; the
     * returned quantity and order fields are left for callers to set.
     */
    private ReturnItem convert(MTLine line) {
        ReturnItem item = new ReturnItem();

        item.setWare(line.getWare());
        item.setGrossPrice(line.getGrossPrice());
        item.setNds(line.getNds());
        item.setNetPrice(line.getNetPrice());
        item.setPervOrderDate(line.getPervOrderDate());
        item.setPervOrderValue(line.getPervOrderValue());
        item.setOrderedQuantity(line.getQuantity());

        item.setRule(line.getRule());

        return item;
    }

    /**
     * Produces display rows: with returned set, every recorded return grouped by order and then by
     * ware group1; otherwise the current document items that pass the view's filter, grouped by
     * order only.
     */
    public List<ReturnGroupLabel> returnList(final boolean returned, String[] groups, boolean recommendedOrderOnly) {
        rLock.lock();
        try {
            if (status == ControllerStatus.NOT_INITIALIZED) {
                throw new IllegalStateException("Not initialized");
            }
        } finally {
            rLock.unlock();
        }

        List<ReturnItem> items = Collections.synchronizedList(new ArrayList<ReturnItem>());
        final List<ReturnGroupLabel> list = Collections.synchronizedList(new ArrayList<ReturnGroupLabel>(document.getItems().size() + 1));

        synchronized (this.document.getItems()) {
            if (returned) {
                // The returned view reads noFilteredItemsMap, so it also shows items outside the
                // current search or selected order.
                items.addAll(ReturnController.this.noFilteredItemsMap.values());
            } else {
                items.addAll(this.document.getItems());
            }
        }

        // Items of the same order, or both unbound, keep their relative place (sorted by name only
        // in the returned view); different orders are ordered below.
        Collections.sort(items, new Comparator<ReturnItem>() {
            @Override
            public int compare(ReturnItem lhs, ReturnItem rhs) {
                if ((lhs.getByOrderId() != null && rhs.getByOrderId() != null && lhs.getByOrderId().equals(rhs.getByOrderId())) ||
                        lhs.getByOrderId() == null && rhs.getByOrderId() == null) {
                    if (returned) {
                        synchronized (OrderController.wareSortComparator) {
                            // Forces name-only mode on the shared comparator and leaves it set, so
                            // a later no-order selection re-sorts allItems if the config asks
                            // otherwise.
                            OrderController.wareSortComparator.setByNameOnly(true);
                            return OrderController.wareSortComparator.compare(lhs, rhs);
                        }
                    } else {
                        // Zero keeps the existing order, since Collections.sort is stable.
                        return 0;
                    }
                } else {
                    // The selected order's items come before all others.
                    if (selectedOrder != null && (selectedOrder.equals(lhs.getByOrderId()) || selectedOrder.equals(rhs.getByOrderId()))) {
                        if (selectedOrder.equals(lhs.getByOrderId())) return -1;
                        else return 1;
                    } else if (!returned && selectedOrder == null && (lhs.getByOrderId() == null || rhs.getByOrderId() == null)) {
                        // Without a selected order, order-bound items are placed before unbound
                        // ones.
                        return lhs.getByOrderId() != null ? -1 : 1;
                    } else if (lhs.getByOrderDate() != null && rhs.getByOrderDate() != null) {
                        // Otherwise orders run by order date, oldest first, with dated orders
                        // before undated ones.
                        return lhs.getByOrderDate().compareTo(rhs.getByOrderDate());
                    } else if (lhs.getByOrderDate() != null && rhs.getByOrderDate() == null) return -1;
                    else if (lhs.getByOrderDate() == null && rhs.getByOrderDate() != null) return 1;
                    else return 1;
                    // пустая дата
                }
            }
        });

        // Track the previous row's order and ware group to decide when a new header is needed.
        ReturnItem lastOrderItem = null;
        ReturnItem lastGroupItem = null;

        for (ReturnItem line : items) {
            if (returned) {
                // A title is emitted at the first row and whenever the order id changes, including
                // a switch from an order to no order.
                if (lastOrderItem == null || (line.getByOrderId() != null && !line.getByOrderId().equals(lastOrderItem.getByOrderId())) || (line.getByOrderId() == null && lastOrderItem.getByOrderId() != null)) {
                    if (line.getByOrderId() != null) {
                        list.add(new ReturnListGroupTitle(buildOrderTitle(line), line.getByOrderId()));
                    } else {
                        list.add(new ReturnListGroupTitle(MT.getContext().getString(R.string.order_nd), null));
                    }
                    // Resetting the group makes each order section start its own ware-group
                    // header.
                    lastGroupItem = null;
                    lastOrderItem = line;
                }

                String group = null;

                // An empty group1 is treated the same as no group.
                if (line.getWare().getGroup1() != null && !"".equals(line.getWare().getGroup1())) {
                    group = line.getWare().getGroup1();
                }

                String lastGroup = null;

                if (lastGroupItem != null && !"".equals(lastGroupItem.getWare().getGroup1())) {
                    lastGroup = lastGroupItem.getWare().getGroup1();
                }

                // A group header is emitted when a group starts or changes, e.g. rows with groups
                // A, A, B give headers A and B.
                if ((lastGroup == null && group != null) || (group != null && lastGroup != null && !group.equals(lastGroup))) {
                    list.add(new MTLineGroup(line.getWare().getGroup1()));
                    lastGroupItem = line;
                }

                // A null-group header opens a section that starts ungrouped or follows a grouped
                // row; later ungrouped rows share it.
                if ((lastGroupItem == null && group == null) || (lastGroup != null && group == null)) {
                    list.add(new MTLineGroup(null));
                    lastGroupItem = line;
                }

                list.add(line);
            } else {
                // Without a selected order, rows must match the groups and, in recommended-only
                // mode, have a rule; with a selected order only that order's rows are shown.
                if ((selectedOrder == null && (groups == null || line.getWare().isGroupsMatches(groups)) && (!recommendedOrderOnly && line.getRule() == null || line.getRule() != null)) ||
                        (selectedOrder != null && line.getByOrderId() != null && selectedOrder.equals(line.getByOrderId()))) {
                    if (lastOrderItem == null || (line.getByOrderId() != null && !line.getByOrderId().equals(lastOrderItem.getByOrderId())) || (line.getByOrderId() == null && lastOrderItem.getByOrderId() != null)) {
                        if (line.getByOrderId() != null) {
                            list.add(new ReturnListGroupTitle(buildOrderTitle(line), line.getByOrderId()));
                        } else {
                            list.add(new ReturnListGroupTitle(MT.getContext().getString(R.string.order_nd), null));
                        }

                        lastOrderItem = line;
                    }

                    list.add(line);
                }
            }
        }

        return list;
    }

    /**
     * Builds "<order> № <number> <from> dd.MM.yyyy", adding "<delivery> dd.MM.yyyy" when a
     * delivery date exists; byOrderDate is formatted unconditionally.
     */
    protected String buildOrderTitle(ReturnItem ret) {
        StringBuilder title = new StringBuilder();

        title.append(MT.getContext().getString(R.string.doctype_order));
        title.append(' ');
        title.append("№ ");
        title.append(ret.getByOrderNumber());
        title.append(' ');
        title.append(MT.getContext().getString(R.string.from_date));
        title.append(' ');
        title.append(new SimpleDateFormat("dd.MM.yyyy").format(ret.getByOrderDate()));
        if (ret.getDeliveryDate() != null) {
            title.append(' ');
            title.append(MT.getContext().getString(R.string.delivery));
            title.append(' ');
            title.append(new SimpleDateFormat("dd.MM.yyyy").format(ret.getDeliveryDate()));
        }

        return title.toString();
    }

    /**
     * Sets the returned quantity of one line, updating returnMap, the stored item in
     * noFilteredItemsMap and the document's item list.
     */
    public void manageLine(ReturnItem line, float quantity) throws ObjectNotFondException {
        if (status == ControllerStatus.NOT_INITIALIZED) {
            throw new IllegalStateException("Not initialized");
        }

        Integer idx = null;
        ReturnKey key = new ReturnKey(line.getByOrderId(), line.getWare().getWareId());
        Float prevQuantity = returnMap.get(key);

        // Zero removes the key, so returnMap only holds nonzero quantities entered here.
        if (quantity != .0f) {
            returnMap.put(key, quantity);
        } else if (prevQuantity != null) {
            returnMap.remove(key);
        }

        // The first line seen for a key is stored; later calls only update its quantity, even to
        // zero.
        if (!noFilteredItemsMap.containsKey(key)) noFilteredItemsMap.put(key, line);
        noFilteredItemsMap.get(key).setQuantity(quantity);

        synchronized (document.getItems()) {
            int counter = 0;
            for (ReturnItem item : this.document.getItems()) {
                // Same order (or both unbound) and same ware id identifies the document item.
                if ( ( (item.getByOrderId() != null && item.getByOrderId().equals(line.getByOrderId()) ) ||
                        (item.getByOrderId() == null && line.getByOrderId() == null))
                        && item.getWare().getWareId().equals(line.getWare().getWareId()) ) {
                    idx = counter;
                    break;
                }
                counter++;
            }

            if (idx != null) {
                ReturnItem item = document.getItems().get(idx);
                // With order 7 selected, setting an order-7 line to 0 keeps the row at 0; setting
                // a line of another order, or an unbound line, to 0 removes it.
                if (selectedOrder != null && selectedOrder.equals(item.getByOrderId()) || quantity != .0f) {
                    item.setQuantity(quantity);
                } else {
                    // The int cast selects remove by index instead of remove by object.
                    this.document.getItems().remove((int)idx);
                }
            } else {
                // Unseen unbound lines are appended; order-bound lines enter the list only through
                // selectCurrentOrderSynchronous.
                if (line.getByOrderId() == null) this.document.getItems().add(line);
            }
        }
        touch();
    }

    /**
     * Map key of order id and ware id; a null order id matches only another null, and the ware id
     * is dereferenced, so it must be non-null.
     */
    private static class ReturnKey {
        private Long orderId;
        private String wareId;

        private ReturnKey(Long orderId, String wareId) {
            this.orderId = orderId;
            this.wareId = wareId;
        }

        @Override
        public boolean equals(Object o) {
            ReturnKey key = (ReturnKey) o;
            return (key.orderId != null && this.orderId != null && key.orderId.equals(this.orderId) || key.orderId == null && this.orderId == null) &&
                    key.wareId.equals(this.wareId);
        }

        @Override
        public int hashCode() {
            // A null order contributes 0, e.g. order null and ware "X" hashes to "X".hashCode().
            return (this.orderId != null ? 31 * this.orderId.hashCode() : 0) + this.wareId.hashCode();
        }
    }

    /**
     * Sums gross price times quantity over all document items, zero-quantity rows adding nothing.
     */
    public float calculateSum() {
        if (status == ControllerStatus.NOT_INITIALIZED) {
            throw new IllegalStateException("Not initialized");
        }

        float sum = .0f;

        synchronized (document.getItems()) {
            for (MTLine line : document.getItems()) {
                sum += line.getGrossPrice() * line.getQuantity();
            }
        }

        // Rounds to two decimals: a sum of 7.456 becomes 745.6, rounds to 746 and returns 7.46.
        return Math.round(sum * 100.0f) / 100.0f;
    }

    /**
     * True when no nonzero quantity is recorded, since manageLine removes zero entries.
     */
    public boolean isEmpty() {
        return returnMap.isEmpty();
    }

    public Date getByDocumentDate() {
        return document.getByDocumentDate();
    }

    public void setByDocumentDate(Date value) {
        document.setByDocumentDate(value);
        touch();
    }

    public String getByDocumentNumber() {
        return document.getByDocumentNumber();
    }

    public void setByDocumentNumber(String value) {
        document.setByDocumentNumber(value);
        touch();
    }

    public Retail getRetail() {
        return retail;
    }

    /**
     * Returns the shared instance, creating it on first call.
     */
    public static ReturnController getInst() {
        if (inst == null) inst = new ReturnController();
        return inst;
    }

    /**
     * Order title row in returnList; orderId is null for the section of items without an order,
     * and isGroupItem marks it as a header rather than an item.
     */
    public static class ReturnListGroupTitle implements ReturnGroupLabel {
        private String title;
        private Long orderId;

        public ReturnListGroupTitle(String title, Long orderId) {
            this.title = title;
            this.orderId = orderId;
        }

        public String getTitle() {
            return title;
        }

        public Long getOrderId() {
            return this.orderId;
        }

        public void setOrderId(Long orderId) {
            this.orderId = orderId;
        }

        @Override
        public boolean isGroupItem() {
            return true;
        }
    }
}
