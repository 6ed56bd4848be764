/*
 * Item identifier holding either a single string value or a map of key parts for a composite id,
 * and the constructor used decides which one is set. Equality and hashing use the single value
 * when it is present and the map otherwise. toString renders a map as key=value pairs joined by
 * semicolons.
 */
package com.brilario.core.xsync.core;

import java.util.Map;

public class UidImpl implements XSyncItem.Uid {

    private String singleValueUid;

    private Map<String, String> map;

    public UidImpl(String singleValueUid) {
        this.singleValueUid = singleValueUid;
    }

    /**
     * Raw Map, so the values are not checked to be strings; toString copes with Long values.
     */
    public UidImpl(Map map) {
        this.map = map;
    }

    @Override
    public boolean isCompositeUid() {
        return map != null;
    }

    @Override
    public int hashCode() {
        // Requires one of the two to be set; with neither, this throws NullPointerException.
        return singleValueUid != null ? singleValueUid.hashCode() : map.hashCode();
    }

    @Override
    public boolean equals(Object o) {

        if(o instanceof UidImpl)
            return singleValueUid != null? singleValueUid.equals(((UidImpl) o).singleValueUid) : map.equals(((UidImpl)o).map);

        return false;
    }

    public String toString(){
        StringBuilder sb = new StringBuilder();
        if(singleValueUid == null){
            boolean first = true;
            // Pairs follow the map's iteration order, e.g. an ordered map {a=1, b=2} gives
            // a=1;b=2.
            for (String s : map.keySet()) {
                if(first)
                    first = false;
                else
                    sb.append(";");
                sb.append(s);
                sb.append("=");
                Object o = map.get(s);
                if(o instanceof Long)
                    sb.append(Long.toString((Long) o));
                else
                    sb.append(o.toString());
            }
        }else{
            sb.append(singleValueUid);
        }

        return sb.toString();
    }

}
