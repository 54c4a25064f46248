/*
 * Runs the MDM record, hierarchy, relationship, audit, tool and export calls of MDMService over
 * AMF against a model that model() builds once for the class: a source system, two entity types,
 * and a relationship type from the first type to the second, all saved, published and given jobs
 * before any test runs. Records cross the wire as FlexRecord, which mirrors the server's record
 * layout field by field, and the alias pair registered first makes each side read the other's
 * class. The tests share that static model and the display-order counter, and text() turns CSV,
 * XLS or PDF export bytes into searchable text for the format assertions.
 */
package com.ralnoro.dm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.dm.commands.mdm.ExportCommand;
import com.ralnoro.dm.mdm.model.AttributeToolResult;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.AuditEntry;
import com.ralnoro.dm.mdm.model.EntitySearchCriteria;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.Hierarchy;
import com.ralnoro.dm.mdm.model.HierarchyLevel;
import com.ralnoro.dm.mdm.model.HierarchySearchCriteria;
import com.ralnoro.dm.mdm.model.HierarchyType;
import com.ralnoro.dm.mdm.model.RelAttributeType;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.StatusToolResult;
import com.ralnoro.dm.mdm.model.TableToolResult;
import com.ralnoro.dm.mdm.model.impl.PagingCriteriaImpl;
import com.ralnoro.dm.mdm.model.impl.RecordImpl;
import com.ralnoro.dm.mdm.model.instance.AttributeTypeDTO;
import com.ralnoro.dm.mdm.model.instance.ClusterPairDTO;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.mdm.model.instance.HierarchyTypeDTO;
import com.ralnoro.dm.mdm.model.instance.ProcessControlEntryDTO;
import com.ralnoro.dm.mdm.model.instance.RelUpdatePairDTO;
import com.ralnoro.dm.mdm.model.instance.RelatedEntitiesDTO;
import com.ralnoro.dm.mdm.model.instance.RelationshipSearchCriteriaDTO;
import com.ralnoro.dm.mdm.model.instance.RelationshipTypeDTO;
import com.ralnoro.dm.mdm.model.instance.RetireRelationshipDTO;
import com.ralnoro.dm.mdm.model.instance.SourceToolDTO;
import com.ralnoro.dm.mdm.model.instance.ToolDTO;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.Pair;
import com.ralnoro.dm.model.util.Slice;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.sql.DataSource;

import flex.messaging.io.ClassAlias;
import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.io.amf.ASObject;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MDM data jobs that end at the DM server stand-in, called over AMF as the Flex client calls them, on two
 * entity types and a relationship type saved, published and given their jobs through MDMService first.
 */
public class MdmDataJobsTest {

    /**
     * Suffix that keeps the names of this run's types apart from earlier runs. Taking the
     * millisecond clock modulo 100000000 keeps it at most six base-36 digits: 36^5 is 60466176,
     * which is below that bound, and 36^6 is above it.
     */
    private static final String U = Long.toString(System.currentTimeMillis() % 100000000L, 36);
    private static EntityType person;
    private static EntityType company;
    private static RelationshipType worksAt;
    private static SourceSystem source;
    /**
     * Shared counter that attr() pre-increments, so every attribute built in this class gets its
     * own rising display order across both entity types.
     */
    private static int order;

