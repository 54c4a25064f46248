/*
 * Renders UI builder screens for an entity type or relationship type by merging a Velocity
 * template from the classpath, named by the chosen Template, with a context that holds the type,
 * the Template and this object as "emitter", so the template calls back into the public helpers.
 * Those helpers pick the non-retired attributes whose display order for the template is positive,
 * sort them ascending and group them by profile. For entity types, attributes are also hidden when
 * group associations on the ancestor types, or for searches on the derived types, don't match the
 * caller's groups. Those three inputs are fields set by the entity-type generate call, so its
 * helpers see the sets of the latest such call.
 */
package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.mdm.model.AbstractAttributeType;
import com.ralnoro.dm.mdm.model.AttributePresentation;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.AttributeTypeGroup;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.GroupAssociation;
import com.ralnoro.dm.mdm.model.Profile;
import com.ralnoro.dm.mdm.model.RelAttributeType;
import com.ralnoro.dm.mdm.model.RelProfile;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.model.util.CollectionUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ObjectUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class UIBuilderGenerator
        implements UIGenerator {
    /**
     * Consulted only when the template is SEARCH; each derived type can hide an attribute on its
     * own.
     */
    private Set<EntityType> derivedTypes = Collections.emptySet();
    /**
     * Types whose active group associations decide first whether an attribute is allowed or
     * restricted.
     */
    private Set<EntityType> ancestorTypes = Collections.emptySet();
    /**
     * Compared against each association's group name lower-cased, so entries only match if they
     * are lower case, e.g. "sales" matches group "Sales".
     */
    private Set<String> groupPermissions = Collections.emptySet();

    /**
     * Stores the type and permission sets before merging, because restriction checks made from
     * inside the template read them from fields. A fresh engine is built and initialized on each
     * call, and any failure, including a missing template, reaches the caller as an IOException
     * naming the template and entity type.
     */
    public String generate(EntityType et, Template template, Set<EntityType> ancestorTypes, Set<EntityType> derivedTypes, Set<String> groupPermissions)
            throws IOException {

        this.ancestorTypes = ancestorTypes;
        this.derivedTypes = derivedTypes;
        this.groupPermissions = groupPermissions;

        VelocityEngine ve = configureVelocityEngine();

        StringWriter writer = new StringWriter();
        try {
            ve.init();
            VelocityContext vCtx = new VelocityContext();
            vCtx.put("emitter", this);
            vCtx.put("entityType", et);
            vCtx.put("template", template);
            // EDITOR, for example, loads "uib_ET_record.vm" from the classpath.
            ve.mergeTemplate(template.getTemplateName() + ".vm", "UTF-8", vCtx, writer);
        }
        catch (Throwable th) {
            throw new IOException("Failed to generate UI template " + template.getTemplateName() + " for Entity Type '" + et + "'", th);
        }
        finally {
            // Closing a StringWriter has no effect, so toString still returns the rendered text
            // afterwards.
            writer.close();
        }

        return writer.toString();
    }

    /**
     * Returns an uninitialized engine that loads templates only from the classpath and discards
     * Velocity's log output; callers must call init before merging.
     */
    private VelocityEngine configureVelocityEngine() {
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("resource.loader", "class");
        ve.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        ve.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
        return ve;
    }

    /**
     * Leaves the permission fields untouched; relationship attribute selection applies no group
     * restrictions.
     */
    public String generate(RelationshipType relType, Template template)
            throws IOException {

        VelocityEngine ve = configureVelocityEngine();

        StringWriter writer = new StringWriter();
        try {
            ve.init();
            VelocityContext vCtx = new VelocityContext();
            vCtx.put("emitter", this);
            vCtx.put("relationshipType", relType);
            vCtx.put("template", template);
            ve.mergeTemplate(template.getTemplateName() + ".vm", "UTF-8", vCtx, writer);
        }
        catch (Throwable th) {
            throw new IOException("Failed to generate UI template " + template.getTemplateName() + " for Relationship Type '" + relType + "'", th);
        }
        finally {
            writer.close();
        }

        return writer.toString();
    }

    public String getProfileLabel(Profile aProfile) {
        // A null profile yields a single space, so templates always get a non-null label.
        return null != aProfile ? aProfile.getLabel() : " ";
    }

    public String getProfileLabel(RelProfile aProfile) {
        return null != aProfile ? aProfile.getLabel() : " ";
    }

    /**
     * Returns the Profiles (each a Group of one or more Attributes) for the EntityType.
     */
    public Iterable<Profile> getProfiles(EntityType et, Template template) {
        // Profiles appear in the order of their first attribute in the sorted list, each once by
        // equals.
        List<Profile> profiles = new ArrayList<Profile>();
        for (AttributeType attr : getAttributes(et, template)) {
            Profile p = attr.getProfile();
            if (!profiles.contains(p)) {
                profiles.add(p);
            }
        }
        return profiles;
    }

    /**
     * Returns the profiles used by any AttributeType of the RelationshipType.
     */
    public Iterable<RelProfile> getRelationshipTypeProfiles(RelationshipType rt, Template template) {
        List<RelProfile> profiles = new ArrayList<RelProfile>();
        for (RelAttributeType attr : getRelationshipTypeAttributes(rt, template)) {
            RelProfile p = attr.getProfile();
            if (!profiles.contains(p)) {
                profiles.add(p);
            }
        }
        return profiles;
    }

    /**
     * Returns the set of AttributeTypes that should be presented in the UI Builder for this role.
     *
     * @param et the Entity Type
     *
     * @return attrs the Attributes to render
     */
    public List<AttributeType> getAttributes(EntityType et, Template template) {

        // Each non-retired attribute and each non-retired direct child is kept when its override
        // order for the template is positive and it isn't restricted; a child is judged on its
        // own, whether or not its parent is kept. E.g. orders 3, 0 and 1 give a list ordered 1, 3,
        // with the 0 dropped.
        List<SortableAttributeType> sortables = new ArrayList<SortableAttributeType>();
        AttributePresentation.DisplayOrder order = template.asDisplayOrder();

        for (AttributeType attrType : et.getAttributes()) {
            if (attrType.isRetired()) {
                // Skipping here also skips the children of a retired attribute.
                continue;
            }

            Integer sortOrder = et.getOverrideFor(attrType, order);
            // The comparison unboxes, so getOverrideFor must not return null here.
            if (0 < sortOrder && !isAttrRestricted(attrType, template, et)) {
                sortables.add(new SortableAttributeType(sortOrder, attrType));
            }

            for (AttributeType childAttrType : attrType.getChildren()) {
                if (childAttrType.isRetired()) {
                    continue;
                }

                sortOrder = et.getOverrideFor(childAttrType, order);
                if (0 < sortOrder && !isAttrRestricted(childAttrType, template, et)) {
                    sortables.add(new SortableAttributeType(sortOrder, childAttrType));
                }

            }
        }

        // The sort is stable, so equal orders keep encounter order, a parent before its children.
        Collections.sort(sortables);

        List<AttributeType> attrs = new ArrayList<AttributeType>();
        for (SortableAttributeType aSortable : sortables) {
            attrs.add((AttributeType) aSortable.attrType);
        }

        return attrs;
    }

    public List<RelAttributeType> getRelationshipTypeAttributes(RelationshipType rt, Template template) {

        // Unlike entity attributes, relationship attributes use their own display order, have no
        // children walked and no restriction check.
        List<SortableAttributeType> sortables = new ArrayList<SortableAttributeType>();
        AttributePresentation.DisplayOrder order = template.asDisplayOrder();

        for (RelAttributeType attrType : rt.getAttributes()) {
            if (attrType.isRetired()) {
                continue;
            }

            Integer sortOrder = attrType.getDisplayOrderFor(order);
            if (0 < sortOrder) {
                sortables.add(new SortableAttributeType(sortOrder, attrType));
            }
        }

        Collections.sort(sortables);

        List<RelAttributeType> attrs = new ArrayList<RelAttributeType>();
        for (SortableAttributeType aSortable : sortables) {
            attrs.add((RelAttributeType) aSortable.attrType);
        }

        return attrs;
    }

    /**
     * Unrestricted when the entity type has no group association for the attribute. Otherwise
     * active ancestor groups decide: one matching caller group allows it, none matching restricts
     * it; with no active ancestor groups, only SEARCH templates look further. E.g. caller groups
     * {"sales"} with ancestor group "HR" only gives true.
     */
    private boolean isAttrRestricted(AttributeType anAttr, Template template, EntityType et) {

        if (et.getAllAttributeTypeGroupAssociationById(anAttr.getId())
                .isEmpty()) {
            return false;
        }

        Set<AttributeTypeGroup> atg = getFilteredPermissionsFor(anAttr, ancestorTypes);

        if (isAttributeAccessExplicitlyAllowed(atg)) {
            return false;
        }

        if (isAttributeAccessRestrictedFor(atg)) {
            return true;
        }

        // searches also cover derived types, so any restriction on one of them applies
        if (Template.SEARCH == template) {
            // Each derived type is checked separately, so one that grants access doesn't offset
            // another that restricts.
            for (EntityType eid : derivedTypes) {
                if (isAttributeAccessRestrictedFor(getFilteredPermissionsFor(anAttr, CollectionUtils.asList(new EntityType[] { eid })))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the distinct groups of associations for the attribute across the given types,
     * counting any whose active flag is anything other than 'N'.
     */
    private Set<AttributeTypeGroup> getFilteredPermissionsFor(AttributeType anAttr, Collection<EntityType> relatedTypes) {
        Set<AttributeTypeGroup> permissions = new HashSet<AttributeTypeGroup>();
        for (EntityType et : relatedTypes) {
            for (GroupAssociation aPermission : et.getAttributeTypeGroupAssociationById(anAttr.getId())) {
                if ('N' != aPermission.getIsActive()) {
                    // Every association returned for an attribute is expected to be an
                    // AttributeTypeGroup; any other kind throws ClassCastException.
                    AttributeTypeGroup groupPermission = (AttributeTypeGroup) aPermission;
                    permissions.add(groupPermission);
                }

            }
        }

        return permissions;
    }

    /**
     * True only for a non-empty set where no group matches the caller; an empty set means no rule
     * applies. For a non-empty set this is the negation of isAttributeAccessExplicitlyAllowed.
     */
    private boolean isAttributeAccessRestrictedFor(Set<AttributeTypeGroup> permissions) {
        if (permissions.isEmpty()) {
            return false;
        }

        for (AttributeTypeGroup atg : permissions) {
            if (groupPermissions.contains(atg.getGroup()
                    .toLowerCase())) {
                return false;
            }
        }

        return true;

    }

    /**
     * True when at least one group, lower-cased, is among the caller's groups; false for an empty
     * set.
     */
    private boolean isAttributeAccessExplicitlyAllowed(Set<AttributeTypeGroup> permissions) {
        if (permissions.isEmpty()) {
            return false;
        }

        for (AttributeTypeGroup atg : permissions) {
            if (groupPermissions.contains(atg.getGroup()
                    .toLowerCase())) {
                return true;
            }
        }

        return false;

    }

    /**
     * Returns a list of the attributes that should be displayed in a remediation aspect.
     *
     * @param et the Entity Type
     *
     * @return Collection of attributes
     */
    public Collection<AttributeType> getRemediationAttributes(EntityType et, Template template) {
        // The three source and language identifier attributes come first, looked up by name,
        // followed by the sorted attributes for the template.
        AttributeType ssid = et.getAttributeTypeByName("MDM_SRC_SYS_ID");
        AttributeType recid = et.getAttributeTypeByName("MDM_SRC_SYS_REC_ID");
        AttributeType langid = et.getAttributeTypeByName("MDM_LANGUAGE_ID");
        List<AttributeType> hc = Arrays.asList(new AttributeType[] { ssid, recid, langid });

        List<AttributeType> attrs = getAttributes(et, template);

        // The sum is the union minus the intersection, so an identifier attribute that is also in
        // the sorted list ends up once.
        return ListUtils.sum(hc, attrs);
    }

    public Collection<AttributeType> attrsByProfile(EntityType et, final Profile p, Template template) {
        return selectAttributes(et, template, new Predicate() {

            public boolean evaluate(Object object) {
                // ObjectUtils.equals treats two nulls as equal, so a null profile selects
                // attributes without a profile.
                return ObjectUtils.equals(((AttributeType) object).getProfile(), p);
            }

        });
    }

    public Collection<RelAttributeType> relAttrsByProfile(RelationshipType et, final RelProfile p, Template template) {
        return selectRelAttributes(et, template, new Predicate() {

            public boolean evaluate(Object object) {
                return ObjectUtils.equals(((RelAttributeType) object).getProfile(), p);
            }

        });
    }

    /**
     * Filters a copy of the sorted attribute list, and the result keeps the sorted order.
     */
    private Collection<AttributeType> selectAttributes(EntityType et, Template template, Predicate where) {
        Collection<AttributeType> attrs = new ArrayList<AttributeType>();
        org.apache.commons.collections.CollectionUtils.addAll(attrs, getAttributes(et, template).iterator());
        return org.apache.commons.collections.CollectionUtils.select(attrs, where);
    }

    private Collection<RelAttributeType> selectRelAttributes(RelationshipType rt, Template template, Predicate where) {
        Collection<RelAttributeType> attrs = new ArrayList<RelAttributeType>();
        org.apache.commons.collections.CollectionUtils.addAll(attrs, getRelationshipTypeAttributes(rt, template).iterator());
        return org.apache.commons.collections.CollectionUtils.select(attrs, where);
    }

    /**
     * Pairs an attribute with its display order so the lists can be sorted; ordering uses only
     * that order, so ties compare as 0.
     */
    private class SortableAttributeType
            implements Comparable<SortableAttributeType> {
        Integer sortOrder;

        AbstractAttributeType attrType;

        SortableAttributeType(Integer sortOrder, AbstractAttributeType attrType) {
            this.sortOrder = sortOrder;
            this.attrType = attrType;
        }

        public int compareTo(SortableAttributeType o) {
            return sortOrder.compareTo(o.sortOrder);
        }
    }

    /**
     * Null-first comparison: two nulls are equal and null sorts before any value, e.g. (null, 5)
     * gives -1 and (5, null) gives 1.
     */
    public static <T extends Comparable> int compareTo(T t1, T t2) {
        if (t1 == null) {
            return (t2 == null) ? 0 : -1;
        }
        return (t2 == null) ? 1 : t1.compareTo(t2);
    }

}
