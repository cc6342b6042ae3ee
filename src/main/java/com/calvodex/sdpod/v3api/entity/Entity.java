/*
 * Holds the registry of API entities loaded from a JSON definitions file, and answers every
 * question about one entity from its definition object. loadDefinitions must run first: it builds
 * each Entity or ManyToManyRelationship with its fields and transformer, then registers it by name
 * and plural name. The handler is made lazily on first request and then reused.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.rule.Rule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the V3 API, as server/conf/entities.json defines it: its name and plural name,
 * display name, group, handler and transformer classes, tables (the first holds the identifier), history tables,
 * cache key, personality, roles per operation, write protection and fields.
 */
public class Entity {

	/**
	 * Shared by all threads and keyed by the exact names from the file; only loadDefinitions fills
	 * them.
	 */
	private static final Map<String, Entity> BY_NAME = new ConcurrentHashMap<>();
	private static final Map<String, Entity> BY_PLURAL_NAME = new ConcurrentHashMap<>();
	private static volatile boolean initialized;

	private final String name;
	private final JSONObject definition;
	private final Map<String, Field> fields = new LinkedHashMap<>();
	private final EntityTransformer transformer;
	private APIHandler handler;

	Entity(String name, JSONObject definition) {
		this.name = name;
		this.definition = definition;
		// The definition must have a fields object; getJSONObject throws JSONException when it is
		// missing.
		JSONObject fieldDefinitions = definition.getJSONObject("fields");
		for (String fieldName : fieldDefinitions.keySet()) {
			fields.put(fieldName, new Field(this, fieldName, fieldDefinitions.getJSONObject(fieldName)));
		}
		try {
			// The transformer class needs a public no-argument constructor; any reflective failure
			// aborts loading with IllegalStateException.
			transformer = (EntityTransformer) Class.forName(definition.optString("transformer", EntityTransformer.class.getName())).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to create the transformer of " + name, e);
		}
	}

