/*
 * Reads Spring @RequestMapping annotations from a controller class by reflection and keeps, per
 * method name, a LinkMapping that can later turn argument values into a Link. initialize, marked
 * @PostConstruct, must run before getLink. It joins the class-level path with each method's path,
 * takes the first HTTP method or GET, and records which parameter positions are path variables or
 * request parameters. Mappings are keyed by method name alone, so a later method with the same
 * name replaces the one stored before it.
 */
package com.ralnoro.dm.common.rest;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.dm.common.spring.annotations.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriTemplate;

public class LinkMapper
{

	/**
	 * Method name to mapping; filled only by initialize and read by getLink.
	 */
	private Map<String, LinkMapping> _mappings = new HashMap<String, LinkMapping>();
	private Class<?> _target;
	
	/**
	 * Never assigned in this class, yet initialize logs each mapping, so it must be set before
	 * initialize runs.
	 */
	@Log
	private Logger _log;

	public LinkMapper(Class<?> clazz)
	{
		_target = clazz;
	}

	@PostConstruct
	public void initialize()
	{
		// Stays empty when the class has no @RequestMapping or no path value, so method paths then
		// stand alone.
		String classMappingName = "";
		RequestMapping rmClass = _target.getAnnotation(RequestMapping.class);
		if (rmClass != null)
		{
			RequestMethod[] methods;

			String[] values = rmClass.value();
			if (values.length > 1)
				_log.warn("More than one value was specified for RequestMapping on {}.  Only the first one will be used.  Values are {}", _target.getName(), values);
			if (values.length > 0)
				classMappingName = values[0];

			// Class-level HTTP methods are only logged, never applied to the method mappings.
			methods = rmClass.method();
			if (methods.length > 1)
				_log.warn("Request methods on {} are ignored. Request methods are {}", _target.getName(), methods);
		}

		// getDeclaredMethods covers private methods but not inherited ones, so mappings declared
		// only in a superclass are not registered.
		Method[] methods = _target.getDeclaredMethods();
		for (Method m : methods)
		{
			RequestMapping rm = m.getAnnotation(RequestMapping.class);
			if (rm == null)
				continue;

			Class<?>[] parameterTypes = m.getParameterTypes();
			String[] values = rm.value();
			if (values.length > 1)
				_log.warn(	"More than one value was specified for RequestMapping on {}.  Only the first one will be used.  Values are {}", m.getName(),
							values);

			RequestMethod[] rms = rm.method();
			if (rms.length > 1)
				_log.warn("More than one request method was specified for RequestMapping on {}.  Only the first one will be used.  Request methods are {}", m.getName(), rms);

			// Example: class "/users" and method "/{id}" give "/users/{id}"; if both are empty the
			// path becomes "/".
			String methodMappingName = classMappingName + (values.length > 0 ? values[0] : "");
			if (methodMappingName.length() == 0)
				methodMappingName = "/";
			LinkMapping mapping = new LinkMapping();
			mapping.method = m.getName();
			mapping.mapping = methodMappingName;
			mapping.template = new UriTemplate(mapping.mapping);
			mapping.requestMethod = rms.length > 0 ? rms[0] : RequestMethod.GET;
			// Stored so toLink can demand exactly one argument per Java parameter, including
			// parameters without annotations.
			mapping.parameterCount = parameterTypes.length;

			addLinkMapping(m.getName(), mapping);
			_log.info(mapping.toString());

			// The outer index i is the parameter position, which toLink later matches against the
			// argument position.
			Annotation[][] parameterAnnotations = m.getParameterAnnotations();
			for (int i = 0; i < parameterAnnotations.length; i++)
			{
				for (int j = 0; j < parameterAnnotations[i].length; j++)
				{
					if (parameterAnnotations[i][j].annotationType() == PathVariable.class)
					{
						PathVariable pv = (PathVariable) parameterAnnotations[i][j];
						mapping.addPathVariable(i, pv.value());
					}
					else if (parameterAnnotations[i][j].annotationType() == RequestParam.class)
					{
						RequestParam rp = (RequestParam) parameterAnnotations[i][j];
						Object value = rp.defaultValue();

						// An empty default is replaced by the primitive zero or false of the
						// parameter type, or null for other types; toLink omits an optional
						// argument equal to this default.
						if ("".equals(value))
							value = DefaultValues.get(parameterTypes[i]);

						mapping.addRequestParameter(i, rp.value(), rp.required(), value);
					}
				}
			}
		}
	}

	private void addLinkMapping(String methodName, LinkMapping mapping)
	{
		_mappings.put(methodName, mapping);
	}

	public LinkMapping getLinkMapping(String methodName)
	{
		return _mappings.get(methodName);
	}

	/**
	 * Throws RuntimeException for an unknown method name; otherwise delegates to
	 * LinkMapping.toLink.
	 */
	public Link getLink(String relationship, String methodName, Object... arguments)
	{

		LinkMapping mapping = getLinkMapping(methodName);

		if (mapping == null)
			throw new RuntimeException("Mapping for method not found: " + methodName);

		return mapping.toLink(relationship, arguments);
	}

	/**
	 * The static fields are never assigned, so get returns Java's boxed zero or false for each
	 * primitive type and null for anything else.
	 */
	private static class DefaultValues
	{

		private static boolean DEFAULT_BOOLEAN;
		private static byte DEFAULT_BYTE;
		private static short DEFAULT_SHORT;
		private static int DEFAULT_INT;
		private static long DEFAULT_LONG;
		private static float DEFAULT_FLOAT;
		private static double DEFAULT_DOUBLE;

		public static Object get(Class<?> type)
		{
			if (type.equals(Boolean.TYPE))
				return DEFAULT_BOOLEAN;
			else if (type.equals(Byte.TYPE))
				return DEFAULT_BYTE;
			else if (type.equals(Short.TYPE))
				return DEFAULT_SHORT;
			else if (type.equals(Integer.TYPE))
				return DEFAULT_INT;
			else if (type.equals(Long.TYPE))
				return DEFAULT_LONG;
			else if (type.equals(Float.TYPE))
				return DEFAULT_FLOAT;
			else if (type.equals(Double.TYPE))
				return DEFAULT_DOUBLE;

			return null;
		}
	}

}
