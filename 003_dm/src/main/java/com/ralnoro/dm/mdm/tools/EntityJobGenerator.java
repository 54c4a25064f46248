/*
 * Builds job files for one entity type by merging Velocity templates, loaded from the classpath,
 * with a context describing that type's attributes and cluster conditions. generate first resets
 * every per-call field, flattens the attributes one level and fills the attribute collections, the
 * cluster-condition SQL and the semicolon lists. It then picks the requested templates and writes
 * each one into a directory under java.io.tmpdir. The fields are shared state between generate,
 * emit and the public helpers that templates reach through "emitter", so they hold only the latest
 * call's data. removeGeneratorDirectory deletes that directory's files afterwards.
 */
package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.ClusterCondition;
import com.ralnoro.dm.mdm.model.EntityJobs;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.EntityTypeRemediationAttributes;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Generates job files from Velocity templates for an entity type.
 */
public class EntityJobGenerator implements JobGenerator {
    /**
     * Jobs that may be generated for any entity type, abstract or not, when they are requested.
     */
    private static EntityJobs[]  abstractTemplates = { EntityJobs.QuerySurvivor, 
                                                       EntityJobs.QueryRelationship,
                                                       EntityJobs.Standardize };

    /**
     * Jobs generated only when the entity type is not abstract and the job is requested.
     */
    private static EntityJobs[]  templates = { EntityJobs.QueryCluster, 
                                               EntityJobs.Add,
                                               EntityJobs.AddUpdate,
                                               EntityJobs.Move,
                                               EntityJobs.Archive,
                                               EntityJobs.RevertMove,
                                               EntityJobs.Extract,
                                               EntityJobs.Push,
                                               EntityJobs.Survive,
                                               EntityJobs.ReadRemediationRecord,
                                               EntityJobs.WriteTransientRecord,
                                               EntityJobs.ReadWorkflowRecord,
                                               EntityJobs.Cluster };


    /** Base staging table attributes common to every entity type. */
    private Collection<Attr>         baseTableAttrs = new TreeSet<Attr>(Arrays.asList(new Attr[] {
                                                                                                     new Attr("MDM_STAGING_ID",       "INTEGER", "INTEGER", 0, "N"),
                                                                                                     new Attr("ROW_ID",               "INTEGER", "INTEGER", 0, "N"),
                                                                                                     new Attr("MDM_ENTITY_CLUSTER_ID","INTEGER", "INTEGER", 0, "N"),
                                                                                                     new Attr("MDM_ENTITY_CLUSTER_NAME","STRING", "STRING", 100, "N"),
                                                                                                     new Attr("MDM_SURVIVOR",         "STRING",  "STRING", 1, "N"),
                                                                                                     new Attr("MATCH_TYPE",           "INTEGER", "INTEGER", 0, "N"),
                                                                                                     new Attr("CID",                  "INTEGER", "INTEGER", 0, "N"),
                                                                                                     new Attr("ROW_PROCESSED",        "STRING", "STRING", 1, "N"),
                                                                                                     new Attr("MDM_SRC_SYS_ID",       "INTEGER", "INTEGER", 0, "N"),
                                                                                                     new Attr("MDM_SRC_SYS_REC_ID",   "STRING", "STRING", 200, "N"),
                                                                                                     new Attr("MDM_LANGUAGE_ID",     "INTEGER", "INTEGER", 1, "N")
                                                                                                 }));

    /** Set of user defined attributes for this entity type. */                                              
    private Collection<Attr>         userAttrs      = new TreeSet();
    /** Set of DF attributes for this entity type. */                                              
    private Collection<Attr>         dfAttrs        = new TreeSet();
    /**
     * Non-retired flux attributes, whatever the sign of their id; exposed to templates as "dfo".
     */
    private Collection<Attr>         dfAttrsOnly    = new TreeSet();

    /**
     * Staging table columns: the base columns plus non-retired attributes with a positive id. It
     * is refilled from baseTableAttrs on each generate, and TreeSet ordering follows Attr's
     * comparison.
     */
    private Collection<Attr>         tableAttrs     = new TreeSet();
    /**
     * One entry per attribute of each clause of each non-retired condition. Each entry is tagged
     * with the condition's position and its zero-based clause id, and asLookupStanza reads these
     * entries in insertion order.
     */
    private Collection<ClusterCriteria> clusterCond      = new ArrayList();
    /**
     * Input attributes recorded while the cluster SQL is built, tagged with the condition position
     * and a clause of -1.
     */
    private Collection<ClusterCriteria> clusterCondMatchInputs = new ArrayList();
    /** List of columns in matching rules */
    private List<Attr>               clusterCols    = new ArrayList();
    /**
     * Name of the label attribute, or an empty string when the entity type has none.
     */
    private String                   labelAttr;
    /**
     * Semicolon-separated names of required attributes, built in initializeStringVariables.
     */
    private String                   reqdFields;
    /**
     * Semicolon-separated names of attributes whose encrypt flag is 'Y'.
     */
    private String                   encryptedFields;
    /** Map of encrypted attribute names to their $en_ prefixed names. **/
    private Map<String,String>       encryptedFieldMap = new HashMap();

