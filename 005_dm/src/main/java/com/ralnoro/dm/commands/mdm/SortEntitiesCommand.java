/*
 * Sorts a list of MDM records by one field, building a Comparator that matches the field's kind.
 * The record type is taken from the first record in the inherited results list, so the list must
 * hold at least one element and that element must be a RecordImpl. The id columns for entity type,
 * source system and language are compared by their display labels. Those labels are loaded once
 * from the matching DAO into an id-to-label map that the returned comparator captures. Every other
 * field is compared by its attribute value, cast according to its data type.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.FieldType;
import com.ralnoro.dm.mdm.model.Language;
import com.ralnoro.dm.mdm.model.PagingCriteria;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.impl.RecordImpl;
import com.ralnoro.dm.mdm.model.instance.AttributeTypeDTO;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.Function;
import com.ralnoro.dm.model.util.ObjectUtils;
import com.ralnoro.dm.model.util.StringUtils;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortEntitiesCommand extends AbstractSortCommand<Record>
{
    /**
     * Each DAO is read only when sorting on its own id column, so a command that never sorts on
     * that column can leave it unset.
     */
    private EntityTypeDAO entityTypeDao;
    private SourceSystemDAO sourceSystemDao;
    private LanguageDAO languageDao;

    @Override
    public SortEntitiesCommand execute(DfxPrincipal aPrincipal, PagingCriteria aCurrentSort, List<Record> aResultList) throws CommandException
    {
        super.execute(aPrincipal, aCurrentSort, aResultList);
        return this;
    }

    @Override
    protected Comparator<Record> getComparator(String fieldName) throws CommandException
    {
        EntityTypeDTO type = ((RecordImpl) results.get(0)).getType();

        // A blank field name, such as an unset sort column, falls back to the type's label
        // attribute.
        if (StringUtils.isBlank(fieldName))
        {
            fieldName = type.getLabelAttributeType().getName();
        }

        // The id columns are matched case-insensitively before the attribute lookup, so
        // mdm_src_sys_id also selects the label comparator instead of a raw id comparison.
        if ("MDM_ENTITY_TYPE_ID".equalsIgnoreCase(fieldName))
        {
            return getEntityTypeComparator();
        }

        if ("MDM_SRC_SYS_ID".equalsIgnoreCase(fieldName))
        {
            return getSourceSystemComparator();
        }

        if ("MDM_LANGUAGE_ID".equalsIgnoreCase(fieldName))
        {
            return getLanguageComparator();
        }

        // For any other name, the attribute definition decides the value type. Each comparator
        // reads that attribute from both records and casts it, so a stored value of another class
        // raises ClassCastException during the sort.
        final AttributeTypeDTO attr = type.getAttributeTypeByName(fieldName);

        switch (FieldType.fromDataType(attr.getDataTypeId()))
        {
            case DATE:
            case DATETIME:
                return ObjectUtils.appliedComparator(new Function<Date, Record>() {
                    @Override
                    public Date eval(Record entity)
                    {
                        return (Date) entity.getAttribute(attr);
                    }
                });
            case INTEGER:
                return ObjectUtils.appliedComparator(new Function<Integer, Record>() {
                    @Override
                    public Integer eval(Record entity)
                    {
                        return (Integer) entity.getAttribute(attr);
                    }
                });
            case REAL:
                return ObjectUtils.appliedComparator(new Function<BigDecimal, Record>() {
                    @Override
                    public BigDecimal eval(Record entity)
                    {
                        return (BigDecimal) entity.getAttribute(attr);
                    }
                });
            // Text and every other data type compare as upper-cased strings, which makes ABC and
            // abc equal.
            default:
                return ObjectUtils.appliedComparator(new Function<String, Record>() {
                    @Override
                    public String eval(Record entity)
                    {
                        return ObjectUtils.toString(entity.getAttribute(attr)).toUpperCase();
                    }
                });
        }
    }

    private Comparator<Record> getEntityTypeComparator() throws CommandException
    {
        // The map is filled here, once, rather than on each comparison, so the DAO is queried a
        // single time per sort.
        final Map<Integer, String> entityTypeNames = new HashMap<Integer, String>();

        try
        {
            // Labels are fetched in the command's default locale, so the sort follows the names
            // the user sees.
            List<EntityType> entityTypes = entityTypeDao.list(false, 0, Integer.MAX_VALUE,
                null, true, getDefaultLocale());

            for (EntityType aType : entityTypes)
            {
                entityTypeNames.put(aType.getId(), aType.getLabel());
            }
        } catch (Throwable th)
        {
            // Any DAO failure is rewrapped as a CommandException that keeps the cause and its
            // localized message, and no comparator is returned.
            throw new CommandException(th.getLocalizedMessage(), th);
        }

        return new Comparator<Record>()
        {
            @Override
            public int compare(Record aObj1, Record aObj2)
            {
                // Example: with id 3 labelled Customer and id 7 labelled Address, a record whose
                // MDM_ENTITY_TYPE_ID is 7 orders before one with 3, because labels are compared,
                // not ids. String.compareTo is case-sensitive, so lower-case labels follow
                // upper-case ones.
                String o1Name = entityTypeNames.get(aObj1.getAttribute(aObj1.getAttributeByName("MDM_ENTITY_TYPE_ID")));
                String o2Name = entityTypeNames.get(aObj2.getAttribute(aObj2.getAttributeByName("MDM_ENTITY_TYPE_ID")));

                return o1Name.compareTo(o2Name);
            }
        };
    }

    private Comparator<Record> getSourceSystemComparator() throws CommandException
    {
        // Same pattern as the entity type comparator, keyed by source system id and ordered by
        // source system label.
        final Map<Integer, String> sourceSystemNames = new HashMap<Integer, String>();

        try
        {
            List<SourceSystem> sourceSystems = sourceSystemDao.list(false, 0, Integer.MAX_VALUE,
                null, true, getDefaultLocale());

            for (SourceSystem aType : sourceSystems)
            {
                sourceSystemNames.put(aType.getId(), aType.getLabel());
            }
        } catch (Throwable th)
        {
            throw new CommandException(th.getLocalizedMessage(), th);
        }

        return new Comparator<Record>()
        {
            @Override
            public int compare(Record aObj1, Record aObj2)
            {
                String o1Name = sourceSystemNames.get(aObj1.getAttribute(aObj1.getAttributeByName("MDM_SRC_SYS_ID")));
                String o2Name = sourceSystemNames.get(aObj2.getAttribute(aObj2.getAttributeByName("MDM_SRC_SYS_ID")));

                return o1Name.compareTo(o2Name);
            }
        };
    }

    private Comparator<Record> getLanguageComparator() throws CommandException
    {
        // Same pattern again, mapping language ids to their labels.
        final Map<Integer, String> languageNames = new HashMap<Integer, String>();

        try
        {
            List<Language> languages = languageDao.list(false, 0, Integer.MAX_VALUE,
                null, true, getDefaultLocale());

            for (Language aLanguage : languages)
            {
                languageNames.put(aLanguage.getId(), aLanguage.getLabel());
            }
        } catch (Throwable th)
        {
            throw new CommandException(th.getLocalizedMessage(), th);
        }

        return new Comparator<Record>()
        {
            @Override
            public int compare(Record aObj1, Record aObj2)
            {
                String o1Name = languageNames.get(aObj1.getAttribute(aObj1.getAttributeByName("MDM_LANGUAGE_ID")));
                String o2Name = languageNames.get(aObj2.getAttribute(aObj2.getAttributeByName("MDM_LANGUAGE_ID")));

                return o1Name.compareTo(o2Name);
            }
        };
    }

    public void setEntityTypeDao(EntityTypeDAO aDao)
    {
        entityTypeDao = aDao;
    }

    public void setSourceSystemDao(SourceSystemDAO aDao)
    {
        sourceSystemDao = aDao;
    }

    public void setLanguageDao(LanguageDAO aDao)
    {
        languageDao = aDao;
    }
}
