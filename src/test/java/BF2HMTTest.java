/*
 * Drives the window end to end under a display: each test builds it on the event thread, works it
 * through its trees, buttons and dialogs, then checks its fields, table values and log text. A
 * game folder named by the InstallDir environment variable is filled once per class, and images
 * and a second game folder go into a per-test temporary folder. A button that opens a modal dialog
 * is clicked from the event queue, so the test thread stays free to answer the dialog.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the window does, run under a display. The build points the reg stand-in at the game
 * folder made here, through InstallDir.
 */
public class BF2HMTTest {

    /**
     * new File(null) throws NullPointerException, so if InstallDir is unset the class fails to
     * load before any test runs.
     */
    private static final File GAME = new File(System.getenv("InstallDir"));
    /**
     * Export writes its raw files here, so makeGame clears the folder first and each run checks
     * only freshly written output.
     */
    private static final File ALPHA_LEVEL = new File(GAME, "mods/alpha/Levels/lvl1");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each level's first and second setSize values land in table rows 0 and 1. Alpha's 257 and 129
     * match the 257×257 primary and 129×129 secondary sizes that the export test checks.
     */
    @BeforeClass
    public static void makeGame() throws Exception {
        // listFiles gives null while the folder does not exist yet, and the loop guard allows for
        // that. delete fails quietly on a non-empty folder.
        File[] exported = ALPHA_LEVEL.listFiles();
        for (int i = 0; exported != null && i < exported.length; i++) {
            exported[i].delete();
        }
        write(new File(ALPHA_LEVEL, "Heightdata.con"),
                "heightmap.setSize 257 1\nheightmapcluster.setClusterSize 3\nheightmap.setSize 129 1\n");
        write(new File(GAME, "mods/beta/Levels/lvl2/Heightdata.con"),
                "heightmap.setSize 65 1\nheightmap.setSize 33 1\n");
        // A level with no Heightdata.con. It sorts ahead of lvl2 and drives the read-error case.
        new File(GAME, "mods/beta/Levels/empty").mkdirs();
    }

    @Test
    public void startsOnTheRegistryGameDirAndFollowsModAndLevelChoices() throws Exception {
        BF2HMT w = onEdt(BF2HMT::new);
        assertEquals("BF2 HeightMap Tool    v1.02", w.getTitle());
        assertEquals(GAME.getAbsolutePath(), w.gamePath.getAbsolutePath());
        assertEquals(GAME.getAbsolutePath(), find(w, JTextField.class).get(0).getText());
        assertEquals(new File(GAME, "mods/alpha/Levels").getCanonicalFile(), w.levelsPath.getCanonicalFile());

        // The renderer is asked to draw the root, to show that it gives the bare name and not the
        // full path.
        JTree mods = tree(w, "mods");
        Component root = mods.getCellRenderer().getTreeCellRendererComponent(mods, mods.getModel().getRoot(),
                false, true, false, 0, false);
        assertEquals("mods", ((JLabel) root).getText());

        // With the root on row 0 and children in name order, row 2 is beta, after alpha. Selecting
        // it moves both levelsPath and the Levels tree to beta's folder.
        SwingUtilities.invokeAndWait(() -> mods.setSelectionRow(2));
        File betaLevels = new File(GAME, "mods/beta/Levels").getCanonicalFile();
        assertEquals(betaLevels, w.levelsPath.getCanonicalFile());
        JTree levels = tree(w, "Levels");
        assertEquals(betaLevels, ((File) levels.getModel().getRoot()).getCanonicalFile());

        SwingUtilities.invokeAndWait(() -> levels.setSelectionRow(2)); // lvl2, after "empty"
        assertTrue(w.levelSelected);
        // Column 1 holds the setSize values in file order: 65, then 33.
        assertEquals(65, w.tableModel.getValueAt(0, 1));
        assertEquals(33, w.tableModel.getValueAt(1, 1));

        SwingUtilities.invokeAndWait(() -> levels.setSelectionRow(1)); // "empty": no Heightdata.con
        assertFalse(w.levelSelected);
        // A failed read resets both values to 0 and logs the error.
        assertEquals(0, w.tableModel.getValueAt(0, 1));
        assertEquals(0, w.tableModel.getValueAt(1, 1));
        assertTrue(log(w).contains("ERROR: Couldn't read: "));
    }

