/*
 * Issues, stores and updates technicians' API keys in TechnicianKeyDefinition. A key is generated
 * as a random UUID and hashed with SHA-256 by getEncryptedTechKey. Only that hash is written by
 * addTechnicianKeyInfo, so the plain key exists only in the string the caller got back from
 * generateTechAPIKey. A presented key can be checked by hashing it the same way and comparing the
 * result with TECHNICIANKEY.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The technicians' API keys, one TechnicianKeyDefinition row per login. A key is stored only in
 * its encrypted (one-way) form; VALIDITY is the expiry time in milliseconds, -1 for never.
 */
public class TechnicianKeyUtil {

	private static final TechnicianKeyUtil INSTANCE = new TechnicianKeyUtil();

	private TechnicianKeyUtil() {
	}

	public static TechnicianKeyUtil getInstance() {
		return INSTANCE;
	}

	/** A new random key, in the form of a UUID in upper case. */
	public String generateTechAPIKey(String loginName, String domainName) {
		// UUID.randomUUID gives a type-4 UUID from a cryptographically strong generator, so a key
		// is 36 characters of hex digits and hyphens.
		return UUID.randomUUID().toString().toUpperCase();
	}

	public String getEncryptedTechKey(String techKey) {
		try {
			// The same input always gives the same 64-character lower-case hex string, and a null
			// key throws NullPointerException. Every Java platform must provide SHA-256, so the
			// catch only converts the checked exception.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(techKey.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public DataObject getTechnicianKeyInfo(Long loginId) throws DataAccessException {
		return DataAccessUtil.getInstance().get("TechnicianKeyDefinition",
				new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
	}

	/** Sets the column values on the key rows of the DataObject and stores them. */
	public void updateTechnicianKeyInfo(Hashtable colValues, DataObject techKeyDO) throws DataAccessException {
		// Every TechnicianKeyDefinition row in the DataObject gets every entry, so pass the object
		// from getTechnicianKeyInfo to change only one login's rows. The map's keys must be column
		// names.
		Iterator<Row> rows = techKeyDO.getRows("TechnicianKeyDefinition");
		while (rows.hasNext()) {
			Row row = rows.next();
			for (Object entry : colValues.entrySet()) {
				row.set((String) ((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
			}
			// Each changed row is handed back to the DataObject before the single update call
			// below stores them all.
			techKeyDO.updateRow(row);
		}
		DataAccessUtil.getInstance().update(techKeyDO);
	}

	/** Stores the key (encrypted) for the login; an empty expiry means the key never expires. */
	public void addTechnicianKeyInfo(String techKey, String expiryTime, Long loginId) throws DataAccessException {
		Row row = new Row("TechnicianKeyDefinition");
		row.set("LOGIN_ID", loginId);
		row.set("TECHNICIANKEY", getEncryptedTechKey(techKey));
		// A new key always starts with STATUS active.
		row.set("STATUS", "active");
		// Null or empty means never (-1). Otherwise the text must be a whole number of
		// milliseconds: "5000" becomes 5000, and anything else throws NumberFormatException before
		// anything is stored.
		row.set("VALIDITY", expiryTime == null || expiryTime.isEmpty() ? -1L : Long.parseLong(expiryTime));
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}
}
