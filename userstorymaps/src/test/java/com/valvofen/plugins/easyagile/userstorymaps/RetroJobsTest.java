/*
 * Drives the retrospective and action-item endpoints through the base helpers, checking status
 * codes, returned beans and what each user may see. Tests switch the current user to u2, u3 or
 * null to check the rules for participants, non-participants and callers with no login. Where a
 * test needs one retro to be the newest on the board, it sleeps 10 ms before creating it. One test
 * writes directly through ActiveObjects to push generated column ids past the `Integer` cache
 * range.
 */
package com.valvofen.plugins.easyagile.userstorymaps;

import com.valvofen.plugins.easyagile.userstorymaps.ao.ActionItemStatus;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroColumn;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItem;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroStatus;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ActionItemResource;
import com.valvofen.plugins.easyagile.userstorymaps.resource.AddRetroItemReactionBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.BoardSettingsBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.BoardSettingsResource;
import com.valvofen.plugins.easyagile.userstorymaps.resource.CreateActionItemBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.EditActionItemBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ErrorBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroCategoryBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroColumnBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroItemBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroItemCommentBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroMoodBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroParticipantBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroVoteBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ViewBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ViewResource;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Retrospectives: retros, close and open, participants, moods, columns, categories, items, votes, comments,
 * reactions and action items.
 */
class RetroJobsTest extends JiraPluginTestBase {

    private static List<String> names(RetroColumnBean[] columns) {
        // Keeps array order, so each list comparison also checks column order.
        return Arrays.stream(columns).map(column -> column.name).collect(Collectors.toList());
    }

    @Test
    void retrosAreCreatedReadAndUpdated() throws Exception {
        RetroBean retro = createRetro(1, "R1");
        // A new retro has five default columns in this order; index 3 is hidden and index 4 is the
        // action column.
        assertEquals(List.of("Start", "Stop", "Continue", "Click to add title", "Action"), names(retro.columns));
        assertTrue(retro.columns[3].isHidden);
        assertTrue(retro.columns[4].isActionColumn);
        assertEquals(7, retro.categories.length);
        assertEquals(RetroStatus.OPEN, retro.status);
        assertEquals("R1", getRetro(retro).name);
        // An id with no retro answers 404 rather than an error entity with 200.
        assertEquals(404, retros.getRetroById("99999").getStatus());

        RetroBean unnamed = new RetroBean();
        unnamed.boardId = 1;
        // A create request without a name is rejected with 400.
        assertEquals(400, retros.createNamedRetro(unnamed).getStatus());

        // Separates creation times so the sprint retro below is newer than R1.
        Thread.sleep(10);
        // Reading board 1, sprint 5 creates a retro for that sprint when none exists, and the
        // second read at the next line returns the same id rather than a new one.
        RetroBean sprintRetro = entity(200, retros.getRetroByBoardAndSprint("1", "5"));
        assertEquals(5, sprintRetro.sprintId);
        assertEquals(sprintRetro.id, ((RetroBean) entity(200, retros.getRetroByBoardAndSprint("1", "5"))).id);
        // With "1" as the second argument, one retro comes back, and it is the newer sprint retro,
        // not R1.
        RetroBean[] newest = entity(200, retros.getRetrosByBoardId("1", "1"));
        assertEquals(1, newest.length);
        assertEquals(sprintRetro.id, newest[0].id);

        RetroBean update = new RetroBean();
        update.name = "R2";
        update.layout = "GRID";
        RetroBean updated = entity(200, retros.updateRetro(String.valueOf(retro.id), update));
        assertEquals("R2", updated.name);
        assertEquals("GRID", getRetro(retro).layout);
        update.layout = "FOO";
        // Only known layout names are accepted; "GRID" passes and "FOO" answers 400.
        assertEquals(400, retros.updateRetro(String.valueOf(retro.id), update).getStatus());
    }

