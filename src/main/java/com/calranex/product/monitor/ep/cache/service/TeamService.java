package com.calranex.product.monitor.ep.cache.service;

import java.util.Collection;
import java.util.Set;

/**
 * Team cache that maps team ids to the codes of their members.
 */
public interface TeamService extends CacheNativeService{
	/**
	 * 服务名称
	 */
	public static final String SERVICE_NAME = "teamService";
	
	/**
	 * 获取Team人员Code
	 * @Method: getUsersByTeamIds
	 * @param teamIds
	 * @return Set<String>
	 */
    public Set<String> getUsersByTeamIds(Collection<Long> teamIds);
    
}
