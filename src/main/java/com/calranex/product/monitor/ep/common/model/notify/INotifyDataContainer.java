package com.calranex.product.monitor.ep.common.model.notify;

import java.io.Serializable;
import java.util.List;

/**
 * 通知数据容器：一种通知方式（type）的一批通知数据，由NotifyListener按type交给对应的处理器。<br>
 * type：1 邮件，2 短信，3 工单，4 微信，5 电话，11/12 自定义，1000 自动化工作流。
 */
public interface INotifyDataContainer extends Serializable {

	/**
	 * 通知方式
	 * @return 通知方式
	 */
	int getType();

	/**
	 * 通知数据列表
	 * @return 通知数据列表
	 */
	List<INotifyData> getDataList();

	/**
	 * 添加一条通知数据
	 * @param element 通知数据
	 */
	void addElement(INotifyData element);
}