    @BeforeClass
    public static void model() throws Exception {
        // Both aliases must be in place before the first call that moves a record. The server then
        // writes RecordImpl under FlexRecord's name, so the client side decodes a FlexRecord, and
        // a FlexRecord sent under ALIAS is decoded by the server as RecordImpl.
        ClassAliasRegistry.getRegistry().registerAlias(RecordImpl.class.getName(), FlexRecord.class.getName());
        ClassAliasRegistry.getRegistry().registerAlias(FlexRecord.ALIAS, RecordImpl.class.getName());
        // fresh() sets id 0, marking the source system as new to save, and the answer carries the
        // id the records reference in MDM_SRC_SYS_ID.
        source = (SourceSystem) call("save", fresh(new SourceSystem("src" + U, "h11 source", false)));
        // MDM_USER_ROLES is an attribute so that the search answers the macro of that name
        person = saveType("per" + U, attr("NAME", 4, 50), attr("BIRTH", 1, 0), attr("SCORE", 2, 0),
                attr("MDM_USER_ROLES", 4, 100));
        company = saveType("com" + U, attr("NAME", 4, 50));
        worksAt = fresh(new RelationshipType());
        worksAt.setRelationshipType("wrk" + U);
        worksAt.setLabel("works at");
        worksAt.setInverseLabel("employs");
        worksAt.setSourceId(person.getId());
        worksAt.setTargetId(company.getId());
        RelAttributeType role = fresh(new RelAttributeType());
        // The relationship type has no id yet, so the attribute is sent with relationship type id
        // 0, just as attr() sends entity type id 0.
        role.setRelTypeId(0);
        role.setName("ROLE");
        role.setLabel("Role");
        role.setDataTypeId(4);
        role.setDataTypeLength(30);
        role.setFormDisplayOrder(1);
        role.setPreviewDisplayOrder(1);
        worksAt.addAttribute(role);
        worksAt = (RelationshipType) call("save", worksAt);
        // the stand-in keeps no publish date: the published types are saved as the job answered them
        List<Pair<EntityType, String>> published = noErrors(call("publishEntityTypes", Arrays.asList(person, company)));
        // Each answer is a pair of the published type and an error message, read back in the order
        // the types were sent (person, then company), and each is saved again so the stored type
        // matches what the publish job answered.
        person = resave(published.get(0).getFirst());
        company = resave(published.get(1).getFirst());
        noErrors(call("publishRelationshipTypes", Arrays.asList(worksAt)));
        // Only the job kinds named in the set are generated for each type, and later tests call
        // the MDMService methods that need them, such as moveRecords and revertMove.
        noErrors(call("generateEntityTypeJobs", Arrays.asList(person, company),
                new HashSet<String>(Arrays.asList("QuerySurvivor", "QueryRelationship", "QueryCluster", "Add", "Move",
                        "RevertMove", "Standardize", "AddUpdate")), true));
        noErrors(call("generateRelationshipTypeJobs", Arrays.asList(worksAt),
                new HashSet<String>(Arrays.asList("Read", "Edit", "Clear")), true));
    }

    @AfterClass
    public static void aliases() {
        ClassAliasRegistry.getRegistry().unregisterAlias(RecordImpl.class.getName());
        ClassAliasRegistry.getRegistry().unregisterAlias(FlexRecord.ALIAS);
    }

    @Test
    public void records() throws Exception {
        // Records need the DTO the server lists, not the saved EntityType, because FlexRecord
        // writes one value per attribute of that DTO.
        EntityTypeDTO type = dto(person);
        FlexRecord saved = (FlexRecord) call("save", record(type, "Ann Lee", 7));
        assertEquals("Ann Lee", saved.get("NAME"));
        // SCORE has data type 2, so FlexRecord sent it as the double 7.0, and the check expects
        // the server to answer it as Integer 7.
        assertEquals(7, saved.get("SCORE"));
        assertEquals(source.getId(), saved.get("MDM_SRC_SYS_ID"));
        assertTrue(saved.get("MDM_ENTITY_ID") instanceof Integer);
        assertTrue(saved.validFrom != null && saved.validTo == null);
        // GregorianCalendar months count from 0, so (2001, 1, 3) is 3 February 2001, the same date
        // the search below queries as "2001-02-03".
        assertEquals(new GregorianCalendar(2001, 1, 3).getTime(), saved.get("BIRTH"));
        // A null score is written as NaN, and the save still answers with the name.
        assertEquals("Bo", ((FlexRecord) call("pluginSave", record(type, "Bo", null), true)).get("NAME"));

        ASObject criteria = new ASObject(EntitySearchCriteria.class.getName());
        criteria.put("entityType", type);
        criteria.put("searchOption", 1);
        criteria.put("retiredSearch", false);
        criteria.put("sortField", "NAME");
        criteria.put("ascending", true);
        criteria.put("basicQueryAttributes", new HashMap<String, String>(Map.of("NAME", "Ann", "BIRTH", "2001-02-03")));
        // The search runs as alice rather than admin.
        List<FlexRecord> found = (List<FlexRecord>) TestApp.call("alice", "MDMService.searchEntity", criteria);
        assertEquals(1, found.size());
        assertEquals("Ann", found.get(0).get("NAME"));
        assertEquals("MDM_STEWARDS", found.get(0).get("MDM_USER_ROLES"));

        int entityId = (Integer) saved.get("MDM_ENTITY_ID");
        FlexRecord byId = (FlexRecord) call("getEntityById", type, entityId, 0);
        assertEquals(entityId, byId.entityId);
        assertEquals(type.getId(), byId.get("MDM_ENTITY_TYPE_ID"));
        assertNull(byId.validTo);
        PagingCriteriaImpl page = new PagingCriteriaImpl();
        page.setPageStart(0);
        page.setPageSize(10);
        // With page start 0 and size 10 the one member fits. With start 1 and size 0 below, the
        // total still counts that member while the page holds no items, so getTotalSize reports
        // the whole set and not the page.
        Slice<FlexRecord> members = (Slice<FlexRecord>) call("getClusterMembers", type, entityId, 0, page, false);
        assertEquals(1, members.getTotalSize());
        assertTrue(members.getItems().get(0).get("MDM_ENTITY_ID") instanceof Integer);
        page.setPageStart(1);
        page.setPageSize(0);
        members = (Slice<FlexRecord>) call("getClusterMembers", type, entityId, 8, page, true);
        assertEquals(1, members.getTotalSize());
        assertEquals(0, members.getItems().size());

        // The id list holds an Integer and a Double, and the answer has one record per id, each
        // carrying the entity type id.
        List<FlexRecord> moved = (List<FlexRecord>) call("moveRecords", type, Arrays.asList(entityId, 12.7), 9, "move");
        assertEquals(2, moved.size());
        assertEquals(type.getId(), moved.get(1).get("MDM_ENTITY_TYPE_ID"));
        assertEquals(2, ((List<?>) call("revertMove", type, Arrays.asList(entityId, 12), "back")).size());
        // retire answers pairs of record and error message, and a retired record comes back with
        // validTo set.
        List<Pair<FlexRecord, String>> retired = noErrors(call("retire", Arrays.asList(saved)));
        assertTrue(retired.get(0).getFirst().validTo != null);
    }

