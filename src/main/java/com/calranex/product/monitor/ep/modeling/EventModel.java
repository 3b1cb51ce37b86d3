/*
 * Holds one parsed event model: its descriptive fields, the target and memory tables, the
 * partition column, and its attributes. addAttribute keeps three collections in step: attributes
 * by upper-cased name, the original spelling of each name, and the keys whose type is timestamp or
 * datetime.
 */
package com.calranex.product.monitor.ep.modeling;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class EventModel implements Serializable {

    private static final long serialVersionUID = 5628868923874097718L;

    private String name;

    private String desc;

    private String table;

    private String memoryTable;

    private String partitionColumn;

    /**
     * Insertion order is kept, so listAttributes, and the SQL built from it, list columns in the
     * order they were added.
     */
    private Map<String,EventModelAttribute> attributes=new LinkedHashMap<String, EventModelAttribute>();

    private final Map<String,String> attrKeys=new HashMap<String, String>();
    
    private final Set<String> timeKeys=new HashSet<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getMemoryTable() {
        return memoryTable;
    }

    public void setMemoryTable(String memoryTable) {
        this.memoryTable = memoryTable;
    }

    /**
     * Names match case-insensitively. A repeat name replaces the earlier attribute and keeps its
     * original position. A time key added earlier is not removed even if the new type is not a
     * time type.
     */
    public void addAttribute(EventModelAttribute attr){
        attributes.put(attr.getName().toUpperCase(),attr);
        attrKeys.put(attr.getName().toUpperCase(), attr.getName());
        if(attr.getDataType().equalsIgnoreCase("timestamp")
                || attr.getDataType().equalsIgnoreCase("datetime")){
        	timeKeys.add(attr.getName().toUpperCase());
        }
    }

    public EventModelAttribute[] listAttributes(){
        return attributes.values().toArray(new EventModelAttribute[0]);
    }

    /**
     * Case-insensitive lookup; a null name returns null.
     */
    public EventModelAttribute getAttribute(String name){
        if(name==null){
            return null;
        }
        return attributes.get(name.toUpperCase());
    }
    
    /**
     * Returns the live set rather than a copy, so changes made by callers change the model.
     */
    public Set<String> getTimeKeys(){
    	return timeKeys;
    }

    public Map<String,String> getAttrKeys(){
        return attrKeys;
    }

    @Override
    public String toString() {
        return "name==" + name + "<====>desc=="
                + desc + "<====>table=="+table;
    }

    public String getPartitionColumn() {
        return partitionColumn;
    }

    public void setPartitionColumn(String partitionColumn) {
        this.partitionColumn = partitionColumn;
    }
}
