/*
 * Parses XML text held in memory into a JDOM document through the SAX2 parser class named below.
 */
package com.calranex.product.monitor.ep.common.util;

import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

/**
 * XML工具类.
 */
public class XMLUtils {

	/**
	 * SAX解析器类名
	 */
	private static final String SAX_DRIVER = "org.apache.xerces.parsers.SAXParser";

	/**
	 * 将XML文本解析为JDOM文档（不做DTD校验）
	 * @param xmlText XML文本
	 * @return JDOM文档
	 * @throws JDOMException XML格式错误
	 * @throws IOException 读取失败
	 */
	public static Document toDocument(String xmlText) throws JDOMException, IOException {
		// A new builder and reader factory are made on each call, so concurrent calls share no
		// parser; the false argument makes the parser non-validating.
		SAXBuilder builder = new SAXBuilder(new XMLReaderSAX2Factory(false, SAX_DRIVER));
		return builder.build(new StringReader(xmlText));
	}
}
