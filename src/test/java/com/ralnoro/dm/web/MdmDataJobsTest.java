package com.ralnoro.dm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.RelAttributeType;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.Pair;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MDM data jobs that end at the DM server stand-in, called over AMF as the Flex client calls them, on two
 * entity types and a relationship type saved, published and given their jobs through MDMService first.
 */
public class MdmDataJobsTest {

    private static final String U = Long.toString(System.currentTimeMillis() % 100000000L, 36);
    private static EntityType person;
    private static EntityType company;
    private static RelationshipType worksAt;
    private static SourceSystem source;

    @BeforeClass
    public static void model() throws Exception {
        source = (SourceSystem) call("save", fresh(new SourceSystem("src" + U, "h11 source", false)));
        person = saveType("per" + U, attr("NAME", 4, 50), attr("BIRTH", 1, 0), attr("SCORE", 2, 0));
        company = saveType("com" + U, attr("NAME", 4, 50));
        worksAt = fresh(new RelationshipType());
        worksAt.setRelationshipType("wrk" + U);
        worksAt.setLabel("works at");
        worksAt.setInverseLabel("employs");
        worksAt.setSourceId(person.getId());
        worksAt.setTargetId(company.getId());
        RelAttributeType role = fresh(new RelAttributeType());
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
        person = resave(published.get(0).getFirst());
        company = resave(published.get(1).getFirst());
        noErrors(call("publishRelationshipTypes", Arrays.asList(worksAt)));
        noErrors(call("generateEntityTypeJobs", Arrays.asList(person, company),
                new HashSet<String>(Arrays.asList("QuerySurvivor", "QueryRelationship", "QueryCluster", "Add", "Move",
                        "RevertMove")), true));
        noErrors(call("generateRelationshipTypeJobs", Arrays.asList(worksAt),
                new HashSet<String>(Arrays.asList("Read", "Edit", "Clear")), true));
    }

    @Test
    public void records() throws Exception {
        EntityTypeDTO type = dto(person);
        assertEquals(person.getType(), type.getType());
    }

    private static EntityTypeDTO dto(EntityType et) throws Exception {
        for (EntityTypeDTO dto : (List<EntityTypeDTO>) call("getEntityTypes")) {
            if (dto.getId().equals(et.getId())) {
                return dto;
            }
        }
        throw new AssertionError(et.getType());
    }

    private static EntityType saveType(String name, AttributeType... own) throws Exception {
        EntityType et = fresh(new EntityType(name, name, "h11 " + name, 1));
        for (AttributeType a : Arrays.asList(attr("MDM_ENTITY_ID", 2, 0), attr("MDM_ENTITY_CLUSTER_ID", 2, 0),
                attr("MDM_ENTITY_TYPE_ID", 2, 0), attr("MDM_SRC_SYS_ID", 2, 0), attr("MDM_VALID_FROM_DTTM", 7, 0),
                attr("MDM_VALID_TO_DTTM", 7, 0))) {
            et.addAttribute(a);
        }
        for (AttributeType a : own) {
            et.addAttribute(a);
        }
        et.setLabelAttributeType(own[0]);
        return (EntityType) call("save", et);
    }

    private static AttributeType attr(String name, int dataType, int length) {
        AttributeType a = fresh(new AttributeType());
        a.setEntityTypeId(0);
        a.setName(name);
        a.setLabel(name.toLowerCase());
        a.setDataTypeId(dataType);
        a.setDataTypeLength(length);
        a.setSearchDisplayOrder(1);
        a.setTableDisplayOrder(1);
        a.setClusterDisplayOrder(1);
        return a;
    }

    private static <T> List<T> noErrors(Object results) {
        for (Pair<?, ?> r : (List<Pair<?, ?>>) results) {
            assertNull((String) r.getSecond(), r.getSecond());
        }
        return (List<T>) results;
    }

    private static <T extends ModelObjectImpl> T resave(T model) throws Exception {
        model.setDirty(true);
        return (T) call("save", model);
    }

    /** A new object as the Flex client sends it: id 0. */
    private static <T extends ModelObject> T fresh(T model) {
        model.setId(0);
        return model;
    }

    static Object call(String method, Object... args) throws Exception {
        return TestApp.call("admin", "MDMService." + method, args);
    }
}
