/*
 * Builds one MsgDao, TimeMediaDao and TranslateDao for a database, each from its own copy of the
 * config that DaoMaster registered. Registering them lets entity operations find the matching DAO.
 * The identity scope type given here caches loaded entities for this session until clear is
 * called.
 */
package com.pelledor.alade.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig msgDaoConfig;
    private final DaoConfig timeMediaDaoConfig;
    private final DaoConfig translateDaoConfig;

    private final MsgDao msgDao;
    private final TimeMediaDao timeMediaDao;
    private final TranslateDao translateDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        // Cloning gives this session its own identity scope, so entity caches are not shared with
        // other sessions built from the same map.
        msgDaoConfig = daoConfigMap.get(MsgDao.class).clone();
        msgDaoConfig.initIdentityScope(type);

        timeMediaDaoConfig = daoConfigMap.get(TimeMediaDao.class).clone();
        timeMediaDaoConfig.initIdentityScope(type);

        translateDaoConfig = daoConfigMap.get(TranslateDao.class).clone();
        translateDaoConfig.initIdentityScope(type);

        msgDao = new MsgDao(msgDaoConfig, this);
        timeMediaDao = new TimeMediaDao(timeMediaDaoConfig, this);
        translateDao = new TranslateDao(translateDaoConfig, this);

        registerDao(Msg.class, msgDao);
        registerDao(TimeMedia.class, timeMediaDao);
        registerDao(Translate.class, translateDao);
    }
    
    /**
     * Empties all three entity caches, so later loads no longer return objects cached before this
     * call.
     */
    public void clear() {
        msgDaoConfig.clearIdentityScope();
        timeMediaDaoConfig.clearIdentityScope();
        translateDaoConfig.clearIdentityScope();
    }

    public MsgDao getMsgDao() {
        return msgDao;
    }

    public TimeMediaDao getTimeMediaDao() {
        return timeMediaDao;
    }

    public TranslateDao getTranslateDao() {
        return translateDao;
    }

}
