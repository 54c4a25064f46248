package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.ClusterCondition;
import com.ralnoro.dm.mdm.model.EntityJobs;
import com.ralnoro.dm.mdm.model.EntityType;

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
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Produces all of the Transformation Jobs for an entity type that the Migration
 * should include.
 */
public class EntityJobGenerator implements JobGenerator {

   /**
     * Array of Abstract entity type template names.
     */
   private static EntityJobs[] abstractTemplates = {
      EntityJobs.QuerySurvivor,
      EntityJobs.QueryRelationship,
      EntityJobs.Standardize
   };

   /**
     * Array of Concrete entity type template names.
     */
   private static EntityJobs[] templates = {
      EntityJobs.QueryCluster,
      EntityJobs.Add,
      EntityJobs.AddUpdate,
      EntityJobs.Move,
      EntityJobs.Archive,
      EntityJobs.RevertMove,
      EntityJobs.Extract,
      EntityJobs.Survive,
      EntityJobs.ReadRemediationRecord,
      EntityJobs.WriteTransientRecord,
      EntityJobs.ReadWorkflowRecord,
      EntityJobs.Cluster
   };

    /**
      * Ordered list of attributes in the base staging table
      */
    private Collection<Attr> baseTableAttrs = new TreeSet<Attr>(
      Arrays.asList(new Attr[] { new Attr("MDM_STAGING_ID", "INTEGER", "INTEGER", 0, "N"),
                                 new Attr("ROW_ID", "INTEGER", "INTEGER", 0, "N"),
                                 new Attr("MDM_ENTITY_CLUSTER_ID", "INTEGER", "INTEGER", 0, "N"),
                                 new Attr("MDM_ENTITY_CLUSTER_NAME", "STRING", "STRING", 100, "N"),
                                 new Attr("MDM_SURVIVOR", "STRING", "STRING", 1, "N"),
                                 new Attr("MATCH_TYPE", "INTEGER", "INTEGER", 0, "N"),
				 new Attr("CID", "INTEGER", "INTEGER", 0, "N"),
				 new Attr("ROW_PROCESSED", "STRING", "STRING", 1, "N"),
				 new Attr("MDM_SRC_SYS_ID", "INTEGER", "INTEGER", 0, "N"),
				 new Attr("MDM_SRC_SYS_REC_ID", "STRING", "STRING", 200, "N"),
				 new Attr("MDM_LANGUAGE_ID", "INTEGER", "INTEGER", 1, "N") }));

    /**
      * Ordered list of all of the user attributes defined in the model for the staging table
      */
    private Collection<Attr> userAttrs = new TreeSet<Attr>();

    /**
      * Ordered list of all of the user defined attributes defined for the data flux table
      */
    private Collection<Attr> dfAttrs = new TreeSet<Attr>();

    /**
      * Ordered list of all attributes defined for the data flux table that are only present in that
      * table, such as full name
      */
    private Collection<Attr> dfAttrsOnly = new TreeSet<Attr>();

    /**
      * Ordered list of all attributes defined in the model for the staging table
      */
    private Collection<Attr> tableAttrs = new TreeSet<Attr>();

    /**
      * List of cluster criteria as defined by the user
      */
    private Collection<ClusterCriteria> clusterCond = new ArrayList<ClusterCriteria>();

    /**
      * List of unique attributes that appear in cluster criteria
      */
    private List<Attr> clusterCols = new ArrayList<Attr>();

    /** 
     * Product name of the label attribute 
     */
    private String labelAttr;

    /**
      * String containing the semicolon delimited list of required fields
      */
    private String reqdFields;

     /**
      * String containing the semicolon delimited list of encrypted fields
      */
    private String encryptedFields;

    /**
      * Id of the entity type the jobs are generated for
      */
    private Integer entityTypeId;

    /**
      * String containing the sql used to query the staging table for existing records the same
      * as the ones that are being updated or added
      */
    private StringBuffer clusterCondSql = new StringBuffer("");

    /**
      * String containing the semicolon delimited list of 
      * attribute names in the staging table that need to be mapped to a flux
      *  table field
      */
    private String baseAttrList;
   
    /**
      * String containing the semicolon delimited list of 
      * field names in the flux table that need to be mapped to attribute in the
      * baseAttrList field
      */
    private String fluxAttrList;
   
