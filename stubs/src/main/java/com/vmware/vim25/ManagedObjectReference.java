// Shadow of yavijava 6.0.05's class of this name (same fields and members), adding the
// getValue()/setValue(String) accessors of the JAX-WS style API that the controller calls.
package com.vmware.vim25;

public class ManagedObjectReference {
    public String val;
    public String type;

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getValue() {
        return val;
    }

    public void setValue(String value) {
        this.val = value;
    }

    public String get_value() {
        return val;
    }

    public void set_value(String value) {
        this.val = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ManagedObjectReference other = (ManagedObjectReference) obj;
        return other.getType().equals(getType()) && other.getVal().equals(getVal());
    }

    @Override
    public int hashCode() {
        return val.hashCode() + type.hashCode();
    }

    @Override
    public String toString() {
        return type + ":" + val;
    }
}
