/*
 * Reads and writes the per-board settings records, which hold third-level link settings and extra
 * card fields, and converts them to beans.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services;

import com.valvofen.plugins.easyagile.userstorymaps.ao.BoardSettings;
import com.valvofen.plugins.easyagile.userstorymaps.resource.BoardSettingsBean;

public interface BoardSettingsService {
    public BoardSettings createOrUpdateBoardSettings(BoardSettingsBean boardSettingsBean);
    public BoardSettings resetBoardSettings(BoardSettingsBean boardSettingsBean);
    public BoardSettings getBoardSettings(Integer boardId);
    public BoardSettings[] getAllBoardSettings();
    public BoardSettingsBean toBean(BoardSettings boardSettings);
}
