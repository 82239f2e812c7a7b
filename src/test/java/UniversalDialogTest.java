/*
 * Checks that UniversalDialog opens modal with its title and a width of the message's string width
 * in the default label font plus 50 pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class UniversalDialogTest
{
	@Test
	public void opensModalSizedToMessage() throws Exception
	{
		String message = "A message somewhat longer than a short one";
		UniversalDialog dialog = new UniversalDialog("Title", message);
		JLabel label = new JLabel();
		int width = (int)label.getFontMetrics(label.getFont()).getStringBounds(message, null).getWidth();

		// A modal dialog blocks until closed, so it is shown through invokeLater.
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		for (int i=0; i<100 && !dialog.isShowing(); i++) Thread.sleep(50);
		assertTrue(dialog.isShowing() && dialog.isModal());
		assertEquals("Title", dialog.getTitle());
		assertEquals(width+50, dialog.getWidth());
		SwingUtilities.invokeAndWait(dialog::dispose);
	}
}
