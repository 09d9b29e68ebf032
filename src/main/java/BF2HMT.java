/*
 * Runs a Swing window that cuts an opened image into a 3×3 grid and writes each cell as a raw
 * heightmap into a chosen level folder. The game directory, read from the Windows registry at
 * startup or picked by the user, feeds the mods tree. Selecting a mod rebuilds the levels tree,
 * and selecting a level reads its Heightdata.con to fill the primary and secondary sizes. Opening
 * an image stores it in inputImg and draws grid guides over the preview. Export is enabled only
 * once both a level and an image have loaded; processTile then converts, scales and mirrors each
 * cell and saves it in the level folder.
 */
import com.sun.media.jai.widget.DisplayJAI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.TreePath;

public class BF2HMT extends javax.swing.JFrame {

    public final String version = "1.02";
    /**
     * Field initializers run before the constructor body, so getGameDir executes during
     * construction; an empty result turns into the working directory once it is resolved to an
     * absolute path.
     */
    protected File gamePath = new File (getGameDir());
    /**
     * Paths here are joined with File.separator, so they resolve on every platform.
     */
    protected File modsPath = new File(gamePath.getAbsolutePath() + File.separator + "mods");
    protected File levelsPath = new File(".");
    protected File selectedLevelPath = new File(".");
    /**
     * Target edge lengths for the centre tile and the eight outer tiles, read from the level's
     * Heightdata.con; they are 0 until a level loads or after a failed read.
     */
    protected int pTerrainSize = 0;
    protected int sTerrainSize = 0;
    /**
     * The table holds copies of the sizes taken when this model is built, so setLevel writes each
     * new value into column 1 itself; row 0 is primary and row 1 secondary.
     */
    protected DefaultTableModel tableModel = new DefaultTableModel(
            new Object[][]{
                {"Primary Size", pTerrainSize},
                {"Secondary Size", sTerrainSize}
            },
            new Object[]{null, null});
    /**
     * Set by openImage and read by processTile; width and height are the image's pixel size, and
     * the third fields are the cell size of the 3×3 grid.
     */
    protected BufferedImage inputImg;
    protected int width, height;
    protected double thirdWidth, thirdHeight;
    /**
     * Both flags must be true for the Export button to be enabled; each is rewritten from the
     * result of its loader.
     */
    protected boolean levelSelected = false;
    protected boolean imageOpened = false;
    private JFileChooser dc;
    private DisplayJAI displayJAI1;
    private JFileChooser fc;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButtonOpen;
    private JButton jButtonProcess;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JSplitPane jSplitPane1;
    private JSplitPane jSplitPane2;
    private JTable jTable1;
    private static JTextArea jTextAreaLog;
    private JTextField jTextField1;
    private JToolBar jToolBar1;
    private JTree jTree1;
    private JTree jTree2;

    public BF2HMT() {
        initComponents();
    }

