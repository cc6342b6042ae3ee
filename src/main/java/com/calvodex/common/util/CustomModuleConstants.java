/*
 * Defines the fixed set of module kinds and additional-field types. Each field type carries its
 * display name, its API name prefix, whether its value is one of the field's options, and its SQL
 * column type. Callers map a stored field-type name back to a constant through getFieldType; a
 * module kind is mapped back through valueOf on the upper-cased name.
 */
package com.calvodex.common.util;

/** The kinds of modules and of additional fields. */
public class CustomModuleConstants {

	private CustomModuleConstants() {
	}

	/** The kind of a custom module, as EntityDefinition.ENTITY_TYPE names it (e.g. "configuration"). */
	public enum CustomEntityType {
		/**
		 * SDModuleDetail upper-cases ENTITY_TYPE and calls valueOf, so any stored kind other than
		 * configuration throws IllegalArgumentException there.
		 */
		CONFIGURATION
	}

	/**
	 * The types of additional fields: the name the API and udf_config.json use, the prefix of the
	 * API name, whether the value is one of the field's options, and the column type that holds it.
	 */
	public enum CustomFieldType {
		SINGLE_LINE("Single Line", "udf_sline", false, "VARCHAR(250)"),
		MULTI_LINE("Multi Line", "udf_mline", false, "VARCHAR(4000)"),
		NUMERIC("Numeric", "udf_long", false, "BIGINT"),
		DECIMAL("Decimal", "udf_double", false, "DOUBLE"),
		DATE_TIME("Date/Time", "udf_date", false, "BIGINT"),
		EMAIL("Email", "udf_email", false, "VARCHAR(100)"),
		PHONE("Phone", "udf_phone", false, "VARCHAR(50)"),
		URL("Url", "udf_url", false, "VARCHAR(250)"),
		HTML("HTML", "udf_html", false, "CLOB"),
		ATTACHMENT("Attachment", "udf_attachment", false, "BIGINT"),
		/**
		 * The four selectable types are the ones whose value is picked from the field's options,
		 * and each is held in a BIGINT column.
		 */
		PICK_LIST("Pick List", "udf_pick", true, "BIGINT"),
		RADIO("Radio", "udf_radio", true, "BIGINT"),
		CHECK_BOX("CheckBox", "udf_checkbox", true, "BIGINT"),
		MULTI_SELECT("MultiSelect", "udf_multiselect", true, "BIGINT");

		private final String fieldName;
		private final String apiName;
		private final boolean selectable;
		private final String dataType;

		CustomFieldType(String fieldName, String apiName, boolean selectable, String dataType) {
			this.fieldName = fieldName;
			this.apiName = apiName;
			this.selectable = selectable;
			this.dataType = dataType;
		}

		/** The type of that name, or null. */
		public static CustomFieldType getFieldType(String fieldName) {
			// This is an exact, case-sensitive match on the display name: "Pick List" gives
			// PICK_LIST, while "pick list" or null gives null.
			for (CustomFieldType type : values()) {
				if (type.fieldName.equals(fieldName)) {
					return type;
				}
			}
			return null;
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getApiName() {
			return apiName;
		}

		public boolean isSelectable() {
			return selectable;
		}

		/** The SQL type of the field's column. */
		public String getDataType() {
			return dataType;
		}
	}
}
