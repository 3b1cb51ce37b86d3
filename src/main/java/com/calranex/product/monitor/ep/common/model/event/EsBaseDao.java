/*
 * Turns records and JSON documents into index, bulk, update-by-query, delete-by-query and delete
 * calls on the index a subclass names, and turns search hits back into pages of JSONObject. Every
 * call gets its client from a static map keyed by the es.hosts text, so DAOs with one setting
 * share a client until the first destroy removes and closes it. Document writes all pass through
 * indexRequest, alone or in a bulk. Failures of the Elasticsearch calls are logged and come back
 * as false, or as null from searches, instead of being thrown.
 */
package com.calranex.product.monitor.ep.common.model.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.binary.framework.util.PrimaryKey;
import com.uino.tarsier.elasticsearch.Page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.HttpHost;
import org.apache.log4j.Logger;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest.RefreshPolicy;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;

/**
 * Elasticsearch store of one index, on the high-level REST client. All DAOs share one client per
 * node address (setting es.hosts: host:port or http://host:port, comma separated); it is closed
 * when the DAOs are destroyed.
 * Documents are written as JSON under their "id" (dates as epoch milliseconds); the index is made
 * by the first write with dynamic mapping (strings get a .keyword field). Reads, updates and
 * deletes by query see a missing index as an empty one. getType() is not sent: Elasticsearch 7
 * keeps one type per index.
 */
public abstract class EsBaseDao<T> implements ISimpleBaseDao<T>, DisposableBean {
	private static final Logger logger = Logger.getLogger(EsBaseDao.class);

	/**
	 * Keyed by the es.hosts text as written, so two settings naming the same nodes with other
	 * spacing or order get separate clients.
	 */
	private static final ConcurrentMap<String, RestHighLevelClient> CLIENTS = new ConcurrentHashMap<String, RestHighLevelClient>();

	@Value("${es.hosts}")
	private String esHosts;

	@Override
	public abstract String getIndex();

	@Override
	public abstract String getType();

	@Override
	public abstract String getTableName();

	/**
	 * computeIfAbsent on the concurrent map builds at most one client per hosts text even when
	 * DAOs call at once; each later call reuses it until destroy removes it.
	 */
	protected RestHighLevelClient getClient() {
		return CLIENTS.computeIfAbsent(esHosts, EsBaseDao::createClient);
	}

	private static RestHighLevelClient createClient(String hosts) {
		String[] addresses = hosts.split(",");
		HttpHost[] httpHosts = new HttpHost[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			httpHosts[i] = HttpHost.create(addresses[i].trim());
		}
		logger.info("Connect to Elasticsearch: " + hosts);
		return new RestHighLevelClient(RestClient.builder(httpHosts));
	}

	@Override
	public void destroy() throws Exception {
		// A DAO whose property was never injected has no client to close.
		if (esHosts == null) {
			return;
		}
		// Removing before closing means the next getClient from any DAO builds a fresh client
		// rather than getting this closed one.
		RestHighLevelClient client = CLIENTS.remove(esHosts);
		if (client != null) {
			client.close();
		}
	}

	@Override
	public boolean saveOrUpdate(JSONObject document) {
		// IMMEDIATE makes the call wait until the index is refreshed, so a search right after
		// finds the document.
		return index(document, RefreshPolicy.IMMEDIATE);
	}

	@Override
	public boolean saveOrUpdateNoRefresh(JSONObject document) {
		return index(document, RefreshPolicy.NONE);
	}

	@Override
	public boolean saveOrUpdateBatchNoRefresh(JSONArray documents) {
		// Each element is read as a JSONObject and the whole array goes into one bulk call; an
		// empty array makes no request and returns true.
		List<JSONObject> list = new ArrayList<JSONObject>(documents.size());
		for (int i = 0; i < documents.size(); i++) {
			list.add(documents.getJSONObject(i));
		}
		return bulk(list, RefreshPolicy.NONE);
	}

