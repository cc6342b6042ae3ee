/*
 * Runs select queries through the Persistence bean, looked up by name on every call, and hands
 * back raw rows of column values. executeAndGetCountFromDB builds on executeAndGetValueFromDB to
 * read one number, and one eagerly made shared instance serves every caller.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

import java.util.List;

public class DButilities {

	private static final DButilities INSTANCE = new DButilities();

	private DButilities() {
	}

	public static DButilities getInstance() {
		return INSTANCE;
	}

	/**
	 * The values of the query's select columns, a row at a time, in select order. Every caller
	 * passes false for the flag, which asks for no special handling.
	 */
	public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean isSpecialQuery) throws Exception {
		return ((Persistence) BeanUtil.lookup("Persistence")).getValues(query);
	}

	/** The number in the given 1-based column of the query's first row, e.g. a COUNT; 0 for none. */
	public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
		List<Object[]> values = executeAndGetValueFromDB(query, false);
		// columnIndex counts from 1, so 1 reads element 0; no rows, or a NULL cell such as SUM
		// gives over no rows, yields 0.
		if (values.isEmpty() || values.get(0)[columnIndex - 1] == null) {
			return 0L;
		}
		return ((Number) values.get(0)[columnIndex - 1]).longValue();
	}
}
