/*
 * Exercises the MDMService model jobs over AMF, calling as admin, alice or bob through TestApp.
 * saveModel runs once before the tests: it saves two entity types, a relationship type between
 * them, a hierarchy type over that relationship and a source system, all named with the run prefix
 * N. It then stores the admin model in the static field model, which every test reads for ids and
 * objects. The helpers build objects as the client sends new ones (id 0, dirty), save or publish
 * them as admin, and write the hierarchy level row straight into the database over JDBC.
 */
package com.ralnoro.dm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.DMSJob;
import com.ralnoro.dm.mdm.model.EntityJobs;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.EntityTypeGroup;
import com.ralnoro.dm.mdm.model.EntityTypeSource;
import com.ralnoro.dm.mdm.model.EntityTypeTool;
import com.ralnoro.dm.mdm.model.HierarchyLevel;
import com.ralnoro.dm.mdm.model.HierarchyType;
import com.ralnoro.dm.mdm.model.ModelResult;
import com.ralnoro.dm.mdm.model.RelAttributeType;
import com.ralnoro.dm.mdm.model.RelationshipJobs;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.SourceTool;
import com.ralnoro.dm.mdm.model.StringEntry;
import com.ralnoro.dm.mdm.model.ToolPreviewParameters;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.mdm.model.instance.Metadata;
import com.ralnoro.dm.mdm.model.instance.PreferenceDefaults;
import com.ralnoro.dm.mdm.model.instance.SourceSystemDTO;
import com.ralnoro.dm.mdm.model.instance.SourceToolDTO;
import com.ralnoro.dm.mdm.model.instance.ToolDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import flex.messaging.io.amf.client.AMFConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MDM model jobs of MDMService over AMF, on a model saved through the service once per run: entity types a and
 * b (b only for MDM_STEWARDS), a relationship type a to b, a hierarchy type over it, a source system for a.
 */
public class ModelJobsTest {

    /**
     * Run-unique name prefix: "m" plus the current milliseconds modulo 100000000 in base 36, which
     * is at most six digits. Every name the test saves or looks for starts with it, so names from
     * different runs differ unless the runs fall a multiple of 100000000 ms apart.
     */
    private static final String N = "m" + Long.toString(System.currentTimeMillis() % 100000000L, 36);
    /**
     * Admin model read back after every save in saveModel, so it carries server-assigned ids; the
     * tests take their types from it rather than from the save results.
     */
    private static AdminMetadata model;

    /**
     * The steps run in dependency order: a and b need ids before the relationship type can point
     * at them, and the relationship type needs its id before the hierarchy level can name it.
     */
    @BeforeClass
    public static void saveModel() throws Exception {
        // a has no group association and b is limited to MDM_STEWARDS; the visibility checks in
        // loadsTheModelFilteredByTheUsersGroups depend on this split.
        EntityType a = (EntityType) save(entityType(N + "a", null));
        EntityType b = (EntityType) save(entityType(N + "b", "MDM_STEWARDS"));
        // the DM server stand-in answers the publish job's dates; the next save of the published types keeps them
        for (ModelResult published : publish("publishEntityTypes", a, b)) {
            ((EntityType) published.getFirst()).setDirty(true);
            // The result of this second save is dropped; a and b keep the ids from their first
            // save, which is all the relationship type needs.
            save(published.getFirst());
        }
        RelationshipType rt = newObject(new RelationshipType());
        rt.setRelationshipType(N + "r");
        rt.setLabel("Knows");
        rt.setInverseLabel("Known by");
        rt.setSourceId(a.getId());
        rt.setTargetId(b.getId());
        RelAttributeType since = newObject(new RelAttributeType());
        // The attribute's relationship type id is 0 because the relationship type has no id yet,
        // just as newObject uses 0 for new objects.
        since.setRelTypeId(0);
        attribute(since, "since");
        since.setFormDisplayOrder(1);
        rt.addAttribute(since);
        // rt is replaced by the saved copy so that rt.getId() below is the server id the hierarchy
        // level refers to.
        rt = (RelationshipType) save(rt);
        HierarchyType ht = newObject(new HierarchyType());
        ht.setHierarchyType(N + "h");
        ht.setLabel("Network");
        // The level is not passed through newObject; it only links the hierarchy to the
        // relationship type by id, with reverse direction "N".
        HierarchyLevel level = new HierarchyLevel();
        level.setRelTypeId(rt.getId());
        level.setReverseRelDirection("N");
        ht.setChild(level);
        ht = (HierarchyType) save(ht);
        // The level row is inserted over JDBC after the hierarchy type has its id; level()
        // describes that row as the one a DM server job writes on save.
        level(ht.getId(), rt.getId());
        SourceSystem ss = newObject(new SourceSystem(N + "s", "CRM", false));
        // Links the source system to entity type a; the explicit id -1001 replaces whatever the
        // constructor set.
        EntityTypeSource ets = new EntityTypeSource(a.getId(), 0);
        ets.setId(-1001);
        SourceTool stnd = newObject(new SourceTool());
        // The id -1002 overwrites the 0 newObject just set, so the link and its tool carry
        // distinct negative ids.
        stnd.setId(-1002);
        stnd.setLabel("Clean");
        // Same job name as the Standardize tool that entityType() gives a.
        stnd.setJobName("sasmdm/mdm_stnd_" + N + "a.ddf");
        stnd.setType('D');
        stnd.setCode('S');
        ets.getTools().add(stnd);
        ss.addEntityTypeSource(ets);
        save(ss);
        // Read last, so it holds all of the objects above with their saved ids.
        model = (AdminMetadata) TestApp.call("admin", "MDMService.getAdminModel");
    }

