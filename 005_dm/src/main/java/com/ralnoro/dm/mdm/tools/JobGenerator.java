package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.mdm.model.EntityJobs;
import com.ralnoro.dm.mdm.model.EntityType;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Produces all of the Transformation Jobs for an entity type that the Migration
 * should include.
 */
public interface JobGenerator
{
   /**
    * Returns the names of the generated job files.
    */
   public String[] generate(EntityType anEntityType, Set<EntityJobs> jobs, Map<Integer, String> dataTypeMap, Map<Integer, String> modelTypeMap) throws IOException;

   /**
    * Removes the directory where the most recent set of generated files were created.
    * 
    * @todo The deletion of generated files is the responsibility of the caller.
    */
   public void removeGeneratorDirectory();
}
