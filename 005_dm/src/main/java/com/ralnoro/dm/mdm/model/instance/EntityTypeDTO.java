package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.Tool;
import com.ralnoro.dm.mdm.model.ToolGroup;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.dm.model.util.Function;
import com.ralnoro.dm.model.util.ObjectUtils;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A holder for populating entity data.
 * 
 */
public class EntityTypeDTO extends ModelObjectImpl
{
   /**
    * The entity type factory.
    */
   public static class Factory
   {

      /**
       * Given an EntityType build and return an EntityTypeDTO.
       * 
       * @param et          Source EntityType.
       * @param attrFactory AttributeTypeDTO.Factory
       * @param userGroups  UserGroups
       * @return The DTO
       */
      public EntityTypeDTO build(EntityType et, AttributeTypeDTO.Factory attrFactory,
            Collection<String> userGroups)
      {
         // A null entity type yields null; the constructor relies on this to end the recursion at
         // the top parent.
         return et != null ? new EntityTypeDTO(this, et, attrFactory, userGroups) : null;
      }
   }

   /**
    * Sort by the sort order.
    */
   public static final Comparator<EntityTypeDTO> SORT_ORDER_COMPARATOR = new Comparator<EntityTypeDTO>() {
      public int compare(EntityTypeDTO first, EntityTypeDTO second)
      {
         // Ordering is by sort order alone, so entity types with equal sort orders compare as
         // equal.
         return ObjectUtils.compareTo(first.getSortOrder(), second.getSortOrder());
      }
   };

   /**
    * The type.
    */
   private String type;
   /**
    * The label.
    */
   private String label;
   /**
    * The description.
    */
   private String description;
   /**
    * The order for list display.
    */
   private Integer sortOrder;
   /**
    * The parent id.
    */
   private Integer parentId;
   /**
    * Whether the entity type is abstract.
    */
   private boolean abst;
   /**
    * The attribute id which should be use as label.
    */
   private Integer attrLabelId;

   /**
    * Entity type default ctor.
    */
   public EntityTypeDTO()
   {}

   /**
    * Utility method for easy binding.
    * 
    * @param et         A source EntityType
    * @param userGroups User Groups
    * @return The EntityTypeDTO.
    */
   public static EntityTypeDTO asEntityTypeDTO(EntityType et, Collection<String> userGroups)
   {
      Factory etFactory = new Factory();
      // A fresh attribute factory is made on every call.
      return etFactory.build(et, new AttributeTypeDTO.Factory(), userGroups);
   }

   /**
    * Build it from an EntityType. Normally only the Factory should call this.
    * 
    * @param factory     The factory
    * @param et          The supplier
    * @param attrFactory The attribute factory
    * @param userGroups  User Groups
    */
   private EntityTypeDTO(Factory factory, EntityType et, AttributeTypeDTO.Factory attrFactory,
         Collection<String> userGroups)
   {
      // The id must be set before the attributes are built, because each attribute DTO copies this
      // DTO's id as its owner.
      this.setId(et.getId());
      this.type = et.getType();
      this.label = et.getLabel();
      this.description = et.getDescription();
      this.sortOrder = et.getSortOrder();
      this.abst = et.isAbstractType();

      // The whole parent chain is built recursively, including its attributes and tools, only to
      // read the parent id.
      EntityTypeDTO parent = factory.build(et.getParent(), attrFactory, userGroups);
      this.parentId = parent != null ? parent.getId() : null;
      this.attrLabelId = et.getAttrLabelId();
      // Retired attributes are skipped, and so are retired children; only one level of children is
      // copied.
      for (AttributeType at : et.getAttributes())
      {
         if (at.isRetired())
         {
            continue;
         }
         AttributeTypeDTO atDTO = attrFactory.build(this, at);
         attributes.add(atDTO);
         for (AttributeType childAt : at.getChildren())
         {
            if (childAt.isRetired())
            {
               continue;
            }
            // Children are added through the live set returned by getChildren.
            atDTO.getChildren().add(attrFactory.build(this, childAt));
         }
      }
      addToolsBasedOnRoles(et, userGroups);

   }

   /**
    * Add the tools available to the given user groups.
    * 
    * @param et         The source EntityType
    * @param userGroups User Groups
    */
   private void addToolsBasedOnRoles(EntityType et, Collection<String> userGroups)
   {
      for (Tool aTool : et.getAllTools())
      {
         boolean foundToolGroupAssoc = false;
         int retiredCount = 0;
         // A tool is added as soon as one active group association matches a user group; the loop
         // stops there so it is added only once.
         for (ToolGroup groupAssoc : et.getAllToolGroupAssociationsById(aTool.getId()))
         {
            // Associations with an active flag of 'N' are counted so the fallback below can tell
            // whether every association is retired.
            if ('N' == groupAssoc.getIsActive())
            {
               retiredCount++;
            }
            else if ((userGroups != null) && userGroups.contains(groupAssoc.getGroup()))
            {
               foundToolGroupAssoc = true;
               this.getTools().add(new ToolDTO(aTool));
               break;
            }
         }

         // Without a matching group, the tool is still added when it has no associations or all
         // are retired. Example: 3 associations, 3 retired gives 3 - 3 = 0, so it is added; 3
         // associations, 1 retired gives 2, so it is left out.
         if (!foundToolGroupAssoc)
         {
            // If there are no tool groups assigned, or
            // all of the tool group associations are retired, add the tool.
            if (et.getAllToolGroupAssociationsById(aTool.getId()).size() - retiredCount == 0)
            {
               this.getTools().add(new ToolDTO(aTool));
            }
         }
      }

   }