    /** A new record of the given type from the source system saved first, as the Flex client sends it. */
    private static FlexRecord record(EntityTypeDTO type, String name, Integer score) {
        // The entityId field stays 0 and MDM_ENTITY_ID is left out, so writeExternal sends NaN for
        // the id attribute (data type 2).
        FlexRecord r = new FlexRecord();
        r.type = type;
        r.values.put("NAME", name);
        r.values.put("SCORE", score);
        r.values.put("BIRTH", new GregorianCalendar(2001, 1, 3).getTime());
        r.values.put("MDM_SRC_SYS_ID", source.getId());
        r.values.put("MDM_ENTITY_TYPE_ID", type.getId());
        return r;
    }

    /**
     * Scans the server's list of entity types for the one with the same id, and fails with the
     * type's name when none matches.
     */
    private static EntityTypeDTO dto(EntityType et) throws Exception {
        for (EntityTypeDTO dto : (List<EntityTypeDTO>) call("getEntityTypes")) {
            if (dto.getId().equals(et.getId())) {
                return dto;
            }
        }
        throw new AssertionError(et.getType());
    }

    /**
     * Each type gets the six MDM_ system attributes first and its own attributes after them.
     * own[0] becomes the label attribute, so at least one own attribute must be passed.
     */
    private static EntityType saveType(String name, AttributeType... own) throws Exception {
        EntityType et = fresh(new EntityType(name, name, "h11 " + name, 1));
        for (AttributeType a : Arrays.asList(attr("MDM_ENTITY_ID", 2, 0), attr("MDM_ENTITY_CLUSTER_ID", 2, 0),
                attr("MDM_ENTITY_TYPE_ID", 2, 0), attr("MDM_SRC_SYS_ID", 2, 0), attr("MDM_VALID_FROM_DTTM", 7, 0),
                attr("MDM_VALID_TO_DTTM", 7, 0))) {
            // the stand-in answers cluster members with made-up type and source ids: the cluster view shows neither
            a.setClusterDisplayOrder(a.getName().matches("MDM_(ENTITY_TYPE|SRC_SYS)_ID") ? 0 : a.getClusterDisplayOrder());
            et.addAttribute(a);
        }
        // Java evaluates the attr() arguments before this body runs. So person's NAME, BIRTH,
        // SCORE and MDM_USER_ROLES take display orders 1 to 4 and its system attributes 5 to 10,
        // then company's NAME takes 11 and its system attributes 12 to 17.
        for (AttributeType a : own) {
            et.addAttribute(a);
        }
        et.setLabelAttributeType(own[0]);
        return (EntityType) call("save", et);
    }

