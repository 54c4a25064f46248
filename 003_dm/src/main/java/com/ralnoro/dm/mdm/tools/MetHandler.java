package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.HierarchyTypeDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.AbstractAttributeType;
import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.model.AttributePresentation;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.AttributeTypeGroup;
import com.ralnoro.dm.mdm.model.ClusterCondition;
import com.ralnoro.dm.mdm.model.DataType;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.EntityTypeGroup;
import com.ralnoro.dm.mdm.model.EntityTypeRemediationAttributes;
import com.ralnoro.dm.mdm.model.EntityTypeSource;
import com.ralnoro.dm.mdm.model.EntityTypeTool;
import com.ralnoro.dm.mdm.model.EntityTypeToolGroup;
import com.ralnoro.dm.mdm.model.GroupAssociation;
import com.ralnoro.dm.mdm.model.HierarchyLevel;
import com.ralnoro.dm.mdm.model.HierarchyType;
import com.ralnoro.dm.mdm.model.Language;
import com.ralnoro.dm.mdm.model.MetaModelObject;
import com.ralnoro.dm.mdm.model.Profile;
import com.ralnoro.dm.mdm.model.RelAttributeType;
import com.ralnoro.dm.mdm.model.RelProfile;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.RelationshipTypeMatch;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.SourceTool;
import com.ralnoro.dm.mdm.model.SourceToolGroup;
import com.ralnoro.dm.mdm.model.Tool;
import com.ralnoro.dm.mdm.model.impl.MetaModelObjectImpl;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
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
 * SAX implementation of a DefaultHandler used to parse the mdf metadata information.
 */
public class MetHandler extends DefaultHandler {
    public static final String IMPORT_SESSION_KEY = "metimport";
    /**
     * Element and attribute local names, matched with String.equals and therefore case-sensitive;
     * some of them, such as type, name and sortOrder, are read as attributes rather than elements,
     * and RELATIONSHIP_TYPE serves both as an element name and as an attribute of level.
     */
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
    private static final String ENTITY_TYPE_SOURCE = "entityTypeSource";
    private static final String ENTITY_TYPE_TYPE = "entityType";
    private static final String PUSH_OPTION = "pushOption";
    private static final String PULL_OPTION = "pullOption";
    private static final String SOURCE_TOOL = "sourceTool";
    private static final String REMEDIATION_ATTRIBUTES = "remediationAttributes";
    private static final String REMEDIATION_ATTRIBUTE = "remediationAttribute";
    private static final String ORDINAL = "ordinal";
    private static final String TOOL_CODE = "toolCode";
    // Char
    private static final char CHAR_Y = 'Y';
    private static final char CHAR_N = 'N';

    /**
     * Enumeration of the various phases involved in parsing the model
     */
    private enum Phase {
        /**
         * Set when fields, group-association or conditions starts, from the kind of object on top
         * of parseStack, and read by field and group starts to decide what to build; the end of
         * those three elements returns it to null, except that the end of an attribute-level group
         * association returns it to ENTITY_FIELDS because that association sits inside a field
         * within fields.
         */
        ENTITY_FIELDS, ENTITY_CONDITIONS, ENTITY_RELATIONSHIP_FIELDS, GROUP_ASSOCIATION, ATTRIBUTE_TYPE_GROUP_ASSOCIATION, TOOL_GROUP_ASSOCIATION
    }
    /**
     * Source system ids that endDocument links to each saved non-abstract entity type when no
     * entity-type source for them exists yet; doSaveEntityTypeSource adds no default tools to
     * sources for these two systems.
     */
    private static final Integer BEST_RECORD_ID = 1;
    private static final Integer MDMANAGER_ID = 2;
    /**
     * Default job names are built as prefix plus the lower-cased entity type plus suffix, so an
     * entity type Customer gets PREFIX_ADD_UPDATE_JOB_NAME + "customer" + SUFFIX_DJF; the code
     * characters are the keys looked up in getDefaultToolsByCode to see whether a default tool
     * already exists.
     */
    private static final String PREFIX_ADD_UPDATE_JOB_NAME = "sasmdm/add_update_";
    private static final String SUFFIX_DJF = ".djf";
    private static final Character ADD_UPDATE_JOB_CODE = 'A';

    private static final String PREFIX_STND_JOB_NAME = "sasmdm/mdm_stnd_";
    private static final String SUFFIX_DDF = ".ddf";
    private static final Character STND_JOB_CODE = 'S';
    
    private static final String PREFIX_EXTRACT_JOB_NAME = "sasmdm/mdm_extract_";
    private static final Character EXTRACT_JOB_CODE = 'E';
    
    /**
     * Tool type and result type characters set on generated default tools; BATCH_JOB_TYPE and
     * JOB_START_NOTIFICATION_RESULT_TYPE share a value but are written to different properties.
     */
    private static final Character BATCH_JOB_TYPE = 'B';
    private static final Character DATA_JOB_TYPE = 'D';
    private static final Character JOB_START_NOTIFICATION_RESULT_TYPE = 'B';
    private static final Character EMBEDDED_RESULT_TYPE = 'E';

    private static final String CLAUSE = "clause";

    /**
     * Keyed by lower-case type name; field parsing lower-cases the XML dataType value before the
     * lookup, and a name with no entry leaves the data type as it was.
     */
    private Map<String, DataType> datatypes = new HashMap<String, DataType>();
    private Phase phase;
    private DfxPrincipal principal;
    private AdminMetadata existingModel;
    private AdminMetadata selectedModels;
    /**
     * Objects of the open elements with the top at index 0: pushes use add(0, ...) and pops use
     * remove(0). Text-only elements push nothing, and checkStack guards most pops so an end
     * element does not remove an object of the wrong type.
     */
    private List<ModelObject> parseStack = new ArrayList<ModelObject>();
    /**
     * Set at each entity start and cleared at its end; field, condition, display, tool, group and
     * remediation handling read it, so those elements are expected inside an entity element.
     */
    private EntityType currentEntityType;
    /**
     * Set when a relationshipType element starts and not cleared at its end; relationship fields
     * read it while nested objects sit on top of the stack.
     */
    private DeferredRelationshipType currentDeferredRelType;
    /**
     * Set at each entityTypeSource start and not cleared; sourceTool elements and their group
     * associations attach to it.
     */
    private EntityTypeSource currentEntityTypeSource;
    /**
     * Replaced with a new buffer at the start of each text element and never set back to null, so
     * characters() keeps appending after that element ends; because the buffer is renewed at each
     * text start, a text end element reads just its own text.
     */
    private StringBuffer textBuffer = null;
    /**
     * Turned on by startPrefixMapping; while true, needsMDFDefaults returns false for every
     * object, so no default labels, sort orders, profiles or display orders are filled in.
     */
    private boolean isQMDMExport = false;
    /**
     * One Profile shared by every new top-level field that receives defaults, labelled from
     * Messages.attributes in the default locale.
     */
    private Profile attrProfile;
    /**
     * Seeded with the entity's attribute count at entity start and incremented for each defaulted
     * field, whose display orders become the new count times ten: an entity with 3 attributes
     * gives its next defaulted field 40 and the one after 50.
     */
    private int attrOrder = 0;
    private String defaultLocale;
    /**
     * Deferred holders kept for the whole document in hash sets, so endDocument walks them in no
     * fixed order.
     */
    private Set<DeferredRelationshipType> deferredRelationshipTypes = new HashSet<DeferredRelationshipType>();
    private Set<DeferredHierarchyLevel> deferredHierarchyLevels = new HashSet<DeferredHierarchyLevel>();
    /**
     * Source of temporary ids: assignId hands out Integer.MIN_VALUE, then MIN_VALUE + 1 and so on,
     * so ids issued by one handler are negative and distinct from one another.
     */
    private int nextId = Integer.MIN_VALUE;
    /**
     * The field marked clusterName="Y" in the entity being parsed; the entity end copies it onto
     * the entity and then clears it, and the end of a field with a non-string data type clears it
     * as well.
     */
    private AttributeType labelAttrType;
    /**
     * Label attributes whose ids were not known when their entity ended; once the entity's first
     * save gives the attribute an id, that id is written to attrLabelId and the entity is saved
     * again. Keys are EntityType objects, so lookup depends on EntityType's equals and hashCode.
     */
    private Map<EntityType, AttributeType> entityLabelAttributeTypes = new HashMap<EntityType, AttributeType>();
    /**
     * Holds the attribute clauses of the condition currently being parsed
     */
    private List<AttributeTypeClause> attributeTypeClauses = new ArrayList<AttributeTypeClause>();

    /**
     * Objects finished in this document; each find method looks here before existingModel, so an
     * element can refer to one declared earlier in the same file.
     */
    private AdminMetadata parsedObjects;

    /**
     * Supplied by the caller and only appended to; each pair is an object and either null for a
     * successful save or the error text. The getSaved* methods and endDocument rebuild their view
     * of what was saved from this list alone.
     */
    private List<Pair<ModelObject, String>> parseResults;
    /**
     * Cluster-condition warnings for the current entity, held until the entity is saved so its id
     * can be written into each condition; created lazily and set back to null once moved into
     * parseResults.
     */
    private List<Pair<ModelObject, String>> deferredEntityTypeParseResults = null;
    /**
     * Set the first time a condition field arrives with no clause element before it, and never
     * reset; while set, duplicate detection compares only the first clause's attribute set.
     */
    private boolean isMDM41 = false;

    /**
     * All null when the short constructor is used; doSave and the other save helpers then do
     * nothing, and the field end handlers use a null entityTypeDAO as the signal to assign
     * temporary ids to fields.
     */
    private EntityTypeDAO entityTypeDAO;
    private SourceSystemDAO sourceSystemDAO;
    private LanguageDAO languageDAO;
    private RelationshipTypeDAO relationshipTypeDAO;
    private HierarchyTypeDAO hierarchyTypeDAO;

    /**
     * Parse-only constructor: a fresh result list, an empty selectedModels so no object counts as
     * selected, and no DAOs, so nothing is saved and finished objects only receive temporary ids.
     */
    public MetHandler(DfxPrincipal principal, String defaultLocale, AdminMetadata existingModel,
            Map<String, DataType> datatypes) {
        this(principal, defaultLocale, new ArrayList<Pair<ModelObject, String>>(), existingModel, new AdminMetadata(),
                datatypes, null, null, null, null, null);
    }

    /**
     * Full constructor; parseResults is the caller's list and collects every save outcome, while
     * selectedModels decides which entity types, languages, source systems and hierarchy types are
     * saved at their end elements.
     */
    public MetHandler(DfxPrincipal principal, String defaultLocale, List<Pair<ModelObject, String>> parseResults,
            AdminMetadata existingModel, AdminMetadata selectedModels, Map<String, DataType> datatypes,
            EntityTypeDAO entityTypeDAO, SourceSystemDAO sourceSystemDAO, LanguageDAO languageDAO,
            RelationshipTypeDAO relationshipTypeDAO, HierarchyTypeDAO hierarchyTypeDAO) {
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
        this.parsedObjects = new AdminMetadata();
        this.attrProfile = new Profile();
        this.attrProfile.setLabel(Messages.attributes(defaultLocale));
    }

    /**
     * Objects built or updated during the parse, complete once the document has ended.
     */
    public AdminMetadata getParsedObjects() {
        return parsedObjects;
    }

    /**
     * Holds a relationship type from its element until endDocument, together with the entity that
     * was current when it started and the target type name as written, since the target may be
     * declared later. Each entry in matchRules is one relcondition's list of source/target
     * attribute name pairs. It implements MetaModelObject so it can sit on parseStack and in
     * parseResults; getLabel, isRetired, getRelType and the package-level accessors work, and the
     * remaining members throw UnsupportedOperationException.
     */
    public class DeferredRelationshipType implements MetaModelObject {
        RelationshipType relType;
        String targetType;
        List<List<Pair<String, String>>> matchRules = new ArrayList<List<Pair<String, String>>>();
        List<Pair<String, String>> currentMatch;
        EntityType source;

        DeferredRelationshipType(RelationshipType relType, EntityType source, String targetType) {
            this.relType = relType;
            this.source = source;
            this.targetType = targetType;
        }

        /**
         * Lazily starts the pair list that match elements add to until addCurrentCondition closes
         * it.
         */
        List<Pair<String, String>> getCurrentCondition() {
            if (null == currentMatch) {
                currentMatch = new ArrayList<Pair<String, String>>();
            }
            return currentMatch;
        }

        /**
         * Called at each relcondition end: a condition with at least one pair becomes a rule, an
         * empty one is dropped, and in both cases the next match starts a new list.
         */
        void addCurrentCondition() {
            if (null != currentMatch && 0 < currentMatch.size()) {
                matchRules.add(currentMatch);
            }
            currentMatch = null;
        }

        EntityType getSource() {
            return source;
        }

        public RelationshipType getRelType() {
            return relType;
        }

        String getTargetType() {
            return targetType;
        }

        List<List<Pair<String, String>>> getMatchRules() {
            return matchRules;
        }

        public String getLabel() {
            return "DeferredRelationshipType";
        }

        /**
         * Delegates to the wrapped relationship type; the text end elements check it before
         * writing.
         */
        public boolean isRetired() {
            return relType.isRetired();
        }

        /**
         * The remaining MetaModelObject members are not supported, so code holding a deferred
         * object must not ask it for ids, dates, operation sequences or dirty flags.
         */
        public Date getValidFrom() {
            throw new UnsupportedOperationException();
        }

