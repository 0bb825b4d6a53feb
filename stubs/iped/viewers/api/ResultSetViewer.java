/*
 * Stand-in for the case viewer host's API, which no registry serves: the tab plug-in interface
 * that the host loads, with just the methods that SupremeInstrumentViewer overrides.
 */
package iped.viewers.api;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import javax.swing.JPanel;
import javax.swing.JTable;

public interface ResultSetViewer {

    void init(JTable resultsTable, IMultiSearchResultProvider resultsProvider, GUIProvider guiProvider);

    JPanel getPanel();

    String getTitle();

    String getID();

    GUIProvider getGUIProvider();

    void setDockableContainer(DefaultSingleCDockable dockable);

    void redraw();

    void updateSelection();

    void checkAll(boolean checkAll);

    void notifyCaseDataChanged();
}
