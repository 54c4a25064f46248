<%@ page contentType="text/html;charset=UTF-8" %>
<%-- The model of UIRestControllerBase.populateModelWithApplicationInfo, shown plainly --%>
<html>
<head><title>${displayName}</title></head>
<body>
<h1>${displayName}</h1>
<table>
<tr><th>applicationName</th><td>${applicationName}</td></tr>
<tr><th>contextRoot</th><td>${contextRoot}</td></tr>
<tr><th>sharedServicesURL</th><td>${sharedServicesURL}</td></tr>
<tr><th>dataLoaderURL</th><td>${dataLoaderURL}</td></tr>
<tr><th>buildDate</th><td>${buildDate}</td></tr>
<tr><th>userid</th><td>${userid}</td></tr>
<tr><th>username</th><td>${username}</td></tr>
<tr><th>setinitExpired</th><td>${setinitExpired}</td></tr>
<tr><th>setinitExpirationDate</th><td>${setinitExpirationDate}</td></tr>
<tr><th>setinitGrace</th><td>${setinitGrace}</td></tr>
<tr><th>setinitName</th><td>${setinitName}</td></tr>
<tr><th>setinitNumber</th><td>${setinitNumber}</td></tr>
<tr><th>setinitOS</th><td>${setinitOS}</td></tr>
<tr><th>setinitWarning</th><td>${setinitWarning}</td></tr>
</table>
</body>
</html>
