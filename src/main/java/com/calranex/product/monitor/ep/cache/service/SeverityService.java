package com.calranex.product.monitor.ep.cache.service;

import com.calranex.product.monitor.ep.common.model.cache.SeverityEntity;

import java.util.List;
import java.util.Set;

/**
 * Severity cache; levels run from 0, notice, to 5, disaster, and the max and min give the bounds
 * of that range.
 */
public interface SeverityService extends CacheNativeService{
    /**
     * 服务名称
     */
	public static final String SERVICE_NAME = "severityService";
	
    /**
     * 获取全部
     * @return
     */
	List<SeverityEntity> getList();
	
    /**
     * 返回最高的级别
     * 威胁级别 5：灾难 4：严重 3：重要   2：次要 1：警告 0：提示
     * @return
     */
	public int getMaxSeverity();
	
	 /**
     * 返回最低的级别
     * 威胁级别 5：灾难 4：严重 3：重要   2：次要 1：警告 0：提示
     * @return
     */
    public int getMinSeverity();
    
	/**
	 * 获取全部Key
	 * @Method: getAllKeys
	 * @return Set<Integer>
	 */
	Set<Integer> getAllKeys();
	
	/**
	 * 获取级别名字
	 * @param code
	 * @return
	 */
	String getSeverityName(String code);
}
