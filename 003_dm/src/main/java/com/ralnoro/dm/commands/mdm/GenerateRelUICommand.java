package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.tools.UIGenerator;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.dm.model.util.Function;

import java.io.IOException;
import java.util.List;

/**
 * Command to generate a user interface for a given relationship type
 */
public class GenerateRelUICommand extends AbstractCommand {

    private RelationshipType type;
    private UIGenerator.Template template;
    private String contents;
    private UIGenerator generator;
    private RelationshipTypeDAO relationshipTypeDao;

    /**
     * Constructs a command to generate a user interface for a given
     * relationship type.
     */
    public GenerateRelUICommand() {
        super();
    }

    /**
     * Sets the parameters and executes the command. The caller must use
     * {@link #getResults()} to retrieve the results.
     *
     * @param principal the user or process that is executing the command.
     * @param typeName the name of the relationship type to be processed.
     * @param templateName the name of the template to use for generation.
     * @return a reference to this command.
     * @throws CommandException see {@link AbstractCommand#execute(DfxPrincipal)}.
     */
    public GenerateRelUICommand execute(DfxPrincipal principal, String typeName, String templateName) throws CommandException {
        try {
            // Template.valueOf throws IllegalArgumentException for an unknown name, and a null
            // name throws NullPointerException. Either one is caught below and rewrapped.
            this.template = UIGenerator.Template.valueOf(templateName);
            // The whole extent is read in one page (offset 0, Integer.MAX_VALUE rows). This lets
            // the name lookup below run in memory.
            List<RelationshipType> relTypeExtent = relationshipTypeDao.list(false, 0, Integer.MAX_VALUE, (String) null, true, getDefaultLocale());
            // The first type whose name matches, ignoring case, wins. If nothing matches, type
            // stays null and the generator is still run with it.
            type = (RelationshipType) CollectionUtils.first(relTypeExtent, new Function<Boolean, RelationshipType>() {
                @Override
                public Boolean eval(RelationshipType candidate) {
                    // Each candidate must have a non-null relationship type name, otherwise this
                    // throws.
                    return candidate.getRelationshipType().equalsIgnoreCase(typeName);
                }
            });
            // The inherited execute drives run(). Type and template must be set before this call.
            super.execute(principal);
            return this;
        } catch (Throwable x) {
            
            // The caught exception is kept whole as the cause, so its message is not lost.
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
        try {
            // The generator must be injected through setGenerator before execute, otherwise this
            // throws NullPointerException.
            contents = generator.generate(type, template);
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
     * @return the relationshipTypeDao
     */
    public RelationshipTypeDAO getRelationshipTypeDao() {
        return relationshipTypeDao;
    }

    /**
     * @param dao the relationshipTypeDao to set
     */
    public void setRelationshipTypeDao(RelationshipTypeDAO dao) {
        this.relationshipTypeDao = dao;
    }
}
