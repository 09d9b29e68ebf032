import java.io.File;
import java.util.Arrays;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A read-only tree over a folder: the root is that folder and each node's children are the
 * entries of its folder, in name order. A new model replaces the old one, so listeners are never
 * told of changes.
 */
public class FileTreeModel implements TreeModel {

    private File root;

    public FileTreeModel(File root) {
        this.root = root;
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        return new FileTreeNode((File) parent, children(parent)[index]);
    }

    public int getChildCount(Object parent) {
        return children(parent).length;
    }

    public boolean isLeaf(Object node) {
        return !((File) node).isDirectory();
    }

    public int getIndexOfChild(Object parent, Object child) {
        return Arrays.asList(children(parent)).indexOf(((File) child).getName());
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public void addTreeModelListener(TreeModelListener l) {
    }

    public void removeTreeModelListener(TreeModelListener l) {
    }

    private String[] children(Object parent) {
        String names[] = ((File) parent).list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }
}
