/*
 * Stand-in for the case viewer host, which no registry serves. It does the host's part for the
 * SUPREME tab and no more: creates the viewer, calls init, puts getPanel() in a DockingFrames
 * dockable, calls setDockableContainer, and stacks the tab with one plain results tab.
 */
package iped.host;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.dranenor.iped.SupremeInstrumentViewer;

import iped.viewers.api.GUIProvider;
import iped.viewers.api.IMultiSearchResultProvider;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public final class ExampleHost {

    public final JFrame frame = new JFrame("Caso de exemplo");
    public final CControl control = new CControl(frame);
    public final SupremeInstrumentViewer viewer = new SupremeInstrumentViewer();
    public final DefaultSingleCDockable resultados =
            new DefaultSingleCDockable("resultados", "Resultados", new JLabel("Resultados da busca"));
    public final DefaultSingleCDockable aba;

    public ExampleHost() {
        viewer.init(new JTable(), new IMultiSearchResultProvider() { }, new GUIProvider() { });
        aba = new DefaultSingleCDockable(viewer.getID(), viewer.getTitle(), viewer.getPanel());
        viewer.setDockableContainer(aba);
        frame.add(control.getContentArea());
        CGrid grid = new CGrid(control);
        grid.add(0, 0, 1, 1, resultados, aba);
        control.getContentArea().deploy(grid);
        frame.setSize(1000, 800);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            ExampleHost host = new ExampleHost();
            host.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            host.frame.setVisible(true);
        });
    }
}
