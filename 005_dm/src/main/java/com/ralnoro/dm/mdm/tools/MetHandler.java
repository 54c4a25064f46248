package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.HierarchyTypeDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.AttributeTypeGroup;
import com.ralnoro.dm.mdm.model.ClusterCondition;
import com.ralnoro.dm.mdm.model.DataType;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.EntityTypeGroup;
import com.ralnoro.dm.mdm.model.GroupAssociation;
import com.ralnoro.dm.mdm.model.HierarchyLevel;
import com.ralnoro.dm.mdm.model.HierarchyType;
import com.ralnoro.dm.mdm.model.Language;
import com.ralnoro.dm.mdm.model.MetaModelObject;
import com.ralnoro.dm.mdm.model.Profile;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.RelationshipTypeMatch;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.Tool;
import com.ralnoro.dm.mdm.model.ToolGroup;
import com.ralnoro.dm.mdm.model.impl.MetaModelObjectImpl;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.ObjectUtils;
import com.ralnoro.dm.model.util.Pair;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * Parses <em>MET</em> files or files that conform to the same format.
 *
 */
public class MetHandler extends DefaultHandler
{

	// Key for storing an instance of this handler in import session attributes
	public static final String IMPORT_SESSION_KEY = "metimport";

	private static final String ENTITY_TYPE = "entity";
	private static final String LABEL = "label";
	private static final String CONSTRAINT = "constraint";
	private static final String DISPLAY = "display";
	private static final String GROUP_ASSOCIATION = "group-association";
	private static final String GROUP = "group";
	private static final String RELATIONSHIP_TYPE = "relationshipType";
	private static final String INVERSE_LABEL = "inverseLabel";
	private static final String RELCONDITION = "relcondition";
	private static final String MATCH = "match";
	private static final String TARGET_TYPE = "targetType";
	private static final String TARGET = "target";
	private static final String SOURCE = "source";
	private static final String SORT_ORDER = "sortOrder";
	private static final String INVERSE_SORT_ORDER = "inverseSortOrder";
	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String FIELDS = "fields";
	private static final String FIELD = "field";
	private static final String DESCRIPTION = "description";
	private static final String CONDITIONS = "conditions";
	private static final String CONDITION = "condition";
	private static final String LANGUAGE = "language";
	private static final String SOURCE_SYSTEM = "sourceSystem";
	private static final String PATH = "path";
	private static final String PROFILE = "profile";
	private static final String TASK = "task";
	private static final String JOBNAME = "jobName";
	private static final String CONTACT = "contact";
	private static final String TOOL = "tool";
	private static final String TOOL_TYPE = "toolType";
	private static final String REVERSE_REL_DIRECTION = "reverseRelDirection";
	private static final String CARDINALITY = "cardinality";
	private static final String RESULT_TYPE = "resultType";
	private static final String HIERARCHY = "hierarchyType";
	private static final String LEVEL = "level";

	private static enum Phase
	{
		ENTITY_FIELDS, ENTITY_CONDITIONS, GROUP_ASSOCIATION, ATTRIBUTE_TYPE_GROUP_ASSOCIATION, TOOL_GROUP_ASSOCIATION
	}

	private Map<String, DataType> datatypes = new HashMap<String, DataType>();

	/**
	 * The phase decides whether a field element is read as an attribute definition or as a
	 * reference inside a cluster condition. It also decides whether a group element applies at
	 * all.
	 */
	private Phase phase;
	private DfxPrincipal principal;
	private AdminMetadata existingModel;
	private AdminMetadata selectedModels;
	/**
	 * This is a stack whose top is index 0. Each start tag for an object element pushes onto it,
	 * and the matching end tag removes index 0. Many handlers read parseStack.get(0) without
	 * checking the size first, so the elements must nest as expected.
	 */
	private List<ModelObject> parseStack = new ArrayList<ModelObject>();
	private EntityType currentEntityType;
	private StringBuffer textBuffer = null;
	private boolean isQMDMExport = false;
	private Profile attrProfile;
	private int attrOrder = 0;
	private String defaultLocale;
	private Set<DeferredRelationshipType> deferredRelationshipTypes = new HashSet<DeferredRelationshipType>();
	private Set<DeferredHierarchyLevel> deferredHierarchyLevels = new HashSet<DeferredHierarchyLevel>();
	/**
	 * Temporary ids start at Integer.MIN_VALUE and count upward, so they stay negative and apart
	 * from stored ids for any realistic number of parsed objects. Only assignId hands them out,
	 * and only to objects that have no id yet.
	 */
	private int nextId = Integer.MIN_VALUE;
	private AttributeType labelAttrType;
	private Map<EntityType, AttributeType> entityLabelAttributeTypes = new HashMap<EntityType, AttributeType>();
	/**
	 * Objects parsed from the file.
	 */
	private AdminMetadata parsedObjects;

	/**
	 * Saved objects, each paired with the error message of its save or
	 * <code>null</code> on success.
	 * <p>
	 * Set by the constructor.
	 */
	private List<Pair<MetaModelObject, String>> parseResults;

	private EntityTypeDAO entityTypeDAO;
	private SourceSystemDAO sourceSystemDAO;
	private LanguageDAO languageDAO;
	private RelationshipTypeDAO relationshipTypeDAO;
	private HierarchyTypeDAO hierarchyTypeDAO;

	/**
	 * Constructor for parsing the contents of an MET file , but not attempting to
	 * read or store the terms against a specific repository (ie the Database or
	 * FlatFile drivers)
	 *
	 * @param existingModel metadata for an existing MDM repository
	 */
	public MetHandler(DfxPrincipal principal, String defaultLocale, AdminMetadata existingModel, Map<String, DataType> datatypes)
	{
		this(principal, defaultLocale, new ArrayList<Pair<MetaModelObject, String>>(), existingModel, new AdminMetadata(), datatypes, null, null, null, null, null);
	}

	/**
	 * Constructor for parsing XML files against a database-delivered repository
	 *
	 * @param principal       MDM security principal
	 * @param defaultLocale   user-preferred locale
	 * @param parseResults    holds the results of the saves done by this handler instance
	 * @param existingModel   metadata for an existing MDM repository
	 *
	 * @param selectedModels  contains user-selected objects which should be
	 *                        updated during this import; otherwise, they are created
	 *                        as new objects.
	 * @param entityTypeDAO   if not <code>null</code> will be used to save any
	 *                        added entity types and populate the <code>parseResults</code>
	 *                        parameter
	 * @param sourceSystemDAO if not <code>null</code> will be used to save any
	 *                        added source systems
	 * @param languageDAO     if not <code>null</code> will be used to save any
	 *                        added languages
	 * @param relationshipTypeDAO Used to save the deferred relationship type
	 * @param hierarchyTypeDAO 	if not {@code null}, used to save any added hierarchy Type
	 */
	public MetHandler(DfxPrincipal principal, String defaultLocale, List<Pair<MetaModelObject, String>> parseResults, AdminMetadata existingModel,
		AdminMetadata selectedModels, Map<String, DataType> datatypes, EntityTypeDAO entityTypeDAO, SourceSystemDAO sourceSystemDAO, LanguageDAO languageDAO,
		RelationshipTypeDAO relationshipTypeDAO, HierarchyTypeDAO hierarchyTypeDAO)
	{
		this.principal = principal;
		this.defaultLocale = defaultLocale;
		this.parseResults = parseResults;
		this.existingModel = existingModel;
		this.selectedModels = selectedModels;
		this.datatypes = datatypes;
		this.entityTypeDAO = entityTypeDAO;
		this.sourceSystemDAO = sourceSystemDAO;
		this.languageDAO = languageDAO;
		this.relationshipTypeDAO = relationshipTypeDAO;
		this.hierarchyTypeDAO = hierarchyTypeDAO;

		parsedObjects = new AdminMetadata();
		attrProfile = new Profile();
		attrProfile.setLabel(Messages.attributes(defaultLocale));
	}

	public AdminMetadata getParsedObjects()
	{
		return parsedObjects;
	}

	/**
	 * <p>
	 * Track a relationship type along with all of the matching conditions that apply to it.
	 *
	 */
	public class DeferredRelationshipType implements MetaModelObject
	{

		RelationshipType relType;
		String targetType;
		List<List<Pair<String, String>>> matchRules = new ArrayList<List<Pair<String, String>>>();
		List<Pair<String, String>> currentMatch;
		EntityType source;

		/**
		 * Creates a relationship type and associated entity type to
		 * be completed by subsequent parsing events
		 *
		 * @param relType relationship type being parsed
		 * @param source source entity in the relationship
		 * @param targetType type name of the target entity
		 */
		DeferredRelationshipType(RelationshipType relType, EntityType source, String targetType)
		{
			this.relType = relType;
			this.source = source;
			this.targetType = targetType;
		}

