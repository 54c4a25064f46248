/*
 * Renders an AdminMetadata model into a UTF-8 export file by merging the classpath Velocity
 * template "qmdm.met.vm". writeToXML stores the model in a field, creates a uniquely named
 * directory under the system temp directory, and fills the template context with the model's
 * collections and with this writer itself as "generator". The template can then call the public
 * lookup and formatting methods, which all read the stored model, so they only work once
 * writeToXML has set it. The relationship-condition and hierarchy-level methods build indented XML
 * fragments whose attribute values go through the escaping method.
 */
package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.HierarchyLevel;
import com.ralnoro.dm.mdm.model.HierarchyType;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.RelationshipTypeMatch;
import com.ralnoro.dm.mdm.model.SourceSystem;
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
 * An implementation that writes an <code>AdminMetadata</code> object to an XML file.
 * <p>
 */
public class ModelWriterImpl implements ModelWriter{
	
	/**
	 * Set by writeToXML and read by every lookup method; while it is null those methods throw
	 * NullPointerException when they dereference it.
	 */
	private AdminMetadata model;
    
    /**
     * Absolute path of the most recently generated file, returned by getFileName; stays null until
     * a writeToXML call reaches file creation.
     */
    private String filename = null;

    @Override
    public String writeToXML(AdminMetadata model, String locale) throws IOException{
        this.model = model;
        PrintWriter w = null;
        // The directory name is chosen before the engine is set up, and this same name is what
        // writeToXML returns.
        String tempDir = getTempDirname();
        VelocityEngine velocityEngine = new VelocityEngine();
        // Templates are resolved from the classpath rather than the file system, so "qmdm.met.vm"
        // must be packaged with the application.
        velocityEngine.setProperty("resource.loader", "class");
        velocityEngine.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocityEngine.setProperty(VelocityEngine.INPUT_ENCODING, "UTF-8");
        velocityEngine.setProperty(VelocityEngine.OUTPUT_ENCODING, "UTF-8");
        velocityEngine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
        try{
            velocityEngine.init();
            VelocityContext context = new VelocityContext();
            // Exposing this instance lets the template call the helper methods below while it
            // renders.
            context.put("generator", this);
            context.put("sourcesystems", model.getSourceSystems());
            context.put("languages", model.getLanguages());
            context.put("entitytypes", model.getEntityTypes());
            context.put("hierarchyTypes", model.getHierarchyTypes());
            context.put("entityTypeSources", model.getEntityTypeSources()); 
            context.put("currentTime", new Date());
            context.put("locale", locale);
            
            filename = getJobFilename(tempDir);
            w = new PrintWriter(filename, "UTF-8");
            velocityEngine.mergeTemplate("qmdm.met.vm", "UTF-8", context, w);
        }catch(Throwable th){
            throw new IOException("Failed to generate export file", th);
        }
        finally{
            // The writer is null if the failure happened before the file was opened; closing it
            // here flushes whatever output was written.
            if(null != w){
                w.close();
            }
        }
        // Only the bare directory name is returned, not a full path; getFileName gives the full
        // file path.
        return tempDir;
    }

    /**
     * Linear scan in which the first source system with a matching id wins; returns null when none
     * matches.
     */
    public String getSourceSystemById(Integer id){
        for(SourceSystem aType : model.getSourceSystems()){
            if(ObjectUtils.equals(aType.getId(), id)){
                return aType.getLabel();
            }
        }
        return null; 
    }

    public String getEntityTypeById(Integer id){
        for(EntityType aType : model.getEntityTypes()){
            if(ObjectUtils.equals(aType.getId(), id)){
                return aType.getType();
            }
        }
        return null; 
    }
    /**
     * The scan keeps going past an entity type with the right id if that type lacks the attribute,
     * so a later entity type sharing the id can still supply it.
     */
    public AttributeType getAttributeTypeBy(Integer entityTypeId, Integer attributeTypeId){
        for(EntityType aType : model.getEntityTypes()){
            if(ObjectUtils.equals(aType.getId(), entityTypeId)){
                AttributeType at = aType.getAttributeTypeById(attributeTypeId);
                if(null != at){
                    return at;
                }
            }             
        }
        return null; 
    }
    
    /**
     * A null type short-circuits to null instead of being passed to the model.
     */
    public List<RelationshipType> getRelationshipTypesByEntityType(String type) {
        if(type == null) {
            return null;
        }else {
            return model.getRelationshipTypesByEntity(type);
        }
    }
    
    public String getRelationshipTypeNameById(Integer id) {
        if(id == null) return null;
        
        RelationshipType relationshipType = model.getRelationshipTypeById(id);
        
        if(relationshipType == null) return null;
        
        return relationshipType.getRelationshipType();
        
    }
    
    private String getTempDirname(){ 
        return "dfx-qmdm-" + UUID.randomUUID().toString();
    }

    /**
     * The file is always named "sasmdm.met" inside the per-export directory, so each export gets
     * its own file path.
     */
    private String getJobFilename(String tempDirName)throws IOException{
        File f = new File(System.getProperty("java.io.tmpdir"), tempDirName);
        if(!f.exists()){
            f.mkdir();
        }
        else if(!f.isDirectory() && f.canWrite()){
            throw new IOException("Cannot write to temporary directory");
        }
        String filename = f.getAbsolutePath() + System.getProperty("file.separator") + "sasmdm.met";
        return filename;

    }

	@Override
	public String getFileName() {
		return filename;
	}
	