        public void setValidFrom(Date date) {
            throw new UnsupportedOperationException();
        }

        public Date getValidTo() {
            throw new UnsupportedOperationException();
        }

        public void setValidTo(Date date) {
            throw new UnsupportedOperationException();
        }

        public Integer getId() {
            throw new UnsupportedOperationException();
        }

        public void setId(Integer id) {
            throw new UnsupportedOperationException();
        }

        public boolean isDirty() {
            throw new UnsupportedOperationException();
        }

        public void setDirty(boolean dirty) {
            throw new UnsupportedOperationException();

        }

        public Integer getOpSeq() {
            throw new UnsupportedOperationException();
        }

        public void setOpSeq(Integer opSeq) {
            throw new UnsupportedOperationException();
        }

        public void setLabel(String label) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Pairs a hierarchy level with the deferred relationship type it uses, so endDocument can
     * replace the level's relTypeId with the id of that relationship type once it is saved. Only
     * getLabel and the accessors work; every other MetaModelObject member, isRetired included,
     * throws UnsupportedOperationException.
     */
    public class DeferredHierarchyLevel implements MetaModelObject {
        HierarchyLevel level;
        DeferredRelationshipType relType;

        DeferredHierarchyLevel(HierarchyLevel level) {
            this.level = level;
        }

        DeferredHierarchyLevel(DeferredRelationshipType relType, HierarchyLevel level) {
            this.level = level;
            this.relType = relType;
        }

        public DeferredRelationshipType getRelType() {
            return relType;
        }

        public void setRelType(DeferredRelationshipType relType) {
            this.relType = relType;
        }

        public HierarchyLevel getLevel() {
            return level;
        }

        public String getLabel() {
            return "DeferredHierarchyLevel";
        }

        public boolean isRetired() {
            throw new UnsupportedOperationException();
        }

        public Date getValidFrom() {
            throw new UnsupportedOperationException();
        }

        public void setValidFrom(Date date) {
            throw new UnsupportedOperationException();
        }

        public Date getValidTo() {
            throw new UnsupportedOperationException();
        }

        public void setValidTo(Date date) {
            throw new UnsupportedOperationException();
        }

        public Integer getId() {
            throw new UnsupportedOperationException();
        }

        public void setId(Integer id) {
            throw new UnsupportedOperationException();
        }

        public boolean isDirty() {
            throw new UnsupportedOperationException();
        }

        public void setDirty(boolean dirty) {
            throw new UnsupportedOperationException();

        }

        public Integer getOpSeq() {
            throw new UnsupportedOperationException();
        }

        public void setOpSeq(Integer opSeq) {
            throw new UnsupportedOperationException();
        }