    /**
     * A new attribute (id 0, entity type id 0) whose search, table and cluster display orders all
     * get the same next value of order.
     */
    private static AttributeType attr(String name, int dataType, int length) {
        AttributeType a = fresh(new AttributeType());
        a.setEntityTypeId(0);
        a.setName(name);
        a.setLabel(name.toLowerCase());
        a.setDataTypeId(dataType);
        a.setDataTypeLength(length);
        a.setSearchDisplayOrder(++order);
        a.setTableDisplayOrder(order);
        a.setClusterDisplayOrder(order);
        return a;
    }

    /**
     * Fails on the first pair whose second element, an error message, is not null, using that
     * message as the failure text, then hands back the same list typed as the caller needs.
     */
    private static <T> List<T> noErrors(Object results) {
        for (Pair<?, ?> r : (List<Pair<?, ?>>) results) {
            assertNull((String) r.getSecond(), r.getSecond());
        }
        return (List<T>) results;
    }

    /**
     * Marks the model dirty before saving it again, and returns the object the server answers
     * instead of the one passed in.
     */
    private static <T extends ModelObjectImpl> T resave(T model) throws Exception {
        model.setDirty(true);
        return (T) call("save", model);
    }

    @Test
    public void hierarchies() throws Exception {
        HierarchyType ht = fresh(new HierarchyType());
        ht.setHierarchyType("hie" + U);
        ht.setLabel("Employers");
        HierarchyLevel level = fresh(new HierarchyLevel());
        // The hierarchy's single level follows worksAt, with "N" as its reverse-direction flag.
        level.setRelTypeId(worksAt.getId());
        level.setReverseRelDirection("N");
        ht.setChild(level);
        ht = (HierarchyType) call("save", ht);
        HierarchySearchCriteria criteria = new HierarchySearchCriteria();
        criteria.setHierarchyName("Tree " + U);
        criteria.setHierarchyDescription("desc");
        criteria.setHierarchyType(new HierarchyTypeDTO(ht));
        criteria.setEntityClusterId(31);
        criteria.setEntityTypeId(company.getId());
        // The search answers one hierarchy that echoes the name, cluster id 31 and type id given
        // in the criteria.
        List<Hierarchy> found = (List<Hierarchy>) call("searchHierarchy", criteria);
        assertEquals(1, found.size());
        assertEquals("Tree " + U, found.get(0).getLabel());
        assertEquals(Integer.valueOf(31), found.get(0).getEntityClusterId());
        assertEquals(ht.getId(), found.get(0).getHierarchyTypeId());
        for (String format : new String[] {"csv", "xls", "pdf"}) {
            String export = text(format, call("exportHierarchySearch", criteria, 0, 0, "hierarchy", format, null, null,
                    false, null));
            // The text of each format must hold the name, the description and the type name in
            // that order.
            assertTrue(export, export.matches("(?s).*Tree " + U + ".*desc.*hie" + U + ".*"));
        }
        assertEquals(Boolean.TRUE, call("renameHierarchy", 31, ht.getId(), "Tree 2", "desc 2"));

        try (Connection db = TestApp.bean(DataSource.class).getConnection()) {
            // Inserts a named hierarchy row for cluster 31 directly, so removeNamedHierarchy has a
            // row to delete and the count below can show it gone.
            db.createStatement().execute("INSERT INTO mdm_named_hierarchies (mdm_hierarchy_type_id, mdm_entity_cluster_id,"
                    + " mdm_hierarchy_name) VALUES (" + ht.getId() + ", 31, 'Tree 2')");
            assertEquals(Boolean.TRUE, call("removeNamedHierarchy", 31, ht.getId(), "Tree 2"));
            ResultSet left = db.createStatement().executeQuery("SELECT count(*) FROM mdm_named_hierarchies"
                    + " WHERE mdm_hierarchy_type_id = " + ht.getId());
            left.next();
            assertEquals(0, left.getInt(1));
        }
    }

