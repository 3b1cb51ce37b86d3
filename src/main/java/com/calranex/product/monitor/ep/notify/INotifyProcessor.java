/*
 * Contract for handling one batch of notification data, where process returns whether the batch
 * counts as sent.
 */
package com.calranex.product.monitor.ep.notify;

import com.calranex.product.monitor.ep.common.model.notify.INotifyData;

import java.util.List;

public interface INotifyProcessor {
	boolean process(List<INotifyData> ntfDataList);
}
