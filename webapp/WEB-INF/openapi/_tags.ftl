<#function q s><#return "'" + s?string?replace("'", "''") + "'"></#function>
<#if dataSources?? && dataSources?has_content>
tags:
<#list dataSources as ds>
  - name: ${q(ds.id)}
    description: ${q("Operations on " + ds.id + " records (full document: " + servletUrl?string + "/" + ds.id + ".yaml)")}
</#list>
</#if>
