/*
 * Represents a remediation task, published as the XML root element group and as JSON through
 * Jackson, that owns a list of RemediationItem children both formats call topics. The getter
 * annotations rename items to topics, itemCount to topicCount and completed to
 * completedIssueCount, and hide age, issue types, completed text and the three deprecated field
 * labels from both formats. getLinks builds self and topics links from the inherited id on every
 * call, and each child item's up and group links point at these same paths when its
 * remediationTaskId equals this id.
 */
package com.ralnoro.dm.remediation.model;

import com.ralnoro.commons.rest.links.Link;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 *
 * Remediation task representation
 *
 */
@XmlRootElement(name = "group")
public class RemediationTask extends ModelObject implements Serializable {

    private static final long serialVersionUID = 1L;

    // Properties
    private int applicationId;
    /**
     * Names stored beside the numeric applicationId and subjectAreaId; each field has its own
     * setter, so nothing keeps a name in step with its id.
     */
    private String application;
    private int subjectAreaId;
    private String subjectArea;
    private String description;

    // Child collection
    private List<RemediationItem> items;

    // Summary information
    private int completed;
    /**
     * Summary values stored as given; none is computed from items, so itemCount need not equal the
     * size of the items list.
     */
    private String completedText;
    private int itemCount;
    private int issueCount;
    private String issueTypes;
    private int age;

    // field labels
    private String field1Label;
    /**
     * Three numbered labels whose getters are deprecated and hidden from both formats;
     * userDefinedFieldLabels is the label map that is serialized.
     */
    private String field2Label;
    private String field3Label;

    // user-defined field labels
    private Map<String, String> userDefinedFieldLabels;

    // Misc fields
    public int version = 1;

    /**
     * A no-argument constructor is required for JAXB to create the root element when it
     * unmarshals.
     */
    public RemediationTask() {
    }

    @XmlElement
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlElement
    public int getApplicationId() {
        return this.applicationId;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Carries no mapping annotation, unlike getApplicationId, which is marked as an XML element.
     */
    public String getApplication() {
        return this.application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public int getSubjectAreaId() {
        return this.subjectAreaId;
    }

    public void setSubjectAreaId(int subjectAreaId) {
        this.subjectAreaId = subjectAreaId;
    }

    @XmlElement
    public String getSubjectArea() {
        return this.subjectArea;
    }

    public void setSubjectArea(String subjectArea) {
        this.subjectArea = subjectArea;
    }

    @XmlTransient
    @JsonIgnore
    public String getCompletedText() {
        return this.completedText;
    }

    public void setCompletedText(String completedText) {
        this.completedText = completedText;
    }

    /**
     * Written as a topics wrapper with one topic element per item; items starts null, so this
     * returns null until setItems is called.
     */
    @XmlElementWrapper(name = "topics")
    @XmlElement(name = "topic")
    @JsonProperty("topics")
    public List<RemediationItem> getItems() {
        return this.items;
    }

    /**
     * Keeps the caller's list reference without copying, so the caller's later changes show
     * through this task.
     */
    public void setItems(List<RemediationItem> items) {
        this.items = items;
    }

    /**
     * Exposed as topicCount in both formats; the value is only what setItemCount stored.
     */
    @XmlElement(name = "topicCount")
    @JsonProperty("topicCount")
    public int getItemCount() {
        return this.itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getIssueCount() {
        return this.issueCount;
    }

    public void setIssueCount(int issueCount) {
        this.issueCount = issueCount;
    }

    /**
     * Exposed as completedIssueCount, matching the name RemediationItem uses for its own completed
     * count.
     */
    @XmlElement(name = "completedIssueCount")
    @JsonProperty("completedIssueCount")
    public int getCompleted() {
        return this.completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    @XmlTransient
    @JsonIgnore
    public String getIssueTypes() {
        return this.issueTypes;
    }

    public void setIssueTypes(String issueTypes) {
        this.issueTypes = issueTypes;
    }

    /**
     * Age is kept for server-side use only; its getter is hidden from XML and JSON.
     */
    @XmlTransient
    @JsonIgnore
    public int getAge() {
        return this.age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    /**
     * The getter is deprecated and hidden from both formats, but the setter is not deprecated and
     * still stores the label.
     */
    @XmlTransient
    @JsonIgnore
    @Deprecated
    public String getField1Label() {
        return this.field1Label;
    }

    public void setField1Label(String field1Label) {
        this.field1Label = field1Label;
    }

    @XmlTransient
    @JsonIgnore
    @Deprecated
    public String getField2Label() {
        return this.field2Label;
    }

    public void setField2Label(String field2Label) {
        this.field2Label = field2Label;
    }

    @XmlTransient
    @JsonIgnore
    @Deprecated
    public String getField3Label() {
        return this.field3Label;
    }

    public void setField3Label(String field3Label) {
        this.field3Label = field3Label;
    }

    /**
     * Wrapped under userDefinedFieldLabels; the map starts null until setUserDefinedFieldLabels is
     * called.
     */
    @XmlElementWrapper(name = "userDefinedFieldLabels")
    @JsonProperty("userDefinedFieldLabels")
    public Map<String, String> getUserDefinedFieldLabels() {
        return userDefinedFieldLabels;
    }

    public void setUserDefinedFieldLabels(Map<String, String> userDefinedFieldLabels) {
        this.userDefinedFieldLabels = userDefinedFieldLabels;
    }

    /**
     * Builds a new list from getId() on every call; a zero or negative id gives an empty list
     * rather than null.
     */
    @XmlElementWrapper(name = "links")
    @XmlElement(name = "link")
    public List<Link> getLinks() {
        final String groupId = String.valueOf(this.getId());

        List<Link> links = new ArrayList<Link>();

        if (this.getId() > 0) {
            // For id 7 the self link has href /groups/7, with the fixed service prefix in front of
            // the same path in uri.
            links.add(new Link() {
                {
                    this.setUri("SASDataRemediation/groups/" + groupId);
                    this.setRel("self");
                    this.setMethod("GET");
                    this.setHref("/groups/" + groupId);
                    this.setType("application/vnd.sas.issues.group");
                }
            });
            // For id 7 the topics link has href /groups/7/topics, the path that child items
            // publish as their up link.
            links.add(new Link() {
                {
                    this.setUri("SASDataRemediation/groups/" + groupId + "/topics");
                    this.setRel("topics");
                    this.setMethod("GET");
                    this.setHref("/groups/" + groupId + "/topics");
                    this.setType("application/vnd.sas.collection");
                }
            });
        }

        return links;
    }

    /**
     * Prints every field including the whole items list, so each item's toString, and through it
     * that item's parent reference, becomes part of the text.
     */
    @Override
    public String toString() {
        return "RemediationTask [applicationId=" + applicationId + ", application=" + application + ", subjectAreaId="
            + subjectAreaId + ", subjectArea=" + subjectArea + ", description=" + description + ", items=" + items
            + ", completed=" + completed + ", completedText=" + completedText + ", itemCount=" + itemCount
            + ", issueCount=" + issueCount + ", issueTypes=" + issueTypes + ", age=" + age + ", field1Label="
            + field1Label + ", field2Label=" + field2Label + ", field3Label=" + field3Label
            + ", userDefinedFieldLabels=" + userDefinedFieldLabels + ", version=" + version + "]";
    }
}
