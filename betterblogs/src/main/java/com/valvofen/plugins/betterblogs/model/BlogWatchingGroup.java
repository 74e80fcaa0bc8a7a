/*
 * Active Objects entity linking a group name to a space key, marking that group as watching the
 * space's blog; both columns are indexed.
 */
package com.valvofen.plugins.betterblogs.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;

@Indexes(
        {
                @Index(name="space", methodNames={"getSpaceKey"}),
                @Index(name="group", methodNames={"getGroupName"})
        }
)
@Preload
public interface BlogWatchingGroup extends Entity {
    public String getSpaceKey();
    public void setSpaceKey(String spaceKey);

    public String getGroupName();
    public void setGroupName(String groupName);
}
