// Stand-in for com.calranex.product.tarsier.base.client.external.vmdb.VmdbSide, the client of the
// maker's CMDB (VMDB) from its Tarsier platform (not available): only the members this project
// calls. It answers from a JSON data file, read again on every call so edits show at the next
// query: {"users":[SysOp...], "ciClasses":[{"id":..,"className":..}...],
// "cis":[{"ci":{"id":..,"classId":..},"attrs":{..}}...]}. The file is the "dataFile" property,
// by default the system property vmdb.data.file or else stubs/vmdb-data.json under the working
// directory.
package com.calranex.product.tarsier.base.client.external.vmdb;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.binarys.product.sys.comm.model.sys.SysOp;
import com.calranex.product.vmdb.provider.ci.bean.CcCiClassInfo;
import com.calranex.product.vmdb.provider.ci.bean.CcCiInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class VmdbSide {

	private static final Logger logger = Logger.getLogger(VmdbSide.class);

	private String dataFile = System.getProperty("vmdb.data.file", "stubs/vmdb-data.json");

	public VmdbSide() {
	}

	public VmdbSide(String dataFile) {
		this.dataFile = dataFile;
	}

	public String getDataFile() {
		return dataFile;
	}

	public void setDataFile(String dataFile) {
		this.dataFile = dataFile;
	}

	/**
	 * Users matching every given condition (null conditions are left out); dataStatus lists the
	 * accepted statuses (1 valid, 0 deleted).
	 */
	public List<SysOp> querySysopListByCondition(Long domainId, Long orgId, String opCode, String opName,
			String mobileNo, String email, Integer[] dataStatus) {
		List<SysOp> result = new ArrayList<SysOp>();
		for (SysOp op : users()) {
			if ((opCode == null || opCode.equals(op.getOpCode())) && (opName == null || opName.equals(op.getOpName()))
					&& (mobileNo == null || mobileNo.equals(op.getMobileNo()))
					&& (email == null || email.equals(op.getEmailAdress()))
					&& (dataStatus == null || Arrays.asList(dataStatus).contains(op.getDataStatus()))) {
				result.add(op);
			}
		}
		return result;
	}

	/**
	 * Users, deleted ones included, whose modify time (yyyyMMddHHmmss) lies in the window.
	 */
	public List<SysOp> querySysopListByTimeHasDeleted(Long domainId, Long orgId, Long startModifyTime,
			Long endModifyTime) {
		List<SysOp> result = new ArrayList<SysOp>();
		for (SysOp op : users()) {
			Long time = op.getModifyTime();
			if (time != null && (startModifyTime == null || time >= startModifyTime)
					&& (endModifyTime == null || time <= endModifyTime)) {
				result.add(op);
			}
		}
		return result;
	}

	/**
	 * CI classes with one of the given ids (when given) and one of the given names (when given).
	 */
	public List<CcCiClassInfo> queryCiClassList(Long domainId, Long[] classIds, String[] classNames) {
		List<CcCiClassInfo> result = new ArrayList<CcCiClassInfo>();
		JSONArray classes = data().getJSONArray("ciClasses");
		if (classes == null) {
			return result;
		}
		for (CcCiClassInfo.CiClass ciClass : classes.toJavaList(CcCiClassInfo.CiClass.class)) {
			if ((classIds == null || Arrays.asList(classIds).contains(ciClass.getId()))
					&& (classNames == null || Arrays.asList(classNames).contains(ciClass.getClassName()))) {
				result.add(new CcCiClassInfo(ciClass));
			}
		}
		return result;
	}

	/**
	 * CIs of the given class.
	 */
	public List<CcCiInfo> queryCiInfoByClassId(Long domainId, Long classId) {
		List<CcCiInfo> result = new ArrayList<CcCiInfo>();
		JSONArray cis = data().getJSONArray("cis");
		if (cis == null) {
			return result;
		}
		for (CcCiInfo ci : cis.toJavaList(CcCiInfo.class)) {
			if (ci.getCi() != null && classId != null && classId.equals(ci.getCi().getClassId())) {
				result.add(ci);
			}
		}
		return result;
	}

	private List<SysOp> users() {
		JSONArray users = data().getJSONArray("users");
		return users == null ? new ArrayList<SysOp>() : users.toJavaList(SysOp.class);
	}

	private JSONObject data() {
		File file = new File(dataFile);
		try {
			return JSONObject.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.warn("CMDB data file " + file.getAbsolutePath() + " can not be read: " + e.getMessage());
			return new JSONObject();
		}
	}
}
