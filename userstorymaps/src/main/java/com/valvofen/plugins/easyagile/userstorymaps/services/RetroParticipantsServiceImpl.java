/*
 * Stores retro participants as RetroParticipant rows linked to a Retro and finds them by RETRO_ID.
 * Add and delete both load the full participant list once and check that the acting user is in it.
 * They then work on that same in-memory list before writing through ActiveObjects. Beans expose
 * only the participant's user id.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services;

import com.valvofen.plugins.easyagile.userstorymaps.ao.Retro;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroParticipant;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroParticipantBean;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.CannotRemoveYourselfException;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.NotAParticipantException;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.Txn;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RetroParticipantsServiceImpl implements RetroParticipantsService {

    @ComponentImport
    private ActiveObjects ao;

    @Autowired
    public RetroParticipantsServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public RetroParticipantBean[] getRetroParticipants(Integer retroId) {
        return getParticipants(retroId).stream()
                .map(this::convertToBean)
                .toArray(RetroParticipantBean[]::new);
    }

    @Override
    public RetroParticipantBean addRetroParticipant(Integer retroId, String userId, RetroParticipantBean participant) throws NotAParticipantException {
        List<RetroParticipant> participants = getParticipants(retroId);
        Boolean isCurrentUserAParticipant = participants.stream().anyMatch(p -> p.getUserId().equals(userId));
        if (!isCurrentUserAParticipant) {
            throw new NotAParticipantException();
        }

        // Adding someone who is already listed creates no row and returns the existing entry, so
        // repeating the call yields the same single row.
        Optional<RetroParticipant> existingParticipant = participants.stream().filter(p -> p.getUserId().equals(participant.userId)).findFirst();

        if (existingParticipant.isPresent()) {
            return convertToBean(existingParticipant.get());
        }

        Transaction txn = Txn.begin();

        Retro retro = ao.get(Retro.class, retroId);

        RetroParticipant newParticipant = ao.create(RetroParticipant.class);
        newParticipant.setRetro(retro);
        newParticipant.setUserId(participant.userId);
        newParticipant.save();

        txn.commit();

        return convertToBean(newParticipant);
    }

    @Override
    public void deleteRetroParticipant(Integer retroId, String userId, RetroParticipantBean participant)
            throws NotAParticipantException, CannotRemoveYourselfException {

        // The self-removal check comes before the membership check. A non-participant who names
        // themselves therefore gets CannotRemoveYourselfException, not NotAParticipantException.
        if (userId.equals(participant.userId)) {
            throw new CannotRemoveYourselfException();
        }

        List<RetroParticipant> participants = getParticipants(retroId);
        Boolean isCurrentUserAParticipant = participants.stream().anyMatch(p -> p.getUserId().equals(userId));
        if (!isCurrentUserAParticipant) {
            throw new NotAParticipantException();
        }

        // Every row for the target user is removed, so duplicates go together. A target who is not
        // listed leaves nothing to delete and the method returns without opening a transaction.
        RetroParticipant[] rowsToRemove = participants.stream()
                .filter(p -> p.getUserId().equals(participant.userId))
                .toArray(RetroParticipant[]::new);

        if (rowsToRemove.length == 0) {
            return;
        }

        Transaction txn = Txn.begin();
        ao.delete(rowsToRemove);
        txn.commit();
    }

    private RetroParticipantBean convertToBean(RetroParticipant participant) {
        RetroParticipantBean bean = new RetroParticipantBean();
        bean.userId = participant.getUserId();
        return bean;
    }

    /**
     * Arrays.asList wraps the found array in a fixed-size list, which callers here only stream and
     * never modify.
     */
    private List<RetroParticipant> getParticipants(Integer retroId) {
        RetroParticipant[] participants = ao.find(RetroParticipant.class, Query.select()
                .where("RETRO_ID = ?", retroId));
        return Arrays.asList(participants);
    }
}
