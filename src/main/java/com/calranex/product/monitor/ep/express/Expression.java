package com.calranex.product.monitor.ep.express;

import com.calranex.product.monitor.ep.common.util.XMLUtils;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 *
 * <p>
 * 事件处理引擎中支持的表达式，包括美金( "$")字符表达式（函数）、变量 "${NAME}" 以及普通字符。<br>
 * <p>
 * 美金表达式支持函数的嵌套和括号运算。<br>
 * <p>
 * 参数（上下文）以Map模式传入本引擎，如：<br>
 * <p>
 * ${ALARM_LEVEL}=3 <br>
 * ${BUSINESS_ID}=null <br>
 * ${SUMMARY}="helloworld" <br>
 * <p>
 * 函数定义见 function-library.xml。
 * <p>
 * 调用实例见{@link #main(String[])}
 */
public class Expression {

	private static final Logger logger = Logger.getLogger(Expression.class);

	private static Map<String, Class<?>> functionMap = new HashMap<String, Class<?>>();

	private String text;

	private TreeNode rootTreeNode;

	private Object[] context = new Object[1];
	static {
		// 加载函数定义
		logger.debug("Loading function library...");
		try {
			loadFunctionDefinitions();
			logger.debug("Loaded.");
		} catch (Exception e) {
			logger.error("Cannot load function library.", e);
		}
	}

	/**
	 * 带参数的构造函数
	 * @param text 表达式文本
	 */
	public Expression(String text) {
		if (text == null) {
			throw new IllegalArgumentException("Expression cannot be null.");
		}
		this.text = text;
		this.rootTreeNode = TreeFactory.getRootTreeNode(text);
	}

	/**
	 * 获取变量名列表
	 * 
	 * @return 变量名数组
	 */
	public String[] listVariableNames() {
		Set retVal = new HashSet();
		collectVariables(this.rootTreeNode, retVal);
		return (String[]) retVal.toArray(new String[0]);
	}

	private void collectVariables(TreeNode node, Collection variables) {
		if (node != null) {
			if (node.getType() == 2) {
				variables.add(node.getContent());
			}
			collectVariables(node.getLeft(), variables);
			collectVariables(node.getRight(), variables);
		}
	}
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		this.rootTreeNode = TreeFactory.getRootTreeNode(text);
	}

	/**
	 * 计算函数的值
	 * @param vars 变量值
	 * @return 计算结果
	 */
	public String eval(Map vars) {
		String retVal = this.text;
		if (vars != null) {
			try {
				retVal = eval(this.rootTreeNode, vars);
			} catch (Exception e) {
				logger.error("Evaluate expression[" + this.text + "] with values" + vars + " failed.", e);
				throw new RuntimeException(e);
			}
		}
		// 将逗号占位符还原为逗号
		return retVal.replace("_+_+@@@", ",");
	}

	private String eval(TreeNode root, Map vars) throws Exception {
		String retVal = null;
		Stack stack = new Stack();
		stack.add("");
		eval(root.getRight(), stack, vars);
		if (!stack.isEmpty()) {
			retVal = (String) stack.pop();
		}
		return retVal;
	}

	private void eval(TreeNode node, Stack stack, Map vars) throws Exception {
		if (node != null) {
			eval(node.getLeft(), stack, vars);
			String value = node.getContent();
			if (value != null) {
				switch (node.getType()) {
				case 2: // 变量
					Object text = vars.get(value);
					if (text == null) {
						text = "";
					}
					text = String.valueOf(text);
					// 变量值中的逗号先用占位符替换，避免被当作函数参数分隔符
					text = ((String) text).replaceAll(",", "_+_+@@@");
					concat((String) text, stack);
					break;
				case 3: // 函数
					concatFunction(value, stack, vars);
					break;
				default:
					if (!value.equals("(")) {
						concat(value, stack);
					} else {
						stack.add("(");
					}
					break;
				}
			}
			eval(node.getRight(), stack, vars);
		}
	}

	private void concat(String text, Stack stack) {
		String popValue = (String) stack.pop();
		String newValue = popValue + text;
		stack.add(newValue);
	}

	private void concatFunction(String functionName, Stack stack, Map vars) throws InstantiationException, IllegalAccessException {
		String argsString = (String) stack.pop();
		String funcValue = null;
		Class<?> funcClass = functionMap.get(functionName);
		if (funcClass != null) {
			// 找到函数了
			DollarFunction func = (DollarFunction) funcClass.newInstance();
			String[] args = toStringArray(argsString);
			func.setContext(this.context);// 设置上下文
			funcValue = func.evaluate(args);
			if (funcValue == null) {
				funcValue = "";
			}
		} else {
			// 找不到，按普通表达式处理
			funcValue = functionName + argsString;
		}
		String popValue = (String) stack.pop();
		String newValue = popValue + funcValue;
		stack.add(newValue);
	}

	private String[] toStringArray(String argsString) {
		String[] retVal = new String[0];
		if (argsString.startsWith("(") && argsString.endsWith(")")) {
			String value = argsString.substring(1, argsString.length() - 1);
			retVal = value.split(",");
			// if ends with ",)",add an extra empty element
			if (argsString.endsWith(",)")) {
				String[] tempVal = new String[retVal.length + 1];
				for (int i = 0; i < retVal.length; i++) {
					tempVal[i] = retVal[i];
				}
				tempVal[retVal.length] = "";
				retVal = tempVal;
			}
		}
		return retVal;
	}

	/**
	 * 初始化函数
	 * @throws Exception
	 */
	private static void loadFunctionDefinitions() throws Exception {
		InputStream in = Expression.class.getResourceAsStream("/com/calranex/product/monitor/ep/express/function-library.xml");
		String xmlText = IOUtils.toString(in);
		IOUtils.closeQuietly(in);
		Document doc = XMLUtils.toDocument(xmlText);
		Element root = doc.getRootElement();
		List<Element> list = root.getChildren("function");
		Iterator i = list.iterator();
		while (i.hasNext()) {
			Element e = (Element) i.next();
			String name = e.getAttributeValue("name");
			String className = e.getAttributeValue("class");
			try {
				Class<?> funcClass = Class.forName(className);
				// Add to the map
				functionMap.put(name, funcClass);
			} catch (ClassNotFoundException ex) {
				logger.warn("Cannot load function[" + name + "], ignored.", ex);
			}
		}
	}

	public Object getContext() {
		return this.context;
	}

	public void setContext(Object... context) {
		this.context = context;
	}

	public static void main(String[] args) {
		try {
			Expression exp4 = new Expression("[新一代集中监控\u0000]**1212${SUMMARY}121lgontest**$ADD(${SEVERITY},-1)");
			Map<String, Object> ctx = new HashMap<String, Object>();
			ctx.put("${SEVERITY}", 3);
			ctx.put("${SUMMARY}", "\\u0000teasata");
			String value = exp4.eval(ctx);
			System.out.println("value: " + value);
		} catch (Exception e) {
			logger.debug("sss"+e.getMessage(), e);
		}
	}
}
