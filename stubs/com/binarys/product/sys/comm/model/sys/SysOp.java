// Stand-in for com.binarys.product.sys.comm.model.sys.SysOp, the user (operator) bean of the
// maker's system-management product (not available): only the members this project calls, plus
// the modify time the VmdbSide stand-in filters on.
package com.binarys.product.sys.comm.model.sys;

import java.io.Serializable;

public class SysOp implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	/** login code, the user code of the monitor */
	private String opCode;

	private String opName;

	private String mobileNo;

	private String emailAdress;

	/** IM (WeChat) account */
	private String imAccount;

	/** 1 valid, 0 deleted */
	private Integer dataStatus;

	/** yyyyMMddHHmmss */
	private Long modifyTime;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getOpCode() {
		return opCode;
	}

	public void setOpCode(String opCode) {
		this.opCode = opCode;
	}

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getEmailAdress() {
		return emailAdress;
	}

	public void setEmailAdress(String emailAdress) {
		this.emailAdress = emailAdress;
	}

	public String getImAccount() {
		return imAccount;
	}

	public void setImAccount(String imAccount) {
		this.imAccount = imAccount;
	}

	public Integer getDataStatus() {
		return dataStatus;
	}

	public void setDataStatus(Integer dataStatus) {
		this.dataStatus = dataStatus;
	}

	public Long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Long modifyTime) {
		this.modifyTime = modifyTime;
	}
}
