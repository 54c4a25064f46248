/*
 * Matches a List argument item by item against a copy of an expected list, using the parent's
 * property comparison for each pair of items at the same index. Mismatches are grouped per item as
 * [i]={...} blocks, with comma-newline between blocks. The overridden appendNotEqualMessage opens
 * a block at an item's first mismatch, and matches closes it after that item.
 */
package com.ralnoro.dm.common.testfixtures;

import java.util.ArrayList;
import java.util.List;

public class ListArgumentItemAttributesMatcher extends ArgumentAttributesMatcher
{
    private List<?> _expected;
    private int _itemIndex;
    private boolean _hasAnItemBeenAddedToMessage;

    public ListArgumentItemAttributesMatcher(String name, List<?> expected)
    {
        super(name, expected);
        // The copy keeps later changes to the caller's list out of the comparison.
        _expected = new ArrayList<Object>(expected);
    }

    @Override
    public boolean matches(Object argument)
    {
        resetMessage();
        if (!(argument instanceof List<?>))
        {
            // A null argument is reported as null instead of by its class.
            getMessageBuffer().append("Actual value not a List<?>: ").append(argument == null ? null : argument.getClass());
            return false;
        }
        List<?> actual = (List<?>) argument;
        // A size difference stops matching before any item is compared.
        if (!testMembersAreEqual("size:", _expected.size(), actual.size()))
        {
            return false;
        }
        _hasAnItemBeenAddedToMessage = false;
        boolean doesNotMatch = false;
        for (_itemIndex = 0; _itemIndex < _expected.size(); _itemIndex++)
        {
            doesNotMatch |= !matchesImpl(_expected.get(_itemIndex), actual.get(_itemIndex));
            // Closing the block and clearing the flag lets the next item's first mismatch open a
            // new [i]={ block.
            if (hasAnAttributeBeenAddedToMessage())
            {
                getMessageBuffer().append("}");
                resetHasAnAttributeBeenAddedToMessage();
            }
        }
        return !doesNotMatch;
    }

    @Override
    protected void appendNotEqualMessage(String label, Object expected, Object actual)
    {
        // The item index comes from the loop field _itemIndex in matches.
        if (!hasAnAttributeBeenAddedToMessage())
        {
            if (_hasAnItemBeenAddedToMessage)
            {
                getMessageBuffer().append(",\n");
            }
            else
            {
                _hasAnItemBeenAddedToMessage = true;
            }
            getMessageBuffer().append('[').append(_itemIndex).append("]={");
        }
        super.appendNotEqualMessage(label, expected, actual);
    }

    @Override
    public void appendTo(StringBuffer buffer)
    {
        buffer.append("eqMessages").append('(');
        String message = getMessage();
        if (message != null && message.length() != 0)
        {
            buffer.append(message);
            resetMessage();
        }
        else
        {
            // With no message, each expected item is listed through its toString.
            for (int i = 0; i < _expected.size(); i++)
            {
                buffer.append("[").append(i).append("]=").append(_expected.get(i).toString()).append(",\n");
            }
        }
        buffer.append(")");
    }
}
