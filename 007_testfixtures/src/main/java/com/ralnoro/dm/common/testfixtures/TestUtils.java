package com.ralnoro.dm.common.testfixtures;

import com.ralnoro.dm.common.spring.annotations.Log;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Utility class for testcases.
 * 
 */
public final class TestUtils {

	private TestUtils() {
	}

	/**
	 * Creates a new instance of the specified clazz and injects all relevant
	 * fields. It basically imitates the way Spring handle injections (except
	 * that the class to construct is NOT a bean). If there is a field that was
	 * expected to be injected but no value was provided, that field will not be
	 * initialized.
	 * 
	 * <pre>
	 * 1. @Autowired
	 * AService service;
	 * 
	 * ...
	 * 
	 * 2. @Autowired
	 * private MessageSource messageSource;
	 * 
	 * ...
	 * 
	 * 3. @Log
	 * protected Logger log;
	 * 
	 * </pre>
	 
	 * @param clazz
	 *            the type of object to create.
	 * @param fieldsToInject
	 *            the field values to inject
	 * @return a new instance of the specified clazz.
	 * @throws Exception
	 *             if anything unexpected happens.
	 */
	public static <T> T constructClass(Class<T> clazz, Object... fieldsToInject)
			throws Exception {
		// Only a no-argument constructor is used; a class without one makes this throw
		// NoSuchMethodException. setAccessible lets private constructors work too.
		final Constructor<T> constructor = 
		    clazz.getDeclaredConstructor();
		constructor.setAccessible(true);

		final T instance = constructor.newInstance();

		Class<? super T> claz = clazz;
		// Walks up to Object so that @Autowired and @Log fields declared in superclasses are
		// filled as well, and fields are set after the constructor has run.
		while (claz != null) {
			final Field[] fields = claz.getDeclaredFields();
			for (Field targetField : fields) {

				if (targetField.isAnnotationPresent(Autowired.class)) {
					// Each field takes the first value in argument order whose runtime class fits
					// its declared type, so when two values fit, the earlier one wins. A null
					// entry in fieldsToInject throws a NullPointerException from value.getClass().
					for (Object value : fieldsToInject) {
						// isAssignableFrom accepts subclasses and implementations, so an
						// interface-typed field can take any implementing value.
						if (targetField.getType().isAssignableFrom(
								value.getClass())) {
							targetField.setAccessible(true);
							targetField.set(instance, value);
							break;
						}
					}
				} else if (targetField.isAnnotationPresent(Log.class)
						&& targetField.getType().equals(Logger.class)) {
					// The logger is named after the constructed class, not the superclass that
					// declares the field, so inherited @Log fields log under the subclass name.
					Logger logger = LoggerFactory.getLogger(clazz);
					targetField.setAccessible(true);
					targetField.set(instance, logger);
				}
			}

			claz = claz.getSuperclass();
		}

		return instance;
	}

