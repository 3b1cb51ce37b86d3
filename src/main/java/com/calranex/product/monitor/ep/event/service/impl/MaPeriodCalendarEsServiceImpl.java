/*
 * Reads MonMaPeriodCalendar records from Elasticsearch through the calendar DAO, either all of
 * them or only those modified after a given time. Both methods read a single page of 500 sorted by
 * createTime ascending and convert each JSON hit with fastjson.
 */
package com.calranex.product.monitor.ep.event.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calranex.product.monitor.comm.model.monitor.event.es.MonMaPeriodCalendar;
import com.calranex.product.monitor.ep.event.dao.IMaPeriodCalendarDao;
import com.calranex.product.monitor.ep.event.service.IMaPeriodCalendarEsService;
import com.uino.tarsier.elasticsearch.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("MaPeriodCalendarEsService")
public class MaPeriodCalendarEsServiceImpl implements IMaPeriodCalendarEsService {

    @Autowired
    private IMaPeriodCalendarDao calendarDao;

    @Override
    public List<MonMaPeriodCalendar> getAllCalendar() {
        // Only the first page of 500 is read, so any records beyond it are not returned.
        int pageSize = 500;
        int pageNum = 1;

        // A bool query with no clauses matches every document.
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        // unmappedType("integer") lets the createTime sort run on an index where that field is not
        // mapped, instead of failing.
        Page<JSONObject> calendarPage = calendarDao.getSortListByQuery(pageNum, pageSize, query,
                Arrays.asList(new SortBuilder[]{SortBuilders.fieldSort("createTime").order(SortOrder.ASC).unmappedType("integer")}));

        List<MonMaPeriodCalendar> calendarList = new ArrayList<>();
        // Null or empty results leave the list empty.
        if (calendarPage.getResults() != null && calendarPage.getResults().size()>0) {
            for (JSONObject j : calendarPage.getResults()) {
                calendarList.add(JSONObject.toJavaObject(j, MonMaPeriodCalendar.class));
            }
        }
        return calendarList;
    }

    @Override
    public List<MonMaPeriodCalendar> getCalendarByTime(Long modifyTime) {
        int pageSize = 500;
        int pageNum = 1;
        // The match is strictly greater than modifyTime. For example, with 1000 a record modified
        // at 1000 is excluded and one at 1001 is included.
        RangeQueryBuilder query =   QueryBuilders.rangeQuery("modifyTime").gt(modifyTime);
        Page<JSONObject> calendarPage = calendarDao.getSortListByQuery(pageNum, pageSize, query,
                Arrays.asList(new SortBuilder[]{SortBuilders.fieldSort("createTime").order(SortOrder.ASC).unmappedType("integer")}));


        // Hits are converted one by one in the DAO's sorted order.
        List<MonMaPeriodCalendar> calendarList = new ArrayList<>();
        if (calendarPage.getResults() != null && calendarPage.getResults().size()>0) {
            for (JSONObject j : calendarPage.getResults()) {
                calendarList.add(JSONObject.toJavaObject(j, MonMaPeriodCalendar.class));
            }
        }
        return calendarList;
    }
}
