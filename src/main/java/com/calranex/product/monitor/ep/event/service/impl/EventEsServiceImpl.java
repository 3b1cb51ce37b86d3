/*
 * Writes, updates and queries fault-management events in two document stores: a history store and
 * a discard store, each reached through its own DAO. Every write first passes through
 * getFMEventByEventModel, which keeps only the keys the event model knows, renames them to their
 * stored field names through the model's attribute key map and converts time and integer values.
 * Updates take one of two routes. One runs an update-by-query with a script string built from the
 * event's fields. The other reads the matching documents, overlays new values and saves them again
 * in a batch through batchUpdateEvents. Each method fetches the event model from EventModelService
 * on every call, so model changes apply to the next call.
 */
package com.calranex.product.monitor.ep.event.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.binary.core.util.BinaryUtils;
import com.calranex.product.monitor.ep.common.model.event.FMEvent;
import com.calranex.product.monitor.ep.common.util.DateUtil;
import com.calranex.product.monitor.ep.common.util.EsUtil;
import com.calranex.product.monitor.ep.common.util.TransJsonUtil;
import com.calranex.product.monitor.ep.event.dao.impl.EventDiscardDao;
import com.calranex.product.monitor.ep.event.dao.impl.EventHistoryDao;
import com.calranex.product.monitor.ep.event.service.IEventEsService;
import com.calranex.product.monitor.ep.modeling.EventModel;
import com.calranex.product.monitor.ep.modeling.EventModelAttribute;
import com.calranex.product.monitor.ep.modeling.EventModelService;
import com.uino.tarsier.elasticsearch.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("eventEsService")
public class EventEsServiceImpl implements IEventEsService {

	/**
	 * Target of every history write, update-by-query and history read in this class.
	 */
	@Autowired
	private EventHistoryDao eventHistoryDao;
	/**
	 * Used only by the discard paths: insertDiscardEvent, saveOrUpdateDiscardEventsBatch,
	 * updateDiscardEvents and getDiscardEventsByRuleId.
	 */
	@Autowired
	private EventDiscardDao eventDiscardDao;
	/**
	 * Supplies the event model, whose getAttrKeys map turns upper-case model keys such as
	 * "LASTOCCURRENCE" into the field names used in the stores.
	 */
	@Autowired
	public EventModelService eventModelService;
	private Logger logger = Logger.getLogger(EventEsServiceImpl.class);

	@Override
	public boolean insertHistoryEvent(FMEvent event) {
		// Model keys the attribute map lacks are dropped before saving, and the DAO's result is
		// returned as is.
		return eventHistoryDao.saveOrUpdateNoRefresh(getFMEventByEventModel(event));
	}

	/**
	 * Events are converted in list order and sent in one DAO call, so the single boolean covers
	 * the whole batch; an empty list sends an empty array.
	 */
	@Override
	public boolean saveOrUpdateEventsBatchNoRefresh(List<FMEvent> eventList) {
		JSONArray events = new JSONArray();
		for (FMEvent event : eventList) {
			JSONObject jsonEvent = getFMEventByEventModel(event);
			events.add(jsonEvent);
		}
		return eventHistoryDao.saveOrUpdateBatchNoRefresh(events);
	}

	@Override
	public boolean insertDiscardEvent(FMEvent event) {
		return eventDiscardDao.saveOrUpdateNoRefresh(getFMEventByEventModel(event));
	}

	/**
	 * Discard-store twin of saveOrUpdateEventsBatchNoRefresh; batchUpdateEvents calls it when
	 * isDiscard is true.
	 */
	public boolean saveOrUpdateDiscardEventsBatch(List<FMEvent> eventList) {
		JSONArray events = new JSONArray();
		for (FMEvent event : eventList) {
			JSONObject jsonEvent = getFMEventByEventModel(event);
			events.add(jsonEvent);
		}
		return eventDiscardDao.saveOrUpdateBatchNoRefresh(events);
	}

