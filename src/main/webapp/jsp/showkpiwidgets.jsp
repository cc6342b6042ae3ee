<%@ page contentType="text/html;charset=UTF-8" import="java.util.Map,com.calvodex.servicedesk.security.XSSEncoder" %>
<% Map data = (Map) request.getAttribute("data"); %>
<div><b><%= XSSEncoder.getInstance().encodeHTML(String.valueOf(data.get("value"))) %></b> <%= XSSEncoder.getInstance().encodeHTML(String.valueOf(data.get("lable"))) %></div>
