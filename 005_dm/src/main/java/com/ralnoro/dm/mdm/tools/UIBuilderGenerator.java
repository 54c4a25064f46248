/*
 * Renders a UI page for one entity type by merging a classpath Velocity template, named after the
 * chosen Template, with a context holding the entity type, the template and this object as
 * "emitter", so the template can call back into the public methods. generate stores the caller's
 * ancestor types, derived types and group names in fields before merging. The attribute-listing
 * methods read those fields through isAttrRestricted. getAttributes is the core listing, and the
 * profile, remediation and per-profile methods build on its filtered, sorted result.
 */
package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.mdm.model.AttributePresentation;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.AttributeTypeGroup;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.GroupAssociation;
import com.ralnoro.dm.mdm.model.Profile;
import com.ralnoro.dm.model.util.CollectionUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ObjectUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class UIBuilderGenerator implements UIGenerator {
    /**
     * The three sets start empty so the listing methods work before any generate call; generate
     * replaces them, and the new sets are used by every later call on this instance until the next
     * generate.
     */
    private Set<EntityType> derivedTypes = Collections.emptySet();
    private Set<EntityType> ancestorTypes = Collections.emptySet();
    private Set<String> groupPermissions = Collections.emptySet();

    @Override
    public String generate(
        EntityType entityType, Template template, Set<EntityType> ancestorTypes, Set<EntityType> derivedTypes,
        Set<String> groupPermissions) throws IOException {
        this.ancestorTypes = ancestorTypes;
        this.derivedTypes = derivedTypes;
        this.groupPermissions = groupPermissions;

        // A fresh engine is built and initialised on every call; its settings read templates from
        // the classpath instead of the file system.
        VelocityEngine velocityEngine = new VelocityEngine();
        // Load the velocity templates from the classpath
        velocityEngine.setProperty("resource.loader", "class");
        velocityEngine
            .setProperty("class.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        // Turn off velocity logging messages
        velocityEngine.setProperty("runtime.log.logsystem.class",
            "org.apache.velocity.runtime.log.NullLogSystem");
        // Declared outside the try so the finally block can close it; closing a StringWriter does
        // not discard its buffer, so the return still has the rendered text.
        StringWriter writer = null;
        try {
            velocityEngine.init();
            // Create the context to hold the velocity replacement parameter values
            VelocityContext vCtx = new VelocityContext();
            // This class will be used to create the attribute-specific calls
            vCtx.put("emitter", this);
            vCtx.put("entityType", entityType);
            vCtx.put("template", template);
            writer = new StringWriter();

            // Merge the template with the context and write to writer
            String templateName = template.getTemplateName();
            // The resource name is the template's base name plus ".vm", for example EDITOR
            // resolves to "uib_ET_record.vm".
            velocityEngine.mergeTemplate(templateName + ".vm", "UTF-8", vCtx, writer);
        } catch (Throwable th) {
            // Any Throwable, including errors raised inside emitter callbacks during the merge, is
            // rethrown as an IOException naming the template and entity type.
            throw new IOException("Failed to generate UI template " + template.getTemplateName()
                                  + " for Entity Type '"
                                  + entityType + "'", th);
        } finally {
            if (null != writer) {
                writer.close();
            }
        }

        return writer.toString();
    }

    /**
     * A null profile yields a single space rather than null, so the template always has a label to
     * print.
     */
    public String getProfileLabel(final Profile aProfile) {
        return null != aProfile ? aProfile.getLabel() : " ";
    }

    /**
     * Profiles come back in the order they first appear among the displayed attributes, each one
     * once; a null profile can appear as one entry.
     */
    public Iterable<Profile> getProfiles(EntityType et, Template template) {
        List<Profile> profiles = new ArrayList<>();
        for (AttributeType attr : getAttributes(et, template)) {
            Profile p = attr.getProfile();
            if (!profiles.contains(p)) {
                profiles.add(p);
            }
        }
        return profiles;
    }

    public List<AttributeType> getAttributes(EntityType et, Template template) {
        List<SortableAttributeType> sortables = new ArrayList<>();
        AttributePresentation.DisplayOrder order = template.asDisplayOrder();
        for (AttributeType attrType : et.getAttributes()) {
            // A retired parent is skipped together with all its children, because the continue
            // also bypasses the child loop below.
            if (attrType.isRetired()) {
                // skip retired attrs
                continue;
            }
            Integer sortOrder = et.getOverrideFor(attrType, order);
            // Only a positive override order shows the attribute, so zero or a negative value
            // hides it for this template's display order.
            if (0 < sortOrder && !isAttrRestricted(attrType, template, et)) {
                sortables.add(new SortableAttributeType(sortOrder, attrType));
            }

            // Children are still checked when their non-retired parent itself was hidden by order
            // or permissions.
            for (AttributeType childAttrType : attrType.getChildren()) {
                if (childAttrType.isRetired()) {
                    // skip retired attrs
                    continue;
                }
                sortOrder = et.getOverrideFor(childAttrType, order);
                if (0 < sortOrder && !isAttrRestricted(childAttrType, template, et)) {
                    sortables.add(new SortableAttributeType(sortOrder, childAttrType));
                }
            }
        }
        // sort the attributes according to their sort order
        Collections.sort(sortables);

        // now pull the AttributeTypes based on the sort order obtained above
        List<AttributeType> attrs = new ArrayList<AttributeType>();
        for (SortableAttributeType aSortable : sortables) {
            attrs.add(aSortable.attrType);
        }

        return attrs;
    }

    /**
     * Decides visibility in three steps: no group associations at all means visible; an active
     * ancestor permission matching the user means visible, one without a match means hidden;
     * otherwise search pages also check each derived type.
     */
    private boolean isAttrRestricted(AttributeType anAttr, Template template, EntityType et) {
        if (et.getAllAttributeTypeGroupAssociationById(anAttr.getId()).isEmpty()) {
            return false; // no permissions to worry about
        }
        Set<AttributeTypeGroup> atg = getFilteredPermissionsFor(anAttr, ancestorTypes);
        // For a non-empty set this check and the next are exact opposites, so any active ancestor
        // permission settles the result here.
        if (isAttributeAccessExplicitlyAllowed(atg)) {
            return false;// be optimistic. One explicit allow marks all access will be allowed
        }
        if (isAttributeAccessRestrictedFor(atg)) {
            return true;
        }
        // Reached only when ancestors carry no active permission; RECORDSEARCH shares SEARCH's
        // display order but does not take this branch.
        if (Template.SEARCH == template) {// check only when search template
            for (EntityType eid : derivedTypes) {
                if (isAttributeAccessRestrictedFor(
                    getFilteredPermissionsFor(anAttr, CollectionUtils.asList(eid)))) {
                    return true;// restricted as soon as one derived type denies access
                }
            }
        }
        return false;
    }

    private Set<AttributeTypeGroup> getFilteredPermissionsFor(AttributeType anAttr,
        Collection<EntityType> relatedTypes) {
        // A set, so the same group association found through several related types counts once.
        Set<AttributeTypeGroup> permissions = new HashSet<AttributeTypeGroup>();

        for (EntityType et : relatedTypes) {
            Iterator associationIterator = et.getAttributeTypeGroupAssociationById(
                anAttr.getId()).iterator();
            while (associationIterator.hasNext()) {
                GroupAssociation aPermission = (AttributeTypeGroup) associationIterator.next();
                // Only 'N' marks an association inactive; any other flag value counts as active.
                if ('N' == aPermission.getIsActive()) {
                    continue; // skip inactive permissions
                }
                AttributeTypeGroup groupPermission = (AttributeTypeGroup) aPermission;
                permissions.add(groupPermission);
            }
        }
        return permissions;
    }

    private boolean isAttributeAccessRestrictedFor(Set<AttributeTypeGroup> permissions) {
        if (permissions.isEmpty()) {
            return false;// no restriction marked against this attribute. So, no need to restrict
        }
        for (AttributeTypeGroup atg : permissions) {
            // The group name is lowercased before the lookup, so groupPermissions must hold
            // lowercase names: "Admins" matches "admins" but not "Admins".
            if (groupPermissions.contains(atg.getGroup().toLowerCase())) {
                return false;
            }
        }
        return true; // user not in allowed groups
    }

    private boolean isAttributeAccessExplicitlyAllowed(Set<AttributeTypeGroup> permissions) {
        // An empty set gives false here and also false from the restricted check, which leaves the
        // decision to the caller's later steps.
        if (permissions.isEmpty()) {
            return false;// no explicit allow against this attribute.
        }
        for (AttributeTypeGroup atg : permissions) {
            if (groupPermissions.contains(atg.getGroup().toLowerCase())) {
                return true;
            }
        }
        return false; // this group is not explicitly allowed to see this attr
    }

    public Collection<AttributeType> getRemediationAttributes(EntityType et, Template template) {
        AttributeType ssid = et.getAttributeTypeByName("MDM_SRC_SYS_ID");
        AttributeType recid = et.getAttributeTypeByName("MDM_SRC_SYS_REC_ID");
        AttributeType langid = et.getAttributeTypeByName("MDM_LANGUAGE_ID");

        // The three system attributes are looked up by fixed names and placed ahead of the
        // displayed attributes.
        List<AttributeType> hc = Arrays.asList(ssid, recid, langid);
        List<AttributeType> attrs = getAttributes(et, template);

        return ListUtils.sum(hc, attrs);
    }

    public Collection<AttributeType> attrsByProfile(EntityType et, final Profile p,
        Template template) {
        return selectAttributes(et, template, new Predicate() {
            @Override public boolean evaluate(Object object) {
                // The comparison is null-safe, so passing a null profile selects the attributes
                // that have no profile.
                return ObjectUtils.equals(((AttributeType) object).getProfile(), p);
            }
        });
    }

    private Collection<AttributeType> selectAttributes(EntityType et, Template template,
        Predicate where) {
        Collection<AttributeType> attrs = new ArrayList<AttributeType>();
        // Copies the sorted listing before filtering, so the selected attributes keep the display
        // order.
        org.apache.commons.collections.CollectionUtils.addAll(attrs, getAttributes(et, template).iterator());
        return org.apache.commons.collections.CollectionUtils.select(attrs, where);
    }

    public static <T extends Comparable> int compareTo(T t1, T t2) {
        // Nulls sort first: compareTo(null, 5) is -1, compareTo(5, null) is 1 and two nulls give
        // 0.
        return t1 == null ? (t2 == null ? 0 : -1) : (t2 == null ? 1 : t1.compareTo(t2));
    }

    /**
     * Pairs an attribute with the order used to sort it; the order sorts ascending, and equal
     * orders compare as 0.
     */
    private class SortableAttributeType implements Comparable<SortableAttributeType> {
        Integer sortOrder;
        AttributeType attrType;

        SortableAttributeType(Integer sortOrder, AttributeType attrType) {
            this.sortOrder = sortOrder;
            this.attrType = attrType;
        }

        @Override public int compareTo(SortableAttributeType o) {
            return this.sortOrder.compareTo(o.sortOrder);
        }
    }
}
