/*
 * Holds one cached user's code, name and contact details (mobile number, email, WeChat number) in
 * plain fields with no checks, each set and read through its own accessor.
 */
package com.calranex.product.monitor.ep.common.model.cache;

/**
 * 用户缓存实体, cached under its user code (the CMDB op code).
 */
public class UserEntity extends CacheEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * The cache key; nothing in this class keeps it non-null or unchanged once set.
	 */
	private String userCode;

	private String userName;

	private String mobileNo;

	private String email;

	private String weChatNo;

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWeChatNo() {
		return weChatNo;
	}

	public void setWeChatNo(String weChatNo) {
		this.weChatNo = weChatNo;
	}
}