    /**
     * Id of the entity type being generated, exposed to templates as "eid".
     */
    private Integer                  entityTypeId;
    /**
     * Expression of "name=?" terms joined by AND within a clause and OR between clauses and
     * conditions; it holds "1=2" when no term was produced.
     */
    private StringBuffer             clusterCondSql = new StringBuffer( "" );
    /**
     * Set together with fluxAttrList and baseAttrType by initializeFlux2AttrMap; the three lists
     * share positions.
     */
    private String                   baseAttrList;
    private String                   fluxAttrList;
    private String                   baseAttrType;
    
    /** Generation directory. */
    private String                   generationDir;
    /**
     * The three remediation attribute names are not cleared in generate's reset block, but
     * initializeStringVariables assigns all three on every call.
     */
    private String                   rmdAttr1;
    private String                   rmdAttr2;
    private String                   rmdAttr3;

    /**
     * generationDir stays null until the first generate call picks a directory name.
     */
    public EntityJobGenerator() {
    }
    
    /**
     * Returns the absolute paths of the written files, with abstract-eligible jobs first and then
     * concrete ones, each group in array order.
     */
    @Override
    public String[] generate( EntityType anEntityType, Set<EntityJobs> jobs, Map<Integer,String> dataTypeMap, Map<Integer,String> modelTypeMap ) throws IOException {
        List<String> generatedFilenames = new ArrayList<String>(); 
        
        // Every field is reset because one instance can serve several entity types in turn, and
        // emit reads these fields directly; generationDir and the rmdAttr fields are not reset
        // here.
        tableAttrs.clear();
        tableAttrs.addAll( baseTableAttrs );
        userAttrs.clear();
        dfAttrs.clear();
        dfAttrsOnly.clear();
        clusterCond.clear();
        clusterCondMatchInputs.clear();
        clusterCols.clear();
        labelAttr            = null;
        reqdFields           = null;
        encryptedFields      = null;
        encryptedFieldMap.clear();
        entityTypeId         = null;
        clusterCondSql       = new StringBuffer( "" );
        baseAttrList         = null;
        fluxAttrList         = null;
        baseAttrType         = null;
        // Must run before initializeFlux2AttrMap, which groups flux attributes by the parent that
        // flatten sets on each child.
        List<AttributeType> flattenedAttributes = flatten( anEntityType.getAttributes() );
        
        initializeStagingTableAttrs( flattenedAttributes, dataTypeMap, modelTypeMap );
        initializeUserAttrs( flattenedAttributes, dataTypeMap, modelTypeMap );
        initializeDfAttrs( flattenedAttributes, dataTypeMap, modelTypeMap );
        initializeDfOnlyAttrs( flattenedAttributes, dataTypeMap, modelTypeMap );
        initializeClusterConditions( anEntityType.getClusterCriteria(), dataTypeMap, modelTypeMap );
        initializeStringVariables( anEntityType );
        initializeFlux2AttrMap( flattenedAttributes, dataTypeMap, modelTypeMap );
        
        // Determine which templates are to be generated.
        List<String> requiredTemplates = new ArrayList<String>();
        // Abstract-eligible templates are collected whether or not the entity type is abstract.
        for (EntityJobs abstractTemplate : abstractTemplates)
            if (jobs.contains( abstractTemplate ))
                requiredTemplates.add( abstractTemplate.asTemplateName() );

        if (! anEntityType.isAbstractType())
            for (EntityJobs concreteTemplate : templates)
                if (jobs.contains( concreteTemplate ))
                    requiredTemplates.add( concreteTemplate.asTemplateName() );

        // The directory name is chosen once per instance, so later calls for other entity types
        // write into the same directory.
        if (null == generationDir) generationDir = getTempDirname();
        // Each emit call builds the path from the entity type name and the template name.
        for (String aTemplate : requiredTemplates)
            generatedFilenames.add( emit( anEntityType.getType(), aTemplate, generationDir ) );
        
        return generatedFilenames.toArray( new String[ generatedFilenames.size() ] );
    }
        
