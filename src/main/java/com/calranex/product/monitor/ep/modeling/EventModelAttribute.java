package com.calranex.product.monitor.ep.modeling;

import java.io.Serializable;

/**
 * One field of the event model, as read from a "field" element of the event model XML. The name is
 * the history index field name; upper-cased it is the event key and the memory table column.
 */
public class EventModelAttribute implements Serializable {

    private static final long serialVersionUID = -3412087065310427719L;

    private String name;

    private String alias;

    private boolean nullAble;

    private String dataType;

    private String defaultValue;

    private boolean redefine;

    private boolean upatedOnDeduplicate;

    private String sourceType;

    private String mmdbKey;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isNullAble() {
        return nullAble;
    }

    public void setNullAble(boolean nullAble) {
        this.nullAble = nullAble;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setRedefine(boolean redefine) {
        this.redefine = redefine;
    }

    public void setUpatedOnDeduplicate(boolean upatedOnDeduplicate) {
        this.upatedOnDeduplicate = upatedOnDeduplicate;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getMmdbKey() {
        return mmdbKey;
    }

    public void setMmdbKey(String mmdbKey) {
        this.mmdbKey = mmdbKey;
    }
}