    @Test
    public void relationships() throws Exception {
        RelationshipTypeDTO rt = new RelationshipTypeDTO(worksAt);
        RelationshipSearchCriteriaDTO criteria = new RelationshipSearchCriteriaDTO();
        criteria.setType(rt);
        criteria.setClusterId(5);
        criteria.setSource(true);
        criteria.setQueryAttributes(Map.of("NAME", "Acme"));
        // The answer echoes the criteria, and each list of related records belongs to one criteria
        // object.
        RelatedEntitiesDTO related = ((List<RelatedEntitiesDTO>) call("getRelatedEntities", Arrays.asList(criteria))).get(0);
        assertEquals(Integer.valueOf(5), related.getCriteria().getClusterId());
        // The cast goes through Object because the list's declared element type is not FlexRecord.
        // At run time the registered alias makes the element a FlexRecord.
        FlexRecord employer = (FlexRecord) (Object) related.getRecords().get(0);
        assertEquals("Acme", employer.get("NAME"));
        assertEquals(company.getId(), employer.type.getId());
        rt.setTargetId(-1); // a type the user cannot see: no records
        assertEquals(0, ((List<RelatedEntitiesDTO>) call("getRelatedEntities", Arrays.asList(criteria))).get(0)
                .getRecords().size());
        // rt is shared by the calls below, so its target goes back to the company type.
        rt.setTargetId(company.getId());

        // Each cluster pair adds one relationship, and each answer pair carries the new
        // relationship id as its first element.
        List<RelUpdatePairDTO> added = (List<RelUpdatePairDTO>) call("addRelationships", rt, Arrays.asList(pair(5, 6),
                pair(7, 8)));
        assertEquals(2, added.size());
        assertTrue(added.get(0).getFirst() != null && added.get(1).getSecond() != null);
        Integer relId = added.get(0).getFirst();
        RetireRelationshipDTO retire = new RetireRelationshipDTO();
        retire.setRelationship(rt);
        retire.setClusterPairs(Arrays.asList(pair(5, 6), pair(7, 8)));
        RetireRelationshipDTO retireOne = new RetireRelationshipDTO();
        retireOne.setRelationship(rt);
        retireOne.setClusterPairs(Arrays.asList(pair(5, 9)));
        // Three answers: two for the first request's pairs and one for the second's. An empty
        // request list answers an empty list.
        assertEquals(3, ((List<?>) call("retireRelationships", Arrays.asList(retire, retireOne))).size());
        assertEquals(0, ((List<?>) call("retireRelationships", new ArrayList<RetireRelationshipDTO>())).size());

        // The attribute map holds the relationship id as a string, plus the ROLE attribute defined
        // in model().
        Map<String, String> read = (Map<String, String>) call("readRelationshipAttributes", rt, relId);
        assertEquals(relId.toString(), read.get("MDM_ENTITY_REL_ID"));
        assertTrue(read.containsKey("ROLE"));
        // Editing by relationship id answers null. Editing by the cluster pair 5 to 9 answers a
        // pair whose id is above relId, so it is a new relationship.
        assertNull(call("editRelationshipAttributes", rt, relId, Map.of("ROLE", "boss")));
        RelUpdatePairDTO made = (RelUpdatePairDTO) call("editRelationshipAttributes", rt, 5, 9, Map.of("ROLE", "clerk"));
        assertTrue(made.getFirst() > relId);
        assertEquals(Boolean.TRUE, call("clearRelationshipAttributes", rt, relId));
    }

    @Test
    public void auditTrailAndProcessControls() throws Exception {
        // Cluster 31 with 7 answers exactly one entry, and that entry has a modified date and an
        // entity id.
        List<AuditEntry> trail = (List<AuditEntry>) call("getAuditTrail", dto(person), 31, 7);
        assertEquals(1, trail.size());
        assertTrue(trail.get(0).getModifiedDate() != null && trail.get(0).getEntityId() != null);
        // the threshold a day ahead of now (not now itself, which the run time may pass): every entry is older
        assertEquals(0, ((List<?>) call("getAuditTrail", dto(person), 31, -1)).size());
        // One control matches this source and this entity type, and entity type id 0 matches none.
        List<ProcessControlEntryDTO> controls = (List<ProcessControlEntryDTO>) call("getProcessControls", source.getId(),
                person.getId(), 5);
        assertEquals(1, controls.size());
        assertEquals(source.getId(), controls.get(0).getSourceSystemId());
        assertEquals(person.getId(), controls.get(0).getEntityTypeId());
        assertEquals(0, ((List<?>) call("getProcessControls", source.getId(), 0, 5)).size());
    }

