// Stand-in for the host platform's MainEntityType (kd.bos.entity): an entity's name and display name.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final LocaleString displayName;

    MainEntityType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