    @Test
    public void aboutShowsNameVersionAndAuthor() throws Exception {
        BF2HMT w = onEdt(BF2HMT::new);
        // The message is read on the event thread while the dialog shows, and the dialog is then
        // disposed so the modal click returns.
        AtomicReference<Object> message = new AtomicReference<>();
        clickThroughDialog(button(w, "About"), dialog -> {
            message.set(find(dialog, JOptionPane.class).get(0).getMessage());
            dialog.dispose();
        });
        assertTrue(message.get().toString().contains("Version 1.02"));
        assertTrue(message.get().toString().contains("Alex Sample"));
    }

    @Test
    public void opensAnImageWithGuidesAtTheThirdsAndKeepsItOnANonImage() throws Exception {
        BF2HMT w = onEdt(BF2HMT::new);
        File png = png(100, 50);
        assertTrue(w.openImage(png.getPath()));
        assertEquals(100, w.width);
        assertEquals(50, w.height);
        // The thirds truncate: 100/3 gives 33 and 50/3 gives 16. The second guides sit at twice
        // these values, so y is 32 rather than 33.
        assertEquals(33.0, w.thirdWidth, 0);
        assertEquals(16.0, w.thirdHeight, 0);
        // The guide labels are children of the image panel, found in add order: two vertical, then
        // two horizontal.
        List<JLabel> guides = find(find(w, com.sun.media.jai.widget.DisplayJAI.class).get(0), JLabel.class);
        assertEquals(33, guides.get(0).getX());
        assertEquals(66, guides.get(1).getX());
        assertEquals(16, guides.get(2).getY());
        assertEquals(32, guides.get(3).getY());
        assertTrue(log(w).contains("Opened: " + png.getPath()));

        BufferedImage opened = w.inputImg;
        File text = tmp.newFile("notes.txt");
        write(text, "no image");
        // A text file has no image reader, so opening fails, inputImg keeps the earlier image and
        // an error is logged.
        assertFalse(w.openImage(text.getPath()));
        assertSame(opened, w.inputImg);
        assertTrue(log(w).contains("ERROR: Unknown file type."));
    }

    @Test
    public void exportsTheNineTilesIntoTheChosenLevel() throws Exception {
        BF2HMT w = onEdt(BF2HMT::new);
        JTree levels = tree(w, "Levels");
        SwingUtilities.invokeAndWait(() -> levels.setSelectionRow(1)); // alpha's lvl1
        // A 150×150 image splits into nine 50×50 tiles. Coordinates below 256 keep each sample's
        // two bytes apart.
        File png = png(150, 150);
        clickThroughDialog(button(w, "Open..."), dialog -> {
            JFileChooser chooser = find(dialog, JFileChooser.class).get(0);
            chooser.setSelectedFile(png);
            chooser.approveSelection();
        });
        JButton export = button(w, "Export to level...");
        assertTrue(export.isEnabled());
        clickThroughDialog(export, dialog -> find(dialog, JOptionPane.class).get(0).setValue(JOptionPane.YES_OPTION));
        // The export runs in the background, so the log is polled for up to 10 seconds (100 × 100
        // ms) before the check.
        for (int i = 0; i < 100 && !log(w).contains("Done!"); i++) {
            Thread.sleep(100);
        }
        assertTrue(log(w).contains("Processing...\nDone!"));

        byte[] primary = Files.readAllBytes(new File(ALPHA_LEVEL, "HeightmapPrimary.raw").toPath());
        // 257×257 two-byte samples come to 132098 bytes.
        assertEquals(257 * 257 * 2, primary.length);
        // The middle tile spans x and y 50..99, mirrored left-right: its first sample is x 99, y 50.
        assertArrayEquals(new byte[] {50, 99}, new byte[] {primary[0], primary[1]});
        // Samples are stored low byte first: the pair 50, 99 above is 99<<8|50. The last pair, 99,
        // 50, is x 50, y 99, the last sample of the bottom row after mirroring.
        int last = primary.length - 2;
        assertArrayEquals(new byte[] {99, 50}, new byte[] {primary[last], primary[last + 1]});
        // Each of the eight other tiles must be exactly 129×129 = 16641 bytes. The name is the
        // assertion message, so a failure says which tile.
        for (String name : new String[] {"R1U1", "R1", "R1D1", "U1", "D1", "L1U1", "L1", "L1D1"}) {
            assertEquals(name, 129 * 129, new File(ALPHA_LEVEL, "HeightmapSecondary_" + name + ".raw").length());
        }
    }

