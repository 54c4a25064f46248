/*
 * Imports a model artifact read from an input stream into the current model by SAX-parsing it with
 * a MetHandler. execute stores the selected models, puts the stream in the inherited input field,
 * then hands off to the inherited execute. run builds the handler from the principal, the locale,
 * the existing models, the selected models, the data types and five DAOs. It also passes the
 * results list, so getResults returns whatever the handler adds to that list.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.HierarchyTypeDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.tools.MetHandler;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * ImportModelCommand imports a model managed artifact into the current model.
 * 
 */
public class ImportModelCommand extends AbstractImportCommand {

    private AdminMetadata selectedModels;
    /**
     * One list per instance, created here and handed to the handler. It is never cleared, so a
     * second run on the same instance appends to it.
     */
    private List<Pair<ModelObject, String>> results = new ArrayList<Pair<ModelObject, String>>();
    private EntityTypeDAO entityTypeDao;
    private SourceSystemDAO sourceSystemDao;
    private LanguageDAO languageDao;
    private RelationshipTypeDAO relationshipTypeDao;
    private HierarchyTypeDAO hierarchyTypeDao;

    public void execute(DfxPrincipal principal, InputStream input,
            AdminMetadata selectedModels) throws CommandException {
        this.selectedModels = selectedModels;
        this.input = input;
        super.execute(principal);
    }

    @Override
    protected void run() throws CommandException {
        modelLoader.setDefaultLocale(getDefaultLocale());
        MetHandler handler = new MetHandler(getPrincipal(),
                this.getDefaultLocale(), results,
                getExistingModels(), selectedModels, getDataTypes(),
                entityTypeDao, sourceSystemDao, languageDao,
                relationshipTypeDao, hierarchyTypeDao);
        try {
            // The stream is wrapped as-is and not closed here, so the caller keeps ownership of
            // it.
            getParser(handler).parse(new InputSource(input));
        } catch (Throwable th) {
            // On any failure the handler's parse stack is printed first. The error is then
            // rethrown with its localized message as text and itself as cause.
            handler.printParseStack();
            throw new CommandException(th.getLocalizedMessage(), th);
        }
    }

    public List<Pair<ModelObject, String>> getResults() {
        return results;
    }

    /**
     * @param entityTypeDao the entityTypeDao to set
     */
    public void setEntityTypeDao(EntityTypeDAO entityTypeDao) {
        this.entityTypeDao = entityTypeDao;
    }

    /**
     * @param sourceSystemDao the sourceSystemDao to set
     */
    public void setSourceSystemDao(SourceSystemDAO sourceSystemDao) {
        this.sourceSystemDao = sourceSystemDao;
    }

    /**
     * @param languageDao the languageDao to set
     */
    public void setLanguageDao(LanguageDAO languageDao) {
        this.languageDao = languageDao;
    }

    /**
     * @param relationshipTypeDao the relationshipTypeDao to set
     */
    public void setRelationshipTypeDao(RelationshipTypeDAO relationshipTypeDao) {
        this.relationshipTypeDao = relationshipTypeDao;
    }

    /**
     * @param hierarchyTypeDao the hierarchyTypeDao to set
     */
    public void setHierarchyTypeDao(HierarchyTypeDAO hierarchyTypeDao) {
        this.hierarchyTypeDao = hierarchyTypeDao;
    }

}