	/**
	 * Creates a new instance of the specified clazz and injects all relevant
	 * fields. It basically imitates the way Spring handle injections (except
	 * that the class to construct is NOT a bean). If there is a field that was
	 * expected to be injected but no value was provided, that field will not be
	 * initialized. A field carrying a {@link Qualifier} only receives a value
	 * whose mapped name matches the qualifier (ignoring case).
	 * 
	 * <pre>
	 * 1. @Autowired
	 * AService service;
	 * 
	 * ...
	 * 
	 * 2. @Autowired
	 * private MessageSource messageSource;
	 * 
	 * ...
	 * 
	 * 3. @Log
	 * protected Logger log;
	 * 
	 * </pre>
	 
	 * @param clazz
	 *            the type of object to create.
	 * @param fieldsToInject
	 *            the field values to inject, mapped to their qualifier names
	 * @return a new instance of the specified clazz.
	 * @throws Exception
	 *             if anything unexpected happens.
	 */
	public static <T> T constructClass(Class<T> clazz,
			Map<Object, String> fieldsToInject) throws Exception {
		final Constructor<T> constructor = 
		    clazz.getDeclaredConstructor();
		constructor.setAccessible(true);

		final T instance = constructor.newInstance();

		Class<? super T> claz = clazz;
		while (claz != null) {
			final Field[] fields = claz.getDeclaredFields();
			FieldLoop: for (Field targetField : fields) {

				if (targetField.isAnnotationPresent(Autowired.class)) {
					final Qualifier qualifier = targetField
							.getAnnotation(Qualifier.class);
					String qualifierValue = null;
					if (qualifier != null) {
						qualifierValue = qualifier.value();
					}
					// Keys are the values to inject and map values are their qualifier names. Map
					// iteration order decides which value wins when several fit, so with more than
					// one match the choice is not fixed unless the map keeps order.
					for (Object value : fieldsToInject.keySet()) {
						if (targetField.getType().isAssignableFrom(
								value.getClass())
								&& (qualifierValue == null || qualifierValue
										.equalsIgnoreCase(fieldsToInject
												.get(value)))) {
							targetField.setAccessible(true);
							targetField.set(instance, value);
							// Jumps to the next field once this one is set, so each field is
							// assigned at most once.
							continue FieldLoop;
						}
					}
				} else if (targetField.isAnnotationPresent(Log.class)
						&& targetField.getType().equals(Logger.class)) {
					// As in the varargs version, the logger takes the name of the constructed
					// class.
					Logger logger = LoggerFactory.getLogger(clazz);
					targetField.setAccessible(true);
					targetField.set(instance, logger);
				}
			}

			claz = claz.getSuperclass();
		}

		return instance;
	}

	/**
	 * Serializes the specified object using the specified contentType into a
	 * String value. This converter supports both JSON and XML.
	 * 
	 * @param contentType
	 *            the content type used to serialize the specified object.
	 * @param any
	 *            object to be serialized
	 * @return a string representation of the given object
	 * @throws Exception
	 *             if anything unexpected happens
	 */
	public static String serialize(MediaType contentType, Object any)
			throws Exception {

		return serialize(contentType.toString(), any);
	}

	/**
	 * Serializes the specified object using the specified contentType into a
	 * String value. This converter supports both JSON and XML.
	 * 
	 * @param contentType
	 *            the content type used to serialize the specified object.
	 * @param any
	 *            object to be serialized
	 * @return a string representation of the given object
	 * @throws Exception
	 *             if anything unexpected happens
	 */
	public static String serialize(String contentType, Object any)
			throws Exception {
		// Only the suffix is checked, so "application/json" and "text/xml" both match. A type
		// carrying parameters, such as "application/json;charset=UTF-8", matches neither and gives
		// null.
		if (contentType.endsWith("json")) {
			return toJSON(any);
		} else if (contentType.endsWith("xml")) {
			return toXML(any);
		} else {
			// Any other content type returns null instead of throwing, so callers must check the
			// result.
			return null;
		}
	}

	/**
	 * Serializes the specified object using the specified contentType into a
	 * String value. This converter supports both JSON and XML. For XML, the
	 * object classes are explicitly specified.
	 * 
	 * @param contentType
	 *            the content type used to serialize the specified object.
	 * @param any
	 *            object to be serialized
	 * @return a string representation of the given object
	 * @throws Exception
	 *             if anything unexpected happens
	 */
	public static <T> String serialize(MediaType contentType, Object any,
			Class<T> type, Class<?>... types) throws Exception {
		return serialize(contentType.toString(), any, type, types);
	}

	/**
	 * Serializes the specified object using the specified contentType into a
	 * String value. This converter supports both JSON and XML. For XML, the
	 * object classes are explicitly specified.
	 * 
	 * @param contentType
	 *            the content type used to serialize the specified object.
	 * @param any
	 *            object to be serialized
	 * @return a string representation of the given object
	 * @throws Exception
	 *             if anything unexpected happens
	 */
	public static <T> String serialize(String contentType, Object any,
			Class<T> type, Class<?>... types) throws Exception {
		if (contentType.endsWith("json")) {
			return toJSON(any);
		} else if (contentType.endsWith("xml")) {
			return toXML(any, type, types);
		} else {
			return null;
		}
	}

