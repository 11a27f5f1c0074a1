/*
 * Serves fetches for a union of data sources by turning each SQL member into a SELECT, joining the
 * SELECTs with UNION and running the combined text through a private SQLDataSource built during
 * init from this data source's own descriptor. That executor is the same descriptor with
 * "_executor" added to its ID, serverType forced to sql and its fields replaced by the union
 * fields. Activation, passivation and resource release are forwarded to the executor. executeFetch
 * and processUnionDataSource collect member SQL, recursing into nested SQL unions with child
 * operation contexts, and pass the strings to processSubQueries. That method adds grouping,
 * ordering, row counting and paging, or, when no executor exists, fetches each SQL member
 * separately and concatenates the records.
 */
package com.belvenix.sql;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.UnionDataSource;
import com.belvenix.io.ISCFile;
import com.belvenix.store.DataStructCache;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SQLUnionDataSource extends UnionDataSource {

    /**
     * Runs the combined UNION text. It stays null when createSQLExecutor returns early or
     * DataSource.fromXML throws, and processSubQueries then takes the per-member fallback path.
     */
    private SQLDataSource sqlExecutor;
    /**
     * Rewritten descriptor XML for the executor, kept after the first successful build so a later
     * init skips reading and rewriting the file.
     */
    private String _sqlExecutorXML;

    @Override
    public void activateOnThread(Thread activator, DSRequest dsRequest) throws Exception {
        // The executor is activated after this data source on the same thread and request, so both
        // take part in the same request lifecycle.
        super.activateOnThread(activator, dsRequest);
        if (sqlExecutor != null){
            sqlExecutor.activateOnThread(activator, dsRequest);
        }
    }

    public void passivate() {
        // The finally block makes super.passivate run even if passivating the executor throws.
        try {
            if (sqlExecutor != null) {
                sqlExecutor.passivate();
            }
        } finally {
            super.passivate();
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig, dsRequest);

        // Only an explicit Boolean.FALSE turns allSql off. A missing key or any other value,
        // including the string "false", leaves it true.
        allSql = !Boolean.FALSE.equals(theConfig.get("_unionDataSourceAllSql"));

        // Runs after super.init, because building the executor's fields block reads unionFields.
        createSQLExecutor(dsRequest);
    }

    /**
     * Builds one SELECT per usable member and hands them all to processSubQueries. A nested
     * SQLUnionDataSource is flattened into a single UNION string under its own child context, and
     * a non-SQL member adds nothing.
     */
    public DSResponse executeFetch(DSRequest req) throws Exception {
        UnionOperationContext context = getOrCreateUnionOperationContext(req);
        // Lets code reached through this request find the union data source that started it.
        req.setAttribute("unionDataSource", this);
        List<String> subQueries = new ArrayList<String>();
        for (int i = 0; i < unionOf.size(); i++) {
            BasicDataSource memberDs = (BasicDataSource) unionOf.get(i);
            String subquery = null;
            if ((Object) memberDs instanceof UnionDataSource) {
                if ((Object) memberDs instanceof SQLUnionDataSource unionDataSource) {
                    subquery = processSQLUnionDataSource(unionDataSource, req, context.createChildContext(unionDataSource));
                } else {
                    log.warn("SQLUnionDataSsource " + getName() + " has a unionOf member dataSource " + memberDs.getName()+ " which is a UnionDataSource but not an SQLUnionDataSource.  This is unexpected and cannot be handled.  Skipping member dataSource " + memberDs.getName());
                    continue;
                }
            } else if (memberDs instanceof SQLDataSource){
                subquery = processSQLDataSource((SQLDataSource) memberDs, req, context);
            } else{ // non-SQL member dataSources are skipped
                continue;
            }
            subQueries.add(subquery);
        }
        DSResponse resp = processSubQueries(subQueries, req, context);
        return resp;
    }

    /**
     * Convenience overload that looks up or creates the request's operation context.
     */
    protected DSResponse processSubQueries(List<String> subQueries, DSRequest req) throws Exception {
        return processSubQueries(subQueries, req, getOrCreateUnionOperationContext(req));
    }

    @SuppressWarnings("unchecked")
    protected DSResponse processSubQueries(List<String> subQueries,
                                           DSRequest req, UnionOperationContext context) throws Exception {

        // In this fallback the subQueries argument is not used; records come from ordinary fetches
        // instead.
        if (sqlExecutor == null) {
            // SQL executor failed to initialize - fall back to executing fetches against each member DS
            // On the union root dsRequest, and then combining the results from each member.
            log.info("sqlExecutor is null for " + getName() + " - falling back to individual member fetches");

            List<Map> allRecords = new ArrayList<Map>();

            for (int i = 0; i < unionOf.size(); i++) {
                BasicDataSource memberDs = (BasicDataSource) unionOf.get(i);

                // Only SQLDataSource members are fetched here; any other member contributes no
                // records.
                if (!(memberDs instanceof SQLDataSource)) {
                    // dataSource is not SQL based - skip.
                    continue;
                }
                requireActiveUnionRequestRCS(req);
                DSRequest workReq = new DSRequest(memberDs, "fetch", req.getRPCManager());
                try {
                    workReq.setCriteria(req.getCriteria());
                    workReq.setTextMatchStyle(req.getTextMatchStyle());
                    // Limiting outputs to the union field names, in enforced order, gives every
                    // member's records the same set of fields.
                    workReq.setOutputs(getUnionFieldNamesForContext(context));
                    workReq.setAttribute("enforceOutputsFieldOrder", true);
                    configureUnionRequestContext(workReq, req, context);
                    DSResponse subResp = workReq.execute();
                    if (subResp.getRecords() != null) {
                        allRecords.addAll(subResp.getRecords());
                    }
                } finally {
                    // Clearing the union context in finally keeps it from staying on the work
                    // request when execute throws.
                    clearUnionRequestContext(workReq);
                }
            }

            // The combined response always starts at row 0 and reports every gathered record,
            // whatever rows the caller asked for. For example, members returning 3 and 5 records
            // give endRow and totalRows of 8.
            DSResponse resp = new DSResponse(this);
            resp.setData(allRecords);
            resp.setStartRow(0);
            resp.setEndRow(allRecords.size());
            resp.setTotalRows(allRecords.size());
            resp.setStatus(0);
            return resp;
        } else {
            // SQL executor is initialized - build SQL
            // Build union SQL and execute it

            StringBuffer sqlText = new StringBuffer();
            for (int i = 0; i < subQueries.size(); i++) {
                if (i > 0) {
                    // Plain UNION, unlike UNION ALL, also makes the database drop rows that repeat
                    // across members.
                    sqlText.append("\nUNION\n");
                }
                sqlText.append(subQueries.get(i));
            }

            // Kept without ORDER BY so it can be wrapped in the COUNT(*) query further down.
            String sqlTextWithoutOrderClause = sqlText.toString();


            requireActiveUnionRequestRCS(req);
            DSRequest unionReq = new DSRequest(sqlExecutor, "fetch", req.getRPCManager());
            SQLDriver driver = sqlExecutor.getDriver();
            configureUnionRequestContext(unionReq, req, context);
            try {
                unionReq.setStartRow(req.getStartRow());
                unionReq.setEndRow(req.getEndRow());
                // Batch size is the requested window. For example, startRow 50 and endRow 75 give
                // 25.
                unionReq._setBatchSize(req.getEndRow() - req.getStartRow());
                boolean freeConnection = false;
                // With a non-transactional connection, this request owns the connection and
                // registers the executor as the handler that frees it. The flag set here makes the
                // release step near the end run.
                if (!sqlExecutor.shouldAutoJoinTransaction(unionReq)) {
                    // *** if we are not doing a transactional operation, this request will
                    // *** execute using a throwaway connection, which must be manually
                    // *** freed by the user code when it is done with the Connection.
                    // ***
                    // *** Set a flag to explicitly release that connection below.
                    freeConnection = true;
                    // *** Also specify that this DSRequest rather than the DSRequest
                    // *** against the real DS (if there is one) should free the
                    // *** Connection
                    unionReq.setFreeOnExecute(true);
                    unionReq.registerFreeResourcesHandler(sqlExecutor);
                } else {
                    // In the transactional case the caller's request, not unionReq, is told not to
                    // free on execute.
                    req.setFreeOnExecute(false);
                }

                if (config.getBoolean("union.dataSource.return.explicit.nulls", false)) {
                    unionReq.setAttribute("retainNullValues", true);
                }

                String groupTextPrelude = "SELECT ";
                String groupTextCoda = "";
                String groupText = "";
                String summaryText = "";
                String groupWhereText = "";
                boolean summary = false;
                // Grouping is applied only when every member is SQL and the caller asked for
                // summary fields.
                if (allSql && req.getSummaryFields() != null && req.getSummaryFields().size() > 0) {
                    //wrap the union query in a grouping SELECT
                    summary = true;
                    groupText = sqlExecutor.getSQLClauseForThisDS(SQLClauseType.Group, req, false);
                    summaryText = sqlExecutor.getSQLClauseForThisDS(SQLClauseType.Select, req, false);
                    groupWhereText = sqlExecutor.getSQLClauseForThisDS(SQLClauseType.GroupWhere, req, false);

                    // The union becomes a derived table: SELECT <summary select> FROM (<union>) AS
                    // <executor ID>, optionally followed by GROUP BY and HAVING.
                    groupTextPrelude += summaryText + " FROM (\n";
                    String firstFieldName = (String) req.getSummaryFields().get(0);
                    String alias = sqlExecutor.getID();

                    groupTextCoda = ") AS " + alias;

                    // A blank clause or the "$defaultGroupClause" placeholder leaves the wrapper
                    // without GROUP BY.
                    if (groupText != null && groupText.trim().length() > 0 && !"$defaultGroupClause".equals(groupText)) {
                        groupTextCoda += "\nGROUP BY " + groupText;
                    }

                    sqlText.insert(0, groupTextPrelude);
                    sqlText.append(groupTextCoda);
                    //the count query needs the same wrapping
                    sqlTextWithoutOrderClause = groupTextPrelude + sqlTextWithoutOrderClause;
                    sqlTextWithoutOrderClause = sqlTextWithoutOrderClause + groupTextCoda;

                    // A blank clause, the "$defaultGroupWhereClause" placeholder or the
                    // always-true ('1'='1') condition adds no HAVING.
                    if (groupWhereText != null && groupWhereText.trim().length() > 0 &&
                            !("$defaultGroupWhereClause".equals(groupWhereText)) &&
                            !("('1'='1')".equals(groupWhereText))) {
                        sqlText.append("\nHAVING " + groupWhereText);
                        //likewise for the count query
                        sqlTextWithoutOrderClause = sqlTextWithoutOrderClause + "\nHAVING " + groupWhereText;
                    }
                }


                // ORDER BY is added after any grouping wrapper, so it sorts the whole union and
                // not a single member.
                String orderClause = "";
                if (req.getSortByFields() != null && req.getSortByFields().size() > 0) {
                    orderClause += "ORDER BY ";
                    requireActiveUnionRequestRCS(req);
                    // A throwaway fetch against the executor is used only to render the ORDER BY
                    // text from the caller's sort fields over the union field names. Its resources
                    // and context are released in nested finally blocks.
                    DSRequest orderReq = new DSRequest(sqlExecutor, "fetch");
                    try {
                        orderReq.setCriteria(req.getCriteria());
                        orderReq.setOutputs(getUnionFieldNamesForContext(context));
                        orderReq.setSortBy(req.getSortByFields());
                        orderReq.setAttribute("enforceOutputsFieldOrder", true);
                        configureUnionRequestContext(orderReq, req, context);
                        orderClause += SQLDataSource.getSQLClause(SQLClauseType.Order, orderReq);
                    } finally {
                        try {
                            orderReq.freeResources();
                        } finally {
                            clearUnionRequestContext(orderReq);
                        }
                    }
                    sqlText.append("\n" + orderClause);
                }

                log.debug("Ready to run UnionDataSource fetch with query: " + sqlText.toString());


                String query = sqlText.toString();
                List dataSources = new ArrayList();
                dataSources.add(sqlExecutor);

                DSResponse result = new DSResponse(sqlExecutor);
                result.setStartRow(req.getStartRow());

                // With progressive loading off, the total comes from an exact COUNT(*) over the
                // unordered union text.
                if (!sqlExecutor.isProgressiveLoading(req)) {
                    // The attribute is set only while the count query runs and is removed straight
                    // after it.
                    unionReq.setAttribute("_runningRowCountQuery", true);
                    Object oCount = driver.executeScalar("SELECT COUNT(*) FROM (" + sqlTextWithoutOrderClause + ") a", unionReq);
                    unionReq.removeAttribute("_runningRowCountQuery");
                    if (oCount != null) {
                        //the count may come back as a decimal value, e.g. "12.0"
                        String sCount = oCount.toString();
                        Integer count = null;
                        try {
                            count = Integer.valueOf(sCount);
                        } catch (NumberFormatException nfe) {
                            // A decimal result such as "12.0" is cut at the dot to "12" and parsed
                            // as 12. A value with no dot leaves count null.
                            int dotIndex = sCount.indexOf(".");
                            if (dotIndex != -1) {
                                sCount = sCount.substring(0, dotIndex);
                                count = Integer.valueOf(sCount);
                            }
                        }
                        result.setTotalRows(count);
                    }
                } else {
                    // Progressive loading fetches lookAhead extra rows past the window. For
                    // example, startRow 0, endRow 75 and lookAhead 1 give a batch of 76 and endRow
                    // 76.
                    unionReq._setBatchSize(unionReq.getBatchSize() + sqlExecutor.getLookAhead());
                    unionReq.setEndRow(unionReq.getStartRow() + unionReq.getBatchSize());
                    result.setRequestEndRow(unionReq.getStartRow() + unionReq.getBatchSize());
                }

                List results;
                // The branch below runs when a positive start or end row asks for a page.
                if (unionReq.getStartRow() > 0 || unionReq.getEndRow() > 0) {
                    long totalRows = unionReq.getEndRow() - unionReq.getStartRow() - 1;
                    Map opBinding = getOperationBinding(req);
                    String paging = SQLDataSource.getPaging(req, opBinding, sqlExecutor);
                    // Without SQL-level LIMIT support the whole union is read and sliced in
                    // memory. For example, startRow 50 and endRow 75 over 200 rows keep rows 50 to
                    // 74, and over 60 rows keep 50 to 59.
                    if (!"sqlLimit".equals(paging) || !driver.supportsSQLLimit()) {
                        List work = driver.executeQuery(query.toString(), dataSources, unionReq);
                        results = new ArrayList();
                        for (int i = (int) req.getStartRow(); i < req.getEndRow() && i < work.size(); i++) {
                            results.add(work.get(i));
                        }

                    } else {
                        Map pagingContext = new HashMap() {
                            {
                                put("isUnionFetch", true);
                            }
                        };

                        // For a grouped union, the paging query needs a sort field. It uses this
                        // data source's defaultSortField, else the first groupBy field, else the
                        // first summary field, and stores the choice in the executor's config.
                        if (summary) {
                            pagingContext.put("isUnionSummary", true);
                            String defaultSortField = getConfig().getString("defaultSortField");
                            if (defaultSortField == null){
                                if (req.getGroupBy() != null && req.getGroupBy().size() > 0){
                                    defaultSortField = (String) req.getGroupBy().get(0);
                                } else {
                                    defaultSortField = (String) req.getSummaryFields().get(0);
                                }
                            }
                            sqlExecutor.getConfig().put("defaultSortField", defaultSortField);
                        }

                        // Builds field data on unionReq before the driver-specific paged query is
                        // generated.
                        unionReq.buildFieldData(false);
                        query = SQLDataSource.getDatabaseSpecificFetchQuery(sqlText.toString(), dataSources, unionReq, driver, orderClause, result, pagingContext);

                        results = driver.executeQuery(query.toString(), dataSources, unionReq);
                    }

                } else {
                    // With startRow 0 and endRow 0 the result is an empty list and no query runs.
                    // A negative endRow runs the whole query unpaged.
                    if (req.getEndRow() <= req.getStartRow() && req.getEndRow() >= 0) {
                        results =  new ArrayList();
                    } else {
                        results = driver.executeQuery(query.toString(), dataSources, unionReq);
                    }
                }

                result.setData(results);
                // endRow counts from the page start. For example, startRow 50 with 25 results
                // gives 75.
                result.setEndRow(unionReq.getStartRow() + results.size());

                if (sqlExecutor.isProgressiveLoading(req)) {
                    long total = result.getEndRow();
                    // A full batch means more rows may follow, so the estimated total is pushed
                    // past endRow by the executor's end gap. A short batch makes endRow the total.
                    if (results.size() >= unionReq.getBatchSize()) {
                        total += sqlExecutor.getEndGap();
                    }
                    result.setTotalRows(total);
                    result.setProgressiveLoading(true);
                }

                if (freeConnection) {
                    //release resources for the union request
                    Connection driverConnection = driver.getConnection();
                    log.debug("In SQLUnionDS.processSubQueries(), releasing unionReq's connection (" +
                            (driverConnection == null ? "NULL" : driverConnection.hashCode()) + ")");
                    unionReq.freeResources();

                } else {
                    log.debug("In SQLUnionDS.processSubQueries(), we used a transactional connection (" +
                            (sqlExecutor.getExistingTransactionalConnection(unionReq) == null ? "NULL" :
                                    sqlExecutor.getExistingTransactionalConnection(unionReq).hashCode()) +
                            ") - not attempting to free it");
                }

                return result;
            } finally {
                // Clears the union context even when building or running the query throws.
                clearUnionRequestContext(unionReq);
            }
        }
    }

    @Override
    protected DSResponse processUnionDataSource(UnionDataSource thisUnionDs, DSRequest parentDsRequest, UnionOperationContext context) throws Exception {
        // A union that is not SQL-backed is handled by the parent class.
        if (!(thisUnionDs instanceof SQLUnionDataSource)) {
            return super.processUnionDataSource(thisUnionDs, parentDsRequest, context);
        }
        SQLUnionDataSource unionDs = (SQLUnionDataSource) thisUnionDs;

        // Build union SQL for this union DS - see processSQLUnionDataSource below.
        String subquery = processSQLUnionDataSource(unionDs, parentDsRequest, context);

        // Run the SQL; a hierarchical union can yield duplicate records
        // at nested levels, so collapse them below.

        DSResponse resp = processSubQueries(new ArrayList<String>() {{
            add(subquery);
        }}, parentDsRequest, context);
        // Collapses rows that are equal as maps, and lowers endRow and totalRows by the number
        // removed; for example 10 rows with 2 duplicates report 8 fewer by 2. The rows pass
        // through a HashSet, so row order is not kept.
        List<Map> all = resp.getDataList();
        Set<Map> collapsed = new HashSet<Map>(all);
        if (all.size() > collapsed.size()) {
            resp.setEndRow(resp.getEndRow() + (collapsed.size() - all.size()));
            resp.setTotalRows(resp.getTotalRows() + (collapsed.size() - all.size()));
        }
        resp.setData(new ArrayList<Map>(collapsed));
        return resp;
    }

    /**
     * Reuses the request's context when it already belongs to thisUnionDs, and otherwise makes a
     * child context for it.
     */
    protected String processSQLUnionDataSource(SQLUnionDataSource thisUnionDs, DSRequest parentDsRequest) throws Exception {
        UnionOperationContext context = getOrCreateUnionOperationContext(parentDsRequest);
        if (context.getDataSource() != thisUnionDs) {
            context = context.createChildContext(thisUnionDs);
        }
        return processSQLUnionDataSource(thisUnionDs, parentDsRequest, context);
    }
    /**
     * Recursively builds one UNION text for thisUnionDs. Each nested SQLUnionDataSource gets its
     * own child context, and every other member is expected to be an SQLDataSource sharing
     * parentContext.
     */
    protected String processSQLUnionDataSource(SQLUnionDataSource thisUnionDs, DSRequest parentDsRequest, UnionOperationContext parentContext) throws Exception {
        StringBuffer result = new StringBuffer();
        for (BasicDataSource subDs : thisUnionDs.getUnionOf()) {
            if (result.length() > 0) {
                result.append("\nUNION\n");
            }
            // A nested union's text is added inline, so the whole hierarchy flattens into a single
            // level of UNION.
            if ((Object) subDs instanceof SQLUnionDataSource subUnionDs) {
                result.append(thisUnionDs.processSQLUnionDataSource(subUnionDs, parentDsRequest, parentContext.createChildContext(subUnionDs)));
            } else {
            result.append(thisUnionDs.processSQLDataSource((SQLDataSource) subDs, parentDsRequest, parentContext));
            }
        }
        return result.toString();
    }
    
    /**
     * Produces the complete SELECT text for one member under the union request context, without
     * running it.
     */
    private String processSQLDataSource(SQLDataSource memberDs, DSRequest parentDsRequest, UnionOperationContext context) throws Exception {
        DSRequest workReq = createMemberDSRequest(memberDs, parentDsRequest, context);
        try {
            // Enforced output order keeps each member's columns in the same positions, which UNION
            // relies on because it matches columns by position and not by name.
            workReq.setAttribute("enforceOutputsFieldOrder", true);

            return SQLDataSource.getSQLClause(SQLClauseType.All, workReq);
        } finally {
            // Nested finally blocks make the union context clear even if freeing the work
            // request's resources throws.
            try {
                workReq.freeResources();
            } finally {
                clearUnionRequestContext(workReq);
            }
        }
    }

    private void createSQLExecutor(DSRequest dsRequest) throws Exception {
        //create sqlExecutor by appending "_executor" to the DS ID, forcing serverType="sql",
        //replacing the fields with the union fields, then re-loading.

        if (_sqlExecutorXML == null) {
            // The executor is built from the same descriptor file this data source was loaded
            // from.
            Map fileConfig = getLoadDSFileConfig(dsName, dsRequest);
            Map instanceFileContext = new HashMap();
            String dsConfigFile = DataStructCache.getInstanceFile(dsName, "datasources", "DS", null, fileConfig, instanceFileContext, dsRequest);
            // Without a descriptor file the executor stays null and fetches use the fallback path.
            if (dsConfigFile == null) {
                return;
            }
            ISCFile iscFileInstance = DataStructCache.newISCFileInstance(dsConfigFile, fileConfig, dsRequest);

            // Throws when the inherited dsConfig is absent, even though the file was found.
            if (dsConfig == null)
                throw new Exception("Can't locate datasource for name: " + dsName);

            StringBuffer basexmlbuf = new StringBuffer();
            InputStream is = iscFileInstance.getInputStream();
            //Assume that the file is UTF-8 encoded
            Reader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            int c = 0;
            try {
                // Reads the descriptor one character at a time as UTF-8 into a single string for
                // the text edits below.
                while ((c = reader.read()) != -1) {
                    basexmlbuf.append((char) c);
                }
            } finally {
                reader.close();
            }
            String basexml = basexmlbuf.toString();

            int index = basexml.indexOf("ID=\"");
            if (index == -1) {
                log.warn("Did not find an 'ID' declaration in DataSOurce '" + getID() + "'");
                return;
            }
            // Appends "_executor" just before the quote that closes the first ID attribute value.
            // For example, ID="orders" becomes ID="orders_executor".
            int index2 = basexml.indexOf("\"", index + "ID=\"".length());
            basexml = basexml.substring(0, index2) + "_executor" + basexml.substring(index2);

            // Any serverType attribute is cut out and the insertion point remembered. For example,
            // '<DataSource ID="orders_executor" serverType="generic">' becomes '<DataSource
            // ID="orders_executor" >', and serverType="sql" is then inserted where the old
            // attribute started.
            index = basexml.indexOf("serverType=\"");
            if (index == -1) {
                log.warn("Did not find an 'serverType' declaration in DataSource '" + getID() + "'. Proceeding anyway");
                // Without a serverType attribute, the insertion point falls just after the first
                // space in the document, with an extra space added to separate the new attribute.
                index = basexml.indexOf(" ") + 1;
                basexml = basexml.substring(0, index) + " " + basexml.substring(index);
            } else {
                index2 = basexml.indexOf("\"", index + "serverType=\"".length());
                basexml = basexml.substring(0, index) + basexml.substring(index2 + 1);
            }

            basexml = basexml.substring(0, index) + "serverType=\"sql\"" + basexml.substring(index);

            // Removes only the first <fields> block, from its opening tag through the next closing
            // tag, so the union fields are the only fields declared.
            index = basexml.indexOf("<fields>");
            String endFieldsTagString = "</fields>";

            if (index != -1) {
                //found fields tag. remove everything from <fields> to the next </fields>, inclusive
                index2 = basexml.indexOf("</fields>", index);
                if (index2 == -1) {
                    log.warn("Did not find closing </fields> tag parsing XML for DataSource '" + getName() + "'.  Is the dataSource descriptor well-formed XML?");
                    return;
                }
                basexml = basexml.substring(0, index) + basexml.substring(index2 + "</fields>".length());
            }

            //build a new <fields>...</fields> block from the union fields
            StringBuffer xml = new StringBuffer();
            xml.append("<fields>");
            // Each union field becomes a self-closing field element with its name and type, plus
            // sqlStorageStrategy when the field has one.
            for (int i = 0; i < unionFields.size(); i++) {
                DSField field = (DSField) unionFields.get(i);
                xml.append("<field name=\"" + field.getName() + "\" type=\"" + field.getType() + "\"");
                if (field.getString("sqlStorageStrategy") != null) {
                    xml.append(" sqlStorageStrategy=\"" + field.getString("sqlStorageStrategy") + "\"");
                }
                xml.append("/>");
            }
            xml.append("</fields>");

            // The new fields block goes just before the first closing DataSource tag.
            index = basexml.indexOf("</DataSource>");
            if (index == -1) {
                log.warn("Did not find a closing '</DataSource>' tag parsing DataSource '" + getID() + "'. Is the descriptor well-formed XML?");
                return;
            }
            basexml = basexml.substring(0, index) + xml.toString() + basexml.substring(index);
            _sqlExecutorXML = basexml;
        }

        log.debug("sqlExecutor XML source",_sqlExecutorXML);

        try {
            // Failure here is logged and not rethrown, so init still completes and sqlExecutor
            // stays null.
            sqlExecutor = (SQLDataSource) DataSource.fromXML(_sqlExecutorXML, dsRequest);
        } catch (Exception e) {
            log.warn("Error when trying to create the executor SQLDataSource", e);
        }

    }


    /**
     * Delegates entirely to the executor, which is the handler registered in processSubQueries for
     * throwaway connections.
     */
    public void freeResources(DSRequest req) {
        if (sqlExecutor == null){
            log.warn("sqlExecutor dataSource was null in freeResources.  This should never happen - it implies " +
                    "that we are trying to free resources before the SQLUnionDS (" + getID() + ") has even been initialized", new Exception());
        } else {
            sqlExecutor.freeResources(req);
        }
    }

    public void freeQueueResources(DSRequest req) {
        if (sqlExecutor == null){
            log.warn("sqlExecutor dataSource was null in freeQueueResources.  This should never happen - it implies " +
                    "that we are trying to free resources before the SQLUnionDS (" + getID() + ") has even been initialized", new Exception());
        } else {
            sqlExecutor.freeQueueResources(req);
        }
    }

    @Override
    public boolean canJoinIncludedFields() {
        return true; // *** SQLUnionDataSources can join included fields
    }

    /**
     * Aggregation can be pushed into SQL only when every member is SQL, which is the condition for
     * grouping in processSubQueries.
     */
    public boolean supportsAggregationInherently() {
        return allSql;
    }
    
    /**
     * Upper-case names of the summary functions accepted by supportsSummaryFunction.
     */
    private static final List supportedSummaryFunctions = new ArrayList() {{
       add("MIN");
       add("MAX");
       add("AVG");
       add("SUM");
       add("COUNT");
       add("COUNT_DISTINCT");
    }};

    /**
     * Matching ignores case. For example, "avg" becomes "AVG" and is accepted, while every name is
     * rejected when allSql is false.
     */
    public boolean supportsSummaryFunction(String functionName) {
        if (!allSql || functionName == null) {
            return false;
        }
        
        return supportedSummaryFunctions.contains(functionName.toUpperCase());
    }

    public boolean isSQLDataSource() {
        return true;
    }
    
    
}
