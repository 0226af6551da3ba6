package com.pelbenix.util.data;

import com.pelbenix.util.util.Format;
import com.pelbenix.util.util.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Values by device address and DataType, with the time they were taken. A value is an Integer,
 * Long, Double, Float, String, double[] or float[]. Types can also be announced without a value
 * (fromDataTypes), which shows that a device offers them before any value arrives. Methods are
 * synchronized, since devices add and merge from their own threads.
 */
public class Data {
    private long time;
    /**
     * Insertion order by address, where an updated address moves to the end, so the last one
     * holding a type is the most recently updated.
     */
    private final Map<String, EnumMap<DataType, Object>> values = new LinkedHashMap<>();
    private final Set<DataType> announced = EnumSet.noneOf(DataType.class);

    /**
     * Timed now.
     */
    public Data() {
        this(System.currentTimeMillis());
    }

    public Data(long time) {
        this.time = time;
    }

    /**
     * A Data that holds only the given types as announced, without address or values.
     */
    public static Data fromDataTypes(DataType... dataTypes) {
        Data data = new Data();
        if (dataTypes != null) {
            for (DataType dataType : dataTypes) {
                if (dataType != null) data.announced.add(dataType);
            }
        }
        return data;
    }

    private synchronized Data put(String address, DataType dataType, Object value) {
        EnumMap<DataType, Object> map = values.remove(address);
        if (map == null) map = new EnumMap<>(DataType.class);
        map.put(dataType, value);
        values.put(address, map);
        return this;
    }

    public Data add(String address, DataType dataType, int value) {
        return put(address, dataType, value);
    }

    public Data add(String address, DataType dataType, long value) {
        return put(address, dataType, value);
    }

    public Data add(String address, DataType dataType, double value) {
        return put(address, dataType, value);
    }

    public Data add(String address, DataType dataType, float value) {
        return put(address, dataType, value);
    }

    public Data add(String address, DataType dataType, String value) {
        return put(address, dataType, value);
    }

    public Data add(String address, DataType dataType, double[] value) {
        return put(address, dataType, value);
    }

    public Data add(String address, DataType dataType, float[] value) {
        return put(address, dataType, value);
    }

    public synchronized long getTime() {
        return time;
    }

    public synchronized void setTime(long time) {
        this.time = time;
    }

    /**
     * True when it holds any value or announced type.
     */
    public synchronized boolean hasData() {
        return !values.isEmpty() || !announced.isEmpty();
    }

    /**
     * The types held for any address, announced ones included.
     */
    public synchronized Set<DataType> getDataTypes() {
        Set<DataType> types = EnumSet.copyOf(announced);
        for (EnumMap<DataType, Object> map : values.values()) types.addAll(map.keySet());
        return types;
    }

    /**
     * Takes over the other's values and announced types, and the later of both times.
     */
    public void merge(Data other) {
        mergeCheckEqual(other, false);
    }

    /**
     * Merges like merge.
     * @param compareTime whether a different time also counts as a change
     * @return true when the merge changed nothing
     */
    public boolean mergeCheckEqual(Data other, boolean compareTime) {
        if (other == null || other == this) return true;
        long otherTime;
        Map<String, EnumMap<DataType, Object>> otherValues = new LinkedHashMap<>();
        Set<DataType> otherAnnounced;
        synchronized (other) {
            otherTime = other.time;
            for (Map.Entry<String, EnumMap<DataType, Object>> entry : other.values.entrySet()) {
                otherValues.put(entry.getKey(), new EnumMap<>(entry.getValue()));
            }
            otherAnnounced = EnumSet.copyOf(other.announced);
        }
        synchronized (this) {
            boolean equal = !compareTime || time == otherTime;
            time = Math.max(time, otherTime);
            for (Map.Entry<String, EnumMap<DataType, Object>> entry : otherValues.entrySet()) {
                EnumMap<DataType, Object> map = values.remove(entry.getKey());
                if (map == null) map = new EnumMap<>(DataType.class);
                for (Map.Entry<DataType, Object> value : entry.getValue().entrySet()) {
                    if (equal && !valueEquals(map.get(value.getKey()), value.getValue())) equal = false;
                    map.put(value.getKey(), value.getValue());
                }
                values.put(entry.getKey(), map);
            }
            if (!announced.containsAll(otherAnnounced)) equal = false;
            announced.addAll(otherAnnounced);
            return equal;
        }
    }

    private static boolean valueEquals(Object a, Object b) {
        if (a instanceof double[] && b instanceof double[]) return Arrays.equals((double[]) a, (double[]) b);
        if (a instanceof float[] && b instanceof float[]) return Arrays.equals((float[]) a, (float[]) b);
        return Objects.equals(a, b);
    }

    /**
     * The value for the address, or with a null address the one of the most recently updated
     * address that has it; null when absent.
     */
    private synchronized Object get(String address, DataType dataType) {
        if (address != null) {
            EnumMap<DataType, Object> map = values.get(address);
            return map == null ? null : map.get(dataType);
        }
        Object found = null;
        for (EnumMap<DataType, Object> map : values.values()) {
            Object value = map.get(dataType);
            if (value != null) found = value;
        }
        return found;
    }

    /**
     * NaN when absent or not a number.
     * @param address the device's address, or null for any address
     */
    public double getDouble(String address, DataType dataType) {
        Object value = get(address, dataType);
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    /**
     * 0 when absent or not a number; a fraction is cut off.
     */
    public long getLong(String address, DataType dataType) {
        Object value = get(address, dataType);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * 0 when absent or not a number; a fraction is cut off.
     */
    public int getInt(String address, DataType dataType) {
        Object value = get(address, dataType);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * The value as text without the type's name, or null when absent.
     */
    public String getStringWithoutLabel(String address, DataType dataType) {
        Object value = get(address, dataType);
        return value == null ? null : valueToString(dataType, value);
    }

    private static String valueToString(DataType dataType, Object value) {
        if (value instanceof Double || value instanceof Float) {
            return Format.format(((Number) value).doubleValue(), dataType.getDecimals());
        }
        if (value instanceof double[]) {
            double[] array = (double[]) value;
            List<String> parts = new ArrayList<>();
            for (double d : array) parts.add(Format.format(d, dataType.getDecimals()));
            return String.join(", ", parts);
        }
        if (value instanceof float[]) {
            float[] array = (float[]) value;
            List<String> parts = new ArrayList<>();
            for (float f : array) parts.add(Format.format(f, dataType.getDecimals()));
            return String.join(", ", parts);
        }
        return String.valueOf(value);
    }

    /**
     * The readable names (t1) and values (t2) of the address's data, one per line in DataType
     * order. Announced types without a value for the address show "-". Null when there is
     * nothing for the address.
     */
    public synchronized Tuple<String, String> toNameValueString(String address) {
        EnumMap<DataType, Object> map = values.get(address);
        if ((map == null || map.isEmpty()) && announced.isEmpty()) return null;
        Set<DataType> types = EnumSet.copyOf(announced);
        if (map != null) types.addAll(map.keySet());
        StringBuilder names = new StringBuilder();
        StringBuilder texts = new StringBuilder();
        for (DataType dataType : types) {
            Object value = map == null ? null : map.get(dataType);
            if (names.length() > 0) {
                names.append('\n');
                texts.append('\n');
            }
            names.append(dataType.getLabel());
            texts.append(value == null ? "-" : valueToString(dataType, value));
        }
        return new Tuple<>(names.toString(), texts.toString());
    }
}