	@Override
	public boolean insertCreatId(T record, boolean refresh) {
		// Fastjson turns the record's bean properties into a JSONObject, so the id is looked up
		// under the property name "id".
		JSONObject document = (JSONObject) JSON.toJSON(record);
		if (document.get("id") == null) {
			long id = PrimaryKey.getInstance(getTableName()).next();
			document.put("id", id);
			try {
				// Writes the new id back so the caller's record matches the stored document;
				// getMethod finds only a public setId taking Long, so a record with setId(long) or
				// with no setter keeps its old state.
				record.getClass().getMethod("setId", Long.class).invoke(record, id);
			} catch (Exception e) {
				logger.debug("No setId(Long) on " + record.getClass().getName() + ", the new id " + id + " stays in the document only.");
			}
		}
		return index(document, refreshPolicy(refresh));
	}

	@Override
	public boolean insertNoCreatId(T record, boolean refresh) {
		return index((JSONObject) JSON.toJSON(record), refreshPolicy(refresh));
	}

	@Override
	public boolean insertBatchNoCreatId(List<T> records, boolean refresh) {
		List<JSONObject> list = new ArrayList<JSONObject>(records.size());
		for (T record : records) {
			list.add((JSONObject) JSON.toJSON(record));
		}
		return bulk(list, refreshPolicy(refresh));
	}

	@Override
	public boolean updateByQuery(QueryBuilder query, String script) {
		UpdateByQueryRequest request = new UpdateByQueryRequest(getIndex());
		request.setQuery(query);
		// Inline script in the default language, painless, with no params, so any values have to
		// be written into the script text itself.
		request.setScript(new Script(ScriptType.INLINE, Script.DEFAULT_SCRIPT_LANG, script, Collections.<String, Object>emptyMap()));
		request.setIndicesOptions(IndicesOptions.lenientExpandOpen());
		// setRefresh(true) refreshes after the updates, so searches right after see the new
		// values.
		request.setRefresh(true);
		try {
			// The update reads the last refreshed view: refresh first, or documents written since then
			// (an event's repeats just before a timer job upgrades it) fail as version conflicts.
			getClient().indices().refresh(new RefreshRequest(getIndex()).indicesOptions(IndicesOptions.lenientExpandOpen()), RequestOptions.DEFAULT);
			BulkByScrollResponse response = getClient().updateByQuery(request, RequestOptions.DEFAULT);
			// Partial failures come back in the response, not as an exception, so a run that
			// updated some documents and failed on others still returns false.
			if (!response.getBulkFailures().isEmpty() || !response.getSearchFailures().isEmpty()) {
				logger.error("Update by query in [" + getIndex() + "] failed: " + response.getBulkFailures() + response.getSearchFailures()
						+ ", script: " + script);
				return false;
			}
			logger.debug("Updated [" + response.getUpdated() + "] documents in [" + getIndex() + "] by script: " + script);
			return true;
		} catch (Exception e) {
			logger.error("Update by query in [" + getIndex() + "] error: " + e.getMessage() + ", script: " + script, e);
			return false;
		}
	}

	@Override
	public Page<JSONObject> getListByQuery(int pageNum, int pageSize, QueryBuilder query) {
		return getSortListByQuery(pageNum, pageSize, query, null);
	}

	@Override
	public Page<JSONObject> getSortListByQuery(int pageNum, int pageSize, QueryBuilder query, List<SortBuilder<?>> sorts) {
		// from is (pageNum - 1) * pageSize: page 3 of size 20 starts at hit 40, page 1 at hit 0;
		// trackTotalHits(true) makes the total exact instead of capped at 10,000.
		SearchSourceBuilder source = new SearchSourceBuilder().query(query).from((pageNum - 1) * pageSize).size(pageSize)
				.trackTotalHits(true);
		// Without sorts the hits come in relevance order.
		if (sorts != null) {
			for (SortBuilder<?> sort : sorts) {
				source.sort(sort);
			}
		}
		SearchRequest request = new SearchRequest(getIndex()).source(source);
		request.indicesOptions(IndicesOptions.lenientExpandOpen());
		try {
			SearchResponse response = getClient().search(request, RequestOptions.DEFAULT);
			SearchHits hits = response.getHits();
			List<JSONObject> results = new ArrayList<JSONObject>(hits.getHits().length);
			for (SearchHit hit : hits.getHits()) {
				results.add(JSON.parseObject(hit.getSourceAsString()));
			}
			Page<JSONObject> page = new Page<JSONObject>();
			page.setResults(results);
			// count is the number of hits on this page; totalCount below is the number matching
			// the query.
			page.setCount((long) results.size());
			// When the response carries no total, the page's own hit count stands in for it.
			page.setTotalCount(hits.getTotalHits() == null ? results.size() : hits.getTotalHits().value);
			page.setPageNum((long) pageNum);
			page.setPageSize((long) pageSize);
			return page;
		} catch (Exception e) {
			logger.error("Search in [" + getIndex() + "] error: " + e.getMessage() + ", query: " + query, e);
			return null;
		}
	}

