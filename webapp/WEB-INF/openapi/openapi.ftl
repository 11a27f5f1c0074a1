<#setting number_format="computer">
<#function q s><#return "'" + s?string?replace("'", "''") + "'"></#function>
<#macro commonParams>
        - name: ${q(dynamicDataFormatParamName)}
          in: query
          description: Format of the request body and the response
          schema:
            type: string
            enum: [json, xml]
            default: ${defaultDataFormat}
</#macro>
<#macro responses>
      responses:
        '200':
          description: ${q("The operation's response" + (wrapJSONResponses?then(" (JSON between the prefix " + (jsonPrefix!"") + " and the suffix " + (jsonSuffix!"") + ")", "")))}
          content:
            application/json:
              schema:
                $ref: '#/components/schemas/Response'
            text/xml:
              schema:
                type: string
        '400':
          description: The request can't be read as an operation
        '404':
          description: No such DataSource
        '405':
          description: The HTTP method can't perform this operation
        '500':
          description: The operation failed
</#macro>
<#macro body>
      requestBody:
        content:
          application/json:
            schema:
              $ref: '#/components/schemas/Record'
          text/xml:
            schema:
              type: string
</#macro>
<#macro named ds type>
<#if ds.namedOperations??>
<#assign ids = []>
<#list ds.namedOperations as op><#if op.operationType == type><#assign ids = ids + [op.operationId]></#if></#list>
<#if ids?has_content>
        - name: _operationId
          in: query
          schema:
            type: string
            enum: [<#list ids as id>${q(id)}<#sep>, </#list>]
</#if>
</#if>
</#macro>
openapi: ${oasVersion}
${infoFragment}
${serversFragment}
${tagsFragment!}
<#assign anyPath = false>
<#list dataSources![] as ds>
<#if (ds.defaultOperations![])?has_content><#assign anyPath = true></#if>
</#list>
paths:
<#if !anyPath>
  {}
</#if>
<#list dataSources![] as ds>
<#assign ops = ds.defaultOperations![]>
<#assign keyed = (ds.pathSupportsPrimaryKeySegment!false) && ds.primaryKey??>
<#if ops?seq_contains("fetch") || ops?seq_contains("add") || (!keyed && (ops?seq_contains("update") || ops?seq_contains("remove")))>
  /${ds.id}:
</#if>
<#if ops?seq_contains("fetch")>
    get:
      tags: [${q(ds.id)}]
      summary: ${q("Fetch " + ds.id + " records")}
      operationId: ${q(ds.id + "_fetch")}
      parameters:
<@commonParams/>
<@named ds "fetch"/>
<@responses/>
</#if>
<#if ops?seq_contains("add")>
    post:
      tags: [${q(ds.id)}]
      summary: ${q("Add a " + ds.id + " record")}
      operationId: ${q(ds.id + "_add")}
      parameters:
<@commonParams/>
<@named ds "add"/>
<@body/>
<@responses/>
</#if>
<#if !keyed && ops?seq_contains("update")>
    put:
      tags: [${q(ds.id)}]
      summary: ${q("Update the " + ds.id + " records selected by the primary key values given")}
      operationId: ${q(ds.id + "_update")}
      parameters:
<@commonParams/>
<@named ds "update"/>
<@body/>
<@responses/>
</#if>
<#if !keyed && ops?seq_contains("remove")>
    delete:
      tags: [${q(ds.id)}]
      summary: ${q("Remove the " + ds.id + " records selected by the primary key values given as parameters")}
      operationId: ${q(ds.id + "_remove")}
      parameters:
<@commonParams/>
<@named ds "remove"/>
<@responses/>
</#if>
<#if keyed && (ops?seq_contains("fetch") || ops?seq_contains("update") || ops?seq_contains("remove"))>
  /${ds.id}/{${ds.primaryKey}}:
    parameters:
      - name: ${q(ds.primaryKey)}
        in: path
        required: true
        schema:
          type: string
<#if ops?seq_contains("fetch")>
    get:
      tags: [${q(ds.id)}]
      summary: ${q("Fetch the " + ds.id + " record with this key")}
      operationId: ${q(ds.id + "_fetchByKey")}
      parameters:
<@commonParams/>
<@responses/>
</#if>
<#if ops?seq_contains("update")>
    put:
      tags: [${q(ds.id)}]
      summary: ${q("Update the " + ds.id + " record with this key")}
      operationId: ${q(ds.id + "_updateByKey")}
      parameters:
<@commonParams/>
<@named ds "update"/>
<@body/>
<@responses/>
    patch:
      tags: [${q(ds.id)}]
      summary: ${q("Update fields of the " + ds.id + " record with this key")}
      operationId: ${q(ds.id + "_patchByKey")}
      parameters:
<@commonParams/>
<@body/>
<@responses/>
</#if>
<#if ops?seq_contains("remove")>
    delete:
      tags: [${q(ds.id)}]
      summary: ${q("Remove the " + ds.id + " record with this key")}
      operationId: ${q(ds.id + "_removeByKey")}
      parameters:
<@commonParams/>
<@named ds "remove"/>
<@responses/>
</#if>
</#if>
</#list>
components:
  schemas:
    Record:
      type: object
      additionalProperties: true
    Response:
      type: object
      properties:
        response:
          type: object
          properties:
            status:
              type: integer
              description: 0 for success, negative for failure
            startRow:
              type: integer
            endRow:
              type: integer
            totalRows:
              type: integer
            data:
              description: The records, or an error message
              oneOf:
                - type: array
                  items:
                    $ref: '#/components/schemas/Record'
                - $ref: '#/components/schemas/Record'
                - type: string