    @Test
    public void loadsTheModelFilteredByTheUsersGroups() throws Exception {
        EntityType saved = model.getEntityTypeByType(N + "a");
        // entityType() labels every type "L " plus its type name.
        assertEquals("L " + N + "a", saved.getLabel());
        assertEquals("name", saved.getLabelAttributeType().getName());
        // The two attributes are name and city, both added in entityType().
        assertEquals(2, saved.getAttributeTypes().size());
        assertEquals("Clean", model.getSourceSystem(N + "s").getEntityTypeSources().iterator().next()
                .getTools().iterator().next().getLabel());
        assertEquals(N + "r", model.getRelationshipTypeById(model.getHierarchyTypeByType(N + "h").getChild()
                .getRelTypeId()).getRelationshipType());

        // admin is not in MDM_STEWARDS: no b, so no relationship type to b and no hierarchy over it
        assertEquals(Arrays.asList(N + "a"), types((Metadata) TestApp.call("admin", "MDMService.getMetadata")));
        // alice sees all four prefixed names, sorted: a, b, h, r.
        assertEquals(Arrays.asList(N + "a", N + "b", N + "h", N + "r"),
                types((Metadata) TestApp.call("alice", "MDMService.getMetadata")));
        // bob's list can hold types from other runs, so only a's presence and b's absence are
        // checked.
        List<String> bobs = new ArrayList<>();
        for (EntityTypeDTO et : (List<EntityTypeDTO>) TestApp.call("bob", "MDMService.getEntityTypes")) {
            bobs.add(et.getType());
        }
        assertTrue(bobs.contains(N + "a") && !bobs.contains(N + "b"));

        assertEquals(20, ((PreferenceDefaults) TestApp.call("bob", "MDMService.getPreferenceDefaults"))
                .getRelationshipDiagramGroupThresholdDefault());
        boolean found = false;
        for (SourceSystemDTO ss : (List<SourceSystemDTO>) TestApp.call("bob", "MDMService.getSourceSystems")) {
            // The |= keeps found true once any listed source system has this run's label and
            // exactly one entity type source.
            found |= ss.getLabel().equals(N + "s") && ss.getEntityTypeSources().size() == 1;
        }
        assertTrue(found);
        // a label saved in the session's locale is read back in that locale only
        AMFConnection french = TestApp.connect("admin");
        assertEquals("fr", french.call("MDMService.syncLocale", "fr"));
        EntityType a = ((AdminMetadata) french.call("MDMService.getAdminModel")).getEntityTypeByType(N + "a");
        a.setLabel("Personne");
        a.setDirty(true);
        french.call("MDMService.save", a);
        assertEquals("Personne", ((AdminMetadata) french.call("MDMService.getAdminModel"))
                .getEntityTypeByType(N + "a").getLabel());
        french.close();
        // A fresh admin call does not switch to "fr", so the French label must not come back in
        // it.
        assertTrue(!"Personne".equals(((AdminMetadata) TestApp.call("admin", "MDMService.getAdminModel"))
                .getEntityTypeByType(N + "a").getLabel()));
        DfxPrincipal bob = (DfxPrincipal) TestApp.call("bob", "MDMService.getUser");
        assertEquals("bob", bob.getUsername());
        // bob's groups print as exactly one group, MDM_USERS.
        assertEquals("[MDM_USERS]", bob.getGroups().toString());
    }

