<%-- The profile page: the same model as the index page --%>
<%@ include file="index.jsp" %>