	/**
	 * Deserialize the specified MockHttpServletResponse to type T. The content
	 * type of the response will determine the conversion utility used.
	 * 
	 * @param response
	 *            the response being deserialized from
	 * @param type
	 *            a class used to deserialized the object
	 * @param types
	 *            an array of classes that will be used for xml de-serialization
	 * @return a deserialized object
	 * @throws Exception
	 *             if anything unexpected happens
	 */
	public static <T> T deserialize(MockHttpServletResponse response,
			Class<T> type, Class<?>... types) throws Exception {
		// A response without a content type gives null here and fails on endsWith with a
		// NullPointerException.
		return deserialize(response.getContentType(),
				response.getContentAsString(), type, types);
	}

	/**
	 * Deserialize the specified content to type T. The content type will
	 * determine the conversion utility used.
	 * 
	 * @param contentType
	 *            the content type of the content used to determine the
	 *            deserialization tool
	 * @param content
	 *            the content to be deserialized
	 * @param type
	 *            a class used to deserialized the object
	 * @param types
	 *            an array of classes that will be used for xml de-serialization
	 * @return a deserialized object
	 * @throws Exception
	 *             if anything unexpected happens
	 */
	public static <T> T deserialize(MediaType contentType, String content,
			Class<T> type, Class<?>... types) throws Exception {
		return deserialize(contentType.toString(), content, type, types);
	}

	/**
	 * Deserialize the specified content to type T. The content type will
	 * determine the conversion utility used.
	 * 
	 * @param contentType
	 *            the content type of the content used to determine the
	 *            deserialization tool
	 * @param content
	 *            the content to be deserialized
	 * @param type
	 *            a class used to deserialized the object
	 * @param types
	 *            an array of classes that will be used for xml de-serialization
	 * @return a deserialized object
	 * @throws Exception
	 *             if anything unexpected happens
	 */
	public static <T> T deserialize(String contentType, String content,
			Class<T> type, Class<?>... types) throws Exception {

		// The same suffix rule as in serialize applies; an unknown type returns null.
		if (contentType.endsWith("json")) {
			return fromJSON(content, type);
		} else if (contentType.endsWith("xml")) {
			return fromXML(content, type, types);
		} else {
			return null;
		}
	}

	/**
	 * Creates an XML representation for the specified object using the JAXB
	 * capabilities to gather intelligence on the classes involved.
	 * 
	 * @param o
	 *            the object to create the XML representation.
	 * @return an XML representation of the specified object.
	 * @throws Exception
	 *             if anything unexpected happens.
	 */
	public static String toXML(Object o) throws Exception {
		// The context is built from the runtime class alone, so the class must be a JAXB root
		// element or marshal fails.
		final JAXBContext context = JAXBContext.newInstance(o.getClass());
		final Marshaller marshaller = context.createMarshaller();
		final StringWriter sw = new StringWriter();

		marshaller.marshal(o, sw);
		return sw.toString();
	}

	/**
	 * Creates an XML representation for the specified object using the JAXB
	 * capabilities to gather intelligence on the classes involved. This
	 * variant is needed for classes that return XmlTypeElements in their
	 * getValue() (e.g. JAXBElement<RepresentationNode>).
	 * 
	 * @param object
	 *            the object to create the XML representation.
	 * @param target
	 *            the class that should be used to initialize the JAXBContext
	 *            with
	 * @param types
	 *            an array of classes that should be used to initialize the
	 *            JAXBContext with
	 * @return an XML representation of the specified object.
	 * @throws Exception
	 *             if anything unexpected happens.
	 */
	public static <T> String toXML(Object object, Class<T> target,
			Class<?>... types) throws Exception {

		// The explicit classes are added so JAXB knows types that can only be reached through the
		// object's content.
		final JAXBContext context = JAXBContext.newInstance(addTargetClass(
				target, types));
		final Marshaller marshaller = context.createMarshaller();
		final StringWriter sw = new StringWriter();

		marshaller.marshal(object, sw);
		return sw.toString();
	}

