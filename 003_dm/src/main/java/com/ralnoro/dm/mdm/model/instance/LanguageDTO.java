/*
 * Copies a Language model's id, label, two locale codes and default flag into a bean for the
 * client; every field is an immutable value, so later changes to the model do not reach the DTO.
 */
package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.Language;

/**
 * DTO of a language of the MDM hub.
 */
public class LanguageDTO {

    private Integer id;
    private String label;
    /**
     * The language carries two locale codes, qkbLocale and isoLocale, side by side; both are
     * copied unchanged.
     */
    private String qkbLocale;
    private String isoLocale;
    private Character defaultFlag;

    public LanguageDTO() {
    }

    /**
     * Reads each getter of the model once; a null model throws NullPointerException at the first
     * call.
     */
    public LanguageDTO(Language model) {
        this.id = model.getId();
        this.label = model.getLabel();
        this.qkbLocale = model.getQkbLocale();
        this.isoLocale = model.getIsoLocale();
        this.defaultFlag = model.getDefaultFlag();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getQkbLocale() {
        return qkbLocale;
    }

    public void setQkbLocale(String qkbLocale) {
        this.qkbLocale = qkbLocale;
    }

    public String getIsoLocale() {
        return isoLocale;
    }

    public void setIsoLocale(String isoLocale) {
        this.isoLocale = isoLocale;
    }

    public Character getDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(Character defaultFlag) {
        this.defaultFlag = defaultFlag;
    }
}
