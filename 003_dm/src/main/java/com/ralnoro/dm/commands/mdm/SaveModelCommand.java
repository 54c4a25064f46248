/*
 * Saves one model object through the DAO that matches its type and keeps the saved object as the
 * command's result. Both execute overloads store the object before the base execute; the
 * four-argument one also marks the save as a plugin save carrying the given workflow flag. DAOs
 * are injected through setters, and a type with no DAO or a failing save is reported as a
 * CommandException with a localized message. A save intercepted by remediation is not an error but
 * leaves getResult returning null.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.InterceptedByRemediationException;
import com.ralnoro.dm.dao.PartialSaveException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.EntityTypeSourceDAO;
import com.ralnoro.dm.dao.mdm.HierarchyTypeDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.database.Session;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.EntityTypeSource;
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
 * This command provides a generic interface for saving any of the {@link ModelObject}s.
 * 
 */
public class SaveModelCommand extends AbstractJdbcDAOCommand<ModelObjectImpl> {

	/**
	 * Holds the object to save before the run, and afterwards the object the DAO returned, or null
	 * after a remediation intercept.
	 */
	ModelObjectImpl modelObject = null;
	private RecordDAO entityDao;
	private EntityTypeDAO entityTypeDao;
	private SourceSystemDAO sourceSystemDao;
	private LanguageDAO languageDao;
	private RelationshipTypeDAO relationshipTypeDao;
	private HierarchyTypeDAO hierarchyTypeDao;
	private EntityTypeSourceDAO entityTypeSourceDao;
	private Boolean isWorkflowContext = false;
	/**
	 * Set only by the four-argument execute; when true, run sends the object through
	 * RecordDAO.pluginSave instead of the generic save.
	 */
	private Boolean isPluginSave = false;

	public SaveModelCommand execute(DfxPrincipal principal, Session session, ModelObjectImpl retireObject) throws CommandException {
		modelObject = retireObject;
		super.execute(principal);
		return this;
	}

	public SaveModelCommand execute(DfxPrincipal principal, Session session,
	                                ModelObjectImpl retireObject, Boolean isWorkflowContext) throws CommandException {
		modelObject = retireObject;
		this.isWorkflowContext = isWorkflowContext;
		isPluginSave = true;
		super.execute(principal);
		return this;
	}

	/**
	 * Saves the model object with the DAO matching its type; a plugin save goes through the record DAO. The result
	 * is null when the save was intercepted by remediation.
	 * 
	 * @throws CommandException
	 */

	protected void run() throws CommandException {
		try {
			AbstractJdbcDAO dao = getDaoFor(modelObject);
			// A plugin save casts the DAO to RecordDAO and the object to RecordImpl, so only
			// records can take this path; any other object fails the cast and ends in the
			// catch-all as a save failure.
			modelObject = (!isPluginSave ? dao.save(this.getPrincipal(), modelObject, getDefaultLocale())
			        : ((RecordDAO) dao).pluginSave(this.getPrincipal(),
			                (RecordImpl) modelObject,
			                getDefaultLocale(),
			                isWorkflowContext));
		} catch (InterceptedByRemediationException ibre) {
			Logger.getLogger(this.getClass()).log(Level.DEBUG,
			        "Record save intercepted by remediation");
			modelObject = null;
		} catch (PartialSaveException pse) {
			String remappedMessage = pse.getLocalizedMessage();
			// Replaces the message with a localized one for the two known reasons while keeping
			// the updated object, so the caller can still see what was saved; any other reason
			// keeps the original localized message.
			if (PartialSaveException.REASON.ASSOCIATIONS_IN_USE == pse.getReason()) {
				remappedMessage = Messages.msgAssociationsInUse(this.getDefaultLocale());
			} else if (PartialSaveException.REASON.ENTITYTYPE_IN_USE == pse.getReason()) {
				// This reason is expected to carry an EntityType, whose type is put into the
				// message.
				remappedMessage = Messages.msgEntityTypeInUse(((EntityType) pse.getUpdatedObject()).getType(),
				        this.getDefaultLocale());
			}
			PartialSaveException pse1 = new PartialSaveException(remappedMessage, pse.getUpdatedObject());
			throw new CommandException(Messages.msgSaveFailed(this.getDefaultLocale()),
			        pse1);
		} catch (DuplicateKeyException dke) {
			// A duplicate key is reported as an already-exists error rather than a generic save
			// failure.
			throw new CommandException(Messages.msgAlreadyExists(this.getDefaultLocale()), dke);
		} catch (CommandException ce) {
			// Rethrown as is so the unsupported-type message from getDaoFor is not rewrapped as a
			// generic save failure.
			throw ce;
		} catch (Throwable th) {
			throw new CommandException(Messages.msgSaveFailed(this.getDefaultLocale()),
			        th);
		}
	}

	/*
	 * Private methods
	 */

	private AbstractJdbcDAO getDaoFor(ModelObject aModel)
 throws CommandException {
		// Checks run in this order and the first match wins, so an object that is both a Record
		// and another listed type goes to the record DAO.
		if (aModel instanceof Record) {
			return entityDao;
		}
		if (aModel instanceof EntityType) {
			return entityTypeDao;
		}
		if (aModel instanceof SourceSystem) {
			return sourceSystemDao;
		}
		if (aModel instanceof Language) {
			return languageDao;
		}
		if (aModel instanceof RelationshipType) {
			return relationshipTypeDao;
		}
		if (aModel instanceof HierarchyType) {
			return hierarchyTypeDao;
		}
		if (aModel instanceof EntityTypeSource) {
			return entityTypeSourceDao;
		}
		
		// Reached for any type without a DAO; a null model fails here on getClass and is reported
		// by run's catch-all as a save failure.
		throw new CommandException(Messages.msgUnsupportedModelType(aModel.getClass().getName(),
				this.getDefaultLocale()));
	}

	/*
	 * Getters and Setters
	 */

	public ModelObjectImpl getResult() {
		// Null after a remediation intercept; otherwise the object the DAO returned, which can be
		// a different instance from the one passed in.
		return this.modelObject;
	}

	public void setEntityDao(RecordDAO entityDao) {
		this.entityDao = entityDao;
	}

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

	public void setEntityTypeSourceDao(EntityTypeSourceDAO entityTypeSourceDao) {
		this.entityTypeSourceDao = entityTypeSourceDao;
	}
}