	/**
	 * condFields become term clauses and updateFields become script statements; fields the model
	 * lacks, or that have no value on the event, are skipped in both. If no condition field has a
	 * value, the bool query has no clauses, and an empty bool query matches every document.
	 */
	@Override
	public boolean updateEventByFields(FMEvent event, String[] updateFields, String[] condFields) {
		QueryBuilder query = getWhereBuilder(event, condFields);
		String updateScript = getUpdateBuilder(event, updateFields);
		return eventHistoryDao.updateByQuery(query, updateScript);
	}

	/**
	 * Returns one page of chain-head events (id equal to duplicateSerial) with status 1 or 3 whose
	 * last occurrence lies in the window, as rows of values in model attribute order. The status
	 * and id fields are named literally here; only the time field goes through the map.
	 */
	@Override
	public Page<Object[]> getRecoverEventsByTime(int pageNum, int pageSize, long startTime, long endTime) {
		BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
		// status in (1,3)
		boolQuery.filter(QueryBuilders.termsQuery("status", Arrays.asList(1,3)));
		// id=duplicateSerial
		String script = "doc['id.keyword'].value == doc['duplicateSerial.keyword'].value";
		boolQuery.filter(QueryBuilders.scriptQuery(new Script(script)));
		// lastOccurrence >= startDate and lastOccurrence <= endDate
		Map<String, String> attrMap = eventModelService.getEventModel().getAttrKeys();
		boolQuery.filter(QueryBuilders.rangeQuery(attrMap.get("LASTOCCURRENCE")).gte(startTime).lte(endTime));
		List<SortBuilder<?>> sortList = new ArrayList<>();
		sortList.add(SortBuilders.fieldSort("id.keyword").order(SortOrder.ASC));
		sortList.add(SortBuilders.fieldSort(attrMap.get("LASTOCCURRENCE")).order(SortOrder.DESC));
		Page<JSONObject> page = eventHistoryDao.getSortListByQuery(pageNum, pageSize, boolQuery, sortList);
		Page<Object[]> eventPage = new Page<Object[]>();
		// A null or empty DAO page yields a new Page with no results and no paging values set.
		if (null == page || page.getCount().intValue() == 0) {
			return eventPage;
		}
		// Attribute order fixes column order: for attributes [id, severity,
		// lastOccurrence(timestamp)], a row is [stored serial, stored severity, Date built from
		// the stored millis].
		EventModelAttribute[] attributes = eventModelService.getEventModel().listAttributes();
		List<Object[]> events = new ArrayList<Object[]>(page.getCount().intValue());
		List<JSONObject> list = page.getResults();
		for (JSONObject event : list) {
			Object[] objects = new Object[attributes.length];
			int index = 0;
			for (EventModelAttribute attr : attributes) {
				// The id column is filled from the stored "serial" field, not from "id".
				if ("id".equalsIgnoreCase(attr.getName())) {
					objects[index++] = event.get("serial");
				} else if (attr.getDataType().equalsIgnoreCase("timestamp")) {
					Long value = event.getLong(attr.getName());
					if (null == value) {
						objects[index++] = null;
					} else {
						objects[index++] = new Date(value);
					}
				} else if (attr.getDataType().equalsIgnoreCase("datetime")) {
					Long value = event.getLong(attr.getName());
					if (null == value) {
						objects[index++] = null;
					} else {
						objects[index++] = new Date(value);
					}
				} else {
					objects[index++] = event.get(attr.getName());
				}
			}
			events.add(objects);
		}
		eventPage.setResults(events);
		// Paging values are copied from the DAO page so callers see the store's total count, not
		// just this page's size.
		eventPage.setCount(page.getCount());
		eventPage.setPageNum(page.getPageNum());
		eventPage.setPageSize(page.getPageSize());
		eventPage.setTotalCount(page.getTotalCount());
		return eventPage;
	}

