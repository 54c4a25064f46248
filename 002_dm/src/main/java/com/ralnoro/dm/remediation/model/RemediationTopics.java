/*
 * Serializable JAXB wrapper, with root element topics, that carries a bare list of RemediationItem
 * objects so a collection of items can be written or read as one document.
 */
package com.ralnoro.dm.remediation.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "topics")
public class RemediationTopics implements Serializable {

    private static final long serialVersionUID = 1L;

    // Child collection
    private List<RemediationItem> topics;

    /** Default Constructor needed by JAXB */
    public RemediationTopics() {
    }

    /**
     * Each item becomes a topic element directly under the root with no extra wrapper element; the
     * list is null until setTopics is called.
     */
    @XmlElement(name = "topic")
    public List<RemediationItem> getTopics() {
        return this.topics;
    }

    public void setTopics(List<RemediationItem> topics) {
        this.topics = topics;
    }
}