        public void setLabel(String label) {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Dispatches on localName, so the parser must be namespace aware for the names to match.
     * Text-bearing elements only start a fresh textBuffer; other recognised elements build or look
     * up an object and usually push it, and unrecognised ones are ignored.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Attribute values keyed by local name; an attribute that is not present reads back as
        // null.
        Map<String, String> attributeMap = getAttributeMap(attributes);
        if (!DESCRIPTION.equals(localName) && !LABEL.equals(localName) && !INVERSE_LABEL.equals(localName)
                && !CONSTRAINT.equals(localName) && !PATH.equals(localName) && !PROFILE.equals(localName)
                && !JOBNAME.equals(localName) && !CONTACT.equals(localName)) {
            // Fields under an entity start entity-field parsing and fields under a relationship
            // start relationship-field parsing; under any other object the phase stays as it was.
            if (FIELDS.equals(localName)) {
                if (parseStack.get(0) instanceof EntityType) {
                    phase = Phase.ENTITY_FIELDS;
                } else if (parseStack.get(0) instanceof DeferredRelationshipType) {
                    phase = Phase.ENTITY_RELATIONSHIP_FIELDS;
                }
            } else if (GROUP_ASSOCIATION.equals(localName)) {
                if (parseStack.get(0) instanceof AttributeType) {
                    phase = Phase.ATTRIBUTE_TYPE_GROUP_ASSOCIATION;
                } else if (parseStack.get(0) instanceof EntityType) {
                    phase = Phase.GROUP_ASSOCIATION;
                } else if (parseStack.get(0) instanceof EntityTypeTool || parseStack.get(0) instanceof SourceTool) {
                    phase = Phase.TOOL_GROUP_ASSOCIATION;
                }
            } else if (CONDITIONS.equals(localName)) {
                phase = Phase.ENTITY_CONDITIONS;
            } else if (ENTITY_TYPE.equals(localName)) {
                String type = attributeMap.get(TYPE);
                String task = attributeMap.get(TASK);
                String pushOption = attributeMap.get(PUSH_OPTION);

                currentEntityType = findEntityType(type);

                if (null == currentEntityType) {
                    currentEntityType = new EntityType(type, null, null, 0);
                }

                if (!currentEntityType.isRetired()) {
                    String sortOrder = attributeMap.get(SORT_ORDER);

                    // A non-numeric sortOrder is logged and the old value kept; a blank or missing
                    // one leaves it untouched.
                    if (!StringUtils.isBlank(sortOrder)) {
                        try {
                            int iValue = Integer.parseInt(sortOrder);
                            currentEntityType.setSortOrder(iValue);
                        } catch (NumberFormatException nfe) {
                            Logger.getLogger(getClass()).warn("Unable to set entity type " + currentEntityType.getType()
                                    + " property " + SORT_ORDER
                                    + " specified value is not an integer");
                        }
                    }

                    if (!StringUtils.isBlank(pushOption)) {
                        currentEntityType.setPushOption(pushOption.charAt(0));
                    }

                    // Parent and abstract flag are changed only while the entity has no go-live
                    // date.
                    if (null == currentEntityType.getGoLive()) {
                        // The parent attribute is looked up first. If that fails and the entity
                        // has parentId 0 and a task that differs from its type (ignoring case),
                        // the upper-cased task names the parent; otherwise the parent attribute is
                        // looked up again and, when still unknown, a placeholder entity of that
                        // type stands in. Example: type ORG, task party, no parent attribute and
                        // parentId 0 gives findEntityType("PARTY").
                        EntityType parentEntityType = findEntityType(attributeMap.get("parent"));

                        if (null == parentEntityType) {

                            if (currentEntityType.getParentId() == 0 && task != null && !task.equalsIgnoreCase(type)) {
                                parentEntityType = findEntityType(task.toUpperCase());
                            }
                            else {
                                String parent = attributeMap.get("parent");

                                if (parent != null && parent.length() != 0) {
                                    parentEntityType = findEntityType(parent);

                                    if (null == parentEntityType) {
                                        // placeholder parent when the named parent is not known yet
                                        parentEntityType = new EntityType(parent, null, null, 0);
                                    }
                                }
                            }
                        }

                        // May set the parent to null when nothing resolved; the entity end then
                        // gives it parentId -1 unless its label is ENTITY.
                        currentEntityType.setParent(parentEntityType);

                        String isAbstract = attributeMap.get("isAbstract");
                        if (!StringUtils.isBlank(isAbstract)) {
                            currentEntityType.setIsAbstract(isAbstract.charAt(0));
                        }
                    }
                }

                // Starting point for the default display orders of new fields in this entity.
                attrOrder = countEntityTypeAttributes(currentEntityType);

                // Becomes the top of the stack for every nested element, retired or not.
                parseStack.add(0, currentEntityType);
            } else if (LANGUAGE.equals(localName)) {
                // Languages are found by name, and an existing one has its label reset to that
                // name. The default flag takes the first character of the default attribute, and
                // both locale properties are overwritten, with null when absent.
                String type = attributeMap.get(NAME);
                Language currentLanguage = findLanguage(type);

                if (null == currentLanguage) {
                    currentLanguage = new Language(type);
                } else {
                    currentLanguage.setLabel(type);
                }

                if (!currentLanguage.isRetired()) {
                    String value = attributeMap.get("default");
                    if (!StringUtils.isBlank(value)) {
                        currentLanguage.setDefaultFlag(value.charAt(0));
                    }
                    currentLanguage.setQkbLocale(attributeMap.get("qkbLocale"));
                    currentLanguage.setIsoLocale(attributeMap.get("isoLocale"));
                }

                parseStack.add(0, currentLanguage);
            } else if (SOURCE_SYSTEM.equals(localName)) {
                // Source systems are found by name and pushed; their path, description and contact
                // come from text elements.
                String type = attributeMap.get(NAME);
                SourceSystem currentSourceSystem = findSourceSystem(type);

                if (null == currentSourceSystem) {
                    currentSourceSystem = new SourceSystem(type);
                } else {
                    currentSourceSystem.setLabel(type);
                }

                parseStack.add(0, currentSourceSystem);
            } else if (GROUP.equals(localName)) {
                // Groups are handled only inside one of the three association phases and are
                // otherwise ignored; the object on top of the stack receives the association.
                if ((Phase.ATTRIBUTE_TYPE_GROUP_ASSOCIATION.equals(phase) ||
                        Phase.GROUP_ASSOCIATION.equals(phase) || Phase.TOOL_GROUP_ASSOCIATION.equals(phase))) {
                    GroupAssociation groupAssociation = null;
                    ModelObject o = parseStack.get(0);

                    if (o instanceof EntityType) {
                        EntityType target = (EntityType) o;

                        // An existing group of the same name, matched ignoring case, is kept when
                        // hasGroupAssociation finds it in the current entity; otherwise a new
                        // association is made. Its associated id may still be null for a new
                        // entity, and the entity end sets it again after the entity receives an
                        // id.
                        groupAssociation = findEntityTypeGroup(attributeMap.get(NAME), target);

                        if (!hasGroupAssociation(currentEntityType, groupAssociation)) {
                            groupAssociation = new EntityTypeGroup();

                            groupAssociation.setAssociatedId(target.getId());
                            groupAssociation.setGroup(attributeMap.get(NAME));

                            // A retired target gets an inactive association.
                            if (target.isRetired()) {
                                groupAssociation.setIsActive('N');
                            }

                            target.addGroupAssociation(groupAssociation);
                        }
                    } else if (o instanceof AttributeType) {
                        AttributeType target = (AttributeType) o;

                        groupAssociation = findAttributeTypeGroup(attributeMap.get(NAME), target, currentEntityType);

                        if (!hasGroupAssociation(currentEntityType, groupAssociation)) {
                            groupAssociation = new AttributeTypeGroup();

                            // Both the association and the attribute get temporary ids if they
                            // lack them, because the entity end finds attribute associations by
                            // attribute id.
                            assignId(groupAssociation);
                            if (target.getId() == null) {
                                assignId(target);
                            }
                            groupAssociation.setAssociatedId(target.getId());
                            // The context is the current entity, whose id may still be null here;
                            // the entity end rewrites it for unselected entities.
                            groupAssociation.setContextId(currentEntityType.getId());
                            groupAssociation.setGroup(attributeMap.get(NAME));

                            if (currentEntityType.isRetired()) {
                                groupAssociation.setIsActive('N');
                            }

                            currentEntityType
                                    .addAttributeTypeGroupAssociation((AttributeTypeGroup) groupAssociation);
                        }
                    } else if (o instanceof Tool) {
                        Tool target = (Tool) o;

                        // Entity tools and source tools keep their associations in different
                        // places: on the current entity and on the current entity-type source.
                        if (target instanceof EntityTypeTool) {
                            groupAssociation = findToolGroup(attributeMap.get(NAME), (EntityTypeTool) target,
                                    currentEntityType);

                            if (!hasGroupAssociation(currentEntityType, groupAssociation)) {
                                groupAssociation = new EntityTypeToolGroup();

                                assignId(groupAssociation);
                                if (target.getId() == null) {
                                    assignId(target);
                                }
                                groupAssociation.setAssociatedId(target.getId());
                                groupAssociation.setContextId(currentEntityType.getId());
                                groupAssociation.setGroup(attributeMap.get(NAME));

                                if (currentEntityType.isRetired()) {
                                    groupAssociation.setIsActive('N');
                                }

                                currentEntityType
                                        .addToolGroupAssociation((EntityTypeToolGroup) groupAssociation);
                            }
                        } else if (target instanceof SourceTool) {
                            groupAssociation = findSourceToolGroup(attributeMap.get(NAME), (SourceTool) target,
                                    currentEntityTypeSource);

                            if (!hasGroupAssociation(currentEntityTypeSource, groupAssociation)) {
                                groupAssociation = new SourceToolGroup();

                                assignId(groupAssociation);
                                if (target.getId() == null) {
                                    assignId(target);
                                }
                                groupAssociation.setAssociatedId(target.getId());
                                groupAssociation.setGroup(attributeMap.get(NAME));

                                // A source tool group is inactive when its entity-type source is
                                // inactive.
                                if (currentEntityTypeSource.getIsActive() == 'N') {
                                    groupAssociation.setIsActive('N');
                                }

                                currentEntityTypeSource
                                        .addToolGroupAssociation((SourceToolGroup) groupAssociation);
                            }
                        }
                    }
                }
            } else if (RELATIONSHIP_TYPE.equals(localName)) {
                // A relationship type is found by type name or created. For a non-retired one the
                // source is the current entity, and the target id is set only if the target entity
                // is already known; otherwise the target's entity end or endDocument fills it in.
                String type = attributeMap.get(TYPE);
                RelationshipType rel = null;
                rel = findRelationshipType(type);

                if (null == rel) {
                    rel = new RelationshipType();
                    rel.setRelationshipType(type);
                }

                if (!rel.isRetired()) {
                    rel.setSourceId(currentEntityType.getId());

                    String targetEntityType = attributeMap.get(TARGET_TYPE);
                    EntityType targetEntity = findEntityType(targetEntityType);
                    if (targetEntity != null) {
                        rel.setTargetId(targetEntity.getId());
                    }

                    // Integer.parseInt throws NumberFormatException for a missing attribute as
                    // well, so an absent sort order is logged and left unchanged.
                    try {
                        int iValue = Integer.parseInt(attributeMap.get(SORT_ORDER));
                        rel.setSortOrder(iValue);
                    } catch (NumberFormatException nfe) {
                        Logger.getLogger(getClass()).warn("Unable to set relationship type: "
                                + rel.getRelationshipType()
                                + " property sort order; specified value is not an integer");
                    }

                    try {
                        int iValue = Integer.parseInt(attributeMap.get(INVERSE_SORT_ORDER));
                        rel.setInverseSortOrder(iValue);
                    } catch (NumberFormatException nfe) {
                        Logger.getLogger(getClass()).warn("Unable to set relationship type: "
                                + rel.getInverseSortOrder()
                                + " property sort order; specified value is not an integer");
                    }
                }

                // Wrapped even when retired, keeping the target name as written for endDocument.
                DeferredRelationshipType deferredRel =
                        new DeferredRelationshipType(rel, currentEntityType, attributeMap.get(TARGET_TYPE));

                parseStack.add(0, deferredRel);
                // Remembered for relationship fields, which need the relationship after nested
                // elements have changed the top of the stack.
                currentDeferredRelType = deferredRel;
            } else if (CLAUSE.equals(localName)) {
                // Each clause gets its list index as id; the condition fields that follow go into
                // the last clause in the list.
                AttributeTypeClause atc = new AttributeTypeClause();
                atc.setClauseId(attributeTypeClauses.size());
                attributeTypeClauses.add(atc);
            } else if (FIELD.equals(localName)) {
                if (Phase.ENTITY_FIELDS == phase) {
                    // Fields are matched by name in the current entity or created new. Only a
                    // non-retired field with no entity id yet, or with this entity's id, is
                    // changed; a field owned by another entity is pushed unchanged so display
                    // elements can add overrides for it.
                    String name = attributeMap.get(NAME);

                    AttributeType currentAttr = currentEntityType.getAttributeTypeByName(name);

                    if (null == currentAttr) {
                        currentAttr = new AttributeType();
                        currentAttr.setName(name);
                    }

                    if (!currentAttr.isRetired() && (currentAttr.getEntityTypeId() == null
                            || currentAttr.getEntityTypeId().equals(currentEntityType.getId()))) {
                        // A field with a validFrom date is treated as published: its data type,
                        // length, required, label and encrypt settings stay fixed, and only
                        // readOnly still changes.
                        boolean isPublished = null != currentAttr.getValidFrom();
                        for (String attr : attributeMap.keySet()) {
                            String value = attributeMap.get(attr).trim();

                            if (value != null && value.length() > 0) {
                                if ("dataType".equals(attr)) {
                                    if (!isPublished && datatypes.get(value.toLowerCase()) != null) {
                                        currentAttr.setDataTypeId(datatypes.get(value.toLowerCase()).getId());
                                    }
                                } else if ("maxLength".equals(attr)) {
                                    if (!isPublished) {
                                        try {
                                            int iValue = Integer.parseInt(attributeMap.get("maxLength"));
                                            currentAttr.setDataTypeLength(iValue);
                                        } catch (NumberFormatException nfe) {
                                            Logger.getLogger(getClass()).warn("Unable to set attribute type : "
                                                    + currentAttr.getName()
                                                    + " maxLength property ; specified value is not an integer");
                                        }
                                    }
                                } else if ("required".equals(attr)) {
                                    if (!isPublished) {
                                        currentAttr.setRequiredFlag(value.charAt(0));
                                    }
                                } else if ("clusterName".equals(attr)) {
                                    // clusterName="Y" makes this field the entity's label
                                    // attribute; if its id is already known and not zero,
                                    // attrLabelId is set at once, otherwise the entity end
                                    // resolves it.
                                    if (!isPublished) {
                                        if (value.equalsIgnoreCase("Y")) {
                                            Logger.getLogger(MetHandler.class).trace(
                                                    "Setting label attribute type to " + currentAttr.toString());
                                            labelAttrType = currentAttr;
                                            if (null != currentAttr.getId() && 0 != currentAttr.getId()) {
                                                Logger.getLogger(MetHandler.class).trace(
                                                        "Setting label attribute id " + currentAttr.getId());
                                                currentEntityType.setAttrLabelId(currentAttr.getId());
                                            }
                                        }
                                    }
                                } else if ("encrypt".equals(attr)) {
                                    if (!isPublished) {
                                        currentAttr.setEncryptFlag(value.charAt(0));
                                    }
                                } else if ("readOnly".equals(attr)) {
                                    currentAttr.setReadOnlyFlag(value.charAt(0));
                                }
                            }
                        }

                        // Marked dirty so the later save writes it.
                        currentAttr.setDirty(true);
                    }

                    // Pushed in every case so the field end pops it and nested fields see it as
                    // their parent.
                    parseStack.add(0, currentAttr);
                } else if (Phase.ENTITY_CONDITIONS == phase) {
                    // Condition fields are resolved by name in the current entity, and unknown
                    // names are skipped. Without a clause element the older format is assumed: the
                    // first field creates clause 0 and sets isMDM41, and later fields join it, so
                    // fields A and B with no clause give one clause holding A and B.
                    String name = attributeMap.get(NAME);
                    AttributeType currentAttr = currentEntityType.getAttributeTypeByName(name);

                    if (currentAttr != null) {
                        if (attributeTypeClauses.size() > 0) {
                            AttributeTypeClause attrClause = attributeTypeClauses.get(attributeTypeClauses.size() - 1);
                            attrClause.addAttributeType(currentAttr);
                        } else if (attributeTypeClauses.size() <= 0) {
                            isMDM41 = true;

                            AttributeTypeClause atc = new AttributeTypeClause();
                            atc.setClauseId(attributeTypeClauses.size());
                            atc.addAttributeType(currentAttr);
                            attributeTypeClauses.add(atc);
                        }
                    }
                } else if (Phase.ENTITY_RELATIONSHIP_FIELDS == phase) {
                    // Handled like entity fields but on the relationship's attribute types and
                    // without required or clusterName. Nothing is pushed when there is no current
                    // relationship, and the field end then finds no RelAttributeType on top and
                    // pops nothing.
                    String name = attributeMap.get(NAME);
                    if (currentDeferredRelType != null) {
                        RelationshipType rel = currentDeferredRelType.getRelType();

                        if (rel != null) {
                            RelAttributeType currentAttr = rel.getAttributeTypeByName(name);

                            if (null == currentAttr) {
                                currentAttr = new RelAttributeType();
                                currentAttr.setName(name);
                            }

                            if (!currentAttr.isRetired()) {
                                boolean isPublished = null != currentAttr.getValidFrom();
                                for (String attr : attributeMap.keySet()) {
                                    String value = attributeMap.get(attr).trim();

                                    if (value != null && value.length() > 0) {
                                        if ("dataType".equals(attr)) {
                                            if (!isPublished && datatypes.get(value.toLowerCase()) != null) {
                                                // An unknown data type name is skipped, as it is
                                                // for entity fields.
                                                currentAttr.setDataTypeId(
                                                        datatypes.get(value.toLowerCase()).getId());
                                                if (currentAttr.getDataTypeId() == null) {
                                                    currentAttr.setDataTypeId(datatypes.get(value.toLowerCase())
                                                            .getId());
                                                }
                                            }
                                        } else if ("maxLength".equals(attr)) {
                                            if (!isPublished) {
                                                try {
                                                    int iValue = Integer.parseInt(attributeMap.get("maxLength"));
                                                    currentAttr.setDataTypeLength(iValue);
                                                } catch (NumberFormatException nfe) {
                                                    Logger.getLogger(getClass()).warn(
                                                            "Unable to set attribute type : " + currentAttr.getName()
                                                                    + " maxLength property ; specified value is not an integer");
                                                }
                                            }
                                        } else if ("encrypt".equals(attr)) {
                                            if (!isPublished) {
                                                currentAttr.setEncryptFlag(value.charAt(0));
                                            }
                                        } else if ("readOnly".equals(attr)) {
                                            currentAttr.setReadOnlyFlag(value.charAt(0));
                                        }
                                    }
                                }

                                currentAttr.setDirty(true);
                            }

                            parseStack.add(0, currentAttr);
                        }
                    }
                }
            } else if (CONDITION.equals(localName)) {
                // A cluster condition for the current entity; its sort order comes from the id
                // attribute, read straight from the SAX attributes.
                ClusterCondition currentCluster = new ClusterCondition();
                currentCluster.setEntityTypeId(currentEntityType.getId());

                String value = attributes.getValue("id");

                if (StringUtils.isNotBlank(value)) {
                    try {
                        int iValue = Integer.parseInt(value);
                        currentCluster.setSortOrder(iValue);
                    } catch (NumberFormatException nfe) {
                        Logger.getLogger(getClass()).warn("Unable to set cluster condition sort order "
                                + "id property ; specified value is not an integer");
                    }
                }

                parseStack.add(0, currentCluster);
            } else if (DISPLAY.equals(localName)) {
                // The top of the stack must be an attribute type. A field of this entity gets
                // display orders directly; a field owned by another entity gets an
                // AttributePresentation override added to the current entity instead, after the
                // field receives a temporary id if it has none.
                AbstractAttributeType currentAttrType = (AbstractAttributeType) parseStack.get(0);

                if (!currentAttrType.isRetired()) {
                    boolean isLocalAttr = false;
                    AttributePresentation attrPres = null;
                    if (currentAttrType instanceof AttributeType
                            && (((AttributeType) currentAttrType).getEntityTypeId() == null ||
                            ((AttributeType) currentAttrType).getEntityTypeId().equals(currentEntityType.getId()))) {
                        isLocalAttr = true;
                    }

                    if (currentAttrType instanceof AttributeType && !isLocalAttr) {
                        attrPres = new AttributePresentation();

                        if (currentAttrType.getId() == null) {
                            assignId(currentAttrType);
                        }

                        attrPres.setAttributeTypeId(currentAttrType.getId());

                        currentEntityType.getAttributeTypeOverrides().add(attrPres);
                    }

                    // Every attribute of display is parsed as an integer, and a non-numeric one is
                    // logged and skipped; relationship attributes take only the form and preview
                    // orders.
                    for (String attr : attributeMap.keySet()) {
                        String value = attributeMap.get(attr);

                        try {
                            int iValue = Integer.parseInt(value);

                            if (currentAttrType instanceof AttributeType) {
                                AttributeType currentAttrTypeAttr = (AttributeType) currentAttrType;

                                if (isLocalAttr) {
                                    if ("search".equals(attr)) {
                                        currentAttrTypeAttr.setSearchDisplayOrder(iValue);
                                    }

                                    if ("form".equals(attr)) {
                                        currentAttrTypeAttr.setFormDisplayOrder(iValue);
                                    }

                                    if ("table".equals(attr)) {
                                        currentAttrTypeAttr.setTableDisplayOrder(iValue);
                                    }

                                    if ("cluster".equals(attr)) {
                                        currentAttrTypeAttr.setClusterDisplayOrder(iValue);
                                    }

                                    if ("preview".equals(attr)) {
                                        currentAttrTypeAttr.setPreviewDisplayOrder(iValue);
                                    }
                                } else if (attrPres != null) {
                                    if ("search".equals(attr)) {
                                        attrPres.setSearchDisplayOrder(iValue);
                                    }

                                    if ("form".equals(attr)) {
                                        attrPres.setFormDisplayOrder(iValue);
                                    }

                                    if ("table".equals(attr)) {
                                        attrPres.setTableDisplayOrder(iValue);
                                    }

                                    if ("cluster".equals(attr)) {
                                        attrPres.setClusterDisplayOrder(iValue);
                                    }

                                    if ("preview".equals(attr)) {
                                        attrPres.setPreviewDisplayOrder(iValue);
                                    }
                                }
                            } else if (currentAttrType instanceof RelAttributeType) {
                                RelAttributeType currentAttrTypeRel = (RelAttributeType) currentAttrType;

                                if ("form".equals(attr)) {
                                    currentAttrTypeRel.setFormDisplayOrder(iValue);
                                }

                                if ("preview".equals(attr)) {
                                    currentAttrTypeRel.setPreviewDisplayOrder(iValue);
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            Logger.getLogger(getClass()).warn(
                                    "Unable to set property " + attr + "; specified value is not an integer");
                        }
                    }
                }
            } else if (MATCH.equals(localName)) {
                // A match adds its source and target attribute names to the open condition of the
                // relationship on top of the stack.
                DeferredRelationshipType deferredRelType = (DeferredRelationshipType) parseStack.get(0);
                deferredRelType.getCurrentCondition().add(
                        new Pair<String, String>(attributeMap.get(SOURCE), attributeMap.get(TARGET)));
            } else if (TOOL.equals(localName)) {
                // Each tool element builds a new tool with a temporary id, which its label end may
                // replace with an existing tool of the same name. Type, cardinality and result
                // type take the first character of their attributes.
                String type = attributeMap.get(TOOL_TYPE);
                String cardinality = attributeMap.get(CARDINALITY);
                String sortOrder = attributeMap.get(SORT_ORDER);
                String resultType = attributeMap.get(RESULT_TYPE);

                EntityTypeTool currentTool = new EntityTypeTool();

                assignId(currentTool);
                currentTool.setEntityTypeId(currentEntityType.getId());
                if (!StringUtils.isBlank(type)) {
                    currentTool.setType(type.charAt(0));
                }

                if (!StringUtils.isBlank(cardinality)) {
                    currentTool.setCardinality(cardinality.charAt(0));
                }

                if (!StringUtils.isBlank(resultType)) {
                    currentTool.setResultType(resultType.charAt(0));
                }

                try {
                    int iValue = Integer.parseInt(sortOrder);
                    currentTool.setSortOrder(iValue);
                } catch (NumberFormatException nfe) {
                    Logger.getLogger(getClass()).warn("Unable to set tool property "
                            + SORT_ORDER + " specified value is not an integer");
                }

                parseStack.add(0, currentTool);
            } else if (HIERARCHY.equals(localName)) {
                // Hierarchy types are found by type name or created, and the type name is written
                // back in both cases.
                String type = attributeMap.get(TYPE);

                HierarchyType currentHierarchyType = findHierarchyType(type);

                if (null == currentHierarchyType) {
                    currentHierarchyType = new HierarchyType();
                }

                currentHierarchyType.setHierarchyType(type);

                parseStack.add(0, currentHierarchyType);
            } else if (LEVEL.equals(localName)) {
                // The named relationship type must exist in this document or in the existing
                // model, or a SAXException ends the whole parse.
                String relationshipTypeStr = attributeMap.get(RELATIONSHIP_TYPE);
                String reverseRelDirection = attributeMap.get(REVERSE_REL_DIRECTION);

                HierarchyLevel currentLevel = new HierarchyLevel();

                currentLevel.setReverseRelDirection(reverseRelDirection);

                RelationshipType relationshipType = findRelationshipType(relationshipTypeStr);

                if (null == relationshipType) {
                    String errorMessage = "Relationship Type : " + relationshipTypeStr +
                            " does not exist in MDM, therefore the Hierarchy Type and levels cannot be imported.";

                    Logger.getLogger(getClass()).warn(errorMessage);
                    throw new SAXException(errorMessage);
                }

                DeferredRelationshipType deferredRelType = null;

                // The level is linked to the deferred relationship type of the same name, ignoring
                // case, that was parsed earlier in this document. If there is none, the existing
                // relationship type is wrapped instead.
                for (DeferredRelationshipType deferredRelationshipType : deferredRelationshipTypes) {
                    if (deferredRelationshipType.relType.getRelationshipType().equalsIgnoreCase(relationshipTypeStr)) {
                        deferredRelType = deferredRelationshipType;
                        break;
                    }
                }

                if (null == deferredRelType) {
                    deferredRelType = new DeferredRelationshipType(relationshipType, null, null);
                }

                // This may be a temporary id when the relationship is new in this document;
                // endDocument replaces it with the saved id.
                currentLevel.setRelTypeId(deferredRelType.getRelType().getId());

                DeferredHierarchyLevel deferredLevel = new DeferredHierarchyLevel(deferredRelType, currentLevel);
                // The level is pushed inside a deferred holder so endDocument can find the
                // relationship it uses.
                parseStack.add(0, deferredLevel);

                return;
            } else if (ENTITY_TYPE_SOURCE.equals(localName)) {
                // Entity-type sources name their entity type and source system; push and pull
                // options take the first character of their attributes.
                String sourceSystemLabel = attributeMap.get(SOURCE_SYSTEM);
                String entityType = attributeMap.get(ENTITY_TYPE_TYPE);
                String pushOption = attributeMap.get(PUSH_OPTION);
                String pullOption = attributeMap.get(PULL_OPTION);

                EntityType et = findEntityType(entityType);
                SourceSystem ss = findSourceSystem(sourceSystemLabel);

                // An existing entity-type source is reused. A new one is made only when both the
                // entity type and the source system resolve. Otherwise the whole parse stops with a
                // SAXException.
                currentEntityTypeSource = findEntityTypeSource(entityType, sourceSystemLabel);

                if (null == currentEntityTypeSource) {
                    if (et != null && ss != null) {
                        currentEntityTypeSource = new EntityTypeSource(et.getId(), ss.getId());
                    } else {
                        String errorMessage = "Entity Type : " + entityType + " or Source System : " + sourceSystemLabel +
                                " does not exist in MDM, therefore the Entity Type Source cannot be imported.";

                        Logger.getLogger(getClass()).warn(errorMessage);
                        throw new SAXException(errorMessage);
                    }
                }

                if (!StringUtils.isBlank(pushOption)) {
                    currentEntityTypeSource.setPushOption(pushOption.charAt(0));
                }

                if (!StringUtils.isBlank(pullOption)) {
                    currentEntityTypeSource.setPullOption(pullOption.charAt(0));
                }
                // Every imported entity-type source is marked active.
                currentEntityTypeSource.setIsActive('Y');

                parseStack.add(0, currentEntityTypeSource);
            } else if (SOURCE_TOOL.equals(localName)) {
                // A source tool with a temporary id, attached to the current entity-type source,
                // whose own id may still be null until that source's end element assigns one.
                String type = attributeMap.get(TOOL_TYPE);
                String sortOrder = attributeMap.get(SORT_ORDER);
                String resultType = attributeMap.get(RESULT_TYPE);
                String toolCode = attributeMap.get(TOOL_CODE);

                SourceTool currentTool = new SourceTool();

                assignId(currentTool);
                currentTool.setEntityTypeSrcId(currentEntityTypeSource.getId());
                if (!StringUtils.isBlank(type)) {
                    currentTool.setType(type.charAt(0));
                }
                if (!StringUtils.isBlank(toolCode)) {
                    currentTool.setCode(toolCode.charAt(0));
                }
                if (!StringUtils.isBlank(resultType)) {
                    currentTool.setResultType(resultType.charAt(0));
                }

                try {
                    int iValue = Integer.parseInt(sortOrder);
                    currentTool.setSortOrder(iValue);
                } catch (NumberFormatException nfe) {
                    Logger.getLogger(getClass()).warn("Unable to set tool property "
                            + SORT_ORDER + " specified value is not an integer");
                }

                parseStack.add(0, currentTool);
            } else if (REMEDIATION_ATTRIBUTES.equals(localName)) {
                // Remediation attributes collect into a holder that the end element hands to the
                // entity beneath it.
                parseStack.add(0, new EntityTypeRemediationAttributes());
            } else if (REMEDIATION_ATTRIBUTE.equals(localName)) {
                // Ordinals 1 to 3 pick the slot; any other value, including the -1 left by an
                // unparseable ordinal, is ignored, and an unknown attribute name is logged and
                // skipped.
                String name = attributeMap.get(NAME);
                String strOrdinal = attributeMap.get(ORDINAL);
                EntityTypeRemediationAttributes remediationAttributes =
                        (EntityTypeRemediationAttributes) parseStack.get(0);
                AttributeType at = currentEntityType.getAttributeTypeByName(name);
                if (null == at) {
                    Logger.getLogger(getClass()).warn(
                            "Unable to resolve attribute type '" + name + "' for Entity Type '"
                                    + currentEntityType.getType() + "'");
                    return;
                }
                Integer ordinal = -1;
                try {
                    ordinal = Integer.parseInt(strOrdinal);
                } catch (NumberFormatException nfe) {
                    Logger.getLogger(getClass()).warn(
                            "Unable to set remediation attribute ordinal; specified value is not an integer");
                }
                switch (ordinal) {
                    case 1:
                        remediationAttributes.setAttr1(at);
                        break;
                    case 2:
                        remediationAttributes.setAttr2(at);
                        break;
                    case 3:
                        remediationAttributes.setAttr3(at);
                }
            }
        } else {
            // Text elements only start collecting characters; their end elements copy the text
            // into the object on top.
            textBuffer = new StringBuffer();
        }
    }

    /**
     * Pops and finishes what startElement pushed. Text end elements write textBuffer into the
     * object on top without popping it.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (ENTITY_TYPE.equals(localName) && checkStack(EntityType.class)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            EntityType entityType = (EntityType) parseStack.remove(0);

            // Only an entity without a go-live date takes the label attribute. If it has no
            // attrLabelId yet, the attribute waits in entityLabelAttributeTypes until the entity's
            // save gives it an id.
            if (null == entityType.getGoLive()) {
                Logger.getLogger(MetHandler.class).trace(
                        "endElement: Setting label attribute type to "
                                + (null == labelAttrType ? "null" : labelAttrType.toString()));
                entityType.setLabelAttributeType(labelAttrType);

                if (entityType.getAttrLabelId() == null && labelAttrType != null) {
                    entityLabelAttributeTypes.put(entityType, labelAttrType);
                    labelAttrType = null;
                }
            }
            labelAttrType = null;

            // For a new entity in a document not marked as an export, the label becomes the type
            // and the sort order 0, replacing any label element read earlier.
            if (needsMDFDefaults(entityType)) {
                entityType.setLabel(entityType.getType());
                entityType.setSortOrder(0);
            }

            // With a parent, the parent id is copied and a non-retired entity takes the parent's
            // retirement date through setValidTo, which also ends its attributes and conditions
            // when a date results.
            if (null != entityType.getParent()) {
                entityType.setParentId(entityType.getParent().getId());

                if (!entityType.isRetired()) {
                    setValidTo(entityType, entityType.getParent().getValidTo());
                }
            } else if (!entityType.getLabel().equalsIgnoreCase("ENTITY")) {
                entityType.setParentId(-1);
            }

            // Selected entities are saved and their result recorded. The label attribute's id
            // exists only after that save, so it is written and the entity saved again without a
            // second result; pending condition warnings then receive the entity's id and move into
            // parseResults.
            if (null != selectedModels.getEntityTypeByType(entityType.getType())) {
                doSave(entityTypeDAO, entityType, true);

                if (entityLabelAttributeTypes.get(entityType) != null) {
                    entityType.setAttrLabelId(entityLabelAttributeTypes.get(entityType).getId());
                    doSave(entityTypeDAO, entityType, false);
                }
                if (deferredEntityTypeParseResults != null && deferredEntityTypeParseResults.size() > 0) {
                    for (Pair<ModelObject, String> deferredResult : deferredEntityTypeParseResults) {
                        ClusterCondition cc = (ClusterCondition) deferredResult.getFirst();

                        if (cc != null) {
                            cc.setEntityTypeId(entityType.getId());
                        }
                    }
                    parseResults.addAll(deferredEntityTypeParseResults);
                    deferredEntityTypeParseResults = null;
                }
            } else {
                // Unselected entities are not saved; they and their group associations get
                // temporary ids, and each association is pointed at the ids of its entity,
                // attribute or tool.
                assignId(entityType);
                for (GroupAssociation entityGroup : entityType.getGroupAssociations()) {
                    assignId(entityGroup);
                    entityGroup.setAssociatedId(entityType.getId());
                }

                for (AttributeType aType : entityType.getAttributeTypes()) {
                    aType.setEntityTypeId(entityType.getId());
                    Collection<AttributeTypeGroup> groupAssociations =
                            entityType.getAttributeTypeGroupAssociationById(aType.getId());
                    for (AttributeTypeGroup attributeTypeGroup : groupAssociations) {
                        assignId(attributeTypeGroup);
                        attributeTypeGroup.setAssociatedId(aType.getId());
                        attributeTypeGroup.setContextId(entityType.getId());
                    }
                }
                if (entityType.getLabelAttributeType() != null) {
                    entityType.setAttrLabelId(entityType.getLabelAttributeType().getId());
                }
                for (EntityTypeTool aType : entityType.getTools()) {
                    Collection<EntityTypeToolGroup> groupAssociations =
                            entityType.getToolGroupAssociationById(aType.getId());
                    for (EntityTypeToolGroup toolGroup : groupAssociations) {
                        assignId(toolGroup);
                        toolGroup.setAssociatedId(aType.getId());
                        toolGroup.setContextId(entityType.getId());
                    }
                }
            }

            // Added whether saved or not, together with its parent, which may be a placeholder, so
            // later elements can find both.
            parsedObjects.addEntityType(entityType);

            if (entityType.getParent() != null) {
                parsedObjects.addEntityType(entityType.getParent());
            }

            // Relationship types parsed earlier that name this entity as target now receive its
            // id.
            for (DeferredRelationshipType deferred : deferredRelationshipTypes) {
                RelationshipType relType = deferred.getRelType();
                String targetEntityType = deferred.targetType;

                if (targetEntityType != null && entityType.getType().equalsIgnoreCase(targetEntityType)) {
                    relType.setTargetId(entityType.getId());
                }
            }

            currentEntityType = null;
        } else if (LANGUAGE.equals(localName) && checkStack(Language.class)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            // A selected language is saved and recorded; otherwise it only gets a temporary id.
            Language lang = (Language) parseStack.remove(0);

            if (null != selectedModels.getLanguage(lang.getLabel())) {
                doSave(languageDAO, lang, true);
            } else {
                assignId(lang);
            }

            parsedObjects.addLanguage(lang);
        } else if (SOURCE_SYSTEM.equals(localName) && checkStack(SourceSystem.class)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            // Source systems follow the same rule as languages.
            SourceSystem source = (SourceSystem) parseStack.remove(0);

            if (null != selectedModels.getSourceSystem(source.getLabel())) {
                doSave(sourceSystemDAO, source, true);
            } else {
                assignId(source);
            }

            parsedObjects.addSourceSystem(source);
        } else if (FIELDS.equals(localName) || CONDITIONS.equals(localName) || GROUP_ASSOCIATION.equals(localName)) {
            // Example: fields, then field, then group-association ending leaves the phase at
            // ENTITY_FIELDS, so the next field in the same fields element is still parsed.
            phase = Phase.ATTRIBUTE_TYPE_GROUP_ASSOCIATION.equals(phase) ? Phase.ENTITY_FIELDS : null;
        } else if (FIELD.equals(localName) && Phase.ENTITY_FIELDS == phase && checkStack(AttributeType.class)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            // A field whose neighbour on the stack is another field is that field's child; a
            // top-level field new to a non-export document gets the shared profile and five
            // display orders of ++attrOrder times ten, so with attrOrder 3 all five become 40.
            AttributeType currentField = (AttributeType) parseStack.remove(0);

            if (parseStack.get(0) instanceof AttributeType) {
                currentField.setParent((AttributeType) parseStack.get(0));
            } else if (!currentField.isRetired() && needsMDFDefaults(currentField)) {
                currentField.setProfile(attrProfile);

                int displayOrder = ++attrOrder * 10;

                currentField.setClusterDisplayOrder(displayOrder);
                currentField.setFormDisplayOrder(displayOrder);
                currentField.setPreviewDisplayOrder(displayOrder);
                currentField.setSearchDisplayOrder(displayOrder);
                currentField.setTableDisplayOrder(displayOrder);
            }
            // Without a DAO nothing assigns ids later, so a temporary one is given here.
            if (null == entityTypeDAO) {
                assignId(currentField);
            }
            
            // A field with a non-string data type cannot stay the label attribute or be encrypted:
            // the entity's label id, the pending label attribute and a Y encrypt flag are reset.
            if (currentField.getDataTypeId() != null && !DataType.isString(currentField.getDataTypeId())) {
                if (currentEntityType.getAttrLabelId() != null && currentEntityType.getAttrLabelId().equals(currentField.getId())) {
                    currentEntityType.setAttrLabelId(null);
                }

                if (labelAttrType != null && labelAttrType.equals(currentField)) {
                    labelAttrType = null;
                }

                if (currentField.getEncryptFlag() != null && currentField.getEncryptFlag().equals(new Character('Y'))) {
                    currentField.setEncryptFlag(new Character('N'));
                }
            }

            // A child field is added to its parent once, matched by name ignoring case, and is not
            // added to the entity.
            if (null != currentField.getParent()) { //child attr
                AttributeType parent =  currentField.getParent();
                boolean found = false;

                for (AttributeType anAttr : parent.getChildren()) {
                    if (anAttr.getName().equalsIgnoreCase(currentField.getName())) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    parent.getChildren().add(currentField);
                }

                return;
            } // parent attr

            // A top-level field is added only when its name is new to the entity; an existing one
            // was changed in place.
            if (null == currentEntityType.getAttributeTypeByName(currentField.getName())) {
                currentField.setEntityTypeId(currentEntityType.getId());
                currentEntityType.addAttribute(currentField);
            }
        } else if (FIELD.equals(localName) && Phase.ENTITY_RELATIONSHIP_FIELDS == phase
                && checkStack(RelAttributeType.class)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            // Relationship fields get a temporary id without a DAO, lose a Y encrypt flag when
            // their type is not a string, and are added to the relationship only if the name is
            // new.
            RelAttributeType currentField = (RelAttributeType) parseStack.remove(0);
            RelationshipType rel = currentDeferredRelType.getRelType();

            if (null == entityTypeDAO) {
                assignId(currentField);
            }

            if (currentField.getDataTypeId() != null && !DataType.isString(currentField.getDataTypeId())){
                if (currentField.getEncryptFlag() != null && currentField.getEncryptFlag().equals(new Character('Y'))) {
                    currentField.setEncryptFlag(new Character('N'));
                }
            }

            if (null == rel.getAttributeTypeByName(currentField.getName())) {
                currentField.setRelTypeId(rel.getId());
                rel.addAttribute(currentField);
            }
        } else if (CONDITION.equals(localName) && Phase.ENTITY_CONDITIONS == phase
                && checkStack(ClusterCondition.class)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            // Closes a cluster condition using the clauses gathered since the previous condition.
            ClusterCondition currentCondition = (ClusterCondition) parseStack.remove(0);

            // Stays true when every attribute in every clause is retired, and also when there are
            // no clauses at all; such a condition is given a validTo of now.
            boolean allRetired = true;

            boolean isAttrRetiredForCrossMatchRule = false;
            boolean isValid = true;
            List<String> retiredAttrNamesForCrossMatchRule = new ArrayList<String>();

            for (Iterator<AttributeTypeClause> i = attributeTypeClauses.iterator(); i.hasNext();) {
                AttributeTypeClause clause = i.next();

                for (Iterator<AttributeType> j = clause.getAttributeTypes().iterator(); j.hasNext();) {
                    allRetired &= j.next().isRetired();
                }
            }

            if (allRetired) {
                currentCondition.setValidTo(new Date());
            } else {
                for (Iterator<AttributeTypeClause> i = attributeTypeClauses.iterator(); i.hasNext();) {
                    AttributeTypeClause clause = i.next();

                    for (Iterator<AttributeType> j = clause.getAttributeTypes().iterator(); j.hasNext();) {
                        AttributeType attr = j.next();

                        if (attr.isRetired()) {
                            /*
                                a) with only 1 clause, the retired field is dropped from it.
                                b) with more than 1 clause, the retired field names are
                                   collected and the rule is reported instead.
                            */
                            if (attributeTypeClauses.size() == 1) {
                                j.remove();
                            } else {
                                isAttrRetiredForCrossMatchRule = true;
                                if (!retiredAttrNamesForCrossMatchRule.contains(attr.getName())) {
                                    retiredAttrNamesForCrossMatchRule.add(attr.getName());
                                }
                            }
                        }

                    }
                    // drop the clause once it is empty and it is the only one
                    if (clause.getAttributeTypes().size() == 0 && attributeTypeClauses.size() == 1) {
                        i.remove();
                    }
                }

