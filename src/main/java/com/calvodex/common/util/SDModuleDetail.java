/*
 * Wraps one EntityDefinition row that is read elsewhere and exposes its columns as typed values.
 * It holds the row itself rather than copied values, so each getter reads the row's current value.
 */
package com.calvodex.common.util;

import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;

/** A module of the program: its EntityDefinition row and the name of its category of additional fields. */
public class SDModuleDetail {

	private final Row row;
	private final String categoryName;

	public SDModuleDetail(Row row, String categoryName) {
		this.row = row;
		this.categoryName = categoryName;
	}

	public long getId() {
		return row.getLong("ENTITY_ID");
	}

	/** The entity's name, e.g. "request". */
	public String getName() {
		return row.getString("API_NAME");
	}

	public Long getCategoryId() {
		return row.getLong("CATEGORY_ID");
	}

	/** The module this one descends from, or null. */
	public Long getParentId() {
		return row.getLong("PARENT_ENTITY_ID");
	}

	public String getCategoryName() {
		return categoryName;
	}

	/** The kind of module, e.g. "configuration", or null. */
	public String getEntityType() {
		return row.getString("ENTITY_TYPE");
	}

	public CustomEntityType getCustomEntityType() {
		// Returns null when ENTITY_TYPE is null. Upper-casing maps "configuration" to
		// CONFIGURATION, and any unknown kind throws IllegalArgumentException.
		return getEntityType() == null ? null : CustomEntityType.valueOf(getEntityType().toUpperCase());
	}

	public boolean isCustomModule() {
		// The flags use Boolean.TRUE.equals, so a null column counts as false.
		return Boolean.TRUE.equals(row.getBoolean("IS_CUSTOM_MODULE"));
	}

	public boolean isActive() {
		// INACTIVE is inverted, so a null there means the module is active.
		return !Boolean.TRUE.equals(row.getBoolean("INACTIVE"));
	}

	public boolean isDraft() {
		return Boolean.TRUE.equals(row.getBoolean("IS_DRAFT"));
	}
}
