/*
 * Describes one controller method as a URI template plus an HTTP method, and maps parameter
 * positions either to path variables or to query parameters. toLink fills the template from the
 * path-variable arguments and appends the remaining non-default request-parameter arguments as an
 * encoded query string. The public fields are set directly by LinkMapper.
 */
package com.ralnoro.dm.common.rest;

import com.ralnoro.commons.rest.links.Link;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.util.UriTemplate;

public class LinkMapping
{

	public String method;
	public int parameterCount;
	public String mapping;
	public UriTemplate template;
	public RequestMethod requestMethod;

	/**
	 * Keyed by parameter position; toLink checks this map first, so a position found here is never
	 * treated as a request parameter.
	 */
	private Map<Integer, String> _pathVariables = new HashMap<Integer, String>();
	private Map<Integer, RequestParameter> _requestParameters = new HashMap<Integer, RequestParameter>();

	public void addPathVariable(int index, String value)
	{
		_pathVariables.put(index, value);
	}

	public String getPathVariable(int index)
	{
		return _pathVariables.get(index);
	}

	public void addRequestParameter(int index, String value, boolean required, Object defaultValue)
	{
		RequestParameter rp = new RequestParameter();
		rp.label = value;
		rp.required = required;
		rp.defaultValue = defaultValue;

		_requestParameters.put(index, rp);
	}

	public void addRequestParameter(int index, RequestParameter mapping)
	{

		_requestParameters.put(index, mapping);
	}

	public RequestParameter getRequestParameter(int index)
	{
		return _requestParameters.get(index);
	}

	public Link toLink(String relationship, Object... arguments)
	{
		if (arguments == null)
			arguments = new Object[0];

		// A null varargs array counts as zero arguments, and the count must still equal
		// parameterCount.
		if (arguments.length != parameterCount)
			throw new RuntimeException("Number of arguments not equal to number of parameters: " + arguments.length + "!=" + parameterCount);

		StringBuilder params;
		Map<String, Object> uriVariables;

		uriVariables = new HashMap<String, Object>();
		// Starts as "?", so a length above 1 means at least one parameter has been appended.
		params = new StringBuilder("?");

		for (int i = 0; i < arguments.length; i++)
		{
			String pathVariable = _pathVariables.get(i);
			if (pathVariable != null)
				uriVariables.put(pathVariable, arguments[i]);
			else
			{
				RequestParameter rp = _requestParameters.get(i);
				if (rp != null)
				{
					if (rp.required && arguments[i] == null)
						throw new RuntimeException("Required argument is missing: " + i);

					// Skip null/default parameters
					if (rp.required || (arguments[i] != null && !arguments[i].equals(rp.defaultValue)))
					{
						if (params.length() > 1)
							params.append('&');

						// The value goes through String.valueOf and UTF-8 URL encoding; the label
						// is appended as is.
						params.append(rp.label).append('=').append(URLEncoder.encode(String.valueOf(arguments[i]), StandardCharsets.UTF_8));
					}
				}
			}
		}

		// Expanding with a map needs a value for every variable in the template.
		String uri = template.expand(uriVariables).toString();

		// If there are params, append them to the URI.
		if (params.length() > 1)
			uri += params;

		return new Link(requestMethod.name(), relationship, uri.toString());
	}

	@Override
	public String toString()
	{
		return new StringBuilder(method).append(":\"").append(mapping).append("\" ").append(requestMethod).toString();
	}

}
