/*
 * Describes one pairing of an entity type id with a source system id, mapped to a table row
 * through the persistence annotations on its getters. It holds an active flag plus push and pull
 * flags, which are restricted to the enum names Y or N. It also keeps lists of source tools and
 * tool group associations, which the lookup methods search. Equality and hashing use only the id
 * pair, so two instances for the same entity type and source system are interchangeable in hashed
 * collections.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@Entity
@Table(name = "MDM_ENTITY_TYPE_SRC")
public class EntityTypeSource extends ModelObjectImpl {

	public enum PUSH_OPTION {
		Y, N
	}

	public enum PULL_OPTION {
		Y, N
	}

	private Integer entityTypeId;
	private Integer sourceSystemId;
	/**
	 * New instances start active, with push and pull both off.
	 */
	private Character isActive = 'Y';
	private Character pushOption = 'N';
	private Character pullOption = 'N';
	/**
	 * The three tool codes have no setters, so every instance checks tools against these fixed
	 * values in getDefaultToolsByCode.
	 */
	private Character addUpdateToolCode = 'A';
	private Character extractToolCode = 'E';
	private Character standardizationToolCode = 'S';

	/**
	 * setTools stores the caller's collection itself, so getTools returns that live collection and
	 * later changes on either side are shared.
	 */
	private Collection<SourceTool> tools = new ArrayList<SourceTool>();

	private Collection<SourceToolGroup> toolGroupAssociations = new ArrayList<SourceToolGroup>();

	public EntityTypeSource() {
	}

	public EntityTypeSource(Integer etId, Integer ssId) {
		this.entityTypeId = etId;
		this.sourceSystemId = ssId;
	}

	@Override
	@Id
	@Column(name = "ENTITY_TYPE_SRC_ID")
	public Integer getId() {
		return super.getId();
	}

	@Column(name = "MDM_SRC_SYS_ID")
	public Integer getSourceSystemId() {
		return sourceSystemId;
	}

	public void setSourceSystemId(Integer ssId) {
		this.sourceSystemId = ssId;
	}

	@Column(name = "MDM_ENTITY_TYPE_ID")
	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(Integer etId) {
		this.entityTypeId = etId;
	}

	@Column(name = "MDM_ACTIVE")
	public Character getIsActive() {
		return isActive;
	}

	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	@Column(name = "PUSH_OPTION")
	public Character getPushOption() {
		return pushOption;
	}

	/**
	 * The value is stored only when its text equals a PUSH_OPTION name, so 'Y' and 'N' are kept
	 * while 'X' is ignored and the old value stays; a null argument fails at toString with a
	 * NullPointerException.
	 */
	public void setPushOption(Character pushOption) {
		for (EntityTypeSource.PUSH_OPTION p : EntityTypeSource.PUSH_OPTION.values()) {
			if (p.name().equals(pushOption.toString())) {
				this.pushOption = pushOption;
			}
		}
	}

	@Column(name = "PULL_OPTION")
	public Character getPullOption() {
		return pullOption;
	}

	/**
	 * The value is stored only when its text equals a PULL_OPTION name, so 'Y' and 'N' are kept
	 * while 'X' is ignored and the old value stays; a null argument fails at toString with a
	 * NullPointerException.
	 */
	public void setPullOption(Character pullOption) {
		for (EntityTypeSource.PULL_OPTION p : EntityTypeSource.PULL_OPTION.values()) {
			if (p.name().equals(pullOption.toString())) {
				this.pullOption = pullOption;
			}
		}
	}

	/**
	 * The label is the same text toString builds from the two ids.
	 */
	@Override
	public String getLabel() {
		return toString();
	}

	@Override
	public String toString() {
		return "Entity Type Source [entityTypeId=" + getEntityTypeId() + " sourceSystemId=" + getSourceSystemId() + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes on the entity type and source system ids, the same fields that equals compares.
		result = prime * result + ((getEntityTypeId() == null) ? 0 : getEntityTypeId().hashCode());
		result = prime * result + ((getSourceSystemId() == null) ? 0 : getSourceSystemId().hashCode());
		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final EntityTypeSource other = (EntityTypeSource) obj;
		// The database id is not compared, so two rows for the same entity type and source system
		// count as equal.
		if (this.getSourceSystemId().equals(other.getSourceSystemId()) && this.getEntityTypeId().equals(other.getEntityTypeId())){
			return true;
		}
		return false;
	}

	public Collection<SourceTool> getTools() {
		return tools;
	}

	public void setTools(Collection<SourceTool> tools) {
		this.tools = tools;
	}

	public void clearToolGroupAssociations() {
		toolGroupAssociations.clear();
	}

	public Collection<SourceToolGroup> getToolGroupAssociations() {
		return toolGroupAssociations;
	}

	public void setToolGroupAssociations(Collection<SourceToolGroup> toolGroupAssociations) {
		this.toolGroupAssociations = toolGroupAssociations;
	}

	public void addToolGroupAssociation(SourceToolGroup tg) {
		if (null == tg) {
			throw new IllegalArgumentException("Cannot add null group association");
		}

		// Duplicates, as judged by CollectionUtils.contains, are skipped, so repeated adds leave a
		// single entry.
		if (!CollectionUtils.contains(getToolGroupAssociations(), tg)) {
			toolGroupAssociations.add(tg);
		}
	}

	/**
	 * Gathers every association whose associated id equals toolId into a new list, which may be
	 * empty; changing the result does not change the stored associations.
	 */
	public Collection<SourceToolGroup> getToolGroupAssociationById(Integer toolId) {
		Collection<SourceToolGroup> tgResult = new ArrayList<SourceToolGroup>();

		for (SourceToolGroup tg : toolGroupAssociations) {
			if (tg.getAssociatedId().equals(toolId)) {
				tgResult.add(tg);
			}
		}
		return tgResult;
	}

	public SourceTool getToolByName(String label) {
		for (SourceTool tool : getTools()) {
			// Labels are compared ignoring case, and the first matching tool in iteration order is
			// returned.
			if (label.equalsIgnoreCase(tool.getLabel())) {
				return tool;
			}
		}
		return null;
	}

	public SourceTool getToolById(Integer id) {
		// A null id matches nothing and returns null without searching.
		if (null == id) {
			return null;
		}
		for (SourceTool tool : getTools()) {
			if (id.equals(tool.getId())) {
				return tool;
			}
		}
		return null;
	}

	/**
	 * Builds a new map keyed by the three fixed tool codes. For example, tools with codes 'A', 'E'
	 * and 'X' give a map with keys 'A' and 'E'. If two tools share a code, the one seen later
	 * overwrites the earlier one.
	 */
	public Map<Character, SourceTool> getDefaultToolsByCode() {
		Map<Character, SourceTool> defaultTools = new HashMap<Character, SourceTool>();
		// Loop through all tools and add any default tool to the return value
		for (SourceTool tool : this.getTools()) {
			if (tool.code.equals(this.addUpdateToolCode)) {
				defaultTools.put(addUpdateToolCode, tool);
			}
			if (tool.code.equals(this.extractToolCode)) {
				defaultTools.put(extractToolCode, tool);
			}
			if (tool.code.equals(this.standardizationToolCode)) {
				defaultTools.put(standardizationToolCode, tool);
			}
		}
		return defaultTools;
	}
}