    @Test
    public void browsedGameDirFeedsTheModsAndLevelsTrees() throws Exception {
        BF2HMT w = onEdt(BF2HMT::new);
        File game = tmp.newFolder("game2");
        File level = new File(game, "mods/gamma/Levels/lvl3");
        write(new File(level, "Heightdata.con"), "heightmap.setSize 129 1\nheightmap.setSize 17 1\n");
        clickThroughDialog(button(w, "Browse..."), dialog -> {
            JFileChooser chooser = find(dialog, JFileChooser.class).get(0);
            chooser.setSelectedFile(game);
            chooser.approveSelection();
        });
        assertEquals(game.getPath(), find(w, JTextField.class).get(0).getText());
        assertEquals(game, w.gamePath);
        // The mods root is compared as an exact File, so its path must be game plus "mods"
        // unchanged. The Levels root is compared canonically.
        assertEquals(new File(game, "mods"), tree(w, "mods").getModel().getRoot());
        JTree levels = tree(w, "Levels");
        assertEquals(level.getParentFile().getCanonicalFile(), ((File) levels.getModel().getRoot()).getCanonicalFile());
        SwingUtilities.invokeAndWait(() -> levels.setSelectionRow(1));
        assertEquals(level.getCanonicalFile(), w.selectedLevelPath.getCanonicalFile());
        assertEquals(129, w.tableModel.getValueAt(0, 1));
        assertEquals(17, w.tableModel.getValueAt(1, 1));
    }

    /** A 16-bit grey PNG whose samples hold their x in the high byte and their y in the low byte. */
    private File png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.getRaster().setSample(x, y, 0, x << 8 | y);
            }
        }
        File file = tmp.newFile(width + "x" + height + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Clicks the button as a user would and hands the dialog it opens to answer, which closes it. */
    private static void clickThroughDialog(JButton button, Consumer<JDialog> answer) throws Exception {
        // doClick opens a modal dialog that blocks the event thread until the dialog closes. It is
        // therefore queued rather than waited on, leaving this thread free to find and answer the
        // dialog.
        SwingUtilities.invokeLater(button::doClick);
        JDialog dialog = null;
        // Polls every 100 ms for up to 10 seconds. If several dialogs show, the last one listed
        // wins.
        for (int i = 0; dialog == null && i < 100; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    dialog = (JDialog) window;
                }
            }
        }
        assertNotNull(dialog);
        JDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> answer.accept(shown));
        // The empty task queues behind whatever the answer posted, so waiting on it lets those
        // events run before the caller checks results.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static JTree tree(Container window, String rootName) {
        for (JTree tree : find(window, JTree.class)) {
            // The root must be a File. Trees are told apart only by the last name part of their
            // root folder.
            if (((File) tree.getModel().getRoot()).getName().equals(rootName)) {
                return tree;
            }
        }
        throw new AssertionError("no tree on " + rootName);
    }

    private static JButton button(Container window, String text) {
        for (JButton button : find(window, JButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static String log(BF2HMT window) {
        return find(window, JTextArea.class).get(0).getText();
    }

    /**
     * Searches depth-first, each parent before its children, and also searches inside a matched
     * container, so results follow the component tree's order.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Checked exceptions are wrapped in RuntimeException, which invokeAndWait then rethrows as
     * InvocationTargetException.
     */
    private static <T> T onEdt(Callable<T> make) throws Exception {
        AtomicReference<T> made = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                made.set(make.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return made.get();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
