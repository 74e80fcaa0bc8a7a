/*
 * Lists, adds and removes the participants of a retro. Each add or remove is made on behalf of an
 * acting user, who must already be a participant; removing oneself raises
 * CannotRemoveYourselfException.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services;

import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroParticipantBean;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.CannotRemoveYourselfException;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.NotAParticipantException;

public interface RetroParticipantsService {

    RetroParticipantBean[] getRetroParticipants(Integer retroId);

    RetroParticipantBean addRetroParticipant(Integer retroId, String userId, RetroParticipantBean participant) throws NotAParticipantException;

    void deleteRetroParticipant(Integer retroId, String userId, RetroParticipantBean participant) throws NotAParticipantException, CannotRemoveYourselfException;
}