    /**
      * String containing the semicolon delimited list of 
      * data types associated with the attributes in the baseAttrList field
      */
    private String baseAttrType;

    /**
     * Directory into which generated files are placed.
     *
     * @todo Remove the writing of this file to /tmp. That should happen outside of this method
     */
    private String generationDir;

    /**
     * Returns the names of the generated job files.
     */
    @Override
    public String[] generate(EntityType anEntityType, Set<EntityJobs> jobs, Map<Integer, String> dataTypeMap, Map<Integer, String> modelTypeMap)
      throws IOException {
      List<String> generatedFilenames = new ArrayList<String>();
   
      //
      // initialize state of the EntityJobGenerator
      //

      tableAttrs.clear();
      // tableAttrs starts each run with the fixed staging columns. Because it is a TreeSet, a
      // model attribute that compares equal to one of them is not added again.
      tableAttrs.addAll(baseTableAttrs);
   
      userAttrs.clear();
   
      dfAttrs.clear();
 
      dfAttrsOnly.clear();
   
      clusterCond.clear();
   
      clusterCols.clear();

      labelAttr = null;

      reqdFields = null;
   
      encryptedFields = null;
   
      entityTypeId = null;
   
      // clusterCondSql is replaced rather than cleared, because initializeClusterConditions only
      // appends to it. Keeping the old buffer would carry the previous entity type's SQL into this
      // run.
      clusterCondSql = new StringBuffer("");
   
      baseAttrList = null;
   
      fluxAttrList = null;
   
      baseAttrType = null;

      // Everything below works on this flattened list, and its order (each parent, then its
      // children) decides the order of the mapping lists.
      List<AttributeType> flattenedAttributes = flatten(anEntityType.getAttributes());

      // initialize all the collections using the data type component of the model
      initializeStagingTableAttrs(flattenedAttributes, dataTypeMap, modelTypeMap);
      initializeUserAttrs(flattenedAttributes, dataTypeMap, modelTypeMap);
      initializeDfAttrs(flattenedAttributes, dataTypeMap, modelTypeMap);
      initializeDfOnlyAttrs(flattenedAttributes, dataTypeMap, modelTypeMap);
      initializeClusterConditions(anEntityType.getClusterCriteria(), dataTypeMap, modelTypeMap);
   
      // initialize all the string based variables using the entity type
      initializeStringVariables(anEntityType);

      // emit the logic the maps the flux table to the staging table
      initializeFlux2AttrMap(flattenedAttributes, dataTypeMap, modelTypeMap);

      
      // load up the list of jobs to generate
      List<String> requiredTemplates = new ArrayList<String>();
      // Abstract templates are always considered. The concrete ones are added only for
      // non-abstract entity types, and abstract templates come first in the result.
      for (EntityJobs abstractTemplate : abstractTemplates) {
         if (jobs.contains(abstractTemplate)) {
            requiredTemplates.add(abstractTemplate.asTemplateName());
         }
      }
      
      if (!anEntityType.isAbstractType()) {
         for (EntityJobs concreteTemplate : templates) {
            if (jobs.contains(concreteTemplate)) {
               requiredTemplates.add(concreteTemplate.asTemplateName());
            }
         }
      }
      
      // /////////////////////////////////////////////////////////////////////////////////////////
      // iterate through the list of required templates and generate a file
      // for each of them

      if (null == generationDir) {
         // The directory name is chosen once and then reused by every later generate call on this
         // instance. Files from different entity types therefore share it until
         // removeGeneratorDirectory is called.
         generationDir = getTempDirname();
      }

      for (String aTemplate : requiredTemplates) {
         // generate a job based on the given template
         generatedFilenames.add(emit(anEntityType.getType(), aTemplate, generationDir));
      }

      return generatedFilenames.toArray(new String[generatedFilenames.size()]);
   }

