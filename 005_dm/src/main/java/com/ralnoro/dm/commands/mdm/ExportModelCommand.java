/*
 * Gathers the model objects passed to execute, plus every data type from the data type DAO, into
 * one in-memory AdminMetadata, then has a ModelWriter write that store out. execute sorts the
 * objects by class and adds entity types so that each parent goes in before its children, then
 * hands over to the inherited execute. run stores the writer's result string and the file name it
 * reports. getResultsAsBytes reads that file back, so it only works after run has set the name.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataTypeDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.HierarchyType;
import com.ralnoro.dm.mdm.model.Language;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.tools.ModelWriter;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExportModelCommand extends AbstractCommand {
	
	
	
	
	/**
	 * Injected through setModelWriter and used by run, so it has to be set before execute.
	 */
	private ModelWriter writer;
	
	/**
	 * Injected through setDataTypeDAO; execute calls it before any other work.
	 */
	private DataTypeDAO dataTypeDao;
	
	// Result of writing the model to XML
	private String token = "";
	
	// Represent an in memory model representation
	private AdminMetadata objectStore = new AdminMetadata();
	
	private String fileName;
	
	public ExportModelCommand execute(DfxPrincipal principal, List<ModelObject> models) throws CommandException {
		
		// Sneak the datatypes in...
		try {
			// Asks for every data type, from offset 0 up to Integer.MAX_VALUE rows; any failure is
			// rethrown as a CommandException whose message embeds the cause's localized text.
			objectStore.setDataTypes(dataTypeDao.list(true, 0, Integer.MAX_VALUE, null, true, getDefaultLocale()));
		} catch (Throwable th) {
			String msg = MessageFormat.format(Messages.msgUnableToExportModel(getDefaultLocale()), th.getLocalizedMessage());
			throw new CommandException(msg, th);
		}
		
		// Ids of entity types whose children are still to be processed
		List<Integer> pendingEntityTypes = new ArrayList<Integer>();
		pendingEntityTypes.add(-1); // -1 means the root of the entity type tree, pull off the top level type
		
		List<EntityType> allEntityTypes = new ArrayList<EntityType>();
		
		// Bucket out the values so they can be exported as the correct element
		// during the XML generation step
		for (ModelObject modelObject : models) {
			// Objects of any other class are skipped; entity types are held back so the loop below
			// can order them.
			if (modelObject instanceof EntityType)
				allEntityTypes.add((EntityType) modelObject); 
			else if (modelObject instanceof Language)
				objectStore.addLanguage((Language) modelObject);
			else if (modelObject instanceof SourceSystem)
				objectStore.addSourceSystem((SourceSystem) modelObject);
			else if (modelObject instanceof RelationshipType)
				objectStore.addRelationshipType((RelationshipType) modelObject);
			else if (modelObject instanceof HierarchyType)
				objectStore.addHierarchyType((HierarchyType) modelObject);
		}
		
		// Add entity types parents first, walking the tree from the root
		while (!pendingEntityTypes.isEmpty()) {
			// Each id taken from the front adds the type with that id and queues its children's
			// ids. For A (id 1, parent -1) and B (id 2, parent 1), the -1 pass queues 1, the 1
			// pass adds A and queues 2, and the 2 pass adds B. Types whose parent chain never
			// reaches -1 are never added.
			Integer current = pendingEntityTypes.remove(0); 
			
			Iterator<EntityType> e = allEntityTypes.iterator();
			while (e.hasNext()) {
				EntityType et = e.next();
				
                if (et.getId().equals(current)) {
                    e.remove();
                    objectStore.addEntityType(et);
                }
                else if (current.equals(et.getParentId()))
                    pendingEntityTypes.add(et.getId());
            }

		}

        super.execute(principal);
        return this;
    }
    
    /**
     * {@inheritDoc}
	
	 */
    protected void run() throws CommandException {
		try {
			this.token = writer.writeToXML(objectStore, getDefaultLocale());
			// Read after writing so that getResultsAsBytes can load the file the writer just
			// produced.
			fileName = writer.getFileName();
		}
		catch (Throwable th) {
			String msg = MessageFormat.format(Messages.msgUnableToExportModel(getDefaultLocale()), th.getLocalizedMessage());
			throw new CommandException(msg, th);
		}
	}
    
    public String getResults() {
        return token;
    }
    
    
    public byte[] getResultsAsBytes() throws CommandException {
        return this.exportFileAsBytes(fileName);
    }
    
    
    public byte[] exportFileAsBytes(String filePath) throws CommandException {
        File file = new File(filePath);
    	// The buffer is sized from the file's current length and filled by one read call. A
    	// missing file surfaces as a CommandException from the stream constructor, and errors on
    	// close are ignored.
    	byte[] bytes = new byte[(int)file.length()];
        FileInputStream inputStream = null;
        
        try {
            if(file != null) {
            	bytes = new byte[(int) file.length()];
                inputStream = new FileInputStream(file);
                inputStream.read(bytes);
            }
        	return bytes;
        
        }
        catch (Throwable th) {
            throw new CommandException(Messages.msgUnableToGenerateExport(getDefaultLocale()), th);
		}
        finally {
            try {
                if (null != inputStream)
                    inputStream.close();
            }
            catch (IOException ioe) {
            }
        }
    }
    


    public void setModelWriter(ModelWriter writer) {
        this.writer = writer;
    }
    
    
    public void setDataTypeDAO(DataTypeDAO dataTypeDao) {
        this.dataTypeDao = dataTypeDao;
    }
    
}
