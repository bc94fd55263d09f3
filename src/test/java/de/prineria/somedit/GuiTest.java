/*
 * Drives the editor end to end by starting the real Gui and writing a scratch ROM that holds two
 * known five-byte records at OFFSET between marker bytes. Each test then clicks buttons, types
 * into fields and answers dialogs, and reads the Gui's private fields back by reflection through
 * get. Actions on the Gui run on the event thread through edt. A click that opens a modal dialog
 * is queued with invokeLater, so the test thread stays free to find that dialog with dialog() and
 * close it with choose or answer. Each test gets a fresh Gui and temporary folder, and stop
 * disposes the Gui.
 */
package de.prineria.somedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the editor, driven through a real Gui and its own controls.
 */
public class GuiTest
{
	/**
	 * Start of the table inside the scratch file; the test data, the marker bytes and the save
	 * checks are all placed relative to it.
	 */
	private static final int OFFSET = 0x103C50;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Gui gui;
	private File rom;

	@Before
	public void start() throws Exception
	{
		Gui.main(new String[0]);
		// Lets any work that main queued on the event thread finish before the static instance is
		// read.
		edt(() -> {});
		gui = Gui.instance;
		// records 0 and 1 of the table, and a marker byte on either side of it
		byte[] data = new byte[OFFSET + 126 * 5 + 16];
		data[OFFSET - 1] = 0x77;
		data[data.length - 1] = 0x66;
		// Record 0 is 20 53 5B 10 20 and record 1 is C0 2F 99 05 64; the tests below expect these
		// values back, for example 0x10 and 0x20 as the selected drop indexes.
		System.arraycopy(new byte[] {0x20, 0x53, 0x5B, 0x10, 0x20, (byte) 0xC0, 0x2F, (byte) 0x99, 0x05, 0x64}, 0, data, OFFSET, 10);
		rom = tmp.newFile("test.smc");
		Files.write(rom.toPath(), data);
	}

	@After
	public void stop() throws Exception
	{
		edt(() -> gui.dispose());
	}

	@Test
	public void startShowsTheListsWithHexRows() throws Exception
	{
		assertTrue(gui.isShowing());
		assertTrue(gui.getTitle().endsWith(Gui.VERSION));
		assertEquals(800, gui.getWidth());
		assertEquals(500, gui.getHeight());
		JList<Object> enemies = get("jEnemyList");
		assertEquals(126, enemies.getModel().getSize());
		assertEquals(256, this.<JList<?>>get("jNormalDropContent").getModel().getSize());
		assertEquals(256, this.<JList<?>>get("jRareDropContent").getModel().getSize());
		// Row 125 is 0x7D, so the label shows the index in hex followed by the name.
		JLabel row = (JLabel) enemies.getCellRenderer().getListCellRendererComponent(enemies, enemies.getModel().getElementAt(125), 125, false, false);
		assertEquals("7D: Enemy 7D", row.getText());
		assertNotNull(row.getIcon());
	}

	@Test
	public void loadRomReadsTheTableOrShowsTheError() throws Exception
	{
		// Selecting before any ROM is loaded checks that the load refreshes the record already on
		// screen.
		select(0);
		load(rom);
		assertEquals(" Rom loaded: " + rom.getPath(), this.<JLabel>get("jLoadedRom").getText());
		int[] table = get("dropTable");
		assertArrayEquals(new int[] {0x20, 0x53, 0x5B, 0x10, 0x20, 0xC0}, Arrays.copyOf(table, 6));
		// the enemy selected before the load shows its loaded record
		assertEquals("50", text("jChestProbability"));
		assertTrue(pending().startsWith("Byte Data: [20,53,5B,10,20]"));

		SwingUtilities.invokeLater(() -> this.<AbstractButton>get("jLoadRomButton").doClick());
		choose(new File(tmp.getRoot(), "missing.smc"));
		JDialog error = dialog();
		// The error dialog is titled with the exception's class, here the one for a file that does
		// not exist.
		assertEquals(java.io.FileNotFoundException.class.toString(), error.getTitle());
		answer(error, JOptionPane.OK_OPTION);
	}

