package com.calranex.product.monitor.comm.model.monitor.event.es;

import java.io.Serializable;

/**
 * Event dropped in a maintenance period (ES index mon_eap_event_discard); the documents are written from the event model's fields, keyed by id.
 */
public class MonEapEventDiscard implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