    @Test
    public void editsPublishesAndRetiresTheModel() throws Exception {
        RelationshipType rt = model.getRelationshipTypeByType(N + "r");
        assertEquals("since", rt.getAttributeTypes().iterator().next().getName());
        // Each ModelResult pairs an object with an error text; a null second and a set go-live
        // date on the first mean the publish went through.
        ModelResult published = publish("publishRelationshipTypes", rt).get(0);
        assertNull(published.getSecond());
        assertNotNull(((RelationshipType) published.getFirst()).getGoLive());

        // A source system nothing refers to, saved only so that one retire in the batch can
        // succeed.
        SourceSystem spare = (SourceSystem) save(newObject(new SourceSystem(N + "x", "spare", false)));
        // Results come back by position: index 0 for rt and index 1 for spare.
        List<ModelResult> retired = (List<ModelResult>) TestApp.call("admin", "MDMService.retire",
                Arrays.asList(rt, spare));
        // rt is refused because hierarchy h uses it; the refusal is the text in the second slot.
        assertEquals("Relationship Type is in used in 1 hierarchy/hierarchies.", retired.get(0).getSecond());
        assertNull(retired.get(1).getSecond());
        assertTrue(((SourceSystem) retired.get(1).getFirst()).isRetired());
        AdminMetadata after = (AdminMetadata) TestApp.call("admin", "MDMService.getAdminModel");
        assertTrue(after.getSourceSystem(N + "x").isRetired());
        // The refused relationship type is still active after the call.
        assertTrue(!after.getRelationshipTypeByType(N + "r").isRetired());
    }

    @Test
    public void exportsAndImportsTheModel() throws Exception {
        EntityType a = model.getEntityTypeByType(N + "a");
        // Exports all five saved objects into one byte array, read below as UTF-8 XML.
        byte[] file = (byte[]) TestApp.call("admin", "MDMService.exportModel", Arrays.asList(a,
                model.getEntityTypeByType(N + "b"), model.getRelationshipTypeByType(N + "r"),
                model.getHierarchyTypeByType(N + "h"), model.getSourceSystem(N + "s")));
        String met = new String(file, StandardCharsets.UTF_8);
        // The whole file is the assertion message, so a failure shows what was exported.
        assertTrue(met, met.contains("<sasmdm:entity type=\"" + N + "a\"")
                && met.contains("<sasmdm:level relationshipType='" + N + "r'"));

        // Rewrites a's exported label from "L " + type to "Person " + type. If the exported
        // element text differed at all, nothing would change and the label assertions below would
        // fail.
        byte[] changed = met.replace("<sasmdm:label>L " + N + "a<", "<sasmdm:label>Person " + N + "a<")
                .getBytes(StandardCharsets.UTF_8);
        // The preview model parsed from the changed bytes goes back to importModel together with
        // the same bytes.
        AdminMetadata preview = (AdminMetadata) TestApp.call("admin", "MDMService.previewImportModel", changed);
        assertEquals("Person " + N + "a", preview.getEntityTypeByType(N + "a").getLabel());
        assertEquals(1, preview.getHierarchyTypes().size());
        for (ModelResult result : (List<ModelResult>) TestApp.call("admin", "MDMService.importModel", changed,
                preview)) {
            // The message names the object and its error text.
            assertNull(result.getFirst() + ": " + result.getSecond(), result.getSecond());
        }
        // After the import the level row is inserted again over JDBC, as saveModel does after
        // saving h.
        level(model.getHierarchyTypeByType(N + "h").getId(), model.getRelationshipTypeByType(N + "r").getId());
        AdminMetadata after = (AdminMetadata) TestApp.call("admin", "MDMService.getAdminModel");
        assertEquals("Person " + N + "a", after.getEntityTypeByType(N + "a").getLabel());
        // Still two attributes on a after the import, not four.
        assertEquals(2, after.getEntityTypeByType(N + "a").getAttributeTypes().size());
    }