    @Test
    void aNewRetroTakesTheColumnsLayoutAndParticipantsOfTheLatest() throws Exception {
        // R1 gets the GRID layout and a renamed first column, then is closed and reopened. R2 on
        // the same board must copy all three things: columns, layout and participants.
        RetroBean retro = createRetro(1, "R1");
        RetroBean update = new RetroBean();
        update.layout = "GRID";
        retros.updateRetro(String.valueOf(retro.id), update);
        RetroColumnBean start = column(retro, "Start");
        start.name = "Begin";
        retros.updateRetroColumn(String.valueOf(start.id), start);
        // Closing records u1 as a participant, as the closed-retro test below shows; R2's
        // participants then start with key-u1.
        close(retro);
        retros.openRetro(retro.id);

        // Keeps R1 and R2 creation times apart so R1 is the latest retro when R2 is created.
        Thread.sleep(10);
        RetroBean next = createRetro(1, "R2");
        assertEquals(List.of("Begin", "Stop", "Continue", "Click to add title", "Action"), names(next.columns));
        assertEquals("GRID", next.layout);
        RetroParticipantBean[] participants = entity(200, retros.getRetroParticipants(String.valueOf(next.id)));
        assertEquals("key-u1", participants[0].userId);
    }

    @Test
    void aClosedRetroShowsOnlyActionItemsToNonParticipants() {
        RetroBean retro = createRetro(1, "R1");
        RetroItemBean idea = addItem(retro, "Start", "idea");
        RetroItemBean action = addItem(retro, "Action", "do it");
        RetroMoodBean mood = new RetroMoodBean();
        mood.moodValue = 4;
        // Mood value 4 is stored so the test can check below that u2 sees no moods after close.
        retros.createOrUpdateRetroMood(String.valueOf(retro.id), mood);

        assertEquals(RetroStatus.CLOSED, close(retro).status);
        RetroParticipantBean[] participants = entity(200, retros.getRetroParticipants(String.valueOf(retro.id)));
        assertEquals("key-u1", participants[0].userId);

        // u2 never took part, so after close u2 sees no moods and only items in the action column.
        // Adding items, reading the "Start" item and reopening all answer 403.
        host.setCurrentUser(u2);
        RetroBean seen = getRetro(retro);
        assertEquals(0, seen.moods.length);
        assertEquals(List.of(action.id), Arrays.stream(seen.items).map(item -> item.id).collect(Collectors.toList()));
        assertEquals(403, items.createRetroItem(itemBean(retro, "Start", "more")).getStatus());
        assertEquals(403, items.getRetroItemById(String.valueOf(idea.id), null).getStatus());
        assertEquals(403, retros.openRetro(retro.id).getStatus());

        host.setCurrentUser(u1);
        // As a participant, u1 may reopen; reopening answers 201 like closing does.
        assertEquals(RetroStatus.OPEN, ((RetroBean) entity(201, retros.openRetro(retro.id))).status);
    }

    @Test
    void participantsAreAddedAndRemovedByParticipants() {
        RetroBean retro = createRetro(1, "R1");
        close(retro);
        String retroId = String.valueOf(retro.id);
        RetroParticipantBean u2Participant = new RetroParticipantBean();
        u2Participant.userId = "key-u2";
        // A participant of a closed retro adds another user; the list keeps the order key-u1,
        // key-u2.
        assertEquals(201, retros.addRetroParticipant(retroId, u2Participant).getStatus());
        RetroParticipantBean[] participants = entity(200, retros.getRetroParticipants(retroId));
        assertEquals(List.of("key-u1", "key-u2"), Arrays.stream(participants).map(p -> p.userId).collect(Collectors.toList()));

        host.setCurrentUser(u3);
        RetroParticipantBean u3Participant = new RetroParticipantBean();
        u3Participant.userId = "key-u3";
        // u3 is not a participant, so adding itself answers 400 rather than 403.
        assertEquals(400, retros.addRetroParticipant(retroId, u3Participant).getStatus());

        host.setCurrentUser(u1);
        // Removing key-u1 while u1 is the current user answers 400, but removing key-u2 succeeds
        // and leaves one participant.
        assertEquals(400, retros.deleteRetroParticipant(retroId, "key-u1").getStatus());
        assertEquals(200, retros.deleteRetroParticipant(retroId, "key-u2").getStatus());
        participants = entity(200, retros.getRetroParticipants(retroId));
        assertEquals(1, participants.length);
    }

