<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Report a problem</title></head>
<body>
<h1>Report a problem with SafetyNet</h1>
<form method="post" action="bugreport">
    <input type="hidden" name="sessionId" value="<%= session.getId() %>"/>
    <p><label>Name <input type="text" name="name"/></label></p>
    <p><label>Email <input type="text" name="email"/></label></p>
    <p><label>Phone <input type="text" name="phone"/></label></p>
    <p><label>Error message <input type="text" name="error"/></label></p>
    <p><label>Date of the problem (MM/dd/yyyy) <input type="text" name="logDate"
        value="<%= new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date()) %>"/></label></p>
    <p><label>What happened? <textarea name="description" rows="8" cols="60"></textarea></label></p>
    <p><input type="submit" value="Send report"/></p>
</form>
</body>
</html>
