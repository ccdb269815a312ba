/*
 * Exposes a list's sort order as a string that callers read and set.
 */
package com.dd725.comic.Interface;

/**
 * 可排序的列表：排序方式为 "asc" 或 "desc"。
 */
public interface ISortable {
	String getSortType();

	void setSortType(String sortType);
}
