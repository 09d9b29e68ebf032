/*
 * Draws each tree cell with the default renderer's look, then swaps its label text for the file's
 * bare name.
 */
import java.awt.Component;
import java.io.File;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows each file node by its name alone, the root included.
 */
public class NameTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // The tree's nodes must be File objects, or this cast throws.
        setText(((File) value).getName());
        return this;
    }
}