		List<Pair<String, String>> getCurrentCondition()
		{
			if (null == currentMatch)
			{
				currentMatch = new ArrayList<Pair<String, String>>();
			}

			return currentMatch;
		}

		void addCurrentCondition()
		{
			if (null != currentMatch && 0 < currentMatch.size())
			{
				matchRules.add(currentMatch);
			}

			currentMatch = null;
		}

		EntityType getSource()
		{
			return source;
		}

		public RelationshipType getRelType()
		{
			return relType;
		}

		String getTargetType()
		{
			return targetType;
		}

		List<List<Pair<String, String>>> getMatchRules()
		{
			return matchRules;
		}

		@Override
		public String getLabel()
		{
			return "DeferredRelationshipType";
		}

		@Override
		public boolean isRetired()
		{
			return relType.isRetired();
		}

		@Override
		public Date getValidFrom()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setValidFrom(Date date)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Date getValidTo()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setValidTo(Date date)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Integer getId()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setId(Integer id)
		{
			throw new UnsupportedOperationException();
		}

		public boolean isDirty()
		{
			throw new UnsupportedOperationException();
		}

		public void setDirty(boolean dirty)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Integer getOpSeq()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setOpSeq(Integer opSeq)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setLabel(String label)
		{
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * <p>
	 * Temporarily track hierarchy levels with the relationship types they refer to
	 */
	public class DeferredHierarchyLevel implements MetaModelObject
	{

		HierarchyLevel level;
		DeferredRelationshipType relType;

		/**
		 * Constructor, no relationship type defined
		 */
		DeferredHierarchyLevel(HierarchyLevel level)
		{
			this.level = level;
		}

		/**
		 * Constructor, relationship type defined
		 */
		DeferredHierarchyLevel(DeferredRelationshipType relType, HierarchyLevel level)
		{
			this.level = level;
			this.relType = relType;
		}

		/**
		 * @return the relType
		 */
		public DeferredRelationshipType getRelType()
		{
			return relType;
		}

		/**
		 * @param relType the relType to set
		 */
		public void setRelType(DeferredRelationshipType relType)
		{
			this.relType = relType;
		}

		/**
		 * @return the level
		 */
		public HierarchyLevel getLevel()
		{
			return level;
		}

		@Override
		public String getLabel()
		{
			return "DeferredHierarchyLevel";
		}

		@Override
		public boolean isRetired()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Date getValidFrom()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setValidFrom(Date date)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Date getValidTo()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setValidTo(Date date)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Integer getId()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setId(Integer id)
		{
			throw new UnsupportedOperationException();
		}

		public boolean isDirty()
		{
			throw new UnsupportedOperationException();
		}

		public void setDirty(boolean dirty)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Integer getOpSeq()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setOpSeq(Integer opSeq)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setLabel(String label)
		{
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		Map<String, String> attributeMap = getAttributeMap(attributes);
		if (DESCRIPTION.equals(localName) || LABEL.equals(localName) || INVERSE_LABEL.equals(localName) || CONSTRAINT.equals(localName) || PATH.equals(localName)
			|| PROFILE.equals(localName) || JOBNAME.equals(localName) || CONTACT.equals(localName))
		{
			// A new buffer is started for each text-bearing element. It is never cleared when that
			// element closes, so text from later unrelated elements is also added to it until the
			// next text element begins.
			textBuffer = new StringBuffer();
		}
		else if (FIELDS.equals(localName))
		{
			phase = Phase.ENTITY_FIELDS;
		}
		else if (GROUP_ASSOCIATION.equals(localName))
		{
			// The kind of object on top of the stack picks the association phase. If the top is
			// none of these three types, the phase stays as it was.
			if (parseStack.get(0) instanceof AttributeType)
			{
				phase = Phase.ATTRIBUTE_TYPE_GROUP_ASSOCIATION;
			}
			else if (parseStack.get(0) instanceof EntityType)
			{
				phase = Phase.GROUP_ASSOCIATION;
			}
			else if (parseStack.get(0) instanceof Tool)
			{
				phase = Phase.TOOL_GROUP_ASSOCIATION;
			}
		}
		else if (CONDITIONS.equals(localName))
		{
			phase = Phase.ENTITY_CONDITIONS;
		}
		else if (ENTITY_TYPE.equals(localName))
		{
			String type = attributeMap.get(TYPE);
			String task = attributeMap.get(TASK);

			// Looks up the type first among objects parsed from this file and then in the existing
			// model. An entity that appears again in the file updates the object already parsed.
			currentEntityType = findEntityType(type);
			if (null == currentEntityType)
			{
				// Not sure of the Go Live status here.
				currentEntityType = new EntityType(type, null, null, 0);
			}

			// only define additional elements for entity types that are not retired
			if (!currentEntityType.isRetired())
			{
				String sortOrder = attributeMap.get(SORT_ORDER);
				if (!StringUtils.isBlank(sortOrder))
				{
					try
					{
						int iValue = Integer.parseInt(sortOrder);
						currentEntityType.setSortOrder(Integer.valueOf(iValue));
					}
					catch (NumberFormatException nfe)
					{
						Logger.getLogger(getClass()).warn("Unable to set entity type " + currentEntityType.getType() + " property sortOrder specified value is not an integer");
					}
				}

				// Parent and abstract settings are applied only to entity types with no go-live
				// value. For types that already have one, these fields are left alone.
				if (null == currentEntityType.getGoLive())
				{
					EntityType parentEntityType = findEntityType(attributeMap.get("parent"));
					if (null == parentEntityType)
					{
						// When there is no parent attribute, a task attribute that differs from
						// the type is used as the parent, looked up by the task name in upper
						// case. This happens only when the current parent id is 0.
						if (currentEntityType.getParentId().intValue() == 0 && task != null && !task.equalsIgnoreCase(type))
						{
							parentEntityType = findEntityType(task.toUpperCase());
						}
						else
						{
							String parent = attributeMap.get("parent");
							if (parent != null && parent.length() != 0)
							{
								// existing parent, not in parse stack
								parentEntityType = findEntityType(parent);
								if (null == parentEntityType)
								{
									// parent type is not saved yet
									parentEntityType = new EntityType(parent, null, null, 0);
								}
							}
						}
					}

					currentEntityType.setParent(parentEntityType);

					String isAbstract = attributeMap.get("isAbstract");
					if (!StringUtils.isBlank(isAbstract))
					{
						currentEntityType.setIsAbstract(Character.valueOf(isAbstract.charAt(0)));
					}
				}

			}

			// display orders of new attributes continue after the existing ones
			attrOrder = countEntityTypeAttributes(currentEntityType);

			parseStack.add(0, currentEntityType);
		}
		else if (LANGUAGE.equals(localName))
		{
			String type = attributeMap.get(NAME);
			Language currentLanguage = findLanguage(type);
			if (null == currentLanguage)
			{
				currentLanguage = new Language(type);
			}
			// only define additional elements for languages that are not retired
			if (!currentLanguage.isRetired())
			{
				String value = attributeMap.get("default");
				if (!StringUtils.isBlank(value))
				{
					currentLanguage.setDefaultFlag(Character.valueOf(value.charAt(0)));
				}
				currentLanguage.setQkbLocale(attributeMap.get("qkbLocale"));

				currentLanguage.setIsoLocale(attributeMap.get("isoLocale"));
			}
			parseStack.add(0, currentLanguage);
		}
		else if (SOURCE_SYSTEM.equals(localName))
		{
			String type = attributeMap.get(NAME);
			SourceSystem currentSourceSystem = findSourceSystem(type);
			if (null == currentSourceSystem)
			{
				currentSourceSystem = new SourceSystem(type);
			}

			parseStack.add(0, currentSourceSystem);
		}
		else if (GROUP.equals(localName))
		{
			// Group elements are ignored unless one of the three association phases is active.
			if ((Phase.ATTRIBUTE_TYPE_GROUP_ASSOCIATION.equals(phase)) || (Phase.GROUP_ASSOCIATION.equals(phase)) || (Phase.TOOL_GROUP_ASSOCIATION.equals(phase)))
			{
				GroupAssociation groupAssociation = null;
				ModelObject o = parseStack.get(0);
				if (o instanceof EntityType)
				{
					EntityType target = (EntityType) o;
					groupAssociation = findEntityTypeGroup(attributeMap.get(NAME), target);
					// A new association is created only when none exists. Objects without an id at
					// this point get their association ids later, in the entity end handler.
					if (!hasGroupAssociation(currentEntityType, groupAssociation))
					{
						groupAssociation = new EntityTypeGroup();
						groupAssociation.setAssociatedId(target.getId());
						groupAssociation.setGroup(attributeMap.get(NAME));
						if (target.isRetired())
							groupAssociation.setIsActive('N');
						target.addGroupAssociation(groupAssociation);
					}
				}
				else if (o instanceof AttributeType)
				{
					AttributeType target = (AttributeType) o;
					groupAssociation = findAttributeTypeGroup(attributeMap.get(NAME), target, currentEntityType);
					if ((!hasGroupAssociation(currentEntityType, groupAssociation)) && (target.getId() != null) && (currentEntityType.getId() != null))
					{
						groupAssociation = new AttributeTypeGroup();
						groupAssociation.setAssociatedId(target.getId());
						((AttributeTypeGroup) groupAssociation).setContextId(currentEntityType.getId());
						groupAssociation.setGroup(attributeMap.get(NAME));
						if (currentEntityType.isRetired())
							groupAssociation.setIsActive('N');
						currentEntityType.addAttributeTypeGroupAssociation((AttributeTypeGroup) groupAssociation);
					}
				}
				else if (o instanceof Tool)
				{
					Tool target = (Tool) o;
					groupAssociation = findToolGroup(attributeMap.get(NAME), target, currentEntityType);
					if ((!hasGroupAssociation(currentEntityType, groupAssociation)) && (target.getId() != null) && (currentEntityType.getId() != null))
					{
						groupAssociation = new ToolGroup();
						groupAssociation.setAssociatedId(target.getId());
						((ToolGroup) groupAssociation).setContextId(currentEntityType.getId());
						groupAssociation.setGroup(attributeMap.get(NAME));
						if (currentEntityType.isRetired())
							groupAssociation.setIsActive('N');
						currentEntityType.addToolGroupAssociation((ToolGroup) groupAssociation);
					}
				}
			}
		}

		// handle relationship types, tracking attributes matchings specifically
		else if (RELATIONSHIP_TYPE.equals(localName))
		{
			String type = attributeMap.get(TYPE);
			RelationshipType rel = null;
			// find this already saved, either in parsedObjects|already.Saved Objects
			for (RelationshipType relType : getRelationshipTypesByEntity(currentEntityType.getType()))
			{
				if (relType.getRelationshipType().equalsIgnoreCase(type))
				{
					rel = relType;
					break;
				}
			}

			if (null == rel)
			{
				rel = new RelationshipType();
				rel.setRelationshipType(type);
				// The source id may still be null here. endDocument sets it again from the source
				// entity once that entity has an id.
				rel.setSourceId(currentEntityType.getId());
				String targetEntityType = attributeMap.get(TARGET_TYPE);
				EntityType targetEntity = findEntityType(targetEntityType);
				if (targetEntity != null)
				{
					rel.setTargetId(targetEntity.getId());
				}
			}

			// only define additional elements for relationship types that are not retired
			if (!rel.isRetired())
			{
				try
				{
					// A missing sortOrder attribute also ends up in the catch, because
					// parseInt(null) throws NumberFormatException. The same holds for
					// inverseSortOrder.
					int iValue = Integer.parseInt(attributeMap.get(SORT_ORDER));
					rel.setSortOrder(Integer.valueOf(iValue));
				}
				catch (NumberFormatException nfe)
				{
					Logger.getLogger(getClass()).warn("Unable to set relationship type: " + rel.getRelationshipType() + " property sort order; specified value is not an integer");
				}
				try
				{
					int iValue = Integer.parseInt(attributeMap.get(INVERSE_SORT_ORDER));
					rel.setInverseSortOrder(Integer.valueOf(iValue));
				}
				catch (NumberFormatException nfe)
				{
					Logger.getLogger(getClass()).warn("Unable to set relationship type: " + rel.getRelationshipType() + " property sort order; specified value is not an integer");
				}
			}
			// store the relationship type on the top of the parse stack as the source
			// does not have an id until the append||merge is complete
			DeferredRelationshipType deferredRel = new DeferredRelationshipType(rel, currentEntityType, attributeMap.get(TARGET_TYPE));
			parseStack.add(0, deferredRel);
		}

		// Data Property or Object Property
		else if (FIELD.equals(localName))
		{
			if (Phase.ENTITY_FIELDS == phase)
			{
				String name = attributeMap.get(NAME);
				AttributeType currentAttr = currentEntityType.getAttributeTypeByName(name);
				if (null == currentAttr)
				{
					currentAttr = new AttributeType();
					currentAttr.setName(name);
				}

				// only define additional elements for attribute types that are not retired
				if (!currentAttr.isRetired())
				{
					// Once an attribute has a validFrom it is treated as published. After that
					// only readOnly can still be changed from the file.
					boolean isPublished = null != currentAttr.getValidFrom();
					for (String attr : attributeMap.keySet())
					{
						// trim() is called before the null check. An attribute whose value is null
						// would throw here, but values read from SAX attributes are not null.
						String value = attributeMap.get(attr).trim();
						if ((value != null) && (value.length() > 0))
						{
							if ("dataType".equals(attr) && !isPublished)
							{
								// Data type names are looked up in lower case, so the keys of the
								// datatypes map must be lower case. An unknown data type name
								// fails with a NullPointerException.
								currentAttr.setDataTypeId(datatypes.get(value.toLowerCase()).getId());
								if (currentAttr.getDataTypeId() == null)
								{
									currentAttr.setDataTypeId(datatypes.get(value.toLowerCase()).getId());
								}
							}
							else if ("maxLength".equals(attr) && !isPublished)
							{
								try
								{
									int iValue = Integer.parseInt(attributeMap.get("maxLength"));
									currentAttr.setDataTypeLength(Integer.valueOf(iValue));
								}
								catch (NumberFormatException nfe)
								{
									Logger.getLogger(getClass()).warn("Unable to set attribute type : " + currentAttr.getName() + " maxLength property ; specified value is not an integer");
								}
							}
							else if ("required".equals(attr) && !isPublished)
							{
								currentAttr.setRequiredFlag(Character.valueOf(value.charAt(0)));
							}
							else if (("clusterName".equals(attr)) && (!isPublished) && (value.equalsIgnoreCase("Y")))
							{
								// If the attribute already has a stored nonzero id, the label
								// attribute can be set on the entity right away. Otherwise it is
								// remembered and resolved when the entity closes, after ids have
								// been assigned.
								if ((null != currentAttr.getId()) && (0 != currentAttr.getId().intValue()))
								{
									currentEntityType.setAttrLabelId(currentAttr.getId());
								}
								else
								{
									labelAttrType = currentAttr;
								}
							}
							else if ("encrypt".equals(attr) && !isPublished)
							{
								currentAttr.setEncryptFlag(Character.valueOf(value.charAt(0)));
							}
							else if ("readOnly".equals(attr))
							{
								currentAttr.setReadOnlyFlag(Character.valueOf(value.charAt(0)));
							}
						}
					}

					// often multiple fields will exist against the same entity type
					// as the existingModel cannot be reliably checked for these
					// existence within the parsed file will couple with the caveat against
					// saving an entity that already exists in the parsed objects
					currentAttr.setDirty(true);
				}

				parseStack.add(0, currentAttr);
			}
			else if (Phase.ENTITY_CONDITIONS == phase)
			{
				String name = attributeMap.get(NAME);
				AttributeType currentAttr = currentEntityType.getAttributeTypeByName(name);

				if (currentAttr != null)
				{
					// Inside conditions, a field only adds an existing attribute to the condition
					// on top of the stack. It pushes nothing, and names that are not known to the
					// entity are skipped.
					ClusterCondition clusterCondition = (ClusterCondition) parseStack.get(0);
					clusterCondition.addAttributeType(currentAttr);
				}
			}
		}
		else if (CONDITION.equals(localName))
		{
			ClusterCondition currentCluster = new ClusterCondition();

			String value = attributes.getValue("id");
			if (StringUtils.isNotBlank(value))
			{
				try
				{
					int iValue = Integer.parseInt(value);
					currentCluster.setSortOrder(Integer.valueOf(iValue));
				}
				catch (NumberFormatException nfe)
				{
					Logger.getLogger(getClass()).warn("Unable to set cluster condition sort order id property ; specified value is not an integer");
				}
			}

			parseStack.add(0, currentCluster);
		}

		// Data Property display
		else if (DISPLAY.equals(localName))
		{
			// A display element must appear directly inside a field, because the top of the stack
			// is cast to AttributeType.
			AttributeType currentAttrType = (AttributeType) parseStack.get(0);

			// only define additional elements for attribute types that are not retired
			if (!currentAttrType.isRetired())
			{
				for (String attr : attributeMap.keySet())
				{
					String value = attributeMap.get(attr);
					try
					{
						int iValue = Integer.parseInt(value);
						if ("search".equals(attr))
						{
							currentAttrType.setSearchDisplayOrder(Integer.valueOf(iValue));
						}
						if ("form".equals(attr))
						{
							currentAttrType.setFormDisplayOrder(Integer.valueOf(iValue));
						}
						if ("table".equals(attr))
						{
							currentAttrType.setTableDisplayOrder(Integer.valueOf(iValue));
						}
						if ("cluster".equals(attr))
						{
							currentAttrType.setClusterDisplayOrder(Integer.valueOf(iValue));
						}
						if ("preview".equals(attr))
						{
							currentAttrType.setPreviewDisplayOrder(Integer.valueOf(iValue));
						}
					}
					catch (NumberFormatException nfe)
					{
						Logger.getLogger(getClass()).warn("Unable to set property " + attr + "; specified value is not an integer");
					}
				}
			}
		}

		// track a match inside a condition
		else if (MATCH.equals(localName))
		{
			// A match element is valid only directly under a relationshipType. The pair of names
			// it adds is resolved to attribute types in endDocument.
			DeferredRelationshipType deferredRelType = (DeferredRelationshipType) parseStack.get(0);
			deferredRelType.getCurrentCondition().add(new Pair<String, String>(attributeMap.get(SOURCE), attributeMap.get(TARGET)));
		}

		// MDM Content -- start Tool Definitions and relate them with Entity Type
		else if (TOOL.equals(localName))
		{
			String type = attributeMap.get(TOOL_TYPE);
			String cardinality = attributeMap.get(CARDINALITY);
			String sortOrder = attributeMap.get(SORT_ORDER);
			String resultType = attributeMap.get(RESULT_TYPE);

			Tool currentTool = new Tool();
			assignId(currentTool);
			currentTool.setEntityTypeId(currentEntityType.getId());
			// toolType, cardinality and resultType are required. If any is missing, charAt throws
			// a NullPointerException. Only the first character of each value is kept.
			currentTool.setType(type.charAt(0));
			currentTool.setCardinality(cardinality.charAt(0));
			currentTool.setResultType(resultType.charAt(0));
			try
			{
				int iValue = Integer.parseInt(sortOrder);
				currentTool.setSortOrder(Integer.valueOf(iValue));
			}
			catch (NumberFormatException nfe)
			{
				Logger.getLogger(getClass()).warn("Unable to set tool property " + SORT_ORDER + " specified value is not an integer");
			}
			parseStack.add(0, currentTool);
		}

		// MDM Content -- start Hierarchy Definition
		else if (HIERARCHY.equals(localName))
		{
			String type = attributeMap.get(TYPE);
			HierarchyType currentHierarchyType = this.findHierarchyType(type);
			if (null == currentHierarchyType)
			{
				currentHierarchyType = new HierarchyType();
			}
			currentHierarchyType.setHierarchyType(type);
			parseStack.add(0, currentHierarchyType);
		}

		// MDM Content -- start Level Definition
		else if (LEVEL.equals(localName))
		{
			String relationshipTypeStr = attributeMap.get(RELATIONSHIP_TYPE);
			String reverseRelDirection = attributeMap.get(REVERSE_REL_DIRECTION);
			HierarchyLevel currentLevel = new HierarchyLevel();
			currentLevel.setReverseRelDirection(reverseRelDirection);

			// A level whose relationship type is unknown stops the whole parse. The relationship
			// type must be defined earlier in the file or already exist.
			RelationshipType relationshipType = findRelationshipType(relationshipTypeStr);
			if (null == relationshipType)
			{
				String errorMessage = "Relationship Type : " + relationshipTypeStr + " does not exist in MDM, therefore the Hierarchy Type and levels cannot be imported.";
				Logger.getLogger(getClass()).warn(errorMessage);
				throw new SAXException(errorMessage);
			}

			DeferredRelationshipType deferredRelType = null;
			// The deferred relationship has to be closed already, because it is searched only
			// among the relationship elements that have ended. If none matches, the relationship
			// type found above is wrapped instead.
			for (DeferredRelationshipType deferredRelationshipType : deferredRelationshipTypes)
			{
				if (deferredRelationshipType.relType.getRelationshipType().equalsIgnoreCase(relationshipTypeStr))
				{
					deferredRelType = deferredRelationshipType;
					break;
				}
			}
			if (null == deferredRelType)
			{
				deferredRelType = new DeferredRelationshipType(relationshipType, null, null);
			}
			currentLevel.setRelTypeId(deferredRelType.getRelType().getId());
			DeferredHierarchyLevel deferredLevel = new DeferredHierarchyLevel(deferredRelType, currentLevel);
			parseStack.add(0, deferredLevel);

		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// complete the entity type and assign or save it
		if (ENTITY_TYPE.equals(localName) && checkStack(EntityType.class))
		{
			if (parseStack == null || parseStack.isEmpty())
			{
				return;
			}
			// Labels, descriptions and defaults are all final by the time the entity closes, so
			// the save or id assignment is done here.
			EntityType entityType = (EntityType) parseStack.remove(0);
			// retrieve label attribute type Id or set label attribute type.
			entityType.setLabelAttributeType(labelAttrType);
			// The label attribute has no id yet, so it is kept in a map and resolved after the
			// entity and its attributes are saved.
			if (entityType.getAttrLabelId() == null && labelAttrType != null)
			{
				entityLabelAttributeTypes.put(entityType, labelAttrType);
				labelAttrType = null;
			}

			// These defaults are only needed for the first set of saves, on update these
			// fields are already populated by the existing data
			if (needsMDFDefaults(entityType))
			{
				// many IE files will not have a label (basically anything coming from PI/RDM)
				entityType.setLabel(entityType.getType());
				entityType.setSortOrder(Integer.valueOf(0));
			}

			if (null != entityType.getParent())
			{
				entityType.setParentId(entityType.getParent().getId());

				// import entity may already be retired or at least have a retired date
				// set. All associated objects should be retired at the same time.
				// This assumes the the getParent() reference is a properly initialized
				// object. If there is an issue this may cause problems.
				if (!entityType.isRetired())
				{
					// A parent's retire date is passed down to this entity and, through
					// setValidTo, to its attributes and conditions.
					setValidTo(entityType, entityType.getParent().getValidTo());
				}
			}
			else if (!entityType.getLabel().equalsIgnoreCase("ENTITY"))
			{
				// A top-level entity gets parent id -1 unless its label is "ENTITY".
				entityType.setParentId(-1);
			}
			// Entities the user selected are saved right away, and their result is recorded. The
			// label attribute id is known only after that first save, so a second save sets it.
			if (null != selectedModels.getEntityTypeByType(entityType.getType()))
			{
				doSave(entityTypeDAO, entityType, true);
				if (entityLabelAttributeTypes.get(entityType) != null)
				{
					entityType.setAttrLabelId(entityLabelAttributeTypes.get(entityType).getId());
					doSave(entityTypeDAO, entityType, false);
				}
			}
			else
			{
				// Unselected entities get a temporary id instead. Their group, attribute-group and
				// tool-group associations are then pointed at that id.
				assignId(entityType);
				for (GroupAssociation entityGroup : entityType.getGroupAssociations())
				{
					assignId(entityGroup);
					entityGroup.setAssociatedId(entityType.getId());
				}
				for (AttributeType aType : entityType.getAttributeTypes())
				{
					Collection<AttributeTypeGroup> groupAssociations = entityType.getAttributeTypeGroupAssociationById(aType.getId());
					for (AttributeTypeGroup attributeTypeGroup : groupAssociations)
					{
						assignId(attributeTypeGroup);
						attributeTypeGroup.setAssociatedId(aType.getId());
						attributeTypeGroup.setContextId(entityType.getId());
					}
				}
				if (entityType.getLabelAttributeType() != null)
				{
					entityType.setAttrLabelId(entityType.getLabelAttributeType().getId());
				}
				for (Tool aType : entityType.getTools())
				{
					Collection<ToolGroup> groupAssociations = entityType.getToolGroupAssociationById(aType.getId());
					for (ToolGroup toolGroup : groupAssociations)
					{
						assignId(toolGroup);
						toolGroup.setAssociatedId(aType.getId());
						toolGroup.setContextId(entityType.getId());
					}
				}
			}
			parsedObjects.addEntityType(entityType);

			if (entityType.getParent() != null)
			{
				parsedObjects.addEntityType(entityType.getParent());
			}
			// reset any relationship type target pointers that will need updated when relationships can be successfully saved
			for (DeferredRelationshipType deferred : deferredRelationshipTypes)
			{
				RelationshipType relType = deferred.getRelType();
				String targetEntityType = deferred.targetType;
				if (targetEntityType != null && entityType.getType().equalsIgnoreCase(targetEntityType))
				{
					relType.setTargetId(entityType.getId());
				}
			}

			currentEntityType = null;
		}
		else if (LANGUAGE.equals(localName) && checkStack(Language.class))
		{
			if (parseStack == null || parseStack.isEmpty())
			{
				return;
			}
			Language lang = (Language) parseStack.remove(0);

			if (null != selectedModels.getLanguage(lang.getLabel()))
			{
				doSave(languageDAO, lang, true);
			}
			else
			{
				assignId(lang);
			}
			parsedObjects.addLanguage(lang);
		}
		else if (SOURCE_SYSTEM.equals(localName) && checkStack(SourceSystem.class))
		{
			if (parseStack == null || parseStack.isEmpty())
			{
				return;
			}
			SourceSystem source = (SourceSystem) parseStack.remove(0);

			if (null != selectedModels.getSourceSystem(source.getLabel()))
			{
				doSave(sourceSystemDAO, source, true);
			}
			else
			{
				assignId(source);
			}
			parsedObjects.addSourceSystem(source);
		}
		else if (FIELDS.equals(localName) || CONDITIONS.equals(localName) || GROUP_ASSOCIATION.equals(localName))
		{
			// When a group-association inside a field closes, the phase returns to ENTITY_FIELDS
			// so that later sibling fields are still parsed as attributes. Any other closing
			// element clears the phase.
			phase = ((Phase.ATTRIBUTE_TYPE_GROUP_ASSOCIATION.equals(phase))) ? (Phase.ENTITY_FIELDS) : (null);
		}
		else if (FIELD.equals(localName) && Phase.ENTITY_FIELDS == phase && checkStack(AttributeType.class))
		{
			if (parseStack == null || parseStack.isEmpty())
			{
				return;
			}
			AttributeType currentField = (AttributeType) parseStack.remove(0);
			// Only a field that is nested inside another field records that outer field as its
			// parent. Only top-level fields receive the defaults.
			if (parseStack.get(0) instanceof AttributeType)
			{
				currentField.setParent((AttributeType) parseStack.get(0));
			}
			else
			{
				if (!currentField.isRetired())
				{
					if (needsMDFDefaults(currentField))
					{
						currentField.setProfile(attrProfile);

						// set display orders
						int displayOrder = 10 * (++attrOrder);
						currentField.setClusterDisplayOrder(Integer.valueOf(displayOrder));
						currentField.setFormDisplayOrder(Integer.valueOf(displayOrder));
						currentField.setPreviewDisplayOrder(Integer.valueOf(displayOrder));
						currentField.setSearchDisplayOrder(Integer.valueOf(displayOrder));
						currentField.setTableDisplayOrder(Integer.valueOf(displayOrder));
					}
				}
			}
			if (null == entityTypeDAO)
			{
				// if not saving objects on the fly then assign a new record id
				assignId(currentField);
			}
			// The field is added to the entity only if the entity does not already have an
			// attribute with that name, so existing attributes are updated in place.
			if (null == currentEntityType.getAttributeTypeByName(currentField.getName()))
			{
				currentField.setEntityTypeId(currentEntityType.getId());
				currentEntityType.addAttribute(currentField);
			}
		}
		else if (CONDITION.equals(localName) && Phase.ENTITY_CONDITIONS == phase && checkStack(ClusterCondition.class))
		{
			if (parseStack == null || parseStack.isEmpty())
			{
				return;
			}
			ClusterCondition currentCondition = (ClusterCondition) parseStack.remove(0);

			// some of these clusters could have been built with mixed retired / active
			// attribute types. If so, the condition stays, but the retired attribute
			// references need to be dropped.
			boolean allRetired = true;
			// The loop body is empty. The loop only combines the retired flags and stops at the
			// first active attribute. A condition with no attributes counts as all retired.
			for (Iterator<AttributeType> i = currentCondition.getAttributeTypes().iterator(); i.hasNext() && allRetired; allRetired = allRetired & i.next().isRetired())
			{
			}
			if (allRetired)
			{
				currentCondition.setValidTo(new Date());
			}
			else
			{
				for (Iterator<AttributeType> i = currentCondition.getAttributeTypes().iterator(); i.hasNext();)
				{
					if (i.next().isRetired())
					{
						i.remove();
					}
				}
			}

			// only add unique cluster definitons, and only if they aren't redundant with
			// cluster criteria that exists in the database
			boolean found = false;
			// Two conditions are the same when they have the same number of attributes and the
			// existing condition has no attribute missing from the new one.
			for (Iterator<ClusterCondition> i = currentEntityType.getClusterCriteria().iterator(); i.hasNext() && !found;)
			{
				ClusterCondition condition = i.next();
				if (currentCondition.getAttributeTypes().size() != condition.getAttributeTypes().size())
				{
					continue;
				}

				// all attributes in the current condition must exist in the existing
				// condition or found will remain false
				Set<AttributeType> existingAttributeTypes = new HashSet<AttributeType>(condition.getAttributeTypes());
				existingAttributeTypes.removeAll(currentCondition.getAttributeTypes());
				found = existingAttributeTypes.isEmpty();
			}

			if (!found)
			{
				currentEntityType.addClusterCriteria(currentCondition);
			}
		}
		else if (RELATIONSHIP_TYPE.equals(localName))
		{
			if (parseStack == null || parseStack.isEmpty())
			{
				return;
			}
			if (checkStack(DeferredRelationshipType.class))
			{
				DeferredRelationshipType rel = (DeferredRelationshipType) parseStack.remove(0);
				deferredRelationshipTypes.add(rel);
				// The relationship gets a temporary id only when it has none. Levels read this id
				// through the deferred wrapper.
				assignId(rel.getRelType());
				parsedObjects.addRelationshipType(rel.getRelType());
			}
		}
		else if (TOOL.equals(localName))
		{
			if (parseStack == null || parseStack.isEmpty())
			{
				return;
			}
			Tool tool = (Tool) parseStack.remove(0);
			assignId(tool);
			currentEntityType.getTools().add(tool);
		}
		else if (HIERARCHY.equals(localName))
		{
			if (parseStack == null || parseStack.isEmpty())
			{
				return;
			}
			HierarchyType hierarchyType = (HierarchyType) parseStack.remove(0);
			if (null != selectedModels.getHierarchyTypeByType(hierarchyType.getHierarchyType()))
			{
				doSave(hierarchyTypeDAO, hierarchyType, true);
			}
			else
			{
				assignId(hierarchyType);
			}
			parsedObjects.addHierarchyType(hierarchyType);
		}
		else if (LEVEL.equals(localName))
		{
			if (parseStack == null || parseStack.isEmpty())
			{
				return;
			}
			DeferredHierarchyLevel level = (DeferredHierarchyLevel) parseStack.remove(0);
			assignId(level.getLevel());
			deferredHierarchyLevels.add(level);
			// A level nested inside another level becomes that level's child and takes its
			// hierarchy type id. Only the first top-level level becomes the hierarchy's child.
			if (parseStack.get(0) instanceof DeferredHierarchyLevel)
			{
				DeferredHierarchyLevel parentLevel = (DeferredHierarchyLevel) parseStack.get(0);
				assignId(parentLevel.getLevel());
				level.getLevel().setParentId(parentLevel.getLevel().getId());
				level.getLevel().setHierarchyTypeId(parentLevel.getLevel().getHierarchyTypeId());
				parentLevel.getLevel().setChild(level.getLevel());
			}
			else if (parseStack.get(0) instanceof HierarchyType)
			{
				HierarchyType hierarchyType = (HierarchyType) parseStack.get(0);
				if (hierarchyType.getChild() == null)
				{
					hierarchyType.setChild(level.getLevel());
				}
			}
		}
		else if (RELCONDITION.equals(localName))
		{
			if (parseStack == null || parseStack.isEmpty())
			{
				return;
			}
			if (checkStack(DeferredRelationshipType.class))
			{
				((DeferredRelationshipType) parseStack.get(0)).addCurrentCondition();
			}
		}
		else if (DESCRIPTION.equals(localName))
		{
			if (null == textBuffer)
			{
				return;
			}
			if (parseStack == null || parseStack.isEmpty())
			{
				return;
			}
			if (parseStack.get(0) instanceof MetaModelObject)
			{
				MetaModelObject o = (MetaModelObject) parseStack.get(0);
				if (!o.isRetired())
				{
					if (o instanceof EntityType)
					{
						((EntityType) o).setDescription(textBuffer.toString());
					}
					else if (o instanceof AttributeType)
					{
						((AttributeType) o).setDescription(textBuffer.toString());
					}
					else if (o instanceof DeferredRelationshipType)
					{
						((DeferredRelationshipType) o).getRelType().setDescription(textBuffer.toString());
					}
					else if (o instanceof SourceSystem)
					{
						((SourceSystem) o).setDescription(textBuffer.toString());
					}
					else if (checkStack(HierarchyType.class))
					{
						((HierarchyType) o).setDescription(textBuffer.toString());
					}
				}
			}
			else if (parseStack.get(0) instanceof Tool)
			{
				Tool tool = (Tool) parseStack.get(0);
				if (!tool.isRetired())
				{
					if (checkStack(Tool.class))
					{
						tool.setDescription(textBuffer.toString());
					}
				}
			}
		}
		else if (LABEL.equals(localName))
		{
			if (null == textBuffer)
			{
				return;
			}
			if (parseStack == null || parseStack.isEmpty())
			{
				return;
			}
			if (parseStack.get(0) instanceof MetaModelObject)
			{
				MetaModelObject o = (MetaModelObject) parseStack.get(0);
				if (!o.isRetired())
				{
					if (checkStack(EntityType.class))
					{
						((EntityType) o).setLabel(textBuffer.toString());
					}
					else if (checkStack(AttributeType.class))
					{
						((AttributeType) o).setLabel(textBuffer.toString());
					}
					else if (checkStack(DeferredRelationshipType.class))
					{
						((DeferredRelationshipType) o).getRelType().setLabel(textBuffer.toString());
					}
					else if (checkStack(HierarchyType.class))
					{
						((HierarchyType) o).setLabel(textBuffer.toString());
					}
				}
			}
			else if (parseStack.get(0) instanceof Tool)
			{
				Tool tool = (Tool) parseStack.get(0);
				if (!tool.isRetired())
				{
					// A tool label that names a tool the entity already has replaces the new tool
					// on the stack with the existing one. Values read before the label are copied
					// over, and later elements go to the existing tool.
					Tool existingTool = findTool(textBuffer.toString(), currentEntityType);
					if (existingTool != null)
					{
						existingTool.setType(tool.getType());
						existingTool.setCardinality(tool.getCardinality());
						existingTool.setContact(tool.getContact());
						existingTool.setDescription(tool.getDescription());
						existingTool.setJobName(tool.getJobName());
						existingTool.setLabel(tool.getLabel());
						existingTool.setResultType(tool.getResultType());
						existingTool.setSortOrder(tool.getSortOrder());
						existingTool.setLabel(textBuffer.toString());
						parseStack.remove(0);
						parseStack.add(0, existingTool);
					}
					else if (checkStack(Tool.class))
					{
						tool.setLabel(textBuffer.toString());
					}
				}
			}
		}
		else if (PROFILE.equals(localName))
		{
			if (null != textBuffer)
			{
				if (checkStack(AttributeType.class))
				{
					if (parseStack == null || parseStack.isEmpty())
					{
						return;
					}
					if (!((AttributeType) parseStack.get(0)).isRetired())
					{
						((AttributeType) parseStack.get(0)).setProfile(new Profile(null, textBuffer.toString()));
					}
				}
			}
		}
		else if (CONSTRAINT.equals(localName))
		{
			if (null != textBuffer)
			{
				if (checkStack(AttributeType.class))
				{
					if (parseStack == null || parseStack.isEmpty())
					{
						return;
					}
					if (!((AttributeType) parseStack.get(0)).isRetired())
					{
						((AttributeType) parseStack.get(0)).setConstraint(textBuffer.toString());
					}
				}
			}
		}
		else if (INVERSE_LABEL.equals(localName))
		{
			if (null != textBuffer)
			{
				if (checkStack(DeferredRelationshipType.class))
				{
					if (parseStack == null || parseStack.isEmpty())
					{
						return;
					}
					if (!((DeferredRelationshipType) parseStack.get(0)).isRetired())
					{
						((DeferredRelationshipType) parseStack.get(0)).getRelType().setInverseLabel(textBuffer.toString());
					}
				}
			}
		}
		else if (PATH.equals(localName))
		{
			if (null != textBuffer)
			{
				// only for source systems
				if (checkStack(SourceSystem.class))
				{
					if (parseStack == null || parseStack.isEmpty())
					{
						return;
					}
					if (!((SourceSystem) parseStack.get(0)).isRetired())
					{
						((SourceSystem) parseStack.get(0)).setPath(textBuffer.toString());
					}
				}
			}
		}
		else if (CONTACT.equals(localName))
		{
			if (null != textBuffer)
			{
				// only for tools
				if (checkStack(Tool.class))
				{
					if (parseStack == null || parseStack.isEmpty())
					{
						return;
					}
					if (!((Tool) parseStack.get(0)).isRetired())
					{
						((Tool) parseStack.get(0)).setContact(textBuffer.toString());
					}
				}
			}
		}
		else if (JOBNAME.equals(localName))
		{
			if (null != textBuffer)
			{
				// only for tools
				if (checkStack(Tool.class))
				{
					if (parseStack == null || parseStack.isEmpty())
					{
						return;
					}
					if (!((Tool) parseStack.get(0)).isRetired())
					{
						((Tool) parseStack.get(0)).setJobName(textBuffer.toString());
					}
				}
			}
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		// resolve all deferred relationship types, including conditions
		Set<EntityType> needsSaving = new HashSet<EntityType>();
		for (DeferredRelationshipType deferred : deferredRelationshipTypes)
		{
			RelationshipType relType = deferred.getRelType();
			relType.setDirty(true);
			EntityType sourceType = deferred.getSource();
			EntityType targetType = findEntityType(deferred.getTargetType());
			// The source id is set again here because the source may have gained an id after the
			// relationship element closed.
			relType.setSourceId(sourceType.getId());
			// When the target changes, all existing matches are dropped, because they refer to the
			// old target's attributes.
			if (null != targetType && ObjectUtils.notEquals(relType.getTargetId(), targetType.getId()))
			{
				// new target set, reset the matches
				relType.setMatches(new ArrayList<RelationshipTypeMatch>());
			}

			if (null != targetType)
			{
				relType.setTargetId(targetType.getId());
			}
			// retire the relationship type along with its source or target entity type

			if (null != sourceType && null != sourceType.getValidTo() && null == relType.getValidTo())
			{
				// A retire date in the past is replaced by the current time, so the relationship's
				// retire date is never set earlier than now.
				relType.setValidTo(sourceType.getValidTo().before(new Date()) ? new Date() : sourceType.getValidTo());
			}
			else if (null != targetType && null != targetType.getValidTo() && null == relType.getValidTo())
			{
				relType.setValidTo(targetType.getValidTo().before(new Date()) ? new Date() : targetType.getValidTo());
			}
			List<RelationshipTypeMatch> pendingMatches = new ArrayList<RelationshipTypeMatch>();

			// since matching occurs later in MDM, the condition ID is an artifical value
			// used to label each matching grouping. This just needs a sequential value for
			// each condition.
			Integer conditionId = 0;
			// New condition ids continue after the highest existing one. If the existing ids are 0
			// and 2, new conditions start at 3.
			for (RelationshipTypeMatch aMatch : relType.getMatches())
			{
				conditionId = Math.max(1 + aMatch.getConditionId(), conditionId);
			}

			for (List<Pair<String, String>> matchRule : deferred.getMatchRules())
			{
				for (Pair<String, String> attrs : matchRule)
				{
					AttributeType srcAttr = sourceType.getAttributeTypeByName(attrs.getFirst());
					// The target must resolve before any match rule is read. If the target type is
					// unknown, this dereference fails.
					AttributeType tgtAttr = targetType.getAttributeTypeByName(attrs.getSecond());
					if ((null != srcAttr && !srcAttr.isRetired()) && (null != tgtAttr && !tgtAttr.isRetired()))
					{
						// eliminate bogus matches referencing non-existent or retired attribute types
						RelationshipTypeMatch match = new RelationshipTypeMatch();
						match.setConditionId(conditionId);
						match.setSrcAttributeType(srcAttr.getId());
						match.setTgtAttributeType(tgtAttr.getId());
						pendingMatches.add(match);
					}
				}

				conditionId++;
			}

			Collection<List<RelationshipTypeMatch>> pendingConditions = getRelConditions(pendingMatches);
			Collection<List<RelationshipTypeMatch>> existingConditions = getRelConditions(relType.getMatches());

			// only uniquely match condtions are added to the relationship type. Relationship
			// types being saved on top of an existing relationship may end up with
			// duplicate match conditions.
			for (List<RelationshipTypeMatch> condition : pendingConditions)
			{
				// found starts as false, so the loop checks every existing condition whose size
				// matches until one contains them. The matches are added when no existing
				// condition is found to contain them, or when there are no existing conditions.
				boolean found = false;
				for (Iterator<List<RelationshipTypeMatch>> i = existingConditions.iterator(); i.hasNext() && !found;)
				{
					List<RelationshipTypeMatch> existingCondition = i.next();
					if (condition.size() != existingCondition.size())
					{
						continue;
					}

					// find all members of the pending condition in the unique pool
					boolean contained = true;
					for (RelationshipTypeMatch possibleMatch : condition)
					{
						contained &= containsMatchRule(possibleMatch, existingCondition);
					}
					found = contained;
				}

				if (!found || existingConditions.isEmpty())
				{
					for (RelationshipTypeMatch aMatch : condition)
					{
						relType.addMatch(aMatch);
					}
				}
			}

			// Selected source entities are saved again so that changes to their relationships made
			// here are written.
			if (null != entityTypeDAO && null != selectedModels.getEntityTypeByType(sourceType.getType()))
			{
				needsSaving.add(sourceType);
			}
		}

		for (EntityType et : needsSaving)
		{
			doSave(entityTypeDAO, et, false);
		}
		// retrieve all entity types successfully saved from the parse results
		Map<String, EntityType> savedEntityTypes = new HashMap<String, EntityType>();
		for (Pair<MetaModelObject, String> result : parseResults)
		{
			MetaModelObject metaModelObj = result.getFirst();
			String msg = result.getSecond();
			if (metaModelObj instanceof EntityType && msg == null)
			{
				EntityType entityType = (EntityType) metaModelObj;
				savedEntityTypes.put(entityType.getType(), entityType);
			}
		}
		// Only save the relationship once entity it points to is saved.
		if (savedEntityTypes.size() > 0)
		{
			for (DeferredRelationshipType deferred : deferredRelationshipTypes)
			{
				EntityType sourceType = deferred.getSource();
				EntityType targetType = findEntityType(deferred.getTargetType());
				if (savedEntityTypes.get(sourceType.getType()) != null || savedEntityTypes.get(targetType.getType()) != null)
				{
					doSaveDeferredRelationshipType(relationshipTypeDAO, deferred);
				}
			}
		}
		else
		{
			for (DeferredRelationshipType deferred : deferredRelationshipTypes)
			{
				doSaveDeferredRelationshipType(relationshipTypeDAO, deferred);
			}
		}
		// retrieve all relationship types successfully saved from the parse results
		Map<String, RelationshipType> savedRelationshipTypes = new HashMap<String, RelationshipType>();
		for (Pair<MetaModelObject, String> result : parseResults)
		{
			MetaModelObject metaModelObj = result.getFirst();
			String msg = result.getSecond();
			if (metaModelObj instanceof DeferredRelationshipType && msg == null)
			{
				DeferredRelationshipType deferredRelationship = (DeferredRelationshipType) metaModelObj;
				savedRelationshipTypes.put(deferredRelationship.getRelType().getRelationshipType(), deferredRelationship.getRelType());
			}
		}
		// Only save the relationships of the hierarchies once the Relationship Type exists.
		if (savedRelationshipTypes.size() > 0)
		{

			for (HierarchyType hierarchyType : parsedObjects.getHierarchyTypes())
			{
				HierarchyLevel level = hierarchyType.getChild();
				// For each hierarchy type, update the child hierarchy level/s if the relationship type has been saved successfully.
				while (level != null)
				{
					for (DeferredHierarchyLevel deferred : deferredHierarchyLevels)
					{
						HierarchyLevel deferredLevel = deferred.getLevel();
						if (level.equals(deferredLevel))
						{
							// get relationship type of target level
							String relationshipTypeStr = deferred.getRelType().getRelType().getRelationshipType();
							if (savedRelationshipTypes.get(relationshipTypeStr) != null)
							{
								RelationshipType relationshipType = savedRelationshipTypes.get(relationshipTypeStr);
								level.setRelTypeId(relationshipType.getId());
							}
						}
					}
					level = level.getChild();
				}
				doSave(hierarchyTypeDAO, hierarchyType, false);
			}
		}

		super.endDocument();
	}

	/* Couple of helper methods to manage relationship condition matching */

	/**
	 * Convenience method to organize a list of match to relationship type condition groupings.
	 *
	 * @param matches list of matches to separate by condition. Not <code>null</code>.
	 * @return separated matched conditions
	 */
	private Collection<List<RelationshipTypeMatch>> getRelConditions(List<RelationshipTypeMatch> matches)
	{
		Map<Integer, List<RelationshipTypeMatch>> keyedMatches = new HashMap<Integer, List<RelationshipTypeMatch>>();
		for (RelationshipTypeMatch aMatch : matches)
		{
			List<RelationshipTypeMatch> condition = keyedMatches.get(aMatch.getConditionId());
			if (null == condition)
			{
				condition = new ArrayList<RelationshipTypeMatch>();
				keyedMatches.put(aMatch.getConditionId(), condition);
			}

			condition.add(aMatch);
		}

		return keyedMatches.values();
	}

	/**
	 * The <code>RelationshipTypeMatch</code> IDs (conditionId) are nonsense,
	 * so this just checks the source and target attribute IDs.
	 *
	 * @param aMatch Match rule to look for. Not <code>null</code>.
	 * @param pool condition to compare against
	 * @return <code>true</code> if the pool contains a match with the same source and target attribute types
	 */
	private boolean containsMatchRule(RelationshipTypeMatch aMatch, Collection<RelationshipTypeMatch> pool)
	{
		for (RelationshipTypeMatch candidate : pool)
		{
			if (aMatch.getSrcAttributeType().equals(candidate.getSrcAttributeType()) && aMatch.getTgtAttributeType().equals(candidate.getTgtAttributeType()))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Text outside the text-bearing elements is dropped only while no buffer has been started
		// yet.
		if (null != textBuffer)
		{
			textBuffer.append(new String(ch, start, length));
		}
	}

	/**
	 * This has to fire before the root element's startElement so that isQMDMExport is already set
	 * when the first entity type or field closes. SAX reports prefix mappings before the element
	 * that declares them.
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		// files using the QMDM or SAS MDM namespaces skip the default field and
		// entity type settings
		if (uri.contains("http://www.dataflux.com/qmdm") || uri.contains("http://www.ralnoro.com/sasmdm"))
		{
			isQMDMExport = true;
		}
	}

	/**
	 * Gives a temporary id only when the object has none, so stored ids are kept and calling this
	 * twice on one object has no further effect. With nextId at Integer.MIN_VALUE, the first three
	 * calls give MIN_VALUE, MIN_VALUE+1 and MIN_VALUE+2.
	 */
	private void assignId(ModelObject obj)
	{
		if (null == obj.getId())
		{
			obj.setId(nextId++);
		}
	}

	/**
	 * Cascades the retired date of an entity type to its attribute types and
	 * cluster conditions.
	 *
	 * @param o new object being updated
	 * @param retiredAt retired date the incoming entity type inherits
	 */
	private void setValidTo(EntityType o, Date retiredAt)
	{
		// cascade retired date values to any associated object that isn't
		// already an earlier retired date
		if (null != retiredAt)
		{
			// A retire date in the past is replaced by the current time. Child objects are retired
			// only if they have no retire date or a later one.
			o.setValidTo(retiredAt.before(new Date()) ? new Date() : retiredAt);
		}

		Date retiredDttm = o.getValidTo();
		if (null != retiredDttm)
		{
			if (retiredDttm.before(new Date()))
			{
				retiredDttm = new Date();
			}
			for (AttributeType at : o.getAttributeTypes())
			{
				if (null == at.getValidTo() || at.getValidTo().after(retiredDttm))
				{
					at.setValidTo(retiredDttm);
				}
			}

			for (ClusterCondition cc : o.getClusterConditions())
			{
				if (null == cc.getValidTo() || cc.getValidTo().after(retiredDttm))
				{
					cc.setValidTo(retiredDttm);
				}
			}
		}
	}

	/**
	 * Handles save support on a dataflux object along with associating errors with the object
	 *
	 * @param dao  persists the record metadata
	 * @param obj  object being persisted
	 * @param doAdd flag indicating if this is a parsed object or a point operation
	 * @return the object being saved regardless of any exceptions that occur
	 */

	private <T extends MetaModelObjectImpl> T doSave(AbstractJdbcDAO<T> dao, T obj, boolean doAdd)
	{
		if (null != dao)
		{
			try
			{
				obj.setDirty(true);
				dao.save(principal, obj, defaultLocale);
				// doAdd is false for re-saves of an object whose result is already recorded, so a
				// success is not listed twice. A failure is always recorded.
				if (doAdd)
				{
					parseResults.add(new Pair<MetaModelObject, String>(obj, null));
				}
			}
			catch (Throwable th)
			{
				parseResults.add(new Pair<MetaModelObject, String>(obj, th.getLocalizedMessage()));
			}
		}

		return obj;
	}

	/**
	 * Handles save support on a deferred relationship type along with associating errors with the object
	 *
	 * @param dao  persists the record metadata
	 * @param deferredRelationshipType  object being persisted
	 * @return the object being saved regardless of any exceptions that occur
	 */
	private DeferredRelationshipType doSaveDeferredRelationshipType(AbstractJdbcDAO<RelationshipType> dao, DeferredRelationshipType deferredRelationshipType)
	{
		if (null != dao)
		{
			try
			{
				deferredRelationshipType.relType.setDirty(true);
				dao.save(principal, deferredRelationshipType.relType, defaultLocale);
				parseResults.add(new Pair<MetaModelObject, String>(deferredRelationshipType, null));
			}
			catch (Throwable th)
			{
				parseResults.add(new Pair<MetaModelObject, String>(deferredRelationshipType, th.getLocalizedMessage()));
			}
		}

		return deferredRelationshipType;
	}

	/**
	 * Convenience method for locating an entity type, which either is in the
	 * parsed file, or is an existing entity type
	 *
	 * @param type entity type to find
	 * @return entity type with the specified type, or <code>null</code>
	 */
	private EntityType findEntityType(String type)
	{
		EntityType found = parsedObjects.getEntityTypeByType(type);
		if (null == found)
		{
			found = existingModel.getEntityTypeByType(type);
		}

		return found;
	}

	/**
	 * Convenience method for locating a source system, which either is in the
	 * parsed file, or is an existing source system
	 *
	 * @param type source system to find
	 * @return source system with the specified type, or <code>null</code>
	 */
	private SourceSystem findSourceSystem(String type)
	{
		SourceSystem found = parsedObjects.getSourceSystem(type);
		if (null == found)
		{
			found = existingModel.getSourceSystem(type);
		}

		return found;
	}

	/**
	 * Convenience method for locating a language, which either is in the
	 * parsed file, or is an existing language
	 *
	 * @param type language to find
	 * @return language with the specified type, or <code>null</code>
	 */
	private Language findLanguage(String type)
	{
		Language found = parsedObjects.getLanguage(type);
		if (null == found)
		{
			found = existingModel.getLanguage(type);
		}

		return found;
	}

	private HierarchyType findHierarchyType(String type)
	{
		HierarchyType found = parsedObjects.getHierarchyTypeByType(type);
		if (null == found)
		{
			found = existingModel.getHierarchyTypeByType(type);
		}

		return found;
	}

	private HierarchyType findHierarchyTypeById(Integer id)
	{
		HierarchyType found = parsedObjects.getHierarchyTypeById(id);
		if (null == found)
		{
			found = existingModel.getHierarchyTypeById(id);
		}

		return found;
	}

	private RelationshipType findRelationshipType(String type)
	{
		RelationshipType found = parsedObjects.getRelationshipType(type);
		if (null == found)
		{
			found = existingModel.getRelationshipTypeByType(type);
		}

		return found;
	}

	private Tool findTool(String toolName, EntityType entityType)
	{
		Tool found = entityType.getToolByName(toolName);
		return found;
	}

	private GroupAssociation findEntityTypeGroup(String group, EntityType type)
	{
		if (group == null)
			return null;
		GroupAssociation found = null;
		for (GroupAssociation entityGroup : type.getGroupAssociations())
		{
			if (entityGroup.getGroup().equalsIgnoreCase(group))
			{
				found = entityGroup;
				break;
			}
		}
		return found;
	}

	private GroupAssociation findAttributeTypeGroup(String group, AttributeType type, EntityType entityType)
	{
		if (group == null)
			return null;
		if (entityType == null)
			return null;
		GroupAssociation found = null;
		Collection<AttributeTypeGroup> groupAssociations = entityType.getAttributeTypeGroupAssociationById(type.getId());
		for (Iterator iterator = groupAssociations.iterator(); iterator.hasNext();)
		{
			GroupAssociation groupAssociation = (AttributeTypeGroup) iterator.next();
			if (groupAssociation.getGroup().equalsIgnoreCase(group))
			{
				found = groupAssociation;
				break;
			}
		}
		return found;
	}

	private GroupAssociation findToolGroup(String group, Tool type, EntityType entityType)
	{
		if (group == null)
			return null;
		if (entityType == null)
			return null;
		GroupAssociation found = null;
		Collection<ToolGroup> groupAssociations = entityType.getToolGroupAssociationById(type.getId());
		for (Iterator iterator = groupAssociations.iterator(); iterator.hasNext();)
		{
			GroupAssociation groupAssociation = (ToolGroup) iterator.next();
			if (groupAssociation.getGroup().equalsIgnoreCase(group))
			{
				found = groupAssociation;
				break;
			}
		}
		return found;
	}

	private boolean hasGroupAssociation(EntityType type, GroupAssociation group)
	{
		if (group == null)
			return false;
		if (type == null)
			return false;
		if (group instanceof EntityTypeGroup)
		{
			for (GroupAssociation groupAssociation : type.getGroupAssociations())
			{
				if ((ObjectUtils.equals(groupAssociation.getAssociatedId(), group.getAssociatedId())) && (ObjectUtils.equals(groupAssociation.getId(), group.getId())))
				{
					return true;
				}
			}
		}
		else if (group instanceof AttributeTypeGroup)
		{
			for (Iterator iterator = type.getAttributeTypeGroupAssociations().iterator(); iterator.hasNext();)
			{
				GroupAssociation groupAssociation = (AttributeTypeGroup) iterator.next();
				if ((ObjectUtils.equals(groupAssociation.getAssociatedId(), group.getAssociatedId())) && (ObjectUtils.equals(((AttributeTypeGroup) groupAssociation).getContextId(), ((AttributeTypeGroup) groupAssociation).getContextId()))
					&& (ObjectUtils.equals(groupAssociation.getId(), group.getId())))
				{
					return true;
				}
			}
		}
		else if (group instanceof ToolGroup)
		{
			for (Iterator iterator = type.getToolGroupAssociations().iterator(); iterator.hasNext();)
			{
				GroupAssociation groupAssociation = (ToolGroup) iterator.next();
				if ((ObjectUtils.equals(groupAssociation.getAssociatedId(), group.getAssociatedId())) && (ObjectUtils.equals(((ToolGroup) groupAssociation).getContextId(), ((ToolGroup) groupAssociation).getContextId()))
					&& (ObjectUtils.equals(groupAssociation.getId(), group.getId())))
				{
					return true;
				}
			}
		}
		return false;
	}

	private List<RelationshipType> getRelationshipTypesByEntity(String entityType)
	{
		List<RelationshipType> found = parsedObjects.getRelationshipTypesByEntity(entityType);
		// The existing model is searched only when the parsed objects have no relationships for
		// this entity, so the two sources are never combined.
		if (found.isEmpty())
		{
			found = existingModel.getRelationshipTypesByEntity(entityType);
		}

		return found;
	}

	private RelationshipType getRelationshipTypeByType(String relationshipType)
	{
		RelationshipType found = parsedObjects.getRelationshipType(relationshipType);
		if (null == found)
		{
			found = existingModel.getRelationshipType(relationshipType);
		}

		return found;
	}

	/**
	 * Helper method to simplify determining what the top object in the xml
	 * element hierarchy is.
	 *
	 * @param c expected Class of the top object in the xml tag hierarchy
	 * @return <code>true</code> if the top object on the parseStack is
	 * of the specified <code>c</code> value.
	 */

	private boolean checkStack(Class<?> c)
	{
		// An empty stack gives false. Subclasses of c also count as a match.
		return parseStack.size() > 0 && c.isAssignableFrom(parseStack.get(0).getClass());
	}

	/**
	 * Convenience method to simplfy access to its attributes
	 *
	 * @param attributes XML attribute name-value pairs
	 * @return map of names and values
	 */
	private Map<String, String> getAttributeMap(Attributes attributes)
	{
		Map<String, String> attributeMap = new HashMap<String, String>();
		for (int index = 0; index < attributes.getLength(); index++)
		{
			// Attributes are keyed by local name, so attributes with the same local name in
			// different namespaces overwrite each other.
			attributeMap.put(attributes.getLocalName(index), attributes.getValue(index));
		}

		return attributeMap;
	}

	/**
	 * Defaults are filled in only for objects with no id, which means new ones, and never when the
	 * file declared a QMDM or SAS MDM namespace. Because assignId sets an id, this check has to
	 * run before assignId is called on the same object.
	 */
	private boolean needsMDFDefaults(ModelObject anObj)
	{
		return !isQMDMExport && null == anObj.getId();
	}

	private int countEntityTypeAttributes(EntityType aType)
	{
		int count = 0;
		for (AttributeType attr : aType.getAttributes())
		{
			count++;
		}

		return count;
	}

	/**
	 * Debug method to make sure the stack is in the right order
	 */
	public void printParseStack()
	{
		Logger logger = Logger.getLogger(getClass());
		for (ModelObject o : parseStack)
		{
			logger.debug(o.getLabel() + " [" + o.getClass().getName() + "]");
		}
	}
}
