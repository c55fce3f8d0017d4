/*
 * Holds SQL text that adds a Created integer column, default 0, to Users.
 */
package org.pelnenia.matatu.tracker;

public class SQLiteSets {
	public static final String V28_ADD_CREATE_COL = "ALTER TABLE Users ADD COLUMN Created INTEGER DEFAULT 0;";
}
