<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Advanced search</title></head>
<body><h2>Advanced search</h2>
<p>Tab: ${TAB_SELECT}</p>
</body></html>