	/**
	 * Returns only the first page, up to pageSize open (status 1) events of one duplicate chain
	 * inside the window, oldest last occurrence first.
	 */
	@Override
	public List<FMEvent> getSortEventsByDuplicateSerial(String duplicateSerial, long startTime, long endTime,
			int pageSize) {
		Map<String, String> attrMap = eventModelService.getEventModel().getAttrKeys();
		BoolQueryBuilder query = QueryBuilders.boolQuery();
		// The ".keyword" subfield gives an exact match on the whole serial string.
		query.must(QueryBuilders.termQuery(attrMap.get("DUPLICATESERIAL") + ".keyword", duplicateSerial));
		query.must(QueryBuilders.termQuery(attrMap.get("STATUS"), 1));
		// lastOccurrence >= startDate and lastOccurrence <= endDate
		query.must(QueryBuilders.rangeQuery(attrMap.get("LASTOCCURRENCE")).gte(startTime).lte(endTime));
		// Sorted on the mapped LASTOCCURRENCE field. unmappedType lets the search run even when the index
		// has no mapping for it yet.
		Page<JSONObject> page = eventHistoryDao.getSortListByQuery(1, pageSize, query,
				Arrays.asList(new FieldSortBuilder(attrMap.get("LASTOCCURRENCE")).order(SortOrder.ASC).unmappedType("integer")));
		if (null == page || page.getCount().intValue() == 0) {
			return new ArrayList<FMEvent>(0);
		}
		List<FMEvent> events = new ArrayList<FMEvent>(page.getCount().intValue());
		List<JSONObject> list = page.getResults();
		for (JSONObject each : list) {
			// transObject turns the stored JSON back into a model-key map; ID and IDENTIFIER are
			// then copied into FMEvent's own properties, as getEventsByTime and batchUpdateEvents
			// also do.
			FMEvent record = new FMEvent(TransJsonUtil.transObject(each));
			record.setId(record.get("ID"));
			record.setIdentifier(record.get("IDENTIFIER"));
			events.add(record);
		}
		return events;
	}

