/*
 * Runs the shared storage step behind the shout-fetching intent services. For each intent,
 * onHandleIntent resets the added-row counter, copies the intent's extras into a fresh Bundle and
 * then calls the subclass's handleShouts. Subclasses fetch shouts and pass each one to storeShout.
 * storeShout writes the owner, the reshouter, the attachment and the shout in one database
 * transaction. It keeps some flags and attachment fields from any existing row with the same id,
 * and it converts the body through a BB-code text processor. deleteShout only flags a row as
 * deleted, and subclasses read the added-row count when they build their broadcasts.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.os.Bundle;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.Attachment;
import net.renlabex.mobile.v1.db.dto.Avatar;
import net.renlabex.mobile.v1.db.dto.Owner;
import net.renlabex.mobile.v1.media.AttachmentClassifier;

import org.kefirsf.bb.BBProcessorFactory;
import org.kefirsf.bb.TextProcessor;

abstract public class ShoutService <T extends AbstractShout> extends AbstractIntentService {
    private static final String TAG = ShoutService.class.getSimpleName();
    /**
     * Counts the shouts in the current intent that had no row with the same id when they were
     * stored. It is reset to zero at the start of every intent.
     */
    private int addedRowCount = 0;
    /**
     * Owners already written by this service instance. Entries are dropped only when a storeShout
     * transaction fails, so an owner is otherwise written at most once for as long as the instance
     * lives, even across intents. Membership uses Owner's
     * equals and hashCode.
     */
    private Set<Owner> storedOwners = new HashSet<Owner>();
    /**
     * Built on the first storeShout call and then reused for every later shout handled by this
     * instance.
     */
    private TextProcessor textProcessor;

    /**
     * Copy of the current intent's extras. Subclasses read parameters from it and attach it to
     * their broadcasts.
     */
    private android.os.Bundle extras;

    private android.content.Intent intent;

    public ShoutService() {
        super(TAG);
    }

    public ShoutService(String tag) {
        super(tag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Resetting the counter first keeps a count from an earlier intent out of this intent's
        // broadcast.
        setAddedRowCount(0);
        setIntent(intent);
        // A new Bundle is made for every intent, so an intent without extras still yields an
        // empty, non-null bundle rather than the previous intent's values.
        setExtras(new Bundle());
        if(intent != null && intent.getExtras() != null) {
            getExtras().putAll(intent.getExtras());
        }
        handleShouts();
    }

    /**
     * Soft delete: finds the row by its "id" column, sets its deleted flag and updates it. Returns
     * false when no row matches, or when any exception is thrown; the exception is logged and not
     * rethrown.
     */
    protected boolean deleteShout(String id) {
        boolean success = false;
        try {
            // The DAO is looked up for getShoutClass(), and the cast assumes that class matches T.
            RuntimeExceptionDao<T, String> shoutDao = (RuntimeExceptionDao<T, String>) getDatabase().getShoutDao(getShoutClass());
            T shout = findShout(id, shoutDao);
            if(shout != null) {
                shout.setDeleted(true);
                shoutDao.update(shout);
                success = true;
            }
        }
        catch(Exception exception) {
            RenlabexLog.debugWithDetail(ShoutService.TAG, "deleteShout", "Shout error " + exception.getMessage());
        }
        return success;
    }

    /**
     * Matches the string "id" column, not the local _id key, and returns the first match or null
     * when there is none.
     */
    protected T findShout(String id, RuntimeExceptionDao<T, String> dao) throws SQLException {
        QueryBuilder<T, String> builder = dao.queryBuilder();
        Where<T, String> where = builder.where();
        where.eq("id", id);
        return builder.queryForFirst();
    }

    abstract protected Class<? extends AbstractShout> getShoutClass();

    abstract protected void handleShouts();

    protected boolean storeShout(final T shout) {
        boolean success = false;
        if(shout != null) {
            // This setup runs outside the try below, so an exception while creating the processor
            // reaches the caller instead of making storeShout return false. The resource stream is
            // closed in every case.
            if(textProcessor == null) {
                InputStream body = App.getInstance().getResources().openRawResource(R.raw.kefirbb_config);
                try {
                    BBProcessorFactory bbParser = BBProcessorFactory.getInstance();
                    textProcessor = bbParser.create(body);
                } finally {
                    try {
                        body.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            try {
                // All writes for one shout share a transaction, so a failure in the owner, avatar,
                // attachment or shout write rolls back the others.
                TransactionManager transactionManager = new TransactionManager(getDatabase().getConnectionSource());
                transactionManager.callInTransaction(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        RuntimeExceptionDao<T, String> shoutDao = (RuntimeExceptionDao<T, String>) getDatabase().getShoutDao(shout.getClass());
                        // storeOwner ignores a null owner and any owner already in storedOwners.
                        storeOwner(shout.getOwner());
                        storeOwner(shout.getReshouter());
                        Attachment attach = shout.getAttachment();
                        if (attach != null) {
                            getDatabase().getAttachmentDao().createOrUpdate(attach);
                        }
                        QueryBuilder<T, String> builder = shoutDao.queryBuilder();
                        Where<T, String> where = builder.where();
                        where.eq("id", shout.getId());
                        T storedShout = builder.queryForFirst();
                        // A shout whose id has no row yet is counted as added. Otherwise the
                        // existing row's keys are copied onto the incoming shout, so
                        // createOrUpdate updates that row instead of inserting a second one.
                        if (storedShout == null) {
                            incrementAddedRowCount();
                        } else {
                            shout.set_id(storedShout.get_id());
                            shout.setId(storedShout.getId());
                            // A true flag on either side wins. For example, a stored hasLike of
                            // true and a fetched false gives true, and a fetched true is kept as
                            // is. Local like, reshout and deleted states therefore survive a
                            // server copy that lacks them.
                            if (!shout.isHasLike()) {
                                shout.setHasLike(storedShout.isHasLike());
                            }
                            if (!shout.isHasReshout()) {
                                shout.setHasReshout(storedShout.isHasReshout());
                            }
                            if (!shout.isDeleted()) {
                                shout.setDeleted(storedShout.isDeleted());
                            }
                            // For these three attachment fields, a non-empty stored value replaces
                            // the fetched value. A null or empty stored value leaves the fetched
                            // value in place.
                            if(storedShout.getAttachmentPictureSizeType() != null && !storedShout.getAttachmentPictureSizeType().isEmpty()){
                                shout.setAttachmentPictureSizeType(storedShout.getAttachmentPictureSizeType());
                            }
                            if(storedShout.getAttachmentFullUrl() != null && !storedShout.getAttachmentFullUrl().isEmpty()){
                                shout.setAttachmentFullUrl(storedShout.getAttachmentFullUrl());
                            }
                            if(storedShout.getAttachmentPictureSize() != null && !storedShout.getAttachmentPictureSize().isEmpty()){
                                shout.setAttachmentPictureSize(storedShout.getAttachmentPictureSize());
                            }
                        }
                        // The body is passed through the BB-code processor every time the shout is
                        // stored; a null body stays null.
                        String body = shout.getBody();
                        if(body != null) {
                            body = textProcessor.process(body);
                        }
                        shout.setBody(body);
                        // The type comes from the attachment, and classify is called even when the
                        // attachment is null.
                        shout.setType(AttachmentClassifier.classify(attach).getType());
                        shoutDao.createOrUpdate(shout);
                        return null;
                    }
                });
                success = true;
            } catch (Exception exception) {
                // The rollback also undid these owners' writes, so they leave the cache and are
                // written again by the next shout that references them.
                storedOwners.remove(shout.getOwner());
                storedOwners.remove(shout.getReshouter());
                RenlabexLog.debugWithDetail(ShoutService.TAG, "storeShout", "Shout error " + exception.getMessage());
            }
        }
        return success;
    }

    /**
     * Writes the avatar before the owner. The owner is added to storedOwners only after both
     * writes return.
     */
    protected void storeOwner(Owner owner) {
        if(owner != null && !storedOwners.contains(owner)) {
            RuntimeExceptionDao<Owner, Integer> userDao = getDatabase().ownerDao();
            saveOwnerAvatar(owner);
            userDao.createOrUpdate(owner);
            storedOwners.add(owner);
        }
    }

    /**
     * Gives the avatar the owner's id, so its row is keyed by that id.
     */
    protected void saveOwnerAvatar(Owner owner) {
        if(owner.getAvatar() != null) {
            Avatar avatar = owner.getAvatar();
            avatar.setId(owner.getId());
            owner.setAvatar(avatar);
            getDatabase().getAvatarDao().createOrUpdate(avatar);
        }
    }


    public android.os.Bundle getExtras() {
        return extras;
    }

    public void setExtras(android.os.Bundle extras) {
        this.extras = extras;
    }

    public android.content.Intent getIntent() {
        return intent;
    }

    public void setIntent(android.content.Intent intent) {
        this.intent = intent;
    }

    public int getAddedRowCount() {
        return addedRowCount;
    }

    public void setAddedRowCount(int addedRowCount) {
        this.addedRowCount = addedRowCount;
    }

    /**
     * Called once for each shout that storeShout finds with no existing row.
     */
    public void incrementAddedRowCount() {
        this.addedRowCount++;
    }
}
