/*
 * ActiveObjects entity for one field, level and value condition belonging to a View.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("ViewFilter")
public interface ViewFilter extends Entity {

    String getField();
    void setField(String field);

    String getLevel();
    void setLevel(String level);

    String getValue();
    void setValue(String value);

    View getView();
    void setView(View view);
}
