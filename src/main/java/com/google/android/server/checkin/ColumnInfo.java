/*
 * Keeps running statistics for one numbered column and renders a chosen subset of them as text.
 * Each update feeds its value into every statistic. A bit mask of enabled operations only decides
 * which statistics getFormattedString prints. reset returns all statistics to their starting
 * values.
 */
package com.google.android.server.checkin;

import java.util.HashMap;

/**
 * Tracks information for a column- the minimum, maximum,
 * count, average, and sum of all values seen by the column.
 */
class ColumnInfo {
    /**
     * Each default is the starting point for update. MINIMUM starts at Long.MAX_VALUE, so the
     * first value always replaces it; MAXIMUM starts at Long.MIN_VALUE for the same reason.
     */
    enum Operation {
        COUNT("count",0),
        MINIMUM("min", Long.MAX_VALUE),
        MAXIMUM("max", Long.MIN_VALUE),
        AVERAGE("avg", 0),
        SUM("sum", 0);

        private String mName;
        private long mDefaultValue;

        Operation(String name, long defaultValue) {
            mName = name;
            // Registers the constant under its short name in the shared map, so get can turn a tag
            // such as "avg" back into AVERAGE; an unknown tag yields null.
            sOperationNameMap.put(name, this);
            mDefaultValue = defaultValue;
        }

        String getName() {
            return mName;
        }

        static Operation get(String tag) {
            return sOperationNameMap.get(tag);
        }

        long getDefault() {
            return mDefaultValue;
        }
    }

    /**
     * One bit per operation at its ordinal, so enabling MAXIMUM sets bit 2.
     */
    private long mTrackingFlags;
    private long[] mValues = new long[Operation.values().length];
    private int mColumnId;
    private static HashMap<String, Operation> sOperationNameMap = new HashMap<String, Operation>();

    ColumnInfo(int columnId) {
        mColumnId = columnId;
        reset();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ColumnInfo)) return false;
        ColumnInfo info = (ColumnInfo) obj;
        return mColumnId == info.mColumnId;
    }

    void reset() {
        for (Operation op : Operation.values()) {
            mValues[op.ordinal()] = op.getDefault();
        }

    }

    Operation find(String operation) {
        return Operation.get(operation);
    }

    void enableTracking(Operation op) {
        if (op != null) mTrackingFlags |= 1 << op.ordinal();
    }

    void disableTracking(Operation op) {
        if (op != null) mTrackingFlags &= ~(1 << op.ordinal());
    }

    boolean shouldTrack(Operation op) {
        return (op != null) && ((1 << op.ordinal()) & mTrackingFlags) != 0;
    }



    /**
     * Tracking flags are not consulted here. AVERAGE is integer division: after values 3 and 4,
     * sum is 7, count is 2 and average is 3.
     */
    void update(long value) {
        int index = Operation.MINIMUM.ordinal();
        mValues[index] = value < mValues[index] ? value : mValues[index];

        index = Operation.MAXIMUM.ordinal();
        mValues[index] = value > mValues[index] ? value : mValues[index];

        mValues[Operation.SUM.ordinal()] += value;
        mValues[Operation.COUNT.ordinal()] ++;
        mValues[Operation.AVERAGE.ordinal()] =
            mValues[Operation.SUM.ordinal()] / mValues[Operation.COUNT.ordinal()];
    }

    /**
     * Tracked operations are emitted in declaration order, each with a leading comma, for example
     * ",min(2)=3,max(2)=4" for column 2. If nothing is tracked, the result is an empty string.
     */
    public String getFormattedString() {
        StringBuilder stringBuilder = new StringBuilder();

        for (Operation op : Operation.values()) {
            if (shouldTrack(op)) {
                stringBuilder.
                    append(',').
                    append(op.getName()).
                    append('(').
                    append(mColumnId).
                    append(")=").
                    append(mValues[op.ordinal()]);
            }
        }

        return stringBuilder.toString();
    }
}
