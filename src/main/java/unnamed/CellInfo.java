/*
 * Captures one component's preferred and minimum sizes when the grid model is built, along with
 * span and fill taken from the constraint parser's current state, so the layout can size tracks
 * and place the component.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;

public final class CellInfo {

    //
    // Instance fields
    //

    public final Dimension prefSize;
    public final Dimension minSize;
    public final Component component;
    public final int xSpan, ySpan, fill;

    //
    // Methods
    //

    public CellInfo(Component child, TrackInfoToken scanner) {
        component = child;
        prefSize = child.getPreferredSize();
        minSize = child.getMinimumSize();
        // The minimum size never exceeds the preferred size.
        if (prefSize.width < minSize.width) {
            minSize.width = prefSize.width;
        }
        if (prefSize.height < minSize.height) {
            minSize.height = prefSize.height;
        }
        // Copied now because the parser keeps changing these fields for later components.
        xSpan = scanner.xSpan;
        ySpan = scanner.ySpan;
        fill = scanner.fill;
    }

}
