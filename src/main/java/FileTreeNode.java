/*
 * A File whose toString returns only its last name element, so tree cells and joined tree paths
 * show names.
 */
import java.io.File;

public class FileTreeNode extends File {

    public FileTreeNode(String path) {
        super(path);
    }

    public FileTreeNode(File file, String path) {
        super(file, path);
    }

    @Override
    public String toString() {
        return super.getName();
    }
}
