/*
 * Turns expression text into a binary tree that Expression later walks in order (left, node,
 * right) to build its result. Runs of plain text become type 1 nodes, names starting with a digit
 * or '{' after "$" become type 2 variables, and other "$" names followed by "(" become type 3
 * functions. Nodes are chained through right links. A function's argument list hangs off its left
 * link, starting with a "(" node and ending with a ")" node, and whatever comes after the function
 * continues on the function's right link. getRootTreeNode holds the node that new content attaches
 * to in a local `parent`.
 */
package com.calranex.product.monitor.ep.express;

/**
 * Expression的生成器类
 *
 */
class TreeFactory {

	/**
	 * 获取Expressioin的树根对象
	 * @param text 表达式文本
	 * @return 树根节点
	 */
	public static TreeNode getRootTreeNode(String text) {
		// The returned root has no content set here; Expression skips it and evaluates only
		// root.getRight().
		TreeNode retVal = new TreeNode();
		StringBuffer plainText = new StringBuffer();
		TreeNode parent = retVal;
		int length = text.length();
		for (int i = 0; i < length; ++i) {
			char ch = text.charAt(i);
			// Pending plain text is flushed first so that text before the "$" stays in order on
			// the right chain.
			if (ch == '$') {
				if (plainText.length() > 0) {
					TreeNode plainNode = create(1, plainText, parent);
					parent.setRight(plainNode);
					parent = plainNode;
					plainText = new StringBuffer();
				}
				StringBuffer varName = new StringBuffer("$");
				// Take letters, digits and '{' after "$", stop after a '}', and on any other
				// character or at the end of the text step back so i is on the last character taken.
				for (++i; i < length; ++i) {
					// 获取美金符字符
					char c = text.charAt(i);
					if (Character.isLetterOrDigit(c) || c == '{') {
						varName.append(c);
					} else if (c == '}') {
						varName.append(c);
						break;
					} else {
						--i;
						break;
					}
				}
				// If the name ran to the end of the text, i equals length here; stepping back
				// keeps the outer ++i from skipping past the end.
				if (i == length) {
					--i;
				}
				if (varName.length() > 1) {
					// For example, "${SEVERITY}" or "$1" becomes a variable whose content is the
					// whole token, which is the key Expression looks up in the vars map.
					if (Character.isDigit(varName.charAt(1)) || varName.charAt(1) == '{') {
						// Variable node.
						TreeNode varNode = create(2, varName, parent);
						parent.setRight(varNode);
						parent = varNode;
					} else {
						// 美金符后的字母、数字且后紧跟括号，并且后面存在")"，则认为这部分是函数名
						if (i < text.length() - 2 && text.charAt(i + 1) == '(' && text.indexOf(')', i + 1) > -1) {
							// A function needs at least two more characters, the next one being
							// "(", and a ")" somewhere later; "$ADD(x)" qualifies but "$ADD" or
							// "$ADD x" does not.
							TreeNode funcNode = create(3, varName, parent);
							parent.setRight(funcNode);
							parent = funcNode;
						} else {
							// The rewind puts i back on the "$": for "$ABC x", i is 3 and the name
							// length is 4, so i becomes 0 and the outer ++i rescans "ABC" as plain
							// text after the "$".
							i -= varName.length();
							++i;
							plainText.append("$");
						}
					}
				} else {
					// A "$" that starts no name stays text.
					plainText.append("$");
				}
			} else if (ch == '(' && parent.getType() == 3) {
				// The "(" is added only directly after a function name and becomes that function's
				// left child; any other "(" stays plain text.
				TreeNode textNode = create(1, "(", parent);
				parent.setLeft(textNode);
				parent = textNode;
			} else if (ch == ')') {
				if (plainText.length() > 0) {
					TreeNode plainNode = create(1, plainText, parent);
					parent.setRight(plainNode);
					parent = plainNode;
					plainText = new StringBuffer();
				}
				// The ")" node hangs off the current node, but parent is not moved onto it;
				// instead the walk climbs to the nearest "(" whose parent is a function. New
				// content then continues on that function's right link. If no such "(" exists, it
				// continues from the ")" node.
				TreeNode textNode = create(1, ")", parent);
				parent.setRight(textNode);
				TreeNode p = parent;
				while (p != null) {
					TreeNode pp = p.getParent();
					String content = p.getContent();
					if ((pp != null) && (pp.getType() == 3) && (content.equals("("))) {
						p = pp;
						break;
					}
					p = pp;
				}
				if (p != null) {
					parent = p;
				} else {
					parent = textNode;
				}
			} else {
				plainText.append(ch);
			}
		}
		// Text after the last "$" or ")" would be lost without this final flush.
		if (plainText.length() > 0) {
			TreeNode plainNode = create(1, plainText, parent);
			parent.setRight(plainNode);
		}
		return retVal;
	}

	/**
	 * Content is stored as a String copy, so the StringBuffer passed in does not tie the node to
	 * later edits.
	 */
	private static TreeNode create(int type, CharSequence content, TreeNode parent) {
		TreeNode retVal = new TreeNode();
		retVal.setType(type);
		retVal.setContent(content.toString());
		retVal.setParent(parent);
		return retVal;
	}
}
