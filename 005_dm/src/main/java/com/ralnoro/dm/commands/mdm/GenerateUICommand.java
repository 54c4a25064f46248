/*
 * Produces UI content for one entity type from a chosen template. execute resolves the template,
 * then picks the first entity type visible to the principal's groups whose type name matches,
 * ignoring case. It also collects that type's live derived types and its chain of ancestors, and
 * only then calls the inherited execute. run passes all of this, with the principal's lower-cased
 * group names, to the generator and keeps the returned text for getResults.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.tools.UIGenerator;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.dm.model.util.Function;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GenerateUICommand extends AbstractCommand {

    private EntityType type;
    private UIGenerator.Template template;
    private String contents;
    private Set<EntityType> derivedTypes;
    private Set<EntityType> ancestorTypes;
    private UIGenerator generator;
    private EntityTypeDAO entityTypeDao;

    public GenerateUICommand execute(DfxPrincipal principal,
                                     String typeName, String templateName) throws CommandException {
        try {
            // valueOf needs the exact enum constant name. An unknown name throws
            // IllegalArgumentException, which the catch below wraps.
            template = UIGenerator.Template.valueOf(templateName);

            List<EntityType> entityTypeExtent = entityTypeDao.list(false, 0, Integer.MAX_VALUE, (String)null, true, getDefaultLocale());
            // The match is searched only among the types allowed for the principal's groups.
            // Derived types, in contrast, are searched in the full unfiltered extent.
            List<EntityType> entityTypes = entityTypeDao.subsetEntityTypesBasedOnGroups(entityTypeExtent, principal.getGroups());

            type = (EntityType) CollectionUtils.first(entityTypes, new Function<Boolean, EntityType>() {

                    @Override
                    public Boolean eval(EntityType candidate) {
                        return candidate.getType().equalsIgnoreCase(typeName);
                    }
                });

            // A type counts as derived when it is not retired and has a go-live value. It must
            // also differ in id from the selected type, and type.isDescendant(other) must hold.
            derivedTypes = new HashSet<EntityType>();
            for (EntityType other : entityTypeExtent) {
                if (!other.isRetired() && null != other.getGoLive())
                    if (other.getId() != type.getId() && type.isDescendant(other)) {
                        derivedTypes.add(other);
                    }
            }

            // The set holds the selected type itself plus every parent up to the root. For C with
            // parent B and grandparent A, it becomes {C, B, A}.
            ancestorTypes = new HashSet<EntityType>();

            EntityType parent = type.getParent();
            ancestorTypes.add(type);
            while (parent != null) {
                ancestorTypes.add(parent);
                parent = parent.getParent();
            }

            super.execute(principal);
        } catch (Throwable x) {
            // The cause is wrapped when present; a throwable that has no cause is wrapped itself.
            throw new CommandException(x.getCause() != null ? x.getCause() : x);
        }
        return this;
    }

    protected void run() throws CommandException {
        Set<String> groupNames = new HashSet<String>();

        // Group names are lower-cased before use, so names that differ only in case collapse into
        // one entry.
        for (String principalGroup : getPrincipal().getGroups()) {
            groupNames.add(principalGroup.toLowerCase());
        }

        try {
            contents = generator.generate(type, template, ancestorTypes, derivedTypes, groupNames);
        } catch (IOException x) {
            // Only IOException is caught here; the generator's other exceptions propagate
            // unchanged.
            throw new CommandException(x);
        }
    }

    public String getResults() {
        return contents;
    }

    public UIGenerator getGenerator() {
        return generator;
    }

    public void setGenerator(UIGenerator generator) {
        this.generator = generator;
    }

    public EntityTypeDAO getEntityTypeDao() {
        return entityTypeDao;
    }

    public void setEntityTypeDao(EntityTypeDAO dao) {
        this.entityTypeDao = dao;
    }
}
