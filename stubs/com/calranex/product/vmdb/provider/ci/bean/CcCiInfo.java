// Stand-in for com.calranex.product.vmdb.provider.ci.bean.CcCiInfo, a CI with its attributes of
// the maker's CMDB product VMDB (not available): only the members this project calls, plus the
// class id the VmdbSide stand-in selects on.
package com.calranex.product.vmdb.provider.ci.bean;

import java.io.Serializable;
import java.util.Map;

public class CcCiInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Ci ci;

	/** attribute name -> value */
	private Map<String, String> attrs;

	public Ci getCi() {
		return ci;
	}

	public void setCi(Ci ci) {
		this.ci = ci;
	}

	public Map<String, String> getAttrs() {
		return attrs;
	}

	public void setAttrs(Map<String, String> attrs) {
		this.attrs = attrs;
	}

	/**
	 * CI
	 */
	public static class Ci implements Serializable {

		private static final long serialVersionUID = 1L;

		private Long id;

		private Long classId;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Long getClassId() {
			return classId;
		}

		public void setClassId(Long classId) {
			this.classId = classId;
		}
	}
}
