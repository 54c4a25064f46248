/*
 * Holds one remediation item for transfer as XML through JAXB and as JSON through Jackson, under
 * the root element name item, with its issues, a user-defined field map, summary counts and a
 * reference to its parent application. The getters carry the mapping: some rename properties
 * (remediationTaskId becomes groupId, completed becomes completedIssueCount), and the parent,
 * display text and numbered legacy slots are marked transient and ignored, so they stay out of
 * both formats. getLinks builds hypermedia links from the inherited id and remediationTaskId on
 * every call instead of storing them.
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

@XmlRootElement(name = "item")
public class RemediationItem extends ModelObject implements Serializable {

    private static final long serialVersionUID = 1L;

    // Properties
    private int remediationTaskId;
    private String key;
    private String appKey;
    private String url;
    /**
     * Three numbered slots whose getters and setters are deprecated; the getters are hidden from
     * XML and JSON, while the userDefinedFields map is serialized.
     */
    private String userDefinedField1;
    private String userDefinedField2;
    private String userDefinedField3;

    // Child Collections
    private List<RemediationIssue> issues = new ArrayList<RemediationIssue>();

    // user-defined fields
    private Map<String, String> userDefinedFields;

    // Summary information
    private int issueCount;
    /**
     * Summary values are only stored through their setters; nothing in this class computes them
     * from the issues list.
     */
    private String issueTypes;
    private int completed;
    private String completedText;

    // Parent reference
    private RemediationApplication application;

    // Misc fields
    public int version = 1;

    /**
     * Hidden from both formats so the parent is not written inside each item; it is set only
     * through setParent, as no setApplication exists.
     */
    @XmlTransient
    @JsonIgnore
    public RemediationApplication getApplication() {
        return application;
    }

    public void setParent(RemediationApplication application) {
        this.application = application;
    }

    /**
     * Serialized as groupId in both formats; the same number becomes the group path segment of the
     * links built in getLinks.
     */
    @XmlElement(name = "groupId")
    @JsonProperty("groupId")
    public int getRemediationTaskId() {
        return remediationTaskId;
    }

    public void setRemediationTaskId(int remediationTaskId) {
        this.remediationTaskId = remediationTaskId;
    }

    @XmlElement
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @XmlElement
    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    @XmlElement
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Written as an issues wrapper holding one issue element per entry; the field starts as an
     * empty list, so this returns null only after setIssues(null).
     */
    @XmlElementWrapper(name = "issues")
    @XmlElement(name = "issue")
    @JsonProperty("issues")
    public List<RemediationIssue> getIssues() {
        return issues;
    }

    /**
     * Stores the caller's list reference without copying, so later changes to that list show
     * through this item.
     */
    public void setIssues(List<RemediationIssue> issues) {
        this.issues = issues;
    }

    /**
     * A stored count set by callers; it is not derived from the size of the issues list.
     */
    public int getIssueCount() {
        return this.issueCount;
    }

    public void setIssueCount(int issueCount) {
        this.issueCount = issueCount;
    }

    /**
     * Exposed as completedIssueCount, the same name RemediationTask uses for its completed count.
     */
    @XmlElement(name = "completedIssueCount")
    @JsonProperty("completedIssueCount")
    public int getCompleted() {
        return this.completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    /**
     * Wrapped under userDefinedFields; the map starts null, so readers must handle a missing map
     * when none was set.
     */
    @XmlElementWrapper(name = "userDefinedFields")
    @JsonProperty("userDefinedFields")
    public Map<String, String> getUserDefinedFields() {
        return this.userDefinedFields;
    }

    public void setUserDefinedFields(Map<String, String> userDefinedFields) {
        this.userDefinedFields = userDefinedFields;
    }

    /**
     * Display-only summary text, excluded from both output formats together with completedText.
     */
    @XmlTransient
    @JsonIgnore
    public String getIssueTypes() {
        return issueTypes;
    }

    public void setIssueTypes(String issueTypes) {
        this.issueTypes = issueTypes;
    }

    @XmlTransient
    @JsonIgnore
    public String getCompletedText() {
        return completedText;
    }

    public void setCompletedText(String completedText) {
        this.completedText = completedText;
    }

    /**
     * Deprecated and excluded from both formats; the deprecated setter still stores the value,
     * which toString also prints.
     */
    @Deprecated
    @XmlTransient
    @JsonIgnore
    public String getUserDefinedField1() {
        return this.userDefinedField1;
    }

    @Deprecated
    public void setUserDefinedField1(String userDefinedField1) {
        this.userDefinedField1 = userDefinedField1;
    }

    @Deprecated
    @XmlTransient
    @JsonIgnore
    public String getUserDefinedField2() {
        return this.userDefinedField2;
    }

    @Deprecated
    public void setUserDefinedField2(String userDefinedField2) {
        this.userDefinedField2 = userDefinedField2;
    }

    @Deprecated
    @XmlTransient
    @JsonIgnore
    public String getUserDefinedField3() {
        return this.userDefinedField3;
    }

    @Deprecated
    public void setUserDefinedField3(String userDefinedField3) {
        this.userDefinedField3 = userDefinedField3;
    }

    /**
     * Builds a new list on every call from getId(), inherited from the parent class, and
     * getRemediationTaskId(). Each link is filled in the instance initializer of an anonymous Link
     * subclass, and each uri adds a fixed service prefix to the same path as its href.
     */
    @XmlElementWrapper(name = "links")
    @XmlElement(name = "link")
    public List<Link> getLinks() {
        // Both strings are final locals because the anonymous Link subclasses below read them
        // inside their initializer blocks.
        final String topicId = String.valueOf(this.getId());
        final String groupId = String.valueOf(this.getRemediationTaskId());
        List<Link> links = new ArrayList<Link>();

        // A zero or negative id gives an empty list, not null; groupId is not checked, so id 42
        // with remediationTaskId 0 still gives /groups/0 paths.
        if (this.getId() > 0) {
            // For id 42 this self link has href /topics/42.
            links.add(new Link() {
                {
                    this.setUri("SASDataRemediation/topics/" + topicId);
                    this.setRel("self");
                    this.setMethod("GET");
                    this.setHref("/topics/" + topicId);
                    this.setType("application/vnd.sas.issues.topic");
                }
            });
            // For remediationTaskId 7 the up link is /groups/7/topics, the path RemediationTask
            // publishes under rel topics for a task with id 7.
            links.add(new Link() {
                {
                    this.setUri("SASDataRemediation/groups/" + groupId + "/topics");
                    this.setRel("up");
                    this.setMethod("GET");
                    this.setHref("/groups/" + groupId + "/topics");
                    this.setType("application/vnd.sas.collection");
                }
            });
            // For id 42 and group 7 the href is /groups/7/topics/42/issues, the collection of this
            // item's issues.
            links.add(new Link() {
                {
                    this.setUri("SASDataRemediation/groups/" + groupId + "/topics/" + topicId + "/issues");
                    this.setRel("issues");
                    this.setMethod("GET");
                    this.setHref("/groups/" + groupId + "/topics/" + topicId + "/issues");
                    this.setType("application/vnd.sas.collection");
                }
            });
            // For group 7 the href is /groups/7, the same path as the self link RemediationTask
            // builds for a task with id 7.
            links.add(new Link() {
                {
                    this.setUri("SASDataRemediation/groups/" + groupId);
                    this.setRel("group");
                    this.setMethod("GET");
                    this.setHref("/groups/" + groupId);
                    this.setType("application/vnd.sas.issues.group");
                }
            });
        }

        return links;
    }

    /**
     * Prints every field, including the deprecated slots and the whole issues list, and appends
     * the parent's own toString, so the text grows with the issues.
     */
    @Override
    public String toString() {
        return "RemediationItem [remediationTaskId=" + remediationTaskId + ", key=" + key + ", appKey=" + appKey
            + ", url=" + url + ", userDefinedField1=" + userDefinedField1 + ", userDefinedField2=" + userDefinedField2
            + ", userDefinedField3=" + userDefinedField3 + ", issues=" + issues + ", userDefinedFields="
            + userDefinedFields + ", issueCount=" + issueCount + ", issueTypes=" + issueTypes + ", completed="
            + completed + ", completedText=" + completedText + ", application=" + application + ", version=" + version
            + "]";
    }
}
