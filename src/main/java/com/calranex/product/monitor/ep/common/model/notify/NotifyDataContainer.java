/*
 * Holds one notify type and a list of notify data that grows as elements are added one at a time.
 */
package com.calranex.product.monitor.ep.common.model.notify;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知数据容器的实现。
 */
public class NotifyDataContainer implements INotifyDataContainer {

	private static final long serialVersionUID = 2291430146618917302L;

	private int type;

	private List<INotifyData> dataList;

	/**
	 * @param size 预计的通知数据条数（列表初始容量）
	 * @param type 通知方式
	 */
	public NotifyDataContainer(int size, int type) {
		this.type = type;
		// A size of 0 or less becomes capacity 1, since ArrayList rejects a negative capacity; the
		// list still grows past it.
		this.dataList = new ArrayList<INotifyData>(size > 0 ? size : 1);
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public List<INotifyData> getDataList() {
		return dataList;
	}

	@Override
	public void addElement(INotifyData element) {
		dataList.add(element);
	}

	@Override
	public String toString() {
		return "NotifyDataContainer[type=" + type + ", dataList=" + dataList + "]";
	}
}
