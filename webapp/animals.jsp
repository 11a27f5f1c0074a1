<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="/WEB-INF/datasource-tags.tld" prefix="ds" %>
<%-- The animals DataSource's definition, written into the page by the loadDS tag. The ds
     parameter names other DataSources instead (comma-separated). --%>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Animals</title>
    <script>
<ds:loadDS ID="${empty param.ds ? 'animals' : param.ds}"/>
    </script>
</head>
<body>
    <p>The animals DataSource is defined in this page's script.</p>
</body>
</html>