    /**
     * Returns a flat list holding each attribute followed by its direct
     * {@link AttributeType children}, setting the parent of each child.
     */
    private List<AttributeType> flatten(Iterable<AttributeType> structured) {
        // Only one level is flattened: [A with children B and C, D] becomes [A, B, C, D], and
        // grandchildren are not added. setParent changes the model objects themselves.
        List<AttributeType> flattenedAttributes = new ArrayList<AttributeType>();

        Iterator<AttributeType> attrIter = structured.iterator();
        while (attrIter.hasNext()) {
            AttributeType attrType = attrIter.next();
            flattenedAttributes.add( attrType );
            Iterator<AttributeType> childIter = attrType.getChildren().iterator();
            while (childIter.hasNext()) {
                AttributeType childType = childIter.next();
                childType.setParent( attrType );
                flattenedAttributes.add( childType );
            }
        }
        
        return flattenedAttributes;
    }

    @Override
    public void removeGeneratorDirectory() {
        
        // Nothing to remove when no generate call has chosen a directory yet.
        if (StringUtils.isBlank( generationDir ))
            return;
        
        // Resolved against java.io.tmpdir in the same way as in getJobFilename.
        File f = new File( System.getProperty("java.io.tmpdir"), generationDir );
        
        if (f.exists() && f.isDirectory()) {
            // Only entries directly inside the directory are deleted; the directory itself is
            // removed afterwards. generationDir keeps its value, so a later generate recreates the
            // same directory.
            for (String fileName : f.list())
                new File( f, fileName ).delete();
            f.delete();
        }
    }
    
