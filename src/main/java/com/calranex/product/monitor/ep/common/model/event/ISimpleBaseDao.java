package com.calranex.product.monitor.ep.common.model.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.uino.tarsier.elasticsearch.Page;

import java.util.List;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.SortBuilder;

/**
 * Store of one Elasticsearch index. Documents are keyed by their "id"; records of type T are
 * written as their JSON properties, and reads give the documents as JSON.
 */
public interface ISimpleBaseDao<T> {

	/** index name */
	String getIndex();

	String getType();

	/** upper-case table name, also the key of the ids made for the index */
	String getTableName();

	/**
	 * Writes the document under its "id" (a new document when it has none) and refreshes the index.
	 */
	boolean saveOrUpdate(JSONObject document);

	/**
	 * Like saveOrUpdate, without refresh: a search right after may not see the document yet.
	 */
	boolean saveOrUpdateNoRefresh(JSONObject document);

	/**
	 * Writes every document of the array in one bulk request, without refresh.
	 */
	boolean saveOrUpdateBatchNoRefresh(JSONArray documents);

	/**
	 * Runs the painless script on every matching document, then refreshes.
	 */
	boolean updateByQuery(QueryBuilder query, String script);

	/**
	 * One page of the matching documents; pageNum starts at 1. null when the search fails.
	 */
	Page<JSONObject> getListByQuery(int pageNum, int pageSize, QueryBuilder query);

	/**
	 * Like getListByQuery, in the order of the sorts.
	 */
	Page<JSONObject> getSortListByQuery(int pageNum, int pageSize, QueryBuilder query, List<SortBuilder<?>> sorts);

	boolean deleteByQuery(QueryBuilder query);

	boolean deleteByID(String id);

	/**
	 * Writes the record under its id; a record without id gets a new one (keyed by the table name)
	 * first.
	 */
	boolean insertCreatId(T record, boolean refresh);

	/**
	 * Writes the record under its id, or under an id Elasticsearch makes when it has none.
	 */
	boolean insertNoCreatId(T record, boolean refresh);

	boolean insertBatchNoCreatId(List<T> records, boolean refresh);
}