    @Test
    public void buildsTheFormsOfTypesAndTools() throws Exception {
        // city has form order 1 and name has order 2, so the editor lists city before name; the
        // test 0 < index also requires city not to start the text.
        String editor = (String) TestApp.call("admin", "MDMService.loadUISpec", "f", "EDITOR", N + "a");
        assertTrue(editor, 0 < editor.indexOf("<field name=\"city\"")
                && editor.indexOf("<field name=\"city\"") < editor.indexOf("<field name=\"name\""));
        String search = (String) TestApp.call("admin", "MDMService.loadUISpec", "f", "SEARCH", N + "a");
        // Only name has a search display order, so the search form leaves city out.
        assertTrue(search, search.contains("<field name=\"name\"") && !search.contains("city"));
        // The relationship editor includes the since attribute added in saveModel.
        assertTrue(((String) TestApp.call("admin", "MDMService.loadRelUISpec", "f", "REL_EDITOR", N + "r"))
                .contains("<field name=\"since\""));

        // Generates the Standardize job for a before its tool forms load; the result is not
        // checked here.
        TestApp.call("admin", "MDMService.generateEntityTypeJobs", Arrays.asList(model.getEntityTypeByType(N + "a")),
                new HashSet<>(Arrays.asList("Standardize")), true);
        EntityType a = model.getEntityTypeByType(N + "a");
        // a's first tool is the Standardize tool that entityType() added.
        ToolDTO tool = new ToolDTO(a.getTools().iterator().next());
        EntityTypeDTO dto = null;
        // Keeps the last DTO whose type is this run's a; dto stays null if getEntityTypes does not
        // list it.
        for (EntityTypeDTO et : (List<EntityTypeDTO>) TestApp.call("admin", "MDMService.getEntityTypes")) {
            dto = et.getType().equals(N + "a") ? et : dto;
        }
        String all = (String) TestApp.call("admin", "MDMService.loadToolForm", tool, dto, false);
        assertTrue(all, all.contains("<field name=\"name\"/>") && all.contains("<macro name=\"MDM_SRC_SYS_ID\"/>"));
        // With the last argument true, the preview holds macros but no fields.
        String unmatched = (String) TestApp.call("admin", "MDMService.loadToolPreview", tool, a, true);
        assertTrue(unmatched, !unmatched.contains("<field") && unmatched.contains("<macro"));
        ToolPreviewParameters io = (ToolPreviewParameters) TestApp.call("admin",
                "MDMService.loadToolPreviewInputOutput", tool, dto);
        // Both of a's attributes are inputs, and the first output matches an entity attribute.
        assertEquals(2, io.getInputFields().size());
        assertTrue(io.getOutputFields().get(0).matchesEntityAttribute);
        // Passing the EntityType itself instead of the DTO gives two output fields.
        assertEquals(2, ((ToolPreviewParameters) TestApp.call("admin", "MDMService.loadToolPreviewInputOutput",
                tool, a)).getOutputFields().size());

        // a source tool hides the entity type and source system variables
        SourceToolDTO stnd = new SourceToolDTO(model.getSourceSystem(N + "s").getEntityTypeSources().iterator()
                .next().getTools().iterator().next());
        String source = (String) TestApp.call("admin", "MDMService.loadSourceToolForm", stnd, dto);
        // The source tool form still lists city as a field.
        assertTrue(source, source.contains("<field name=\"city\"/>") && !source.contains("<macro"));
    }

    @Test
    public void generatesTheJobsOnTheDMServer() throws Exception {
        // Requests every job of both enums by name.
        Set<String> entityJobs = new HashSet<>();
        for (EntityJobs job : EntityJobs.values()) {
            entityJobs.add(job.name());
        }
        Set<String> relJobs = new HashSet<>();
        for (RelationshipJobs job : RelationshipJobs.values()) {
            relJobs.add(job.name());
        }
        // b gets every entity job; each result must carry no error.
        for (ModelResult result : (List<ModelResult>) TestApp.call("admin", "MDMService.generateEntityTypeJobs",
                Arrays.asList(model.getEntityTypeByType(N + "b")), entityJobs, true)) {
            assertNull(result.getSecond());
        }
        assertNull(((List<ModelResult>) TestApp.call("admin", "MDMService.generateRelationshipTypeJobs",
                Arrays.asList(model.getRelationshipTypeByType(N + "r")), relJobs, true)).get(0).getSecond());
        List<String> jobs = new ArrayList<>();
        for (DMSJob job : (List<DMSJob>) TestApp.call("admin", "MDMService.getJobs")) {
            jobs.add(job.getName());
        }
        // The job names are built from the prefix, so they only match jobs generated in this run.
        assertTrue(jobs.toString(), jobs.containsAll(Arrays.asList("mdm_query_survivor_" + N + "b.ddf",
                "add_update_" + N + "b.djf", "mdm_rel_edit_" + N + "r.ddf")));
    }

    @Test
    public void listsTheGroupsOfTheIdentityService() throws Exception {
        // The filter "stew" matches exactly one group, and its second value is MDM_STEWARDS; an
        // empty filter returns all four.
        List<StringEntry> groups = (List<StringEntry>) TestApp.call("bob", "MDMService.getGroups", "stew");
        assertEquals(1, groups.size());
        assertEquals("MDM_STEWARDS", groups.get(0).getSecond());
        assertEquals(4, ((List<?>) TestApp.call("bob", "MDMService.getGroups", "")).size());
    }

