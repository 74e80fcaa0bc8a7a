package com.valvofen.plugins.easyagile.userstorymaps.services;

import com.valvofen.plugins.easyagile.userstorymaps.ao.Retro;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroCategory;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroColumn;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItem;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItemComment;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroMood;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroVote;
import com.valvofen.plugins.easyagile.userstorymaps.resource.AddRetroItemReactionBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.CreateActionItemBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroCategoryBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroColumnBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroItemBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroItemCommentBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroMoodBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroVoteBean;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.RetroItemNotFoundException;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.RetroItemReactionNotFoundException;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.RetroNotFoundException;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.RetroPermissionException;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Operations on retrospectives and their columns, moods, categories, items, votes, comments and
 * reactions.
 */
public interface RetroService {
    // Retrospective start
    RetroBean getRetroBeanById(Integer retroId);

    /**
     * Writes that change what a retro bean shows need this call, or readers keep getting the
     * cached bean.
     */
    void invalidateRetroBean(Integer retroId);

    void invalidateAllRetroBeans();

    Retro createNamedRetro(Integer boardId, String name);

    Retro getRetroById(Integer retroId);

    Retro[] getRetrosByBoardId(Integer boardId);

    Retro[] getRetrosByBoardId(Integer boardId, Integer maxResults);

    /**
     * Returns the board's retro for this sprint if there is one. Otherwise it creates one that
     * inherits columns, layout, template and participants from the board's latest retro.
     */
    Retro getOrCreateRetroForSprint(Integer boardId, Integer sprintId);

    @Nonnull
    Optional<Retro> getRetroForSprint(@Nonnull Integer boardId, @Nonnull Integer sprintId);

    Retro updateRetro(Retro retro, RetroBean retroBean);

    RetroBean convertRetroToBean(Retro retro);

    RetroBean[] convertRetroArrayToBeans(Retro[] retros);

    /**
     * Returns a copy. When the user may not view the retro, moods are emptied and only items in
     * the first action column remain.
     */
    @Nonnull
    RetroBean filterRetroBeanForUser(@Nonnull final RetroBean retroBean, @Nonnull final String userId);

    @Nonnull
    RetroBean[] filterRetroBeansForUser(@Nonnull final RetroBean[] retroBeans, @Nonnull final String userId);

    /**
     * True when the retro is open, has no status, does not exist, or lists the user as a
     * participant.
     */
    @Nonnull
    Boolean doesUserHavePermissionToViewRetro(@Nonnull final Integer retroId, @Nonnull final String userId);

    RetroBean[] getAllRetros();
    // Retrospective end

    // Retro column start
    RetroColumn createRetroColumn(RetroColumnBean retroColumnBean, Retro retro);

    RetroColumn getRetroColumn(Integer retroColumnId);

    void updateRetroColumn(RetroColumnBean retroColumnBean) throws Exception;

    RetroColumnBean[] convertRetroColumnsToBean(RetroColumn[] retroColumns);

    RetroColumnBean convertRetroColumnToBean(RetroColumn retroColumn);
    // Retro column end

    // Retro mood start
    RetroMoodBean convertRetroMoodToBean(RetroMood retroMood);

    RetroMoodBean[] createOrUpdateRetroMood(RetroMoodBean retroMoodBean, Retro retro);

    void deleteRetroMood(String userId, Retro retro);
    // Retro mood end

    // Retro categories start
    String[] getDefaultRetroCategories(Integer boardId);

    RetroCategoryBean convertRetroCategoryToBean(RetroCategory retroCategory);

    RetroCategoryBean[] convertRetroCategoriesToBean(RetroCategory[] retroCategories);

    RetroCategory[] getRetroCategories(Integer boardId);

    RetroCategoryBean[] getAllRetroCategories();

    RetroCategory createRetroCategory(RetroCategoryBean retroCategoryBean, Integer boardId);

    RetroCategory getRetroCategoryById(Integer retroCategoryId);

    void deleteRetroCategory(Integer retroCategoryId);
    // Retro categories end

    // Retro open/close start
    @Nonnull
    RetroBean closeRetro(@Nonnull final String userId, @Nonnull final Integer retroId) throws RetroNotFoundException, RetroPermissionException;

    /**
     * An already open retro comes back unchanged. Reopening a closed retro that has items requires
     * the caller to be a participant.
     */
    @Nonnull
    RetroBean openRetro(@Nonnull final String userId, @Nonnull final Integer retroId) throws RetroNotFoundException, RetroPermissionException;
    // Retro open/close end

    // Retro items start
    RetroItem createRetroItem(RetroItemBean retroItemBean) throws Exception;

    Optional<RetroItem> getRetroItemById(Integer retroItemId);

    /**
     * Returns an empty array when the sprint has no retro. Non-action items are removed when the
     * user may not view the retro.
     */
    RetroItem[] getRetroItemsByBoardIdAndSprintId(Integer boardId, Integer sprintId, String currentUserId);

    RetroItem[] getAllRetroItems();

    void updateRetroItem(RetroItem retroItem, RetroItemBean retroItemBean);

    void deleteRetroItem(RetroItem retroItem);

    @Nonnull
    RetroItemBean convertRetroItemToBean(RetroItem retroItem);

    RetroItem createActionItem(CreateActionItemBean actionItemBean) throws Exception;
    // Retro items end

    // Retro votes start
    RetroItem createOrUpdateRetroVote(RetroItem retroItem, RetroVoteBean retroVoteBean);

    RetroVote[] getAllRetroVotes();
    // Retro votes end

    // Retro comments start
    RetroItem createRetroItemComment(RetroItem retroItem, RetroItemCommentBean retroItemCommentBean);

    void deleteRetroItemComment(Integer retroItemCommentId);

    Optional<RetroItemComment> getRetroItemCommentById(Integer retroItemCommentId);
    // Retro comments end

    // Retro item reactions start
    /**
     * Adds a reaction to a retro item for a specified user.
     *
     * @param retroItemId the ID of the retro item
     * @param currentUserId the ID of the current user
     * @param reactionBean the reaction bean containing reaction details
     * @return updated retro item bean with the reaction added
     * @throws Exception if an error occurs
     * @throws RetroPermissionException if the user does not have permission
     * @throws RetroItemNotFoundException if the retro item is not found
     */
    @Nonnull
    RetroItemBean addRetroItemReaction(@Nonnull Integer retroItemId, @Nonnull String currentUserId, @Nonnull AddRetroItemReactionBean reactionBean)
            throws Exception, RetroPermissionException, RetroItemNotFoundException;

    /**
     * Deletes a reaction from a retro item for a specified user.
     *
     * @param reactionId the ID of the reaction
     * @param currentUserId the ID of the current user
     * @return updated retro item bean with the reaction removed
     * @throws RetroItemReactionNotFoundException if the reaction is not found
     * @throws RetroPermissionException if the user does not have permission
     */
    @Nonnull
    RetroItemBean deleteRetroItemReaction(@Nonnull Integer reactionId, @Nonnull String currentUserId)
            throws RetroItemReactionNotFoundException, RetroPermissionException;
    // Retro item reactions end
}
