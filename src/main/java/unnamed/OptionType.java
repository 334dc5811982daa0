/*
 * Names the four kinds of database operation a callback can report.
 */
package unnamed;

public enum OptionType {
	INSERT, UPDATE, DELETE, SELECT
}