    @Test
    public void tools() throws Exception {
        FlexRecord ann = record(dto(person), "Ann", 3);
        // Job name built from the person type's name, so it names that type's standardize job.
        String stnd = "sasmdm/mdm_stnd_" + person.getType() + ".ddf";
        TableToolResult table = (TableToolResult) call("runTool", tool(new ToolDTO(), 'D', 'T', stnd), Arrays.asList(ann),
                null, null);
        Object[] row = ((List<Object[]>) (List<?>) table.getDataRows()).get(0); // read as Object[] over AMF
        // Columns are found by header name, not by position, and the source id comes back as its
        // string form.
        assertEquals("Ann", row[table.getHeaderColumns().indexOf("NAME")]);
        assertEquals(source.getId().toString(), row[table.getHeaderColumns().indexOf("MDM_SRC_SYS_ID")]);
        // Tool type 'B' with result type 'S' answers a status result.
        StatusToolResult batch = (StatusToolResult) call("runTool", tool(new ToolDTO(), 'B', 'S', "sasmdm/add_update_"
                + person.getType() + ".djf"), Arrays.asList(ann), null, null);
        assertTrue(batch.getStatusString() != null);
        // A 'P' tool with result type 'A' answers attribute values. The macro is passed as
        // DB_Password and read back as DB_PASSWORD, and password values come back Base64-encoded
        // while VA_USER comes back as plain text.
        AttributeToolResult process = (AttributeToolResult) call("runTool", tool(new ToolDTO(), 'P', 'A',
                "tools/echo_macros.djf"), null, Arrays.asList("DB_Password"), Arrays.asList("secret"));
        assertEquals(Base64.getEncoder().encodeToString("secret".getBytes()), process.getAttributeValueByName("DB_PASSWORD"));
        assertEquals(Base64.getEncoder().encodeToString("admin".getBytes()), process.getAttributeValueByName("VA_PASSWORD"));
        assertEquals("admin", process.getAttributeValueByName("VA_USER"));

        // runSourceTool also supplies the entity type id and source system id, which the answer
        // returns as strings.
        process = (AttributeToolResult) call("runSourceTool", tool(new SourceToolDTO(), 'P', 'A', "tools/echo_macros.djf"),
                person.getId(), source.getId(), null, null);
        assertEquals(person.getId().toString(), process.getAttributeValueByName("MDM_ENTITY_TYPE_ID"));
        assertEquals(source.getId().toString(), process.getAttributeValueByName("MDM_SRC_SYS_ID"));
        // A macro passed with the call (SCORE 12) comes back in the answer next to the source
        // system id.
        process = (AttributeToolResult) call("runSourceTool", tool(new SourceToolDTO(), 'D', 'A', stnd), person.getId(),
                source.getId(), Arrays.asList("SCORE"), Arrays.asList("12"));
        assertEquals("12", process.getAttributeValueByName("SCORE"));
        assertEquals(source.getId().toString(), process.getAttributeValueByName("MDM_SRC_SYS_ID"));
    }