    /**
     * Generates a job file from the given velocity template for this entity type.
     */
    private String emit( String anEntityType, String templateName, String tmpDirName ) throws IOException {
        // A fresh engine is configured and initialised for every template, so each emit call is
        // independent of the others.
        String filename = null;
        PrintWriter w = null;
        VelocityEngine velocityEngine = new VelocityEngine();
        
        // Allow velocity to load templates from classpath.
        velocityEngine.setProperty( "resource.loader", "class" );
        // The classpath loader lets mergeTemplate find templateName + ".vm" inside the
        // application's jars or classes.
        velocityEngine.setProperty( "class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader" );
        // Avoid velocity creating a log file in the current dir.
        velocityEngine.setProperty( "runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
        
        // Any Throwable, including template parse and rendering errors, is rethrown as an
        // IOException with the original as its cause.
        try {
            velocityEngine.init();
            
            VelocityContext vCtx = new VelocityContext();
            // Templates call asLookupStanza and asJobName through this key.
            vCtx.put( "emitter", this );
            // Template variable names are bound to these keys. Velocity renders an unresolved
            // reference literally, so renaming a key leaves the reference unexpanded in the output
            // instead of failing.
            vCtx.put( "st", tableAttrs );
            vCtx.put( "ua", userAttrs );
            vCtx.put( "da", dfAttrs );
            vCtx.put( "dfo", dfAttrsOnly );
            vCtx.put( "et", anEntityType );
            vCtx.put( "eid", entityTypeId );
            vCtx.put( "cc", clusterCond );
            vCtx.put( "ccMatchInputs", clusterCondMatchInputs );
            vCtx.put( "ccol", clusterCols );
            vCtx.put( "ccsql", clusterCondSql );
            // Lowercased entity type name, for templates that need it in that form.
            vCtx.put( "let", anEntityType.toLowerCase() );
            vCtx.put( "labelAttr", labelAttr );
            vCtx.put( "reqdFields", reqdFields );
            vCtx.put( "encrFields", encryptedFields );
            vCtx.put( "encrFieldMap", encryptedFieldMap );
            vCtx.put( "baseAttrList", baseAttrList );
            vCtx.put( "fluxAttrList", fluxAttrList );
            vCtx.put( "baseAttrType", baseAttrType );
            vCtx.put( "rmdAttr1", rmdAttr1 );
            vCtx.put( "rmdAttr2", rmdAttr2 );
            vCtx.put( "rmdAttr3", rmdAttr3 );
            
            // Also creates the generation directory when it does not exist yet.
            filename = getJobFilename(templateName, tmpDirName, anEntityType);
            // FileWriter writes with the platform default encoding, while the template is read as
            // UTF-8.
            w = new PrintWriter( new FileWriter( filename ) );
            velocityEngine.mergeTemplate( templateName + ".vm", "UTF-8", vCtx, w);
        }
        catch (Throwable th) {
            throw new IOException( "Failed to generate jobs", th );
        }
        finally {
            // The writer is closed on success and failure alike, so a failed merge can leave a
            // partly written file behind.
            if (null != w) w.close();
        }

        return filename;
    }
    
    /**
     * Generates the XML necessary to initialize the ad hoc prompts of a query
     * to lookup an entity cluster.
     */
    public String asLookupStanza() {
        // Walks clusterCond in insertion order and inserts the row from
        // ClusterCriteria.asRow(null) whenever the condition position changes. With orders 0, 0, 1
        // the result is xml0a, xml0b, row, xml1. When there are no criteria it returns an empty
        // string.
        StringBuffer allStr = new StringBuffer();
        
        Integer oldSortOrder = null;
        Iterator<ClusterCriteria> criteriaIter = clusterCond.iterator();
        while (criteriaIter.hasNext()) {
            ClusterCriteria criteria = criteriaIter.next();
            
            if (null == oldSortOrder)
                oldSortOrder = criteria.getOrder();
            else if ( oldSortOrder.intValue() != criteria.getOrder() ) {
                oldSortOrder = criteria.getOrder();
                allStr.append( ClusterCriteria.asRow( null ) );
            }
            
            allStr.append( criteria.asLookupXml() );
        }
        
        return allStr.toString();
    }

    
    /**
     * Job name is the lowercased name.
     */
    public String asJobName(String aString) {
        // Lowercases with the default locale.
        return aString.toLowerCase();
    }

    /*
     * Get a uniquely named directory within tmp
     */
    private String getTempDirname() {
        // A random UUID keeps directories from separate generator instances apart; only a name is
        // returned, and callers resolve it against java.io.tmpdir.
        return "SASMDM-" + UUID.randomUUID().toString();
    }
        
    /**
     * Creates the file name for a generated job.
     * @param aName A template name containing ET
     * @param anEntityType the entity type value used to replace ET.
     * @return name for generated entity job
     */
    private String getJobFilename(String aName, String tempDirName, String anEntityType) throws IOException {
        // check if samples directory exists
        File f = new File( System.getProperty("java.io.tmpdir"), tempDirName );
        // mkdir creates only the last directory level, so java.io.tmpdir itself must already
        // exist.
        if (!f.exists())
            f.mkdir();
        else if (!f.isDirectory() && f.canWrite())
            throw new IOException("Cannot write to samples directory" );
        
        // Substitute the entity type for ET in the template name.
        String tmpFilename = aName.replace( "ET", "{0}" );
        // Every "ET" in the template name becomes the entity type through MessageFormat, and the
        // whole result is lowercased. For example "ET_Add" with "Customer" gives "{0}_Add", then
        // "Customer_Add", then "customer_add". Quotes or braces in a template name are treated
        // specially by MessageFormat.
        String filename = f.getAbsolutePath() + System.getProperty("file.separator") + MessageFormat.format( tmpFilename, anEntityType ).toLowerCase();
        
        return filename;
    }
    
    /**
     * Collects non-retired flux attributes for "dfo". Data and model types are both looked up by
     * the data type id, and a null length becomes 0.
     */
    private void initializeDfOnlyAttrs(Iterable<AttributeType> entityTypeAttrs, Map<Integer,String> dataTypeMap, 
                                       Map<Integer,String> modelTypeMap) {
        Iterator<AttributeType> attrIter = entityTypeAttrs.iterator();
        while (attrIter.hasNext()) {
            AttributeType anAttrType = attrIter.next();

            if (anAttrType.isRetired())
                continue;
            
            // Only add new flux attributes
            if (anAttrType.isFluxAttribute()) {
                dfAttrsOnly.add( new Attr( anAttrType.getName(), dataTypeMap.get( anAttrType.getDataTypeId() ), modelTypeMap.get( anAttrType.getDataTypeId() ),
                                 null == anAttrType.getDataTypeLength() ? 0 : anAttrType.getDataTypeLength().intValue(), anAttrType.getEncryptFlag().toString() ) );
            }
        }
    }

    /**
     * Collects every non-retired attribute with a positive id, flux or not, with the same type
     * lookups and length default as the staging columns.
     */
    private void initializeDfAttrs(Iterable<AttributeType> entityTypeAttrs, Map<Integer,String> dataTypeMap, Map<Integer,String> modelTypeMap) {
        Iterator<AttributeType> attrIter = entityTypeAttrs.iterator();
        while (attrIter.hasNext()) {
            AttributeType anAttrType = attrIter.next();

            if (anAttrType.isRetired())
                continue;
            
            if (anAttrType.getId().intValue() > 0) {
                dfAttrs.add( new Attr( anAttrType.getName(), dataTypeMap.get( anAttrType.getDataTypeId() ), modelTypeMap.get( anAttrType.getDataTypeId() ),
                                 null == anAttrType.getDataTypeLength() ? 0 : anAttrType.getDataTypeLength().intValue(), anAttrType.getEncryptFlag().toString() ) );
            }
        }
    }

    /**
     * Adds to tableAttrs, which already holds the base columns; an attribute equal to a base
     * column under Attr's comparison is not added twice.
     */
    private void initializeStagingTableAttrs(Iterable<AttributeType> entityTypeAttrs, Map<Integer,String> dataTypeMap, Map<Integer,String> modelTypeMap) {
        Iterator<AttributeType> attrIter = entityTypeAttrs.iterator();
        while (attrIter.hasNext()) {
            AttributeType anAttrType = attrIter.next();

            if (anAttrType.isRetired())
                continue;
            
            if (anAttrType.getId().intValue() > 0) {
                tableAttrs.add( new Attr( anAttrType.getName(), dataTypeMap.get( anAttrType.getDataTypeId() ), modelTypeMap.get( anAttrType.getDataTypeId() ),
                                          null == anAttrType.getDataTypeLength() ? 0 : anAttrType.getDataTypeLength().intValue(), anAttrType.getEncryptFlag().toString() ) );
            }
        }
    }

    /**
     * Collects non-retired, non-flux attributes with a positive id. Every such attribute's data
     * type id needs an entry in dataTypeMap, because the REAL check dereferences the looked-up
     * name.
     */
    private void initializeUserAttrs(Iterable<AttributeType> entityTypeAttrs, Map<Integer,String> dataTypeMap, Map<Integer,String> modelTypeMap) {
        Iterator<AttributeType> attrIter = entityTypeAttrs.iterator();
        while (attrIter.hasNext()) {
            AttributeType anAttrType = attrIter.next();
            
            if (anAttrType.isRetired())
                continue;
            // Flux attribute types are not included in the base entity.
            if (anAttrType.isFluxAttribute())
                continue;
            
            String dataType = dataTypeMap.get( anAttrType.getDataTypeId() );
            Integer defaultLength = anAttrType.getDataTypeLength();
            
            // REAL attributes get a length of 37.
            if ( dataType.equalsIgnoreCase( "REAL" ) )
                defaultLength = 37;
            
            // A REAL attribute gets length 37 whatever its own length is; other attributes keep
            // their length, and null becomes 0.
            if (anAttrType.getId().intValue() > 0) {
                userAttrs.add( new Attr( anAttrType.getName(), dataTypeMap.get( anAttrType.getDataTypeId() ), modelTypeMap.get( anAttrType.getDataTypeId() ),
                                         null == defaultLength ? 0 : defaultLength.intValue(), anAttrType.getEncryptFlag().toString() ) );
            }
        }
    }

    /**
     * Generates three semicolon separated lists: base attribute names,
     * flux attribute names and base attribute model types.
     * There is a one to one relationship between the entries of the lists.
     * 
     * This logic will collapse nested structures to one level only.
     * 
     * Beware there is a dependency on attribute ordering.
     * Also, there is no check to make sure all flux attributes link back to a base attribute.
     */
    private void initializeFlux2AttrMap(Iterable<AttributeType> entityTypeAttrs, Map<Integer,String> dataTypeMap, Map<Integer,String> modelTypeMap) {
        Map<Integer,AttributeType> attrsById = new HashMap<Integer,AttributeType>();
        // Keyed by the parent object that flatten set, so only flux attributes that are children
        // of a base attribute are emitted in the final loop. Retired attributes are not skipped
        // anywhere in this method.
        Map<AttributeType,List<AttributeType>> attrChildren = new HashMap<AttributeType,List<AttributeType>>();

        // First group attributes by id.
        Iterator<AttributeType> attrIter = entityTypeAttrs.iterator();
        while (attrIter.hasNext()) {
            AttributeType anAttrType = attrIter.next();
            attrsById.put( anAttrType.getId(), anAttrType );
        }
        
        // Then group the flux attributes by their parent.
        attrIter = entityTypeAttrs.iterator();
        while (attrIter.hasNext()) {
            AttributeType anAttrType = attrIter.next();
        
            if (anAttrType.isFluxAttribute()) {
                List<AttributeType> children = attrChildren.get( anAttrType.getParent() );
                if (null == children) { 
                    children = new ArrayList<AttributeType>();
                    attrChildren.put( anAttrType.getParent(), children );
                }
                children.add( anAttrType );
            }
        }
        
        StringBuffer baseBuff = new StringBuffer();
        StringBuffer fluxBuff = new StringBuffer();
        StringBuffer typeBuff = new StringBuffer();

        boolean firstTime = true;
        
        // Each base attribute adds one entry when it has no flux children, or one entry per flux
        // child. Base A with none and base B with children b1 and b2 give "a;b;b", ";b1;b2" and
        // "tA;tB;tB".
        attrIter = entityTypeAttrs.iterator();
        while (attrIter.hasNext()) {
            AttributeType anAttrType = attrIter.next();

            // Only process the 'base' attribute
            if (anAttrType.isFluxAttribute())
                continue;
                
            List<AttributeType> children = attrChildren.get( anAttrType );
                
            // A separator goes before every base attribute's entries except the first, in all
            // three lists at once, so positions stay aligned.
            if (! firstTime) {
                baseBuff.append( ';' );
                fluxBuff.append( ';' );
                typeBuff.append( ';' );
            }
                
            if (null == children) {
                firstTime = false;

                // The empty flux entry keeps this base attribute's slot aligned with the other two
                // lists.
                fluxBuff.append( "" );
                baseBuff.append( anAttrType.getName().toLowerCase() );
                typeBuff.append( modelTypeMap.get( anAttrType.getDataTypeId() ) );
                continue;
            }

            // Separators between the children of the same base attribute are added here, in all
            // three lists.
            boolean firstChild = true;
            firstTime = false;
            Iterator<AttributeType> childIter = children.iterator();
            while (childIter.hasNext()) {
                AttributeType childAttr = childIter.next();
                    
                if (firstChild) firstChild = false;
                else {
                    baseBuff.append( ';' );
                    fluxBuff.append( ';' );
                    typeBuff.append( ';' );
                }
                
                fluxBuff.append( childAttr.getName().toLowerCase() );
                baseBuff.append( anAttrType.getName().toLowerCase() );
                typeBuff.append( modelTypeMap.get( anAttrType.getDataTypeId() ) );
            }
        }
        
        baseAttrList = baseBuff.toString();
        fluxAttrList = fluxBuff.toString();
        baseAttrType = typeBuff.toString();
    }

    
    /**
     * First pass: records criteria and distinct match columns for every non-retired condition.
     * Second pass: builds the SQL and the match inputs. Both passes number non-retired conditions
     * the same way, so criteria and inputs of one condition share an order value.
     */
    private void initializeClusterConditions(Iterable<ClusterCondition> entityClusterCond, Map<Integer,String> dataTypeMap, Map<Integer,String> modelTypeMap) {
        int sortOrder = 0;
        boolean colAdded = false;
        Iterator<ClusterCondition> iter = entityClusterCond.iterator();
        while (iter.hasNext()) {
            ClusterCondition aClusterCond = iter.next();
            
            if (aClusterCond.isRetired())
                continue;
            
            List<AttributeTypeClause> attrClauses = AttributeTypeClause.createAttributeTypeClauses( aClusterCond );
            
            Iterator<AttributeTypeClause> attrClauseIter = attrClauses.iterator();
            while (attrClauseIter.hasNext()) {
                AttributeTypeClause anAttrClause = attrClauseIter.next();
                
                Iterator<AttributeType> attrIter = anAttrClause.getAttributeTypes().iterator();
                while (attrIter.hasNext()) {
                    AttributeType anAttr = attrIter.next();
                    
                    // Clause ids are made zero-based; a clause id of 1 is stored as 0.
                    clusterCond.add( new ClusterCriteria( sortOrder, anAttr.getName(), anAttrClause.getClauseId().intValue() - 1 ) );
                
                    // Ensure there are no duplicate columns
                    if (!clusterCols.isEmpty()) {
                        colAdded = false;
                        for (Attr colAttr: clusterCols) {
                            if (colAttr.getName().equalsIgnoreCase(anAttr.getName())) {
                                colAdded = true;
                            }
                        }
                    }
                    if (!colAdded){
                        clusterCols.add( new Attr( anAttr.getName(), dataTypeMap.get( anAttr.getDataTypeId() ), modelTypeMap.get( anAttr.getDataTypeId() ),
                                                   null == anAttr.getDataTypeLength() ? 0 : anAttr.getDataTypeLength().intValue(), anAttr.getEncryptFlag().toString()) );
                    }
                }
            }
            
            // Counts every non-retired condition, even one that adds no criteria, so order values
            // can have gaps.
            sortOrder += 1;
        }
        
        // Make sure the match rule columns are in sorted order
        Collections.sort(clusterCols);

        // count totals the "name=?" terms written by both helpers.
        int count = 0;
        boolean firstCond = true;
        sortOrder = 0;
        iter = entityClusterCond.iterator();
        while (iter.hasNext()) {
            ClusterCondition aClusterCond = iter.next();

            if (aClusterCond.isRetired())
                continue;

            List<AttributeTypeClause> attrClauses = AttributeTypeClause.createAttributeTypeClauses( aClusterCond );

            // Conditions that contribute SQL are joined by OR; a condition with no clauses adds
            // nothing here and only a warning is logged.
            if (! attrClauses.isEmpty()) {
                // Conditions that produce clauses are joined by OR; the flag ensures the first one
                // gets no leading OR.
                if (! firstCond) clusterCondSql.append( " OR " );
                else firstCond = false;
            }
            
            // More than one clause uses the cross form; exactly one clause uses the plain AND
            // form.
            if (attrClauses.size() > 1) {
                count += generateCrossMatchRuleSql( attrClauses, sortOrder );
            }
            else if (attrClauses.size() == 1) {
                count += generateMatchRuleSql( attrClauses.get(0), sortOrder );
            }
            else Logger.getLogger( getClass() ).log( Level.WARN, "cluster condition id=" + aClusterCond.getId() + " does not have an associated attributes" );
            
            // Advances for every non-retired condition, matching the numbering of the first pass.
            sortOrder += 1;
        }
        
        // If there are no conditions then write a condition that never matches.
        if (0 == count)
            clusterCondSql.append( "1=2" );
    }

    
    /**
     * Writes one clause as AND-joined terms and records each attribute as an input. [NAME, CITY]
     * gives "(NAME=? AND CITY=?)", while a single NAME gives "NAME=?" with no parentheses. The
     * return value is the number of terms written.
     */
    private int generateMatchRuleSql(AttributeTypeClause anAttrClause, int sortOrder) {
        boolean firstAttr = true;
        int count = 0;
        
        Iterator<AttributeType> attrIter = anAttrClause.getAttributeTypes().iterator();
        while (attrIter.hasNext()) {
            AttributeType anAttr = attrIter.next();
            clusterCondMatchInputs.add( new ClusterCriteria( sortOrder, anAttr.getName(), -1 ) );
            
            count += 1;
            if (! firstAttr) {
                clusterCondSql.append( " AND " );
                clusterCondSql.append( anAttr.getName() ).append( "=?" );
            }
            else {
                firstAttr = false;
                if (anAttrClause.getAttributeTypes().size() > 1)
                    clusterCondSql.append( "(" );
                clusterCondSql.append( anAttr.getName() ).append( "=?" );
            }
        }
        
        if (anAttrClause.getAttributeTypes().size() > 1)
            clusterCondSql.append( ")" );

        return count;
    }


    /**
     * Loops over every ordered pair of clauses, the same clause included, so n clauses give n
     * squared OR-joined groups. Each group writes the first clause's terms and records the second
     * clause's attributes as inputs. Clauses [A] and [B] give "A=? OR A=? OR B=? OR B=?" with
     * inputs A, B, A, B.
     */
    private int generateCrossMatchRuleSql(List<AttributeTypeClause> attrClauses, int sortOrder) {
        int count = 0;
        boolean firstClause = true;
        Iterator<AttributeTypeClause> iter = attrClauses.iterator();
        while (iter.hasNext()) {
            AttributeTypeClause anAttrClause = iter.next();
            
            Iterator<AttributeTypeClause> iter2 = attrClauses.iterator();
            while (iter2.hasNext()) {
                AttributeTypeClause anInputAttrClause = iter2.next();
                
                if (! firstClause) clusterCondSql.append( " OR " );
                else {
                    // An outer parenthesis opens only when the first clause has several
                    // attributes. Clauses [A,B] and [C] give "((A=? AND B=?) OR (A=? AND B=?) OR
                    // C=? OR C=?)".
                    firstClause = false;
                    if (anAttrClause.getAttributeTypes().size() > 1)
                        clusterCondSql.append( "(" );
                }

                boolean firstAttr = true;
                Iterator<AttributeType> attrIter = anAttrClause.getAttributeTypes().iterator();
                while (attrIter.hasNext()) {
                    AttributeType anAttr = attrIter.next();
                    
                    count += 1;
                    if (! firstAttr) {
                        clusterCondSql.append( " AND " );
                    }
                    else {
                        firstAttr = false;
                        if (anAttrClause.getAttributeTypes().size() > 1)
                            clusterCondSql.append( "(" );
                    }
                    clusterCondSql.append( anAttr.getName() ).append( "=?" );
                }
                if (anAttrClause.getAttributeTypes().size() > 1)
                    clusterCondSql.append( ")" );
                
                attrIter = anInputAttrClause.getAttributeTypes().iterator();
                while (attrIter.hasNext()) {
                    AttributeType anInputAttr = attrIter.next();
                    clusterCondMatchInputs.add( new ClusterCriteria( sortOrder, anInputAttr.getName(), -1 ) );
                }
            }
        }

        // Closes the outer parenthesis under the same condition that opened it: the first clause
        // has more than one attribute.
        if ( (! attrClauses.isEmpty() ) && ((AttributeTypeClause)attrClauses.iterator().next()).getAttributeTypes().size() > 1)
            clusterCondSql.append( ")" );

        return count;
    }
    
    private void initializeStringVariables(EntityType anEntityType) {
        // findLabelAttribute is called a second time for the name once it is known not to be null.
        labelAttr = null == anEntityType.findLabelAttribute() ? "" : anEntityType.findLabelAttribute().getName();
        entityTypeId = anEntityType.getId();
        StringBuffer reqdBuff = new StringBuffer();
        StringBuffer encrBuff = new StringBuffer();
        
        // Use the attribute types when some belong to another entity type, otherwise the attributes.
        Iterable<AttributeType> attrTypes = isPMExport(anEntityType) ? anEntityType.getAttributeTypes() : anEntityType.getAttributes();  
        Iterator<AttributeType> attrIter = attrTypes.iterator();
        while (attrIter.hasNext()) {
            AttributeType anAttrType = attrIter.next();
            
            if (anAttrType.isRetired())
                continue;
            
            // An encrypted attribute goes into the list and into the map; with SSN encrypted,
            // encryptedFields is "SSN" and the map holds SSN to "$en_SSN".
            if ('Y' == anAttrType.getEncryptFlag().charValue()) {
                appendAttrName(encrBuff, anAttrType);
                
                // Encrypted attributes map to a $en_ prefixed name.
                encryptedFieldMap.put(anAttrType.getName(), "$en_" + anAttrType.getName());
            }

            // Required are attributes flagged 'Y', the label attribute, and mdm_language_id, all
            // matched case-insensitively by name; each appears once even if several tests hold.
            if (('Y' == anAttrType.getRequiredFlag().charValue()) 
                || anAttrType.getName().equalsIgnoreCase( labelAttr ) 
                || "mdm_language_id".equalsIgnoreCase( anAttrType.getName() )) {
                appendAttrName(reqdBuff, anAttrType);
            }
        }
        
        encryptedFields = encrBuff.toString();
        reqdFields = reqdBuff.toString();
        
        EntityTypeRemediationAttributes remediationAttributes = anEntityType.getRemediationAttributes();
        // Without remediation attributes the rmdAttr fields are cleared.
        if (null != remediationAttributes) {
            // Each slot is filled independently and is null when its remediation attribute is
            // absent.
            AttributeType at = remediationAttributes.getAttr1();
            rmdAttr1 = null != at ? at.getName() : null;
            at = remediationAttributes.getAttr2();
            rmdAttr2 = null != at ? at.getName() : null;
            at = remediationAttributes.getAttr3();
            rmdAttr3 = null != at ? at.getName() : null;
        }
        else {
            rmdAttr1 = null;
            rmdAttr2 = null;
            rmdAttr3 = null;
        }
    }
    
    /**
     * True as soon as any attribute type belongs to an entity type id other than this one; an
     * empty collection gives false.
     */
    private boolean isPMExport(EntityType anEntityType) {
        Iterator<AttributeType> iter = anEntityType.getAttributeTypes().iterator();
        while (iter.hasNext()) {
            AttributeType anAttrType = iter.next();
            if (! anAttrType.getEntityTypeId().equals( anEntityType.getId() ))
                return true; // found an attr linked to a different entity
                
        }
        return false;
    }

    private void appendAttrName(StringBuffer buffer, AttributeType aType) {
        // The separator goes only between names, so appending "A" and then "B" gives "A;B", with
        // no leading or trailing ';'.
        if (buffer.length() > 0) buffer.append( ';' );
        buffer.append( aType.getName() );
    }

    
}
