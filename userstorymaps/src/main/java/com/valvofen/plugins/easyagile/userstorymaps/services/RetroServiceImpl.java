/*
 * Stores and serves retrospective boards through ActiveObjects: retros with their columns, items,
 * votes, comments, reactions, moods and participants, plus categories kept per board. Many writes
 * run in a Jira transaction whose finally block rolls back unless commit was reached. Reads for
 * the UI go through a cache of fully converted RetroBean snapshots keyed by retro id; the loader
 * builds each snapshot from the database, and the status-changing and reaction methods drop the
 * cached entry after they commit. New retros copy their columns, layout, template, participants
 * and, for sprint retros, their status from the board's newest retro, or get five built-in columns
 * when the board has none. Access follows status and participation: anyone may view an open retro
 * but only participants a closed one, and filtering leaves everyone else no moods and only the
 * items in the first action column.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services;

import com.valvofen.plugins.easyagile.userstorymaps.ao.Retro;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroCategory;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroColumn;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItem;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItemCategory;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItemComment;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItemReaction;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItemToAction;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroMood;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroParticipant;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroStatus;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroVote;
import com.valvofen.plugins.easyagile.userstorymaps.resource.AddRetroItemReactionBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.CreateActionItemBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroCategoryBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroColumnBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroItemBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroItemCommentBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroItemReactionBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroMoodBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroVoteBean;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.RetroItemNotFoundException;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.RetroItemReactionNotFoundException;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.RetroNotFoundException;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.RetroPermissionException;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.Txn;
import com.atlassian.jira.util.map.CacheObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RetroServiceImpl implements RetroService {
  /**
   * Entries expire only after this many minutes without a read; every get resets the timer, so a
   * bean that is read often stays cached until something removes it.
   */
  private final Integer CACHE_TIMEOUT_MINUTES = 30;
  /**
   * Cache names are global to the cache manager, so the name starts with this class's name to keep
   * it apart from other caches.
   */
  private final String CACHE_BY_RETRO_ID_NAME = RetroServiceImpl.class.getName() + ".retroId.cache";
  /**
   * Values are wrapped in CacheObject so that a retro id with no row can be cached as a wrapper
   * holding null; getRetroBeanById unwraps it.
   */
  private final Cache<Integer, CacheObject<RetroBean>> retroBeanIdCache;

  /**
   * Names seeded as a board's categories when the board has none. The array is public and mutable,
   * so changing its contents changes what boards seeded later receive.
   */
  public final static String[] defaultRetroCategories = new String[] {"Ways of working", "Vision", "Collaboration",
      "Process", "Development", "Tools", "Roles"};

  /**
   * Also set by the constructor; the annotation marks it as a host component imported into the
   * plugin.
   */
  @ComponentImport
  private ActiveObjects ao;

  @ComponentImport
  private CacheManager cacheManager;

  /**
   * Cache loader run on a miss. It reads the retro row and converts it with its columns, items,
   * votes, comments and the board's categories, so one load costs several queries and may seed
   * default categories.
   */
  private class RetroBeanByRetroIdLoader implements CacheLoader<Integer, CacheObject<RetroBean>> {
    @Override
    public CacheObject<RetroBean> load(@Nonnull Integer retroId) {
      Retro retro = getRetroById(retroId);
      RetroBean retroBean = retro != null ? convertRetroToBean(retro) : null;
      if (retroBean != null) {
        return new CacheObject<>(retroBean);
      }
      // A missing retro becomes an empty wrapper rather than null, so the miss itself is cached
      // and repeated lookups of an unknown id skip the database until the entry expires or is
      // removed.
      return new CacheObject<>(null);
    }
  }

  @Autowired
  public RetroServiceImpl(ActiveObjects ao, CacheManager cacheManager) {
    this.ao = ao;
    this.cacheManager = cacheManager;
    // The remote setting marks the cache as shared across a cluster rather than node-local, so
    // removals made here reach the other nodes; expiry counts from the last access, not from the
    // write.
    this.retroBeanIdCache = this.cacheManager.getCache(CACHE_BY_RETRO_ID_NAME, new RetroBeanByRetroIdLoader(),
        new CacheSettingsBuilder()
            .expireAfterAccess(CACHE_TIMEOUT_MINUTES, TimeUnit.MINUTES).remote().build());
  }

  /**
   * Loads every row of the table with no filter or paging; getAllRetroVotes below does the same
   * for votes.
   */
  public RetroItem[] getAllRetroItems() {
    return ao.find(RetroItem.class, Query.select());
  }

  public RetroVote[] getAllRetroVotes() {
    return ao.find(RetroVote.class, Query.select());
  }

  /**
   * Returns the cached snapshot and builds it through the loader on a miss; the result is null
   * when no retro has that id. The snapshot can lag behind the database until invalidateRetroBean
   * or invalidateAllRetroBeans runs, and it holds every item and mood unfiltered, so pass it
   * through filterRetroBeanForUser before returning it to a user.
   */
  public RetroBean getRetroBeanById(Integer retroId) {
    return retroBeanIdCache.get(retroId).getValue();
  }

  /**
   * Call after committing a change to a retro so the next read rebuilds its snapshot; removing it
   * before the commit would let a concurrent read cache the old data again.
   */
  public void invalidateRetroBean(Integer retroId) {
    retroBeanIdCache.remove(retroId);
  }

  /**
   * Clears every cached retro, for changes to data shared by many retros, such as deleting a board
   * category.
   */
  public void invalidateAllRetroBeans() {
    retroBeanIdCache.removeAll();
  }

  /**
   * Returns null when the id has no row.
   */
  public @Nullable Retro getRetroById(Integer retroId) {
    return ao.get(Retro.class, retroId);
  }

  /**
   * Turns a missing retro into RetroNotFoundException for callers that cannot continue without a
   * row.
   */
  private @Nonnull Retro getRetroByIdOrThrow(Integer retroId)
      throws RetroNotFoundException {
        return Optional.ofNullable(getRetroById(retroId))
        .orElseThrow(() -> new RetroNotFoundException());
      }
      
  /**
   * Newest first by creation time; a board with no retros gives an empty array.
   */
  public Retro[] getRetrosByBoardId(Integer boardId) {
    return ao.find(Retro.class, Query.select().where("BOARD_ID = ?", boardId).order("CREATED_AT DESC"));
  }

  /**
   * Same ordering, capped at maxResults rows; getMostRecentRetroForBoard passes 1 to read only the
   * newest.
   */
  public Retro[] getRetrosByBoardId(Integer boardId, Integer maxResults) {
    return ao.find(Retro.class,
      Query.select().where("BOARD_ID = ?", boardId).order("CREATED_AT DESC").limit(maxResults));
    }
    
  /**
   * Partial update: each field left null in the bean keeps its stored value, so this method can
   * set a field but never clear one. The cached snapshot is not touched, so getRetroBeanById keeps
   * returning the old values until the entry is invalidated or expires.
   */
  public Retro updateRetro(Retro existingRetro, RetroBean requestRetroBean) {
    Transaction txn = Txn.begin();

    try {
      if (requestRetroBean.name != null) {
        existingRetro.setName(requestRetroBean.name);
      }

      if (requestRetroBean.start != null) {
        existingRetro.setStart(requestRetroBean.start);
      }

      if (requestRetroBean.end != null) {
        existingRetro.setEnd(requestRetroBean.end);
      }

      if (requestRetroBean.layout != null) {
        existingRetro.setLayout(requestRetroBean.layout);;
      }

      if (requestRetroBean.templateId != null) {
        existingRetro.setTemplateId(requestRetroBean.templateId);
      }

      // Save runs before commit; if save throws, commit is never reached and the finally block
      // rolls the transaction back.
      existingRetro.save();
      txn.commit();

      return existingRetro;
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }

  /**
   * Newest retro on the board by CREATED_AT, or null when the board has none.
   */
  private Retro getMostRecentRetroForBoard(Integer boardId) {
    Integer maxResults = 1;
    Retro[] retros = getRetrosByBoardId(boardId, maxResults);

    if (retros == null || retros.length == 0) {
      return null;
    }

    return retros[0];
  }

  /**
   * Builds a detached snapshot of the retro: columns in the order the relation returns them (not
   * sorted by position), the board's categories, every mood and item unfiltered, and the scalar
   * fields. Categories are read through getRetroCategories, so converting a retro whose board has
   * no categories writes the default set.
   */
  public RetroBean convertRetroToBean(Retro retro) {
    RetroBean retroBean = new RetroBean();

    // A null column or mood array is treated as empty; the item array below is streamed without
    // such a check.
    List<RetroColumn> retroColumns = Optional.ofNullable(retro.getRetroColumns())
        .map(Arrays::asList)
        .orElseGet(ArrayList::new);

    retroBean.columns = retroColumns
        .stream()
        .map(this::convertRetroColumnToBean)
        .toArray(RetroColumnBean[]::new);

    // Categories belong to the board, not the retro, so every retro on one board shows the same
    // list.
    retroBean.categories = Optional.ofNullable(getRetroCategories(retro.getBoardId()))
      .map(this::convertRetroCategoriesToBean)
      .orElse(new RetroCategoryBean[0]);

    retroBean.moods = Optional.ofNullable(retro.getRetroMoods())
        .map(Arrays::stream)
      .orElseGet(Stream::empty)
      .map(this::convertRetroMoodToBean)
      .toArray(RetroMoodBean[]::new);
    
    retroBean.items = Arrays.stream(retro.getRetroItems())
      .map(this::convertRetroItemToBean)
      .toArray(RetroItemBean[]::new);

    retroBean.name = retro.getName();
    retroBean.start = retro.getStart();
    retroBean.end = retro.getEnd();
    retroBean.id = retro.getID();
    retroBean.layout = retro.getLayout();
    retroBean.templateId = retro.getTemplateId();
    // A stored null status is reported as OPEN, as doesUserHavePermissionToViewRetro and
    // hasAccessToRetro also treat null.
    retroBean.status = Optional.ofNullable(retro.getRetroStatus()).orElse(RetroStatus.OPEN);
    retroBean.boardId = retro.getBoardId();
    retroBean.sprintId = retro.getSprintId();

    return retroBean;
  }

  /**
   * Trims a bean for one user by assigning new arrays on the copy from shallowCopy, not by editing
   * the input bean's fields. Access comes from the database, so a stale cached status has no
   * effect on the decision. With access, moods and items pass through as they are; without it,
   * moods are emptied and only items whose column id equals the first action column's id remain.
   * Example: columns 7 (Start) and 9 (Action, action column) leave a user without access only the
   * items in column 9; if no column is an action column, that user sees no items.
   */
  @Override @Nonnull
  public RetroBean filterRetroBeanForUser(@Nonnull RetroBean bean, @Nonnull String userId) {
    // Check that the user is allowed to access the retro
    Boolean hasAccessToRetro = doesUserHavePermissionToViewRetro(bean.id, userId);
    RetroBean filteredBean = bean.shallowCopy();

    // Remove any hidden data the user isn't authorised to see
    filteredBean.moods = hasAccessToRetro ? bean.moods : new RetroMoodBean[] {};
    
    // The action columns are always shown to participants and non-participants.

    // Get the column id for the first action column on the board
    Optional<Integer> actionColumnId = 
      Arrays.stream(bean.columns)
      .filter(column -> column.isActionColumn)
      .map(column -> column.id).findFirst();
    
    // Remove any items that the user can't access
    filteredBean.items = 
      Arrays.stream(bean.items)
      .filter(retroItem -> hasAccessToRetro || actionColumnId.map(retroItem.columnId::equals).orElse(false))
      .toArray(RetroItemBean[]::new);

    return filteredBean;
  }

  /**
   * Reads status and participants directly from the database so the answer follows the latest
   * close or reopen even when the cached bean is stale. The user may view the retro when it is
   * open or when they are a participant. A missing retro or a null status counts as OPEN, so an
   * unknown id returns true.
   */
  @Override @Nonnull
  public Boolean doesUserHavePermissionToViewRetro(@Nonnull Integer retroId, @Nonnull String userId) {
    // Get the status and participants from the DB instead of the cache
    Optional<Retro> optionalRetro = Optional.ofNullable(ao.get(Retro.class, retroId));

    RetroStatus retroStatus = optionalRetro.map(Retro::getRetroStatus).orElse(RetroStatus.OPEN);

    // Participation is an exact, case-sensitive match of the user id against the retro's
    // participant rows.
    Boolean isParticipant = optionalRetro.map(Retro::getRetroParticipants)
      .map(participants -> 
        Arrays.stream(participants)
        .map(RetroParticipant::getUserId)
        .anyMatch(userId::equals)
        )
        .orElse(false);
        
    Boolean isOpen = retroStatus == RetroStatus.OPEN;

    return isOpen || isParticipant;
  }

  /**
   * Applies filterRetroBeanForUser to each bean in order, so every bean costs one database read
   * for its access check.
   */
  @Override @Nonnull
  public RetroBean[] filterRetroBeansForUser(@Nonnull RetroBean[] beans, @Nonnull String userId) {
    return 
      Arrays.stream(beans)
      .map(bean -> filterRetroBeanForUser(bean, userId))
      .toArray(RetroBean[]::new);
  }

  /**
   * Settings a new retro inherits, gathered by getDefaultRetroProperties and used by
   * createNamedRetro and createRetroForSprint.
   */
  private class DefaultRetroProperties {
    public final RetroColumnBean[] columns;
    /**
     * Empty means the new retro's layout is left unset rather than written as null; templateId
     * works the same way.
     */
    public final Optional<String> layout;
    public final Optional<String> templateId; 
    public final RetroStatus retroStatus;
    public final List<String> participantUserIds;
    
    public DefaultRetroProperties(RetroColumnBean[] defaultColumnsBean, 
        Optional<String> layout,
        Optional<String> templateId, 
        RetroStatus retroStatus,
        List<String> participantUserIds)
      {
      this.columns = defaultColumnsBean;
      this.layout = layout;
      this.templateId = templateId;
      this.retroStatus = retroStatus;
      this.participantUserIds = participantUserIds;
    }
  }
  
  /**
   * Takes defaults from the board's newest retro: its columns, turned into beans and later
   * recreated as new rows, so the copied ids are ignored; its layout and template id; and its
   * participant list. The status is copied only when that retro has a sprint id, otherwise it is
   * OPEN. A board with no retros gets five fixed columns whose ids 0 to 4 exist only in the beans,
   * since createRetroColumn never reads the id.
   */
  private DefaultRetroProperties getDefaultRetroProperties(Integer boardId) {
    RetroColumnBean[] defaultColumnsBean = {};

    Retro latestRetro = getMostRecentRetroForBoard(boardId);

    List<RetroColumnBean> retroColumnBeansList = new ArrayList<>();

    Optional<String> layout = Optional.empty();
    Optional<String> templateId = Optional.empty();
    List<String> participantUserIds = new ArrayList<>();
    RetroStatus retroStatus = RetroStatus.OPEN;

    if (latestRetro != null) {
      RetroColumn[] latestRetroColumns = latestRetro.getRetroColumns();

      for (RetroColumn retroColumn : latestRetroColumns) {
        retroColumnBeansList.add(convertRetroColumnToBean(retroColumn));
      }

      defaultColumnsBean = retroColumnBeansList.toArray(defaultColumnsBean);
      layout = Optional.ofNullable(latestRetro.getLayout());
      templateId = Optional.ofNullable(latestRetro.getTemplateId());
      participantUserIds = Arrays.stream(latestRetro.getRetroParticipants())
        .map(RetroParticipant::getUserId)
        .collect(Collectors.toList());
      // Example: if the newest retro is linked to a sprint and CLOSED, the next retro starts
      // CLOSED with the same participants; if the newest had no sprint id, the next starts OPEN.
      retroStatus = latestRetro.getSprintId() != null ? latestRetro.getRetroStatus() : RetroStatus.OPEN;
    } else {
      RetroColumnBean startColumn = new RetroColumnBean();
      RetroColumnBean stopColumn = new RetroColumnBean();
      RetroColumnBean continueColumn = new RetroColumnBean();
      RetroColumnBean optionalColumn = new RetroColumnBean();
      RetroColumnBean actionsColumn = new RetroColumnBean();

      startColumn.id = 0;
      startColumn.position = 0;
      startColumn.name = "Start";
      startColumn.description = "What should we start doing?";
      startColumn.isActionColumn = false;
      startColumn.isHidden = false;

      stopColumn.id = 1;
      stopColumn.position = 1;
      stopColumn.name = "Stop";
      stopColumn.description = "What should we stop doing?";
      stopColumn.isActionColumn = false;
      stopColumn.isHidden = false;

      continueColumn.id = 2;
      continueColumn.position = 2;
      continueColumn.name = "Continue";
      continueColumn.description = "What should we continue doing?";
      continueColumn.isActionColumn = false;
      continueColumn.isHidden = false;

      optionalColumn.id = 3;
      optionalColumn.position = 3;
      // The fourth default column starts hidden and carries placeholder text.
      optionalColumn.name = "Click to add title";
      optionalColumn.description = "Click to add description";
      optionalColumn.isActionColumn = false;
      optionalColumn.isHidden = true;

      actionsColumn.id = 4;
      actionsColumn.position = 4;
      actionsColumn.name = "Action";
      actionsColumn.description = "What actions can be taken?";
      // This is the only default action column, which is what lets users without access still see
      // its items.
      actionsColumn.isActionColumn = true;
      actionsColumn.isHidden = false;

      defaultColumnsBean = new RetroColumnBean[] { startColumn, stopColumn, continueColumn, optionalColumn, actionsColumn };
    }

    return new DefaultRetroProperties(defaultColumnsBean, layout, templateId, retroStatus, participantUserIds);
  }
  
  /**
   * Creates a named retro with no sprint, inheriting defaults from the board's newest retro. The
   * defaults are read before the new row exists, so a retro never copies from itself. The retro
   * row, its columns and its participant rows are all written before the outer commit.
   */
  public Retro createNamedRetro(Integer boardId, String name) {
    Transaction txn = Txn.begin();
    try {
      DefaultRetroProperties defaultProperties = getDefaultRetroProperties(boardId);
      // getRetroCategories already seeds the defaults for a board with none, so the board has
      // categories before the retro is created.
      RetroCategory[] retroCategories = getRetroCategories(boardId);

      if (retroCategories == null || retroCategories.length == 0) {
        createDefaultRetroCategories(boardId);
      }

      Retro retro = ao.create(Retro.class);

      retro.setBoardId(boardId);
      retro.setName(name);
      retro.setStart(null);
      retro.setEnd(null);
      // createdAt feeds the CREATED_AT ordering, which decides which retro later retros copy their
      // defaults from.
      retro.setCreatedAt(new Date());
      retro.setRetroStatus(defaultProperties.retroStatus);
      defaultProperties.layout.ifPresent(retro::setLayout);
      defaultProperties.templateId.ifPresent(retro::setTemplateId);  // Set templateId if it is present

      for (RetroColumnBean retroColumnBean : defaultProperties.columns) {
        createRetroColumn(retroColumnBean, retro);
      }

      // Create retro participants from the userIds list
      for (String participantUserId : defaultProperties.participantUserIds) {
        // Participants are copied by user id, so everyone who could see a closed predecessor can
        // also see this retro when it inherits CLOSED.
        RetroParticipant newParticipant = ao.create(RetroParticipant.class);
        newParticipant.setRetro(retro);
        newParticipant.setUserId(participantUserId);
        newParticipant.save();
      }

      // The row already exists from ao.create, so the columns and participants created above could
      // reference it before this final save.
      retro.save();

      txn.commit();
      return retro;
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }
  


  /**
   * Same steps as createNamedRetro, except that the retro is tied to a sprint and gets no name. It
   * is reached through getOrCreateRetroForSprint once the lookup finds no retro for the board and
   * sprint.
   */
  private Retro createRetroForSprint(Integer boardId, Integer sprintId) {
    Transaction txn = Txn.begin();
    try {
      DefaultRetroProperties defaultProperties = getDefaultRetroProperties(boardId);
      RetroCategory[] retroCategories = getRetroCategories(boardId);

      if (retroCategories == null || retroCategories.length == 0) {
        createDefaultRetroCategories(boardId);
      }

      Retro retro = ao.create(Retro.class);

      retro.setBoardId(boardId);
      retro.setSprintId(sprintId);
      retro.setStart(null);
      retro.setEnd(null);
      retro.setCreatedAt(new Date());
      retro.setRetroStatus(defaultProperties.retroStatus);
      defaultProperties.layout.ifPresent(retro::setLayout);
      defaultProperties.templateId.ifPresent(retro::setTemplateId);  // Set templateId if it is present

      for (RetroColumnBean retroColumnBean : defaultProperties.columns) {
        createRetroColumn(retroColumnBean, retro);
      }

      // Create retro participants from the userIds list
      for (String participantUserId : defaultProperties.participantUserIds) {
        RetroParticipant newParticipant = ao.create(RetroParticipant.class);
        newParticipant.setRetro(retro);
        newParticipant.setUserId(participantUserId);
        newParticipant.save();
      }

      retro.save();

      txn.commit();
      return retro;
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }


  /**
   * Returns the first retro matching both board and sprint, or empty. The query has no ORDER BY,
   * so if several rows match, the database order decides which one comes first.
   */
  @Override
  public @Nonnull Optional<Retro> getRetroForSprint(@Nonnull Integer boardId, @Nonnull Integer sprintId) {
    Retro[] retros = 
      ao.find(Retro.class, Query.select().where("BOARD_ID = ? AND SPRINT_ID = ?", boardId, sprintId));
    return Arrays.stream(retros).findFirst();
  }

  @Override
  public Retro getOrCreateRetroForSprint(Integer boardId, Integer sprintId) {
    // Looks up first and creates only on a miss; orElseGet defers the creation, so nothing is
    // built when a retro exists.
    return getRetroForSprint(boardId, sprintId).orElseGet(() -> createRetroForSprint(boardId, sprintId));
  }

  /**
   * Converts each retro in order, with no per-user filtering.
   */
  public RetroBean[] convertRetroArrayToBeans(Retro[] retros) {
    return Arrays.stream(retros).map(retro -> convertRetroToBean(retro)).toArray(size -> new RetroBean[size]);
  }

  /**
   * Loads and converts every retro in the table; each conversion runs its own queries for columns,
   * items and categories.
   */
  public RetroBean[] getAllRetros() {
    Retro[] retros = ao.find(Retro.class);
    return convertRetroArrayToBeans(retros);
  }

  /**
   * Creates one column row from the bean's position, name, description and flags; the bean id is
   * ignored and the database assigns a new one.
   */
  public RetroColumn createRetroColumn(RetroColumnBean retroColumnBean, Retro retro) {
    Transaction txn = Txn.begin();
    try {

      RetroColumn retroColumn = ao.create(RetroColumn.class);

      retroColumn.setPosition(retroColumnBean.position);
      retroColumn.setDescription(retroColumnBean.description);
      retroColumn.setName(retroColumnBean.name);
      retroColumn.setIsActionColumn(retroColumnBean.isActionColumn);
      retroColumn.setIsHidden(retroColumnBean.isHidden);

      retroColumn.setRetro(retro);
      retroColumn.save();

      txn.commit();
      return retroColumn;
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }

  public RetroColumn getRetroColumn(Integer retroColumnId) {
    return ao.get(RetroColumn.class, retroColumnId);
  }

  /**
   * Only name, description and hidden flag change; position and the action-column flag stay as
   * created. All three are written as given, so a null in the bean is stored as null.
   */
  public void updateRetroColumn(RetroColumnBean retroColumnBean) throws Exception {
    Transaction txn = Txn.begin();
    try {
      RetroColumn retroColumn = getRetroColumn(retroColumnBean.id);

      retroColumn.setName(retroColumnBean.name);
      retroColumn.setDescription(retroColumnBean.description);
      retroColumn.setIsHidden(retroColumnBean.isHidden);
      retroColumn.save();

      txn.commit();
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }

  public RetroColumnBean convertRetroColumnToBean(RetroColumn retroColumn) {
    RetroColumnBean retroColumnBean = new RetroColumnBean();

    retroColumnBean.description = retroColumn.getDescription();
    retroColumnBean.name = retroColumn.getName();
    retroColumnBean.isActionColumn = retroColumn.getIsActionColumn();
    retroColumnBean.id = retroColumn.getID();
    retroColumnBean.position = retroColumn.getPosition();
    retroColumnBean.isHidden = retroColumn.getIsHidden();

    return retroColumnBean;
  }

  /**
   * Unlike the unsorted columns in convertRetroToBean, this sorts by position ascending; columns
   * with equal positions keep their stream order because sorted is stable on ordered streams.
   */
  public RetroColumnBean[] convertRetroColumnsToBean(RetroColumn[] retroColumns) {
    return Arrays.stream(retroColumns)
      .map(column -> convertRetroColumnToBean(column))
      .sorted((columnA, columnB) -> Integer.compare(columnA.position, columnB.position))
      .toArray(size -> new RetroColumnBean[size]);
  }

  /**
   * Finds one user's mood on a retro by the RETRO_ID and CREATED_BY columns; returns the first
   * row, or null when the user has none.
   */
  private RetroMood getRetroMoodByCreatedByAndRetroId(Integer retroId, String createdBy) {
    RetroMood[] retroMoods = ao.find(RetroMood.class, Query.select().where("RETRO_ID = ? AND CREATED_BY = ?", retroId, createdBy));

    if (retroMoods == null || retroMoods.length == 0) {
      return null;
    }

    return retroMoods[0];
  }

  private RetroMood[] getRetroMoodsByRetroId(Integer retroId) {
    return ao.find(RetroMood.class, Query.select().where("RETRO_ID = ?", retroId));
  }

  public RetroMoodBean convertRetroMoodToBean(RetroMood retroMood) {
    RetroMoodBean retroMoodBean = new RetroMoodBean();
    retroMoodBean.moodValue = retroMood.getMoodValue();
    retroMoodBean.userId = retroMood.getCreatedBy();
    return retroMoodBean;
  }

  private RetroMoodBean[] convertRetroMoodsToBean(RetroMood[] retroMoods) {
    return Arrays.stream(retroMoods).map(mood -> convertRetroMoodToBean(mood)).toArray(size -> new RetroMoodBean[size]);
  }

  /**
   * Keeps one mood per user per retro: an existing row gets the new value, otherwise a row is
   * created with the user as creator. Each branch commits its own transaction before the
   * read-back, and the result holds every mood on the retro, not only this user's. Example: with
   * moods from u1 and u2 stored, u1 sending 4 updates that row and returns both beans, with u1 now
   * at 4.
   */
  public RetroMoodBean[] createOrUpdateRetroMood(RetroMoodBean retroMoodBean, Retro retro) {
    //Check if mood exists for user. If so update the mood, else create new mood
    RetroMood retroMood = getRetroMoodByCreatedByAndRetroId(retro.getID(), retroMoodBean.userId);

    if (retroMood != null) {
      Transaction txn = Txn.begin();
      try {
        retroMood.setMoodValue(retroMoodBean.moodValue);
        retroMood.save();

        txn.commit();
      } finally {
        txn.finallyRollbackIfNotCommitted();
      }
    } else {
      Transaction txn = Txn.begin();
      try {
        RetroMood newRetroMood = ao.create(RetroMood.class);
        newRetroMood.setMoodValue(retroMoodBean.moodValue);
        newRetroMood.setCreatedBy(retroMoodBean.userId);
        newRetroMood.setCreatedAt(new Date());
        newRetroMood.setRetro(retro);
        newRetroMood.save();

        txn.commit();
      } finally {
        txn.finallyRollbackIfNotCommitted();
      }
    }

    RetroMood[] allMoods = getRetroMoodsByRetroId(retro.getID());

    return convertRetroMoodsToBean(allMoods);
  }

  /**
   * Deletes the user's mood if there is one; with no mood this does nothing.
   */
  public void deleteRetroMood(String userId, Retro retro) {
    RetroMood retroMood = getRetroMoodByCreatedByAndRetroId(retro.getID(), userId);
    if (retroMood != null) {
      ao.delete(retroMood);
    }
  }

  //*******************************************************
  // Retro Categories Logic
  //*******************************************************
  public String[] getDefaultRetroCategories(Integer boardId) {
    // The board id is not used: every board gets the same shared array, not a copy.
    return defaultRetroCategories;
  }

  public RetroCategoryBean convertRetroCategoryToBean(RetroCategory retroCategory) {
    RetroCategoryBean retroCategoryBean = new RetroCategoryBean();

    retroCategoryBean.name = retroCategory.getName();
    retroCategoryBean.id = retroCategory.getID();

    return retroCategoryBean;
  }

  public RetroCategoryBean[] convertRetroCategoriesToBean(RetroCategory[] retroCategories) {
    return Arrays.stream(retroCategories).map(category -> convertRetroCategoryToBean(category)).toArray(size -> new RetroCategoryBean[size]);
  }

  /**
   * Writes one category row per default name for the board and returns them in the array's order.
   * It does not check for existing rows, so call it only when the board has none or the names will
   * be duplicated.
   */
  private RetroCategory[] createDefaultRetroCategories(Integer boardId) {
    Transaction txn = Txn.begin();
    ArrayList<RetroCategory> retroCategories = new ArrayList<RetroCategory>();

    try {
      for (String retroCategoryName : defaultRetroCategories) {

        RetroCategory retroCategory = ao.create(RetroCategory.class);

        retroCategory.setBoardId(boardId);
        retroCategory.setName(retroCategoryName);

        retroCategory.save();
        retroCategories.add(retroCategory);
      }

      txn.commit();
      return retroCategories.toArray(new RetroCategory[retroCategories.size()]);
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }

  /**
   * Links an item to a category through a join row; the catch rethrows the exception unchanged, so
   * a failure still reaches the finally rollback and then the caller.
   */
  private RetroItemCategory createRetroItemCategory(RetroItem retroItem, RetroCategory retroCategory) {
    Transaction txn = Txn.begin();
    try {

      RetroItemCategory retroItemCategory = ao.create(RetroItemCategory.class);

      retroItemCategory.setRetroCategory(retroCategory);
      retroItemCategory.setRetroItem(retroItem);

      retroItemCategory.save();

      txn.commit();

      return retroItemCategory;
    } catch (Exception e) {
      throw e;
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }

  public RetroCategory getRetroCategoryById(Integer retroCategoryId) {
    return ao.get(RetroCategory.class, retroCategoryId);
  }

  /**
   * Exact name match within the board; returns the first row or null. createRetroCategory uses it
   * to avoid a second category with the same name.
   */
  private RetroCategory getRetroCategoryByBoardIdAndName(Integer boardId, String retroCategoryName) {
    RetroCategory[] retroCategories = ao.find(RetroCategory.class, Query.select().where("BOARD_ID = ? AND NAME = ?", boardId, retroCategoryName));

    if (retroCategories == null || retroCategories.length == 0) {
      return null;
    }

    return retroCategories[0];
  }

  /**
   * Returns the board's categories and seeds the default set first when the board has none, so
   * this read can write rows.
   */
  public RetroCategory[] getRetroCategories(Integer boardId) {
    RetroCategory[] retroCategories = ao.find(RetroCategory.class, Query.select().where("BOARD_ID = ?", boardId));

    if (retroCategories == null || retroCategories.length == 0) {
      retroCategories = createDefaultRetroCategories(boardId);
    }
    return retroCategories;
  }

  /**
   * Covers every board, with no filtering.
   */
  public RetroCategoryBean[] getAllRetroCategories() {
    return Arrays.stream(ao.find(RetroCategory.class))
      .map(category -> convertRetroCategoryToBean(category))
      .toArray(RetroCategoryBean[]::new);
  }

  /**
   * Returns the existing category when the board already has one with that exact name, so repeated
   * calls create no duplicates. In that branch nothing is written and commit is skipped, so the
   * finally block rolls back the empty transaction.
   */
  public RetroCategory createRetroCategory(RetroCategoryBean retroCategoryBean, Integer boardId) {
    Transaction txn = Txn.begin();
    try {
      //Check if retro category name exists, if so return that
      RetroCategory existingRetroCategory = getRetroCategoryByBoardIdAndName(boardId, retroCategoryBean.name);

      if (existingRetroCategory != null) {
        return existingRetroCategory;
      } else {
        RetroCategory retroCategory = ao.create(RetroCategory.class);

        retroCategory.setBoardId(boardId);
        retroCategory.setName(retroCategoryBean.name);
        retroCategory.save();

        txn.commit();
        return retroCategory;
      }
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }

  /**
   * Removes each item's link to the category, then the category itself, with no transaction around
   * the steps. The whole retro cache is cleared because every retro on the board lists the board's
   * categories and no retro ids are gathered here. An unknown id deletes nothing but still clears
   * the cache.
   */
  public void deleteRetroCategory(Integer retroCategoryId) {
    //Remove the retro category assigned to each retro item
    RetroCategory retroCategory = getRetroCategoryById(retroCategoryId);

    if (retroCategory != null) {
      RetroItem[] retroItems = retroCategory.getRetroItems(); //items with this category

      for (RetroItem retroItem : retroItems) {
        deleteRetroItemCategory(retroItem, retroCategory);
      }

      ao.delete(retroCategory);
    }

    invalidateAllRetroBeans();
  }

  // methods for retro item category
  public RetroItemCategory getRetroItemCategory(RetroItem retroItem, RetroCategory retroCategory) {
    // Returns the join row for this item and category pair, or null when they are not linked.
    RetroItemCategory[] retroItemCategory =
        ao.find(
            RetroItemCategory.class,
            Query.select()
                .where(
                    "RETRO_ITEM_ID = ? AND RETRO_CATEGORY_ID = ?", retroItem.getID(), retroCategory.getID()));

    if (retroItemCategory == null || retroItemCategory.length == 0) {
      return null;
    }

    return retroItemCategory[0];
  }

  /**
   * Deletes the first join row for the pair; if they are not linked, it does nothing.
   */
  public void deleteRetroItemCategory(RetroItem retroItem, RetroCategory retroCategory) {
    RetroItemCategory[] retroItemCategory =
        ao.find(
            RetroItemCategory.class,
            Query.select()
                .where(
                    "RETRO_ITEM_ID = ? AND RETRO_CATEGORY_ID = ?", retroItem.getID(), retroCategory.getID()));

    if (retroItemCategory == null || retroItemCategory.length == 0) {
      return;
    } else {
      ao.delete(retroItemCategory[0]);
    }
  }

  /**
   * Reloads each category by the bean's id, so both lists in updateRetroItemCategories come from
   * the same lookup and set membership compares like with like. An id with no row adds null to the
   * list.
   */
  private List<RetroCategory> getCategoriesListFromBean(RetroCategoryBean[] retroCategoryBeans) {
    List<RetroCategory> retroCategoriesList = new ArrayList<>();
    for (RetroCategoryBean retroCategoryBean : retroCategoryBeans) {
      retroCategoriesList.add(this.getRetroCategoryById(retroCategoryBean.id));
    }

    return retroCategoriesList;
  }

  /**
   * Returns the members of categoriesToCheck that are absent from existingCategories, compared by
   * the entities' equals and hashCode. Duplicates in categoriesToCheck stay duplicated. Example:
   * existing {A, B} and check {B, C, C} give [C, C].
   */
  private List<RetroCategory> diffCategories(
      List<RetroCategory> existingCategories,
      List<RetroCategory> categoriesToCheck) {
    Set<RetroCategory> existingCategoriesSet = new HashSet<>(existingCategories);

    Map<Boolean, List<RetroCategory>> difference =
        categoriesToCheck
            .stream()
            .collect(
                Collectors.partitioningBy(existingCategoriesSet::contains)
            );

    return difference.get(false);
  }

  /**
   * Makes the item's categories match the requested set by diffing: links are created for
   * categories found only in the new list and removed for those found only in the existing list,
   * while shared ones are left alone. Example: existing {Tools, Vision} and new {Vision, Process}
   * create Process and delete Tools. An empty new array removes every link. The existing
   * categories are turned into beans and back so that both lists come from getRetroCategoryById.
   */
  public void updateRetroItemCategories(
      RetroItem retroItem,
      RetroCategoryBean[] newRetroCategoriesBean)
  {
    RetroCategory[] existingRetroCategories = retroItem.getRetroCategories();

    RetroCategoryBean[] existingRetroCategoriesBean =
        this.convertRetroCategoriesToBean(existingRetroCategories);

    List<RetroCategory> existingCategoriesList =
        this.getCategoriesListFromBean(existingRetroCategoriesBean);
    List<RetroCategory> newCategoriesList =
        this.getCategoriesListFromBean(newRetroCategoriesBean);

    List<RetroCategory> categoriesToCreate = this.diffCategories(existingCategoriesList, newCategoriesList);
    List<RetroCategory> categoriesToDelete = this.diffCategories(newCategoriesList, existingCategoriesList);

    for (RetroCategory newRetroCategory : categoriesToCreate) {
      this.createRetroItemCategory(retroItem, newRetroCategory);
    }

    for (RetroCategory deleteRetroCategory : categoriesToDelete) {
      this.deleteRetroItemCategory(retroItem, deleteRetroCategory);
    }
  }

  //*******************************************************
  // Retro Items Logic
  //*******************************************************
  public Optional<RetroItem> getRetroItemById(Integer retroItemId) {
    // Wraps a missing item as empty instead of null.
    return Optional.ofNullable(ao.get(RetroItem.class, retroItemId));
  }

  /**
   * Lookup items related to a sprint. If the user is unauthorised to view the retro, any
   * non-action items are stripped.
   */
  public RetroItem[] getRetroItemsByBoardIdAndSprintId(Integer boardId, Integer sprintId, String userId) {
    // Applies the same rule as filterRetroBeanForUser, but to entities: without access, only items
    // in the first action column remain. A board and sprint with no retro return an empty array
    // before any permission check.
    Optional<Retro> optionalRetro = getRetroForSprint(boardId, sprintId);
    RetroItem[] retroItems = optionalRetro.map(Retro::getRetroItems).orElse(new RetroItem[0]);

    if (!optionalRetro.isPresent()) {
      return retroItems;
    }

    Retro retro = optionalRetro.get();

    // Check that the user is allowed to access the retro
    Boolean hasAccessToRetro = doesUserHavePermissionToViewRetro(retro.getID(), userId);

    // Get the column id for the first action column on the board
    Optional<Integer> actionColumnId = 
      Arrays.stream(retro.getRetroColumns())
      .filter(RetroColumn::getIsActionColumn)
      .map(RetroColumn::getID)
      .findFirst();

    // Remove any items that the user can't access
    return Arrays.stream(retroItems)
      .filter(retroItem -> hasAccessToRetro || actionColumnId.map(retroItem.getColumnId()::equals).orElse(false))
      .toArray(RetroItem[]::new);
  }

  /**
   * Copies the item and its children into a bean: reactions, linked items as ids only, categories,
   * votes and comments. Comment timestamps become UTC strings at minute precision, while the
   * item's own createdAt is copied as stored. Each child relation is a separate read, so
   * converting a retro with many items issues many queries.
   */
  @Override @Nonnull
  public RetroItemBean convertRetroItemToBean(RetroItem retroItem) {
    RetroItemBean retroItemBean = new RetroItemBean();

    retroItemBean.id = retroItem.getID();
    retroItemBean.retroId = retroItem.getRetro().getID();
    retroItemBean.columnId = retroItem.getColumnId();
    retroItemBean.createdAt = retroItem.getCreatedAt();
    retroItemBean.createdBy = retroItem.getCreatedBy();
    retroItemBean.assignee = retroItem.getAssignee();
    retroItemBean.description = retroItem.getDescription();
    retroItemBean.relatedIssueKey = retroItem.getRelatedIssueKey();
    retroItemBean.status = retroItem.getStatus();
    retroItemBean.reactions = Arrays.stream(retroItem.getReactions())
      .map(this::convertRetroItemReactionToBean)
      .toArray(RetroItemReactionBean[]::new);
    retroItemBean.linkedRetroItems = Arrays.stream(retroItem.getLinkedRetroItems()).map(RetroItem::getID).toArray(Integer[]::new);
    // The empty array gives toArray the element type; toArray allocates a right-sized array
    // whenever the list is not empty.
    retroItemBean.categories = new RetroCategoryBean[] {};

    List<RetroCategoryBean> retroCategoryBeanList = Lists.newArrayList();

    for (RetroCategory retroCategory : retroItem.getRetroCategories()) {
      retroCategoryBeanList.add(convertRetroCategoryToBean(retroCategory));
    }

    retroItemBean.categories = retroCategoryBeanList.toArray(retroItemBean.categories);

    retroItemBean.votes = new RetroVoteBean[] {};

    List<RetroVoteBean> retroVoteBeanList = Lists.newArrayList();

    for (RetroVote retroVote : retroItem.getRetroVotes()) {
      retroVoteBeanList.add(convertRetroVoteToBean(retroVote));
    }

    retroItemBean.votes = retroVoteBeanList.toArray(retroItemBean.votes);

    retroItemBean.comments = new RetroItemCommentBean[] {};

    List<RetroItemCommentBean> retroItemCommentBeanList = Lists.newArrayList();

    for (RetroItemComment retroComment : retroItem.getRetroItemComments()) {

      retroItemCommentBeanList.add(convertRetroItemCommentToBean(retroComment));
    }

    retroItemBean.comments = retroItemCommentBeanList.toArray(retroItemBean.comments);

    return retroItemBean;
  }

  /**
   * Creates an item in the retro named by the bean. Assignee, reactions, votes and categories are
   * not set here, and createdAt comes from the server clock, not from the bean.
   */
  public RetroItem createRetroItem(RetroItemBean retroItemBean) {
    Transaction txn = Txn.begin();
    try {
      Retro retro = getRetroById(retroItemBean.retroId);
      RetroItem retroItem = ao.create(RetroItem.class);

      retroItem.setColumnId(retroItemBean.columnId);
      retroItem.setDescription(retroItemBean.description);
      retroItem.setRelatedIssueKey(retroItemBean.relatedIssueKey);
      retroItem.setStatus(retroItemBean.status);
      retroItem.setCreatedBy(retroItemBean.createdBy);
      retroItem.setCreatedAt(new Date());
      retroItem.setRetro(retro);

      retroItem.save();

      txn.commit();
      return retroItem;
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }

  /**
   * Partial update: description, issue key, status and column change only when non-null, but
   * assignee is always written, so a bean without an assignee clears it. Non-null vote and
   * category arrays replace the stored sets, deleting whatever they leave out; a null array leaves
   * that set alone.
   */
  public void updateRetroItem(RetroItem retroItem, RetroItemBean updatedRetroItem) {
    Transaction txn = Txn.begin();

    try {
      if (updatedRetroItem.description != null) {
        retroItem.setDescription(updatedRetroItem.description);
      }

      if (updatedRetroItem.relatedIssueKey != null) {
        retroItem.setRelatedIssueKey(updatedRetroItem.relatedIssueKey);
      }

      if (updatedRetroItem.status != null) {
        retroItem.setStatus(updatedRetroItem.status);
      }

      if (updatedRetroItem.columnId != null) {
        retroItem.setColumnId(updatedRetroItem.columnId);
      }

      // Votes are saved and pruned inside this transaction through updateRetroVotes.
      if (updatedRetroItem.votes != null) {
        updateRetroVotes(retroItem, updatedRetroItem.votes);
      }

      retroItem.setAssignee(updatedRetroItem.assignee);

      if (updatedRetroItem.categories != null) {
        updateRetroItemCategories(retroItem, updatedRetroItem.categories);
      }

      retroItem.save();

      txn.commit();
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }

  /**
   * Deletes the dependent rows first (votes, comments, reactions, category links, and action links
   * where the item is either side), then the item, so none of these rows is left pointing at the
   * deleted item. All the deletes share one transaction.
   */
  public void deleteRetroItem(RetroItem retroItem) {
    Transaction txn = Txn.begin();
    try {
      for (RetroVote retroVote : retroItem.getRetroVotes()) {
        ao.delete(retroVote);
      }

      for (RetroItemComment retroItemComment : retroItem.getRetroItemComments()) {
        ao.delete(retroItemComment);
      }

      for (RetroItemReaction retroItemReaction : retroItem.getReactions()) {
        ao.delete(retroItemReaction);
      }

      for (RetroCategory retroCategory : retroItem.getRetroCategories()) {
        deleteRetroItemCategory(retroItem, retroCategory);
      }

      // One query finds the item-to-action links in both directions.
      Query deleteQuery = Query.select()
        .where("RETRO_ITEM_ID = ? OR ACTION_ITEM_ID = ?", retroItem.getID(), retroItem.getID());
      RetroItemToAction[] linksToDelete = ao.find(RetroItemToAction.class, deleteQuery);

      ao.delete(linksToDelete);
      ao.delete(retroItem);

      txn.commit();
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }

  /**
   * Creates an item in the given column with its assignee set, then links each listed retro item
   * to it through an item-to-action row. The column must exist and be an action column; otherwise
   * an Exception is thrown after the item was saved but before commit, so the finally block rolls
   * the transaction back. Linked ids that resolve to no item are skipped without error.
   */
  public RetroItem createActionItem(
    CreateActionItemBean createActionItemBean
  ) throws Exception {
    Transaction txn = Txn.begin();
    try {
      Retro retro = getRetroById(createActionItemBean.retroId);
      Optional<RetroColumn> retroColumn = Optional.ofNullable(getRetroColumn(createActionItemBean.columnId));
      RetroItem actionItem = ao.create(RetroItem.class);

      actionItem.setColumnId(createActionItemBean.columnId);
      actionItem.setDescription(createActionItemBean.description);
      actionItem.setRelatedIssueKey(createActionItemBean.relatedIssueKey);
      actionItem.setStatus(createActionItemBean.status);
      actionItem.setAssignee(createActionItemBean.assignee);
      actionItem.setCreatedAt(new Date());
      actionItem.setRetro(retro);

      actionItem.save();

      // A missing column counts as not being an action column.
      Boolean isActionColumn = retroColumn.isPresent() && retroColumn.get().getIsActionColumn();

      if (!isActionColumn) {
        throw new Exception("Item does not belong to an action column");
      }

      if (createActionItemBean.linkedRetroItems != null) {
        Arrays.stream(createActionItemBean.linkedRetroItems)
          .map(this::getRetroItemById)
          .filter(Optional::isPresent)
          .map(Optional::get)
          .forEach(retroItemToLink -> {
            RetroItemToAction link = ao.create(RetroItemToAction.class);
            link.setRetroItem(retroItemToLink);
            link.setActionItem(actionItem);
            link.save();
          });
      }

      txn.commit();
      return actionItem;
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }
  
  //*******************************************************
  // Retro Vote Logic
  //*******************************************************
  private RetroVote getRetroVoteFromBean(RetroItem retroItem, RetroVoteBean retroVoteBean) {
    // Creates a vote row from the bean without saving it; the caller saves it once the value is
    // final.
    RetroVote retroVote = ao.create(RetroVote.class);

    retroVote.setCreatedBy(retroVoteBean.createdBy);
    retroVote.setValue(retroVoteBean.value);
    retroVote.setRetroItem(retroItem);

    return retroVote;
  }

  private RetroVoteBean convertRetroVoteToBean(RetroVote retroVote) {
    RetroVoteBean retroVoteBean = new RetroVoteBean();
    retroVoteBean.createdBy = retroVote.getCreatedBy();
    retroVoteBean.value = retroVote.getValue();

    return retroVoteBean;
  }

  /**
   * Replaces the item's votes with the incoming list. A vote whose creator matches an existing
   * vote, per isCreatedByUser, updates that row, and any other vote creates a row. Every existing
   * vote whose id was not saved in this pass is then deleted. Example: stored votes u1 (id 5) and
   * u2 (id 6) with incoming u1=2 and u3=1 set row 5 to 2, add a row for u3 and delete row 6.
   */
  private void updateRetroVotes(
    RetroItem retroItem,
    RetroVoteBean[] retroVotes
  ) {
    RetroVote[] existingRetroVotes = retroItem.getRetroVotes();
    // Ids saved in this pass; read after the loop to find the rows to delete.
    List<Integer> savedRetroVoteIds = Lists.newArrayList();

    for (RetroVoteBean retroVoteBean : retroVotes) {
      Optional<RetroVote> existingRetroVotesResult = 
        Arrays.stream(existingRetroVotes)
        .filter(existing -> retroVoteBean.isCreatedByUser(existing.getCreatedBy()))
        .findFirst();

      RetroVote retroVote = null;

      if (existingRetroVotesResult.isPresent()) {
        retroVote = existingRetroVotesResult.get();
        retroVote.setValue(retroVoteBean.value);
      } else {
        retroVote = getRetroVoteFromBean(retroItem, retroVoteBean);
      }

      retroVote.save();
      savedRetroVoteIds.add(retroVote.getID());
    }

    // Delete dangling votes that weren't updated or created
    Arrays.stream(existingRetroVotes)
      .filter(existing -> !savedRetroVoteIds.contains(existing.getID()))
      .forEach(dangling -> ao.delete(dangling));
  }

  /**
   * Sets one user's vote without touching the others, unlike updateRetroVotes. It runs without its
   * own transaction and reloads the item by id for the return value.
   */
  public RetroItem createOrUpdateRetroVote(RetroItem retroItem, RetroVoteBean retroVoteBean) {
    // Check if user already has a vote. If so update the vote, else create new vote
    RetroVote[] existingRetroVotes = retroItem.getRetroVotes();

    Optional<RetroVote> existingRetroVotesResult = 
      Arrays.stream(existingRetroVotes)
      .filter(existing -> retroVoteBean.isCreatedByUser(existing.getCreatedBy()))
      .findFirst();
    
    RetroVote retroVote = null;

    if (existingRetroVotesResult.isPresent()) {
      retroVote = existingRetroVotesResult.get();
      retroVote.setValue(retroVoteBean.value);
    } else {
      retroVote = getRetroVoteFromBean(retroItem, retroVoteBean);
    }

    retroVote.save();

    return getRetroItemById(retroItem.getID()).get();
  }

 //*****************************************************
  // Retro Item Comment Logic
  //*****************************************************
  private RetroItemComment getRetroItemCommentFromBean(RetroItem retroItem, RetroItemCommentBean retroItemCommentBean) {
    // createdAt comes from the server clock; the bean's createdAt string is not read.
    RetroItemComment retroItemComment = ao.create(RetroItemComment.class);

    retroItemComment.setCreatedBy(retroItemCommentBean.createdBy);
    retroItemComment.setCreatedAt(new Date());
    retroItemComment.setDescription(retroItemCommentBean.description);
    retroItemComment.setRetroItem(retroItem);

    return retroItemComment;
  }

  /**
   * Formats in UTC at minute precision with a literal Z, so seconds are dropped. A new
   * SimpleDateFormat is built on each call because that class is not thread-safe and this
   * component is shared across requests.
   */
  private String getDateStringFromDate(Date date) {
    TimeZone timezone = TimeZone.getTimeZone("UTC");
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
    dateFormat.setTimeZone(timezone);

    return dateFormat.format(date);
  }

  private RetroItemCommentBean convertRetroItemCommentToBean(RetroItemComment retroItemComment) {
    RetroItemCommentBean retroItemCommentBean = new RetroItemCommentBean();
    retroItemCommentBean.createdBy = retroItemComment.getCreatedBy();
    retroItemCommentBean.createdAt = getDateStringFromDate(retroItemComment.getCreatedAt());
    retroItemCommentBean.description = retroItemComment.getDescription();
    retroItemCommentBean.id = retroItemComment.getID();

    return retroItemCommentBean;
  }

	public Optional<RetroItemComment> getRetroItemCommentById(Integer commentId) {
    return Optional.ofNullable(ao.get(RetroItemComment.class, commentId));
	}

  /**
   * Saves a comment on the item outside any transaction and returns the item reloaded by id.
   */
  public RetroItem createRetroItemComment(RetroItem retroItem, RetroItemCommentBean retroItemCommentBean) {
    RetroItemComment retroItemComment = getRetroItemCommentFromBean(retroItem, retroItemCommentBean);

    retroItemComment.save();

    return getRetroItemById(retroItem.getID()).get();
  }

  /**
   * Deletes the comment when it exists; an unknown id does nothing.
   */
  @Override
  public void deleteRetroItemComment(Integer commentId) {
    Optional<RetroItemComment> retroItemComment = getRetroItemCommentById(commentId);

    if (retroItemComment.isPresent()) {
      ao.delete(retroItemComment.get());
    }
  }

  /**
   * Closes a retro and makes the caller a participant, so they keep access once it is closed. If
   * the retro is already closed, a participant gets the current bean unchanged and anyone else
   * gets RetroPermissionException. Example: u3 closes an open retro whose participants are u1 and
   * u2; the status becomes CLOSED, u3 is added, and u1, u2 and u3 can still view it.
   */
  @Override
  public RetroBean closeRetro(@Nonnull String userId, @Nonnull Integer retroId) 
      throws RetroNotFoundException, RetroPermissionException {
    Transaction txn = Txn.begin();
    try {
      Retro retro = getRetroByIdOrThrow(retroId);

      Optional<RetroParticipant> existingParticipant = Arrays.stream(retro.getRetroParticipants())
        .filter(p -> p.getUserId().equals(userId))
        .findFirst();

      if (retro.getRetroStatus() == RetroStatus.CLOSED && !existingParticipant.isPresent()) {
        throw new RetroPermissionException();
      }

      // Already closed and the user is a participant: nothing to change
      if (retro.getRetroStatus() == RetroStatus.CLOSED && existingParticipant.isPresent()) {
        // Returning here skips the commit, so the finally block rolls back the untouched
        // transaction, and no cache entry is removed because nothing changed.
        return convertRetroToBean(retro);
      }

      retro.setRetroStatus(RetroStatus.CLOSED);

      // Make sure the user is a participant on the retro
      if (!existingParticipant.isPresent()) {
        RetroParticipant newParticipant = ao.create(RetroParticipant.class);
        newParticipant.setRetro(retro);
        newParticipant.setUserId(userId);
        newParticipant.save();
      }

      retro.save();
      txn.commit();

      // Removed after the commit so that a concurrent reload cannot cache the state from before
      // the close.
      invalidateRetroBean(retro.getID());

      return convertRetroToBean(retro);
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }

  /**
   * Reopens a closed retro; a null or OPEN status returns the bean at once. For a closed retro,
   * hasAccessToRetro reduces to a participant check, and a non-participant may still reopen it
   * when it has no items. Example: a closed retro with 0 items reopens for a non-participant,
   * while one with 3 items throws RetroPermissionException.
   */
  @Override
  public RetroBean openRetro(@Nonnull String userId, @Nonnull Integer retroId) 
      throws RetroNotFoundException, RetroPermissionException {
    Transaction txn = Txn.begin();
    try {
      Retro retro = getRetroByIdOrThrow(retroId);
      RetroStatus status = retro.getRetroStatus();
      Boolean isOpen = status == null || status == RetroStatus.OPEN;
      
      // Don't bother updating
      if (isOpen) {
        return convertRetroToBean(retro);
      }
      
      Boolean hasRetroItems = retro.getRetroItems().length > 0;
      Boolean hasAccessToRetro = hasAccessToRetro(retro, userId);

      // Only participants can reopen a closed retro that has items
      if (!hasAccessToRetro && hasRetroItems) {
        throw new RetroPermissionException();
      }

      retro.setRetroStatus(RetroStatus.OPEN);
      retro.save();
      txn.commit();
      
      invalidateRetroBean(retro.getID());
      
      return convertRetroToBean(retro);
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }

  /**
   * Adds an emoji reaction for a user who can access the retro. A repeat with the same user and
   * emoji is ignored and the item is returned as is, so this method gives each user at most one
   * reaction per emoji. For a new reaction, the retro's cached bean is dropped after the commit
   * and the item is reloaded for the result.
   */
  @Override @Nonnull
  public RetroItemBean addRetroItemReaction(
      @Nonnull Integer retroItemId,
      @Nonnull String userId,
      @Nonnull AddRetroItemReactionBean bean)
    throws Exception, RetroPermissionException, RetroItemNotFoundException {
    RetroItem retroItem = 
      getRetroItemById(retroItemId).orElseThrow(RetroItemNotFoundException::new);

    Retro retro = retroItem.getRetro();
    checkPermissionAndThrow(retro, userId);

    // Check if the user has already reacted with the same emoji
    Boolean hasAlreadyReacted = Arrays.stream(retroItem.getReactions())
      .anyMatch(existingReaction -> {
        Boolean sameUserId = existingReaction.getCreatedBy().equals(userId);
        Boolean sameEmoji = existingReaction.getEmoji().equals(bean.emoji);
        return sameUserId && sameEmoji;
      });

    if (hasAlreadyReacted) {
      return convertRetroItemToBean(retroItem);
    }
    
    Transaction txn = Txn.begin();
    try {
      RetroItemReaction reaction = ao.create(RetroItemReaction.class);

      reaction.setCreatedBy(userId);
      reaction.setEmoji(bean.emoji);
      reaction.setRetroItem(retroItem);
      reaction.save();
      txn.commit();

      // Invalidate the bean cache
      retroBeanIdCache.remove(retro.getID());

      // Get the updated entity
      RetroItem updatedRetroItem = 
        getRetroItemById(retroItemId).orElseThrow(RetroItemNotFoundException::new);

      return convertRetroItemToBean(updatedRetroItem);
    } finally {
      txn.finallyRollbackIfNotCommitted();
    }
  }

  /**
   * Removes a reaction only when the caller created it; for someone else's reaction it returns the
   * item bean with nothing deleted and no error. Access is checked first, so a non-participant on
   * a closed retro gets RetroPermissionException even for their own reaction.
   */
  @Override @Nonnull
  public RetroItemBean deleteRetroItemReaction(@Nonnull Integer reactionId, @Nonnull String userId)
    throws RetroItemReactionNotFoundException, RetroPermissionException {
    RetroItemReaction reaction = 
      Optional.ofNullable(ao.get(RetroItemReaction.class, reactionId))
      .orElseThrow(RetroItemReactionNotFoundException::new);

    Retro retro = reaction.getRetroItem().getRetro();
    checkPermissionAndThrow(retro, userId);

    // Get the current entity
    RetroItem retroItem = reaction.getRetroItem();

    Boolean ownsReaction = reaction.getCreatedBy().equals(userId);
    if (ownsReaction) {
      ao.delete(reaction);

      // Invalidate the bean cache
      retroBeanIdCache.remove(retro.getID());
    }

    return convertRetroItemToBean(retroItem);
  }

  @Nonnull
  private RetroItemReactionBean convertRetroItemReactionToBean(@Nonnull RetroItemReaction reaction) {
    RetroItemReactionBean bean = new RetroItemReactionBean();
    bean.id = reaction.getID();
    bean.createdBy = reaction.getCreatedBy();
    bean.emoji = reaction.getEmoji();
    return bean;
  }

  /**
   * An open or null status gives everyone access, and CLOSED limits it to participants. It works
   * on an entity already loaded, while doesUserHavePermissionToViewRetro loads the retro by id.
   */
  private Boolean hasAccessToRetro(@Nonnull Retro retro, @Nonnull String userId) {
    Boolean isOpen = retro.getRetroStatus() != RetroStatus.CLOSED;
    
    return isOpen || isParticipant(retro, userId);
  }

  private void checkPermissionAndThrow(@Nonnull Retro retro, @Nonnull String userId) throws RetroPermissionException {
    if (!hasAccessToRetro(retro, userId)) {
      throw new RetroPermissionException();
    }
  }

  /**
   * Exact, case-sensitive match of the user id against the participant rows.
   */
  private Boolean isParticipant(@Nonnull Retro retro, @Nonnull String userId) {
    return Arrays.stream(retro.getRetroParticipants())
      .map(RetroParticipant::getUserId)
      .anyMatch(userId::equals);
  }
}
