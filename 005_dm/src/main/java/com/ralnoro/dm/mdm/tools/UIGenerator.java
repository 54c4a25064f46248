/*
 * Declares the contract for rendering a UI page for one entity type. Template pairs each page kind
 * with a Velocity resource base name and with the display order used to choose and sort that
 * page's attributes.
 */
package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.mdm.model.AttributePresentation;
import com.ralnoro.dm.mdm.model.EntityType;

import java.io.IOException;
import java.util.Set;

public interface UIGenerator {
    enum Template {
        EDITOR("uib_ET_record", AttributePresentation.DisplayOrder.FORM),
        SEARCH("uib_ET_search", AttributePresentation.DisplayOrder.SEARCH),
        TABLE("uib_ET_table", AttributePresentation.DisplayOrder.TABLE),
        CLUSTER("uib_ET_cluster", AttributePresentation.DisplayOrder.CLUSTER),
        PREVIEW("uib_ET_preview", AttributePresentation.DisplayOrder.PREVIEW),
        /**
         * Remediation pages reuse the preview display order, so they show the same attributes in
         * the same order as previews.
         */
        REMEDIATION("uib_ET_remediation", AttributePresentation.DisplayOrder.PREVIEW),
        RECORDSEARCH("uib_ET_recordSearch", AttributePresentation.DisplayOrder.SEARCH);

        private String templateName;
        private AttributePresentation.DisplayOrder displayOrder;

        Template(String templateName, AttributePresentation.DisplayOrder displayOrder) {
            this.templateName = templateName;
            this.displayOrder = displayOrder;
        }

        public String getTemplateName() {
            return templateName;
        }

        /**
         * Package-private, so only code in this package can read which display order a template
         * uses.
         */
        AttributePresentation.DisplayOrder asDisplayOrder() {
            return displayOrder;
        }
    }

    String generate(EntityType entityType, Template template, Set<EntityType> ancestorTypes,
        Set<EntityType> derivedTypes, Set<String> groupPermissions) throws IOException;
}