	/**
	 * Converts the specified xml String value to an instance of the specified
	 * type using the linked JAXB classes.
	 * 
	 * @param xml
	 *            the xml representation of an instance of the specified type.
	 * @param type
	 *            the actual class.
	 * @return an instance of the specified type linked to an xml String value.
	 * @throws Exception
	 *             if anything unexpected happens.
	 */
	public static <T> T fromXML(String xml, Class<T> type) throws Exception {
		final JAXBContext context = JAXBContext.newInstance(type);
		final Unmarshaller unmarshaller = context.createUnmarshaller();
		StringReader stringReader = new StringReader(xml);
		StreamSource streamSource = new StreamSource(stringReader);
		// Unmarshalling with a declared type lets the root element lack an @XmlRootElement
		// annotation; getValue unwraps the JAXBElement.
		return unmarshaller.unmarshal(streamSource, type).getValue();
	}

	/**
	 * Converts the specified xml String value to an instance of the specified
	 * target class using the linked JAXB classes. This variant is needed for
	 * classes that return XmlTypeElements in their getValue() (e.g.
	 * JAXBElement<RepresentationNode>).
	 * 
	 * @param xml
	 *            the xml representation of an instance of the target class.
	 * @param target
	 *            the class that should be returned by this method
	 * @param types
	 *            an array of classes that should be used to initialize the
	 *            JAXBContext with
	 * @return an instance of the target class.
	 * @throws Exception
	 *             if anything unexpected happens.
	 */
	public static <T> T fromXML(String xml, Class<T> target, Class<?>... types)
			throws Exception {
		final JAXBContext context = JAXBContext.newInstance(addTargetClass(
				target, types));
		final Unmarshaller unmarshaller = context.createUnmarshaller();
		StringReader stringReader = new StringReader(xml);
		StreamSource streamSource = new StreamSource(stringReader);
		// target is the declared type and is always part of the context, since addTargetClass adds
		// it.
		return unmarshaller.unmarshal(streamSource, target).getValue();
	}

	/**
	 * Creates a JSON representation for the specified object.
	 * 
	 * @param o
	 *            the object to create the JSON representation.
	 * @return a JSON representation of the specified object.
	 * @throws Exception
	 *             if anything unexpected happens.
	 */
	public static String toJSON(Object o) throws Exception {
		// A new mapper is built on each call, with default settings and no shared state between
		// calls.
		final ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(o);
	}

	/**
	 * Converts the specified json String value to an instance of the specified
	 * target class using Jackson.
	 * 
	 * @param json
	 *            the json representation of an instance of the target class.
	 * @param target
	 *            the actual class.
	 * @return an instance of the target class read from the json String value.
	 * @throws Exception
	 *             if anything unexpected happens.
	 */
	public static <T> T fromJSON(String json, Class<T> target)
			throws Exception {
		final ObjectMapper mapper = new ObjectMapper();
		// The cast is not needed for correctness, since readValue with a Class argument already
		// returns T.
		return (T) mapper.readValue(json, target);

	}

	/**
	 * Adds the target class to the array of classes
	 * 
	 * @param target
	 *            the class to add to the classes array
	 * @param classes
	 *            the array of classes
	 * @return an array containing the other classes followed by the target
	 */
	private static Class<?>[] addTargetClass(Class<?> target,
			Class<?>... classes) {
		// return the target
		if (classes == null) {
			// A null array can only come from an explicit null argument; varargs calls with no
			// classes pass an empty array and end up below.
			return new Class<?>[] { target };
		}

		// copy the array and append the target
		final Class<?>[] result = Arrays.copyOf(classes, classes.length + 1);
		// Example: classes {A, B} gives {A, B, target}.
		result[classes.length] = target;
		return result;
	}