	@Test
	public void selectingAnEnemyShowsItsRecord() throws Exception
	{
		load(rom);
		select(0);
		assertEquals("50", text("jChestProbability"));
		assertEquals("5", text("jRareProbability"));
		assertEquals("40", text("jTrapAgility"));
		assertEquals("3", text("jTrapAnalyze"));
		assertFalse(checked("jEscapingChest") || checked("jNormalMoney") || checked("jRareMoney") || checked("chckbxBit_2"));
		assertTrue(checked("chckbxBit_1") && checked("chckbxBit_0"));
		// The fourth and fifth bytes of the record, 0x10 and 0x20, become the selected indexes of
		// the two drop lists.
		assertEquals(0x10, this.<JList<?>>get("jNormalDropContent").getSelectedIndex());
		assertEquals(0x20, this.<JList<?>>get("jRareDropContent").getSelectedIndex());
		assertEquals("Byte Data: [20,53,5B,10,20] (unsaved: [20,53,5B,10,20])", this.<JLabel>get("jData").getText());
		// A chance of 50 is described as 1 out of 2 kills.
		assertEquals("% (1 out of 2 kills)", this.<JLabel>get("jFirstByte").getText());
		assertEquals("% (1 out of 42 kills)", this.<JLabel>get("jThirdByte").getText());
	}

	@Test
	public void editedFieldsShowWhatTheBytesHold() throws Exception
	{
		select(0);
		enter("jTrapAgility", "43");
		enter("jRareProbability", "10");
		edt(() -> this.<AbstractButton>get("jEscapingChest").doClick());
		edt(() -> this.<AbstractButton>get("chckbxBit_2").doClick());
		// The fields are rewritten with what the bytes can hold, so 43 reads back as 40 and 10 as
		// 9.
		assertEquals("40", text("jTrapAgility"));
		assertEquals("9", text("jRareProbability"));
		assertTrue(pending().startsWith("Byte Data: [80,50,34,"));

		JTextField chest = get("jChestProbability");
		edt(() -> chest.setText("5x"));
		// The field reacts on key release, so setText alone would not be validated.
		release(chest);
		assertEquals(Color.MAGENTA, chest.getBackground());
		// text that is no number keeps the chances that the bytes held
		enter("jRareProbability", "few");
		assertEquals(Color.MAGENTA, chest.getBackground());
		assertTrue(pending().startsWith("Byte Data: [80,50,34,"));
		// The chest field falls back to 0, the value its byte held, since "5x" was never stored.
		assertEquals("0", text("jChestProbability"));
		assertEquals("9", text("jRareProbability"));
	}

	@Test
	public void fieldsAreCappedAtWhatTheBytesHold() throws Exception
	{
		select(0);
		enter("jChestProbability", "150");
		enter("jTrapAgility", "200");
		enter("jTrapAnalyze", "99");
		enter("jRareProbability", "11");
		assertEquals("100", text("jChestProbability"));
		assertEquals("120", text("jTrapAgility"));
		assertEquals("15", text("jTrapAnalyze"));
		assertEquals("11", text("jRareProbability"));
		// With the chest at its cap the first byte reads 0x40, and agility 120 with analyze 15
		// fill the second byte to 0xFF.
		assertTrue(pending().startsWith("Byte Data: [40,FF,38,"));
		// A negative chance clamps to 0, which the label then describes as never.
		enter("jChestProbability", "-3");
		assertEquals("0", text("jChestProbability"));
		assertEquals("% (never)", this.<JLabel>get("jFirstByte").getText());
	}

	@Test
	public void moneyReplacesTheDropListAndIsClamped() throws Exception
	{
		load(rom);
		select(0);
		edt(() -> this.<AbstractButton>get("jNormalMoney").doClick());
		MoneyInput money = get("jNormalDropMoney");
		// The money panel takes the drop list's place in the left pane's viewport.
		assertSame(money, this.<JScrollPane>get("jLeftDropPane").getViewport().getView());
		// Component 1 of the panel is the amount field and component 2 its label.
		JTextField amount = (JTextField) money.getComponent(1);
		edt(() -> amount.setText("300"));
		release(amount);
		// 300 does not fit one byte, so it is clamped to 255 and shown as 0xFF.
		assertEquals("255", amount.getText());
		assertEquals("Luc (0xFF)", ((JLabel) money.getComponent(2)).getText());
		// Turning on normal money changed the third byte from 5B to 1B, and the amount now fills
		// the fourth byte.
		assertTrue(pending().startsWith("Byte Data: [20,53,1B,FF,"));
		edt(() -> amount.setText("-1"));
		release(amount);
		assertEquals("0", amount.getText());
		edt(() -> amount.setText("lots"));
		release(amount);
		// Text that is no number turns the field magenta and leaves the last valid amount, 0, in
		// the byte.
		assertEquals(Color.MAGENTA, amount.getBackground());
		assertEquals("0", amount.getText());
		assertTrue(pending().startsWith("Byte Data: [20,53,1B,00,"));
	}

