/*
 * Provides a panel where a money amount is typed, held within 0 to 255, and shown both in decimal
 * and as a two-digit hex value. Each key release parses the field, clamps the value and writes it
 * back through setAmount. The result then goes to the shared Gui instance, to the normal or the
 * rare setter as chosen by the constructor flag.
 */
package de.prineria.somedit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MoneyInput extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTextField jMoneyAmount;
	private JLabel jLuc;
	private JLabel jLabel1;
	private int amount;
	
	boolean normalMoney;

	public MoneyInput(boolean normalMoney) {
		this.normalMoney = normalMoney;
		setupGUI();
	}
	
	private void setupGUI() {
		FlowLayout thisLayout = new FlowLayout();
		this.setLayout(thisLayout);
		{
			jLabel1 = new JLabel();
			this.add(jLabel1);
			jLabel1.setText("Amount of Money:");
		}
		{
			jMoneyAmount = new JTextField();
			this.add(jMoneyAmount);
			jMoneyAmount.setPreferredSize(new Dimension(100, 23));
			jMoneyAmount.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent evt) {
					jMoneyAmountKeyReleased(evt);
				}
			});
		}
		{
			jLuc = new JLabel();
			this.add(jLuc);
			jLuc.setText("Luc (0x0E)");
		}
	}
	
	private void jMoneyAmountKeyReleased(KeyEvent evt) {
		int amount = 0;
		// The background is reset on every release, so the magenta set below lasts only until the
		// text parses again.
		jMoneyAmount.setBackground(Color.WHITE);
		try {
			amount = Integer.parseInt(jMoneyAmount.getText());
		} catch (NumberFormatException nfe) {
			jMoneyAmount.setBackground(Color.MAGENTA);
		}
		// clamp to the range of a single byte
		if(amount > 255)
			amount = 255;
		if(amount < 0)
			amount = 0;
		// Example: typing 300 clamps to 255, which rewrites the field to "255" and the label to
		// "Luc (0xFF)".
		setAmount(amount);
		if(normalMoney)
			Gui.instance.setNormalMoneyAmount(getAmount());
		else
			Gui.instance.setRareMoneyAmount(getAmount());
	}

	public void setAmount(int amount) {
		this.amount = amount;
		jMoneyAmount.setText(amount + "");
		jLuc.setText("Luc (0x" + MyCellRenderer.intToHex(amount) + ")");
	}

	public int getAmount() {
		return amount;
	}
}