	@Override
	public boolean deleteByQuery(QueryBuilder query) {
		DeleteByQueryRequest request = new DeleteByQueryRequest(getIndex());
		request.setQuery(query);
		request.setIndicesOptions(IndicesOptions.lenientExpandOpen());
		// Refreshes after deleting, so searches right after no longer find the removed documents.
		request.setRefresh(true);
		try {
			BulkByScrollResponse response = getClient().deleteByQuery(request, RequestOptions.DEFAULT);
			if (!response.getBulkFailures().isEmpty() || !response.getSearchFailures().isEmpty()) {
				logger.error("Delete by query in [" + getIndex() + "] failed: " + response.getBulkFailures() + response.getSearchFailures());
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("Delete by query in [" + getIndex() + "] error: " + e.getMessage() + ", query: " + query, e);
			return false;
		}
	}

	@Override
	public boolean deleteByID(String id) {
		DeleteRequest request = new DeleteRequest(getIndex(), id);
		request.setRefreshPolicy(RefreshPolicy.IMMEDIATE);
		try {
			DeleteResponse response = getClient().delete(request, RequestOptions.DEFAULT);
			// The client reports a missing document as NOT_FOUND rather than as an exception, so
			// that case returns false just as an error does.
			return response.getResult() == DocWriteResponse.Result.DELETED;
		} catch (Exception e) {
			logger.error("Delete [" + id + "] from [" + getIndex() + "] error: " + e.getMessage(), e);
			return false;
		}
	}

	private static RefreshPolicy refreshPolicy(boolean refresh) {
		return refresh ? RefreshPolicy.IMMEDIATE : RefreshPolicy.NONE;
	}

	/**
	 * The document goes under its "id", or under an id Elasticsearch makes when it has none.
	 */
	private IndexRequest indexRequest(JSONObject document) {
		IndexRequest request = new IndexRequest(getIndex());
		Object id = document.get("id");
		if (id != null) {
			// toString makes the id text: a Long 12 goes in as "12".
			request.id(id.toString());
		}
		// DisableCircularReferenceDetect writes an object that appears twice in full each time,
		// instead of fastjson's "$ref" markers, which Elasticsearch would store as ordinary
		// fields.
		return request.source(JSON.toJSONString(document, SerializerFeature.DisableCircularReferenceDetect), XContentType.JSON);
	}

	private boolean index(JSONObject document, RefreshPolicy refresh) {
		try {
			// Returns true once the call completes, whether the document was created or
			// overwritten.
			getClient().index(indexRequest(document).setRefreshPolicy(refresh), RequestOptions.DEFAULT);
			return true;
		} catch (Exception e) {
			logger.error("Save document into [" + getIndex() + "] error: " + e.getMessage(), e);
			return false;
		}
	}

	private boolean bulk(List<JSONObject> documents, RefreshPolicy refresh) {
		// Elasticsearch rejects a bulk request with no actions, so an empty list returns true
		// without calling it.
		if (documents.isEmpty()) {
			return true;
		}
		BulkRequest request = new BulkRequest();
		for (JSONObject document : documents) {
			request.add(indexRequest(document));
		}
		request.setRefreshPolicy(refresh);
		try {
			BulkResponse response = getClient().bulk(request, RequestOptions.DEFAULT);
			// hasFailures is true when any single item failed; the other items may still be
			// stored, so false does not mean nothing was written.
			if (response.hasFailures()) {
				logger.error("Bulk save into [" + getIndex() + "] failed: " + response.buildFailureMessage());
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("Bulk save into [" + getIndex() + "] error: " + e.getMessage(), e);
			return false;
		}
	}
}
