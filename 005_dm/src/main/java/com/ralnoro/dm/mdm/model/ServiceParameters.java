/*
 * Read-only view of a service's input and output field lists, with a Mutable subinterface that
 * builds them field by field or as whole lists.
 */
package com.ralnoro.dm.mdm.model;

import java.util.List;

/**
 * Holder for the passed/returned parameters.
 */
public interface ServiceParameters {

    public List<ServiceField> getInputs();

    public List<ServiceField> getOutputs();

    /**
     * Looks up a field by name in the list passed in, such as the one from getInputs or
     * getOutputs.
     */
    public ServiceField getField(List<ServiceField> list, String name);

    public interface Mutable extends ServiceParameters {

        public void addInput(ServiceField field);

        public void setInputs(List<ServiceField> inputs);

        public void addOutput(ServiceField field);

        public void setOutputs(List<ServiceField> outputs);
    }

}