	/** Loads the entity definitions of the file; the entities are then initialized. */
	public static synchronized void loadDefinitions(File file) throws IOException {
		JSONObject definitions = new JSONObject(Files.readString(file.toPath()));
		for (String entityName : definitions.keySet()) {
			JSONObject definition = definitions.getJSONObject(entityName);
			// A definition with "relationship": true becomes a ManyToManyRelationship.
			Entity entity = definition.optBoolean("relationship") ? new ManyToManyRelationship(entityName, definition) : new Entity(entityName, definition);
			BY_NAME.put(entityName, entity);
			// Reloading overwrites entries of the same name but keeps entities absent from the new
			// file; when two entities share one plural name, only one of them remains in the
			// plural map.
			BY_PLURAL_NAME.put(entity.getPluralName(), entity);
		}
		// Set only after every definition is registered, so a failure partway leaves some entities
		// loaded while the flag keeps its earlier value.
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/** The entity of that name, or null. */
	public static Entity getByName(String name) {
		return name == null ? null : BY_NAME.get(name);
	}

	public static Collection<Entity> getAll() {
		// A live view of the registry, not a copy.
		return BY_NAME.values();
	}

	/** The names of the entities of the group. */
	public static List<String> getNamesInGroup(String group) {
		List<String> names = new ArrayList<>();
		for (Entity entity : BY_NAME.values()) {
			// Entities with no group never match; a null group argument throws
			// NullPointerException.
			if (group.equalsIgnoreCase(entity.getGroup())) {
				names.add(entity.getName());
			}
		}
		return names;
	}

	public static Entity getByPluralName(String pluralName) {
		return BY_PLURAL_NAME.get(pluralName);
	}

	public String getName() {
		return name;
	}

	public String getPluralName() {
		// Without plural_name an "s" is appended, so "change" gives "changes".
		return definition.optString("plural_name", name + "s");
	}

	public String getDisplayValue() {
		return definition.optString("display_name", name);
	}

	public String getGroup() {
		return definition.optString("group", null);
	}

	public List<String> getAllTables() {
		List<String> tables = new ArrayList<>();
		// The definition must have a tables array; the list is built anew on each call.
		definition.getJSONArray("tables").forEach(table -> tables.add(table.toString()));
		return tables;
	}

	public String getHistoryTable() {
		return definition.optString("history_table", null);
	}

	public String getHistoryDiffTable() {
		return definition.optString("history_diff_table", null);
	}

	public String getHistoryFKCol() {
		return definition.optString("history_fk_column", null);
	}

	public String getCacheKey() {
		return definition.optString("cache_key", null);
	}

	/** The licence module the entity belongs to, or null when it is in every edition. */
	public String getLicenseModule() {
		return definition.optString("license_module", null);
	}

	public String getPersonalityName() {
		return definition.optString("personality", null);
	}

	/** The roles that may perform the operation (get, add, update, delete), or null for anyone. */
	public JSONArray getRoles(String operation) {
		JSONObject roles = definition.optJSONObject("roles");
		// Also null when roles exist but hold no list for this operation.
		return roles == null ? null : roles.optJSONArray(operation);
	}

	public Collection<Field> getFields() {
		return fields.values();
	}

	public Field getFieldByName(String fieldName) {
		return fieldName == null ? null : fields.get(fieldName);
	}

	public Field getIdentifierField() {
		// The first field marked as identifier in the field map's order, or null when none is.
		for (Field field : fields.values()) {
			if (field.isIdentifier()) {
				return field;
			}
		}
		return null;
	}

	public Field getDefaultSortField() {
		return getFieldByName(definition.optString("default_sort_field", null));
	}

	/** The write-protect criteria: [{field, operator, value, operation}]. */
	public JSONArray getWriteProtectCriteriaAsJSONArray() {
		return definition.optJSONArray("write_protect_criteria");
	}

	/** The write-protect rules of the operation (put, delete). */
	public List<Rule> getWriteProtectRules(String operation) {
		List<Rule> rules = new ArrayList<>();
		JSONObject all = definition.optJSONObject("write_protect_rules");
		// An operation with no rules gives an empty list, never null.
		if (all != null && all.has(operation)) {
			for (Object rule : all.getJSONArray(operation)) {
				rules.add(Rule.fromJSON(rule));
			}
		}
		return rules;
	}

	/** The path of the entity's records in the API, e.g. "/requests". */
	public String getPath() {
		return "/" + getPluralName();
	}

	/** Whether the entity was made at run time (a custom module) rather than defined in the file. */
	public boolean isDynamicEntity() {
		return definition.optBoolean("dynamic");
	}

	/** The entity it descends from ("parent_entity"), or null. */
	public Entity getParentEntity() {
		return getByName(definition.optString("parent_entity", null));
	}

	/** Whether the entity descends, through the definitions' "parent_entity", from the given one. */
	public boolean isDescendantOf(Entity ancestor) {
		Entity parent = getParentEntity();
		// Walks the parent chain recursively by identity; the chain must not loop back on itself,
		// or the recursion never ends.
		return parent != null && (parent == ancestor || parent.isDescendantOf(ancestor));
	}

	/** The classes of the entity's listeners ("listeners"). */
	public List<String> getListenerClassNames() {
		List<String> names = new ArrayList<>();
		JSONArray listeners = definition.optJSONArray("listeners");
		if (listeners != null) {
			listeners.forEach(name -> names.add(name.toString()));
		}
		return names;
	}

	public EntityTransformer getTransformer() {
		return transformer;
	}

	public EntityBeanObject getNewBeanObject() {
		return EntityBeanObject.getNewBeanObject(this);
	}

	/** The entity's handler, made once from the handler class of the definition. */
	public synchronized APIHandler getHandlerInstance() {
		// Synchronized, so concurrent first calls still leave a single handler stored for the
		// entity.
		if (handler == null) {
			String handlerClass = definition.optString("handler", "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler");
			try {
				// The constructor is looked up by this object's runtime class, so a
				// ManyToManyRelationship needs a handler constructor taking that exact type; a
				// failure is not remembered, and the next call tries again.
				handler = (APIHandler) Class.forName(handlerClass).getConstructor(getClass()).newInstance(this);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Unable to create the handler of " + name, e);
			}
		}
		return handler;
	}

	@Override
	public String toString() {
		return name;
	}
}
