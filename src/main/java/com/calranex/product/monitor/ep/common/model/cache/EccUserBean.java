package com.calranex.product.monitor.ep.common.model.cache;

import java.io.Serializable;

/**
 * ECC值班表的一条: duty name and the name of the user on duty.
 */
public class EccUserBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String duty;

	private String name;

	public String getDuty() {
		return duty;
	}

	public void setDuty(String duty) {
		this.duty = duty;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
