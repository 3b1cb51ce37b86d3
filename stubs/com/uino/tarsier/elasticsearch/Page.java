// Stand-in for com.uino.tarsier.elasticsearch.Page of the maker's Tarsier Elasticsearch library (not available):
// one page of search results with its counts, only the members this project calls.
package com.uino.tarsier.elasticsearch;

import java.util.List;

public class Page<T> {

	/** the hits of this page */
	private List<T> results;

	/** number of hits in this page */
	private Long count;

	/** number of hits of the whole query */
	private Long totalCount;

	/** page number, from 1 */
	private Long pageNum;

	private Long pageSize;

	public List<T> getResults() {
		return results;
	}

	public void setResults(List<T> results) {
		this.results = results;
	}

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public Long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Long totalCount) {
		this.totalCount = totalCount;
	}

	public Long getPageNum() {
		return pageNum;
	}

	public void setPageNum(Long pageNum) {
		this.pageNum = pageNum;
	}

	public Long getPageSize() {
		return pageSize;
	}

	public void setPageSize(Long pageSize) {
		this.pageSize = pageSize;
	}
}
