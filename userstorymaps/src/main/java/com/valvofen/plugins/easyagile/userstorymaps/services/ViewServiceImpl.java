/*
 * Stores saved views and their filter rows through Active Objects, wraps each write in a Jira
 * transaction, and converts entities into beans. Filter values are JSON trees in beans and JSON
 * strings on ViewFilter rows. Two helpers convert between the two forms, logging and returning
 * null on failure. createView saves the view and then each filter linked to it. updateView
 * reconciles filters by reusing matches, inserting new ones and deleting leftovers, and deleteView
 * removes the filters before the view itself.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services;

import com.valvofen.plugins.easyagile.userstorymaps.ao.View;
import com.valvofen.plugins.easyagile.userstorymaps.ao.ViewFilter;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ViewBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ViewFilterBean;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.Txn;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ViewServiceImpl implements ViewService {
    /**
     * The logger is keyed by the interface class, so entries appear under ViewService rather than
     * this class.
     */
    private static final Logger log = LoggerFactory.getLogger(ViewService.class);

    @ComponentImport
    private ActiveObjects ao;

    @Autowired
    public ViewServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Any serialization failure is logged and null is returned, so a filter can be stored with a
     * null value instead of the write failing.
     */
    private String getJsonAsString(JsonNode value) {
        try {
            return new ObjectMapper().writeValueAsString(value);
        } catch (Exception e) {
            log.error("Error parsing filter value JSON in Easy Agile TeamRhythm views service", e);
            return null;
        }
    }

    /**
     * A stored value that cannot be parsed becomes a null value in the bean instead of an
     * exception.
     */
    private JsonNode getStringAsJson(String value) {
        try {
            return new ObjectMapper().readTree(value);
        } catch (Exception e) {
            log.error("Error assembling filter value JSON in Easy Agile TeamRhythm views service", e);
            return null;
        }
    }

    public View getViewById(Integer viewId) {
        return ao.get(View.class, viewId);
    }

    public View[] getViewsByBoardId(Integer boardId) {
        return ao.find(View.class, Query.select().where("BOARD_ID = ?", boardId));
    }

    public View[] getAllViews() {
        return ao.find(View.class, Query.select());
    }

    /**
     * ao.create makes the row, but the setters below are not persisted until the caller calls
     * save().
     */
    private ViewFilter getUnsavedViewFilter(View view, ViewFilterBean viewFilterBean) {
        ViewFilter viewFilter = ao.create(ViewFilter.class);

        viewFilter.setField(viewFilterBean.field);
        viewFilter.setLevel(viewFilterBean.level);
        viewFilter.setValue(getJsonAsString(viewFilterBean.value));
        viewFilter.setView(view);

        return viewFilter;
    }

    @Override
    public View createView(ViewBean viewBean, String userKey) {
        // If anything throws before commit, the finally block rolls back, undoing the view row
        // along with any filters already saved.
        Transaction txn = Txn.begin();
        try {
            View view = ao.create(View.class);
            view.setName(viewBean.name);
            view.setBoardId(viewBean.boardId);
            view.setOwnerId(userKey);
            view.setCreatedAt(new Date());
            view.save();
            // viewBean.filters must be non-null here; a null array throws and the whole creation
            // is rolled back.
            for (ViewFilterBean viewFilterBean : viewBean.filters) {
                ViewFilter viewFilter = getUnsavedViewFilter(view, viewFilterBean);
                viewFilter.save();
            }
            txn.commit();
            return view;
        } finally {
            txn.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Example: the view has filters 1 (field A) and 2 (field B), and the beans are A and C. Filter
     * 1 gets the new value, a new filter for C is saved, and filter 2 is deleted as dangling.
     */
    private void updateViewFilters(View view, ViewFilterBean[] viewFilters) {
        ViewFilter[] existingFilters = view.getFilters();

        // used for determining dangling filters to delete
        List<Integer> savedFilterIds = Lists.newArrayList();

        for (ViewFilterBean viewFilterBean : viewFilters) {

            // Only the value of a matched filter is overwritten; its field and level stay as
            // stored. If two beans match the same filter, the last value wins.
            Optional<ViewFilter> existingFilterResult = Arrays.stream(existingFilters).filter(existing -> viewFilterBean.isEqual(existing)).findFirst();
            ViewFilter viewFilter = null;

            if (existingFilterResult.isPresent()) {
                viewFilter = existingFilterResult.get();
                viewFilter.setValue(getJsonAsString(viewFilterBean.value));
            } else {
                viewFilter = getUnsavedViewFilter(view, viewFilterBean);
            }

            viewFilter.save();
            // New filter ids are recorded here too, but only existingFilters is scanned for
            // deletion, so new rows are never removed.
            savedFilterIds.add(viewFilter.getID());
        }

        // we delete filters that weren't saved during the iterative loop above
        Arrays.stream(existingFilters).filter(existing -> !savedFilterIds.contains(existing.getID())).forEach(dangling -> {
            ao.delete(dangling);
        });
    }

    /**
     * A null name or a null filters array leaves that part unchanged, while an empty array deletes
     * every filter of the view.
     */
    public void updateView(Integer viewId, ViewBean updatedView) {
        Transaction txn = Txn.begin();
        try {
            View view = ao.get(View.class, viewId);

            if (updatedView.name != null) {
                view.setName(updatedView.name);
            }

            if (updatedView.filters != null) {
                updateViewFilters(view, updatedView.filters);
            }

            view.save();
            txn.commit();
        } finally {
            txn.finallyRollbackIfNotCommitted();
        }

    }

    public void deleteView(Integer viewId) {
        // Filters are deleted before the view, so no filter is left referencing a removed view; a
        // failure rolls back both.
        Transaction txn = Txn.begin();
        try {
            View view = ao.get(View.class, viewId);
            for (ViewFilter viewFilter : view.getFilters()) {
                ao.delete(viewFilter);
            }
            ao.delete(view);
            txn.commit();
        } finally {
            txn.finallyRollbackIfNotCommitted();
        }
    }

    private ViewFilterBean toBean(ViewFilter viewFilter) {
        ViewFilterBean viewFilterBean = new ViewFilterBean();
        viewFilterBean.field = viewFilter.getField();
        viewFilterBean.level = viewFilter.getLevel();
        viewFilterBean.value = getStringAsJson(viewFilter.getValue());
        return viewFilterBean;
    }

    /**
     * Defaults to including the view's filters.
     */
    public ViewBean toBean(View view, String userKey) {
        return toBean(view, userKey, true);
    }

    public ViewBean toBean(View view, String userKey, boolean includeFilters) {
        ViewBean viewBean = new ViewBean();
        viewBean.id = view.getID();
        viewBean.boardId = view.getBoardId();
        viewBean.name = view.getName();
        // StringUtils.equals treats two nulls as equal, so a null userKey counts as owner of a
        // view whose owner id is null.
        viewBean.isOwner = StringUtils.equals(userKey, view.getOwnerId());
        viewBean.createdAt = view.getCreatedAt();
        viewBean.owner = view.getOwnerId();

        // Filters are not loaded, and the filters field keeps whatever new ViewBean() gave it.
        if (!includeFilters) {
            return viewBean;
        }

        // The empty typed array makes toArray return a ViewFilterBean[], and a view with no
        // filters gets an empty array, not null.
        viewBean.filters = new ViewFilterBean[0];
        List<ViewFilterBean> filterBeanList = Lists.newArrayList();

        for (ViewFilter filter : view.getFilters()) {
            filterBeanList.add(toBean(filter));
        }

        viewBean.filters = filterBeanList.toArray(viewBean.filters);

        return viewBean;
    }

}