   /**
    * Flattens <code>structured</code> so that each attribute and its children appear
    * in a single list.
    *
    * @param structured provides the attributes to flatten.
    * @return all attributes, flattened.
    */
   private List<AttributeType> flatten(Iterable<AttributeType> structured) {
      List<AttributeType> flattenedAttributes = new ArrayList<AttributeType>();

      for (AttributeType attrType : structured) {
         flattenedAttributes.add(attrType);
         // Only one level of children is flattened, and each child comes directly after its
         // parent. setParent changes the model objects themselves, and initializeFlux2AttrMap
         // depends on that change.
         for (AttributeType childType : attrType.getChildren()) {
            childType.setParent(attrType);
            flattenedAttributes.add(childType);
         }
      }
      return flattenedAttributes;
   }

   /**
    * Removes the directory where the most recent set of generated files were created.
    *
    * @todo The deletion of generated files is the responsibility of the caller.
    */
   @Override
   public void removeGeneratorDirectory() {
      if (StringUtils.isBlank(generationDir)) {
         return;
      }

      // The name is resolved under java.io.tmpdir, matching the path built in getJobFilename.
      File dir = new File(System.getProperty("java.io.tmpdir"), generationDir);
      if (dir.exists() && dir.isDirectory()) {
         // Only plain files directly inside the directory are deleted. If it holds a subdirectory,
         // that subdirectory and then the final dir.delete() both fail without reporting it.
         for (String fileName : dir.list()) {
            new File(dir, fileName).delete();
         }
         dir.delete();
      }
   }
   
