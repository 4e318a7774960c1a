package br.onion.model;

import java.io.Serializable;

/**
 * A kind of service a restaurant offers; name is the slug "indoor", "take-out" or "delivery".
 * Equality uses the name only, so a probe built with any id matches.
 */
public class ServiceKind implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;

    public ServiceKind(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ServiceKind)) {
            return false;
        }
        ServiceKind other = (ServiceKind) object;
        return name == null ? other.name == null : name.equals(other.name);
    }
}
