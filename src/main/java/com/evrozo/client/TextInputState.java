/*
 * Holds the state of a text input prompt: two rows of strings, each paired with a table, plus
 * labels, a stop-default flag, an input name and a TextField constraint mode. Setters store the
 * caller's values and getters return them as they are.
 */
package com.evrozo.client;

import java.util.Hashtable;

import javax.microedition.lcdui.TextField;

public final class TextInputState
{
	private String[][] entries = new String[2][7];
	private Hashtable[] tables = new Hashtable[2];

	private String[] labels = new String[3];
	private boolean stopDefault;
	private String inputName;
	private int inputMode;

	public TextInputState()
	{
		// Both rows start null, so getValue needs setEntry to fill a row first.
		entries[0] = null;
		entries[1] = null;
	}

	public final void setEntry(int index, String[] row, Hashtable table)
	{
		// Stores the caller's array and table themselves, so the caller's later changes show here.
		entries[index] = row;
		tables[index] = table;
	}

	// Always returns the second row, whatever the index
	public final String[] getRow(int index)
	{
		return entries[1];
	}

	public final String getValue(int row, int column)
	{
		// Throws for a row outside 0 to 1 or a column outside the stored row.
		return entries[row][column];
	}

	public final Hashtable getTable(int index)
	{
		return tables[index];
	}

	public final void setLabels(String[] labels, boolean stopDefault)
	{
		// Replaces the default three-slot array, so the caller's array length now bounds getLabel.
		this.labels = labels;
		this.stopDefault = stopDefault;
	}

	public final String getLabel(int index)
	{
		return labels[index];
	}

	public final boolean isStopDefault()
	{
		return stopDefault;
	}

	public final String getInputName()
	{
		return inputName;
	}

	public final void setInputName(String inputName)
	{
		this.inputName = inputName;
	}

	public final int getInputMode()
	{
		return inputMode; }

	// Maps a constraint name to the TextField constraint value
	public final void setConstraint(String constraint) {
		// Names match ignoring case. An unknown name keeps the previous mode, which starts as 0,
		// the value of TextField.ANY; a null name throws.
		if (constraint.equalsIgnoreCase("password")) {
			inputMode = TextField.PASSWORD;
		}
		if (constraint.equalsIgnoreCase("text")) {
			inputMode = TextField.ANY;
		}
		if (constraint.equalsIgnoreCase("numeric"))
			inputMode = TextField.NUMERIC;
	}
}