    /**
     * Collects prefixed entity type names, then every relationship and hierarchy type name, drops
     * the unprefixed ones and sorts. For alice this gives [Na, Nb, Nh, Nr] with N the prefix.
     */
    private static List<String> types(Metadata metadata) {
        List<String> names = new ArrayList<>();
        for (EntityTypeDTO et : metadata.getEntityTypes()) {
            if (et.getType().startsWith(N)) {
                names.add(et.getType());
            }
        }
        metadata.getRelationshipTypes().forEach(rt -> names.add(rt.getRelationshipType()));
        metadata.getHierarchyTypes().forEach(ht -> names.add(ht.getHierarchyType()));
        // The entity names are already filtered, so this removes only other runs' relationship and
        // hierarchy names.
        names.removeIf(name -> !name.startsWith(N));
        Collections.sort(names);
        return names;
    }

    /**
     * Builds a new entity type labelled "L " plus type, with attributes name (form order 2, search
     * order 1) and city (form order 1), name as label attribute, and one Standardize tool. A
     * non-null group adds an active association that limits who sees the type.
     */
    private static EntityType entityType(String type, String group) {
        EntityType et = newObject(new EntityType(type, "L " + type, "", 0));
        et.setParentId(-1);
        AttributeType name = attribute(new AttributeType(), "name");
        name.setFormDisplayOrder(2);
        name.setSearchDisplayOrder(1);
        AttributeType city = attribute(new AttributeType(), "city");
        city.setFormDisplayOrder(1);
        et.addAttribute(name);
        et.addAttribute(city);
        et.setLabelAttributeType(name);
        if (group != null) {
            EntityTypeGroup access = newObject(new EntityTypeGroup());
            access.setGroup(group);
            access.setIsActive('Y');
            et.addGroupAssociation(access);
        }
        EntityTypeTool tool = newObject(new EntityTypeTool());
        tool.setId(-1001);
        tool.setLabel("Standardize");
        tool.setJobName("sasmdm/mdm_stnd_" + type + ".ddf");
        tool.setType('D');
        tool.setCardinality('S');
        tool.setResultType('T');
        et.getTools().add(tool);
        return et;
    }

    /** A new attribute type as the client sends it: ids 0, a string of 40. */
    private static <T extends com.ralnoro.dm.mdm.model.AbstractAttributeType> T attribute(T attr, String name) {
        // newObject first, so the id is 0 and the attribute is dirty before its fields are set.
        newObject(attr).setName(name);
        attr.setLabel(name.toUpperCase());
        attr.setDataTypeId(4);
        attr.setDataTypeLength(40);
        // Only entity attribute types carry an entity type id; it is 0 because the parent is not
        // saved yet.
        if (attr instanceof AttributeType) {
            ((AttributeType) attr).setEntityTypeId(0);
        }
        return attr;
    }

    /** A new object as the Flex client sends it: id 0, changed. */
    private static <T extends com.ralnoro.dm.model.impl.ModelObjectImpl> T newObject(T obj) {
        obj.setId(0);
        obj.setDirty(true);
        // Returns the same object so that it can wrap a constructor call.
        return obj;
    }

    private static Object save(Object obj) throws Exception {
        // Saves as admin and returns the server's copy, which carries the id; callers cast it.
        return TestApp.call("admin", "MDMService.save", obj);
    }

    private static List<ModelResult> publish(String operation, Object... types) throws Exception {
        // The operation name completes the MDMService method, and the varargs go as one list.
        return (List<ModelResult>) TestApp.call("admin", "MDMService." + operation, Arrays.asList(types));
    }

    /** The level the DM server's add_hierarchylevels job writes when a hierarchy type is saved (not its stand-in). */
    private static void level(Integer hierarchyTypeId, Integer relTypeId) throws Exception {
        // Reverse direction 'N', the same as the level built in saveModel.
        jdbc("insert into mdm_hierarchy_levels (mdm_hierarchy_type_id, mdm_rel_type_id, mdm_reverse_rel_direction)"
                + " values (?, ?, 'N')", hierarchyTypeId, relTypeId);
    }

    private static void jdbc(String sql, Object... args) throws Exception {
        // The connection comes from TestApp's DataSource bean; try-with-resources closes the
        // statement and the connection even when the update throws.
        try (Connection c = TestApp.bean(DataSource.class).getConnection();
                PreparedStatement statement = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are 1-based, so args[0] binds to the first placeholder.
                statement.setObject(i + 1, args[i]);
            }
            statement.executeUpdate();
        }
    }
}
