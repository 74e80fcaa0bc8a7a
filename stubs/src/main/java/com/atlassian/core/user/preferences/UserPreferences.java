// Stand-in for the host's user preferences API: reads a user's preferences from their property set.
package com.atlassian.core.user.preferences;

import com.opensymphony.module.propertyset.PropertySet;

public class UserPreferences {
    private final PropertySet propertySet;

    public UserPreferences(PropertySet propertySet) {
        this.propertySet = propertySet;
    }

    public boolean getBoolean(String key) {
        return propertySet != null && propertySet.exists(key) && propertySet.getBoolean(key);
    }
}
