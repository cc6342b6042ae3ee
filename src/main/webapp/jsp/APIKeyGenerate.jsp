<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>API key</title></head>
<body><h2>API key</h2>
<form action="APIKeyGenerate.do" method="post">
<input type="hidden" name="module" value="generateAPIKeyFromPersonalize">
<p>Login name <input name="loginName"></p>
<p>Expiry time (milliseconds, empty for never) <input name="expirytime"></p>
<p><input type="submit" value="Generate"></p>
</form></body></html>
