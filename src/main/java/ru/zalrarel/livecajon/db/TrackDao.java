/*
 * Reads and writes Track rows through ORMLite and wraps each operation in an RxJava Observable.
 * Tracks keep their pages and repetition matrix as JSON in one column. The query methods call
 * unserialize on every loaded track to rebuild those lists, and rxSave calls serialize before
 * writing. The static rx methods reach the DAO through DatabaseManager.getHelper(), so
 * DatabaseManager.init must have run first. Each Observable is created lazily and runs its query
 * on the subscribing thread every time it is subscribed.
 */
package ru.zalrarel.livecajon.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.util.ExceptionLogger;

/**
 * Impliment CRUD methods for Track entities
 */

public class TrackDao extends BaseDaoImpl<Track, Integer> {
    private static final String TAG = "TrackDao";

    protected TrackDao(ConnectionSource connectionSource, Class<Track> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Filters on the id column, so the list has at most one entry. It is empty when no row
     * matches.
     */
    public List<Track> queryById(long id) throws SQLException {
        QueryBuilder<Track, Integer> queryBuilder = queryBuilder();

        Where<Track, Integer> where = queryBuilder.where();
        where.eq(Track.ID_FIELD_NAME, id);

        List<Track> result = query(queryBuilder.prepare());

        // unserialize changes each track in place, so the set call stores back the same object.
        // Without the unserialize step, pages and repetitions would stay empty.
        for (int i = 0; i < result.size(); i++) {
            Track track = result.get(i);
            track.unserialize();
            result.set(i, track);
        }

        return result;
    }

    public Boolean deleteById(long id) throws SQLException {
        DeleteBuilder<Track, Integer> deleteBuilder = deleteBuilder();

        Where<Track, Integer> where = deleteBuilder.where();
        where.eq(Track.ID_FIELD_NAME, id);


        int deleted = delete(deleteBuilder.prepare());

        // True when at least one row was removed. False when no row had that id.
        return deleted > 0;
    }


    /**
     * pageNum is 1-based. For example, pageSize 10 and pageNum 3 give offset (3 - 1) * 10 = 20,
     * which returns rows 21 to 30. Casting to long before the multiply keeps large offsets from
     * overflowing int.
     */
    public List<Track> queryPage(int pageSize, int pageNum) throws SQLException {
        QueryBuilder<Track, Integer> queryBuilder = queryBuilder();

        queryBuilder
                .limit((long) pageSize)
                .offset((pageNum - 1) * (long) pageSize);

        List<Track> result = query(queryBuilder.prepare());

        for (int i = 0; i < result.size(); i++) {
            Track track = result.get(i);
            track.unserialize();
            result.set(i, track);
        }

        return result;
    }

    /**
     * Emits the single track with this id and then completes. An empty result is turned into a
     * SQLException so it reaches the same onError and logging path as a failed query.
     */
    static public Observable<Track> rxFindById(final long id) {
        return Observable.create(new Observable.OnSubscribe<Track>() {
            @Override
            public void call(Subscriber<? super Track> s) {
                try {
                    List<Track> result = DatabaseManager.getHelper().getTrackDao().queryById(id);
                    if (result.size() > 0) {
                        s.onNext(result.get(0));
                        s.onCompleted();
                    } else {
                        throw new SQLException("No record found id:" + id);
                    }

                } catch (SQLException e) {
                    s.onError(e);

                    ExceptionLogger.logException(e);
                }
            }
        });
    }

    static public Observable<Boolean> rxDeleteById(final long id) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> s) {
                try {
                    // Emits the result of deleteById. False means nothing was deleted, which is
                    // still a normal completion and not an error.
                    s.onNext(DatabaseManager.getHelper().getTrackDao().deleteById(id));
                    s.onCompleted();
                } catch (SQLException e) {
                    s.onError(e);

                    ExceptionLogger.logException(e);
                }
            }
        });
    }

    static public Observable<List<Track>> rxQueryPage(final int pageSize, final int pageNumber) {
        return Observable.create(new Observable.OnSubscribe<List<Track>>() {
            @Override
            public void call(Subscriber<? super List<Track>> s) {
                try {
                    // Emits one list per subscription. A page past the end yields an empty list
                    // rather than an error.
                    s.onNext(DatabaseManager.getHelper().getTrackDao().queryPage(pageSize, pageNumber));
                    s.onCompleted();
                } catch (SQLException e) {
                    s.onError(e);

                    ExceptionLogger.logException(e);
                }
            }
        });
    }

    public long queryMaxId() throws SQLException {
        QueryBuilder<Track, Integer> queryBuilder = queryBuilder();
        // MAX(id) is read as a raw string column and parsed below. On a table with no rows the
        // function yields NULL, which the check below maps to 0.
        queryBuilder.selectRaw("MAX(id)");
        GenericRawResults<String[]> rawResults = queryRaw(queryBuilder.prepareStatementString());
        String[] values = rawResults.getFirstResult();

        // MAX(id) is NULL on an empty table
        if (values == null || values.length == 0 || values[0] == null) {
            return 0;
        } else {
            return Long.parseLong(values[0]);
        }
    }

    static public Observable<Long> rxQueryMaxId() {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> s) {
                try {
                    s.onNext(DatabaseManager.getHelper().getTrackDao().queryMaxId());
                    s.onCompleted();
                } catch (SQLException e) {
                    // Unlike the find, delete and page variants, failures here and in rxSave reach
                    // the subscriber without being passed to ExceptionLogger.
                    s.onError(e);
                }
            }
        });
    }

    static public Observable<Boolean> rxSave(final Track track) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> s) {
                try {
                    TrackDao trackDao = DatabaseManager.getHelper().getTrackDao();
                    // The timestamp is stamped and the JSON rebuilt before the write, so the saved
                    // row carries both the time of the save and the current pages and repetitions.
                    // createOrUpdate inserts when no row has the track's id and updates otherwise.
                    // The observable emits true only on success.
                    track.setTimestamp(new Date().getTime());
                    track.serialize();
                    trackDao.createOrUpdate(track);
                    s.onNext(true);
                    s.onCompleted();
                } catch (SQLException e) {
                    s.onError(e);
                }
            }
        });
    }
}
