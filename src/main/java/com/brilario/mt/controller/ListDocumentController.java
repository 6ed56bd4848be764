/*
 * Backs an editable list document such as an order. prepare builds allItems, one MTLine for each
 * ware the retail may buy. Each line is priced from the retail price matrix, then the category
 * matrix, then discount rules, and otherwise from base price times the category multiplier. Each
 * line is also tagged with the previous order, today's retail stock and the first matching rule.
 * manageLine keeps itemsMap and zeroQntCachedMap in step with the document's item list, and
 * requestItemsSynchronous filters allItems for display. Most public calls reject the inherited
 * NOT_INITIALIZED or ERROR status. newFromGiven copies an existing order into a fresh NEW document
 * under the write lock, and container fill is derived from itemsMap and configuration.
 */
package com.brilario.mt.controller;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brilario.android.activity.ProgressListener;
import com.brilario.android.persistence.MappingOptions;
import com.brilario.android.util.ExtCalendar;
import com.brilario.mt.MT;
import com.brilario.mt.Util;
import com.brilario.mt.dom.MTContainerInfo;
import com.brilario.mt.dom.MTCustomAttrValue;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTLineGroup;
import com.brilario.mt.dom.MTListDocument;
import com.brilario.mt.dom.MTListItem;
import com.brilario.mt.dom.MTOrder;
import com.brilario.mt.dom.MTStock;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.ImageKeywords;
import com.brilario.mt.entity.OrderLine;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailDebt;
import com.brilario.mt.entity.SalesAgentWarehouse;
import com.brilario.mt.entity.SortRule;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.WareMatrix;
import com.brilario.mt.entity.WarePack;
import com.brilario.mt.entity.WareStock;
import com.brilario.mt.entity.Warehouse;
import com.brilario.mt.sync.preferences.CustomAttr;
import com.brilario.mt.sync.preferences.CustomListItem;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ListDocumentController extends BaseDocumentController<MTListDocument> implements WareGroupList {
    /**
     * One comparator is shared by every controller, so its byNameOnly flag is a single sort mode
     * for all of them; requestItemsSynchronous toggles it and re-sorts allItems when the
     * configuration changes.
     */
    protected static final WareSortComparator wareSortComparator = new WareSortComparator();

    /**
     * Maps ware id to the line the document currently holds. prepare rebuilds it, and prepareItems
     * swaps each old line for a freshly priced one with the same quantity; manageLine adds a line
     * when its quantity rises above zero and removes it when the quantity drops to zero or below.
     */
    protected Map<String, MTLine> itemsMap = null;
    /**
     * Holds lines that manageLine took out of itemsMap by setting their quantity to zero or below,
     * so the onlyOrdered listing still shows them.
     */
    protected Map<String, MTLine> zeroQntCachedMap = null;
    /**
     * Every orderable ware line, sorted with wareSortComparator; manageLine finds lines here by a
     * linear scan on ware id.
     */
    protected List<MTLine> allItems = null;
    /**
     * Last total ware volume from calculateContainersFill, with each size times quantity scaled by
     * 1,000,000.
     */
    protected Float wareSizeSum = 0f;
    protected List<Warehouse> warehouseList = null;
    /**
     * Scaled volume times density divided by container size: the integer part counts full
     * containers and the fraction is the fill of the last one. It stays null until
     * calculateContainersFill runs, and both getters below need it set.
     */
    protected BigDecimal containerSumFillFactor;
    /**
     * Group tree built by TreeBuilder in prepareItems; getGroups hands out a read-only view of it.
     */
    protected List<TreeBuilder.Node> groups;
    /**
     * True when the retail's RetailDebt row has its alarm flag set; a missing row or a null alarm
     * counts as false.
     */
    private boolean hasDebt;

    public List<MTLine> getAllItems() {
        return allItems;
    }

    /**
     * Runs on the controller's executor. It loads the source document, reports an error if it is
     * missing or not an MTOrder, and otherwise builds a new document of the subclass's type with
     * today's date, the next number, a cleared guid and NEW status. The source's warehouse,
     * container figures, custom attributes and items are copied over, and then the copy goes
     * through the same setup as a loaded document.
     */
    public void newFromGiven(final long documentId, final ProgressListener<Void> listener) {

        Log.d("ASSISTEX", "Enter to newFromGiven");
        MTController.getInst().run(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onStart(null);
                    // Stays false when the source is rejected or setup fails. In those cases the
                    // listener has already had onException, so onEnd and the init listeners are
                    // skipped.
                    boolean ready = false;
                    try {
                        // The catch below releases the lock before rethrowing, and the normal path
                        // releases it after the block, so the write lock is freed on both paths.
                        wLock.lock();
                        // Other callers see NOT_INITIALIZED and are refused while the controller
                        // is rebuilt.
                        setControllerStatus(ControllerStatus.NOT_INITIALIZED);
                        MTDocument mtDocument = MTController.getInst().loadDocumentSynchronous(documentId, false);
                        if (mtDocument == null) {
                            listener.onException(null, new ControllerException("Order not found id=" + documentId));
                        } else if (!(mtDocument instanceof MTOrder)) {
                            listener.onException(null, new ControllerException("Invalid document type " + mtDocument.getClass() + " . Required MTOrder"));
                        } else {
                            // Clears container figures left from the previously held document so
                            // they are not reported for the copy.
                            wareSizeSum = 0f;
                            containerSumFillFactor = null;
                            retail = mtDocument.getRetail();
                            // typeVariant picks the concrete document class; the instanceof test
                            // below limits warehouse and container copying to order documents.
                            document = ListDocumentController.this.typeVariant();
                            document.setDate(new Date());
                            if (document instanceof MTOrder) {
                                ((MTOrder) document).setWarehouse(((MTOrder) mtDocument).getWarehouse());
                                if (isContainerFillCalculationEnabled()) {
                                    // An empty container info with count 0 and fill 0 is created
                                    // only when missing, then overwritten with the source's
                                    // figures if the source has any.
                                    if (((MTOrder) document).getContainerInfo() == null) {
                                        ((MTOrder) document).setContainerInfo(new MTContainerInfo());
                                        ((MTOrder) document).getContainerInfo().setContainersCount(0);
                                        ((MTOrder) document).getContainerInfo().setLastContainerFill(0f);
                                    }
                                    if (((MTOrder) mtDocument).getContainerInfo() != null) {
                                        ((MTOrder) document).getContainerInfo().setContainersCount(((MTOrder) mtDocument).getContainerInfo().getContainersCount());
                                        ((MTOrder) document).getContainerInfo().setLastContainerFill(((MTOrder) mtDocument).getContainerInfo().getLastContainerFill());
                                    }
                                }
                            }
                            document.setNumber(Long.toString(MT.properties().nextDocumentNum()));
                            document.setStatus(MTDocument.STATUS.NEW);
                            document.setRetail(retail);
                            // The guid is cleared so the copy does not carry the source document's
                            // identity.
                            document.setGuid(null);
                            ((MTListDocument) document).setItems(Collections.synchronizedList(new ArrayList<MTLine>()));
                            ((MTListDocument) document).setCustomAttrs(mtDocument.getCustomAttrs() != null ? mtDocument.getCustomAttrs() : new ArrayList<MTCustomAttrValue>());
                            // addAll iterates the source's synchronized item list, so the copy
                            // holds that list's lock for the whole traversal.
                            synchronized (((MTOrder) mtDocument).getItems()) {
                                ((MTListDocument) document).getItems().addAll(((MTOrder) mtDocument).getItems());
                            }
                            setDocumentSynchronous(document, listener);
                            // A failed prepare has told the listener and set ERROR: the copy is not made ready.
                            if (status != ControllerStatus.ERROR) {
                                setControllerStatus(ControllerStatus.READY);
                                // Debt is evaluated the same way prepare does, from the RetailDebt
                                // row keyed by retail id.
                                RetailDebt retailDebt = MT.pm().find(RetailDebt.class, retail.getRetailId());
                                setHasDebt((retailDebt != null && retailDebt.getAlarm() != null && retailDebt.getAlarm()));

                                touch();
                                ready = true;
                            }
                        }
                    } catch (Throwable e) {
                        wLock.unlock();
                        throw e;
                    }
                    wLock.unlock();
                    if (!ready) {
                        return;
                    }
                    // onEnd and the init listeners run outside the write lock, and only after a
                    // successful copy.
                    listener.onEnd(null);
                    synchronized (onInitListeners) {
                        for (OnInitListener onInitListener : onInitListeners) {
                            onInitListener.onInit();
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the body, including one rethrown after unlocking, leaves
                    // the controller in ERROR and goes to the listener.
                    setControllerStatus(ControllerStatus.ERROR);
                    listener.onException(null, e);
                } finally {
                    Log.d("ASSISTEX", "Exit from loadDocument");
                }
            }
        });
    }

    /**
     * The status is checked under the read lock on the caller's thread; a bad status is reported
     * through onException and nothing is scheduled. Otherwise requestItemsSynchronous fills
     * ouputList on the executor, wrapped in onStart and onEnd.
     */
    public void requestItems(final String search, final String[] exludeGroups, final boolean recommended, final boolean onlyOrdered, final List<MTListItem> ouputList, final ProgressListener<Void> listener) {
        try {
            rLock.lock();
            if (status == ControllerStatus.NOT_INITIALIZED
                    || status == ControllerStatus.ERROR) {
                listener.onException(null, new IllegalStateException("Invalid status " + status.name()));
                return;
            }
        } finally {
            rLock.unlock();
        }
        MTController.getInst().run(new Runnable() {
            @Override
            public void run() {
                listener.onStart(null);
                requestItemsSynchronous(search, exludeGroups, recommended, onlyOrdered, ouputList);
                listener.onEnd(null);
            }
        });
    }

    /**
     * Finds the ware's line in allItems and sets its quantity. A quantity above zero adds the line
     * to itemsMap and the document items if it is not already there, and drops it from the zero
     * cache. Zero or less moves the line from itemsMap to the zero cache and removes it from the
     * document items. For example, 3 adds the line, 0 then parks it in the cache, and 2 restores
     * it. An unknown ware id throws ObjectNotFondException without calling touch.
     */
    public void manageLine(String wareId, float qty) throws ObjectNotFondException {
        //设置某个品牌的订货量
        if (status == ControllerStatus.NOT_INITIALIZED
                || status == ControllerStatus.ERROR) {
            throw new IllegalStateException("Invalid status " + status.name());
        }
        boolean found = false;
        MTLine line;
        for (Iterator<MTLine> i = allItems.iterator(); i.hasNext(); ) {
            line = i.next();
            if (line.getWare().getWareId().equals(wareId)) {
                found = true;
                line.setQuantity(qty);
                if (qty > 0) {
                    if (itemsMap.get(wareId) == null) {
                        itemsMap.put(wareId, line);
                        zeroQntCachedMap.remove(wareId);
                        ((MTListDocument) document).getItems().add(line);
                    }
                } else {
                    if (itemsMap.remove(wareId) != null) {
                        zeroQntCachedMap.put(wareId, line);
                    }
                    ((MTListDocument) document).getItems().remove(line);
                }
                break;
            }
        }
        if (!found) {
            throw new ObjectNotFondException();
        } else {
            touch();
        }
    }

    /**
     * unmodifiableList wraps the live groups list, so the returned view reflects later rebuilds by
     * prepare.
     */
    @Override
    public List<TreeBuilder.Node> getGroups() {
        List<TreeBuilder.Node> nodes;
        try {
            rLock.lock();
            if (status == ControllerStatus.NOT_INITIALIZED
                    || status == ControllerStatus.ERROR) {
                throw new IllegalStateException("Invalid status " + status.name());
            }
            nodes = Collections.unmodifiableList(groups);
        } finally {
            rLock.unlock();
        }
        return nodes;
    }

    /**
     * Synchronized on the controller, so concurrent listing requests run one at a time; outputList
     * is cleared and refilled in place.
     */
    public synchronized void requestItemsSynchronous(final String search, final String[] extructGroups, final boolean recommendedOnly, final boolean onlyOrdered, final List<MTListItem> outputList) {
        //请求当前类品牌，按规则
        outputList.clear();
        // When no SortRule rows exist, the recommended-only filter below lets every line through.
        long cntRule = MT.pm().query(SortRule.class).count();
        boolean hideWaresNotOnWarehouse = false;
        // The zero-stock preference only applies to order controllers; other subclasses always
        // list wares without stock.
        if (this instanceof OrderController) {
            hideWaresNotOnWarehouse = PreferenceManager.getDefaultSharedPreferences(MT.getContext()).getBoolean("orderExcludeZeroStocks", false);
        }
        // A wareSortOrder of "1" sorts by group and name only, ignoring rules; allItems is
        // re-sorted only when this setting differs from the shared comparator's current mode.
        boolean byNameOnly = "1".equals(MT.config().getValue("wareSortOrder"));
        if (wareSortComparator.isByNameOnly() != byNameOnly) {
            wareSortComparator.setByNameOnly(byNameOnly);
            Collections.sort(allItems, wareSortComparator);
        }
        // Lists lines that are in itemsMap or the zero cache, in allItems order, and inserts an
        // MTLineGroup header when group1 changes. Search, group and recommended filters do not
        // apply in this branch. For example, group1 values A, A, B, none give headers A before the
        // first line, B before the third and a null header before the fourth.
        if (onlyOrdered) {
            String clNew = null;
            String clOld = null;
            MTLine mitlineOld = null;
            for (MTLine line : allItems) {
                if (itemsMap.containsKey(line.getWare().getWareId()) || zeroQntCachedMap.containsKey(line.getWare().getWareId())) {
                    clNew = line.getWare().getGroup1() != null && !"".equals(line.getWare().getGroup1()) ? line.getWare().getGroup1() : null;
                    // The group is compared against the line that produced the last header, not
                    // simply the previous line; an empty or null group1 counts as no group.
                    clOld = (mitlineOld != null && !"".equals(mitlineOld.getWare().getGroup1())) ? mitlineOld.getWare().getGroup1() : null;
                    if ((clOld == null && clNew != null)
                            || (clNew != null && clOld != null && !clNew.equals(clOld))) {
                        outputList.add(new MTLineGroup(line.getWare().getGroup1()));
                        mitlineOld = line;
                    }
                    // A null header is added for an ungrouped line that comes first, or that
                    // follows a grouped one.
                    if ((mitlineOld == null && clNew == null)
                            || (clOld != null && clNew == null)) {
                        outputList.add(new MTLineGroup(null));
                        mitlineOld = line;
                    }
                    outputList.add(line);
                }
            }
        } else {
            for (MTLine line : allItems) {
                // A null stock, or one not above zero, hides the line when the preference is on,
                // so wares missing from the warehouse stock table are hidden too.
                if (hideWaresNotOnWarehouse && (line.getDistributorStock() == null || !(line.getDistributorStock() > 0f))) {
                    continue;
                }
                if (search(search, line.getWare().getName())) {
                    if (
                            (extructGroups != null && line.getWare().isGroupsMatches(extructGroups)) ||
                                    extructGroups == null) {
                        if (!recommendedOnly || line.getRule() != null || cntRule == 0) {
                            outputList.add(line);
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the retail set by prepare or newFromGiven.
     */
    public Retail getRetail() {
        return retail;
    }

    /**
     * Sums gross price times quantity over itemsMap, then rounds to cents: 12.345 becomes 1234.5,
     * Math.round gives 1235, and the result is 12.35.
     */
    public float calculateSum() {
        //计算订货单的总额
        float sum = 0f;
        for (MTLine line : itemsMap.values()) {
            sum += line.getGrossPrice() * line.getQuantity();
        }

        sum = Math.round(sum * 100f);
        sum = sum / 100f;

        return sum;
    }

    /**
     * True when itemsMap is empty, that is when the document holds no lines.
     */
    public boolean isEmpty() {
        return itemsMap.isEmpty();
    }

    /**
     * Picks a default warehouse for orders that have none: the only warehouse if exactly one
     * exists, otherwise the sales agent's default warehouse. The choice is stored on the document.
     * It returns null for non-order documents, or when neither rule finds a warehouse.
     */
    public Warehouse getWarehouse() {
        if (document instanceof MTOrder) {
            if (((MTOrder) document).getWarehouse() == null) {
                List<Warehouse> warehouses = MT.pm().query(Warehouse.class).list();
                if (warehouses.size() == 1) {
                    ((MTOrder) document).setWarehouse(warehouses.get(0));
                } else if (warehouses.size() > 1) {
                    SalesAgentWarehouse salesAgentWarehouse = MT.pm().query(SalesAgentWarehouse.class).whereEqual("defaultWarehouse", true).getFirstResult();
                    if (salesAgentWarehouse != null) {
                        ((MTOrder) document).setWarehouse(salesAgentWarehouse.getWarehouse());
                        return salesAgentWarehouse.getWarehouse();
                    }
                }
            }
            return ((MTOrder) document).getWarehouse();
        }
        return null;
    }

    /**
     * A new warehouse takes effect only when it is non-null and its id differs from the current
     * one. getWarehouse may first assign a default. Every line's distributor stock is then
     * reloaded, and wares with no stock row get null.
     */
    public void setWarehouse(Warehouse warehouse) {
        //设置订货的配货仓库，同时更新每个品牌的供应商库存
        try {
            rLock.lock();
            if (status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
                throw new IllegalStateException("Invalid status " + status.name());
            }
        } finally {
            rLock.unlock();
        }
        Warehouse oldWarehouse = getWarehouse();
        if (warehouse != null && (oldWarehouse == null || !oldWarehouse.getWarehouseId().equals(warehouse.getWarehouseId()))) {
            ((MTOrder) document).setWarehouse(warehouse);
            HashMap<String, Float> distributorStockMap = distributorStockMap();
            for (MTLine line : allItems) {
                line.setDistributorStock(distributorStockMap.get(line.getWare().getWareId()));
            }
            touch();
        }
    }

    /**
     * The warehouse list is read during prepare; the status check guarantees it has been loaded.
     */
    public List<Warehouse> getWarehouseList() {
        if (status == ControllerStatus.NOT_INITIALIZED ||
                status == ControllerStatus.ERROR) {
            throw new IllegalStateException("Invalid status " + status.name());
        }
        return warehouseList;
    }

    /**
     * Looks up the configured attribute by id; returns null when the metadata map is empty or
     * lacks the key.
     */
    @Override
    public CustomAttr getCustomAttributeMetaInfo(String attrKey) {
        if (listDocAttributesMetaInfo != null && !listDocAttributesMetaInfo.isEmpty()) {
            return listDocAttributesMetaInfo.get(attrKey);
        } else {
            return null;
        }
    }

    /**
     * Rebuilds all controller state for the held document, or creates a new one when none is held.
     * It resets the attribute caches and container figures, sets up itemsMap, the zero cache and
     * custom attributes for the document's case, and then builds every orderable line and the
     * group tree. The document items are refreshed from itemsMap at the end.
     */
    @Override
    protected void prepare(final ProgressListener<Void> listener) throws Exception {
        //这个方法完成了document的完整内容
        //包括document itemMap attr信息等
        listDocAttributesMetaInfo.clear();
        // The attribute caches are cleared so values from a previously held document do not leak
        // into this one.
        mtCustomValuesMap.clear();
        mtCustomListItems.clear();
        wareSizeSum = 0f;
        containerSumFillFactor = null;
        if (document == null) {
            document = typeVariant();
            document.setDate(new Date());
            document.setNumber(Long.toString(MT.properties().nextDocumentNum()));
            document.setGuid(null);
            document.setStatus(MTDocument.STATUS.NEW);
            document.setRetail(retail);
            ((MTListDocument) document).setItems(Collections.synchronizedList(new ArrayList<MTLine>()));
            // Both maps start empty for a new document, so every line prepareItems builds gets
            // quantity 0.
            itemsMap = Collections.synchronizedMap(new HashMap<String, MTLine>());
            zeroQntCachedMap = Collections.synchronizedMap(new HashMap<String, MTLine>());

            if (document instanceof MTOrder) {
                ArrayList<MTCustomAttrValue> customAttrList = new ArrayList<MTCustomAttrValue>();
                // For each configured order attribute, this registers its metadata, a fresh value
                // and the labels of its options. If the value's visible text equals an option's
                // label or key, the value is normalized to that option's key and label.
                for (CustomAttr attr : MT.config().orderCustomAttr()) {
                    listDocAttributesMetaInfo.put(attr.getId(), attr);
                    mtCustomValuesMap.put(attr.getId(), new MTCustomAttrValue(attr));
                    customAttrList.add(mtCustomValuesMap.get(attr.getId()));
                    if (attr.getValues() != null && !attr.getValues().isEmpty()) {
                        MTCustomAttrValue mtCustomAttrValue = mtCustomValuesMap.get(attr.getId());
                        for (CustomListItem item : attr.getValues()) {
                            mtCustomListItems.put(item.getKey(), item.getValue());
                            if (mtCustomAttrValue.getVisibleValue().equals(item.getValue()) || mtCustomAttrValue.getVisibleValue().equals(item.getKey())) {
                                mtCustomAttrValue.setValue(item.getKey());
                                mtCustomAttrValue.setVisibleValue(item.getValue());
                            }
                        }
                    }
                }
                ((MTListDocument) document).setCustomAttrs(customAttrList);

                // New orders start with zero containers and zero fill when container calculation
                // is configured.
                if (isContainerFillCalculationEnabled()) {
                    MTContainerInfo containerInfo = new MTContainerInfo();
                    containerInfo.setContainersCount(0);
                    containerInfo.setLastContainerFill(0f);
                    ((MTOrder) document).setContainerInfo(containerInfo);
                }
            }
        } else {
            retail = document.getRetail();
            // Seeds itemsMap with the document's existing lines keyed by ware id; a later line
            // with the same ware id replaces an earlier one.
            itemsMap = Collections.synchronizedMap(new HashMap<String, MTLine>());
            zeroQntCachedMap = Collections.synchronizedMap(new HashMap<String, MTLine>());
            // The item list is synchronized, so it is iterated while holding its lock.
            synchronized (((MTListDocument) document).getItems()) {
                for (MTLine line : ((MTListDocument) document).getItems()) {
                    itemsMap.put(line.getWare().getWareId(), line);
                }
            }

            if (document instanceof MTOrder) {
                if (((MTListDocument) document).getCustomAttrs() == null) {
                    ((MTListDocument) document).setCustomAttrs(new ArrayList<MTCustomAttrValue>());
                }
                // Saved values are matched by attribute id, and the list is rebuilt in
                // configuration order, so saved values for attributes no longer configured are
                // dropped. Attributes without a saved value get the default and option
                // normalization. Saved values keep their stored value and visible text unchanged.
                HashMap<String, MTCustomAttrValue> map = new HashMap<String, MTCustomAttrValue>();
                for (MTCustomAttrValue val : ((MTListDocument) document).getCustomAttrs()) {
                    map.put(val.getAttrId(), val);
                }
                ArrayList<MTCustomAttrValue> customAttrList = new ArrayList<MTCustomAttrValue>();
                for (CustomAttr attr : MT.config().orderCustomAttr()) {
                    listDocAttributesMetaInfo.put(attr.getId(), attr);
                    MTCustomAttrValue mtCustomAttrValue = new MTCustomAttrValue(attr);
                    mtCustomAttrValue.setValue(map.get(attr.getId()) == null ? attr.getDefaultValue() : map.get(attr.getId()).getValue());
                    mtCustomAttrValue.setVisibleValue(map.get(attr.getId()) == null ? attr.getDefaultValue() : map.get(attr.getId()).getVisibleValue());
                    if (attr.getValues() != null && !attr.getValues().isEmpty()) {
                        for (CustomListItem item : attr.getValues()) {
                            mtCustomListItems.put(item.getKey(), item.getValue());
                            if (map.get(attr.getId()) == null && (mtCustomAttrValue.getVisibleValue().equals(item.getValue()) || mtCustomAttrValue.getVisibleValue().equals(item.getKey()))) {
                                mtCustomAttrValue.setValue(item.getKey());
                                mtCustomAttrValue.setVisibleValue(item.getValue());
                            }
                        }
                    }
                    customAttrList.add(mtCustomAttrValue);
                    mtCustomValuesMap.put(mtCustomAttrValue.getAttrId(), mtCustomAttrValue);
                }
                ((MTListDocument) document).setCustomAttrs(customAttrList);
            }
        }
        //下面生成此类订单的所有品牌item信息
        List<MTLine> items = new ArrayList<MTLine>();
        // The groups are built into a local list and copied into this.groups after prepareItems
        // completes. allItems and this.groups are replaced with new lists first.
        List<TreeBuilder.Node> groups = Collections.synchronizedList(new ArrayList<TreeBuilder.Node>());
        warehouseList = MT.pm().query(Warehouse.class).list();
        allItems = Collections.synchronizedList(new ArrayList<MTLine>());
        this.groups = Collections.synchronizedList(new ArrayList<TreeBuilder.Node>());
        // prepareItems replaces itemsMap entries with the new lines, carrying their quantities
        // over.
        prepareItems(items, groups);
        allItems.addAll(items);
        this.groups.clear();
        this.groups.addAll(groups);
        ((MTListDocument) document).getItems().clear();
        for (MTLine line : itemsMap.values()) {
            ((MTListDocument) document).getItems().add(line);
        }
        RetailDebt retailDebt = MT.pm().find(RetailDebt.class, retail.getRetailId());
        setHasDebt((retailDebt != null && retailDebt.getAlarm() != null && retailDebt.getAlarm()));
    }

    /**
     * Supplies an empty document of the subclass's concrete type; prepare and newFromGiven both
     * start from it.
     */
    protected abstract MTListDocument typeVariant();


    /**
     * Reads the retail-specific price rows into a map keyed by ware id. Rows whose ware cannot be
     * resolved are skipped, and when a ware has several rows the last one read wins.
     */
    protected HashMap<String, WareMatrix> priceForRetail() throws ControllerException {
        HashMap<String, WareMatrix> pricing = new HashMap<String, WareMatrix>();
        Cursor cursor = MT.db().rawQuery("select * from MatrixWare wm where wm.retailId=?",
                new String[]{retail.getRetailId()});
        try {
            cursor.moveToFirst();
            WareMatrix price;
            while (!cursor.isAfterLast()) {
                price = new WareMatrix();
                price.setWareMatrixId(cursor.getLong(cursor.getColumnIndex("wareMatrixId")));
                price.setWare(MTController.getInst().findWareSynchronous(cursor.getString(cursor.getColumnIndex("wareId"))));
                if (price.getWare() == null) { //skip price entry with no ware
                    cursor.moveToNext();
                    continue;
                }
                price.setRetail(retail);
                price.setGrossPrice(cursor.getFloat(cursor.getColumnIndex("grossPrice")));
                price.setNetPrice(cursor.getFloat(cursor.getColumnIndex("netPrice")));
                price.setNds(cursor.getFloat(cursor.getColumnIndex("nds")));
                pricing.put(price.getWare().getWareId(), price);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return pricing;
    }

    /**
     * Same as priceForRetail but keyed on the retail's category. The retail must have a category,
     * because its id is read unconditionally.
     */
    protected HashMap<String, WareMatrix> priceForCategory() throws ControllerException {
        HashMap<String, WareMatrix> pricing = new HashMap<String, WareMatrix>();
        Cursor cursor = MT.db().rawQuery("select * from MatrixWare wm where wm.categoryId=?",
                new String[]{retail.getCategory().getRetailCategoryId()});
        try {
            cursor.moveToFirst();
            WareMatrix price;
            while (!cursor.isAfterLast()) {
                price = new WareMatrix();
                price.setWareMatrixId(cursor.getLong(cursor.getColumnIndex("wareMatrixId")));
                price.setWare(MTController.getInst().findWareSynchronous(cursor.getString(cursor.getColumnIndex("wareId"))));
                if (price.getWare() == null) { //skip price entry with no ware
                    cursor.moveToNext();
                    continue;
                }
                price.setCategory(retail.getCategory());
                price.setGrossPrice(cursor.getFloat(cursor.getColumnIndex("grossPrice")));
                price.setNetPrice(cursor.getFloat(cursor.getColumnIndex("netPrice")));
                price.setNds(cursor.getFloat(cursor.getColumnIndex("nds")));
                pricing.put(price.getWare().getWareId(), price);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return pricing;
    }


    /**
     * Without hard-matrix rules every ware is sellable. Otherwise a ware is kept if at least one
     * rule matches it, and wares keep the order allWares returns.
     */
    protected Collection<Ware> wareInSaleLimitationMatrix() throws Exception {
        List<Rule> matrixRules = MTController.getInst().findHardMatrix(retail);
        List<RuleMatcher> matchers = new ArrayList<RuleMatcher>();
        for (Rule rule : matrixRules) {
            matchers.add(new RuleMatcher(rule));
        }
        if (matrixRules.isEmpty()) {
            return Collections.synchronizedCollection(MTController.getInst().allWares());
        } else {
            Collection<Ware> wares = Collections.synchronizedCollection(new LinkedList<Ware>());
            for (Ware ware : MTController.getInst().allWares()) {
                for (RuleMatcher matcher : matchers) {
                    if (matcher.matches(retail, retail.getCategory(), ware)) {
                        wares.add(ware);
                        break;
                    }
                }
            }
            return wares;
        }
    }

    //选择出某个品牌某个时间对应的订货行单子
    protected HashMap<String, OrderLine> prevOrderMap() {
        // The inner query finds, for each ware, the latest line date among this retail's documents
        // with RECEIVED status. The outer query fetches the lines at that date, and if several
        // match, the last one read wins. Columns are read by position: ware id, quantity, then the
        // date as epoch milliseconds.
        HashMap<String, OrderLine> pervOrderMap = null;
        Cursor pervOrderCursor = null;
        try {
            pervOrderCursor = MT.db()
                    .rawQuery(
                            "select ol.wareId,ol.quantity,ol.date from OrderLine ol," +
                                    "      (select sq.wareId as wareId,max(sq.date) as date" +
                                    "       from OrderLine sq, Document doc" +
                                    "       where sq.retailId=? and sq.documentId=doc.documentId and doc.status=?" +
                                    "       group by sq.wareId ) c" +
                                    " where ol.retailId=? and ol.wareId=c.wareId and ol.date=c.date",
                            new String[]{retail.getRetailId(),
                                    Integer.toString(MTDocument.STATUS.RECEIVED.ordinal()),
                                    retail.getRetailId()});
            pervOrderCursor.moveToFirst();
            pervOrderMap = new HashMap<String, OrderLine>();
            while (!pervOrderCursor.isAfterLast()) {
                OrderLine ol = new OrderLine();
                ol.setDate(new Date(pervOrderCursor.getLong(2)));
                ol.setQuantity(pervOrderCursor.getFloat(1));
                pervOrderMap.put(pervOrderCursor.getString(0), ol);
                pervOrderCursor.moveToNext();
            }
        } finally {
            if (pervOrderCursor != null) {
                pervOrderCursor.close();
            }
        }
        return pervOrderMap;
    }

    /**
     * Takes the newest stock document for the retail whose status is FOR_SEND, RECEIVED or
     * ACQUIRE_LOCATION, binding only the first row of the date-descending query. Its lines are
     * used only if it is dated after the start of today; otherwise the map is empty and every
     * line's retail stock stays null.
     */
    protected HashMap<String, MTLine> retailStockMap() throws Exception {
        Document lastDocumentStock = null;
        Cursor cursor = null;
        try {
            cursor = MT.db().rawQuery("select d.* from Document d where " +
                            "d.retailId=? and d.datatype=? and " +
                            "(d.status=? or d.status=? or d.status=?) order by d.date desc ",
                    new String[]{retail.getRetailId(), Integer.toString(MTDocument.DOCTYPE.STOCK.ordinal()), Integer.toString(MTDocument.STATUS.FOR_SEND.ordinal()), Integer.toString(MTDocument.STATUS.RECEIVED.ordinal()), Integer.toString(MTDocument.STATUS.ACQUIRE_LOCATION.ordinal())});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                lastDocumentStock = MT.pm().bind(Document.class, cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        HashMap<String, MTLine> stockMap = new HashMap<String, MTLine>();
        MTStock mtDocumentStock;
        if (lastDocumentStock != null) {
            mtDocumentStock = (MTStock) MTController.getInst().loadDocumentSynchronous(lastDocumentStock, true);
            if (mtDocumentStock.getItems() != null && mtDocumentStock.getDate().after(new ExtCalendar().rollToDayStart().getTime())) {
                for (MTLine line : mtDocumentStock.getItems()) {
                    stockMap.put(line.getWare().getWareId(), line);
                }
            }
        }
        return stockMap;
    }


    /**
     * Builds a ware-id-to-quantity map from the WareStock table for the current warehouse.
     * getWarehouse may assign a default first, and with no warehouse the map is empty.
     */
    protected HashMap<String, Float> distributorStockMap() {
        Warehouse warehouse = getWarehouse();
        HashMap<String, Float> result = new HashMap<String, Float>();
        if (warehouse != null) {
            Cursor cursor = MT.db().rawQuery("select wareId,quantity from " + WareStock.class.getSimpleName() + " where warehouseId=?",
                    new String[]{warehouse.getWarehouseId()});
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    result.put(cursor.getString(cursor.getColumnIndex("wareId")), cursor.getFloat(cursor.getColumnIndex("quantity")));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * initWareCache runs first, before wares are looked up and listed below. Images come from
     * keyword rows whose appliedTo is 0. The price, category price, previous order and retail
     * stock maps are loaded once before the loop, and the rules are compiled once.
     */
    protected void prepareItems(List<MTLine> outputItems, List<TreeBuilder.Node> outputGroups) throws Exception {
        MTController.getInst().initWareCache();
        TreeBuilder treeBuilder = new TreeBuilder();
        for (Iterator<ImageKeywords> i = MT.pm().query(ImageKeywords.class)
                .whereEqual("appliedTo", 0)
                .setMappingOptions(new MappingOptions(true, false)).iterate(); i.hasNext(); ) {
            ImageKeywords ik = i.next();
            if (ik.getImage() != null) {
                treeBuilder.addImage(ik.getKeywords(), ik.getImage().getImageId());
            }
        }
        HashMap<String, WareMatrix> pricing = priceForRetail();
        HashMap<String, WareMatrix> categoryPricing = priceForCategory();
        HashMap<String, OrderLine> pervOrderMap = prevOrderMap();
        HashMap<String, MTLine> retailStockMap = retailStockMap();
        List<Rule> rules = MTController.getInst().findRules(retail);
        List<RuleMatcher> compiledRules = new ArrayList<RuleMatcher>();
        for (Rule rule : rules) {
            compiledRules.add(new RuleMatcher(rule));
        }
        //获取有关零售商折扣的规则
        List<DiscountRule> discountRules = MTController.getInst().findDiscountRules(retail);
        List<DiscountRuleMatcher> compiledDiscountRules = new ArrayList<DiscountRuleMatcher>();
        boolean hasDiscountRule = false;
        for (DiscountRule discountRule : discountRules) {
            hasDiscountRule = true;
            compiledDiscountRules.add(new DiscountRuleMatcher(discountRule));
        }
        //到这一步，已经获取到了折扣规则
        //下面一步是选出可售的商品，再进行这些商品分组和排序
        for (Ware ware : wareInSaleLimitationMatrix()) {

            MTLine item = new MTLine();
            item.setWare(ware);
            // Every line is flagged when the retail has any discount rule at all, whether or not
            // one applies to this ware.
            item.hasDiscountRule(hasDiscountRule);
            //订货的以前订的量和日期，直接进行绑定
            OrderLine oli = (pervOrderMap.get(ware.getWareId()));
            if (oli != null) {
                item.setPervOrderDate(oli.getDate());
                item.setPervOrderValue(oli.getQuantity());
            }

            //PRICE START
            WareMatrix price = null;
            // Price precedence: retail matrix, then category matrix, then the best matching
            // discount rule, then base price times the category multiplier.
            if (pricing.get(ware.getWareId()) != null) {
                price = pricing.get(ware.getWareId());
            } else if (categoryPricing.get(ware.getWareId()) != null) {
                price = categoryPricing.get(ware.getWareId());
            }

            float newGrossPrice;
            if (price != null) {
                newGrossPrice = price.getGrossPrice();
            } else {
                DiscountRuleMatcher cdr = null;
                for (DiscountRuleMatcher compiledDiscountRule : compiledDiscountRules) {
                    if (compiledDiscountRule.matches(retail, retail.getCategory(), ware)) {
                        // chooseProper keeps one rule out of the current match and the best found
                        // so far.
                        cdr = DiscountRuleMatcher.chooseProper(compiledDiscountRule, cdr);
                    }
                }
                if (cdr != null && cdr.getDiscountRule() != null) {
                    // Discount is a percentage of the base price: a base of 200 with discount 15
                    // gives 3000, divided by 100 is 30, so the price is 170.
                    Float price1 = (ware.getBasePrice() * cdr.getDiscountRule().getDiscount());
                    Float price2 = price1 / 100f;
                    newGrossPrice = Util.preciseFloatMinus(ware.getBasePrice(), price2);
                    item.hasDiscountRule(true);
                } else {
                    // Without a category the multiplier is 0, so the price becomes 0. Otherwise it
                    // is rounded to three decimals: 10.5 times 1.2345 gives 12.96225, times 1000
                    // rounds to 12962, so the price is 12.962.
                    newGrossPrice = ware.getBasePrice() *
                            (retail.getCategory() != null ? retail.getCategory().getPriceMultiplier() : 0f);

                    newGrossPrice = Math.round(newGrossPrice * 1000f);
                    newGrossPrice = newGrossPrice / 1000f;
                }
            }
            item.setGrossPrice(newGrossPrice);
            //PRICE END

            MTLine stockLine = retailStockMap.get(ware.getWareId());
            item.setRetailStock(stockLine != null ? stockLine.getQuantity() : null);
            // Only the first matching rule is attached; its presence drives sort order, the
            // recommended filter and the tree's rule flag.
            for (RuleMatcher matcher : compiledRules) {
                if (matcher.matches(retail, retail.getCategory(), item.getWare())) {
                    item.setRule(matcher.getRule());
                    break;
                }
            }

            // The old line's quantity moves onto the new line. Only wares already in itemsMap are
            // put back, so new wares stay out of the map with quantity 0.
            MTLine oldItem = itemsMap.remove(item.getWare().getWareId());

            item.setQuantity(oldItem != null ? oldItem.getQuantity() : 0f);

            if (oldItem != null) {
                itemsMap.put(item.getWare().getWareId(), item);
            }

            outputItems.add(item);
            treeBuilder.add(item.getWare(), item.getRule() != null);
        }
        // Sorting happens before the tree is built, and the caller copies outputItems into
        // allItems in this order.
        Collections.sort(outputItems, wareSortComparator);

        outputGroups.clear();
        outputGroups.addAll(treeBuilder.build());
    }

    /**
     * All three settings must be present. containerSize and densityFactor are compared as strings,
     * so only the literal "0" disables the calculation.
     */
    public boolean isContainerFillCalculationEnabled() {
        return MT.config().getValue("containerSize") != null &&
                MT.config().getValue("densityFactor") != null &&
                MT.config().getValue("minFillBound") != null &&
                !MT.config().getValue("containerSize").equals("0") &&
                !MT.config().getValue("densityFactor").equals("0");
    }

    /**
     * Zero fill means no containers; otherwise it is the integer part plus one. For example 2.4
     * gives 3, and exactly 2.0 also gives 3.
     */
    public Integer getContainersCount() {
        if (containerSumFillFactor.floatValue() == 0) return 0;
        else return containerSumFillFactor.intValue() + 1;
    }

    /**
     * The fractional part as a percentage: 2.4 gives 40.
     */
    public Float getCurrentContainerFill() {
        return (containerSumFillFactor.floatValue() - containerSumFillFactor.intValue()) * 100f;
    }

    /**
     * Reads minFillBound from the configuration; Float.parseFloat throws when the value is missing
     * or not a number.
     */
    public Float getMinFillBound() {
        return Float.parseFloat(MT.config().getValue("minFillBound"));
    }

    /**
     * For each line in itemsMap whose ware has a size, the stored Ware is looked up, and lines
     * without a stored ware are skipped. With a non-zero factory pack, only the remainder after
     * whole packs counts: 25 units in packs of 12 leave 1. Size times units times 1,000,000 is
     * summed. The fill factor is that sum times density over container size, to four significant
     * digits. For example, size 0.05 and 10 units give 500000; density 1.2 and container size
     * 250000 give 2.4, so 3 containers and 40 fill. The document must be an MTOrder.
     */
    public void calculateContainersFill() {
        //计算容器装满的比例
        MathContext context = new MathContext(4, RoundingMode.HALF_UP);
        float cardSize = 0f;
        WarePack warePack;
        BigDecimal normalPacks;
        Ware ware;
        for (MTLine line : itemsMap.values()) {
            if (line.getWare().getSize() != null) {
                float quantity = line.getQuantity();
                ware = MT.pm().find(Ware.class, line.getWare().getWareId());
                if (ware != null) {
                    warePack = ware.getFactoryPack();
                    if (warePack != null && warePack.getQuantity() != 0) {
                        normalPacks = new BigDecimal(String.valueOf(quantity));
                        normalPacks = normalPacks.remainder(new BigDecimal(String.valueOf(warePack.getQuantity()), context));
                        quantity = normalPacks.floatValue();
                    }
                    cardSize += (line.getWare().getSize() * quantity) * 1000000f;
                }
            }
        }
        this.wareSizeSum = cardSize;
        BigDecimal containerSize = new BigDecimal(MT.config().getValue("containerSize"));
        BigDecimal densityFactor = new BigDecimal(MT.config().getValue("densityFactor"));
        BigDecimal wareSize = new BigDecimal(String.valueOf(wareSizeSum));
        BigDecimal result = wareSize.multiply(densityFactor);
        result = result.divide(containerSize, context);
        this.containerSumFillFactor = result;
        if (((MTOrder) document).getContainerInfo() != null) {
            ((MTOrder) document).getContainerInfo().setContainersCount(getContainersCount());
            ((MTOrder) document).getContainerInfo().setLastContainerFill(getCurrentContainerFill());
        }
    }

    public void setHasDebt(boolean hasDebt) {
        this.hasDebt = hasDebt;
    }

    /**
     * True only when the debt flag is set and the document note is null or empty.
     */
    public boolean hasDebtAndEmptyNote() {
        return this.hasDebt && (document.getNote() == null || document.getNote().isEmpty());
    }

    /**
     * Without byNameOnly, lines with a rule come before lines without one, and lines that both
     * have rules sort by ascending priority, so priority 1 comes before 3. Lines with equal
     * priorities, lines without rules, and every pair in byNameOnly mode sort by group1
     * case-insensitively, with grouped lines before ungrouped ones, and then by name.
     */
    protected static class WareSortComparator implements Comparator<MTLine> {
        private boolean byNameOnly = false;

        public WareSortComparator() {
            byNameOnly = "1".equals(MT.config().getValue("wareSortOrder"));
        }

        @Override
        public int compare(MTLine lhs, MTLine rhs) {
            if ((lhs.getRule() != null && rhs.getRule() != null) ||
                    (lhs.getRule() == null && rhs.getRule() == null) ||
                    byNameOnly) {

                if ((lhs.getRule() != null && rhs.getRule() != null && lhs.getRule().getPriority() == rhs.getRule().getPriority()) ||
                        (lhs.getRule() == null && rhs.getRule() == null) ||
                        byNameOnly) {
                    if (lhs.getWare().getGroup1() != null && rhs.getWare().getGroup1() != null) {
                        int c = String.CASE_INSENSITIVE_ORDER.compare(lhs.getWare().getGroup1(), rhs.getWare().getGroup1());
                        if (c != 0) {
                            return c;
                        } else {
                            return String.CASE_INSENSITIVE_ORDER.compare(lhs.getWare().getName(), rhs.getWare().getName());
                        }
                    } else if (lhs.getWare().getGroup1() != null) {
                        return -1;
                    } else if (rhs.getWare().getGroup1() != null) {
                        return 1;
                    } else {
                        return String.CASE_INSENSITIVE_ORDER.compare(lhs.getWare().getName(), rhs.getWare().getName());
                    }
                } else {
                    // Reached only when both lines have rules with different priorities; a
                    // negative difference puts lhs first.
                    return lhs.getRule().getPriority() - rhs.getRule().getPriority();
                }
            } else {
                // Exactly one line has a rule here, and that line sorts first.
                return (rhs.getRule() == null ? -1 : 1);
            }
        }

        public boolean isByNameOnly() {
            return byNameOnly;
        }

        /**
         * Changing the flag affects every controller sharing the static comparator, and existing
         * lists stay in the old order until re-sorted.
         */
        public void setByNameOnly(boolean byNameOnly) {
            this.byNameOnly = byNameOnly;
        }
    }
}
