/*
 * Sorts report rows by the current sort column, turning each cell's string value into a date,
 * integer, decimal or upper-cased string according to the field's declared type. execute stores
 * the service parameters first, because getComparator looks the sort field up among their outputs.
 * Blank numeric cells are given maximum values, so they gather at one end of the order.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.mdm.model.FieldType;
import com.ralnoro.dm.mdm.model.PagingCriteria;
import com.ralnoro.dm.mdm.model.ServiceField;
import com.ralnoro.dm.mdm.model.ServiceParameters;
import com.ralnoro.dm.mdm.model.ServiceRow;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.Function;
import com.ralnoro.dm.model.util.ObjectUtils;
import com.ralnoro.dm.model.util.StringUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SortReportCommand extends AbstractSortCommand<ServiceRow>
{
    private ServiceParameters parms;
    /**
     * Value given to blank REAL cells: 31 integer digits and 5 decimals, already at scale 5, so
     * setScale changes nothing. A blank sorts after every real value that is not above this.
     */
    private final static BigDecimal MAX_VALUE = new BigDecimal("9999999999999999999999999999999.99999").setScale(5, BigDecimal.ROUND_UNNECESSARY);

    public SortReportCommand execute(DfxPrincipal aPrincipal, PagingCriteria aCurrentSort, ServiceParameters aParms, List<ServiceRow> aResultList)
        throws CommandException
    {
        // Stored before the base call so that getComparator can read it.
        parms = aParms;

        super.execute(aPrincipal, aCurrentSort, aResultList);

        return this;
    }

    @Override
    protected Comparator<ServiceRow> getComparator(String fieldName)
    {
        // The sort column comes from currentSort, not from the fieldName argument, and is resolved
        // among the outputs of parms.
        final ServiceField field = parms.getField(parms.getOutputs(), currentSort.getSortField());

        switch (field.getFieldType())
        {
            case DATE:
            case DATETIME:
                return ObjectUtils.appliedComparator(new Function<Date, ServiceRow>()
                {
                    @Override
                    public Date eval(ServiceRow row)
                    {
                        String str = row.getValue(field);

                        try
                        {
                            // Unparseable or missing dates become null; how nulls are ordered is
                            // left to appliedComparator. The shared format is used by one thread at
                            // a time, as in DMServer.
                            DateFormat format = getFormat(field.getFieldType());
                            synchronized (format)
                            {
                                return (str == null) ? null : format.parse(str);
                            }
                        } catch (Exception x)
                        {
                            return null;
                        }
                    }
                });

            case INTEGER:
                return ObjectUtils.appliedComparator(new Function<Integer, ServiceRow>()
                {
                    @Override
                    public Integer eval(ServiceRow row)
                    {
                        String str = row.getValue(field);

                        // Blank cells map to Integer.MAX_VALUE, so the values 5, blank and 2 sort
                        // as 2, 5, blank. A non-blank value that is not an integer makes valueOf
                        // throw NumberFormatException.
                        return StringUtils.isBlank(str) ? Integer.MAX_VALUE : Integer.valueOf(str);
                    }
                });

            case REAL:
                return ObjectUtils.appliedComparator(new Function<BigDecimal, ServiceRow>()
                {
                    @Override
                    public BigDecimal eval(ServiceRow row)
                    {
                        String str = row.getValue(field);

                        // Blank cells take MAX_VALUE. Non-blank text is parsed by BigDecimal,
                        // which throws NumberFormatException if the text is not a number.
                        return StringUtils.isBlank(str) ? MAX_VALUE : new BigDecimal(str);
                    }
                });

            default:
                return ObjectUtils.appliedComparator(new Function<String, ServiceRow>()
                {
                    @Override
                    public String eval(ServiceRow row)
                    {
                        // String cells are compared in upper case; how a null value is ordered
                        // is left to appliedComparator.
                        String str = row.getValue(field);

                        return (str == null) ? null : str.toUpperCase();
                    }
                });
        }
    }

    /**
     * DATE uses the date format and every other type, here only DATETIME, uses the date-time
     * format. Both are shared DMServer instances, which is why the caller locks on them.
     */
    private static DateFormat getFormat(FieldType type)
    {
        return type == FieldType.DATE ? DMServer.ISO_9601_DATE_FORMAT : DMServer.ISO_9601_DATETIME_FORMAT;
    }
}