   /**
    * Get the type.
    * 
    * @return The type.
    */
   public String getType()
   {
      return type;
   }

   /**
    * Set the type.
    * 
    * @param type The new type
    */
   public void setType(String type)
   {
      this.type = type;
   }

   /**
    * Get the label.
    * 
    * @return The label
    */
   public String getLabel()
   {
      // A blank label falls back to the type.
      return StringUtils.isBlank(label) ? type : label;
   }

   /**
    * Set the label.
    * 
    * @param label The new label
    */
   public void setLabel(String label)
   {
      this.label = label;
   }

   /**
    * Get the description.
    * 
    * @return The description
    */
   public String getDescription()
   {
      return description == null ? "" : description;
   }

   /**
    * Set the description.
    * 
    * @param desc The new description
    */
   public void setDescription(String desc)
   {
      this.description = desc;
   }

   /**
    * Get the sort order.
    * 
    * @return Its sort order
    */
   public Integer getSortOrder()
   {
      return sortOrder;
   }

   /**
    * Set the sort order.
    * 
    * @param order The new order
    */
   public void setSortOrder(Integer order)
   {
      this.sortOrder = order;
   }

   /**
    * Return the parent id.
    * 
    * @return Its id
    */
   public Integer getParentId()
   {
      return parentId;
   }

   /**
    * Set the parent id.
    * 
    * @param parentId The new id.
    */
   public void setParentId(Integer parentId)
   {
      this.parentId = parentId;
   }

   /**
    * Is the entity type abstract.
    * 
    * @return true or false
    */
   public boolean isAbstract()
   {
      return abst;
   }

   /**
    * Set the abstract flag.
    * 
    * @param abstr true or false
    */
   public void setAbstract(boolean abstr)
   {
      this.abst = abstr;
   }

   /**
    * Get the attribute id.
    * 
    * @return the attribute id
    */
   public Integer getAttrLabelId()
   {
      return attrLabelId;
   }

   /**
    * Set the attribute id.
    * 
    * @param attrId The new attribute id.
    */
   public void setAttrLabelId(Integer attrId)
   {
      this.attrLabelId = attrId;
   }

   /**
    * The AttributeType holders for the entity type.
    */
   private List<AttributeTypeDTO> attributes = new ArrayList<AttributeTypeDTO>();

   @SuppressWarnings("unchecked")
   /**
    * Get the AttributeType holders.
    * @return The attributes
    */
   public Collection<AttributeTypeDTO> getAttributeTypes()
   {
      return (Collection<AttributeTypeDTO>) attributes;
   }

   /**
    * Set the AttributeType holders.
    * @param attrs The attributes
    */
   public void setAttributeTypes(Collection<AttributeTypeDTO> attrs)
   {
      // The list is cleared and refilled, so references from getAttributeTypes stay current.
      attributes.clear();
      attributes.addAll(attrs);
   }

   /**
    * Return an AttributeTypeDTO by name.
    * 
    * @param name The search name
    * @return The AttributeTypeDTO or null
    */
   public AttributeTypeDTO getAttributeTypeByName(final String name)
   {
      // A blank name returns null without a search; the match ignores case and returns the first
      // hit in list order.
      return StringUtils.isBlank(name) ? null : (AttributeTypeDTO) CollectionUtils.first(
            this.getAttributeTypes(), new Function<Boolean, AttributeTypeDTO>() {
               public Boolean eval(AttributeTypeDTO attr)
               {
                  return name.equalsIgnoreCase(attr.getName());
               }
            });
   }

   /**
    * Return the attribute type that acts as the default label.
    * 
    * @return The label type or null
    */
   public AttributeTypeDTO getLabelAttributeType()
   {
      // Returns null when no label attribute id is set or no attribute has that id.
      for (AttributeTypeDTO anAttr : this.getAttributeTypes())
         if (attrLabelId != null && attrLabelId.equals(anAttr.getId()))
            return anAttr;
      return null;
   }

   /**
    * The list of Tools.
    */
   private List<ToolDTO> tools = new ArrayList<ToolDTO>();

   /**
    * Get the Tool list.
    * 
    * @return ToolDTO objects
    */
   @SuppressWarnings("unchecked")
   public Collection<ToolDTO> getTools()
   {
      return (Collection<ToolDTO>) tools;
   }

   /**
    * Set the Tool list.
    * 
    * @param tools The tool object
    */
   public void setTools(Collection<ToolDTO> tools)
   {
      // The list is cleared and refilled, so references from getTools stay current.
      this.tools.clear();
      this.tools.addAll(tools);
   }

   public String toString()
   {
      return type + "[id=" + this.getId() + "]";
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#hashCode()
    */
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
      return result;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @SuppressWarnings("rawtypes")
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      EntityTypeDTO other = (EntityTypeDTO) obj;
      if (null != this.getId() && null != other.getId())
      {
         if (!this.getId().equals(other.getId()))
         {
            return false;
         }
      }
      else
      {
         return false;
      }
      return true;
   }

}