    private void initComponents() {

        fc = new JFileChooser();
        dc = new JFileChooser();
        jPanel5 = new JPanel();
        jPanel1 = new JPanel();
        jToolBar1 = new JToolBar();
        jButtonOpen = new JButton();
        jButtonProcess = new JButton();
        jButton2 = new JButton();
        jSplitPane1 = new JSplitPane();
        jPanel4 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTextAreaLog = new JTextArea();
        jPanel6 = new JPanel();
        jSplitPane2 = new JSplitPane();
        jPanel3 = new JPanel();
        jScrollPane2 = new JScrollPane();
        displayJAI1 = new DisplayJAI();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jPanel2 = new JPanel();
        jPanel7 = new JPanel();
        jTextField1 = new JTextField();
        jButton1 = new JButton();
        jScrollPane4 = new JScrollPane();
        jTree2 = new JTree();
        jScrollPane3 = new JScrollPane();
        jTree1 = new JTree();
        jScrollPane5 = new JScrollPane();
        jTable1 = new JTable();

        // Directory-only chooser for the game folder, separate from fc, which picks image files.
        dc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        getContentPane().setLayout(new GridLayout(1, 0));

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("BF2 HeightMap Tool    v" + version);
        setLocationByPlatform(true);
        // Resizing reapplies proportional split positions, replacing the fixed pixel divider
        // locations set below.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
            }
        });

        jPanel5.setLayout(new BorderLayout());
        jPanel5.setPreferredSize(new Dimension(640, 480));

        jPanel1.setLayout(new BorderLayout());

        jButtonOpen.setText("Open...");
        jButtonOpen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOpenActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonOpen);

        jButtonProcess.setText("Export to level...");
        // Stays disabled until both a level and an image have loaded.
        jButtonProcess.setEnabled(false);
        jButtonProcess.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonProcessActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonProcess);

        jButton2.setText("About");
        jButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton2);

        jPanel1.add(jToolBar1, BorderLayout.CENTER);

        jPanel5.add(jPanel1, BorderLayout.NORTH);

        jSplitPane1.setDividerLocation(400);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

        jPanel4.setLayout(new BorderLayout());

        jTextAreaLog.setEditable(false);
        jTextAreaLog.setLineWrap(true);
        jScrollPane1.setViewportView(jTextAreaLog);

        jPanel4.add(jScrollPane1, BorderLayout.CENTER);

        jSplitPane1.setRightComponent(jPanel4);

        jPanel6.setLayout(new BorderLayout());

        jSplitPane2.setDividerLocation(500);

        jPanel3.setLayout(new BorderLayout());

        jLabel1.setBackground(Color.YELLOW);
        jLabel1.setOpaque(true);
        // Four opaque yellow labels overlay the preview as grid guides; they start at zero size,
        // so nothing shows until openImage sets their bounds.
        displayJAI1.add(jLabel1);
        jLabel1.setBounds(5, 5, 0, 0);

        jLabel2.setBackground(Color.YELLOW);
        jLabel2.setOpaque(true);
        displayJAI1.add(jLabel2);
        jLabel2.setBounds(5, 5, 0, 0);

        jLabel3.setBackground(Color.YELLOW);
        jLabel3.setOpaque(true);
        displayJAI1.add(jLabel3);
        jLabel3.setBounds(5, 5, 0, 0);

        jLabel4.setBackground(Color.YELLOW);
        jLabel4.setOpaque(true);
        displayJAI1.add(jLabel4);
        jLabel4.setBounds(5, 5, 0, 0);

        jScrollPane2.setViewportView(displayJAI1);

        jPanel3.add(jScrollPane2, BorderLayout.CENTER);

        jSplitPane2.setTopComponent(jPanel3);

        jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.Y_AXIS));

        jPanel7.setLayout(new BoxLayout(jPanel7, BoxLayout.X_AXIS));
        jPanel7.setBorder(BorderFactory.createTitledBorder("Game Directory"));
        // The height cap of 49 stops BoxLayout from stretching this row.
        jPanel7.setMaximumSize(new Dimension(Integer.MAX_VALUE, 49));

        jTextField1.setEditable(false);
        jTextField1.setText(gamePath.getAbsolutePath());      
        jPanel7.add(jTextField1);

        jButton1.setText("Browse...");
        jButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel7.add(jButton1);

        jPanel2.add(jPanel7);

        jScrollPane4.setBorder(BorderFactory.createTitledBorder("Mods"));
        jScrollPane4.setPreferredSize(new Dimension(85, 128));

        jTree2.setSelectionRow(1);
        // Row 0 is the root, which setModel expands when it has children, so row 1 selects the
        // first mod.
        jTree2.setModel(new FileTreeModel(modsPath));
        jTree2.setCellRenderer(new NameTreeCellRenderer());
        jTree2.setSelectionRow(1);
        // The selection above happens before the listener is added, so levelsPath is derived here
        // by hand; getTreePathStr ends with a separator, and File collapses the doubled separator
        // before Levels.
        levelsPath = new File(getTreePathStr(jTree2.getSelectionPath()) + File.separator + "Levels");
        jTree2.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent evt) {
                jTree2ValueChanged(evt);
            }
        });       
        jScrollPane4.setViewportView(jTree2);
        
        jPanel2.add(jScrollPane4);

        jScrollPane3.setBorder(BorderFactory.createTitledBorder("Levels"));

        jTree1.setModel(new FileTreeModel(levelsPath));
        jTree1.setCellRenderer(new NameTreeCellRenderer());
        jTree1.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent evt) {
                jTree1ValueChanged(evt);
            }
        });
        jScrollPane3.setViewportView(jTree1);

        jPanel2.add(jScrollPane3);

        jScrollPane5.setBorder(BorderFactory.createTitledBorder("Heightmap Properties"));
        jScrollPane5.setPreferredSize(new Dimension(462, 128));

        jTable1.setModel(tableModel);
        // Display only; the values come from setLevel.
        jTable1.setEnabled(false);
        jScrollPane5.setViewportView(jTable1);

        jPanel2.add(jScrollPane5);

        jSplitPane2.setRightComponent(jPanel2);

        jPanel6.add(jSplitPane2, BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(jPanel6);

        jPanel5.add(jSplitPane1, BorderLayout.CENTER);

        getContentPane().add(jPanel5);

        pack();
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        JOptionPane.showMessageDialog(null, "BF2 HeightMap Tool (BF2HMT)\n" + "Version " + version + "\n\n"
                + "Alex Sample\n" + "www.author.example", "About", JOptionPane.INFORMATION_MESSAGE);
    }

    private void jTree2ValueChanged(TreeSelectionEvent evt) {
        // Each mod selection points the levels tree at that mod's Levels subfolder.
        String pathStr = getTreePathStr(evt.getNewLeadSelectionPath()) + File.separator + "Levels";
        levelsPath = new File(pathStr);
        jTree1.setModel(new FileTreeModel(levelsPath));
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        // The browser opens at the game directory currently shown in the text field.
        dc.setCurrentDirectory(new File(jTextField1.getText()));
        int returnVal = dc.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The mods are rebuilt from the new folder with the first mod selected, as at startup;
            // jTree2ValueChanged then rebuilds the levels.
            gamePath = dc.getSelectedFile();
            modsPath = new File(gamePath.getAbsolutePath() + File.separator + "mods");
            jTextField1.setText(gamePath.getPath());
            jTree2.setModel(new FileTreeModel(modsPath));
            jTree2.setSelectionRow(1);
        }
    }

    private void jTree1ValueChanged(TreeSelectionEvent evt) {
        // A cleared selection yields a null path, so pathStr is empty and getAbsolutePath resolves
        // to the working directory.
        String pathStr = getTreePathStr(evt.getNewLeadSelectionPath());
        selectedLevelPath = new File(pathStr);
        // setLevel runs inside the worker's construct; its Boolean result, read back with get,
        // becomes levelSelected.
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                return setLevel(selectedLevelPath.getAbsolutePath());
            }
        };
        worker.start();
        worker.finished();
        levelSelected = (Boolean) worker.get();
        jButtonProcess.setEnabled(levelSelected && imageOpened);
    }

    private void formComponentResized(ComponentEvent evt) {
        // Fractions of the current size: the log pane gets the bottom tenth and the side panel the
        // right quarter.
        jSplitPane1.setDividerLocation(0.90f);
        jSplitPane2.setDividerLocation(0.75f);
    }

    private void jButtonProcessActionPerformed(ActionEvent evt) {
        fc.getSelectedFile();
        // Export needs a loaded image to cut tiles from, so without one the click only logs an
        // error.
        if (inputImg == null) {
            jTextAreaLog.append("ERROR: Please open a file first.\n");
            return;
        }
        // Tiles are written straight into the selected level folder, replacing files of the same
        // name, hence the confirmation.
        int response = JOptionPane.showConfirmDialog(getContentPane(),
                "Warning: This will overwrite the existing heightmaps in \"" + selectedLevelPath.getName() + "\".\n" +
                "Do you wish to proceed?", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (response == JOptionPane.YES_OPTION) {
        
            // The export runs through a worker whose construct calls process; its result is null
            // and nothing here reads it.
            SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {

                    process("output");
                    return null; 
                }
            };
            worker.start();
        }
    }

    private void jButtonOpenActionPerformed(ActionEvent evt) {
        int returnVal = fc.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // A failed load sets imageOpened to false and disables Export, while inputImg keeps
            // any earlier image.
            File file = fc.getSelectedFile().getAbsoluteFile();
            SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    return openImage(file.toString());
                }
            };
            worker.start();
            worker.finished();
            imageOpened = (Boolean) worker.get();
            jButtonProcess.setEnabled(levelSelected && imageOpened);
        }
    }

    public static void main(final String[] args) {
        // Builds and shows the frame on the Swing event dispatch thread.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new BF2HMT().setVisible(true);
            }
        });
    }

    /**
     * Heightdata.con is looked up directly inside the level folder. The first size in the file
     * becomes the primary size and the second the secondary; any failure, including a missing file
     * or a malformed line, zeroes both sizes, shows 0 in the table and returns false.
     */
    public Boolean setLevel(String levelPath) {
        File heightdataCon = new File(levelPath + File.separator + "Heightdata.con");
        try {
            int values[] = readMapSize(heightdataCon);
            pTerrainSize = values[0];
            sTerrainSize = values[1];
        } catch (Exception e) {
            jTextAreaLog.append("ERROR: Couldn't read: " + heightdataCon.toString() + "\n");
            pTerrainSize = 0;
            sTerrainSize = 0;
            tableModel.setValueAt(pTerrainSize, 0, 1);
            tableModel.setValueAt(sTerrainSize, 1, 1);
            return false;
        }
        tableModel.setValueAt(pTerrainSize, 0, 1);
        tableModel.setValueAt(sTerrainSize, 1, 1);
        return true;
    }

    /**
     * Every line containing heightmap.setSize fills the next slot with its second space-separated
     * token, e.g. "heightmap.setSize 1025 1" gives 1025. Unfilled slots stay 0; a tenth match
     * overruns the nine slots, and a missing or non-numeric token throws, which setLevel reports
     * as an unreadable file.
     */
    public int[] readMapSize(File file) throws IOException {
        int values[] = new int[9];
        int i = 0;
        String line = "";
        FileReader reader = new FileReader(file);
        BufferedReader in = new BufferedReader(reader);
        try {
            do {
                line = in.readLine();
                if (line == null) {
                    break;                  
                }

                int index = line.indexOf("heightmap.setSize");
                if (index >= 0) {
                    String pValues[] = line.split(" ");
                    values[i] = Integer.parseInt(pValues[1]);

                    i++;
                }
            } while (line != null);
        } finally {
            // Closing in finally releases the file even when parsing throws.
            reader.close();
        }
        return values;
    }

    public Boolean openImage(String filename) {
        try {
            // JAI's fileload operation reads the image; any exception, such as from an unsupported
            // format, logs an error and returns false.
            inputImg = JAI.create("fileload", filename).getAsBufferedImage();
        } catch (Exception e) {
            jTextAreaLog.append("ERROR: Unknown file type.\n");
            e.printStackTrace();
            return false;
        }
        jTextAreaLog.append("Opened: " + filename + "\n");
        width = inputImg.getWidth();
        height = inputImg.getHeight();
        // width / 3 is integer division before widening, so a 3073-pixel width gives 1024.0, and
        // the leftover pixels on the right and bottom are never cut into tiles.
        thirdWidth = width / 3;
        thirdHeight = height / 3;
        displayJAI1.set(inputImg);
        // Two vertical and two horizontal 2-pixel guides mark the one-third and two-thirds cuts
        // over the preview.
        jLabel1.setBounds(round(thirdWidth), 0, 2, height);
        jLabel2.setBounds(round(thirdWidth * 2), 0, 2, height);
        jLabel3.setBounds(0, round(thirdHeight), width, 2);
        jLabel4.setBounds(0, round(thirdHeight * 2), width, 2);
        return true;
    }

    public void process(String outDir) {
        jTextAreaLog.append("Processing...\n");
        // x is the column and y the row, so all nine tiles are written, the centre one as primary.
        for (int x = 0; x < 3; x++) {

            for (int y = 0; y < 3; y++) {

                processTile(x, y);
            }
        }                     
        jTextAreaLog.append("Done!\n");
    }

    public void processTile(int x, int y) {
        // Only the centre tile is primary; it gets the primary size and a 16-bit gray image, while
        // the eight others get the secondary size and 8-bit gray.
        boolean primary = (x == 1) && (y == 1);
        
        int desiredSize;
        if (primary) {
            desiredSize = pTerrainSize;
        } else {
            desiredSize = sTerrainSize;
        }
        // Scale factors stretch one grid cell to the target size, e.g. a 1024-pixel cell and a
        // size of 1025 give about 1.00098 on each axis.
        double xScale = (desiredSize / thirdWidth);
        double yScale = (desiredSize / thirdHeight);

        int imgType = primary ? BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY;
        BufferedImage output = new BufferedImage(round(thirdWidth), round(thirdHeight), imgType);

        // The crop starts at the cell's top-left corner, e.g. x = 2 with a third of 1024.0 starts
        // at column 2048.
        BufferedImage cropped = inputImg.getSubimage(round(x * thirdWidth), round(y * thirdHeight), round(thirdWidth), round(thirdHeight));

        // Converting from the source colour space into the output's gray space both reduces the
        // tile to gray and sets its bit depth.
        ColorConvertOp convertToGrayOp = new ColorConvertOp(inputImg.getColorModel().getColorSpace(), output.getColorModel().getColorSpace(), null);
        convertToGrayOp.filter(cropped, output);

        // Mirror horizontally while scaling the tile to the terrain size
        AffineTransform tx = AffineTransform.getScaleInstance(-xScale, yScale);
        // The translate applies to points first, so x maps to xScale × (thirdWidth − x): column 0
        // lands at the far right and column thirdWidth at 0, keeping the mirrored tile in positive
        // coordinates.
        tx.translate(-thirdWidth, 0);
        AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        // With a null destination the op creates a new image sized to the transformed bounds, so
        // the tile ends up about desiredSize by desiredSize.
        output = op.filter(output, null);

        try {
            if (primary) {
                // Only the 16-bit primary tile has multi-byte samples whose byte order matters.
                output = switchByteOrder(output);
            }
            String filename = getFilename(x, y);
            File outFile = new File(selectedLevelPath.getAbsolutePath() + File.separator +  filename);
            // ImageIO needs a writer registered for the raw format name; a thrown error is logged,
            // and the remaining tiles still run.
            ImageIO.write(output, "raw", outFile);    
        } catch (Exception e) {
            jTextAreaLog.append("ERROR: Couldn't save output images.\n");
            e.printStackTrace();
        }
    }       
    
    public String getFilename (int x, int y) {
        // Column 0 is named R1 and column 2 L1, opposite to their side of the source image, as the
        // tiles are mirrored; row 0 is U1 and row 2 D1. E.g. (0, 0) gives
        // HeightmapSecondary_R1U1.raw and (1, 0) gives HeightmapSecondary_U1.raw.
        if ((x == 1) && (y == 1)) {
            return "HeightmapPrimary.raw";
        }
        
        String yName = "";
        String xName = "";
        if (x == 0) {xName = "R1";}
        if (x == 2) {xName = "L1";}
        if (y == 0) {yName = "U1";}
        if (y == 2) {yName = "D1";}
        
        return "HeightmapSecondary_" + xName + yName + ".raw";
    }

    public int round(double x) {
        // Math.round rounds halves up, e.g. 2.5 gives 3 and -2.5 gives -2; the long result is
        // narrowed to int.
        return (int) Math.round(x);
    }

    /**
     * Joins the root's whole path and each child's name, each followed by File.separator. A null
     * path throws inside the try and gives an empty string.
     */
    public String getTreePathStr(TreePath treePath) {
        String pathStr = "";
        try {
            Object paths[] = treePath.getPath();
            for (int i = 0; i < paths.length; i++) {
                pathStr += paths[i].toString() + File.separator;
            }
        } catch (Exception e) {
            return "";
        }
        return pathStr;
    }

    public BufferedImage switchByteOrder(BufferedImage image) throws Exception {
        // Only 16-bit gray images are accepted, because the buffer is then cast to
        // DataBufferUShort.
        if (image.getType() != BufferedImage.TYPE_USHORT_GRAY) {
            throw new Exception("TYPE_USHORT_GRAY Required");
        }

        int width = image.getWidth();
        int height = image.getHeight();

        WritableRaster wr = image.getRaster();
        DataBufferUShort db = (DataBufferUShort) wr.getDataBuffer();
        short[] pixels = db.getData();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The index assumes one short per pixel with rows packed back to back; each
                // sample's two bytes are swapped, e.g. 0x0102 becomes 0x0201.
                int offset = y * width + x;

                pixels[offset] = Short.reverseBytes(pixels[offset]);
            }
        }
        wr.setDataElements(0, 0, width, height, pixels);
        return image;
    }

    public String getGameDir() {
        String REGSTR_TOKEN = "REG_SZ";
        String queryStr = "";

        try {
            // Asks the Windows reg tool for the InstallDir value under the game's registry key.
            queryStr = "reg query \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Electronic Arts\\EA Games\\Battlefield 2\" /v InstallDir";
            Process process = Runtime.getRuntime().exec(queryStr);
            // The output is drained on its own thread while waitFor blocks; join then waits until
            // the reader reaches end of stream, so getResult sees all of it.
            StreamReader reader = new StreamReader(process.getInputStream());

            reader.start();
            process.waitFor();
            reader.join();

            String result = reader.getResult();
            int p = result.indexOf(REGSTR_TOKEN);

            if (p == -1) {
                return "";
            }

            // The path follows the REG_SZ type column, and trimming removes the padding and line
            // break, e.g. "    InstallDir    REG_SZ    D:\Games\X" plus a newline yields
            // D:\Games\X.
            return (result.substring(p + REGSTR_TOKEN.length())).trim(); 
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Copies a stream into a string on its own thread, so a child process's output can be read
     * while the caller waits for it.
     */
    static class StreamReader extends Thread {

        private InputStream is;
        private StringWriter sw;

        StreamReader(InputStream is) {
            this.is = is;
            sw = new StringWriter();
        }

        @Override
        public void run() {
            try {
                int c;
                // Each byte read is written as one char, with no charset decoding; an IOException
                // ends the copy and keeps what was read so far.
                while ((c = is.read()) != -1) {
                    sw.write(c);
                }
            } catch (IOException e) {
            }
        }

        String getResult() {
            return sw.toString();
        }
    }
}
