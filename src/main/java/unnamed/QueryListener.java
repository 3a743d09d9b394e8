/*
 * Single callback that receives a selected query as a string.
 */
package unnamed;

public interface QueryListener {
	void selectQuery(String query);
}
