<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Page not found</title></head>
<body><h2>Page not found</h2><p>The page you requested does not exist.</p></body></html>
