/*
 * Default XSyncItem that pairs an entity object with its sync Uid, and is the concrete item type
 * the kxml mapping uses for Cmd items. Only the content is written to XML, under the alias Item.
 * The uid is excluded, so an item built from XML has a null uid until setSyncUid is called.
 * content() and getContent() both return the same field.
 */
package com.brilario.core.xsync.core;

import com.brilario.mt.entity.CheckList;
import com.brilario.mt.entity.CheckListByRetailCategory;
import com.brilario.mt.entity.DeviceSetting;
import com.brilario.mt.entity.DiscountMatrix;
import com.brilario.mt.entity.Distributor;
import com.brilario.mt.entity.HardMatrix;
import com.brilario.mt.entity.Image;
import com.brilario.mt.entity.ImageKeywords;
import com.brilario.mt.entity.InboxEntry;
import com.brilario.mt.entity.InboxJournalEntry;
import com.brilario.mt.entity.LegalPerson;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailCategory;
import com.brilario.mt.entity.RetailCheckList;
import com.brilario.mt.entity.RetailDebt;
import com.brilario.mt.entity.RetailForProfile;
import com.brilario.mt.entity.RetailProfileForm;
import com.brilario.mt.entity.RetailTask;
import com.brilario.mt.entity.SalesAgent;
import com.brilario.mt.entity.SalesAgentPlan;
import com.brilario.mt.entity.SalesAgentWarehouse;
import com.brilario.mt.entity.SortRule;
import com.brilario.mt.entity.Task;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.WareMatrix;
import com.brilario.mt.entity.WarePack;
import com.brilario.mt.entity.WareStock;
import com.brilario.mt.entity.Warehouse;

import org.kxml.generator.annotation.KxmlExclude;
import org.kxml.generator.annotation.KxmlMapping;
import org.kxml.generator.annotation.KxmlStructure;

@KxmlMapping(alias = "Item")
public class XSyncItemImpl implements XSyncItem {

    /**
     * Excluded from XML, so it exists only in memory and is null after parsing unless code sets
     * it.
     */
    @KxmlExclude
    private XSyncItem.Uid syncUid;

    /**
     * The concrete entity classes the mapping is given for this Object-typed field, which is how
     * it picks the element structure for each kind of content.
     */
    @KxmlStructure(realTypes = { CheckList.class, Distributor.class, Retail.class, SalesAgentPlan.class,
            RetailCategory.class, RetailCheckList.class, RetailForProfile.class, RetailProfileForm.class, SalesAgent.class,
            SortRule.class, WarePack.class, Ware.class, WareMatrix.class, CheckListByRetailCategory.class,
            RetailDebt.class, Image.class, ImageKeywords.class, DeviceSetting.class,
            InboxEntry.class, InboxJournalEntry.class, Warehouse.class, WareStock.class, SalesAgentWarehouse.class,
            Task.class, RetailTask.class, HardMatrix.class, DiscountMatrix.class, LegalPerson.class})
    private Object content;


    /**
     * Leaves both fields null so they can be filled later through the setters.
     */
    public XSyncItemImpl() {
    }

    /**
     * The uid stays null here and can be supplied later with setSyncUid.
     */
    public XSyncItemImpl(Object content) {
        this.content = content;
    }

    public XSyncItemImpl(XSyncItem.Uid syncUid, Object content) {
        this.syncUid = syncUid;
        this.content = content;
    }

    @Override
    public Object content() {
        return this.content;
    }

    @Override
    public XSyncItem.Uid uid() {
        return this.syncUid;
    }

    /**
     * Returns the same field as content(), since the interface declares both accessors.
     */
    @Override
    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public void setSyncUid(XSyncItem.Uid syncUid) {
        this.syncUid = syncUid;
    }

    /**
     * The uid prints through its own toString, e.g. a composite UidImpl appears as a=1;b=2.
     */
    @Override
    public String toString() {
        return "XSyncItemImpl{" +
                "syncUid=" + syncUid +
                ", content=" + content +
                '}';
    }
}