    @Test
    void eachUserHasOneMood() {
        RetroBean retro = createRetro(1, "R1");
        String retroId = String.valueOf(retro.id);
        RetroMoodBean mood = new RetroMoodBean();
        mood.moodValue = 3;
        RetroMoodBean[] moods = entity(201, retros.createOrUpdateRetroMood(retroId, mood));
        assertEquals("key-u1", moods[0].userId);
        assertEquals(3, moods[0].moodValue);
        mood.moodValue = 4;
        // A second mood from the same user replaces the first, so the array keeps one entry with
        // the new value.
        moods = entity(201, retros.createOrUpdateRetroMood(retroId, mood));
        assertEquals(1, moods.length);
        assertEquals(4, moods[0].moodValue);
        mood.moodValue = 7;
        // Values 3 and 4 are accepted; 7 and a null value answer 400.
        assertEquals(400, retros.createOrUpdateRetroMood(retroId, mood).getStatus());
        mood.moodValue = null;
        assertEquals(400, retros.createOrUpdateRetroMood(retroId, mood).getStatus());

        // Deleting with a null second argument removes the current user's mood; it answers 201 and
        // the retro then has no moods.
        assertEquals(201, retros.deleteRetroMood(retroId, null).getStatus());
        assertEquals(0, getRetro(retro).moods.length);
    }

    @Test
    void aColumnIsRenamed() {
        RetroBean retro = createRetro(1, "R1");
        RetroColumnBean stop = column(retro, "Stop");
        stop.name = "Drop";
        stop.description = "What should we drop?";
        stop.isHidden = true;
        // The update returns every column of the retro; "Drop" stays at index 1, so renaming does
        // not reorder.
        RetroColumnBean[] columns = entity(200, retros.updateRetroColumn(String.valueOf(stop.id), stop));
        assertEquals(List.of("Start", "Drop", "Continue", "Click to add title", "Action"), names(columns));
        assertEquals("What should we drop?", columns[1].description);
        assertTrue(columns[1].isHidden);
    }

    @Test
    void categoriesAreAddedOnceAndOnlyTheBoardsOwnAreDeleted() {
        RetroBean retro = createRetro(1, "R1");
        RetroCategoryBean request = new RetroCategoryBean();
        request.name = "Mood";
        RetroCategoryBean mood = entity(200, retros.createRetroCategory("1", request));
        // Creating a category with an existing name returns the existing category's id instead of
        // adding a second one.
        assertEquals(mood.id, ((RetroCategoryBean) entity(200, retros.createRetroCategory("1", request))).id);
        RetroCategoryBean[] categories = entity(200, retros.getRetroCategories("1"));
        // The seven defaults plus "Mood", with the new category last.
        assertEquals(8, categories.length);
        assertEquals("Mood", categories[7].name);

        // Index 1 is one of the seven defaults, so deleting it answers 400.
        ErrorBean error = entity(400, retros.deleteRetroCategoryById("1", String.valueOf(categories[1].id)));
        // Serialising the error bean with Gson checks the message text without relying on the
        // bean's field names.
        assertTrue(new com.google.gson.Gson().toJson(error).contains("Unable to delete default category"));

        RetroItemBean item = addItem(retro, "Start", "x");
        RetroItemBean update = new RetroItemBean();
        update.retroId = retro.id;
        update.categories = new RetroCategoryBean[] {mood};
        items.updateRetroItemById(String.valueOf(item.id), update);
        assertEquals("Mood", getItem(item).categories[0].name);

        assertEquals(200, retros.deleteRetroCategoryById("1", String.valueOf(mood.id)).getStatus());
        assertEquals(7, ((RetroCategoryBean[]) entity(200, retros.getRetroCategories("1"))).length);
        // Deleting the board's own category also removes it from items that used it.
        assertEquals(0, getItem(item).categories.length);
    }

