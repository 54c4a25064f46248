/*
 * Declares the generator contract: the Template constants pair each Velocity template's base name
 * with the display order used to choose attributes, and two generate methods render an entity
 * type, with ancestor, derived and group-permission context, or a relationship type without it.
 */
package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.mdm.model.AttributePresentation;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.RelationshipType;

import java.io.IOException;
import java.util.Set;

public interface UIGenerator {

    /**
     * REMEDIATION shares PREVIEW's order and RECORDSEARCH shares SEARCH's, so each picks the same
     * attributes, but the derived-type restriction check compares against the SEARCH constant, not
     * RECORDSEARCH.
     */
    enum Template {

        EDITOR("uib_ET_record", AttributePresentation.DisplayOrder.FORM),

        SEARCH("uib_ET_search", AttributePresentation.DisplayOrder.SEARCH),

        TABLE("uib_ET_table", AttributePresentation.DisplayOrder.TABLE),

        CLUSTER("uib_ET_cluster", AttributePresentation.DisplayOrder.CLUSTER),

        PREVIEW("uib_ET_preview", AttributePresentation.DisplayOrder.PREVIEW),

        REMEDIATION("uib_ET_remediation", AttributePresentation.DisplayOrder.PREVIEW),
        RECORDSEARCH("uib_ET_recordSearch", AttributePresentation.DisplayOrder.SEARCH),

        REL_EDITOR("uib_RT_record", AttributePresentation.DisplayOrder.FORM),

        REL_PREVIEW("uib_RT_preview", AttributePresentation.DisplayOrder.PREVIEW);

        private String templateName;

        private AttributePresentation.DisplayOrder displayOrder;

        private Template(String templateName, AttributePresentation.DisplayOrder displayOrder) {
            this.templateName = templateName;
            this.displayOrder = displayOrder;
        }

        public String getTemplateName() {
            return templateName;
        }

        /**
         * Package-private, used by the generator to pick each attribute's order for this template.
         */
        AttributePresentation.DisplayOrder asDisplayOrder() {
            return displayOrder;
        }
    }

    String generate(EntityType entityType, Template template, Set<EntityType> ancestorTypes, Set<EntityType> derivedTypes, Set<String> groupPermissions)
            throws IOException;

    String generate(RelationshipType relType, Template template)
            throws IOException;

}
