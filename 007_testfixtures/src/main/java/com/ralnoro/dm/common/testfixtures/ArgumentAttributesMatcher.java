/*
 * An EasyMock argument matcher that compares an actual argument with an expected object property
 * by property, calling each readable JavaBeans getter on both through reflection. matches resets a
 * shared message buffer, and matchesImpl then checks the class and compares every property, going
 * element by element for array-typed properties. Each mismatch adds a "label:expected!=actual"
 * entry to the buffer, with commas between entries. appendTo later prints that buffer instead of
 * the expected value when it is non-empty, so it relies on matches having run first. Subclasses
 * reach the buffer and the separator flag through protected methods.
 */
package com.ralnoro.dm.common.testfixtures;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.easymock.IArgumentMatcher;
import org.junit.Assert;

public class ArgumentAttributesMatcher implements IArgumentMatcher 
{
    private String _name;
    private Object _expected;

    /**
     * Null until the first resetMessage, and set back to null by clearMessage; the appending
     * methods need it non-null.
     */
    private StringBuilder _message;
    /**
     * True once an entry has been written since the last reset; a true value makes the next entry
     * start with a comma.
     */
    private boolean _hasAnAttributeBeenAddedToMessage;

    public ArgumentAttributesMatcher(String name, Object expected)
    {
        // Expected must be non-null because matchesImpl calls expected.getClass() and introspects
        // that class.
        Assert.assertNotNull(expected);
        _name = name;
        _expected = expected;
    }

    /**
     * Null equals only null. Otherwise the first argument's equals decides, so in this class the
     * expected value's equals is the one used.
     */
    protected boolean safeEquals(Object one, Object two)
    {
        if (one == null)
        {
            return (two == null);
        }
        else
        {
            return one.equals(two);
        }
    }

    protected boolean testMembersAreEqual(String label, Object expected, Object actual)
    {
        
        if (safeEquals(expected, actual))
        {
            return true;
        }
        appendNotEqualMessage(label, expected, actual);
        return false;
    }

    /**
     * For label "age", expected 3 and actual 4, this appends "age:3!=4", with a leading comma if
     * an earlier entry exists.
     */
    protected void appendNotEqualMessage(String label, Object expected, Object actual)
    {
        if (_hasAnAttributeBeenAddedToMessage)
        {
            _message.append(",");
        }
        else
        {
            _hasAnAttributeBeenAddedToMessage = true;
        }
        _message.append(label).append(':');
        appendValue(expected);
        _message.append("!=");
        appendValue(actual);
    }

    /**
     * Arrays are written recursively in braces and strings in double quotes, so new Object[]{"a",
     * 2} becomes {"a",2}. The trailing comma is cut only for non-empty arrays, so an empty array
     * gives {}, and null gives null.
     */
    private void appendValue(Object value)
    {
        if ((value != null) && value.getClass().isArray())
        {
            _message.append('{');
            for (int i = 0; i < Array.getLength(value); i++)
            {
                appendValue(Array.get(value, i));
                _message.append(',');
            }
            if (Array.getLength(value) != 0)
            {
                _message.setLength(_message.length() - 1);
            }
            _message.append('}');
        }
        else
        {
            appendQuote(value);
            _message.append(value);
            appendQuote(value);
        }
    }

    private void appendQuote(Object value)
    {
        if (value instanceof String)
        {
            _message.append('"');
        }
        else if (value instanceof Character)
        {
            _message.append('\'');
        }
    }

    protected boolean hasAnAttributeBeenAddedToMessage()
    {
        return _hasAnAttributeBeenAddedToMessage;
    }

    protected void resetHasAnAttributeBeenAddedToMessage()
    {
        _hasAnAttributeBeenAddedToMessage = false;
    }

    /**
     * Reuses the existing builder when there is one, so references returned by getMessageBuffer
     * stay valid.
     */
    protected void resetMessage()
    {
        resetHasAnAttributeBeenAddedToMessage();
        if (_message == null)
        {
            _message = new StringBuilder();
        }
        else
        {
            _message.setLength(0);
        }
    }

    /**
     * After this, getMessage returns null and appendTo falls back to printing the expected object.
     */
    protected void clearMessage()
    {
        _message = null;
    }

