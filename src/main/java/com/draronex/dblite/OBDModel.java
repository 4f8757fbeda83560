package com.draronex.dblite;

/**
 * One DTC database record: the code, where it belongs and what it means in the chosen language.
 */
public class OBDModel {
    private String code;
    private String system;
    private String subSystem;
    private String description;

    public OBDModel(String code, String system, String subSystem, String description) {
        this.code = code;
        this.system = system;
        this.subSystem = subSystem;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getSystem() {
        return system;
    }

    public String getSubSystem() {
        return subSystem;
    }

    public String getDescription() {
        return description;
    }
}
