// Stand-in for com.calranex.product.vmdb.provider.ci.bean.CcCiClassInfo, a CI class of the
// maker's CMDB product VMDB (not available): only the members this project calls.
package com.calranex.product.vmdb.provider.ci.bean;

import java.io.Serializable;

public class CcCiClassInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private CiClass ciClass;

	public CcCiClassInfo() {
	}

	public CcCiClassInfo(CiClass ciClass) {
		this.ciClass = ciClass;
	}

	public CiClass getCiClass() {
		return ciClass;
	}

	public void setCiClass(CiClass ciClass) {
		this.ciClass = ciClass;
	}

	/**
	 * CI分类
	 */
	public static class CiClass implements Serializable {

		private static final long serialVersionUID = 1L;

		private Long id;

		private String className;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getClassName() {
			return className;
		}

		public void setClassName(String className) {
			this.className = className;
		}
	}
}
