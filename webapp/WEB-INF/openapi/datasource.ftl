<#setting number_format="computer">
<#function str x><#if x?is_boolean || x?is_number><#return x?c></#if><#return x?string></#function>
<#function q x><#return "'" + str(x)?replace("'", "''") + "'"></#function>
<#function val x><#if x?is_boolean || x?is_number><#return x?c></#if><#return q(x)></#function>
<#-- validator settings arrive wrapped in double quotes; unwrap them -->
<#function unq x>
  <#local t = str(x)>
  <#if t?length gt 1 && t?starts_with('"') && t?ends_with('"')><#return t[1..t?length-2]?replace('\\"', '"')></#if>
  <#return t>
</#function>
<#function example f>
  <#local s = str(f.sample)>
  <#if (f.type == "integer" || f.type == "number") && s?matches("-?[0-9]+([.][0-9]+)?")><#return s></#if>
  <#if f.type == "boolean" && (s == "true" || s == "false")><#return s></#if>
  <#return q(s)>
</#function>
<#assign ops = defaultOperations!{}>
<#assign named = namedOperations![]>
<#assign keyed = (pathSupportsPrimaryKeySegment!false) && (primaryKeys![])?has_content>
<#assign jsonNote = "">
<#if wrapJSONResponses!false>
<#assign jsonNote = " JSON responses come between the prefix " + (jsonPrefix!"") + " and the suffix " + (jsonSuffix!"") + ".">
</#if>
<#assign errorNote = (hybridMode!false)?then(" Errors are reported in the response body (status below 0) with HTTP status 200.", " Errors in raw REST requests are reported with an HTTP error status.")>
<#macro commonParams>
        - name: ${q(dynamicDataFormatParamName)}
          in: query
          description: Format of the request body and the response
          schema:
            type: string
            enum: [json, xml]
            default: ${q(defaultDataFormat)}
        - name: hybridMode
          in: query
          description: Whether errors come in the response body with HTTP status 200
          schema:
            type: boolean
            default: ${(hybridMode!false)?c}
