/*
 * Writes one stored value of a field into a record's JSON. A reference becomes the referred
 * record's partial data, and a json column's text becomes JSON again. DefaultEntityHandler calls
 * putInJSONObject for each field it reads, and calls transformEntityJSON once for each listed
 * record.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Turns stored values into the JSON of a record. */
public class EntityTransformer {

	/** A reference holds the referred record's partial data, a json field its object or array; null becomes JSON null. */
	public void putInJSONObject(EntityBeanObject bean, Field field, Object value, ListInfo listInfo) throws Exception {
		// JSON null keeps the key in the record, so a client sees the field even when it holds
		// nothing.
		if (value == null) {
			bean.put(field.getName(), JSONObject.NULL);
			return;
		}
		Entity refEntity = field.getRefEntity();
		if (refEntity != null) {
			try {
				bean.put(field.getName(), APIFrameworkUtil.getRefEntityPartialData(refEntity, ((Number) value).longValue()));
			} catch (SDPAPIException e) {
				// When the referred record cannot be read, the record still shows the stored id.
				bean.put(field.getName(), new JSONObject().put("id", value));
			}
			return;
		}
		bean.put(field.getName(), "json".equals(field.getType()) ? new JSONTokener(value.toString()).nextValue() : value);
	}

	/** Hook to reshape a record's JSON after its fields are in; records are kept as they are. */
	public void transformEntityJSON(EntityBeanObject bean, ListInfo listInfo, Object context, NavigationInfo navigationInfo) throws Exception {
	}
}
