<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Custom filter</title></head>
<body><h2>Custom filter</h2>
<p>Tab: ${TAB_SELECT}</p>
<p>List view: ${cclink}</p>
</body></html>