    @Test
    void retroItemsAreCreatedReadUpdatedListedAndDeleted() {
        RetroBean retro = createRetro(1, "R1");
        RetroItemBean item = addItem(retro, "Start", "x");
        assertEquals("key-u1", item.createdBy);
        RetroItemBean anonymous = itemBean(retro, "Start", "secret");
        anonymous.anonymous = true;
        // An anonymous item comes back with no creator, while the item above records key-u1.
        assertNull(((RetroItemBean) entity(201, items.createRetroItem(anonymous))).createdBy);
        // A description of only whitespace is rejected with 400.
        assertEquals(400, items.createRetroItem(itemBean(retro, "Start", " ")).getStatus());
        assertEquals("x", getItem(item).description);

        RetroCategoryBean mood = new RetroCategoryBean();
        mood.name = "Mood";
        mood = entity(200, retros.createRetroCategory("1", mood));
        RetroItemBean update = new RetroItemBean();
        update.retroId = retro.id;
        update.description = "y";
        update.categories = new RetroCategoryBean[] {mood};
        assertEquals(200, items.updateRetroItemById(String.valueOf(item.id), update).getStatus());
        assertEquals("y", getItem(item).description);
        assertEquals("Mood", getItem(item).categories[0].name);

        RetroBean sprintRetro = entity(200, retros.getRetroByBoardAndSprint("1", "5"));
        RetroItemBean sprintItem = addItem(sprintRetro, "Stop", "in the sprint");
        // Only items of the sprint 5 retro are listed, not R1's item. Sprint 6 gives an empty list
        // with status 200.
        List<RetroItemBean> listed = entity(200, items.getRetroItemsByBoardAndSprint("1", "5"));
        assertEquals(List.of(sprintItem.id), listed.stream().map(i -> i.id).collect(Collectors.toList()));
        assertTrue(((List<?>) entity(200, items.getRetroItemsByBoardAndSprint("1", "6"))).isEmpty());

        RetroVoteBean vote = new RetroVoteBean();
        vote.value = 1;
        items.updateRetroVote(String.valueOf(item.id), vote);
        RetroItemCommentBean comment = new RetroItemCommentBean();
        comment.description = "c";
        items.createRetroItemComment(String.valueOf(item.id), comment);
        AddRetroItemReactionBean reaction = new AddRetroItemReactionBean();
        reaction.emoji = "+1";
        items.createOrUpdateReaction(item.id, reaction);
        // An item that has a vote, a comment and a reaction can still be deleted: 204, and then
        // 404 on read.
        assertEquals(204, items.deleteRetroItemById(String.valueOf(item.id)).getStatus());
        assertEquals(404, items.getRetroItemById(String.valueOf(item.id), null).getStatus());
    }

    @Test
    void votesCommentsAndReactions() {
        RetroBean retro = createRetro(1, "R1");
        RetroItemBean item = addItem(retro, "Start", "x");
        String itemId = String.valueOf(item.id);
        RetroVoteBean vote = new RetroVoteBean();
        vote.value = 1;
        RetroItemBean voted = entity(200, items.updateRetroVote(itemId, vote));
        assertEquals("key-u1", voted.votes[0].createdBy);
        vote.value = -1;
        // A second vote from the same user replaces the first, so there is still one vote, now -1.
        voted = entity(200, items.updateRetroVote(itemId, vote));
        assertEquals(1, voted.votes.length);
        assertEquals(-1, voted.votes[0].value);
        vote.value = 5;
        // Values 1 and -1 are accepted; 5 answers 400.
        assertEquals(400, items.updateRetroVote(itemId, vote).getStatus());

        RetroItemCommentBean comment = new RetroItemCommentBean();
        comment.description = "c";
        RetroItemBean commented = entity(200, items.createRetroItemComment(itemId, comment));
        assertEquals("c", commented.comments[0].description);
        // Deleting goes by comment id and returns the parent item with its remaining comments.
        RetroItemBean uncommented = entity(200, items.deleteRetroItemCommentById(String.valueOf(commented.comments[0].id)));
        assertEquals(0, uncommented.comments.length);

        AddRetroItemReactionBean reaction = new AddRetroItemReactionBean();
        reaction.emoji = "+1";
        items.createOrUpdateReaction(item.id, reaction);
        // The same emoji twice from the same user leaves one reaction.
        RetroItemBean reacted = entity(200, items.createOrUpdateReaction(item.id, reaction));
        assertEquals(1, reacted.reactions.length);
        // An item id with no item answers 404, and a whitespace-only emoji answers 400.
        assertEquals(404, items.createOrUpdateReaction(99999, reaction).getStatus());
        AddRetroItemReactionBean blank = new AddRetroItemReactionBean();
        blank.emoji = " ";
        assertEquals(400, items.createOrUpdateReaction(item.id, blank).getStatus());

        host.setCurrentUser(u2);
        // u2 did not add the reaction, so u2's delete answers 200 but the reaction stays.
        assertEquals(1, ((RetroItemBean) entity(200, items.deleteReaction(reacted.reactions[0].id))).reactions.length);
        host.setCurrentUser(u1);
        // u1 added the reaction, so u1's delete removes it.
        items.deleteReaction(reacted.reactions[0].id);
        assertEquals(0, getItem(item).reactions.length);
    }

