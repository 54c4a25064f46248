// Stand-in for the platform's REST link model.
package com.ralnoro.commons.rest.links;

/**
 * A link of a REST resource: HTTP method, relation, URI, href and media type.
 */
public class Link {

    private String method;
    private String rel;
    private String uri;
    private String href;
    private String type;

    public Link() {
    }

    public Link(String method, String rel, String uri) {
        this.method = method;
        this.rel = rel;
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
