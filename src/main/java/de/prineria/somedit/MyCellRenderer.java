/*
 * Renders list entries as a hex row index followed by the value's text. Each cell's icon is looked
 * up on the classpath as the picture folder plus that text plus ".png". loadIcon falls back to a
 * placeholder image, and the renderer ignores any loading error, so a cell still shows its text.
 */
package de.prineria.somedit;

import java.awt.Component;
import java.io.FileNotFoundException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

class MyCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;
	private String pictureFolder;
	
	public MyCellRenderer(String pictureFolder) {
		this.pictureFolder = pictureFolder;
	}

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean selected, boolean focus) {
		
		JLabel myLabel = (JLabel) super.getListCellRendererComponent(list,value,index,selected,focus);
	
		// The prefix comes from the row position rather than the value, so it follows list order.
		myLabel.setText(intToHex(index) + ": " + value.toString());
		
		try {
			myLabel.setIcon(loadIcon(pictureFolder + "/" + value.toString() + ".png"));
		} catch (Exception e) { }
		
		return myLabel;
	}

	public String getPictureFolder() {
		return pictureFolder;
	}

	public void setPictureFolder(String pictureFolder) {
		this.pictureFolder = pictureFolder;
	}

	public static String intToHex(int i) {
		String hex = Integer.toHexString(i).toUpperCase();
		// Only values below 16 are padded: 14 gives "0E", while 255 stays "FF".
		if(i < 0x10)
			hex = "0" + hex;
		return hex;
	}
	
	// falls back to the placeholder icon if the requested one cannot be loaded
	public static ImageIcon loadIcon(String file) throws FileNotFoundException {
		boolean tryAgain = false;
		ImageIcon ret = null;
		try {
			// getResource yields null for a missing file, and ImageIcon then throws, which starts
			// the placeholder attempt.
			ret = new ImageIcon(MyCellRenderer.class.getClassLoader().getResource(file));
		} catch (Exception e) {
			tryAgain = true;
		}
		if(tryAgain) {
			try {
				ret = new ImageIcon(MyCellRenderer.class.getClassLoader().getResource("res/data/unknown.png"));
			} catch (Exception e) {
				// The caller sees this exception only when the placeholder image is missing as
				// well.
				throw new FileNotFoundException();
			}
		}
		return ret;
	}
}
