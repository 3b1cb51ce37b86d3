/*
 * Remote-built user cache that translates between user identifiers. It maps user names or custom
 * codes to login codes, user codes to full user entities, and numeric user ids to user codes.
 */
package com.calranex.product.monitor.ep.cache.service;

import com.calranex.product.monitor.ep.common.model.cache.UserEntity;

import java.util.Set;

public interface UserService extends CacheRemoteService{
    /**
     * 服务名称
     */
	public static final String SERVICE_NAME = "userService";
	
    /**
     * 根据用户名称(loginName,customUserCode),客户用户号(customUserCode)获取用户号(loginName)
     * @param set
     * @return
     */
    public Set<String> getUserCodesByUserName(Set<String> set) ;
    
    /**
     * 根据用户编码,获取该批用户編碼對應的用户内容(近包括編碼,账户名称,密码,邮件...)
     * @param set
     * @return
     */
    public Set<UserEntity> getUsersByUserCodes(Set<String> set) ;
    
    /**
     * Maps numeric user ids to their user codes.
     */
    public Set<String> getUserCodesByUserIds(Set<Long> userIds);
}
