/*
 * Holds the constants the additional-field code shares, built once when the class loads; the
 * List.of and Map.of collections are immutable. SELECTABLE_FIELD_TYPES is derived from the
 * CustomFieldType enum, keeping the field name of each selectable type. UDFFieldListener hands
 * MAX_COLUMNS_PER_TABLE to AdditionalFieldUtil.getNextUDFTableName when it picks the table for a
 * new column. Map.of gives no fixed iteration order, so callers must look keys up rather than rely
 * on order.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AdditionalFieldConstants {

	private AdditionalFieldConstants() {
	}

	/** The columns of an option row that hold its additional attributes. */
	public static final List<String> ADDITIONAL_ATTRIBUTES_COLUMNS = List.of("ATTRIBUTE_1", "ATTRIBUTE_2", "ATTRIBUTE_3", "ATTRIBUTE_4", "ATTRIBUTE_5");

	/** The types whose value is one of the field's options. */
	public static final List<String> SELECTABLE_FIELD_TYPES = Arrays.stream(CustomFieldType.values()).filter(CustomFieldType::isSelectable)
			.map(CustomFieldType::getFieldName).collect(Collectors.toList());

	/** The key under which type_wise_count gives the number of fields of a type; "Text" and "Numeric" gather several types. */
	public static final Map<String, String> UDF_FIELD_TYPES = Map.of("Text", "text", "Numeric", "numeric", "Date/Time", "date_time", "HTML", "html",
			"Attachment", "attachment", "Pick List", "pick_list", "Radio", "radio", "CheckBox", "checkbox", "MultiSelect", "multi_select");

	/** The field types that a field may be changed to (and back from): their values are held alike. */
	public static final Map<String, String> CHANGEABLE_FIELDS_MAP = Map.of("Pick List", "Radio");

	/** The most columns of additional fields that one UDF table holds. */
	public static final int MAX_COLUMNS_PER_TABLE = 100;
}
