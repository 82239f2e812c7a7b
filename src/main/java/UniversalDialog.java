/*
 * Shows a modal dialog sized from the measured width and height of its message. The constructor
 * stores the message before initialize runs, because getJContentPane reads it to size the label,
 * the panel and the dialog.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.Rectangle2D;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UniversalDialog extends JDialog {

    private JPanel jContentPane = null;
    private JLabel jLabel = null;
    private String message;

    public UniversalDialog(String title, String message) {
        this.message = message;
        initialize(title);
    }

    /**
     * This method initializes this dialog
     */
    private void initialize(String title) {
        this.setSize(300, 200);
        // getJContentPane resizes the dialog from the text, so it replaces the 300 by 200 size set
        // above.
        this.setContentPane(getJContentPane());
        this.setTitle(title);
        this.setModal(true);
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        // Built once; later calls return the same panel.
        if (jContentPane == null) {
            jLabel = new JLabel();
            jLabel.setText(message);
            
            // calculate the size of the string to display
            Font font = jLabel.getFont();
            FontMetrics fm = jLabel.getFontMetrics(font);
            Rectangle2D stringRect = fm.getStringBounds(message, jLabel.getGraphics());
            // The casts drop any fraction, so a width of 123.7 becomes 123.
            jLabel.setSize((int)stringRect.getWidth(), (int)stringRect.getHeight());
            
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(jLabel, BorderLayout.CENTER);
            jContentPane.setSize(new Dimension(jLabel.getWidth(), jLabel.getHeight()));
            jContentPane.setPreferredSize(new Dimension(jLabel.getWidth(), jLabel.getHeight()));
            // Pads the label size by 50 pixels each way, so a 120 by 16 label gives a 170 by 66
            // dialog.
            this.setSize(new Dimension(jLabel.getWidth()+50, jLabel.getHeight()+50));
            this.setPreferredSize(new Dimension(jLabel.getWidth()+50,jLabel.getHeight()+20));
        }
        return jContentPane;
    }

}
