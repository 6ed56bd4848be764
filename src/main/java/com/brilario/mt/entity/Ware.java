/*
 * Plain mutable record of a ware: identity and texts, a group path of up to five levels, optional
 * numeric attributes and six WarePack links. isGroupsMatches is the only logic and matches the
 * group path against a prefix the caller gives; the other methods store and return values as
 * given.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * Ware keyed by the server's string id, with up to five group levels and up to six packs. The
 * packs are stored in pack1Id..pack5Id and factoryPackId.
 */
@Entity
@KxmlMapping
public class Ware implements Serializable {

    /**
     * Not generated; the caller sets it before a save.
     */
    @Id
    private String wareId;

    private String barCode;
    private String name;
    private String description;
    /**
     * Levels may be null or empty, and isGroupsMatches skips such gaps instead of treating them as
     * the end of the path.
     */
    private String group1;
    private String group2;
    private String group3;
    private String group4;
    private String group5;
    private String uom;

    // Boxed, so null means not given, as distinct from 0.
    private Float basePrice;
    private Float weight;
    private Float size;
    private Integer termOfSale;

    /**
     * Each of the six pack links is independent and may be null; nothing in this class checks that
     * they differ or come in any order.
     */
    @ManyToOne
    @XSyncManyToOne
    private WarePack pack1;

    @ManyToOne
    @XSyncManyToOne
    private WarePack pack2;

    @ManyToOne
    @XSyncManyToOne
    private WarePack pack3;

    @ManyToOne
    @XSyncManyToOne
    private WarePack pack4;

    @ManyToOne
    @XSyncManyToOne
    private WarePack pack5;

    @ManyToOne
    @XSyncManyToOne
    private WarePack factoryPack;

    /**
     * True when the ware's group path starts with the given path. Empty group levels are skipped,
     * as in the group tree, so groups A, "", B match the paths {A} and {A, B}.
     */
    public boolean isGroupsMatches(String[] groups) {
        // i counts the prefix entries matched so far and indexes the next entry to compare.
        int i = 0;
        for (String group : new String[]{group1, group2, group3, group4, group5}) {
            // Stops once the whole prefix has matched, so deeper levels are ignored; with an empty
            // prefix this breaks at once and every ware matches. A null array throws
            // NullPointerException here.
            if (i == groups.length) {
                break;
            }
            // A null or empty level is skipped and uses up no prefix entry.
            if (group != null && !"".equals(group)) {
                // A mismatch, including a null prefix entry, ends the match at once; i++ still
                // runs but its value is never read. For levels A, "", B and prefix {A, C}, A
                // matches, the gap is skipped, and B against C returns false.
                if (!group.equals(groups[i++])) {
                    return false;
                }
            }
        }
        // Reached when the levels run out or the prefix is used up. A prefix longer than the
        // non-empty levels fails here: levels A, "", B with prefix {A, B, D} end with i = 2, not
        // 3.
        return i == groups.length;
    }

    public String getWareId() {
        return wareId;
    }

    public void setWareId(String wareId) {
        this.wareId = wareId;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGroup1() {
        return group1;
    }

    public void setGroup1(String group1) {
        this.group1 = group1;
    }

    public String getGroup2() {
        return group2;
    }

    public void setGroup2(String group2) {
        this.group2 = group2;
    }

    public String getGroup3() {
        return group3;
    }

    public void setGroup3(String group3) {
        this.group3 = group3;
    }

    public String getGroup4() {
        return group4;
    }

    public void setGroup4(String group4) {
        this.group4 = group4;
    }

    public String getGroup5() {
        return group5;
    }

    public void setGroup5(String group5) {
        this.group5 = group5;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public Float getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(Float basePrice) {
        this.basePrice = basePrice;
    }

    public Float getWeight() {
        return weight;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public Float getSize() {
        return size;
    }

    public void setSize(Float size) {
        this.size = size;
    }

    public Integer getTermOfSale() {
        return termOfSale;
    }

    public void setTermOfSale(Integer termOfSale) {
        this.termOfSale = termOfSale;
    }

    public WarePack getPack1() {
        return pack1;
    }

    public void setPack1(WarePack pack1) {
        this.pack1 = pack1;
    }

    public WarePack getPack2() {
        return pack2;
    }

    public void setPack2(WarePack pack2) {
        this.pack2 = pack2;
    }

    public WarePack getPack3() {
        return pack3;
    }

    public void setPack3(WarePack pack3) {
        this.pack3 = pack3;
    }

    public WarePack getPack4() {
        return pack4;
    }

    public void setPack4(WarePack pack4) {
        this.pack4 = pack4;
    }

    public WarePack getPack5() {
        return pack5;
    }

    public void setPack5(WarePack pack5) {
        this.pack5 = pack5;
    }

    public WarePack getFactoryPack() {
        return factoryPack;
    }

    public void setFactoryPack(WarePack factoryPack) {
        this.factoryPack = factoryPack;
    }

    /**
     * Prints only the id and name, so the pack links are never touched.
     */
    @Override
    public String toString() {
        return "Ware{" + "wareId='" + wareId + '\'' + ", name='" + name + '\'' + '}';
    }
}
