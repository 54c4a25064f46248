/*
 * execute stores the selected models and the caller's stream in the inherited input field, then
 * hands the principal to the inherited execute. run gives the inherited model loader the default
 * locale and builds a MetHandler from the principal, the locale, the results list, the existing
 * models, the selection, the data types and the five DAOs. It then feeds the stream through the
 * parser that getParser returns for that handler. The DAOs must be set through the setters before
 * execute, because run reads the fields when it builds the handler.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.HierarchyTypeDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.model.MetaModelObject;
import com.ralnoro.dm.mdm.tools.MetHandler;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * Parses an XML model file and imports the selected models from it.
 */

public class ImportModelCommand extends AbstractImportCommand {
    private AdminMetadata selectedModels;

    /**
     * Passed to MetHandler itself, so whatever the handler adds is what getResults returns; run
     * does not clear it.
     */
    private List<Pair<MetaModelObject, String>> results = new ArrayList<Pair<MetaModelObject, String>>();

    public ImportModelCommand() {
    }

    public void execute(DfxPrincipal principal, InputStream in, AdminMetadata selectedModels) throws CommandException {
        this.selectedModels = selectedModels;
        this.input = in;
        super.execute(principal);
    }

    /**
     * {@inheritDoc}
     */
    protected void run() throws CommandException {
        // modelLoader is inherited, and it is given the locale before parsing starts.
        modelLoader.setDefaultLocale(getDefaultLocale());

        MetHandler handler = new MetHandler(this.getPrincipal(), this.getDefaultLocale(), results, getExistingModels(), selectedModels, this.getDataTypes(),
                this.entityTypeDao, this.sourceSystemDao, this.languageDao, this.relationshipTypeDao, this.hierarchyTypeDao);

        // now parse that metadata file
        try {
            // The raw stream is wrapped as a byte-stream InputSource, so the SAX parser works out
            // the character encoding from the XML itself.
            getParser(handler).parse(new InputSource(input));
        } catch (Throwable th) {
            // The handler's parse stack is printed before every failure is rethrown as a
            // CommandException carrying the cause.
            handler.printParseStack();
            throw new CommandException(th);
        }
    }

    public List<Pair<MetaModelObject, String>> getResults() {
        return results;
    }

    /**
     * Each of these DAOs is only handed to MetHandler in run; this class makes no calls on them.
     */
    private EntityTypeDAO entityTypeDao;

    private SourceSystemDAO sourceSystemDao;

    private LanguageDAO languageDao;

    private RelationshipTypeDAO relationshipTypeDao;

    private HierarchyTypeDAO hierarchyTypeDao;

    public void setEntityTypeDao(EntityTypeDAO entityTypeDao) {
        this.entityTypeDao = entityTypeDao;
    }

    public void setSourceSystemDao(SourceSystemDAO sourceSystemDao) {
        this.sourceSystemDao = sourceSystemDao;
    }

    public void setLanguageDao(LanguageDAO languageDao) {
        this.languageDao = languageDao;
    }

    public void setRelationshipTypeDao(RelationshipTypeDAO relationshipTypeDao) {
        this.relationshipTypeDao = relationshipTypeDao;
    }

    public void setHierarchyTypeDao(HierarchyTypeDAO hierarchyTypeDao) {
        this.hierarchyTypeDao = hierarchyTypeDao;
    }
}