                // A multi-clause rule that uses retired attributes is reported only when a DAO
                // exists and the entity is selected, and the report waits in
                // deferredEntityTypeParseResults until the entity is saved.
                if (isAttrRetiredForCrossMatchRule && attributeTypeClauses.size() > 1 && null != entityTypeDAO
                        && null != selectedModels.getEntityTypeByType(currentEntityType.getType())) {
                    String retiredAttrNames = retiredAttrNamesForCrossMatchRule.toString();

                    currentCondition =
                            AttributeTypeClause.addClausesToClusterCondition(attributeTypeClauses, currentCondition);

                    if (deferredEntityTypeParseResults == null) {
                        deferredEntityTypeParseResults = new ArrayList<Pair<ModelObject, String>>();
                    }

                    deferredEntityTypeParseResults.add(new Pair<ModelObject, String>(currentCondition,
                            Messages.importCrossMatchRuleRetiredAttr(currentCondition.getSortOrder(),
                                    retiredAttrNames, defaultLocale)));
                }
            }

            // Clauses that cannot form a valid rule are reported the same way and the condition is
            // not added.
            if (!AttributeTypeClause.isValidAttributeTypeClausesAsClusterCondition(attributeTypeClauses)) {
                currentCondition =
                        AttributeTypeClause.addClausesToClusterCondition(attributeTypeClauses, currentCondition);

                if (deferredEntityTypeParseResults == null) {
                    deferredEntityTypeParseResults = new ArrayList<Pair<ModelObject, String>>();
                }

                deferredEntityTypeParseResults.add(new Pair<ModelObject, String>(currentCondition,
                        Messages.importCrossMatchRuleInvalid(currentCondition.getSortOrder(), defaultLocale)));

                isValid = false;
            }

