/*
 * Describes one shared-preference entry, with its label, default value, optional fallback, value
 * class and flag bits, and reads or writes it through PreferenceHelper using the label as the key.
 * The typed getters pass PreferenceHelper a default coerced from the stored default object, and
 * most setters pass the new value straight through. FLAG_ISARRAY sends int reads and writes
 * through the list-array calls. FLAG_ISSTRINGSET gates the helpers that read, add or delete single
 * strings in a set.
 */
package com.pelbenix.util.preferences;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class PreferenceKeyElements {

	private final long flags;
	private final Class<?> valueClass;
	private final String label;
	private final Object defaultValue;
	/**
	 * Returned by getStringCheckUnset when the stored string contains the unset marker, and null
	 * when the entry is built with the four-argument constructor.
	 */
	private Object fallBackValue;
	
	public PreferenceKeyElements(String label, Object defaultValue, Class<?> valueClass, long flags){
		this(label, defaultValue, null, valueClass, flags);
	}
	
	public PreferenceKeyElements(String label, Object defaultValue, Object fallBackValue, Class<?> valueClass, long flags){
		this.label = label;
		this.defaultValue = defaultValue;
		this.fallBackValue = fallBackValue;
		this.valueClass = valueClass;
		this.flags = flags;
	}
	
	public long getFlags(){
		return flags;
	}

	public String getLabel(){
		return label;
	}
	
	/**
	 * Each getDefault helper coerces defaultValue to one type and gives 0, false or null when it
	 * is null or holds another type.
	 */
	private int getDefaultIntValue(){
		if (defaultValue instanceof Integer)
			return (Integer) defaultValue;
		return 0;
	}
	
	private boolean getDefaultBoolValue(){
		if(defaultValue instanceof Boolean)
			return (Boolean) defaultValue;
		return false;
	}
	
	
	@SuppressWarnings("unchecked")
	private Set<String> getDefaultSet(){
		Set<String> anySet = null;
        if(defaultValue instanceof Set){
        	try{
        		anySet = (Set<String>) defaultValue;
        	}catch (Exception e){
        		//Do nothing, returns null
        	}
    	}
        return anySet;
	}
	
	public String getFallbackStringValue(){
		if(fallBackValue instanceof String)
			return (String)fallBackValue;
		if(fallBackValue instanceof Integer)
			return String.valueOf(fallBackValue);
		if(fallBackValue instanceof Double)
			return String.valueOf(fallBackValue);
		if(fallBackValue instanceof Float)
			return String.valueOf(fallBackValue);
		if(fallBackValue instanceof Long)
			return String.valueOf(fallBackValue);
		return null;
	}
	
	/**
	 * Numeric defaults become their decimal text, so an Integer 5 gives "5".
	 */
	private String getDefaultStringValue(){
		if(defaultValue instanceof String)
			return (String) defaultValue;
		if(defaultValue instanceof Integer)
			return String.valueOf(defaultValue);
		if(defaultValue instanceof Double)
			return String.valueOf(defaultValue);
		if(defaultValue instanceof Float)
			return String.valueOf(defaultValue);
		if(defaultValue instanceof Long)
			return String.valueOf(defaultValue);
		return null;
	}
	
	private double getDefaultDoubleValue(){
		if (defaultValue != null && defaultValue instanceof Double)
			return (Double) defaultValue;
		else return 0;
	}
	
	private double getDefaultFloatValue(){
		if (defaultValue != null && defaultValue instanceof Float)
			return (Float) defaultValue;
		else return 0;
	}
	
	private long getDefaultLongValue(){
		if (defaultValue != null && defaultValue instanceof Long)
			return (Long) defaultValue;
		else return 0L;
	}
	
	public String toString(){
		return this.label;
	}	
	
	public boolean isTrue() {
		return PreferenceHelper.get(getKey(), getDefaultBoolValue());
	}
	
	public void get() {
		if (valueClass.equals(Long.class)) PreferenceHelper.get(getKey(), this.getDefaultLongValue());
		else if (valueClass.equals(Integer.class)) {
			if ((flags & PreferenceDefaults.FLAG_ISARRAY) > 0)
				PreferenceHelper.get(getKey(), getDefaultStringValue());
			else PreferenceHelper.get(getKey(), this.getDefaultIntValue());
		}
		if (valueClass.equals(int.class)){
			if ((flags & PreferenceDefaults.FLAG_ISARRAY) > 0)
				PreferenceHelper.get(getKey(), getDefaultStringValue());
			else PreferenceHelper.get(getKey(), this.getDefaultIntValue());
		}
		else if (valueClass.equals(Boolean.class)) PreferenceHelper.get(getKey(), this.getDefaultBoolValue());
		else if (valueClass.equals(String.class)) {
			if ((flags & PreferenceDefaults.FLAG_ISSTRINGSET) > 0)
				PreferenceHelper.getStringSet(getKey(), this.getDefaultSet());
			else PreferenceHelper.get(getKey(), this.getDefaultStringValue());
		}
		else if (valueClass.equals(Double.class)) PreferenceHelper.get(getKey(), this.getDefaultDoubleValue());
		else if (valueClass.equals(Float.class)) PreferenceHelper.get(getKey(), this.getDefaultFloatValue());
		else if (valueClass.equals(Set.class)) PreferenceHelper.getStringSet(getKey(), this.getDefaultSet());
	}
	
	public String getString() {
		return PreferenceHelper.get(getKey(), this.getDefaultStringValue());
	}
	
	/**
	 * Returns the fallback when the stored string contains unsetCheck anywhere, so the marker "x"
	 * matches a stored "ax" as well as "x".
	 */
	public String getStringCheckUnset(String unsetCheck) {
		String value = getString();
		if(value.contains(unsetCheck))
			return getFallbackStringValue();
		else return value;
	}
	
	public String getString(int index) {
		return PreferenceHelper.get(getKey(), index, this.getDefaultStringValue());
	}
	
	public String getString(String defaultValue) {
		return PreferenceHelper.get(getKey(), defaultValue);
	}

	/**
	 * Splits the stored string on semicolons: "a;b;c" gives three entries, and an empty string
	 * gives one empty entry.
	 */
	public String[] getStrings() {
		String value = getString();
		return value.split(";");
	}
	/**
	 * The list is backed by the split array and has a fixed size, so add and remove throw
	 * UnsupportedOperationException.
	 */
	public List<String> getStringList(){
		return Arrays.asList(getStrings());
	}
		
	@SuppressWarnings("unchecked")
	public Set<String> getStringSet(){
		// Reads a set only when the default is a Set, and otherwise returns null without touching
		// the preferences.
		if(defaultValue instanceof Set)
			return PreferenceHelper.getStringSet(this.toString(), (Set<String>) this.defaultValue);
		return null;
	}
	
	/**
	 * The string-set helpers act only when FLAG_ISSTRINGSET is set, and otherwise return null,
	 * return false or do nothing.
	 */
	public String getStringFromSet(int index){
		if((flags & PreferenceDefaults.FLAG_ISSTRINGSET) == 0) return null;
		return PreferenceHelper.getStringFromSet(this.toString(), index);
	}
	
	public boolean addStringToSet(String value){
		if((flags & PreferenceDefaults.FLAG_ISSTRINGSET) == 0) return false;
		return PreferenceHelper.addToSet(this.toString(), value);
	}
	
	public void deleteStringFromSet(String value){
		if((flags & PreferenceDefaults.FLAG_ISSTRINGSET) == 0) return;
		PreferenceHelper.deleteFromSet(this.toString(), value);
	}

	public long getLong() {
		return PreferenceHelper.get(getKey(), this.getDefaultLongValue());
	}

	public double getDouble() {
		return PreferenceHelper.get(getKey(), this.getDefaultDoubleValue());
	}
	
	public boolean getBoolean() {
		return PreferenceHelper.get(getKey(), this.getDefaultBoolValue());
	}
	
	/**
	 * The label is the preference key, and the set helpers call toString, which returns the same
	 * label.
	 */
	private String getKey() {
		return this.toString();
	}
	
	public int getInt() {
		// Only keys typed Integer or int are read, and any other value class gives 0. With
		// FLAG_ISARRAY the lookup goes through getFromListArray, and defaultValue must then be an
		// Integer or the cast fails.
		if (valueClass.equals(Integer.class) || valueClass.equals(int.class)) {
			if ((flags & PreferenceDefaults.FLAG_ISARRAY) > 0)
				return PreferenceHelper.getFromListArray(getKey(), (Integer) this.defaultValue);
			else return PreferenceHelper.get(getKey(), this.getDefaultIntValue());
		}
		return 0;
	}
	public void set(long value) {
		PreferenceHelper.set(getKey(), value);
	}

	/**
	 * Sets the shared preference
	 * @param i
	 * @return true if value changed
	 */
	public boolean set(int i) {
		// Compares through getInt, so for keys whose class is not int the current value reads as
		// 0, and setting 0 writes nothing and returns false.
		if (getInt() == i) return false;
		// Array-flagged keys are stored through setFromListArray, matching the getFromListArray
		// read in getInt.
		if ((flags & PreferenceDefaults.FLAG_ISARRAY) > 0)
			PreferenceHelper.setFromListArray(getKey(), i);
		else PreferenceHelper.set(getKey(), i);
		return true;
	}

	public void set(boolean value) {
		PreferenceHelper.set(getKey(), value);
	}
	
	public void set(double value) {
		PreferenceHelper.set(getKey(), value);
	}

	public void set(String value) {
		PreferenceHelper.set(getKey(), value);
	}

	public void set(Set<String> value) {
		PreferenceHelper.setStringSet(getKey(), value);
	}

	public void setString(int i, String value) {
		PreferenceHelper.set(getKey(), i, value);
	}
	
	@SuppressWarnings("unchecked")
	public void setDefault(){
		// defaultValue must hold the boxed type that matches valueClass, or the cast throws
		// ClassCastException. Value classes not listed here leave the preference unchanged.
		if (valueClass.equals(Long.class)) set(((Long) defaultValue).longValue());
		else if (valueClass.equals(Integer.class)) set(((Integer) defaultValue).intValue());
		else if (valueClass.equals(int.class)) set(((Integer) defaultValue).intValue());
		else if (valueClass.equals(String.class)) set((String) defaultValue);
		else if (valueClass.equals(Boolean.class)) set(((Boolean) defaultValue).booleanValue());
		else if (valueClass.equals(boolean.class)) set(((Boolean) defaultValue).booleanValue());
		else if (valueClass.equals(Double.class)) set(((Double) defaultValue).doubleValue());
		else if (valueClass.equals(double.class)) set(((Double) defaultValue).doubleValue());
		else if (valueClass.equals(Set.class)) set((Set<String>) defaultValue);
	}
}