	/**
	 * Generate a String made of the byte values 0 to 255, except:
	 * <ul>
	 * <li>129</li>
	 * <li>141</li>
	 * <li>143</li>
	 * <li>144</li>
	 * <li>157</li>
	 * </ul>
	 * <br/>
	 * Each character sits at a known position in the returned String, and the
	 * String is checked to round-trip through the platform charset.
	 * 
	 * @return the crafted String
	 */
	public static String generateSpecialCharactersString() {
		// Dropping 5 of the 256 values leaves 251 bytes, so i fills the array exactly as j runs up
		// to 255.
		final byte[] bytes = new byte[251];
		for (int i = 0, j = 0; i < bytes.length && j < 256; j++) {
			if (j == 129) {
				continue;
			}
			if (j == 141) {
				continue;
			}
			if (j == 143) {
				continue;
			}
			if (j == 144) {
				continue;
			}
			if (j == 157) {
				continue;
			}
			bytes[i++] = (byte) j;
		}

		// Both decoding and encoding use the platform default charset. The assertions make the
		// test fail at once on a platform where these bytes do not round-trip, so the positions of
		// the characters stay fixed.
		String str = new String(bytes);
		final byte[] bytes2 = str.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			Assert.assertEquals("byte #" + i, bytes[i], bytes2[i]);
		}
		return str;
	}

	/**
	 * Asserts that two arrays of bytes are equal. If they are not, an
	 * {@link AssertionError} is thrown. If expected and actual are
	 * <code>null</code>, they are considered equal.
	 * 
	 * @param expected
	 *            the expected array of bytes
	 * @param actual
	 *            the actual array of bytes
	 */
	public static void assertArrayEquals(byte[] expected, byte[] actual) {
		assertArrayEquals((String) null, expected, actual);
	}

	/**
	 * Asserts that two arrays of bytes are equal. If they are not, an
	 * {@link AssertionError} is thrown with the given message. If expected and
	 * actual are <code>null</code>, they are considered equal.
	 * 
	 * @param message
	 *            the identifying message for the {@link AssertionError} (
	 *            <code>null</code> okay)
	 * @param expected
	 *            the expected array of bytes
	 * @param actual
	 *            the actual array of bytes
	 */
	public static void assertArrayEquals(String message, byte[] expected,
			byte[] actual) {
		// A non-null message gets a trailing space so that the message prefix and the text after
		// it stay apart.
		message = (message == null) ? "" : message + ' ';
		if (areBothNull(message, expected, actual)) {
			return;
		}

		// The length is compared before the elements, so the loop below never reads past the end
		// of actual.
		String msg = message.length() == 0 ? "length" : message + " length";
		Assert.assertEquals(msg, expected.length, actual.length);

		final StringBuilder sb = new StringBuilder(message).append('[');
		final int ini = sb.length();
		for (int i = 0; i < expected.length; i++) {
			// The buffer is cut back to "message[" each time, so labels read "message[3] ".
			sb.delete(ini, sb.length());
			sb.append(i).append("] ");
			// Each byte is compared by value with assertEquals, and the index becomes part of the
			// failure message.
			Assert.assertEquals(sb.toString(), expected[i], actual[i]);
		}
	}

	/**
	 * Private method use to check if expected and actual objects are either not
	 * null or they fail with the specified message.
	 * 
	 * @param message
	 *            the message to use to print out when either expected or actual
	 *            are null and the other is not
	 * @param expected
	 *            the expected object
	 * @param actual
	 *            the actual object
	 * @return <code>true</code> if expected and actual are both
	 *         <code>null</code>, <code>false</code> otherwise.
	 */
	private static boolean areBothNull(String message, Object expected,
			Object actual) {
		if (expected == null) {
			if (actual == null) {
				return true;
			}
			// Assert.fail throws, so false is returned only when both values are non-null.
			Assert.fail(message + "expected <null> but was <" + actual + ">");
		} else if (actual == null) {
			Assert.fail(message + "expected <" + expected + "> but was null");
		}

		return false;
	}

	/**
	 * Asserts that the attributes of two objects are equal. If they are not, an
	 * {@link AssertionError} is thrown. If expected and actual are
	 * <code>null</code>, they are considered equal.
	 * 
	 * @param expected
	 *            the expected object
	 * @param actual
	 *            the actual object
	 */
	public static void assertAttributesEquals(Object expected, Object actual) {
		assertAttributesEquals((String) null, expected, actual);
	}

	/**
	 * Asserts that the attributes of two objects are equal using introspection
	 * to access the objects getters. If they are not, an {@link AssertionError}
	 * is thrown with the given message. If expected and actual are
	 * <code>null</code>, they are considered equal.
	 * 
	 * @param message
	 *            the identifying message for the {@link AssertionError} (
	 *            <code>null</code> okay)
	 * @param expected
	 *            the expected object
	 * @param actual
	 *            the actual object
	 */
	public static void assertAttributesEquals(String message, Object expected,
			Object actual) {
		message = (message == null) ? "" : message + ' ';
		if (areBothNull(message, expected, actual)) {
			return;
		}

		// The classes must match exactly; a subclass instance fails even when every attribute
		// agrees.
		Assert.assertSame("classes", expected.getClass(), actual.getClass());

		try {
			final BeanInfo beanInfo = Introspector.getBeanInfo(expected
					.getClass());
			for (PropertyDescriptor propertyDescriptor : beanInfo
					.getPropertyDescriptors()) {

				final Method method = propertyDescriptor.getReadMethod();
				// Write-only properties have no getter and are skipped.
				if (method == null) {
					continue;
				}

				try {

					// getClass is included as a property and compares two equal Class objects,
					// which always passes after the assertSame above.
					final Object expectedValue = method.invoke(expected,
							(Object[]) null);
					final Object actualValue = method.invoke(actual,
							(Object[]) null);

					// Byte arrays are compared element by element. Arrays of any other component
					// type are compared by content with Arrays.deepEquals.
					if (propertyDescriptor.getPropertyType().isArray()) {

						final Class<?> type = propertyDescriptor
								.getPropertyType().getComponentType();
						if (type.getName().equals("byte")) {
							assertArrayEquals((byte[]) expectedValue,
									(byte[]) actualValue);
						} else {
							Assert.assertTrue("attribute "
									+ propertyDescriptor.getName(),
									Arrays.deepEquals(new Object[] { expectedValue },
											new Object[] { actualValue }));
						}

					} else {
						// Attribute values are compared with equals, not by recursing into them.
						Assert.assertEquals("attribute "
								+ propertyDescriptor.getName(), expectedValue,
								actualValue);
					}
				} catch (IllegalArgumentException e) {
					Assert.fail("IllegalArgumentException:"
							+ propertyDescriptor.getName() + ":"
							+ e.getMessage());
				} catch (IllegalAccessException e) {
					Assert.fail("IllegalAccessException:"
							+ propertyDescriptor.getName() + ":"
							+ e.getMessage());
				} catch (InvocationTargetException e) {
					Assert.fail("InvocationTargetException:"
							+ propertyDescriptor.getName() + ":"
							+ e.getMessage());
				}
			}
		} catch (IntrospectionException e) {
			Assert.fail("IntrospectionException:" + e.getMessage());
		}
	}

	/**
	 * Asserts that the attributes of two lists are equal using introspection to
	 * access the objects getters. If they are not, an {@link AssertionError} is
	 * thrown. If expected and actual are <code>null</code>, they are considered
	 * equal.
	 * 
	 * @param expected
	 *            the expected object
	 * @param actual
	 *            the actual object
	 */
	public static void assertAttributesEquals(List<?> expected, List<?> actual) {
		assertAttributesEquals((String) null, expected, actual);
	}

	/**
	 * Asserts that the attributes of two lists are equal using introspection to
	 * access the objects getters. If they are not, an {@link AssertionError} is
	 * thrown with the given message. If expected and actual are
	 * <code>null</code>, they are considered equal.
	 * 
	 * @param message
	 *            the identifying message for the {@link AssertionError} (
	 *            <code>null</code> okay)
	 * @param expected
	 *            the expected object
	 * @param actual
	 *            the actual object
	 */
	public static void assertAttributesEquals(String message,
			List<?> expected, List<?> actual) {
		message = (message == null) ? "" : message + ' ';
		if (areBothNull(message, expected, actual)) {
			return;
		}

		String msg = message.length() == 0 ? "size" : message + " size";
		// Sizes are compared first so that actual.get(i) stays within range.
		Assert.assertEquals(msg, expected.size(), actual.size());

		final StringBuilder sb = new StringBuilder(message).append('[');
		final int ini = sb.length();
		for (int i = 0; i < expected.size(); i++) {
			sb.delete(ini, sb.length());
			sb.append(i).append("] ");
			// Each element is compared by attributes, and the failure label carries the message
			// and the index.
			assertAttributesEquals(sb.toString(), expected.get(i),
					actual.get(i));
		}
	}

	/**
	 * Asserts that the attributes of two arrays are equal using introspection
	 * to access the objects getters. If they are not, an {@link AssertionError}
	 * is thrown. If expected and actual are <code>null</code>, they are
	 * considered equal.
	 * 
	 * @param expected
	 *            the expected object
	 * @param actual
	 *            the actual object
	 */
	public static void assertAttributesEquals(Object[] expected, Object[] actual) {
		assertAttributesEquals((String) null, expected, actual);
	}

	/**
	 * Asserts that the attributes of two arrays are equal using introspection
	 * to access the objects getters. If they are not, an {@link AssertionError}
	 * is thrown with the given message. If expected and actual are
	 * <code>null</code>, they are considered equal.
	 * 
	 * @param message
	 *            the identifying message for the {@link AssertionError} (
	 *            <code>null</code> okay)
	 * @param expected
	 *            the expected object
	 * @param actual
	 *            the actual object
	 */
	public static void assertAttributesEquals(String message,
			Object[] expected, Object[] actual) {
		message = (message == null) ? "" : message + ' ';
		if (areBothNull(message, expected, actual)) {
			return;
		}

		String msg = message.length() == 0 ? "length" : message + " length";
		// Lengths are compared first so that actual[i] stays within range.
		Assert.assertEquals(msg, expected.length, actual.length);

		final StringBuilder sb = new StringBuilder(message).append('[');
		final int ini = sb.length();
		for (int i = 0; i < expected.length; i++) {
			sb.delete(ini, sb.length());
			sb.append(i).append("] ");
			assertAttributesEquals(sb.toString(), expected[i], actual[i]);
		}
	}

	/**
	 * Creates a DataAccessException with an empty message and no cause.
	 * 
	 * @return the created exception
	 */
	public static DataAccessException createMockDataAccessException() {
		return createMockDataAccessException("", null);
	}

	/**
	 * Creates a DataAccessException with the given message and no cause.
	 * 
	 * @param msg
	 *            the exception message
	 * @return the created exception
	 */
	public static DataAccessException createMockDataAccessException(String msg) {
		return createMockDataAccessException(msg, null);
	}

	/**
	 * Creates a DataAccessException with the given message and cause.
	 * 
	 * @param msg
	 *            the exception message
	 * @param cause
	 *            the exception that is being caused by this one
	 * @return the created exception
	 */
	public static DataAccessException createMockDataAccessException(String msg,
			Throwable cause) {
		// DataAccessException is abstract, so an empty anonymous subclass is made.
		return new DataAccessException(msg, cause) {
			/**
			 * serialVersionUID for serial version compatibility across builds.
			 */
			private static final long serialVersionUID = -7812184675252242935L;
		};
	}
}