    @Test
    public void exports() throws Exception {
        EntityTypeDTO type = dto(person);
        // The two records get entity ids 41 and 42 so each exported row can be told apart. Abe's
        // score is null.
        List<FlexRecord> two = Arrays.asList(record(type, "Zoe", 1), record(type, "Abe", null));
        two.get(0).values.put("MDM_ENTITY_ID", 41);
        two.get(1).values.put("MDM_ENTITY_ID", 42);
        ASObject criteria = new ASObject(EntitySearchCriteria.class.getName());
        criteria.put("entityType", type);
        criteria.put("searchOption", 1);
        criteria.put("retiredSearch", false);
        criteria.put("ascending", true);
        criteria.put("basicQueryAttributes", new HashMap<String, String>(Map.of("NAME", "Ann", "MDM_SRC_SYS_ID",
                source.getId().toString())));
        PagingCriteriaImpl page = new PagingCriteriaImpl();
        for (String format : new String[] {"csv", "xls", "pdf"}) {
            String given = text(format, call("export", "entity", format, two, "NAME", false, person.getType()));
            // The entity export keeps the given order (Zoe before Abe) and shows the type name and
            // the source system's label. The contributor export with the same sort arguments puts
            // Abe first.
            assertTrue(given, given.matches("(?s).*Zoe.*41.*" + person.getType() + ".*" + source.getLabel() + ".*Abe.*"));
            String sorted = text(format, call("export", "contributor", format, two, "NAME", false, null));
            assertTrue(sorted, sorted.matches("(?s).*Abe.*Zoe.*"));
            String found = text(format, call("exportSearch", criteria, 0, 0, "entity", format, null, "NAME", false,
                    person.getType()));
            // The exported search row writes the date as yyyy-mm-dd.
            assertTrue(found, found.matches("(?s).*Ann.*\\d{4}-\\d\\d-\\d\\d.*"));
            String members = text(format, call("exportClusterMembers", type, 41, 7, page, false, "contributor", format, null,
                    "NAME", true, null));
            assertTrue(members, members.contains("mdm") && !members.contains("&#160;"));
            String history = text(format, call("exportClusterHistory", type, 7, 3, "audit", format, null, false, null));
            assertTrue(history, history.contains("Modified Date"));
        }
        assertNull(call("exportClusterHistory", type, 7, 0, "audit", "csv", null, false, null)); // no entries this new
        String csv = text("csv", call("export", "entity", "csv", two, null, false, null));
        // Dates in the CSV export take Date.toString's form, which puts the time zone between the
        // time and the year. So the check stops before the zone and starts again at the year, and
        // the empty quoted cells after it are Abe's blank values.
        assertTrue(csv, csv.contains("\"Abe\",\"Sat Feb 03 00:00:00 ") && csv.contains("2001\",\"\",\"\",\"42\",\"\",\""));
    }

    @Test
    public void sliceBounds() {
        List<Integer> all = Arrays.asList(1, 2, 3, 4, 5);
        // Slice clamps its window to the list: start 3 with size 100 gives the last two items,
        // start -1 with size 2 begins at the first item, start 9 gives none. The total is always
        // the whole list's size.
        assertEquals(Arrays.asList(4, 5), new Slice<Integer>(all, 3, 100).getItems());
        assertEquals(Arrays.asList(1, 2), new Slice<Integer>(all, -1, 2).getItems());
        assertEquals(0, new Slice<Integer>(all, 9, 2).getItems().size());
        assertEquals(5, new Slice<Integer>(all, 2, 2).getTotalSize());
    }

    /** Row 0 of an export grid is its header; a null cell or "null" is left blank (in a PDF: a no-break space). */
    @Test
    public void exportGridCells() throws Exception {
        String[][] grid = {{"Name", "Valid_From", "Note"}, {"Zoe", "2001-02-03 04:05:06", null}, {"null", null, "x"}};
        for (String format : new String[] {"csv", "xls", "pdf"}) {
            ExportCommand export = new ExportCommand();
            // The grid goes in whole and its first row is passed as the header.
            export.execute(new DfxPrincipal(), "audit", format, grid, grid[0], "grid");
            String text = text(format, export.getResultsAsBytes());
            assertTrue(text, text.matches("(?s).*Name.*Zoe.*2001-02-03 04:05:06.*x.*") && !text.contains("&#160;"));
            assertEquals(text, "pdf".equals(format), !text.contains("null"));
        }
    }

