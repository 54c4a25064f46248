/*
 * Contract for model objects that hold a list of group associations and accept new ones.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.model.ModelObject;

import java.util.List;

public interface HasGroupAssociations extends ModelObject
{
	List<GroupAssociation> getGroupAssociations(	);
	
	void addGroupAssociation(GroupAssociation ga);
}
