package com.ralnoro.dm.mdm.model;

/**
 * Defines known types of jobs. Each definition holds the name of the DDF template file.
 * 
 */
public enum RelationshipJobs {
	/**
	 * Each constant carries the template file name that asTemplateName returns.
	 */
	Clear("mdm_rel_clear_RT.ddf"), Edit("mdm_rel_edit_RT.ddf"), Read("mdm_rel_read_RT.ddf");

	private String templateName;

	/**
	 * A constant built with this constructor would return null from asTemplateName.
	 */
	RelationshipJobs() {
	}

	RelationshipJobs(String templateName) {
		this.templateName = templateName;
	}

	public String asTemplateName() {
		return templateName;
	}
}
