/*
 * Passes every read and write straight to the Persistence bean, which is looked up by name on each
 * call rather than held. ResourcesUtil and the other utilities reach persistence through
 * getInstance here. Nothing is cached, so a failed lookup surfaces on the call that needed the
 * bean.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import javax.naming.NamingException;

/** Reads and writes through the program's persistence bean. */
public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	protected DataAccessUtil() {
	}

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Protected so a subclass can supply another Persistence, though getInstance always hands out
	 * this class's own instance. A NamingException becomes a DataAccessException with the original
	 * as its cause, so callers deal with a single checked exception type.
	 */
	protected Persistence getPersistence() throws DataAccessException {
		try {
			return (Persistence) BeanUtil.lookup("Persistence");
		} catch (NamingException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	public DataObject constructDataObject() throws DataAccessException {
		return getPersistence().constructDataObject();
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		return getPersistence().get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return getPersistence().get(tableName, criteria);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return getPersistence().add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException {
		return getPersistence().update(dataObject);
	}

	public int update(UpdateQuery query) throws DataAccessException {
		return getPersistence().update(query);
	}

	public int delete(Criteria criteria) throws DataAccessException {
		return getPersistence().delete(criteria);
	}

	public void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		getPersistence().fillGeneratedValues(dataObject);
	}
}
