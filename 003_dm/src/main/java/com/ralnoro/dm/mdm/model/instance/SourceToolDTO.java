package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.SourceTool;

/**
 * DTO of a source system tool: the tool fields plus its default tool code ('A', 'E' or 'S').
 */
public class SourceToolDTO extends ToolDTO {

    private Character code;

    public SourceToolDTO() {
    }

    public SourceToolDTO(SourceTool model) {
        super(model);
        // Only the code is source-specific. ToolDTO has already copied the shared fields.
        this.code = model.getCode();
    }

    public Character getCode() {
        return code;
    }

    public void setCode(Character code) {
        this.code = code;
    }
}
