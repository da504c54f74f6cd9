/*
 * Receives the selected row index when a GList row is activated.
 */
package glib;

public interface GListListener {
    public void listElementPressed(int sel);
}