    protected StringBuilder getMessageBuffer()
    {
        return _message;
    }

    protected String getMessage()
    {
        return _message != null ? _message.toString() : null;
    }

    
    @Override
    public boolean matches(Object actual)
    {
        // Resetting first keeps entries from an earlier call from piling up in the message.
        resetMessage();
        return matchesImpl(_expected, actual);
    }

    protected boolean matchesImpl(Object expected, Object actual)
    {
        boolean doesNotMatch = false;
        // The actual value must be an instance of the expected class. A subclass passes, but a
        // null actual fails the isInstance check and is reported as null.
        if (!expected.getClass().isInstance(actual))
        {
            _message.append("class:").append(expected.getClass().getName()).append("!=").append(actual == null ? null : actual.getClass().getName());
            return false;
        }
        try 
        {
            // The Introspector also reports the read-only class property from getClass, so an
            // actual object of a subclass passes the isInstance check but mismatches here on
            // class.
            for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(expected.getClass()).getPropertyDescriptors())
            {
                
                Method method = propertyDescriptor.getReadMethod();
                
                if (method != null) {
                    
                    try {
                        
                        // The null argument array invokes the no-argument getter.
                        Object expectedValue = method.invoke(expected, ((Object[]) null));
                        Object actualValue = method.invoke(actual, ((Object[]) null));
                        if((propertyDescriptor.getPropertyType()).isArray())
                        {
                            // Using |= checks every property, so all mismatches are reported, not
                            // only the first.
                            doesNotMatch |= !matchArrays(propertyDescriptor.getName(),expectedValue,actualValue);
                        }
                        else
                        {
                            doesNotMatch |= !testMembersAreEqual(propertyDescriptor.getName(), expectedValue, actualValue);
                        }
                    }
                    catch (IllegalArgumentException ex) {
                        // A reflection failure on any getter ends the match at once, naming the
                        // property.
                        _message.append("IllegalArgumentException:" +propertyDescriptor.getName()+":"+ ex.getMessage());
                        return false;
                    }
                    catch (IllegalAccessException ex) {
                        _message.append("IllegalAccessException:" +propertyDescriptor.getName()+":"+ ex.getMessage());
                        return false;
                    }
                    catch (InvocationTargetException ex) {
                        _message.append("InvocationTargetException:" +propertyDescriptor.getName()+":"+ ex.getMessage());
                        return false;
                    }

                }

            }
        }
        catch (IntrospectionException ex) {
            _message.append("InvocationTargetException:" + ex.getMessage());
            return false;
        }

        return !doesNotMatch;
    }
    
    /**
     * If both arrays are null they match, and if only one is null the whole values are reported. A
     * length difference gives e.g. tags:length:2!=3. Otherwise only the first differing element is
     * reported, as tags[1]:"b"!="c".
     */
    private boolean matchArrays(String label, Object expected, Object actual)
    {
        if (expected == null && actual == null)
        {
            return true;
        }
        else if (expected == null || actual == null)
        {
            appendNotEqualMessage(label, expected, actual);
            return false;
        }
        int expectedLength = Array.getLength(expected);
        int actualLength = Array.getLength(actual);
        if (expectedLength != actualLength)
        {
            appendNotEqualMessage(label + ":length", expectedLength, actualLength);
            return false;
        }
        for (int i = 0; i < expectedLength; i++) {
            if (!safeEquals(Array.get(expected,i), Array.get(actual,i)))
            {           
                appendNotEqualMessage(label + "[" + i + "]", Array.get(expected,i), Array.get(actual,i));
                return false;
            }
        }
        return true;
    }

    /**
     * 
     * @see org.easymock.IArgumentMatcher#appendTo(java.lang.StringBuffer)
     */
    public void appendTo(StringBuffer buffer)
    {
        // The output is name(message) after a failed match, or name(expected) when there is no
        // message. Resetting afterwards empties the buffer for the next call.
        buffer.append(_name).append('(');
        String message = getMessage();
        if (message != null && message.length() != 0)
        {
            buffer.append(message);
            resetMessage();
        }
        else
        {
            buffer.append(_expected);
        }
        buffer.append(")");
    }
}