            // Duplicate check before adding. In the older format the first clause matches an
            // existing condition when both hold the same number of attributes and all the existing
            // ones appear in the clause, so a clause {A,B} matches an existing {B,A}; otherwise
            // attributeTypeClausesEquals decides.
            if (isValid && !isAttrRetiredForCrossMatchRule) {
                boolean found = false;

                for (Iterator<ClusterCondition> i = currentEntityType.getClusterConditions().iterator(); i.hasNext()
                        && !found;) {
                    ClusterCondition condition = i.next();

                    if (isMDM41) {
                        if (attributeTypeClauses.size() > 0) {
                            AttributeTypeClause atc = attributeTypeClauses.get(0);

                            if (atc != null && atc.getAttributeTypes().size() == condition.getAttributeTypes().size()) {
                                Set<AttributeType> existingAttributeTypes = new HashSet<AttributeType>(condition.getAttributeTypes());
                                existingAttributeTypes.removeAll(atc.getAttributeTypes());
                                found = existingAttributeTypes.isEmpty();
                            }
                        }
                    } else {
                        if (condition.attributeTypeClausesEquals(attributeTypeClauses)) {
                            found = true;
                        }
                    }
                }

                if (!found) {
                    currentCondition =
                            AttributeTypeClause.addClausesToClusterCondition(attributeTypeClauses, currentCondition);
                    currentEntityType.addClusterCriteria(currentCondition);
                }
            }

