/*
 * Reads an event model XML document with JDOM on the Xerces SAX parser, with external entities and
 * external DTD loading turned off. The root element must carry version="1.0". Its attributes fill
 * in the model's description, table, partition column and memory table. Each direct "field" child
 * becomes an EventModelAttribute built from its child elements. Every failure leaves load as an
 * EventModelException.
 */
package com.calranex.product.monitor.ep.modeling.parser;

import com.calranex.product.monitor.ep.modeling.EventModel;
import com.calranex.product.monitor.ep.modeling.EventModelAttribute;
import com.calranex.product.monitor.ep.modeling.EventModelException;

import java.io.InputStream;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class EventModelXMLParser {

    private SAXBuilder builder;

    public EventModelXMLParser() {
        builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
        // Do not resolve external entities or fetch external DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * A missing version attribute leaves version null, and the resulting exception is wrapped like
     * any other parse error.
     */
    public EventModel load(InputStream in) throws EventModelException {
        try {
            Document doc = builder.build(in);
            Element root = doc.getRootElement();
            String version = root.getAttributeValue("version");
            if(version.equals("1.0")){
                return parseRootV1(root);
            }else{
                throw  new EventModelException("Can not identify the version of the event model: "+version);
            }

        }catch(EventModelException e){
            throw e;
        }catch (Exception e){
            throw new EventModelException(e.getMessage(),e);
        }
    }

    private EventModel parseRootV1(Element root) throws Exception{
        EventModel model=new EventModel();
        // Absent root attributes are stored as null. This parser never sets the model's name.
        String desc=root.getAttributeValue("description");
        String table=root.getAttributeValue("table");
        String partitionColumn=root.getAttributeValue("partitionColumn");
        String memoryTable=root.getAttributeValue("memoryTable");
        model.setDesc(desc);
        model.setTable(table);
        model.setPartitionColumn(partitionColumn);
        model.setMemoryTable(memoryTable);
        // Only direct children named field are read, in document order, which becomes the column
        // order.
        List attributes=root.getChildren("field");
        for(Object obj:attributes){
            Element attrEle=(Element)obj;
            EventModelAttribute attr=parseAttr(attrEle);
            model.addAttribute(attr);
        }
        return model;
    }

    private EventModelAttribute parseAttr(Element attrEle) throws Exception{
        EventModelAttribute retVal=new EventModelAttribute();
        // getChildTextTrim returns null when a child element is absent, so missing optional
        // elements become null properties.
        String name=attrEle.getChildTextTrim("field-name");
        String alias=attrEle.getChildTextTrim("title");
        // parseBoolean is true only for "true" in any case. A missing or other value gives false,
        // so a field is nullable unless required is exactly true.
        boolean isRequired=Boolean.parseBoolean(attrEle.getChildTextTrim("required"));
        String dataType=attrEle.getChildTextTrim("data-type");
        String defaultValue=attrEle.getChildTextTrim("default-value");
        boolean isRedefine=Boolean.parseBoolean(attrEle.getChildTextTrim("redefinable"));
        boolean isUpatedOnDeduplicate=Boolean.parseBoolean(attrEle.getChildTextTrim("update-on-deduplicate"));
        String sourceType=attrEle.getChildTextTrim("source-type");
        String mmdbKey=attrEle.getChildTextTrim("mmdb-key");
        retVal.setName(name);
        retVal.setAlias(alias);
        retVal.setNullAble(! isRequired);
        retVal.setDataType(dataType);
        retVal.setDefaultValue(defaultValue);
        retVal.setRedefine(isRedefine);
        retVal.setUpatedOnDeduplicate(isUpatedOnDeduplicate);
        retVal.setSourceType(sourceType);
        retVal.setMmdbKey(mmdbKey);
        return retVal;
    }

}
