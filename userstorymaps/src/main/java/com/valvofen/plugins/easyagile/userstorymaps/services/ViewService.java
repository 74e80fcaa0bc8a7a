/*
 * Declares the operations for reading, creating, updating and deleting saved views by id or board,
 * and for converting a stored view into a bean for a given user.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services;

import com.valvofen.plugins.easyagile.userstorymaps.ao.View;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ViewBean;

public interface ViewService {
    View getViewById(Integer id);
    View[] getViewsByBoardId(Integer id);
    View[] getAllViews();

    View createView(ViewBean newViewBean, String userKey);
    void updateView(Integer id, ViewBean updatedView);
    void deleteView(Integer id);
    ViewBean toBean(View view, String userKey);
    ViewBean toBean(View view, String userKey, boolean includeFilters);
}