            // The clause list is emptied in every case so the next condition starts fresh.
            attributeTypeClauses.clear();
        } else if (RELATIONSHIP_TYPE.equals(localName)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            if (checkStack(DeferredRelationshipType.class)) {
                // The relationship is kept for endDocument, given a temporary id and recorded as
                // parsed; it is not saved here.
                DeferredRelationshipType rel = (DeferredRelationshipType) parseStack.remove(0);
                deferredRelationshipTypes.add(rel);
                assignId(rel.getRelType());
                parsedObjects.addRelationshipType(rel.getRelType());
            }
        } else if (TOOL.equals(localName)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            // The tool on top, which may be an existing tool swapped in at its label, joins the
            // current entity's tools.
            EntityTypeTool tool = (EntityTypeTool) parseStack.remove(0);

            assignId(tool);
            currentEntityType.getTools().add(tool);
        } else if (HIERARCHY.equals(localName)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            // A selected hierarchy type is saved and recorded now; endDocument may save it again
            // once its levels point at saved relationships.
            HierarchyType hierarchyType = (HierarchyType) parseStack.remove(0);

            if (null != selectedModels.getHierarchyTypeByType(hierarchyType.getHierarchyType())) {
                doSave(hierarchyTypeDAO, hierarchyType, true);
            } else {
                assignId(hierarchyType);
            }

            parsedObjects.addHierarchyType(hierarchyType);
        } else if (LEVEL.equals(localName)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            // Nested levels form a chain: the innermost level ends first and links to the level
            // beneath it on the stack, taking that level's id as parent id and its hierarchy type
            // id; the outermost level becomes the hierarchy's first level only if the hierarchy
            // has none yet.
            DeferredHierarchyLevel level = (DeferredHierarchyLevel) parseStack.remove(0);

            assignId(level.getLevel());

            deferredHierarchyLevels.add(level);

            if (parseStack.get(0) instanceof DeferredHierarchyLevel) {
                DeferredHierarchyLevel parentLevel = (DeferredHierarchyLevel) parseStack.get(0);

                assignId(parentLevel.getLevel());

                level.getLevel().setParentId(parentLevel.getLevel().getId());
                level.getLevel().setHierarchyTypeId(parentLevel.getLevel().getHierarchyTypeId());

                parentLevel.getLevel().setChild(level.getLevel());
            } else if (parseStack.get(0) instanceof HierarchyType) {
                HierarchyType hierarchyType = (HierarchyType) parseStack.get(0);

                if (hierarchyType.getChild() == null) {
                    hierarchyType.setChild(level.getLevel());
                }
            }
        } else if (RELCONDITION.equals(localName)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            // Closes the relationship's open match condition.
            if (checkStack(DeferredRelationshipType.class)) {
                ((DeferredRelationshipType) parseStack.get(0)).addCurrentCondition();
            }
        } else if (DESCRIPTION.equals(localName)) {
            // Descriptions are written only after a text element started and only to non-retired
            // objects; the kind of object on top decides which setter receives the text.
            if (null == textBuffer) {
                return;
            }

            if (parseStack == null || parseStack.isEmpty()) return;

            if (parseStack.get(0) instanceof MetaModelObject) {
                MetaModelObject o = (MetaModelObject) parseStack.get(0);

                if (!o.isRetired()) {
                    if (o instanceof EntityType) {
                        ((EntityType) o).setDescription(textBuffer.toString());
                    } else if (o instanceof AttributeType) {
                        ((AttributeType) o).setDescription(textBuffer.toString());
                    } else if (o instanceof DeferredRelationshipType) {
                        ((DeferredRelationshipType) o).getRelType().setDescription(textBuffer.toString());
                    } else if (o instanceof SourceSystem) {
                        ((SourceSystem) o).setDescription(textBuffer.toString());
                    } else if (checkStack(HierarchyType.class)) {
                        ((HierarchyType) o).setDescription(textBuffer.toString());
                    } else if (checkStack(RelAttributeType.class)) {
                        ((RelAttributeType) o).setDescription(textBuffer.toString());
                    }
                }
            } else if (parseStack.get(0) instanceof Tool) {
                Tool tool = (Tool) parseStack.get(0);
                if (!tool.isRetired()) {
                    if (checkStack(EntityTypeTool.class)) {
                        ((EntityTypeTool) tool).setDescription(textBuffer.toString());
                    } else if (checkStack(SourceTool.class)) {
                        ((SourceTool) tool).setDescription(textBuffer.toString());
                    }
                }
            }
        } else if (LABEL.equals(localName)) {
            // Labels work the same way for model objects. For tools the label is the identity:
            // when a tool of that name already exists, it takes the properties read so far from
            // the new tool and replaces it on the stack, so text elements after the label go
            // straight to the existing tool.
            if (null == textBuffer) {
                return;
            }

            if (parseStack == null || parseStack.isEmpty()) return;

            if (parseStack.get(0) instanceof MetaModelObject) {
                MetaModelObject o = (MetaModelObject) parseStack.get(0);

                if (!o.isRetired()) {
                    if (checkStack(EntityType.class)) {
                        ((EntityType) o).setLabel(textBuffer.toString());
                    } else if (checkStack(AttributeType.class)) {
                        ((AttributeType) o).setLabel(textBuffer.toString());
                    } else if (checkStack(DeferredRelationshipType.class)) {
                        ((DeferredRelationshipType) o).getRelType().setLabel(textBuffer.toString());
                    } else if (checkStack(HierarchyType.class)) {
                        ((HierarchyType) o).setLabel(textBuffer.toString());
                    } else if (checkStack(RelAttributeType.class)) {
                        ((RelAttributeType) o).setLabel(textBuffer.toString());
                    }
                }
            } else if (parseStack.get(0) instanceof Tool) {
                Tool tool = (Tool) parseStack.get(0);

                if (!tool.isRetired()) {

                    Tool existingTool = null;

                    if (checkStack(EntityTypeTool.class)) {
                        existingTool = findTool(textBuffer.toString(), currentEntityType);
                    } else if (checkStack(SourceTool.class)) {
                        existingTool = findSourceTool(textBuffer.toString(), currentEntityTypeSource);
                    }

                    if (existingTool != null) {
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
                    } else {
                        if (checkStack(EntityTypeTool.class)) {
                            ((EntityTypeTool) tool).setLabel(textBuffer.toString());
                        } else if (checkStack(SourceTool.class)) {
                            ((SourceTool) tool).setLabel(textBuffer.toString());
                        }
                    }
                }
            }
        } else if (PROFILE.equals(localName) && null != textBuffer && checkStack(AbstractAttributeType.class)) {
            // A new profile is built from the text, a relationship profile when a relationship
            // attribute is on top.
            if (parseStack == null || parseStack.isEmpty()) return;

            AbstractAttributeType o = (AbstractAttributeType) parseStack.get(0);

            if (!o.isRetired()) {
                if (checkStack(AttributeType.class)) {
                    ((AttributeType) o).setProfile(new Profile(null, textBuffer.toString()));
                } else if (checkStack(RelAttributeType.class)) {
                    ((RelAttributeType) o).setProfile(new RelProfile(null, textBuffer.toString()));
                }
            }
        } else if (CONSTRAINT.equals(localName) && null != textBuffer && checkStack(AbstractAttributeType.class)) {
            // Constraint text is written to the attribute on top unless it is retired.
            if (parseStack == null || parseStack.isEmpty()) return;

            if (!((AbstractAttributeType) parseStack.get(0)).isRetired()) {
                ((AbstractAttributeType) parseStack.get(0)).setConstraint(textBuffer.toString());
            }
        } else if (INVERSE_LABEL.equals(localName) && null != textBuffer
                && checkStack(DeferredRelationshipType.class)) {
            // The inverse label goes to the wrapped relationship type unless it is retired.
            if (parseStack == null || parseStack.isEmpty()) return;

            if (!((DeferredRelationshipType) parseStack.get(0)).isRetired()) {
                ((DeferredRelationshipType) parseStack.get(0)).getRelType().setInverseLabel(textBuffer.toString());
            }
        } else if (PATH.equals(localName) && null != textBuffer && checkStack(SourceSystem.class)) {
            // A path is written only to a non-retired source system on top.
            if (parseStack == null || parseStack.isEmpty()) return;

            if (!((SourceSystem) parseStack.get(0)).isRetired()) {
                ((SourceSystem) parseStack.get(0)).setPath(textBuffer.toString());
            }
        } else if (CONTACT.equals(localName)) {
            // Contacts go to source systems or to tools, depending on the object on top.
            if (null == textBuffer) {
                return;
            }

            if (parseStack == null || parseStack.isEmpty()) return;

            if (parseStack.get(0) instanceof MetaModelObject) {
                MetaModelObject o = (MetaModelObject) parseStack.get(0);

                if (!o.isRetired()) {
                    if (o instanceof SourceSystem) {
                        ((SourceSystem) o).setContact(textBuffer.toString());
                    }
                }

            } else if (parseStack.get(0) instanceof Tool) {
                Tool tool = (Tool) parseStack.get(0);

                if (!tool.isRetired()) {
                    if (checkStack(EntityTypeTool.class)) {
                        ((EntityTypeTool) tool).setContact(textBuffer.toString());
                    } else if (checkStack(SourceTool.class)) {
                        ((SourceTool) tool).setContact(textBuffer.toString());
                    }
                }
            }
        } else if (JOBNAME.equals(localName) && null != textBuffer && checkStack(Tool.class)) {
            // The job name goes to any non-retired tool on top.
            if (parseStack == null || parseStack.isEmpty()) return;

            if (!((Tool) parseStack.get(0)).isRetired()) {
                ((Tool) parseStack.get(0)).setJobName(textBuffer.toString());
            }
        } else if (SOURCE_TOOL.equals(localName)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            // The source tool joins the current entity-type source's tools.
            SourceTool tool = (SourceTool) parseStack.remove(0);

            assignId(tool);
            currentEntityTypeSource.getTools().add(tool);
        } else if (ENTITY_TYPE_SOURCE.equals(localName)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            // Entity-type sources get a temporary id here and are saved in endDocument.
            EntityTypeSource ets = (EntityTypeSource) parseStack.remove(0);

            assignId(ets);

            parsedObjects.addEntityTypeSource(ets);
        } else if (REMEDIATION_ATTRIBUTES.equals(localName)) {
            if (parseStack == null || parseStack.isEmpty()) return;

            // The holder is handed to the entity beneath it on the stack.
            EntityTypeRemediationAttributes remediationAttributes =
                    (EntityTypeRemediationAttributes) parseStack.remove(0);
            if (parseStack.get(0) instanceof EntityType) {
                ((EntityType) parseStack.get(0)).setRemediationAttributes(remediationAttributes);
            }
        }
    }

    /**
     * Runs after every element has been read: resolves deferred relationships and saves the source
     * entities they change, saves relationships linked to saved entities, points hierarchy levels
     * at saved relationships and saves hierarchies, saves entity-type sources and adds default
     * ones. Each step reads the outcome of the earlier ones from parseResults.
     */
    @Override
    public void endDocument() throws SAXException {
        Set<EntityType> needsSaving = new HashSet<EntityType>();

        for (DeferredRelationshipType deferred : deferredRelationshipTypes) {
            RelationshipType relType = deferred.getRelType();

            // Every deferred relationship is marked dirty; only those whose source and target are
            // both known are changed further.
            relType.setDirty(true);

            EntityType sourceType = deferred.getSource();

            // The target is looked up by name now that every entity has been parsed.
            EntityType targetType = findEntityType(deferred.getTargetType());

            if (null != sourceType && null != targetType) {
                relType.setSourceId(sourceType.getId());

                // A changed target makes the old matches meaningless, so they are dropped.
                if (null != targetType && ObjectUtils.notEquals(relType.getTargetId(), targetType.getId())) {
                    relType.setMatches(new ArrayList<RelationshipTypeMatch>());
                }

                if (null != targetType) {
                    relType.setTargetId(targetType.getId());
                }

                // A retirement date is taken from the source first, then from the target, only
                // when the relationship has none, and a past date becomes now.
                if (null != sourceType && null != sourceType.getValidTo() && null == relType.getValidTo()) {
                    relType.setValidTo(sourceType.getValidTo().before(new Date()) ? new Date() : sourceType
                            .getValidTo());
                } else if (null != targetType && null != targetType.getValidTo() && null == relType.getValidTo()) {
                    relType.setValidTo(targetType.getValidTo().before(new Date()) ? new Date() : targetType
                            .getValidTo());
                }

                List<RelationshipTypeMatch> pendingMatches = new ArrayList<RelationshipTypeMatch>();

                // New rule ids start one past the highest existing condition id: existing ids 0
                // and 2 give 3, so two new rules get 3 and 4. A rule whose pairs all fail to
                // resolve still uses up an id.
                Integer id = 0;

                for (RelationshipTypeMatch aMatch : relType.getMatches()) {
                    id = Math.max(1 + aMatch.getConditionId(), id);
                }

                // assign unique rule identifiers
                for (List<Pair<String, String>> matchRule : deferred.getMatchRules()) {
                    for (Pair<String, String> attrs : matchRule) {
                        AttributeType srcAttr = sourceType.getAttributeTypeByName(attrs.getFirst());
                        AttributeType tgtAttr = targetType.getAttributeTypeByName(attrs.getSecond());

                        // A pair becomes a match only when both attribute names resolve to
                        // non-retired attributes.
                        if ((null != srcAttr) && !srcAttr.isRetired() && (null != tgtAttr) && !tgtAttr.isRetired()) {
                            RelationshipTypeMatch match = new RelationshipTypeMatch();
                            match.setConditionId(id);
                            match.setSrcAttributeType(srcAttr.getId());
                            match.setTgtAttributeType(tgtAttr.getId());

                            pendingMatches.add(match);
                        }
                    }

                    id++;
                } // - for

                // Matches are grouped by condition id so whole conditions can be compared.
                Collection<List<RelationshipTypeMatch>> pendingConditions = getRelConditions(pendingMatches);
                Collection<List<RelationshipTypeMatch>> existingConditions = getRelConditions(relType.getMatches());

                // add new conditions
                for (List<RelationshipTypeMatch> condition : pendingConditions) {
                    boolean found = false;

                    // A new condition counts as present only when some same-size existing
                    // condition contains all of its matches.
                    for (Iterator<List<RelationshipTypeMatch>> i = existingConditions.iterator(); i.hasNext() && !found;) {
                        List<RelationshipTypeMatch> existingCondition = i.next();

                        if (condition.size() != existingCondition.size()) {
                            continue;
                        }

                        boolean matches = true;
                        for (RelationshipTypeMatch possibleMatch : condition) {
                            matches &= containsMatchRule(possibleMatch, existingCondition);
                        }
                        found = matches;
                    }

                    // A new condition is added unless an existing condition of the same size
                    // already holds all its matches.
                    if (!found || existingConditions.isEmpty()) {
                        for (RelationshipTypeMatch aMatch : condition) {
                            relType.addMatch(aMatch);
                        }
                    }
                } //-
                
                // The source entity is saved again when a DAO exists and it is selected.
                if (null != entityTypeDAO
                        && null != selectedModels.getEntityTypeByType(sourceType.getType())) {
                    needsSaving.add(sourceType);
                }              
                
            }
        } // - for

        for (EntityType et : needsSaving) {
            doSave(entityTypeDAO, et, false);
        }

        // Entity types whose save succeeded, keyed by type name; with none, no relationship is
        // saved.
        Map<String, EntityType> savedEntityTypes = getSavedEntityTypesByName();

        if (savedEntityTypes.size() > 0) {
            for (DeferredRelationshipType deferred : deferredRelationshipTypes) {
                EntityType sourceType = deferred.getSource();
                EntityType targetType = findEntityType(deferred.getTargetType());

                // Relationships are saved only when their source or target was saved without
                // error. A target that is not found here counts as not saved.
                if (savedEntityTypes.get(sourceType.getType()) != null
                        || (null != targetType && savedEntityTypes.get(targetType.getType()) != null)) {
                    doSaveDeferredRelationshipType(relationshipTypeDAO, deferred);
                }
            }
        }

        // Relationship types saved without error, keyed by type name and read from the results
        // recorded by doSaveDeferredRelationshipType.
        Map<String, RelationshipType> savedRelationshipTypes = new HashMap<String, RelationshipType>();

        for (Pair<ModelObject, String> result : parseResults) {
            ModelObject metaModelObj = result.getFirst();
            String msg = result.getSecond();

            if (metaModelObj instanceof DeferredRelationshipType && msg == null) {
                DeferredRelationshipType deferredRelationship = (DeferredRelationshipType) metaModelObj;

                savedRelationshipTypes.put(deferredRelationship.getRelType().getRelationshipType(),
                        deferredRelationship.getRelType());
            }
        }

        // Hierarchies are revisited only when some relationship was saved; each level in a chain
        // whose deferred relationship was saved takes that relationship's id, and the hierarchy is
        // saved with only failures recorded.
        if (savedRelationshipTypes.size() > 0) {
            for (HierarchyType hierarchyType : parsedObjects.getHierarchyTypes()) {
                HierarchyLevel level = hierarchyType.getChild();

                while (level != null) {
                    for (DeferredHierarchyLevel deferred : deferredHierarchyLevels) {
                        HierarchyLevel deferredLevel = deferred.getLevel();

                        if (level.equals(deferredLevel)) {
                            String relationshipTypeStr = deferred.getRelType().getRelType().getRelationshipType();

                            if (savedRelationshipTypes.get(relationshipTypeStr) != null) {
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

        // An entity-type source is saved only when its entity type and its source system were both
        // saved without error, and a retired side is accepted only for an inactive source.
        Map<Integer, EntityType> savedEntityTypesById = getSavedEntityTypesById();
        Map<Integer, SourceSystem> savedSourceSystemsById = getSavedSourceSystemsById();

        for (EntityTypeSource ets : parsedObjects.getEntityTypeSources()) {
            EntityType savedEntityType = savedEntityTypesById.get(ets.getEntityTypeId());
            SourceSystem savedSourceSystem = savedSourceSystemsById.get(ets.getSourceSystemId());

            if (null != savedEntityType
                    && (!savedEntityType.isRetired() || ets.getIsActive() == 'N')
                    && null != savedSourceSystem
                    && (!savedSourceSystem.isRetired() || ets.getIsActive() == 'N')) {
                doSaveEntityTypeSource(ets);
            }
        }

        // add missing entity type source associations (best record and MD manager systems)
        if (savedEntityTypes != null && savedEntityTypes.size() > 0) {
            // Each missing default source is active unless its entity type is retired, always has
            // pull option Y, and is saved through doSaveEntityTypeSource like any other.
            for (EntityType et : savedEntityTypes.values()) {
                if (!et.isAbstractType()) {
                    boolean foundBestRecordEts =
                            (null != findEntityTypeSourceByEntityTypeIdNSourceSystemId(et.getId(), BEST_RECORD_ID));
                    boolean foundMDManagerEts =
                            (null != findEntityTypeSourceByEntityTypeIdNSourceSystemId(et.getId(), MDMANAGER_ID));

                    if (!foundBestRecordEts) {
                        EntityTypeSource bestRecordEts = new EntityTypeSource(et.getId(), BEST_RECORD_ID);

                        if (!et.isRetired()) {
                            bestRecordEts.setIsActive('Y');
                        } else {
                            bestRecordEts.setIsActive('N');
                        }
                        bestRecordEts.setPullOption('Y');
                        doSaveEntityTypeSource(bestRecordEts);
                    }

                    if (!foundMDManagerEts) {
                        EntityTypeSource mdManagerEts = new EntityTypeSource(et.getId(), MDMANAGER_ID);

                        if (!et.isRetired()) {
                            mdManagerEts.setIsActive('Y');
                        } else {
                            mdManagerEts.setIsActive('N');
                        }
                        mdManagerEts.setPullOption('Y');
                        doSaveEntityTypeSource(mdManagerEts);
                    }
                }
            }
        }

        super.endDocument();
    }

    /**
     * Groups matches into conditions by condition id; the returned conditions come in no fixed
     * order.
     */
    private Collection<List<RelationshipTypeMatch>> getRelConditions(List<RelationshipTypeMatch> matches) {
        Map<Integer, List<RelationshipTypeMatch>> keyedMatches = new HashMap<Integer, List<RelationshipTypeMatch>>();

        for (RelationshipTypeMatch aMatch : matches) {
            List<RelationshipTypeMatch> condition = keyedMatches.get(aMatch.getConditionId());
            if (null == condition) {
                condition = new ArrayList<RelationshipTypeMatch>();
                keyedMatches.put(aMatch.getConditionId(), condition);
            }

            condition.add(aMatch);
        }

        return keyedMatches.values();
    }

    /**
     * A match counts as present when some candidate has equal source and target attribute ids.
     */
    private boolean containsMatchRule(RelationshipTypeMatch aMatch, Collection<RelationshipTypeMatch> pool) {
        for (RelationshipTypeMatch candidate : pool) {
            if (aMatch.getSrcAttributeType().equals(candidate.getSrcAttributeType())
                    && aMatch.getTgtAttributeType().equals(candidate.getTgtAttributeType())) {
                return true;
            }
        }

        return false;
    }

    /**
     * SAX may split one text node over several calls, so the pieces are appended.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (null != textBuffer) {
            textBuffer.append(new String(ch, start, length));
        }
    }

    /**
     * Prefix mappings are reported before the element that declares them, so the flag is already
     * set when that element's content is handled.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // A known export namespace marks the document as a QMDM/MDM export,
        // which turns off the MDF defaults.
        if (uri.contains("http://www.dataflux.com/qmdm") || uri.contains("http://www.ralnoro.com/sasmdm")) {
            isQMDMExport = true;
        }
    }

    /**
     * Existing ids, including those loaded from the model, are kept; only a null id gets the next
     * temporary one.
     */
    private void assignId(ModelObject obj) {
        if (null == obj.getId()) {
            obj.setId(nextId++);
        }
    }

    /**
     * Sets the entity's end date, with a past date becoming now, and moves every attribute and
     * condition that has no end date or ends later back to that date. Example: a parent retired
     * last week gives the entity an end of now, and an attribute ending next year is cut back to
     * now. With a null date the entity's own end date, if it has one, is still pushed down.
     */
    private void setValidTo(EntityType o, Date retiredAt) {
        if (null != retiredAt) {
            o.setValidTo(retiredAt.before(new Date()) ? new Date() : retiredAt);
        }

        Date retiredDttm = o.getValidTo();

        if (null != retiredDttm) {

            if (retiredDttm.before(new Date())) {
                retiredDttm = new Date();
            }

            for (AttributeType at : o.getAttributeTypes()) {
                if (null == at.getValidTo() || at.getValidTo().after(retiredDttm)) {
                    at.setValidTo(retiredDttm);
                }
            }

            for (ClusterCondition cc : o.getClusterConditions()) {
                if (null == cc.getValidTo() || cc.getValidTo().after(retiredDttm)) {
                    cc.setValidTo(retiredDttm);
                }
            }
        }
    }

    /**
     * With no DAO this returns the object unchanged. Any Throwable from the save is caught and
     * recorded with its message, so one failing object does not stop the import; doAdd false
     * records failures only.
     */
    private <T extends MetaModelObjectImpl> T doSave(AbstractJdbcDAO<T> dao, T obj, boolean doAdd) {
        if (null != dao) {

            // Treat all values as dirty since we're importing
            try {
                obj.setDirty(true);
                dao.save(principal, obj, defaultLocale);

                if (doAdd) {
                    parseResults.add(new Pair<ModelObject, String>(obj, null));
                }
            } catch (Throwable th) {
                parseResults.add(new Pair<ModelObject, String>(obj, th.getLocalizedMessage()));
            }
        }

        return obj;
    }

    /**
     * Before saving, a source for any system other than the two defaults gets the add/update,
     * extract and standardization tools it lacks, found by code. The source then replaces an older
     * source for the same system in its saved entity type and an older source for the same entity
     * in its saved source system, and is saved through the source system DAO.
     */
    private <T extends ModelObjectImpl> T doSaveEntityTypeSource(T obj) {
        if (null != obj) {

            EntityTypeSource ets = (EntityTypeSource) obj;

            Integer etId = ets.getEntityTypeId();
            Integer ssId = ets.getSourceSystemId();

            if (!ets.getSourceSystemId().equals(BEST_RECORD_ID) && !ets.getSourceSystemId().equals(MDMANAGER_ID)) {
                Map<Character, SourceTool> defaultTools = ets.getDefaultToolsByCode();

                if (defaultTools.get(ADD_UPDATE_JOB_CODE) == null) {
                    SourceTool addUpdate = createAddUpdateSourceTool(ets);

                    if (addUpdate != null) {
                        ets.getTools().add(addUpdate);
                    }
                }

                if (defaultTools.get(EXTRACT_JOB_CODE) == null) {
                    SourceTool extract = createExtractSourceTool(ets);

                    if (extract != null) {
                        ets.getTools().add(extract);
                    }
                }
                
                if (defaultTools.get(STND_JOB_CODE) == null) {
                    SourceTool stnd = createStandardizationSourceTool(ets);

                    if (stnd != null) {
                        ets.getTools().add(stnd);
                    }
                }                
            }

            // Saved entity types and source systems are rebuilt from parseResults on each call, so
            // they include ones recorded by earlier calls.
            Map<Integer, EntityType> savedEntityTypes = getSavedEntityTypesById();
            Map<Integer, SourceSystem> savedSourceSystems = getSavedSourceSystemsById();

            EntityType et = savedEntityTypes.get(etId);
            SourceSystem ss = savedSourceSystems.get(ssId);

            EntityTypeSource foundInET = findEntityTypeSourceInEntityType(ssId, et);

            if (null != et) {
                if (null != foundInET) {
                    et.removeEntityTypeSource(foundInET);
                }
                et.addEntityTypeSource(ets);
            }

            // The two default systems are looked up when not among the saved ones and recorded as
            // saved, so later calls find them there.
            if (null == ss &&
                    (ets.getSourceSystemId().equals(BEST_RECORD_ID) || ets.getSourceSystemId().equals(MDMANAGER_ID))) {
                ss = findSourceSystemById(ets.getSourceSystemId());
                parseResults.add(new Pair<ModelObject, String>(ss, null));
            }

            EntityTypeSource foundInSS = findEntityTypeSourceInSourceSystem(etId, ss);

            if (null != ss) {
                ets.setDirty(true);
                if (null != foundInSS) {
                    ss.removeEntityTypeSource(foundInSS);
                }
                ss.addEntityTypeSource(ets);
            }

            // The whole source system is saved, and the entity-type source is recorded as the
            // result, with the error text on failure.
            try {
                if (null != sourceSystemDAO && null != ss) {
                    ets.setDirty(true);
                    ss.setDirty(true);
                    sourceSystemDAO.save(principal, ss, defaultLocale);

                    parseResults.add(new Pair<ModelObject, String>(ets, null));
                }
            } catch (Throwable th) {
                parseResults.add(new Pair<ModelObject, String>((EntityTypeSource) obj, th.getLocalizedMessage()));
            }
        }

        return obj;
    }

    /**
     * Saves the wrapped relationship type and records the deferred holder itself, which
     * endDocument later reads to build the map of saved relationships.
     */
    private DeferredRelationshipType
            doSaveDeferredRelationshipType(AbstractJdbcDAO<RelationshipType> dao, DeferredRelationshipType drt) {
        if (null != dao) {

            // Treat all values as dirty since we're importing
            try {
                drt.relType.setDirty(true);
                dao.save(principal, drt.relType, defaultLocale);
                parseResults.add(new Pair<ModelObject, String>(drt, null));
            } catch (Throwable th) {
                parseResults.add(new Pair<ModelObject, String>(drt, th.getLocalizedMessage()));
            }
        }

        return drt;
    }

    /**
     * Looks in this document first, then in the existing model; the other find methods below
     * follow the same order.
     */
    private EntityType findEntityType(String type) {
        EntityType found = parsedObjects.getEntityTypeByType(type);

        if (null == found) {
            found = existingModel.getEntityTypeByType(type);
        }

        return found;
    }

    /**
     * Rebuilt from parseResults on each call; an entity type recorded twice keeps its last record.
     */
    private Map<String, EntityType> getSavedEntityTypesByName() {
        Map<String, EntityType> savedEntityTypes = new HashMap<String, EntityType>();

        for (Pair<ModelObject, String> result : parseResults) {
            ModelObject metaModelObj = result.getFirst();
            String msg = result.getSecond();

            if (metaModelObj instanceof EntityType && msg == null) {
                EntityType entityType = (EntityType) metaModelObj;
                savedEntityTypes.put(entityType.getType(), entityType);
            }
        }

        return savedEntityTypes;
    }

    /**
     * The same scan keyed by id, used to match entity-type sources to saved entity types.
     */
    private Map<Integer, EntityType> getSavedEntityTypesById() {
        Map<Integer, EntityType> savedEntityTypes = new HashMap<Integer, EntityType>();

        for (Pair<ModelObject, String> result : parseResults) {
            ModelObject metaModelObj = result.getFirst();
            String msg = result.getSecond();

            if (metaModelObj instanceof EntityType && msg == null) {
                EntityType entityType = (EntityType) metaModelObj;
                savedEntityTypes.put(entityType.getId(), entityType);
            }
        }

        return savedEntityTypes;
    }

    /**
     * Saved source systems keyed by id, including default systems that doSaveEntityTypeSource
     * recorded.
     */
    private Map<Integer, SourceSystem> getSavedSourceSystemsById() {
        Map<Integer, SourceSystem> savedSourceSystems = new HashMap<Integer, SourceSystem>();

        for (Pair<ModelObject, String> result : parseResults) {
            ModelObject metaModelObj = result.getFirst();
            String msg = result.getSecond();

            if (metaModelObj instanceof SourceSystem && msg == null) {
                SourceSystem sourceSystem = (SourceSystem) metaModelObj;
                savedSourceSystems.put(sourceSystem.getId(), sourceSystem);
            }
        }

        return savedSourceSystems;
    }

    /**
     * Used by the default tool builders to name jobs after the entity type.
     */
    private EntityType findEntityTypeById(Integer id) {
        EntityType found = parsedObjects.getEntityTypeById(id);

        if (null == found) {
            found = existingModel.getEntityTypeById(id);
        }

        return found;
    }

    private SourceSystem findSourceSystem(String type) {
        SourceSystem found = parsedObjects.getSourceSystem(type);

        if (null == found) {
            found = existingModel.getSourceSystem(type);
        }

        return found;
    }

    private SourceSystem findSourceSystemById(Integer id) {
        SourceSystem found = parsedObjects.getSourceSystemById(id);

        if (null == found) {
            found = existingModel.getSourceSystemById(id);
        }

        return found;
    }

    private Language findLanguage(String type) {
        Language found = parsedObjects.getLanguage(type);

        if (null == found) {
            found = existingModel.getLanguage(type);
        }

        return found;
    }

    private HierarchyType findHierarchyType(String type) {
        HierarchyType found = parsedObjects.getHierarchyTypeByType(type);

        if (null == found) {
            found = existingModel.getHierarchyTypeByType(type);
        }

        return found;
    }

    /**
     * Found by entity type name and source system label, this document first.
     */
    private EntityTypeSource findEntityTypeSource(String entityTypeType, String sourceSystemLabel) {
        EntityTypeSource found =
                parsedObjects.getEntityTypeSourceByEntityTypeNSourceSystem(entityTypeType, sourceSystemLabel);

        if (null == found) {
            found = existingModel.getEntityTypeSourceByEntityTypeNSourceSystem(entityTypeType, sourceSystemLabel);
        }

        return found;
    }

    private EntityTypeSource findEntityTypeSourceByEntityTypeIdNSourceSystemId(Integer entityTypeId,
            Integer sourceSystemId) {
        EntityTypeSource found =
                parsedObjects.getEntityTypeSourceByEntityTypeIdNSourceSystemId(entityTypeId, sourceSystemId);

        if (null == found) {
            found = existingModel.getEntityTypeSourceByEntityTypeIdNSourceSystemId(entityTypeId, sourceSystemId);
        }

        return found;
    }

    /**
     * First source in the entity type with the given source system id, or null when either
     * argument is null.
     */
    private EntityTypeSource findEntityTypeSourceInEntityType(Integer sourceSystemId, EntityType et) {
        if (et != null && sourceSystemId != null) {
            for (EntityTypeSource ets : et.getEntityTypeSources()) {
                if (ets.getSourceSystemId().equals(sourceSystemId)) {
                    return ets;
                }
            }
        }
        return null;
    }

    /**
     * First source in the source system with the given entity type id, or null when either
     * argument is null.
     */
    private EntityTypeSource findEntityTypeSourceInSourceSystem(Integer entityTypeId, SourceSystem ss) {
        if (ss != null && entityTypeId != null) {
            for (EntityTypeSource ets : ss.getEntityTypeSources()) {
                if (ets.getEntityTypeId().equals(entityTypeId)) {
                    return ets;
                }
            }
        }
        return null;
    }

    private HierarchyType findHierarchyTypeById(Integer id) {
        HierarchyType found = parsedObjects.getHierarchyTypeById(id);

        if (null == found) {
            found = existingModel.getHierarchyTypeById(id);
        }

        return found;
    }

    private RelationshipType findRelationshipType(String type) {
        RelationshipType found = parsedObjects.getRelationshipType(type);

        if (null == found) {
            found = existingModel.getRelationshipTypeByType(type);
        }

        return found;
    }

    /**
     * Tools are found by name only within the given entity.
     */
    private EntityTypeTool findTool(String toolName, EntityType entityType) {
        EntityTypeTool found = entityType.getToolByName(toolName);

        return found;
    }

    private SourceTool findSourceTool(String toolName, EntityTypeSource entityTypeSrc) {
        SourceTool found = entityTypeSrc.getToolByName(toolName);

        return found;
    }

    /**
     * First association whose group name matches ignoring case; a null group gives null.
     */
    private GroupAssociation findEntityTypeGroup(String group, EntityType type) {
        if (group == null) {
            return null;
        }

        GroupAssociation found = null;

        for (GroupAssociation entityGroup : type.getGroupAssociations()) {
            if (entityGroup.getGroup().equalsIgnoreCase(group)) {
                found = entityGroup;
                break;
            }
        }

        return found;
    }

    /**
     * Attribute group associations are kept on the entity and found by attribute id; a null group
     * or entity gives null.
     */
    private GroupAssociation findAttributeTypeGroup(String group, AttributeType type, EntityType entityType) {
        if (group == null) {
            return null;
        }

        if (entityType == null) {
            return null;
        }

        GroupAssociation found = null;

        Collection<AttributeTypeGroup> groupAssociations =
                entityType.getAttributeTypeGroupAssociationById(type.getId());

        for (AttributeTypeGroup groupAssociation : groupAssociations) {
            if (groupAssociation.getGroup().equalsIgnoreCase(group)) {
                found = groupAssociation;
                break;
            }
        }

        return found;
    }

    /**
     * Tool group associations are kept on the entity and found by tool id.
     */
    private GroupAssociation findToolGroup(String group, EntityTypeTool type, EntityType entityType) {
        if (group == null) {
            return null;
        }

        if (entityType == null) {
            return null;
        }

        GroupAssociation found = null;

        Collection<EntityTypeToolGroup> groupAssociations = entityType.getToolGroupAssociationById(type.getId());

        for (EntityTypeToolGroup groupAssociation : groupAssociations) {
            if (groupAssociation.getGroup().equalsIgnoreCase(group)) {
                found = groupAssociation;
                break;
            }
        }

        return found;
    }

    /**
     * Source tool group associations are kept on the entity-type source and found by tool id.
     */
    private GroupAssociation findSourceToolGroup(String group, SourceTool type, EntityTypeSource entityTypeSrc) {
        if (group == null) {
            return null;
        }

        if (entityTypeSrc == null) {
            return null;
        }

        GroupAssociation found = null;

        Collection<SourceToolGroup> groupAssociations = entityTypeSrc.getToolGroupAssociationById(type.getId());

        for (SourceToolGroup groupAssociation : groupAssociations) {
            if (groupAssociation.getGroup().equalsIgnoreCase(group)) {
                found = groupAssociation;
                break;
            }
        }

        return found;
    }

    /**
     * An association counts as present when one held by the entity has the same associated id and
     * id, compared null-safely; a null association or entity gives false.
     */
    private boolean hasGroupAssociation(EntityType type, GroupAssociation group) {
        if (group == null) {
            return false;
        }

        if (type == null) {
            return false;
        }

        if (group instanceof EntityTypeGroup) {
            for (GroupAssociation groupAssociation : type.getGroupAssociations()) {
                if (ObjectUtils.equals(groupAssociation.getAssociatedId(), group.getAssociatedId())
                        && ObjectUtils.equals(groupAssociation.getId(), group.getId())) {
                    return true;
                }
            }
        } else if (group instanceof AttributeTypeGroup) {
            for (AttributeTypeGroup groupAssociation : type.getAttributeTypeGroupAssociations()) {
                if (ObjectUtils.equals(groupAssociation.getAssociatedId(), group.getAssociatedId())
                        && ObjectUtils.equals(groupAssociation.getContextId(), groupAssociation.getContextId())
                        && ObjectUtils.equals(groupAssociation.getId(), group.getId())) {
                    return true;
                }
            }
        } else if (group instanceof EntityTypeToolGroup) {
            for (EntityTypeToolGroup groupAssociation : type.getToolGroupAssociations()) {
                if (ObjectUtils.equals(groupAssociation.getAssociatedId(), group.getAssociatedId())
                        && ObjectUtils.equals(groupAssociation.getContextId(), groupAssociation.getContextId())
                        && ObjectUtils.equals(groupAssociation.getId(), group.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The same test for source tool groups held by an entity-type source.
     */
    private boolean hasGroupAssociation(EntityTypeSource type, GroupAssociation group) {
        if (group == null) {
            return false;
        }

        if (type == null) {
            return false;
        }

        if (group instanceof SourceToolGroup) {
            for (SourceToolGroup groupAssociation : type.getToolGroupAssociations()) {
                if (ObjectUtils.equals(groupAssociation.getAssociatedId(), group.getAssociatedId())
                        && ObjectUtils.equals(groupAssociation.getId(), group.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    @SuppressWarnings("unused")
    private List<RelationshipType> getRelationshipTypesByEntity(String entityType) {
        List<RelationshipType> found = parsedObjects.getRelationshipTypesByEntity(entityType);

        if (found.isEmpty()) {
            found = existingModel.getRelationshipTypesByEntity(entityType);
        }

        return found;
    }

    @SuppressWarnings("unused")
    private RelationshipType getRelationshipTypeByType(String relationshipType) {
        RelationshipType found = parsedObjects.getRelationshipType(relationshipType);

        if (null == found) {
            found = existingModel.getRelationshipType(relationshipType);
        }

        return found;
    }

    /**
     * Builds the default add/update tool: for entity type Customer the job name is
     * PREFIX_ADD_UPDATE_JOB_NAME + "customer" + SUFFIX_DJF, and it is a batch job with code A,
     * sort order 1 and the importing user as contact. Its id is left null, and the entity type
     * must be findable by id.
     */
    private SourceTool createAddUpdateSourceTool(EntityTypeSource ets) {
        if (ets != null) {
            SourceTool tool = new SourceTool();

            tool.setLabel(Messages.defaulSrcToolAddUpdateLabel(defaultLocale));
            tool.setEntityTypeSrcId(ets.getId());

            EntityType et = findEntityTypeById(ets.getEntityTypeId());

            String etTypeLowerCase = et.getType().toLowerCase();

            tool.setJobName(PREFIX_ADD_UPDATE_JOB_NAME + etTypeLowerCase + SUFFIX_DJF);
            tool.setType(BATCH_JOB_TYPE);
            tool.setCode(ADD_UPDATE_JOB_CODE);
            tool.setResultType(JOB_START_NOTIFICATION_RESULT_TYPE);
            tool.setSortOrder(1);
            tool.setContact(principal.getUsername());
            tool.setDirty(true);
            tool.setDescription(Messages.defaultSrcToolAddUpdateDescr(etTypeLowerCase, defaultLocale));
            tool.setId(null);
            return tool;
        }

        return null;
    }
    
        /**
         * Builds the default standardization tool the same way, with PREFIX_STND_JOB_NAME and
         * SUFFIX_DDF, a data job with code S, an embedded result and sort order 0.
         */
        private SourceTool createStandardizationSourceTool(EntityTypeSource ets) {
        if (ets != null) {
            SourceTool tool = new SourceTool();

            tool.setLabel(Messages.defaultSrcToolStndLabel(defaultLocale));
            tool.setEntityTypeSrcId(ets.getId());

            EntityType et = findEntityTypeById(ets.getEntityTypeId());

            String etTypeLowerCase = et.getType().toLowerCase();

            tool.setJobName(PREFIX_STND_JOB_NAME + etTypeLowerCase + SUFFIX_DDF);
            tool.setType(DATA_JOB_TYPE);
            tool.setCode(STND_JOB_CODE);
            tool.setResultType(EMBEDDED_RESULT_TYPE);
            tool.setSortOrder(0);
            tool.setContact(principal.getUsername());
            tool.setDirty(true);
            tool.setDescription(Messages.defaultSrcToolStndDescr(etTypeLowerCase, etTypeLowerCase));
            tool.setId(null);
            return tool;
        }

        return null;
    }

    /**
     * Builds the default extract tool like the standardization one, but with
     * PREFIX_EXTRACT_JOB_NAME and code E.
     */
    private SourceTool createExtractSourceTool(EntityTypeSource ets) {
        if (ets != null) {
            SourceTool tool = new SourceTool();

            tool.setLabel(Messages.defaultSrcToolExtractLabel(defaultLocale));
            tool.setEntityTypeSrcId(ets.getId());

            EntityType et = findEntityTypeById(ets.getEntityTypeId());

            String etTypeLowerCase = et.getType().toLowerCase();

            tool.setJobName(PREFIX_EXTRACT_JOB_NAME + etTypeLowerCase + SUFFIX_DDF);
            tool.setType(DATA_JOB_TYPE);
            tool.setCode(EXTRACT_JOB_CODE);
            tool.setResultType(EMBEDDED_RESULT_TYPE);
            tool.setSortOrder(0);
            tool.setContact(principal.getUsername());
            tool.setDirty(true);
            tool.setDescription(Messages.defaultSrcToolExtractDescr(etTypeLowerCase, etTypeLowerCase));
            tool.setId(null);
            return tool;
        }

        return null;
    }

    /**
     * True when the top of the stack is an instance of the class or a subclass of it; false on an
     * empty stack.
     */
    private boolean checkStack(Class<?> c) {
        return parseStack.size() > 0 && c.isAssignableFrom(parseStack.get(0).getClass());
    }

    /**
     * Keys values by local name, matching how element names are compared.
     */
    private Map<String, String> getAttributeMap(Attributes attributes) {
        Map<String, String> attributeMap = new HashMap<String, String>();

        for (int index = 0; index < attributes.getLength(); index++) {
            attributeMap.put(attributes.getLocalName(index), attributes.getValue(index));
        }
        return attributeMap;
    }

    /**
     * Defaults are filled only for objects without an id in a document not marked as an export.
     */
    private boolean needsMDFDefaults(ModelObject anObj) {
        return !isQMDMExport && null == anObj.getId();
    }

    /**
     * Counts the attributes returned by getAttributes by iterating over them.
     */
    private int countEntityTypeAttributes(EntityType aType) {
        int count = 0;

        for (AttributeType attr : aType.getAttributes()) {
            count++;
        }

        return count;
    }

    /**
     * Logs the stack at debug level with the top first.
     */
    public void printParseStack() {
        Logger logger = Logger.getLogger(getClass());
        for (ModelObject o : parseStack) {
            logger.debug(o.getLabel() + " [" + o.getClass().getName() + "]");
        }
    }
}