	@Test
	public void pickingADropSetsItsIndex() throws Exception
	{
		load(rom);
		select(0);
		// Each list index goes straight into its byte, 0xA7 as the fourth and 0x33 as the fifth.
		edt(() -> this.<JList<?>>get("jNormalDropContent").setSelectedIndex(0xA7));
		edt(() -> this.<JList<?>>get("jRareDropContent").setSelectedIndex(0x33));
		assertTrue(pending().startsWith("Byte Data: [20,53,5B,A7,33]"));
	}

	@Test
	public void saveCurrentEnemyStoresThePendingBytes() throws Exception
	{
		load(rom);
		select(0);
		enter("jChestProbability", "100");
		edt(() -> this.<AbstractButton>get("jSaveEnemyButton").doClick());
		int[] table = get("dropTable");
		// Only the first byte of record 0 changes, 20 to 40, and record 1 is left as it was.
		assertArrayEquals(new int[] {0x40, 0x53, 0x5B, 0x10, 0x20, 0xC0}, Arrays.copyOf(table, 6));
	}

	@Test
	public void saveRomWritesOnlyTheTable() throws Exception
	{
		// nothing loaded: no dialog, nothing written
		SwingUtilities.invokeLater(() -> this.<AbstractButton>get("jSaveRomButton").doClick());
		// Flushes the queued click before checking that no dialog is showing.
		edt(() -> {});
		edt(() -> assertNull(showing()));

		load(rom);
		select(1);
		enter("jChestProbability", "25");
		MoneyInput money = get("jNormalDropMoney");
		JTextField amount = (JTextField) money.getComponent(1);
		edt(() -> amount.setText("300"));
		release(amount);
		// Chest 25 turned C0 into 90, and the amount 300 was clamped into the fourth byte.
		assertTrue(pending().startsWith("Byte Data: [90,2F,99,FF,64]"));
		// Storing the record first is what puts the edit into the table that Save ROM writes.
		edt(() -> this.<AbstractButton>get("jSaveEnemyButton").doClick());
		SwingUtilities.invokeLater(() -> this.<AbstractButton>get("jSaveRomButton").doClick());
		// The first dialog asks for confirmation and the second reports the save.
		answer(dialog(), JOptionPane.YES_OPTION);
		JDialog saved = dialog();
		assertEquals("Saved", saved.getTitle());
		answer(saved, JOptionPane.OK_OPTION);

		byte[] data = Files.readAllBytes(rom.toPath());
		// The file keeps its length, and the bytes on both sides of the two edited records stay as
		// they were.
		assertEquals(OFFSET + 126 * 5 + 16, data.length);
		assertArrayEquals(new byte[] {0x77, 0x20, 0x53, 0x5B, 0x10, 0x20, (byte) 0x90, 0x2F, (byte) 0x99, (byte) 0xFF, 0x64, 0}, Arrays.copyOfRange(data, OFFSET - 1, OFFSET + 11));
		assertEquals(0x66, data[data.length - 1]);
	}

	@Test
	public void xkasFileListsEveryRecordAndOverwritesOnlyOnOk() throws Exception
	{
		load(rom);
		File out = tmp.newFile("drops.asm");
		// newFile creates the output empty, so it has content only once an OK answer lets the file
		// be written; cancel and close must leave it empty.
		for(int answer : new int[] {JOptionPane.CANCEL_OPTION, JOptionPane.CLOSED_OPTION, JOptionPane.OK_OPTION})
		{
			SwingUtilities.invokeLater(() -> this.<AbstractButton>get("jXkasFileButton").doClick());
			choose(out);
			JDialog confirm = dialog();
			// A window-closing event stands for the close button, which gives CLOSED_OPTION.
			if(answer == JOptionPane.CLOSED_OPTION)
				edt(() -> confirm.dispatchEvent(new WindowEvent(confirm, WindowEvent.WINDOW_CLOSING)));
			else
				answer(confirm, answer);
			edt(() -> {});
			assertEquals(answer == JOptionPane.OK_OPTION, out.length() > 0);
		}
		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		// Five header lines are followed by one db line per record, 126 in all.
		assertEquals(5 + 126, lines.size());
		assertTrue(lines.get(0).startsWith(";Generated with ") && lines.get(0).endsWith(Gui.VERSION));
		assertEquals(Arrays.asList("hirom", "header", "", "org $D03A50"), lines.subList(1, 5));
		assertEquals("db #$20, #$53, #$5B, #$10, #$20\t;[00: Enemy 00]", lines.get(5));
		assertEquals("db #$C0, #$2F, #$99, #$05, #$64\t;[01: Enemy 01]", lines.get(6));
		assertEquals("db #$00, #$00, #$00, #$00, #$00\t;[7D: Enemy 7D]", lines.get(130));
	}

