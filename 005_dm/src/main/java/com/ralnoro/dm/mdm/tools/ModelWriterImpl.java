package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.HierarchyLevel;
import com.ralnoro.dm.mdm.model.HierarchyType;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.RelationshipTypeMatch;
import com.ralnoro.dm.model.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * This class implements the Metadata Model Writer, exporting the metadata model through a Velocity template.
 *
 */
public class ModelWriterImpl implements ModelWriter {
    /**
     * Set on each writeToXML call and read by the lookup methods the template calls back into, so
     * those methods only work during or after an export.
     */
    private AdminMetadata model;
    /**
     * Path of the last MET file written; stays null until writeToXML reaches the point of opening
     * the file.
     */
    private String filename = null;

    @Override
    public String writeToXML(AdminMetadata model, String locale) throws IOException {
       // Stored before the merge because the template calls methods on this object that read the
       // model, for example getEntityTypeById.
       this.model = model;        
       PrintWriter w = null;
       // A fresh random directory name on every call keeps concurrent or repeated exports from
       // overwriting each other's sasmdm.met.
       String tempDir = getTempDirname();
       VelocityEngine velocityEngine = new VelocityEngine();
       // Load the velocity templates from the classpath
       velocityEngine.setProperty("resource.loader", "class");
       velocityEngine
           .setProperty("class.resource.loader.class",
               "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
       // Both encodings are fixed to UTF-8 to match the PrintWriter below, so non-ASCII model
       // names are read and written the same way.
       velocityEngine.setProperty("input.encoding", "UTF-8");
       velocityEngine.setProperty("output.encoding", "UTF-8");
       // Turn off velocity logging messages
       velocityEngine.setProperty("runtime.log.logsystem.class",
           "org.apache.velocity.runtime.log.NullLogSystem");
       // Any failure, including errors from init or the merge, is rethrown as an IOException, so
       // callers deal with a single exception type.
       try {
           velocityEngine.init();
           // Create the context to hold the velocity replacement parameter values
           VelocityContext context = new VelocityContext();
           // This class will be used to create the attribute-specific calls
           context.put("generator", this);
           context.put("sourcesystems", model.getSourceSystems());
           context.put("languages", model.getLanguages());
           context.put("entitytypes", model.getEntityTypes());
           context.put("hierarchyTypes", model.getHierarchyTypes());
           context.put("currentTime", new Date());
           context.put("locale", locale);
           // Open the output file

           filename = getJobFilename(tempDir);
           // Opened only after the context is built, so a failure while building the context
           // leaves no empty file behind.
           w = new PrintWriter(filename, "UTF-8");

           // Merge the MetadataTemplate with the context and write to w
           velocityEngine.mergeTemplate("qmdm.met.vm", "UTF-8", context, w);
       } catch (Throwable th) {
           // Even on failure the directory may already exist, and filename may already point at a
           // partly written file.
           throw new IOException("Failed to generate export file", th);
       } finally {
           // w is still null if the failure happened before the file was opened, so this check
           // avoids a NullPointerException in finally.
           if (null != w) {
               w.close();
           }
       }
       // Returns only the directory name, not a full path; the full file path is available from
       // getFileName.
       return tempDir;
   }    
    
    
    /**
     * Get the type name of an EntityType by id from the model
     * @param id
     * @return the entity type name
     */
    public String getEntityTypeById (Integer id) {
    	// Returns the first match; null if no entity type has this id or id is null while no type
    	// has a null id.
    	for (EntityType aType : model.getEntityTypes()) {
            if (ObjectUtils.equals(aType.getId(), id)) {
                return aType.getType();           
            }
        }
    	
    	return null;
    }

    /**
     * Get AttributeType by id from the model
     * @param entityTypeId and AttributeType id
     * @return AttributeType
     */
    public AttributeType getAttributeTypeBy(Integer entityTypeId, Integer attributeTypeId) {
    	// An id match with no such attribute keeps scanning, so entity types that share an id are
    	// all searched.
    	for (EntityType aType : model.getEntityTypes()) {
            if (ObjectUtils.equals(aType.getId(), entityTypeId)) {
            	AttributeType at = aType.getAttributeTypeById(attributeTypeId);
            	if (null != at)
                return at;
            }
        }
    	
    	return null;
    }
    
    /**
     * Get RelationshipTypes of an EntityType from the model
     * @param type
     * @return List<RelationshipType>
     */
    public List<RelationshipType> getRelationshipTypesByEntityType(String type) {
        // A null type gives null rather than an empty list, so template code has to handle null.
        if (type == null) {
            return null;
        }
        return model.getRelationshipTypesByEntity(type);      
    }    

    /**
     * Obtain the relationship type name by its id from the model
     * @param id
     * @return
     */
    public String getRelationshipTypeNameById(Integer id) {
        if (id == null) {
            return null;
        } else {
            RelationshipType relationshipType = model.getRelationshipTypeById(id);
            if (relationshipType == null) {
                return null;
            } else {
                return relationshipType.getRelationshipType();
            }
            
        }
    }

    /**
     * For example "dfx-qmdm-" followed by a random UUID, which is resolved under java.io.tmpdir.
     */
    private String getTempDirname() {
        return "dfx-qmdm-"
               + UUID.randomUUID().toString();
    }


    /**
     * Get the temporary job filename containing the MET file.
     * @param tempDirName - the temporary directory resource used for this job
     * @return filename of the temporary job
     * @throws IOException 
     */
    private String getJobFilename(String tempDirName) throws IOException {
        File f = new File(System.getProperty("java.io.tmpdir"), tempDirName);
        if (!f.exists()) {
            // The return value of mkdir is ignored; if it fails, the error only shows up later
            // when the PrintWriter is opened.
            f.mkdir();
        } else if (!f.isDirectory() && f.canWrite()) {
            throw new IOException("Cannot write to temporary directory");
        }
       
        // the job doesn't exist in the temporary directory so we're free to use our generated tempdir name
        String filename = f.getAbsolutePath()
                          + System.getProperty("file.separator")
                          + "sasmdm.met";
        return filename;
    }

    @Override
    public String getFileName() {
        return filename;
    }
    
    /**
     * Tells whether the attribute type contains any child attributes of the entity type
     */
    public boolean hasFluxAttrs(EntityType entityType,AttributeType attrType) {        
       // Builds the whole list just to test whether it is empty; the cost grows with the entity's
       // attributes times their children.
       return  !getFluxAttrs(entityType, attrType).isEmpty();
        
    }
    
    /**
     * Returns a collection of all child attributes contained in the given attribute
     * @param entityType
     * @param attrType
     * @return
     */
    public Collection<AttributeType> getFluxAttrs(EntityType entityType, AttributeType attrType) {
        List<AttributeType> fluxAttributes = new ArrayList<AttributeType>();

        Integer id = attrType.getId();
        // Scans the children of every top-level attribute and matches each child's parent id.
        // getParent() must not be null for any child.
        for (AttributeType aType : entityType.getAttributes()) {
            for (AttributeType childAttribute : aType.getChildren()) {
                if (ObjectUtils.equals(childAttribute.getParent().getId(), id)) {
                    fluxAttributes.add(childAttribute);
                }
            }
        }

        return fluxAttributes;
    }
      
    /**
     * Get the Data type for the Data Type Id
     * @param dataTypeId
     * @return
     */
    public String getDataTypeFor(Integer dataTypeId) {
        // Throws a NullPointerException when the model has no data type for the id.
        return model.getDataType(dataTypeId).getDatatype();        
    }
    
    /**
     * Generates the Relationship Match stanza of a relationship type
     * @param relType The desired relationship type
     * @return The stanza
     */
    public String asRelMatchStanza(RelationshipType relType) {
    	// The stanza is indented 10 spaces and each match 12, to line up with the surrounding
    	// template output.
    	final int baseIndent = 10;
    	String nl = System.getProperty("line.separator");
    	StringBuffer buff = new StringBuffer();
    	this.appendSpace(buff, baseIndent)
    		.append("<sasmdm:relcondition>").append(nl);
    	Integer lastId = null;
    	for (RelationshipTypeMatch match : relType.getMatches()) {
    		AttributeType targetAttr = this.getAttributeTypeBy(relType.getTargetId(), match.getTgtAttributeType());
			AttributeType sourceAttr = this.getAttributeTypeBy(relType.getSourceId(), match.getSrcAttributeType());

    		// Skipped matches do not change lastId, so a skipped match never opens a new condition
    		// block.
    		if(match.isOrCondition() || targetAttr == null || sourceAttr == null) {
    			//skip or-conditions and matches without a valid target/source mapping
    			continue;
    		}

    		// Consecutive matches that share a condition id go into one relcondition element. A
    		// change of id closes the current element and opens a new one. Example: ids 1,1,2
    		// produce two elements holding 2 and 1 matches.
    		if (ObjectUtils.notEquals(match.getConditionId(), lastId)) {
    			// The first kept match only records its id, because the opening tag was already
    			// written above.
    			if (null != lastId) {
    				//match's condition id is different than last id; close previous insert new
    				this.appendSpace(buff, baseIndent).append("</sasmdm:relcondition>").append(nl);
    				this.appendSpace(buff, baseIndent).append("<sasmdm:relcondition>").append(nl);
    			}
    			lastId = match.getConditionId();
    		}
    		
    		// Names are escaped so that special characters keep the attribute value well-formed.
    		this.appendSpace(buff, 2 + baseIndent)
				.append("<sasmdm:match source='")
				.append(this.escapeAttributesWithSpecialCharacters(sourceAttr.getName()))
				.append("' target='")
				.append(this.escapeAttributesWithSpecialCharacters(targetAttr.getName())).append("'/>")
				.append(nl);    			    	
    	}
    	// There is no trailing newline; the template supplies the line break. With no kept matches
    	// the result is an empty element.
    	this.appendSpace(buff, baseIndent).append("</sasmdm:relcondition>");
    	return buff.toString();
    }
    
    /**
     * Recursive call to setup nested Hierarchy Levels
     * @param hierarchyType Hierarchy type
     * @param parentLevel Parent level, if any
     * @param childLevel Child level, if any
     * @param indent Indentation amount
     * @param buff The output buffer
     * @param levelCount The amount of levels as we recurs down
     * @return Type hierarchy levels
     */
    public String buildHierarchyLevels(HierarchyType hierarchyType, Integer parentLevel, HierarchyLevel childLevel, Integer indent, StringBuffer buff, Integer levelCount) {
    	// Starts at 8 spaces when indent is null. Each level adds 2, and closing tags step back by
    	// 2.
    	final int baseIndent = 4;
    	String nl = System.getProperty("line.separator");
    	if (null == buff) {buff = new StringBuffer();}
    	if (null == indent) {indent = 4 + baseIndent;}
    	if (null == levelCount) {levelCount = 0;}
    	// Reached after the last nested level. Example: with levelCount 2 and indent 12, this
    	// writes closing tags at 10 and then 8.
    	if (null == childLevel) {
    		//base condition 2, no more children, start building tree
			for(int i = levelCount; i > 0; i--) { 
				indent -= 2;
				this.appendSpace(buff, indent)
					.append("</sasmdm:level>").append(nl);		
			}

    		//cut off trailing newline
    		buff.delete(buff.length() - nl.length(), buff.length());   		
    		return buff.toString();
		} else if (childLevel.getRelTypeId() == null && childLevel.getReverseRelDirection() == null ){
			//base condition 1, no more children, close tag
			this.appendSpace(buff, indent)
				.append("<sasmdm:level>").append(nl);		
			this.appendSpace(buff, indent)
				.append("</sasmdm:level>");
			return buff.toString();
    	} else {
			this.appendSpace(buff, indent)
				.append("<sasmdm:level relationshipType='")
				.append(this.escapeAttributesWithSpecialCharacters(String.valueOf(this.getRelationshipTypeNameById(childLevel.getRelTypeId())))).append("'")
				.append(" reverseRelDirection='")
				.append(childLevel.getReverseRelDirection())
				.append("'>")
				.append(nl);
			
			//recurse to more levels
			return buildHierarchyLevels(hierarchyType, childLevel.getParentId(), childLevel.getChild(), indent + 2, buff, levelCount + 1);
    	}
    }

    /**
     * Appends spaces to buff and returns buff for chaining
     * @param buff StringBuffer to append
     * @param count Number of spaces to append
     * @return StringBuffer (for chaining)
     */
    private StringBuffer appendSpace(StringBuffer buff, int count) {
    	for (int i = 0; i < count; i++) {
    		buff.append(' ');
    	}
    	return buff;
    }
    
    /**
     * Escapes XML special characters in attribute values
     * @param value value to parse and replace
     * @return The replaced value
     */
    public String escapeAttributesWithSpecialCharacters(String value) {    	
    	//replace ampersands first, or else we end up adding more ampersands
    	value = value.replace("&", "&amp;");
    	
    	//rest in any order
    	value = value.replace("'", "&apos;");
    	value = value.replace("\"", "&quot;");
    	value = value.replace("<", "&lt;");
    	value = value.replace(">", "&gt;");

    	return value;
    }

}
