/*
 * Serves an entity's reads from one DataObject holding every scoped row of its tables, kept in a
 * shared cache under the entity's cache key instead of queried per request. getFromCache loads
 * that object through getEntityDO() on a miss, and the other methods filter it in memory with
 * Criteria: single-record lookups, checks that referenced values are allowed, paged and sorted
 * allowed-value lists, existence checks and rule searches. Partial bean objects get a second LRU
 * cache keyed by the cache key plus "_MAP", filled from the same DataObject. getEntityDO(Long)
 * falls back to AdminEntityHandler outside GET and import requests, and searchAndGet does so for
 * rules that touch referencing fields.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every entity served by this handler needs a non-null cache key; getFromCache rejects the call
 * with error 4004 otherwise.
 */
public class CachedEntityHandler extends AdminEntityHandler
{

    /**
     * Null when the entity has no field called "name"; it is then used neither for the load-time
     * sort nor as the fallback list sort.
     */
    private final Field nameField;

    public CachedEntityHandler(Entity entity)
    {
        super(entity);
        this.nameField = EntityFields.getFieldByName(entity, "name");
    }

    /**
     * Builds and runs the query that fills the cache: the personality query when the entity has
     * one, otherwise a join over all its tables. crit stays null, so the only row filter is what
     * applyEntityScope adds, and the result holds every scoped record at once.
     */
    private DataObject getEntityDO() throws Exception
    {
        String personalityName = entity.getPersonalityName();
        Criteria crit = null;
        List<String> allTables = entity.getAllTables();
        List tablesToJoin = new ArrayList();
        SelectQuery sq = null;

        if (personalityName != null)
        {
            sq = QueryConstructor.getForPersonality(personalityName, crit);
        }
        else
        {
            tablesToJoin.addAll(allTables);
            // One flag per table, all set to true, so every join is a left join and a main-table
            // row is kept even when a joined table has no matching row.
            boolean[] isLeftJoins = new boolean[tablesToJoin.size()];
            Arrays.fill(isLeftJoins, true);
            sq = QueryConstructor.get(tablesToJoin, isLeftJoins, crit);
        }

        // Scope is applied before execution, so the cached object holds only rows that pass it.
        applyEntityScope(sq);
        // A dummy column has no real database column to sort on, so the load order is left as the
        // query returns it.
        if (nameField != null && !nameField.isDummyColumn())
        {
            sq.addSortColumn(new SortColumn(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), true));
        }
        return ResourcesUtil.getInstance().get(sq);
    }

    /**
     * On a miss this loads the full DataObject and stores it under the cache key with the entity's
     * table list. Every caller then reads the same cached object, so work done on it in memory,
     * such as sortRows in handleSortField, acts on that shared instance.
     */
    public DataObject getFromCache() throws Exception
    {
        DataObject dobj;
        String cacheKey = entity.getCacheKey();
        if (cacheKey == null)
        {
            LOGGER.severe("Cache key is mandatory for the entities using CachedEntityHandler");
            throw new SDPAPIException(4004);
        }
        dobj = (DataObject) CacheUtil.getFromCache(cacheKey);
        if (dobj == null)
        {
            dobj = getEntityDO();
            CacheUtil.addToCache(cacheKey, dobj, entity.getAllTables());
        }
        return dobj;
    }

    /**
     * Looks up the referred record in the cache with its id and the allowed-values criteria
     * together, then extracts that record with its child-table rows as a separate DataObject. A
     * failing lookup is retried with the id alone so the error code tells an absent record (4007)
     * from one that exists but is not allowed (4002).
     */
    @Override
    public DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValueInDB, APIRequest apiRequest) throws Exception
    {
        DataObject dobj = getFromCache();
        Row row = null;
        Field identifierField = EntityFields.getIdentifierField(entity);
        Criteria idCriteria = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), referredEntityId, QueryConstants.EQUAL);
        Criteria allowedValuesCriteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB, apiRequest, null);
        row = dobj.getRow(identifierField.getTableName(), APIFrameworkUtil.mergeCriteria(idCriteria, allowedValuesCriteria));
        if (row == null)
        {
            // Distinguish a missing record from one excluded by the allowed values criteria
            row = dobj.getRow(identifierField.getTableName(), idCriteria);
            if (row == null)
            {
                throw new SDPAPIException(4007);
            }
            else
            {
                throw new SDPAPIException(4002);
            }
        }

        DataObject entityDO = null;
        try
        {
            List<String> tablesList = new ArrayList<>();
            tablesList.add(identifierField.getTableName());
            // Child tables present in the cached object are added so the extracted DataObject
            // carries the record's related rows, not only its main row.
            tablesList.addAll(SDPMetaDataUtil.getChildTableNamesInDO(dobj, identifierField.getTableName()));
            entityDO = dobj.getDataObject(tablesList, row);
        }
        catch (DataAccessException ex)
        {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4001, identifierField.getName());
        }
        // An empty extract still counts as a failure and reports 4001 against the identifier
        // field.
        if (entityDO == null || entityDO.isEmpty())
        {
            throw new SDPAPIException(4001, identifierField.getName());
        }
        return entityDO;
    }

    /**
     * Reads from the cache when there is no current request, when the request is a GET, or when
     * its convenience operation is "import". Any other operation goes to
     * AdminEntityHandler.getEntityDO, which does not use this cache.
     */
    @Override
    public DataObject getEntityDO(Long id) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest == null || apiRequest.operation.equals(EntityOperation.GET) || "import".equals(apiRequest.convenienceOperationName))
        {
            DataObject dobj = getFromCache();
            Row row = null;
            Field identifierField = EntityFields.getIdentifierField(entity);
            // A key row carrying only the identifier value; getDataObject uses it to select the
            // matching record and its rows in the listed tables.
            row = new Row(identifierField.getTableName());
            row.set(identifierField.getColumnName(), id);
            DataObject entityDO = null;
            try
            {
                List<String> tablesList = new ArrayList<>();
                tablesList.add(identifierField.getTableName());
                tablesList.addAll(SDPMetaDataUtil.getChildTableNamesInDO(dobj, identifierField.getTableName()));
                entityDO = dobj.getDataObject(tablesList, row);
            }
            catch (DataAccessException ex)
            {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                throw new SDPAPIException(4001, identifierField.getName());
            }
            // An id missing from the cache gives an empty extract, reported as 4001.
            if (entityDO == null || entityDO.isEmpty())
            {
                throw new SDPAPIException(4001, identifierField.getName());
            }
            return entityDO;
        }
        else
        {
            return super.getEntityDO(id);
        }
    }

    /**
     * Returns null for a null JSON object and rejects an empty one with 4001. If the id is
     * unchanged it returns the stored value without checking the allowed-values criteria.
     * Otherwise the first cached row matching the criteria built from the JSON supplies the id,
     * and no match raises 4001.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception
    {
        if (thisEntityJSON == null)
        {
            return null;
        }
        if (thisEntityJSON.length() == 0)
        {
            throw new SDPAPIException(4001, referringField.getName());
        }
        Field identifierField = EntityFields.getIdentifierField(entity);
        // optLong yields 0 when the identifier key is absent, so a JSON object without an id goes
        // on to the criteria check with 0.
        Long entityId = thisEntityJSON.optLong(identifierField.getName());

        // Compared as strings so a null currentValueInDB becomes "null" and never equals an id;
        // with id 5 stored and 5 sent, 5 is returned at once.
        if (String.valueOf(entityId).equals(String.valueOf(currentValueInDB)))
        {
            return currentValueInDB;
        }
        Criteria crit = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, APIContext.getAPIRequest(), null);

        LOGGER.log(Level.INFO, "criteria for allowedvalues : {0}", new Object[]
        {
            crit
        });

        DataObject dobj = getFromCache();

        Row row = dobj.getRow(identifierField.getTableName(), crit);

        if (row != null)
        {
            return (Long) row.get(identifierField.getColumnName());
        }
        LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]
        {
            referringEntity, referringField, referringEntityId, currentValueInDB
        });

        throw new SDPAPIException(4001, referringField.getName());
    }

    /**
     * Beans whose ids are already stored are kept without re-checking; the rest are checked with
     * the allowed-values criteria against the cache. The count of kept beans plus matched rows
     * must equal the input length, or 4001 is raised. A null input array returns an empty array.
     */
    @Override
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception
    {
        JSONArray jsonArray = new JSONArray();
        Field identifierField = EntityFields.getIdentifierField(entity);
        JSONArray clonedArray = new JSONArray();
        // When either the input or the stored list is empty, no split is done and the whole input
        // is checked.
        if (thisEntityJSONArray != null && thisEntityJSONArray.length() > 0 && currentValuesInDB != null && !currentValuesInDB.isEmpty())
        {
            int len = thisEntityJSONArray.length();
            for (int i = 0; i < len; i++)
            {
                // Each element must be an EntityBeanObject, since its id is read through getId.
                EntityBeanObject thisBean = (EntityBeanObject) thisEntityJSONArray.getJSONObject(i);
                Long thisId = thisBean.getId();
                if (currentValuesInDB.contains(thisId))
                {
                    // Example: input ids 1, 2 and 7 with 1 and 2 stored puts 1 and 2 here and only
                    // 7 into clonedArray for the criteria check.
                    jsonArray.put(thisBean);
                }
                else
                {
                    clonedArray.put(thisBean);
                }
            }
        }
        else
        {
            clonedArray = thisEntityJSONArray;
        }
        // Skipped when every input bean was already stored, because jsonArray then has the input's
        // full length.
        if (thisEntityJSONArray != null && jsonArray.length() != thisEntityJSONArray.length())
        {
            Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, clonedArray, currentValuesInDB, APIContext.getAPIRequest(), null);
            DataObject dataObject = getFromCache();
            Iterator iterator = dataObject.getRows(identifierField.getTableName(), criteria);
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                // Matched rows come back as temp objects built from the row id, not as the input
                // beans.
                jsonArray.put(EntityBeanUtil.getTempObject(entity, (Long) row.get(identifierField.getColumnName())));
            }
            // In the example, a match for 7 gives length 3 and the array is returned; no match
            // leaves length 2 and raises 4001.
            if (jsonArray.length() != thisEntityJSONArray.length())
            {
                throw new SDPAPIException(4001, referringField.getName());
            }
            else
            {
                return jsonArray;
            }
        }
        return jsonArray;
    }

    /**
     * Orders the given DataObject in place. With no sort field and no sort JSON it uses the
     * entity's default sort field ascending, or else the name field, recording it on the input.
     * With a sort field it sorts by that field in the requested direction. With only sort JSON
     * nothing is sorted here.
     */
    @Override
    protected void handleSortField(ListInfo input, DataObject dobj) throws Exception
    {
        JSONObject sortJSON = input.getSortJSON();
        String sortField = input.getSortField();
        SortColumn sortCol = null;
        boolean isAscending = input.isAscending();
        // When listing allowed values for a dynamic referring field, that field's direction
        // replaces the request's; isAscending is only used in the name-field branch.
        if (input.getAllowedValuesInfo() != null)
        {
            Field refField = input.getAllowedValuesInfo().getReferringField();
            if (refField.isDynamicField())
            {
                isAscending = ((DynamicField) refField).isAscending();
            }
        }
        if (sortField == null && sortJSON == null)
        {
            if (entity.getDefaultSortField() != null)
            {
                Field defaultSortField = entity.getDefaultSortField();
                Column col = getColumn(defaultSortField);
                sortCol = new SortColumn(col, true);
                dobj.sortRows(defaultSortField.getTableName(), new SortColumn[]
                {
                    sortCol
                });
            }
            else if (nameField != null && !nameField.isDummyColumn())
            {
                input.setSortField(nameField.getName());
                input.setAscending(isAscending);
                dobj.sortRows(nameField.getTableName(), new SortColumn[]
                {
                    new SortColumn(new Column(nameField.getTableName(), nameField.getColumnName()), input.isAscending())
                });
            }
        }
        else if (sortField != null)
        {
            // The sort field name must be in the entity's field map, since the looked-up field is
            // used without a null check.
            Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
            Field field = fieldMap.get(input.getSortField());
            Column col = Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
            input.setAscending(input.isAscending());
            sortCol = new SortColumn(col, input.isAscending());
            dobj.sortRows(field.getTableName(), new SortColumn[]
            {
                sortCol
            });
        }

    }

    /**
     * Lists the allowed values of this entity for a referring field: filters the cached rows with
     * the allowed-values criteria and any search criteria, sorts and pages them when a ListInfo is
     * given, and turns each row into a map via the entity transformer. An SDPAPIException passes
     * through unchanged; any other exception is logged and becomes 4004.
     */
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException
    {
        AllowedValues allowedValuesList = null;
        try
        {
            LOGGER.log(Level.INFO, "getAllowedValues called for {0}:{1}", new Object[]
            {
                referringEntity.getName(), referringField.getName()
            });
            allowedValuesList = new AllowedValues(referringField.getName(), listInfo);
            if (listInfo != null)
            {
                // Recording the referring context on listInfo is what lets handleSortField find
                // the referring field and its dynamic sort direction.
                listInfo.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
            }
            DataObject dobj = getFromCache();
            Criteria crit = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB, APIContext.getAPIRequest(), null);
            String[] fieldsForAllowedValues = getFieldsForAllowedValues();
            Field identifierField = EntityFields.getIdentifierField(entity);
            if (listInfo != null)
            {
                // Search criteria are ANDed with the allowed-values criteria; when either is null
                // the other is used alone, and when both are null all rows are listed.
                Criteria searchCriteria = getSearchCriteria(listInfo, null);
                if (crit == null)
                {
                    crit = searchCriteria;
                }
                else if (searchCriteria != null)
                {
                    crit = crit.and(searchCriteria);
                }
            }
            Iterator iter = null;

            if (listInfo != null)
            {
                // Sorting happens before getRows so the iterator, and therefore the paging,
                // follows the sorted order.
                handleSortField(listInfo, dobj);
                iter = dobj.getRows(identifierField.getTableName(), crit);
                // Skip rows before the requested start index
                for (int i = 1; i < listInfo.getStartIndex(); i++)
                {
                    // The start index is 1-based: startIndex 11 runs the loop for i = 1 to 10 and
                    // drops ten rows; the hasNext guard stops early when fewer rows exist.
                    if (iter.hasNext())
                    {
                        iter.next();
                    }
                }
            }
            else
            {
                iter = dobj.getRows(identifierField.getTableName(), crit);
            }
            int rowCount = 0;
            EntityBeanObject tempObject = null;
            EntityTransformer transformer = entity.getTransformer();
            while (iter.hasNext())
            {
                if (listInfo != null)
                {
                    // Caps the page: with a row count of 10 the loop stops after ten rows, leaving
                    // the iterator on the next unread row so hasNext later shows whether more
                    // exist.
                    if (rowCount >= listInfo.getRowCount())
                    {
                        break;
                    }
                    rowCount++;
                }
                Row row = (Row) iter.next();
                HashMap<String, Object> tempMap = new HashMap<>();

                tempObject = EntityBeanObject.getNewBeanObject(entity);

                for (String fieldName : fieldsForAllowedValues)
                {
                    Object value = null;
                    Field field = EntityFields.getFieldByName(entity, fieldName);

                    // Fields on the identifier's table are read from the row itself; fields on
                    // other tables are looked up in the same cached DataObject through a foreign
                    // key between the two tables.
                    if (field.getTableName().equals(identifierField.getTableName()))
                    {
                        value = row.get(field.getColumnName());
                    }
                    else
                    {
                        ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(identifierField.getTableName(), field.getTableName());
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(field.getTableName());
                        String fkColumnName;
                        // Uses the foreign key's referenced column when the field's table has it,
                        // otherwise the foreign key column, so the join column on the field's
                        // table is found whichever way the key is declared.
                        if (tableDefinition.hasColumn((String) foreignKeyDefinition.getFkRefColumns().get(0)))
                        {
                            fkColumnName = (String) foreignKeyDefinition.getFkRefColumns().get(0);
                        }
                        else
                        {
                            fkColumnName = (String) foreignKeyDefinition.getFkColumns().get(0);
                        }
                        // Matches the related table's join column against this row's id to read
                        // the field's value from the related row.
                        Criteria criteria = new Criteria(new Column(field.getTableName(), fkColumnName), row.get(identifierField.getColumnName()), QueryConstants.EQUAL);
                        value = dobj.getValue(field.getTableName(), field.getColumnName(), criteria);
                    }
                    transformer.putInJSONObject(tempObject, field, value, listInfo);
                }
                NavigationInfo navInfo = APIContext.getNavigationInfo();
                // Runs after every field has been put, so the transformer sees the complete bean
                // before its keys are copied into the map.
                entity.getTransformer().transformEntityJSON(tempObject, listInfo, null, navInfo);
                Iterator<String> keyIter = tempObject.keys();
                while (keyIter.hasNext())
                {
                    String key = keyIter.next();
                    tempMap.put(key, tempObject.opt(key));
                }
                allowedValuesList.add(tempMap);
            }

            int len = allowedValuesList.get().size();
            if (listInfo != null)
            {
                // The row count is overwritten with the number of rows actually returned, which is
                // lower than requested on the last page.
                listInfo.setRowCount(len);
                listInfo.setHasMoreRows(iter.hasNext());
                // The total needs a second full pass over all rows matching the criteria, ignoring
                // the start index and row count.
                if (listInfo.getTotalCount())
                {
                    int totalCount = 0;
                    Iterator itr = dobj.getRows(identifierField.getTableName(), crit);
                    while (itr.hasNext())
                    {
                        totalCount++;
                        itr.next();
                    }
                    listInfo.setTotalCount(totalCount);
                }
            }
            appendAllowedValues(referringEntity, referringField, allowedValuesList, listInfo);
        }
        catch (SDPAPIException apiex)
        {
            throw apiex;
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
        return allowedValuesList;
    }

    /**
     * Builds partial bean objects for the rows whose field value is in valArr. For the "id" field
     * each id is first looked up in the LRU cache and only misses go on to the cached DataObject.
     * Every bean built is stored in the LRU cache by id, and the result holds clones, with cache
     * hits ahead of the newly built ones.
     */
    @Override
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception
    {

        // The LRU cache name is the entity cache key with "_MAP" appended, keeping partial objects
        // apart from the full DataObject.
        String LRUCacheKey = entity.getCacheKey() + "_MAP";
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        Field critField = EntityFields.getFieldByName(entity, fieldName);
        JSONArray list = new JSONArray();
        List unCachedIDs = new ArrayList();
        if ("id".equals(fieldName))
        {
            for (int i = 0; i < valArr.length; i++)
            {
                EntityBeanObject beanObj = (EntityBeanObject) CacheUtil.getFromLRUCache(LRUCacheKey, valArr[i]);
                if (beanObj == null)
                {
                    unCachedIDs.add(valArr[i]);
                }
                else
                {
                    list.put(beanObj.clone());
                }
            }
            // When every id hits the LRU cache, the DataObject is not touched.
            if (list.length() == valArr.length)  //cachehit for all
            {
                return list;
            }
            // Only the misses stay in valArr; ids 1, 2 and 3 with 2 cached leave 1 and 3 for the
            // IN criteria.
            valArr = unCachedIDs.toArray();  //only for uncached values, do db fetch
        }
        Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
        Criteria crit = new Criteria(critCol, valArr, QueryConstants.IN);
        DataObject dobj = getFromCache();
        try
        {
            LOGGER.info("criteria to apply:" + crit);

            Field identifierField = EntityFields.getIdentifierField(entity);
            Iterator iter = dobj.getRows(identifierField.getTableName(), crit);
            while (iter.hasNext())
            {
                Row row = (Row) iter.next();
                EntityBeanObject beanObj = entity.getNewBeanObject();
                beanObj.setPartialObject(true);
                for (Field field : partialFields)
                {
                    // Dummy columns have no stored value to read, so they are left out of the
                    // partial object.
                    if (field.isDummyColumn())
                    {
                        continue;
                    }
                    Object value = null;
                    if (field.getTableName().equals(identifierField.getTableName()))
                    {
                        value = row.get(field.getColumnName());
                    }
                    else
                    {
                        ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(identifierField.getTableName(), field.getTableName());
                        // The related row is found through the foreign key's first referenced
                        // column, matched against this row's id.
                        Criteria criteria = new Criteria(new Column(field.getTableName(), (String) foreignKeyDefinition.getFkRefColumns().get(0)), row.get(identifierField.getColumnName()), QueryConstants.EQUAL);
                        value = dobj.getValue(field.getTableName(), field.getColumnName(), criteria);
                    }
                    putInPartialObject(beanObj, field.getName(), value);
                }
                CacheUtil.addToLRUCache(LRUCacheKey, beanObj.getId(), beanObj, entity.getAllTables());
                list.put(beanObj.clone());
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
        return list;
    }

    /**
     * Returns a clone of the LRU-cached partial object for the id, building and caching it first
     * on a miss. The miss path goes through getEntityDO(id), so it reads the shared DataObject or,
     * outside GET and import requests, the parent handler's DataObject. A null or empty result
     * gives null.
     */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception
    {
        String LRUCacheKey = entity.getCacheKey() + "_MAP";

        EntityBeanObject beanObj = (EntityBeanObject) CacheUtil.getFromLRUCache(LRUCacheKey, id);

        if (beanObj == null)
        {
            DataObject dataObject = getEntityDO(id);

            if (dataObject == null || dataObject.isEmpty())
            {
                return null;
            }

            List<Field> partialFields = EntityFields.getPartialFields(entity);

            beanObj = entity.getNewBeanObject();
            beanObj.setPartialObject(true);

            for (Field field : partialFields)
            {
                if (field.isDummyColumn())
                {
                    continue;
                }
                // Each partial field takes the first value of its column in the record's
                // DataObject, so only one value per field is kept.
                Object value = dataObject.getFirstValue(field.getTableName(), field.getColumnName());
                putInPartialObject(beanObj, field.getName(), value);
            }
            CacheUtil.addToLRUCache(LRUCacheKey, id, beanObj, entity.getAllTables());
        }
        return (EntityBeanObject) beanObj.clone();
    }

    /**
     * Returns true when at least one of the ids is in the cache, not only when all are; ids 1 and
     * 99 with only 1 cached give true.
     */
    public boolean isValidEntity(Long[] ids) throws Exception
    {
        Field idField = EntityFields.getIdentifierField(entity);
        String tableName = idField.getTableName();
        String columnName = idField.getColumnName();
        Column column = Column.getColumn(tableName, columnName);
        Criteria crit = new Criteria(column, ids, QueryConstants.IN);
        DataObject dobj = getFromCache();
        DataObject subDo = dobj.getDataObject(tableName, crit);
        int size = subDo.size(tableName);
        return size > 0;
    }

    /**
     * Finds the first cached record matching the rule and returns it through get. If any field
     * used by the rule has a referenced entity, the search goes to the parent handler instead.
     * Otherwise a select query is built only to assemble scoping, entity scope and rule criteria,
     * and that criteria is applied to the cached DataObject rather than run against the database.
     */
    @Override
    public EntityBeanObject searchAndGet(Rule rule) throws Exception
    {
        List<Field> fields = new ArrayList<>();
        for (Expression expression : rule.getExpressions())
        {
            extractFieldsFromExpression(expression, fields);
        }
        for (Field field : fields)
        {
            if (field.getRefEntity() != null)
            {
                // Rules on fields referring to other entities are handled by the parent handler
                return super.searchAndGet(rule);
            }
        }
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        applyScopingRulesForSelectQuery(query, null);
        Field idField = EntityFields.getIdentifierField(entity);
        query.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName(), idField.getName()));
        applyEntityScope(query);

        // Rule criteria are ANDed onto whatever the scoping steps set; when either side is null
        // the other is used alone.
        Criteria origCriteria = query.getCriteria();
        Criteria searchCriteria = null;
        if (rule != null)
        {
            searchCriteria = getCriteria(rule, query);
        }
        if (origCriteria == null)
        {
            origCriteria = searchCriteria;
        }
        else if (searchCriteria != null)
        {
            origCriteria = origCriteria.and(searchCriteria);
        }
        if (origCriteria != null)
        {
            query.setCriteria(origCriteria);
        }
        DataObject dob = getFromCache().getDataObject(idField.getTableName(), query.getCriteria());
        // The table is absent from the extract when no cached row matched, which leads to the null
        // return.
        if (dob.containsTable(idField.getTableName()))
        {
            Long id = (Long) dob.getFirstValue(idField.getTableName(), idField.getColumnName());
            return get(id);
        }
        return null;
    }
}