    /** The cells of a CSV or XLS export, or the text drawn in a PDF export. */
    static String text(String format, Object export) throws Exception {
        // The export answer must be a byte array, or the cast fails.
        byte[] bytes = (byte[]) export;
        StringBuilder text = new StringBuilder();
        if ("xls".equals(format)) {
            // Each row's cells are joined by commas and each row ends in a newline. Cells are read
            // as strings.
            for (Row row : new HSSFWorkbook(new ByteArrayInputStream(bytes)).getSheetAt(0)) {
                for (Cell cell : row) {
                    text.append(cell.getStringCellValue()).append(',');
                }
                text.append('\n');
            }
        } else if ("pdf".equals(format)) {
            // ISO-8859-1 maps each byte to one char, so indexes in this string are byte offsets
            // into bytes and can be passed to the Inflater.
            String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
            assertTrue(pdf.startsWith("%PDF"));
            // The loop stops when indexOf returns -1. Each stream's data starts 8 bytes after the
            // match (the length of "\nstream\n") and runs to "endstream".
            for (int at = pdf.indexOf("\nstream\n"); at > 0; at = pdf.indexOf("\nstream\n", at + 1)) {
                Inflater inflater = new Inflater();
                inflater.setInput(bytes, at + 8, pdf.indexOf("endstream", at) - at - 8);
                // A single inflate into a 1 MiB (1 << 20 = 1048576 byte) buffer, so text past that
                // size in one stream is not read.
                byte[] out = new byte[1 << 20];
                try {
                    text.append(new String(out, 0, inflater.inflate(out), StandardCharsets.ISO_8859_1));
                } catch (DataFormatException notFlate) {
                    // e.g. the metadata stream
                }
            }
        } else {
            text.append(new String(bytes, StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    /**
     * Returns the same object typed as the caller's subclass, so a SourceToolDTO can be passed to
     * runSourceTool.
     */
    private static <T extends ToolDTO> T tool(T tool, char type, char resultType, String job) {
        tool.setType(type);
        tool.setResultType(resultType);
        tool.setJobName(job);
        return tool;
    }

    private static ClusterPairDTO pair(int from, int to) {
        ClusterPairDTO pair = new ClusterPairDTO();
        pair.setFirst(from);
        pair.setSecond(to);
        return pair;
    }

    /** A new object as the Flex client sends it: id 0. */
    private static <T extends ModelObject> T fresh(T model) {
        model.setId(0);
        return model;
    }

    /**
     * Every call in this class runs as admin, except the search in records(), which runs as alice.
     */
    static Object call(String method, Object... args) throws Exception {
        return TestApp.call("admin", "MDMService." + method, args);
    }

    /**
     * The Flex client's record: it reads what RecordImpl.writeExternal writes and writes what RecordImpl.readExternal
     * reads (numbers as doubles, NaN for none). The server writes its records under this class's name and reads
     * this class's alias as a RecordImpl (aliases set in model()).
     */
    public static class FlexRecord implements Externalizable, ClassAlias, ModelObject {
        /**
         * Alias under which a FlexRecord is sent, and which model() maps to RecordImpl on the
         * server side.
         */
        static final String ALIAS = "flexRecord";
        EntityTypeDTO type;
        int entityId;
        Date validFrom;
        Date validTo;
        /**
         * Values keyed by attribute name. Only names among the type's attributes are ever written.
         */
        final Map<String, Object> values = new HashMap<String, Object>();

        Object get(String name) {
            return values.get(name);
        }

        @Override
        public Integer getId() {
            return entityId;
        }

        @Override
        public void setId(Integer id) {
            // The id is unboxed into the int field, so it must not be null.
            entityId = id;
        }

        @Override
        public String getLabel() {
            return (String) get("NAME");
        }

        @Override
        public String getAlias() {
            return ALIAS;
        }

        /**
         * The write order must match what RecordImpl.readExternal reads, slot by slot. type must
         * be set, and the values follow in the type's own attribute order.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(entityId);
            out.writeObject(type);
            out.writeInt(type.getId());
            out.writeObject(type.getType());
            out.writeBoolean(true);
            out.writeObject(null);
            out.writeDouble(Double.NaN);
            out.writeObject(null);
            out.writeObject(validFrom);
            out.writeObject(validTo);
            for (AttributeTypeDTO a : type.getAttributeTypes()) {
                Object v = values.get(a.getName());
                // Data types 2 and 9 are written as doubles, with NaN standing for no value. Every
                // other value goes as an object.
                if (a.getDataTypeId() == 2 || a.getDataTypeId() == 9) {
                    out.writeDouble(v == null ? Double.NaN : ((Number) v).doubleValue());
                } else {
                    out.writeObject(v);
                }
            }
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Reads the server's layout, keeping only the entity id, the type and the two validity
            // dates. The other slots are read and dropped so that the attribute values line up.
            entityId = in.readInt();
            type = (EntityTypeDTO) in.readObject();
            in.readInt();
            in.readBoolean();
            in.readObject(); // comment
            in.readObject();
            in.readObject();
            validFrom = (Date) in.readObject();
            validTo = (Date) in.readObject();
            // One value per attribute of the type just read, kept as decoded; the tests see
            // numbers such as SCORE as Integer.
            for (AttributeTypeDTO a : type.getAttributeTypes()) {
                values.put(a.getName(), in.readObject());
            }
        }
    }
}
