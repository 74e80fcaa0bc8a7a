/*
 * Active Objects entity holding per-space blog-watcher settings: whether opt-outs are disabled,
 * looked up through the indexed space key column.
 */
package com.valvofen.plugins.betterblogs.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;

@Indexes(
        {
                @Index(name="space", methodNames={"getSpaceKey"}),
                @Index(name="opt_out", methodNames="isOptOutDisabled")
        }
)
@Preload
public interface SpaceOptions extends Entity {
    public String getSpaceKey();
    public void setSpaceKey(String spaceKey);

    /**
     * By default, opt-outs are enabled
     */
    @Default("false")
    public boolean isOptOutDisabled();
    // Writing true here makes the opt-out service report no opted-out users for the space,
    // although the stored opt-out rows are kept.
    public void setOptOutDisabled(boolean isOptOutDisabled);
}
