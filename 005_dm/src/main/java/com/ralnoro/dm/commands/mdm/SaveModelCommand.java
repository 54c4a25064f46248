/*
 * Saves one model object through the DAO that matches its runtime type, and keeps what the DAO
 * returns as the result. A caller injects the DAOs through the setters, then calls one of the
 * execute overloads. These store the object and flags, then hand off to the inherited execute. run
 * chooses between a plain save and a record plugin save. DAO failures become CommandExceptions
 * with localized messages, except a remediation intercept, which leaves a null result.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.InterceptedByRemediationException;
import com.ralnoro.dm.dao.PartialSaveException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.HierarchyTypeDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.database.Session;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.HierarchyType;
import com.ralnoro.dm.mdm.model.Language;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.impl.RecordImpl;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.dao.DuplicateKeyException;

/**
 * Any model object can have a create/update command
 */
public class SaveModelCommand extends AbstractJdbcDAOCommand<ModelObjectImpl> {
    /**
     * Holds the object to save until run replaces it with the object the DAO returns, or with null
     * when remediation intercepts the save.
     */
    ModelObjectImpl modelObject = null;

    private RecordDAO entityDao;
    private EntityTypeDAO entityTypeDao;
    private SourceSystemDAO sourceSystemDao;
    private LanguageDAO languageDao;
    private RelationshipTypeDAO relationshipTypeDao; 
    private HierarchyTypeDAO hierarchyTypeDao;
    /**
     * Both flags start false and only the four-argument execute changes them; nothing resets
     * isPluginSave, so it stays true for later calls on the same instance.
     */
    private Boolean isWorkflowContext=false;
    private Boolean isPluginSave=false;

    /**
     * Execute this command
     * @param modelObject
     * @throws CommandException
     */
    public SaveModelCommand execute(DfxPrincipal principal, Session dbSession, ModelObjectImpl modelObject) throws CommandException{
        this.modelObject = modelObject;
        super.execute(principal);
        return(this);
    }

    /**
     * Execute this command
     * @param modelObject
     * @throws CommandException
     */
    public SaveModelCommand execute(DfxPrincipal principal, Session dbSession, ModelObjectImpl modelObject, Boolean isWorkflowContext) throws CommandException{
        this.modelObject = modelObject;
        this.isWorkflowContext = isWorkflowContext;
        // This routes run to pluginSave, which casts the DAO to RecordDAO and the object to
        // RecordImpl. Any other model fails a cast, and the Throwable branch reports that as a
        // save failure.
        this.isPluginSave = true;
        super.execute(principal);
        return(this);
    }
    
    /**
     * Run this command
     */
    protected void run() throws CommandException {
        try{
        	AbstractJdbcDAO dao = getDaoFor(modelObject);
        	if(!isPluginSave) this.modelObject = (ModelObjectImpl) dao.save(getPrincipal(), this.modelObject, this.getDefaultLocale());
        	else this.modelObject = (ModelObjectImpl) ((RecordDAO)dao).pluginSave(getPrincipal(), (RecordImpl)modelObject, this.getDefaultLocale(),this.isWorkflowContext);
        } catch (InterceptedByRemediationException ibre) {
            // A remediation intercept is not an error: the command completes normally with a null
            // result, so callers must check getResult for null.
            Logger.getLogger(this.getClass()).log(Level.DEBUG, "Record save intercepted by remediation");
            // Swallow this exception and make modelObject null, to indicate that nothing was really saved
            // to the database
            this.modelObject = null;
        } catch(PartialSaveException pse){
        	String remappedMessage = pse.getLocalizedMessage();
        	// Only these two reasons get a remapped message; any other reason keeps the
        	// exception's own localized text. The entity-type case casts the updated object to
        	// EntityType to name its type.
        	if(PartialSaveException.REASON.ASSOCIATIONS_IN_USE == pse.getReason()){
        		remappedMessage = Messages.msgAssociationsInUse(this.getDefaultLocale());
        	}
        	else if (PartialSaveException.REASON.ENTITYTYPE_IN_USE == pse.getReason()){
        		remappedMessage = Messages.msgEntityTypeInUse(((EntityType)pse.getUpdatedObject()).getType(),this.getDefaultLocale());
        	}
        	// The new exception keeps the same updated object and becomes the cause of the
        	// CommandException thrown next.
        	pse = new PartialSaveException(remappedMessage, pse.getUpdatedObject());
        	throw new CommandException(Messages.msgSaveFailed(this.getDefaultLocale()),pse);
        } catch(DuplicateKeyException dke){
        	throw new CommandException(Messages.msgAlreadyExists(this.getDefaultLocale()),dke);
        } catch (CommandException ce) {
            // This catch must come before the Throwable one, so that a CommandException from
            // getDaoFor keeps its unsupported-type message instead of being rewrapped as a save
            // failure.
            throw (ce);
        } catch(Throwable th){
            throw new CommandException(Messages.msgSaveFailed(this.getDefaultLocale()), th);
        }
    }

    /**
     * Based on the object type to be saved, retrieve the correct DAO to handle the save
     * 
     * @param aModel
     * @return The appropriate DAO to save this model type
     * @throws CommandException Thrown if model type is not yet supported
     */
    private AbstractJdbcDAO getDaoFor(ModelObject aModel) throws CommandException {
        // The tests run in this order and the first match wins, so an object implementing more
        // than one of these types gets the earlier DAO. A null model matches none and reaches the
        // else branch, where getClass() throws a NullPointerException that run reports as a save
        // failure.
        if (aModel instanceof Record) {
            return entityDao;
        }
        else if (aModel instanceof EntityType) {
            return entityTypeDao;            
        }
        else if (aModel instanceof SourceSystem) {
            return sourceSystemDao;
        }
        else if(aModel instanceof Language){
            return languageDao;
        }
        else if(aModel instanceof RelationshipType) {
        	    return relationshipTypeDao;
        } else if(aModel instanceof HierarchyType) {
        	    return hierarchyTypeDao;
        }
        else {
            throw new CommandException(Messages.msgUnsupportedModelType(aModel.getClass().getName(), getDefaultLocale()));
        }
    }

    public ModelObjectImpl getResult(){
        return(modelObject);
    }

    public void setEntityDao(RecordDAO entityDao) {
        this.entityDao = entityDao;
    }

    public void setEntityTypeDao(EntityTypeDAO entityTypeDao){
        this.entityTypeDao = entityTypeDao;
    }

    public void setSourceSystemDao(SourceSystemDAO sourceSystemDao) {
        this.sourceSystemDao = sourceSystemDao;
    }

    public void setLanguageDao(LanguageDAO languageDao){  
        this.languageDao = languageDao; 
    }
    
    public void setRelationshipTypeDao(RelationshipTypeDAO relationshipTypeDao) {
        this.relationshipTypeDao = relationshipTypeDao;  
        }
    
    public void setHierarchyTypeDao(HierarchyTypeDAO hierarchyTypeDao) {
        this.hierarchyTypeDao = hierarchyTypeDao;
    }
}
