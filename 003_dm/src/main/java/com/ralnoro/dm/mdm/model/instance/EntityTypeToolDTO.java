package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.EntityTypeTool;

/**
 * DTO of a tool that belongs to an entity type.
 */
public class EntityTypeToolDTO extends ToolDTO {

    public EntityTypeToolDTO() {
    }

    /**
     * Adds no fields. All values are copied by ToolDTO.
     */
    public EntityTypeToolDTO(EntityTypeTool model) {
        super(model);
    }
}