   /**
     * Loads the velocity template named <code>templateName</code> and merges it
     * into a job file.  Writes the output to a file named after the template and entity type and returns
     * the name of the file that was just created
    * 
    * @param entityType name of the entity type that the jobs are being created for
    * @param templateName name of the velocity template that is being converted into a job file
    * @param tempDirName name of the directory into which to place the generated file
    * @return name of the file that was just created
    * @throws IOException if the files can not be written or read
    */
   private String emit(String entityType, String templateName, String tempDirName) throws IOException {
      String filename = null;
      PrintWriter writer = null;
      // A new engine is created and initialised for every template, so templates do not share
      // engine state between calls.
      VelocityEngine velocityEngine = new VelocityEngine();
      velocityEngine.setProperty("resource.loader", "class");
      velocityEngine.setProperty("class.resource.loader.class",
         "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
      // Velocity's own logging is turned off, so template errors reach the caller only through the
      // IOException below.
      velocityEngine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
      try {
         // Initialize the velocity engine for using as a file processor
         velocityEngine.init();

         // Initialize the velocity context with the contents of the class so
         // that the parameters can be
         // substituted
         VelocityContext vCtx = new VelocityContext();
         // Passing this generator as "emitter" lets templates call asLookupStanza and asJobName.
         vCtx.put("emitter", this);
         vCtx.put("st",      this.tableAttrs);
         vCtx.put("ua",      this.userAttrs);
         vCtx.put("da",      this.dfAttrs);
         vCtx.put("dfo",     this.dfAttrsOnly);
         vCtx.put("et",      entityType);
         vCtx.put("eid",     this.entityTypeId);
         vCtx.put("cc",      this.clusterCond);
         vCtx.put("ccol",    this.clusterCols);
         vCtx.put("ccsql",   this.clusterCondSql);
         vCtx.put("let",     entityType.toLowerCase());
         vCtx.put("labelAttr", this.labelAttr);
         vCtx.put("reqdFields", this.reqdFields);
         vCtx.put("encrFields", this.encryptedFields);
         vCtx.put("baseAttrList", this.baseAttrList);
         vCtx.put("fluxAttrList", this.fluxAttrList);
         vCtx.put("baseAttrType", this.baseAttrType);

         // Specify where the file should be written
         filename = getJobFilename(templateName, tempDirName, entityType);
         // FileWriter uses the platform default charset, not the "UTF-8" given for reading the
         // template.
         writer = new PrintWriter(new FileWriter(filename));

         // Translates the template file from the class classpath in to the
         // output file
         velocityEngine.mergeTemplate(templateName + ".vm", "UTF-8", vCtx, writer);
      } catch (Throwable cause) {
         // Any failure, including runtime errors from Velocity, is wrapped as an IOException. The
         // writer is still closed, so a partly written file may remain on disk.
         throw new IOException("Failed to generate jobs", cause);
      } finally {
         if (null != writer) {
            writer.close();
         }
      }
      return filename;

   }

   /**
    * This is called by velocity to insert a list of columns that should
    * be used for the lookup.sup file.   In order for this to work the 
    * 'emitter' variable in the velocity context must be set to instance
    * of the JobGenerator class.
    * 
    * @return String containing the xml document containing the list of
    * columns that should be rendered in the lookup.sup list
    */
   public String asLookupStanza() {
         StringBuffer allStr = new StringBuffer();
         Integer oldSortOrder = null;
         Iterator<ClusterCriteria> iterator = clusterCond.iterator();
            
         while(iterator.hasNext()) {
            ClusterCriteria criteria = iterator.next();
            
            // The first criterion only records its order, so no separator is written ahead of it.
            // This relies on clusterCond being kept in insertion order, grouped by sortOrder.
            if (null == oldSortOrder) {
               oldSortOrder = criteria.getOrder();
            } else if (oldSortOrder.intValue() != criteria.getOrder()) {
               oldSortOrder = criteria.getOrder();
               // When the cluster order changes between consecutive criteria, an empty row from
               // asRow(null) is written. This separates the rules of one cluster condition from
               // those of the next. No separator comes before the first group or after the last
               // one.
               allStr.append(ClusterCriteria.asRow(null));
            } 
           
            allStr.append(criteria.asLookupXml());
         }
         return allStr.toString();
   }

   /**
    * Converts the given argument into a lower case job name.  In order for this
    * method to be used, the '$emitter' variable in the velocity
    * context should contain an instance of the JobGenerator class.
    * 
    * @param aString string to be turned into a job name
    * @return the lower case version of the job name to be used within the generated dml
    */
   public String asJobName(String aString) {
      return aString.toLowerCase();
   }
   
   /**
    * Returns a unique name for the directory into which the generated files are written.
    */
   private String getTempDirname() {
      return "SASMDM-" + UUID.randomUUID().toString();
   }
   
   /**
     * Get the fully qualified filename for a specific jobname, using the temp
    * directory.
    * 
    * @param aName the unique component of the job file name
     * @param tempDirName name of the directory where the file should be placed
     * @param entityType name of the entity type that the template is being generated for
     * @return the absolute path from which the dml for the job file can be read
    * @throws IOException if the directory cannot be written to
    */
   private String getJobFilename(String aName, String tempDirName, String entityType)
      throws IOException {
      File tempDir = new File(System.getProperty("java.io.tmpdir"), tempDirName);

      // An existing directory is reused, so repeated calls in one run write into the same folder.
      if (!tempDir.exists()) {
         tempDir.mkdir();
      } else if (!tempDir.isDirectory() && tempDir.canWrite()) {
         throw new IOException("Cannot write to samples directory");
      }

      // Each literal "ET" in the template name becomes the {0} placeholder and is filled with the
      // entity type, then the whole name is lower-cased. For example, with template "QueryET" and
      // entity type "Person", the file name is "queryperson". A template name without "ET" yields
      // the same file name for every entity type.
      String tmpFilename = aName.replace("ET", "{0}");
      String filename = tempDir.getAbsolutePath() + System.getProperty("file.separator")
         + MessageFormat.format(tmpFilename, entityType).toLowerCase();
      return filename;
   }

   private void initializeDfOnlyAttrs(Iterable<AttributeType> entityTypeAttrs, Map<Integer, String> dataTypeMap, Map<Integer, String> modelTypeMap) {
      
      for (AttributeType anAttrType : entityTypeAttrs) {
         // This keeps only non-retired flux attributes, which is the reverse of the test used for
         // userAttrs.
         if (anAttrType.isRetired() || !anAttrType.isFluxAttribute()) {
            continue;
         } 
        
         dfAttrsOnly.add(new Attr(anAttrType.getName(),
                                  dataTypeMap.get(anAttrType.getDataTypeId()),
                                  modelTypeMap.get(anAttrType.getDataTypeId()),
                                  (null == anAttrType.getDataTypeLength()) ? 0 : anAttrType.getDataTypeLength().intValue(),
                                  anAttrType.getEncryptFlag().toString()));
      }
   }
     
   /**
     * Initializes the Df attributes collection using the entity type supplied to the
    * generate method.
    * 
    * @param entityTypeAttrs the iterable input for the entity type's attrs
    */
   private void initializeDfAttrs(Iterable<AttributeType> entityTypeAttrs, Map<Integer, String> dataTypeMap, Map<Integer, String> modelTypeMap) {
      
      for (AttributeType anAttrType : entityTypeAttrs) {
         // Only retired attributes and ids that are not positive are filtered here, so flux
         // attributes are also included in dfAttrs.
         if (anAttrType.isRetired() || anAttrType.getId() <= 0)  {
            continue;
         }
               
         dfAttrs.add(new Attr(anAttrType.getName(),
                              dataTypeMap.get(anAttrType.getDataTypeId()),
                              modelTypeMap.get(anAttrType.getDataTypeId()),
                              (null == anAttrType.getDataTypeLength()) ? 0 : anAttrType.getDataTypeLength().intValue(),
                              anAttrType.getEncryptFlag().toString()));
      }
   }
     
   /**
     * Initializes the Staging Table attributes collection using the entity type supplied to the
    * generate method.
    * 
    * @param entityTypeAttrs the iterable input for the entity type's attrs
    */
   private void initializeStagingTableAttrs(Iterable<AttributeType> entityTypeAttrs, Map<Integer, String> dataTypeMap, Map<Integer, String> modelTypeMap) {

      for (AttributeType anAttrType : entityTypeAttrs) {
         if (anAttrType.isRetired() || anAttrType.getId() <= 0)  {
            continue;
         }
         tableAttrs.add(new Attr(anAttrType.getName(),
                                 dataTypeMap.get(anAttrType.getDataTypeId()),
                                 modelTypeMap.get(anAttrType.getDataTypeId()),
                                 (null == anAttrType.getDataTypeLength()) ? 0 : anAttrType.getDataTypeLength().intValue(),
                                 anAttrType.getEncryptFlag().toString()));
      }
   }
    
   /**
     * Initializes the ua attributes collection using the entity type supplied to the
    * generate method.  If the attribute is real, a length of 37 is used.
    * ua only represents the user defined fields so any fields
    * that do not have a positive id are ignored
    * 
    * @param entityTypeAttrs the iterable input for the entity type's attrs
    */
   private void initializeUserAttrs(Iterable<AttributeType> entityTypeAttrs, Map<Integer, String> dataTypeMap, Map<Integer, String> modelTypeMap) {
      
      for (AttributeType anAttrType : entityTypeAttrs) {
         if (anAttrType.isRetired() || anAttrType.isFluxAttribute()) {
            continue;
         }
         
         String dataType = dataTypeMap.get(anAttrType.getDataTypeId());
         Integer defaultLength = anAttrType.getDataTypeLength();
         
         // dataTypeMap must map every non-retired, non-flux attribute's data type id, because a
         // missing entry throws a NullPointerException here. REAL attributes always get length 37,
         // replacing any length the model gives.
         if (dataType.equalsIgnoreCase("REAL")) {
            defaultLength = 37;
         }
         
      
         // Fields whose ids are not positive are skipped here, after the REAL length has already
         // been worked out.
         if (anAttrType.getId() > 0) {
            userAttrs.add(new Attr(anAttrType.getName(),
                                   dataTypeMap.get(anAttrType.getDataTypeId()),
                                   modelTypeMap.get(anAttrType.getDataTypeId()),
                                   (null == defaultLength) ? 0 : defaultLength.intValue(),
                                   anAttrType.getEncryptFlag().toString()));
         }
      }
   }
     
   /**
     * Builds the semicolon delimited lists that map staging table attributes
     * to flux table fields, along with the attribute model types.
     */
   private void initializeFlux2AttrMap(Iterable<AttributeType> entityTypeAttrs, Map<Integer, String> dataTypeMap, Map<Integer, String> modelTypeMap) {
      Map<Integer, AttributeType> attrsById = new HashMap<Integer, AttributeType>();
      Map<AttributeType, List<AttributeType>> attrChildren = new HashMap<AttributeType, List<AttributeType>>();      
      
      // file into a data structure to simplify generating 
      // the base and flux attribute name arrays
      for (AttributeType anAttrType : entityTypeAttrs) {
         // attrsById is filled here but is not read in this method.
         attrsById.put(anAttrType.getId(), anAttrType);
      }
      
      // build up a list of child attributes for each attribute type
      for (AttributeType anAttrType : entityTypeAttrs) {
         if (anAttrType.isFluxAttribute()) {
            // getParent() is set only in flatten, and only for children. A top-level flux
            // attribute is filed under a null key, and no non-flux attribute looks that key up.
            List<AttributeType> children = attrChildren.get(anAttrType.getParent());
      
            if (null == children) {
               children = new ArrayList<AttributeType>();
               attrChildren.put(anAttrType.getParent(), children);
            }  
            children.add(anAttrType);
         }
      }
      
      // iterate through all of the entity type attributes and create a list
      // mapping the staging table name to the flux table name
      StringBuffer baseBuff = new StringBuffer();
      StringBuffer fluxBuff = new StringBuffer();
      StringBuffer typeBuff = new StringBuffer();
      
      boolean firstTime = true;
      for (AttributeType anAttrType : entityTypeAttrs) {
         if (anAttrType.isFluxAttribute()) {
            continue;
         }
         // The key here is the attribute object itself. This finds children only because flatten
         // set each child's parent to this same instance.
         List<AttributeType> children = attrChildren.get(anAttrType);   
         
         // A separator is written before every non-flux attribute except the first, whether or not
         // it has children. This keeps the base, flux and type lists the same length.
         if (!firstTime) {
            baseBuff.append(';');
            fluxBuff.append(';');
            typeBuff.append(';');
         }
         
         // An attribute with no flux children contributes one entry with an empty flux name. An
         // attribute with n flux children contributes n entries, each repeating the parent's name
         // and type. For example, parent "name" with children "first" and "last" gives base
         // "name;name" and flux "first;last".
         if (null == children) {
            firstTime = false;
            // Appending the empty string does nothing visible. The flux slot stays empty between
            // the separators, so the three lists keep the same number of entries and stay aligned
            // by position.
            fluxBuff.append("");
            baseBuff.append(anAttrType.getName().toLowerCase());
            typeBuff.append(modelTypeMap.get(anAttrType.getDataTypeId()));
         } else {
            boolean firstChild = true;
            firstTime = false;
           
            for (AttributeType childAttr : children) {
               if (firstChild) {
                  firstChild = false;
               } else {
                  baseBuff.append(';');
                  fluxBuff.append(';');
                  typeBuff.append(';');
               }
               fluxBuff.append(childAttr.getName().toLowerCase());   
               baseBuff.append(anAttrType.getName().toLowerCase());
               typeBuff.append(modelTypeMap.get(anAttrType.getDataTypeId()));
            }
         }
      }
      
      // set the class variables for velocity
      baseAttrList =  baseBuff.toString();
      fluxAttrList = fluxBuff.toString();
      baseAttrType = typeBuff.toString();
   } 
   
   /**
    * Initializes the cluster condition list and the unique clusterCols list.  
    * 
    * @param entityClusterCond list of cluster criteria objects
    */
   private void initializeClusterConditions(Iterable<ClusterCondition> entityClusterCond, Map<Integer, String> dataTypeMap, Map<Integer, String> modelTypeMap) {
      int sortOrder = 0;
      boolean colAdded = false;
      
      //
      // initialize cluster condition and cluster column lists
      //
      for (ClusterCondition aClusterCond : entityClusterCond) {
         if (aClusterCond.isRetired()) {
            continue;
         }

         List<AttributeType> attrObjs = aClusterCond.getAttributeTypes();

         for (AttributeType anAttr : attrObjs) {
             clusterCond.add(new ClusterCriteria(sortOrder, anAttr.getName()));
             
             // only add the unique attributes to the 'clusterCols' 
             // list
             if (!clusterCols.isEmpty()) {
                colAdded = false;
                
                for (Attr colAttr : clusterCols) {
                   if (StringUtils.equals(colAttr.getName(), anAttr.getName())) {
                      colAdded = true;
                   }
                }
             }
             
             if (!colAdded) {
                clusterCols.add(new Attr(anAttr.getName(),
                                         dataTypeMap.get(anAttr.getDataTypeId()),
                                         modelTypeMap.get(anAttr.getDataTypeId()),
                                         (null == anAttr.getDataTypeLength()) ? 0 : anAttr.getDataTypeLength().intValue(),
                                         anAttr.getEncryptFlag().toString()));
             }
         }
         // sortOrder advances only for non-retired conditions. All attributes of one condition
         // therefore share an order, and asLookupStanza uses that order to group them.
         sortOrder++;
      }
      // The sort relies on Attr's natural ordering, the same ordering the TreeSet fields use,
      // rather than the order attributes first appeared in the conditions.
      Collections.sort(clusterCols);
      
      int count = 0;
      boolean firstCond = true;
      //
      // initialize cluster condition sql
      //
      for (ClusterCondition aClusterCond : entityClusterCond) {
         if (aClusterCond.isRetired()) {
            continue;
         }

         if (aClusterCond.getAttributeTypes().isEmpty()) {
            continue;
         }

         if (!firstCond) {
            clusterCondSql.append(" OR ");
         } else {
            firstCond = false;
         }
         
         boolean firstAttr = true;
         List<AttributeType> attrObjs = aClusterCond.getAttributeTypes();
         for (AttributeType anAttr : attrObjs) {
            count++;
            if (!firstAttr) {
               clusterCondSql.append(" AND ");
               clusterCondSql.append(anAttr.getName()).append("=?");
            } else {
               firstAttr = false;
               clusterCondSql.append("(");
               clusterCondSql.append(anAttr.getName()).append("=?");
            }
         }
         // Conditions with no attributes are skipped above, so every condition that reaches here
         // has opened a parenthesis.
         clusterCondSql.append(")");
      }
      
      // When there are no non-retired conditions, or none of them has attributes, the predicate
      // "1=2" is always false. The generated query then matches no rows instead of producing empty
      // or malformed SQL.
      if (0 == count) {
         clusterCondSql.append("1=2");
      }
   
   }
   
   private void initializeStringVariables(EntityType anEntityType) {
      // A missing label attribute becomes "" rather than null, so the equalsIgnoreCase test below
      // can run without a null check.
      labelAttr = (null == anEntityType.findLabelAttribute()) ? "" : anEntityType.findLabelAttribute().getName();
      entityTypeId = anEntityType.getId();
      
      StringBuffer reqdBuff = new StringBuffer();
      StringBuffer encrBuff = new StringBuffer();
     
      // For PM, the AttributeTypes set contains the attributes from the parent type(s), so those
      // are walked instead of the entity type's own attributes.
      Iterable<AttributeType> attrTypes = (isPMExport(anEntityType))?
                                          anEntityType.getAttributeTypes(): anEntityType.getAttributes();
      for (AttributeType anAttrType : attrTypes) {
        
         if (anAttrType.isRetired()) {
            continue;
         }
         
         // getEncryptFlag and getRequiredFlag are unboxed here without a null check, so each
         // non-retired attribute must carry both flags.
         if ('Y' == anAttrType.getEncryptFlag().charValue()) {
            appendAttrName(encrBuff, anAttrType);
         }   
         // The label attribute and mdm_language_id are always listed as required, whatever their
         // required flag says. labelAttr is set just above, so it is already available here.
         if (('Y' == anAttrType.getRequiredFlag().charValue()) ||
             (anAttrType.getName().equalsIgnoreCase(labelAttr)) || 
             ("mdm_language_id".equalsIgnoreCase(anAttrType.getName()))) {
             appendAttrName(reqdBuff, anAttrType);
         }
      }
   
      // initialize all of the variables within the jobs generator object   
      encryptedFields  = encrBuff.toString();
   
      reqdFields = reqdBuff.toString();

   }
   
   private boolean isPMExport(EntityType anEntityType) {
      // the entity type is a PM export if any of its attribute types
      // belong to another entity type
      for (AttributeType anAttrType : anEntityType.getAttributeTypes()) {
         // This compares with equals on getEntityTypeId, so that value must not be null. A single
         // attribute owned by another entity type is enough to treat the export as PM.
         if (!anAttrType.getEntityTypeId().equals(anEntityType.getId())) {
            return true;
         }
      }
      return false;
   }
   
   private void appendAttrName(StringBuffer buffer, AttributeType aType) {
      // No separator is written before the first name, which gives a plain "a;b;c" list. An empty
      // result means there are no such fields.
      if (buffer.length() > 0) {
         buffer.append(';');
      }
      buffer.append(aType.getName());
   }   
}
