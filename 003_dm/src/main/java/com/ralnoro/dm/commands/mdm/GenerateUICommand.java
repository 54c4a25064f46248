package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.tools.UIGenerator;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.dm.model.util.Function;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Command to generate a user interface for a given entity type
 */
public class GenerateUICommand extends AbstractCommand {

    private EntityType type;
    private UIGenerator.Template template;
    private String contents;
    private Set<EntityType> derivedTypes;
    private Set<EntityType> ancestorTypes;
    private UIGenerator generator;
    private EntityTypeDAO entityTypeDao;

    /**
     * Constructs a command to generate a user interface for a given entity
     * type.
     */
    public GenerateUICommand() {
        super();
    }

    /**
     * Sets the parameters and executes the command. The caller must use
     * {@link #getResults()} to retrieve the results.
     *
     * @param principal the user or process that is executing the command.
     * @param typeName the name of the entity type to be processed.
     * @param templateName the name of the template to use for generation.
     * @return a reference to this command.
     * @throws CommandException see {@link AbstractCommand#execute(DfxPrincipal)}.
     */
    public GenerateUICommand execute(DfxPrincipal principal, String typeName, String templateName) throws CommandException {
        try {
            // An unknown template name fails here, before any DAO call.
            this.template = UIGenerator.Template.valueOf(templateName);
            List<EntityType> entityTypeExtent = entityTypeDao.list(false, 0, Integer.MAX_VALUE, (String) null, true, getDefaultLocale());
            // The lookup is limited to types visible to the principal's groups. A type the
            // principal cannot see is reported as not found.
            List<EntityType> entityTypes = entityTypeDao.subsetEntityTypesBasedOnGroups(entityTypeExtent, principal.getGroups());
            type = (EntityType) CollectionUtils.first(entityTypes, new Function<Boolean, EntityType>() {
                @Override
                public Boolean eval(EntityType candidate) {
                    return candidate.getType().equalsIgnoreCase(typeName);
                }
            });
            // A missing type is reported with a localized message rather than a
            // NullPointerException later. The CommandException is rethrown as it is by the catch
            // below.
            if (null == type) {
                throw new CommandException(Messages.msgEntityTypeNotFound(typeName, getDefaultLocale()));
            }
            this.derivedTypes = new HashSet<>();
            // Derived types are drawn from the full extent, not the group subset. Only live,
            // non-retired types other than the target itself qualify.
            for (EntityType other : entityTypeExtent) {
                if (! other.isRetired() && null != other.getGoLive()) {
                    // The ids are compared with equals, so they must be non-null.
                    if (!other.getId().equals(type.getId()) && type.isDescendant(other)) {
                        this.derivedTypes.add(other);
                    }
                }
            }

            // set up the given type and its ascendants in a set for use in add/update screen
            ancestorTypes = new HashSet<>();
            EntityType parent = type.getParent();
            // always add oneself to the set of ancestorTypes
            ancestorTypes.add(type);
            // add all the ascendants of the entity (parent, grandparent, etc..)
            while (parent != null) {
                ancestorTypes.add(parent);
                parent = parent.getParent();
            }

            super.execute(principal);
            return this;

        } catch (CommandException ce) {
            throw ce;
        } catch (Throwable x) {
            // Any other failure is wrapped, keeping the original exception as the cause.
            throw new CommandException(x);
        }
    }

    /**
     * Generates the user interface
     * 
     * @throws CommandException if there is any error processing the command
     */
    @Override
    protected void run() throws CommandException {
        Set<String> groupNames = new HashSet<>();
        for (String principalGroup : getPrincipal().getGroups()) {
            // Group names are lowercased so the generator can compare them without regard to case.
            groupNames.add(principalGroup.toLowerCase());
        }
        try {
            contents = generator.generate(type, template, ancestorTypes, derivedTypes, groupNames);
        } catch (IOException x) {
            
            throw new CommandException(x);
        }
    }

    /**
     * Gets the generated user interface
     * 
     * @return the generated contents
     */

    public String getResults() {
        return contents;
    }

    /**
     * @return the generator
     */
    public UIGenerator getGenerator() {
        return generator;
    }

    /**
     * @param generator the generator to set
     */
    public void setGenerator(UIGenerator generator) {
        this.generator = generator;
    }

    /**
     * @return the entityTypeDao
     */
    public EntityTypeDAO getEntityTypeDao() {
        return entityTypeDao;
    }

    /**
     * @param dao the entityTypeDao to set
     */
    public void setEntityTypeDao(EntityTypeDAO dao) {
        this.entityTypeDao = dao;
    }
}
