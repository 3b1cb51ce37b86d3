/*
 * Base class for the cached entities: a Long id and a name. Some subclasses keep name in step with
 * their own name field through their setters.
 */
package com.calranex.product.monitor.ep.common.model.cache;

import java.io.Serializable;

/**
 * 缓存实体基类: 每个缓存对象都有id和名称.
 */
public class CacheEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; the cache key is built by the code that stores the entity.
	 */
	private Long id;

	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