	@Test
	public void aboutShowsVersionAndIcon() throws Exception
	{
		SwingUtilities.invokeLater(() -> this.<AbstractButton>get("jAboutButton").doClick());
		JDialog about = dialog();
		assertEquals("About", about.getTitle());
		JOptionPane pane = (JOptionPane) about.getContentPane().getComponent(0);
		assertTrue(pane.getMessage().toString().contains(Gui.VERSION));
		assertNotNull(pane.getIcon());
		answer(about, JOptionPane.OK_OPTION);
	}

	private void load(File file) throws Exception
	{
		// doClick does not return while its modal dialog is open, so the click is queued rather
		// than waited for, or the test thread could never reach the dialog.
		SwingUtilities.invokeLater(() -> this.<AbstractButton>get("jLoadRomButton").doClick());
		choose(file);
	}

	private void choose(File file) throws Exception
	{
		// The file chooser is the first component of the dialog that the button opened.
		JFileChooser chooser = (JFileChooser) dialog().getContentPane().getComponent(0);
		edt(() -> {
			chooser.setSelectedFile(file);
			// Approving closes the dialog as the Open button would, and the empty edt call after
			// it waits for the work queued behind the approval.
			chooser.approveSelection();
		});
		edt(() -> {});
	}

	private void answer(JDialog dialog, int option) throws Exception
	{
		// Setting the value of the option pane closes its dialog with that answer.
		edt(() -> ((JOptionPane) dialog.getContentPane().getComponent(0)).setValue(option));
		edt(() -> {});
	}

	private void select(int row) throws Exception
	{
		edt(() -> this.<JList<?>>get("jEnemyList").setSelectedIndex(row));
	}

	private void enter(String field, String text) throws Exception
	{
		JTextField f = get(field);
		edt(() -> {
			f.setText(text);
			// Fires the field's action listeners as pressing Enter would.
			f.postActionEvent();
		});
	}

	private void release(JTextField field) throws Exception
	{
		edt(() -> {
			// The listeners are called directly with a synthetic key release instead of
			// dispatching a real key event.
			for(KeyListener l : field.getKeyListeners())
				l.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_0, '0'));
		});
	}

	private String text(String field)
	{
		return this.<JTextField>get(field).getText();
	}

	private boolean checked(String box)
	{
		return this.<AbstractButton>get(box).isSelected();
	}

	private String pending()
	{
		return this.<JLabel>get("jData").getText();
	}

	/** A private field of the Gui under test, by name. */
	@SuppressWarnings("unchecked")
	private <T> T get(String name)
	{
		try
		{
			// getDeclaredField finds only fields declared in Gui itself.
			Field f = Gui.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(gui);
		}
		catch (ReflectiveOperationException e)
		{
			// Rethrown unchecked, so a missing field fails the test.
			throw new AssertionError(e);
		}
	}

	private static JDialog showing()
	{
		for(Window w : Window.getWindows())
			if(w instanceof JDialog && w.isShowing())
				return (JDialog) w;
		return null;
	}

	/** Waits for the modal dialog that a button opened. */
	private static JDialog dialog() throws Exception
	{
		// Polls up to 200 times at 50 ms, about ten seconds, before failing.
		for(int n = 0; n < 200; n++)
		{
			JDialog[] found = new JDialog[1];
			// The one-element array lets the lambda hand its result back to this thread.
			edt(() -> found[0] = showing());
			if(found[0] != null)
				return found[0];
			Thread.sleep(50);
		}
		fail("no dialog opened");
		return null;
	}

	private static void edt(Runnable r) throws Exception
	{
		// Blocks until r has run on the event thread; an exception from r reaches the test wrapped
		// by invokeAndWait.
		SwingUtilities.invokeAndWait(r);
	}
}