	@Override
	public void updateEventsByDuplicateSerial(String duplicateSerial, JSONObject updateJSON) {
		Map<String, String> attrMap = eventModelService.getEventModel().getAttrKeys();
		BoolQueryBuilder query = QueryBuilders.boolQuery();
		query.must(QueryBuilders.termQuery(attrMap.get("DUPLICATESERIAL") + ".keyword", duplicateSerial));
		query.must(QueryBuilders.termQuery(attrMap.get("STATUS"), 1));
		int pageSize=1000;
		Page<JSONObject> page = eventHistoryDao.getSortListByQuery(1, pageSize, query, new ArrayList<>());
		if (null == page || page.getCount().intValue() == 0) {
			// An empty result is retried up to five times, 200 ms apart, so the caller waits about
			// one second at most before giving up. An interrupt is logged, kept and ends the retries.
			for(int i=0; i<5; i++) {
				try {
					logger.debug("Dose not find the events, sleep 200ms then retry." + duplicateSerial);
					Thread.sleep(200);
					page = eventHistoryDao.getSortListByQuery(1, pageSize, query, new ArrayList<>());
					if(page!=null && page.getCount().intValue()>0) {
						break;
					}
				} catch (InterruptedException e) {
					logger.error("Thread error", e);
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		if (null == page || page.getCount().intValue() == 0) {
			logger.debug("Failed to find event that needs to be closed by duplicateSerial: " + duplicateSerial);
			return;
		}

		// For example, 2500 hits give 2500/1000+1 = 3 pages; exactly 3000 hits give 4 pages, the
		// last of them empty, which adds nothing to the list.
		long totalPage = page.getTotalCount() / pageSize + 1;
		if (page.getTotalCount() <= pageSize) {
			List<FMEvent> events = new ArrayList<FMEvent>(page.getCount().intValue());
			List<JSONObject> list = page.getResults();
			// batchUpdateEvents fills this empty list in place before saving it.
			batchUpdateEvents(events, list, updateJSON, false);
		} else {
			// Every page is read before any is written: updated records leave the filtered set and
			// would shift the later pages.
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 1; i <= totalPage; i++) {
				// These later reads are unsorted, unlike the first probe.
				Page<JSONObject> eventsPage = eventHistoryDao.getListByQuery(i, pageSize, query);
				list.addAll(eventsPage.getResults());
			}
			batchUpdateEvents(new ArrayList<FMEvent>(list.size()), list, updateJSON, false);
		}

	}

	@Override
	public void updateDiscardEventsBySerials(List<String> serials, JSONObject updateJson) {
		Map<String, String> attrMap = eventModelService.getEventModel().getAttrKeys();
		BoolQueryBuilder query = QueryBuilders.boolQuery();
		query.must(QueryBuilders.termsQuery(attrMap.get("SERIAL") + ".keyword", serials));
		updateDiscardEvents(query, updateJson);
	}

	@Override
	public void updateDiscardEventsBySourceEventId(String sourceEventId, JSONObject updateJson) {
		Map<String, String> attrMap = eventModelService.getEventModel().getAttrKeys();
		BoolQueryBuilder query = QueryBuilders.boolQuery();
		query.must(QueryBuilders.termQuery(attrMap.get("SOURCEEVENTID") + ".keyword", sourceEventId));
		query.must(QueryBuilders.termQuery(attrMap.get("STATUS"), 1));
		updateDiscardEvents(query, updateJson);
	}

	/**
	 * Follows the same paging plan as updateEventsByDuplicateSerial, but against the discard store
	 * and with no retry; the records are saved back into the discard store.
	 */
	private void updateDiscardEvents(BoolQueryBuilder query, JSONObject updateJson) {
		int pageSize=1000;
		Page<JSONObject> page = eventDiscardDao.getSortListByQuery(1, pageSize, query, new ArrayList<>());

		if (null == page || page.getCount().intValue() == 0) {
			logger.debug("No discard events that needs to be update: " + query.toString());
			return;
		}
		long totalPage = page.getTotalCount() / pageSize + 1;

		if (page.getTotalCount() <= pageSize) {
			List<FMEvent> events = new ArrayList<FMEvent>(page.getCount().intValue());
			List<JSONObject> list = page.getResults();
			batchUpdateEvents(events, list, updateJson, true);
		} else {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 1; i <= totalPage; i++) {
				Page<JSONObject> eventsPage = eventDiscardDao.getListByQuery(i, pageSize, query);
				list.addAll(eventsPage.getResults());
			}
			batchUpdateEvents(new ArrayList<FMEvent>(list.size()), list, updateJson, true);
		}
	}

	@Override
	public Page<JSONObject> getDiscardEventsByRuleId(String ruleId, List<Integer> sourceIds,
			List<Integer> severities) {
		Map<String, String> attrMap = eventModelService.getEventModel().getAttrKeys();
		BoolQueryBuilder query = QueryBuilders.boolQuery();
		query.must(QueryBuilders.termQuery(attrMap.get("MAPERIODID") + ".keyword", ruleId));
		query.must(QueryBuilders.termQuery(attrMap.get("STATUS"), 1));
		query.must(QueryBuilders.termQuery(attrMap.get("IFNOTIFY"), 0));
		if (!BinaryUtils.isEmpty(sourceIds)) {
			query.must(QueryBuilders.termsQuery(attrMap.get("SOURCEID"), sourceIds));
		}
		if (!BinaryUtils.isEmpty(severities)) {
			query.must(QueryBuilders.termsQuery(attrMap.get("SEVERITY"), severities));
		}
		int pageSize=10000;
		return eventDiscardDao.getSortListByQuery(1, pageSize, query,
				Arrays.asList(new FieldSortBuilder("lastOccurrence").order(SortOrder.ASC).unmappedType("integer")));
	}

	@Override
	public void updateEventsByDuplicateSerials(FMEvent event, String[] duplicateSerials, String[] updateFields) {
		Map<String, String> attrMap = eventModelService.getEventModel().getAttrKeys();
		String fieldName = attrMap.get("DUPLICATESERIAL") + ".keyword";
		TermsQueryBuilder queryBuilder = QueryBuilders.termsQuery(fieldName, duplicateSerials);
		String updateScript = getUpdateBuilder(event, updateFields);
		eventHistoryDao.updateByQuery(queryBuilder, updateScript);
	}

	/**
	 * Each record keeps its stored values, except that every key in updateJSON is overwritten with
	 * its value's toString(). So the keys must be model keys to survive getFMEventByEventModel,
	 * integers travel as strings until getInteger converts them back, and a null value throws
	 * NullPointerException. The filled list is then saved into the store chosen by isDiscard.
	 */
	private void batchUpdateEvents(List<FMEvent> events, List<JSONObject> list, JSONObject updateJSON, boolean isDiscard) {
		for (JSONObject each : list) {
			FMEvent record = new FMEvent(TransJsonUtil.transObject(each));
			record.setId(record.get("ID"));
			record.setIdentifier(record.get("IDENTIFIER"));
			for (Map.Entry<String, Object> entry : updateJSON.entrySet()) {
				record.put(entry.getKey(), entry.getValue().toString());
			}
			events.add(record);
		}
		if (!isDiscard) {
			this.saveOrUpdateEventsBatchNoRefresh(events);
		} else {
			this.saveOrUpdateDiscardEventsBatch(events);
		}
	}

	/**
	 * Builds the stored form of an event. For example, a model key "SEVERITY" of type integer
	 * mapped to "severity" with value "3" is stored as severity: 3. Time types go through
	 * DateUtil.getZoneDate, and other types are copied unchanged. A key present in the attribute
	 * map is assumed to have an attribute in the model.
	 */
	protected JSONObject getFMEventByEventModel(FMEvent event) {
		EventModel eventModel = eventModelService.getEventModel();
		Map<String, String> attrMap = eventModel.getAttrKeys();
		JSONObject monEapEvent = event.getFieldMap();
		JSONObject jsonEvent = new JSONObject(attrMap.size());
		for (String key : monEapEvent.keySet()) {
			if (!attrMap.containsKey(key)) {
				continue;
			}
			EventModelAttribute attr = eventModel.getAttribute(key);
			if (attr.getDataType().equalsIgnoreCase("timestamp") || attr.getDataType().equalsIgnoreCase("datetime")) {
				Long value = monEapEvent.getLong(key);
				if (null != value) {
					jsonEvent.put(attrMap.get(key), DateUtil.getZoneDate(value));
				} else {
					// no numeric time value: keep the raw value
					jsonEvent.put(attrMap.get(key), monEapEvent.get(key));
				}
			} else if (attr.getDataType().equalsIgnoreCase("integer")) {
				jsonEvent.put(attrMap.get(key), monEapEvent.getInteger(key));
			} else {
				jsonEvent.put(attrMap.get(key), monEapEvent.get(key));
			}
		}
		return jsonEvent;
	}

	/**
	 * Field names are upper-cased before lookup, so callers may pass any case. All clauses are
	 * "must": integers match exactly, time fields match the event's millisecond value from
	 * getLongDate, and other values match on ".keyword", skipping null or blank ones.
	 */
	protected QueryBuilder getWhereBuilder(FMEvent event, String[] fields) {
		EventModel eventModel = eventModelService.getEventModel();
		Map<String, String> attrMap = eventModel.getAttrKeys();
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		for (String field : fields) {
			String fieldUpper = field.toUpperCase();
			EventModelAttribute attr = eventModel.getAttribute(fieldUpper);
			if (null == attr) {
				continue;
			}
			if (attr.getDataType().equalsIgnoreCase("integer")) {
				Integer value = event.getInteger(fieldUpper);
				if (null != value) {
					queryBuilder.must(QueryBuilders.termQuery(attrMap.get(fieldUpper), value));
				}
			} else if (attr.getDataType().equalsIgnoreCase("timestamp") || attr.getDataType().equalsIgnoreCase("datetime")) {
				Long value = event.getLongDate(fieldUpper);
				if (null != value) {
					queryBuilder.must(QueryBuilders.termQuery(attrMap.get(fieldUpper), value));
				}
			} else {
				String value = event.get(fieldUpper);
				if (null != value && !value.trim().isEmpty()) {
					queryBuilder.must(QueryBuilders.termQuery(attrMap.get(fieldUpper) + ".keyword", value));
				}
			}
		}

		return queryBuilder;
	}

	/**
	 * Builds the same duplicate-serial terms query that updateEventsByDuplicateSerials builds
	 * inline.
	 */
	protected QueryBuilder getQueryBuilderBySerials(String[] serials) {
		EventModel eventModel = eventModelService.getEventModel();
		Map<String, String> attrMap = eventModel.getAttrKeys();
		String fieldName = attrMap.get("DUPLICATESERIAL") + ".keyword";
		TermsQueryBuilder queryBuilder = QueryBuilders.termsQuery(fieldName, serials);
		return queryBuilder;
	}

	/**
	 * Concatenates one script statement per field, in the order of the fields array. "TALLY" is
	 * checked before the type checks and always adds 1 to the stored tally, whatever the event
	 * holds. Null or blank values add nothing, so an event with no usable fields yields an empty
	 * script.
	 */
	protected String getUpdateBuilder(FMEvent event, String[] fields) {
		StringBuffer sb = new StringBuffer();
		EventModel eventModel = eventModelService.getEventModel();
		Map<String, String> attrMap = eventModel.getAttrKeys();
		for (String field : fields) {
			String fieldUpper = field.toUpperCase();
			EventModelAttribute attr = eventModel.getAttribute(fieldUpper);
			if (null == attr) {
				continue;
			}
			if ("TALLY".equals(fieldUpper)) {
				sb.append("ctx._source.").append(attrMap.get(fieldUpper)).append("+=").append(1).append(";");
			} else if (attr.getDataType().equalsIgnoreCase("integer")) {
				Integer value = event.getInteger(fieldUpper);
				if (null != value) {
					EsUtil.addScript(sb, attrMap.get(fieldUpper), value);
				}
			} else if (attr.getDataType().equalsIgnoreCase("timestamp") || attr.getDataType().equalsIgnoreCase("datetime")) {
				Long value = event.getLongDate(fieldUpper);
				if (null != value) {
					DateUtil.getZoneScript(sb, attrMap.get(fieldUpper), value);
				}
			} else {
				String value = event.get(fieldUpper);
				if (null != value && !value.trim().isEmpty()) {
					EsUtil.addScript(sb, attrMap.get(fieldUpper), value);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public String[] getUpdateFields(FMEvent event) {
		StringBuffer sb = new StringBuffer();
		EventModelAttribute[] attrs = eventModelService.getEventModel().listAttributes();
		for (EventModelAttribute attr : attrs) {
			String field = attr.getName().toUpperCase();
			String value = event.get(field);
			if (value != null)
				sb.append(field + "|");
		}
		String fields = sb.toString();
		if (fields.length() > 0) {
			fields = fields.substring(0, fields.length() - 1);
		}
		return fields.split("\\|");
	}

	@Override
	public boolean increaseNotifyTimes(Collection<String> fields, int increment, String serial) {
		EventModel eventModel = eventModelService.getEventModel();
		Map<String, String> attrMap = eventModel.getAttrKeys();
		StringBuffer sb = new StringBuffer();
		for (String field : fields) {
			sb.append("ctx._source.").append(attrMap.get(field.toUpperCase())).append("+=").append(increment)
					.append(";");
		}
		sb.append("ctx._source.").append("ifNotify=1").append(";");
		return eventHistoryDao.updateByQuery(QueryBuilders.termsQuery("id.keyword", new String[] { serial }),
				sb.toString());
	}

	@Override
	public List<FMEvent> getEventsByTime(Long startTime, Long endTime) {
		EventModel eventModel = eventModelService.getEventModel();
		Map<String, String> attrMap = eventModel.getAttrKeys();
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		queryBuilder.must(QueryBuilders.rangeQuery(attrMap.get("LASTOCCURRENCE")).gte(startTime).lte(endTime));
		String script = "doc['id.keyword'].value == doc['duplicateSerial.keyword'].value";
		queryBuilder.must(QueryBuilders.scriptQuery(new Script(script)));
		Page<JSONObject> page = eventHistoryDao.getListByQuery(1, 2000, queryBuilder);
		if (null == page || page.getCount().intValue() == 0) {
			return new ArrayList<FMEvent>(0);
		}
		List<FMEvent> events = new ArrayList<FMEvent>(page.getCount().intValue());
		List<JSONObject> list = page.getResults();
		for (JSONObject each : list) {
			FMEvent record = new FMEvent(TransJsonUtil.transObject(each));
			record.setId(record.get("ID"));
			record.setIdentifier(record.get("IDENTIFIER"));
			events.add(record);
		}
		return events;
	}

	@Override
	public boolean updateHisEventBySerial(FMEvent event) {
		return updateEventByFields(event, event.getFieldMap().keySet().toArray(new String[0]), new String[] { "serial" });
	}

	@Override
	public boolean autoCloseHisEvent(Set<String> needClosedKeys) {
		EventModel eventModel = eventModelService.getEventModel();
		Map<String, String> attrMap = eventModel.getAttrKeys();
		BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
		boolQuery.must(QueryBuilders.termsQuery(attrMap.get("DUPLICATESERIAL") + ".keyword", needClosedKeys));
		boolQuery.must(QueryBuilders.termsQuery(attrMap.get("STATUS"),
				Arrays.asList(1, 3)));
		StringBuffer sb = new StringBuffer();
		EsUtil.addScript(sb, attrMap.get("STATUS"), 2);
		EsUtil.addScript(sb, attrMap.get("CLOSEINFO"), "System Closed");
		DateUtil.getZoneScript(sb, attrMap.get("CLOSETIME"), System.currentTimeMillis());
		return eventHistoryDao.updateByQuery(boolQuery, sb.toString());
	}

	@Override
	public void autoUpGradeEvents(List<FMEvent> upDatedEvents, List<String> smsEvents, List<String> emailEvents) {
		EventModel eventModel = eventModelService.getEventModel();
		Map<String, String> attrMap = eventModel.getAttrKeys();
		Map<Integer, List<String>> severityMap = upDatedEvents.stream()
				.collect(Collectors.groupingBy(event -> event.getInteger("SEVERITY"),
						Collectors.mapping(event -> event.get("SERIAL"), Collectors.toList())));
		severityMap.forEach((severity, serials) -> {
			StringBuffer sb = new StringBuffer();
			EsUtil.addScript(sb, attrMap.get("SEVERITY"), severity);
			EsUtil.addScript(sb, attrMap.get("GRADE"), 1);
			eventHistoryDao.updateByQuery(QueryBuilders.termsQuery("id.keyword", serials), sb.toString());
		});

		// The SMS and email counters are raised by separate queries, and only when their serial
		// lists are non-empty; each query also sets modifyTime and ifNotify.
		if (null != smsEvents && !smsEvents.isEmpty()) {
			StringBuffer scripts = new StringBuffer();
			EsUtil.addScript(scripts, "modifyTime", BinaryUtils.getNumberDateTime());
			EsUtil.addScript(scripts, "ifNotify", 1);
			scripts.append("ctx._source.").append("alarmSms+=1").append(";");
			eventHistoryDao.updateByQuery(QueryBuilders.termsQuery("id.keyword", smsEvents), scripts.toString());
		}
		if (null != emailEvents && !emailEvents.isEmpty()) {
			StringBuffer scripts = new StringBuffer();
			EsUtil.addScript(scripts, "modifyTime", BinaryUtils.getNumberDateTime());
			EsUtil.addScript(scripts, "ifNotify", 1);
			scripts.append("ctx._source.").append("alarmEmail+=1").append(";");
			eventHistoryDao.updateByQuery(QueryBuilders.termsQuery("id.keyword", emailEvents), scripts.toString());
		}
	}

}
