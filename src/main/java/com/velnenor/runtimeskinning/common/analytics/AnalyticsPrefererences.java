/*
 * Keeps a capped log of event records in one private SharedPreferences file and summarises them on
 * request. newRecord returns a Builder that gathers fields into a JSON array indexed by Index
 * ordinals. On commit, the Builder stores the array under the next sequential id key and trims ids
 * older than the newest MAX_ROWS. prepareStatistics reads every stored row back and fills a
 * SimpleAggregator with per-entry-point counts, downloaded and preinstalled counts split by
 * whether the row has an entry point, and the gap between the two newest start times. The same
 * file also holds the id counters, a table mapping package names to numbers, and a separately
 * stored most recent entry point.
 */
package com.velnenor.runtimeskinning.common.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.velnenor.runtimeskinning.common.Constants.EntryPoint;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class AnalyticsPrefererences implements StatisticsProvider {

    /**
     * Holds the ordinal passed to setMostRecentEntryPoint; committing a row never updates it, and
     * prepareStatistics reports the newest row's entry point instead.
     */
    private static final String META_MOST_RECENT_ENTRY_POINT = "meta.entrypoint";

    // The maximum number of rows to save.
    static final int MAX_ROWS = 1000;

    public AnalyticsPrefererences() {
    }

    @Override
    public TrackingWriter newRecord(Context context) {
        return new StatisticsRow.Builder(context);
    }

    @Override
    public TrackingAggregator prepareStatistics(Context context, EnumSet<TrackingFlag> flags) {
        SimpleAggregator aggregator = new SimpleAggregator();

        // Rows come back as an unordered set, so only order-free totals are computed in this loop;
        // the newest rows are read separately for duration and last entry point.
        for (StatisticsRow row : StatisticsRow.getAllRows(context)) {
            // A row whose entry point is missing or out of range matches no value and adds to no
            // count.
            if (flags.contains(TrackingFlag.ENTRY_POINT)) {
                for (EntryPoint entry : EntryPoint.values()) {
                    if (entry == row.getEntryPoint()) {
                        aggregator.increaseEntryPointCount(entry);
                    }
                }
            }
            final EnumSet<TrackingFlag> rowFlags = row.getFlags();
            if (flags.contains(TrackingFlag.TYPE_DOWNLOADED)
                    && rowFlags.contains(TrackingFlag.TYPE_DOWNLOADED)) {
                // Example: three downloaded rows, two of them with an entry point, give 2 here and
                // 1 in the no-UI count.
                if (row.getEntryPoint() != null) {
                    aggregator.mDownloadedCount++;
                } else {
                    aggregator.mDownloadedCountNoUi++;
                }
            }
            if (flags.contains(TrackingFlag.TYPE_PREINSTALLED)
                    && rowFlags.contains(TrackingFlag.TYPE_PREINSTALLED)) {
                if (row.getEntryPoint() != null) {
                    aggregator.mPreinstalledCount++;
                } else {
                    aggregator.mPreinstalledCountNoUi++;
                }
            }
        }
        if (flags.contains(TrackingFlag.DURATION_TIME)) {
            aggregator.mLastDuration = getSkinDuration(context);
        }
        // Filled whatever flags were requested.
        aggregator.mLastEntryPoint = getLastEntryPoint(context);

        return aggregator;
    }

    static void clear(Context context) {
        // Removes rows, id counters and the package table alike; the next commit then starts again
        // at id 1.
        getSharedPreferences(context).edit().clear().apply();
    }

    public static void setMostRecentEntryPoint(Context context, EntryPoint entryPoint) {
        getSharedPreferences(context).edit()
                .putInt(META_MOST_RECENT_ENTRY_POINT, entryPoint.ordinal())
                .apply();
    }

    public static EntryPoint getMostRecentEntryPoint(Context context) {
        // A stored value of -1 means the entry point was never set; that value and any ordinal
        // beyond the current EntryPoint values give null.
        return entryPointFromInt(getSharedPreferences(context)
                .getInt(META_MOST_RECENT_ENTRY_POINT, -1));
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("analytics.prefs.v1", Context.MODE_PRIVATE);
    }

    private static EntryPoint getLastEntryPoint(Context context) {
        final StatisticsRow row = StatisticsRow.getRecentRow(context, 0);
        return row != null ? row.getEntryPoint() : null;
    }

    private static EntryPoint entryPointFromInt(int i) {
        final EntryPoint[] entryPoints = EntryPoint.values();
        return i >= 0 && i < entryPoints.length ? entryPoints[i] : null;
    }

    /**
     * Subtracts the second newest row's start time from the newest; for example, 5000 and 2000
     * give 3000. The result is 0 when fewer than two rows exist or either start time is missing or
     * not positive.
     */
    private static long getSkinDuration(Context context) {
        final StatisticsRow newRow = StatisticsRow.getRecentRow(context, 0);
        final StatisticsRow oldRow = StatisticsRow.getRecentRow(context, 1);
        long ret = 0L;
        if (newRow != null && oldRow != null) {
            final long newStartTime = newRow.getStartTime(0L);
            final long oldStartTime = oldRow.getStartTime(0L);
            if (newStartTime > 0L && oldStartTime > 0L) {
                ret = newStartTime - oldStartTime;
            }
        }
        return ret;
    }

    private static class SimpleAggregator implements TrackingAggregator {

        private int mDownloadedCount;

        private int mPreinstalledCount;

        private int mDownloadedCountNoUi;

        private int mPreinstalledCountNoUi;

        private long mLastDuration;

        private EntryPoint mLastEntryPoint;

        /**
         * One counter per EntryPoint value, indexed by ordinal.
         */
        private final int[] mEntryPointCounts = new int[EntryPoint.values().length];

        @Override
        public int getDownloadedCount(boolean onlyUserTriggered) {
            // true returns rows recorded with an entry point, false returns rows recorded without
            // one.
            return onlyUserTriggered ? mDownloadedCount : mDownloadedCountNoUi;
        }

        @Override
        public int getEntryPointCount(EntryPoint entryPoint) {
            return mEntryPointCounts[entryPoint.ordinal()];
        }

        @Override
        public long getLastDuration() {
            return mLastDuration;
        }

        @Override
        public int getPreinstalledCount(boolean onlyUserTriggered) {
            return onlyUserTriggered ? mPreinstalledCount : mPreinstalledCountNoUi;
        }

        @Override
        public EntryPoint getLastEntryPoint() {
            return mLastEntryPoint;
        }

        private void increaseEntryPointCount(EntryPoint entryPoint) {
            if (entryPoint == null) {
                throw new IllegalArgumentException("EntryPoint is null");
            }
            mEntryPointCounts[entryPoint.ordinal()]++;
        }

    }

    private static class StatisticsRow {

        private static final String ID_PREFIX = "id.";

        private static final String META_NEXT_ID = "meta.nextid";

        private static final String META_FIRST_ID = "meta.firstid";

        private static final String META_NBR_PACKAGE_IDS = "meta.packageid";

        private static final String PACKAGE_ID_PREFIX = "pkgid.";

        /**
         * The Builder writes this position first, so each new row has a slot for every field.
         */
        private static final int LAST_INDEX = Index.values().length - 1;

        private JSONArray mJsonArray = new JSONArray();

        /**
         * Only a freshly built row may be committed; rows read back from storage start out false.
         */
        private boolean mCommitable = true;

        // For current row
        private StatisticsRow() {
        }

        // For old rows which probably have longer or shorter lengths
        private StatisticsRow(String fromString) {
            // When the text is not a valid JSON array, the row stays empty and every getter
            // returns its fallback.
            mCommitable = false;
            try {
                mJsonArray = new JSONArray(fromString);
            } catch (JSONException ignored) {
            }
        }

        // age = 0 ==> most recent row,
        // age = 1 ==> the row before that...
        private static StatisticsRow getRecentRow(Context context, int age) {
            if (age < 0) {
                throw new IllegalArgumentException("age must be non-negative");
            }
            final SharedPreferences prefs = getSharedPreferences(context);
            // Walks back from the newest id and skips ids with no stored row. For example, with
            // next id 5, age 0 starts at id 4 and age 1 at id 3. Id 0 is not visited; commit never
            // writes it.
            for (int i = prefs.getInt(META_NEXT_ID, 0) - 1 - age; i > 0; i--) {
                StatisticsRow row = fromRowId(prefs, i);
                if (row != null) {
                    return row;
                }
            }
            return null;
        }

        private static StatisticsRow fromRowId(SharedPreferences prefs, int id) {
            String rowData = prefs.getString(ID_PREFIX + id, null);
            StatisticsRow ret = null;
            if (!TextUtils.isEmpty(rowData)) {
                ret = new StatisticsRow(rowData);
            }
            return ret;
        }

        public static Set<StatisticsRow> getAllRows(Context context) {
            HashSet<StatisticsRow> result = new HashSet<StatisticsRow>();
            final SharedPreferences prefs = getSharedPreferences(context);
            // Scans every id below the next id, including trimmed ones, which read as null and are
            // skipped. Rows do not override equals, so the set compares by identity and drops no
            // row as a duplicate.
            for (int numberRows = prefs.getInt(META_NEXT_ID, 0), i = 0; i < numberRows; i++) {
                StatisticsRow row = fromRowId(prefs, i);
                if (row != null) {
                    result.add(row);
                }
            }

            return Collections.unmodifiableSet(result);
        }

        public void commit(Context context) {
            if (!mCommitable) {
                throw new IllegalStateException("Can't commit row twice!");
            }

            final SharedPreferences prefs = getSharedPreferences(context);
            int firstId = prefs.getInt(META_FIRST_ID, 0);
            // Without stored counters, the first row gets id 1.
            int nextId = prefs.getInt(META_NEXT_ID, 1);

            // Clear old stuff
            final Editor edit = prefs.edit();
            // Removes every id at or below nextId minus MAX_ROWS. For example, first id 0 and next
            // id 1001 removes ids 0 and 1, leaving ids 2 to 1001, which is exactly MAX_ROWS once
            // the new row is added.
            for (; firstId <= nextId - MAX_ROWS; firstId++) {
                edit.remove(ID_PREFIX + firstId);
            }
            // The trimming, the counter updates and the new row are all written in a single apply.
            edit.putInt(META_FIRST_ID, firstId);
            edit.putInt(META_NEXT_ID, nextId + 1)
                    .putString(ID_PREFIX + nextId, mJsonArray.toString())
                    .apply();

            mCommitable = false;
        }

        public long getStartTime(long fallback) {
            return mJsonArray.optLong(Index.START_TIME.ordinal(), fallback);
        }

        public EnumSet<TrackingFlag> getFlags() {
            final EnumSet<TrackingFlag> ret = EnumSet.noneOf(TrackingFlag.class);
            // Bit j of the stored integer maps to the TrackingFlag with ordinal j; for example, 6
            // (binary 110) yields TYPE_PREINSTALLED and TYPE_DOWNLOADED. A missing value gives an
            // empty set.
            for (int i = mJsonArray.optInt(Index.FLAGS.ordinal(), 0),
                    j = 0, len = TrackingFlag.values().length;
                    j < len; ++j, i >>= 1) {
                if ((i & 1) == 1) {
                    ret.add(TrackingFlag.values()[j]);
                }
            }
            return ret;
        }

        public EntryPoint getEntryPoint() {
            final int i = mJsonArray.optInt(Index.ENTRY_POINT.ordinal(), -1);
            return i >= 0 && i < EntryPoint.values().length ? EntryPoint.values()[i] : null;
        }

        private static class Builder implements TrackingWriter {

            private final StatisticsRow mStatisticsRow = new StatisticsRow();

            private Context mContext;

            private int mFlags;

            private Builder(Context context) {
                mContext = context;
                // Putting null at the last Index pads the JSON array so every Index position
                // exists and unset fields stay null when stored.
                safePut(LAST_INDEX, null);
            }

            @Override
            public void setAppVersion(String versionName) {
                safePut(Index.APP_VERSION_NAME, versionName);
            }

            @Override
            public void setPlatformVersion(String release) {
                safePut(Index.PLATFORM_VERSION_NAME, release);
            }

            @Override
            public void setApplicationTime(long startTime) {
                safePut(Index.START_TIME, startTime);
            }

            @Override
            public void setFlag(TrackingFlag flag) {
                if (flag != null) {
                    // Sets the bit matching the flag's ordinal, the inverse of getFlags; the mask
                    // only reaches the row on commit.
                    mFlags |= 1 << flag.ordinal();
                }
            }

            @Override
            public void setEntryPoint(EntryPoint entryPoint) {
                if (entryPoint != null) {
                    safePut(Index.ENTRY_POINT, entryPoint.ordinal());
                }
            }

            private int getPackageIdForPackageName(String packageName) {
                SharedPreferences prefs = getSharedPreferences(mContext);
                // Each new package name gets the next free number, stored as pkgid.N in the same
                // preferences; the lookup is linear over the existing entries.
                final int numberPackageIds = prefs.getInt(META_NBR_PACKAGE_IDS, 0);

                int id = -1;
                for (int i = 0; i < numberPackageIds; i++) {
                    if (TextUtils.equals(packageName,
                            prefs.getString(PACKAGE_ID_PREFIX + i, null))) {
                        id = i;
                        break;
                    }
                }
                if (id == -1) {
                    id = numberPackageIds;
                    Editor editor = prefs.edit();
                    editor.putInt(META_NBR_PACKAGE_IDS, numberPackageIds + 1)
                            .putString(PACKAGE_ID_PREFIX + numberPackageIds, packageName)
                            .apply();
                }
                return id;
            }

            @Override
            public void setPackageName(String packageName) {
                safePut(Index.FOREIGN_PACKAGE_ID, getPackageIdForPackageName(packageName));
            }

            private void safePut(Index index, Object o) {
                safePut(index.ordinal(), o);
            }

            private void safePut(int index, Object o) {
                try {
                    mStatisticsRow.mJsonArray.put(index, o);
                } catch (JSONException jse) {
                    // Wraps the checked JSONException in an unchecked one so the TrackingWriter
                    // setters need not declare it.
                    throw new IllegalArgumentException(jse);
                }
            }

            @Override
            public void commit() {
                // Flags are written last because setFlag only accumulates bits until now.
                safePut(Index.FLAGS, mFlags);
                mStatisticsRow.commit(mContext);
                // A second commit fails inside the row with IllegalStateException before the
                // cleared context would be used.
                mContext = null;
            }

        }

        // WARNING: Do not change the order of the enumeration values
        private enum Index {
           /**
            * Each ordinal is the position of its field in stored JSON rows, so reordering would
            * make existing rows read the wrong fields.
            */
           START_TIME, FLAGS, ENTRY_POINT, FOREIGN_PACKAGE_ID, PLATFORM_VERSION_NAME, APP_VERSION_NAME
        }

    }
}
