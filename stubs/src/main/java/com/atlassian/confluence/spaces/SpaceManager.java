// Stand-in for the host's Confluence API: finds spaces.
package com.atlassian.confluence.spaces;

public interface SpaceManager {
    Space getSpace(String spaceKey);

    Space getSpace(long id);
}
