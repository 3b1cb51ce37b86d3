/*
 * Mutable node of a binary tree of parsed expression parts, holding a kind code, its text and
 * links to both children and its parent. setLeft and setRight don't touch the child's parent link,
 * so code that builds the tree sets both sides itself.
 */
package com.calranex.product.monitor.ep.express;

/**
 * Expression的树节点.<br>
 * 类型：0 根节点，1 普通文本，2 变量（如"${SUMMARY}"），3 函数（如"$ADD"）。<br>
 * 函数节点的左子节点是参数串的起点"("，右子节点是其后的内容。
 */
public class TreeNode {

	private int type;

	private String content;

	private TreeNode left;

	private TreeNode right;

	private TreeNode parent;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public TreeNode getLeft() {
		return left;
	}

	public void setLeft(TreeNode left) {
		this.left = left;
	}

	public TreeNode getRight() {
		return right;
	}

	public void setRight(TreeNode right) {
		this.right = right;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		// Prints only this node's type and content, never its children or parent.
		return "TreeNode[type=" + type + ", content=" + content + "]";
	}
}