</#macro>
<#macro namedParam type>
<#assign ids = []>
<#list named as op><#if op.operationType == type><#assign ids = ids + [op.operationId]></#if></#list>
<#if ids?has_content>
        - name: _operationId
          in: query
          description: A named operation to perform instead of the default one
          schema:
            type: string
            enum: [<#list ids as opId>${q(opId)}<#sep>, </#list>]
</#if>
</#macro>
<#macro fieldParams list skipKey=false>
<#list list as p>
<#if !(skipKey && (p.primaryKey!false))>
        - name: ${q(p.name)}
          in: query
          schema:
            type: ${p.type}
<#if p.format??>
            format: ${q(p.format)}
</#if>
</#if>
</#list>
</#macro>
<#macro fetchParams>
        - name: _startRow
          in: query
          schema:
            type: integer
        - name: _endRow
          in: query
          schema:
            type: integer
        - name: _sortBy
          in: query
          description: Field name to sort by, with a leading - for descending order
          schema:
            type: string
        - name: _textMatchStyle
          in: query
          schema:
            type: string
            enum: [exact, substring, startsWith]
            default: ${q(defaultTextMatchStyle!"exact")}
</#macro>
<#macro responses>
      responses:
        '200':
          description: ${q("The operation's response." + jsonNote + errorNote)}
          content:
            application/json:
              schema:
                $ref: '#/components/schemas/${id}Response'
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
        required: true
        content:
          application/json:
            schema:
              $ref: '#/components/schemas/${id}'
          text/xml:
            schema:
              type: string
</#macro>
openapi: ${oasVersion}
${infoFragment}
${serversFragment}
<#if !(id??)>
paths: {}
<#else>
<#assign pk = keyed?then(primaryKeys[0].name, "")>
<#assign collectionOps = ops.fetch?? || ops.add?? || (!keyed && (ops.update?? || ops.remove??)) || ((ops.update.allowMultiUpdate)!false) || ((ops.remove.allowMultiUpdate)!false)>
<#assign keyOps = keyed && (ops.fetch?? || ops.update?? || ops.remove??)>
tags:
  - name: ${q(id)}
    description: ${q("Primary key: " + (primaryKeyFieldNames!"None"))}
paths:
<#if !collectionOps && !keyOps>
  {}
</#if>
<#if collectionOps>
  /${id}:
<#if ops.fetch??>
    get:
      tags: [${q(id)}]
      summary: ${q("Fetch " + id + " records matching the query parameters")}
      operationId: ${q(id + "_fetch")}
      parameters:
<@commonParams/>
<@fetchParams/>
<@namedParam "fetch"/>
<@fieldParams ops.fetch.parameters![]/>
<@responses/>
</#if>
<#if ops.add??>
    post:
      tags: [${q(id)}]
      summary: ${q("Add a " + id + " record")}
      operationId: ${q(id + "_add")}
<#if (ops.add.required![])?has_content>
      description: ${q("Required fields: " + ops.add.required?join(", "))}
</#if>
      parameters:
<@commonParams/>
<@namedParam "add"/>
<@body/>
<@responses/>
</#if>
<#if ops.update?? && (!keyed || (ops.update.allowMultiUpdate!false))>
    put:
      tags: [${q(id)}]
      summary: ${q("Update the " + id + " records selected by the primary key values given")}
      operationId: ${q(id + "_update")}
      parameters:
<@commonParams/>
<@namedParam "update"/>
<@body/>
<@responses/>
    patch:
      tags: [${q(id)}]
      summary: ${q("Update fields of the " + id + " records selected by the primary key values given")}
      operationId: ${q(id + "_patch")}
      parameters:
<@commonParams/>
<@body/>
<@responses/>
</#if>
<#if ops.remove?? && (!keyed || (ops.remove.allowMultiUpdate!false))>
    delete:
      tags: [${q(id)}]
      summary: ${q("Remove the " + id + " records selected by the query parameters")}
      operationId: ${q(id + "_remove")}
      parameters:
<@commonParams/>
<@namedParam "remove"/>
<@fieldParams ops.remove.parameters![]/>
<@responses/>
</#if>
</#if>
<#if keyOps>
  /${id}/{${pk}}:
    parameters:
      - name: ${q(pk)}
        in: path
        required: true
        schema:
          type: ${primaryKeys[0].type}
<#if ops.fetch??>
    get:
      tags: [${q(id)}]
      summary: ${q("Fetch the " + id + " record with this " + pk)}
      operationId: ${q(id + "_fetchByKey")}
      parameters:
<@commonParams/>
<@responses/>
</#if>
<#if ops.update??>
    put:
      tags: [${q(id)}]
      summary: ${q("Update the " + id + " record with this " + pk)}
      operationId: ${q(id + "_updateByKey")}
      parameters:
<@commonParams/>
<@namedParam "update"/>
<@body/>
<@responses/>
    patch:
      tags: [${q(id)}]
      summary: ${q("Update fields of the " + id + " record with this " + pk)}
      operationId: ${q(id + "_patchByKey")}
      parameters:
<@commonParams/>
<@body/>
<@responses/>
</#if>
<#if ops.remove??>
    delete:
      tags: [${q(id)}]
      summary: ${q("Remove the " + id + " record with this " + pk)}
      operationId: ${q(id + "_removeByKey")}
      parameters:
<@commonParams/>
<@namedParam "remove"/>
<@responses/>
</#if>
</#if>
</#if>
components:
  schemas:
<#if id??>
    ${id}:
      type: object
<#if (requiredFields![])?has_content>
      required:
<#list requiredFields as r>
        - ${q(r)}
</#list>
</#if>
      properties:
<#if !(fields![])?has_content>
        {}
</#if>
<#list fields![] as f>
        ${f.name}:
          type: ${f.type}
<#if f.format??>
          format: ${q(f.format)}
</#if>
<#if f.title??>
          title: ${q(f.title)}
</#if>
<#if f.description??>
          description: ${q(f.description)}
</#if>
<#if f.maxLength??>
          maxLength: ${str(f.maxLength)}
</#if>
<#if f.minLength??>
          minLength: ${str(f.minLength)}
</#if>
<#if f.minimum??>
          minimum: ${str(f.minimum)}
</#if>
<#if f.maximum??>
          maximum: ${str(f.maximum)}
</#if>
<#if f.exclusiveMinimum??>
          minimum: ${str(f.exclusiveMinimum)}
          exclusiveMinimum: true
</#if>
<#if f.exclusiveMaximum??>
          maximum: ${str(f.exclusiveMaximum)}
          exclusiveMaximum: true
</#if>
<#if f.pattern??>
          pattern: ${q(f.pattern)}
</#if>
<#if f.enum?? && f.enum?is_enumerable && f.enum?has_content>
          enum:
<#list f.enum as e>
            - ${val(e)}
</#list>
</#if>
<#if f.readOnly!false>
          readOnly: true
</#if>
<#if f.nullable!false>
          nullable: true
</#if>
<#if f.sample??>
          example: ${example(f)}
</#if>
<#if f.fk??>
          x-foreignKey: ${q(f.fk.ds + "." + f.fk.field)}
</#if>
<#if (f.restrictions![])?has_content>
          x-restrictions: [<#list f.restrictions as r>${q(r)}<#sep>, </#list>]
</#if>
<#if f.validators??>
          x-validators:
<#list f.validators as vd>
<#assign first = true>
<#list vd?keys as k>
<#if vd[k]?is_string || vd[k]?is_number || vd[k]?is_boolean>
            ${first?then("- ", "  ")}${k}: ${vd[k]?is_string?then(q(unq(vd[k])), str(vd[k]))}
<#assign first = false>
</#if>
</#list>
</#list>
</#if>
</#list>
    ${id}Response:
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
                    $ref: '#/components/schemas/${id}'
                - $ref: '#/components/schemas/${id}'
                - type: string
<#else>
    {}
</#if>