    public boolean hasFluxAttrs(EntityType entityType, AttributeType attrType){
    	return !getFluxAttrs(entityType, attrType).isEmpty();
    }
    
    /**
     * Collects, across the children of every top-level attribute of the entity type, those whose
     * parent id equals attrType's id; for example, if attribute 5 has children 8 and 9, both are
     * returned.
     */
    public Collection<AttributeType> getFluxAttrs(EntityType entityType, AttributeType attrType){
    	List<AttributeType> fluxAttributes = new ArrayList<AttributeType>();    	
    	Integer id = attrType.getId();
    	for(AttributeType aType: entityType.getAttributes()) {
    		for(AttributeType childAttribute: aType.getChildren()){
    			if(ObjectUtils.equals(childAttribute.getParent().getId(), id)) {
    				fluxAttributes.add(childAttribute);
    			}
    		}
    	}
    	return fluxAttributes;
    }

    public String getDataTypeFor(Integer dataTypeId){
    	return model.getDataType(dataTypeId).getDatatype();
    }
    
    /**
     * Consecutive qualifying matches that share a conditionId go into one relcondition element; a
     * change of id closes the current element and opens another. For example, ids 1, 1, 2 give two
     * elements holding two matches and one match. OR matches and matches whose attributes cannot
     * be resolved are skipped, and if none qualify an empty element pair is still emitted.
     */
    public String asRelMatchStanza(RelationshipType relType) {
        int baseIndent = 10;
        String nl = System.getProperty("line.separator");
        StringBuffer buff = new StringBuffer();
        
        appendSpace(buff, baseIndent).append("<sasmdm:relcondition>").append(nl);
        
        // A null lastId marks that no group has started, so the first qualifying match does not
        // emit a close and reopen pair.
        Integer lastId = null;
        
        for(RelationshipTypeMatch match: relType.getMatches()) {
            AttributeType targetAttr = getAttributeTypeBy(relType.getTargetId(), match.getTgtAttributeType());
            AttributeType sourceAttr = getAttributeTypeBy(relType.getSourceId(), match.getSrcAttributeType());
            if ((!match.isOrCondition()) && (targetAttr != null && sourceAttr != null)) {
                if(ObjectUtils.notEquals(match.getConditionId(), lastId)){
                    if(null != lastId){
                        appendSpace(buff, baseIndent).append("</sasmdm:relcondition>").append(nl);
                        appendSpace(buff, baseIndent).append("<sasmdm:relcondition>").append(nl);
                    }
                    lastId = match.getConditionId();
                }
                appendSpace(buff, 2 + baseIndent).append("<sasmdm:match source='").
                    append(escapeAttributesWithSpecialCharacters(sourceAttr.getName())).append("' target='")
                    .append(escapeAttributesWithSpecialCharacters(targetAttr.getName())).append("'/>").append(nl);
            }
        }
        appendSpace(buff, baseIndent).append("</sasmdm:relcondition>");
        return buff.toString();
    }
    
    /**
     * Each recursive call that has relationship data opens a level element and recurses into the
     * child with indent plus 2 and levelCount plus 1. A null child closes levelCount elements,
     * stepping back 2 spaces each time. For example, with the default indent 8 and two linked
     * levels, the elements open at indents 8 and 10, then close at 10 and 8.
     */
    public String buildHierarchyLevels(HierarchyType hierarchyType,Integer parentLevel, HierarchyLevel childLevel, Integer indent, StringBuffer buff, Integer levelCount) {
        int baseIndent = 4;
        String nl = System.getProperty("line.separator");
        if(buff == null) buff = new StringBuffer();
        
        if(indent == null) indent = 4 + baseIndent;
        
        if(levelCount == null) levelCount = 0;
        
        if(childLevel == null) {
           for(int i = levelCount; i > 0; i--) {
               indent -= 2;
               if(i == 1) {
                   appendSpace(buff, indent).append("</sasmdm:level>");
               }
               else {
                   appendSpace(buff, indent).append("</sasmdm:level>").append(nl);
               }
           }
           return buff.toString(); 
        } else if((childLevel.getRelTypeId() == null) && (childLevel.getReverseRelDirection() == null)) {
            appendSpace(buff, indent).append("<sasmdm:level>").append(nl);
            appendSpace(buff, indent).append("</sasmdm:level>");
            return buff.toString();
        }
        else {
            // String.valueOf turns a missing relationship name into the text "null", so the escape
            // call never receives null.
            appendSpace(buff, indent).append("<sasmdm:level relationshipType='").
            append(escapeAttributesWithSpecialCharacters(String.valueOf(getRelationshipTypeNameById(childLevel.getRelTypeId())))).append("' reverseRelDirection='").append(childLevel.getReverseRelDirection()).append("'>").append(nl);
           return buildHierarchyLevels(hierarchyType, childLevel.getParentId(), childLevel.getChild(), indent + 2, buff, levelCount + 1);
        }
    }
    
    /**
     * Returns the same buffer so that appends can be chained.
     */
    private StringBuffer appendSpace(StringBuffer buff, int count) {
        for(int i = 0; i < count; i++) {
            buff.append(' ');
        }
        return buff;
    }
    
    /**
     * The ampersand is replaced first so that entities produced by the later replacements are not
     * escaped again; for example, "<" becomes "&lt;", not "&amp;lt;".
     */
    public String escapeAttributesWithSpecialCharacters(String value){
    	value = value.replace("&","&amp;");
        value = value.replace("'","&apos;");
        value = value.replace("\"","&quot;");
        value = value.replace("<","&lt;");
        value = value.replace(">","&gt;");
    	return value;
    }
}
