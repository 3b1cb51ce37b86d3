/*
 * Bundles the memory-store and history-store event lists of one processing run, with its region,
 * for sending as one serializable message.
 */
package com.calranex.product.monitor.ep.common.model.event;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一次事件处理产生的转发事件：需同步到内存库的事件和需写入历史库的事件，以及所属区域（引擎组名）。
 * 作为JMS对象消息在转发队列上传送。
 */
public class TransferEvent implements Serializable {

	private static final long serialVersionUID = 3183297043651528817L;

	private ArrayList<FMEvent> transferMemEvents;

	private ArrayList<FMEvent> transferHisEvents;

	private String region;

	public TransferEvent(ArrayList<FMEvent> transferMemEvents, ArrayList<FMEvent> transferHisEvents, String region) {
		// Keeps the caller's lists themselves, not copies.
		this.transferMemEvents = transferMemEvents;
		this.transferHisEvents = transferHisEvents;
		this.region = region;
	}

	public ArrayList<FMEvent> getTransferHisEvents() {
		return transferHisEvents;
	}
}