    @Test
    void actionItemsLinkItemsAndStayVisibleInClosedRetros() {
        // Column ids above 127, which Integer no longer caches.
        ActiveObjects ao = host.bean(ActiveObjects.class);
        // 130 extra column rows are inserted before the retro is created; the check near the end
        // asserts its "Action" column id is above 127. Boxed ids in that range are separate
        // `Integer` objects, so only `equals` finds them equal.
        for (int i = 0; i < 130; i++) {
            ao.create(RetroColumn.class);
        }
        RetroBean retro = createRetro(1, "R1");
        RetroItemBean item = addItem(retro, "Start", "slow builds");
        ActionItemResource actions = host.create(ActionItemResource.class);
        CreateActionItemBean create = new CreateActionItemBean();
        create.retroId = retro.id;
        create.columnId = column(retro, "Action").id;
        create.description = "do";
        create.assignee = "key-u3";
        create.linkedRetroItems = new Integer[] {item.id};
        // An action item in the action column keeps its linked retro item ids and its assignee,
        // both in the response and on a later read.
        RetroItemBean actionItem = entity(201, actions.createActionItem(create));
        assertArrayEquals(new Integer[] {item.id}, actionItem.linkedRetroItems);
        assertEquals("key-u3", actionItem.assignee);
        assertEquals("key-u3", getItem(actionItem).assignee);

        create.columnId = column(retro, "Stop").id;
        create.description = "wrong column";
        // An action item aimed at a non-action column answers 500. The direct query by DESCRIPTION
        // then shows no item row was stored.
        assertEquals(500, actions.createActionItem(create).getStatus());
        assertEquals(0, ao.find(RetroItem.class, net.java.ao.Query.select().where("DESCRIPTION = ?", "wrong column")).length);

        EditActionItemBean edit = new EditActionItemBean();
        edit.assignee = Optional.of("key-u2");
        edit.status = Optional.of(ActionItemStatus.Complete);
        // The assignee and status set as `Optional` values are applied together.
        assertEquals(200, actions.updateActionItem(String.valueOf(actionItem.id), edit).getStatus());
        assertEquals("key-u2", getItem(actionItem).assignee);
        assertEquals(ActionItemStatus.Complete, getItem(actionItem).status);
        EditActionItemBean describe = new EditActionItemBean();
        describe.description = Optional.of("do now");
        assertEquals(200, actions.updateActionItem(String.valueOf(actionItem.id), describe).getStatus());
        // An edit that sets only the description leaves the assignee from the previous edit
        // unchanged.
        assertEquals("key-u2", getItem(actionItem).assignee);

        close(retro);
        host.setCurrentUser(u2);
        // Uses the column ids from the bean returned at creation, which the close does not change.
        assertTrue(column(retro, "Action").id > 127);
        // After close, non-participant u2 can still read the action item with its edited text. The
        // linked "Start" item it points to answers 403.
        assertEquals("do now", getItem(actionItem).description);
        assertEquals(403, items.getRetroItemById(String.valueOf(item.id), null).getStatus());
    }

    @Test
    void withoutALoggedInUserTheResourcesAnswerForbidden() {
        RetroBean retro = createRetro(1, "R1");
        // With no current user, every create call answers 403. Three of them send empty beans and
        // still get 403, not a validation error.
        host.setCurrentUser(null);
        RetroBean named = new RetroBean();
        named.boardId = 1;
        named.name = "R";
        assertEquals(403, retros.createNamedRetro(named).getStatus());
        assertEquals(403, items.createRetroItem(itemBean(retro, "Start", "x")).getStatus());
        assertEquals(403, host.create(ActionItemResource.class).createActionItem(new CreateActionItemBean()).getStatus());
        assertEquals(403, host.create(ViewResource.class).createView(new ViewBean()).getStatus());
        assertEquals(403, host.create(BoardSettingsResource.class).createBoardSettings("1", new BoardSettingsBean()).getStatus());
    }
}
