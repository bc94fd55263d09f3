/*
 * Builds a Swing editor for a 630-byte table of five-byte enemy drop records stored in a ROM
 * image. Names for the enemy list and the drop lists come from two classpath text files, and an
 * enemy's row in the list is the index of its record. Selecting an enemy decodes its five bytes
 * into checkboxes, percent fields and list selections. Each edit runs updateData, which re-encodes
 * the controls into chestByte, trapByte and rareByte and writes the decoded values back, so the
 * fields show what would be stored. "Save current Enemy" copies those bytes into dropTable, and
 * only "Save Rom" or the xkas export take the table out of memory.
 */
package de.prineria.somedit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The frame is also the controller: it owns the table and the edit state, and every listener built
 * in setupGUI calls back into its private methods.
 */
public class Gui extends javax.swing.JFrame 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned in the constructor, so it holds the most recently built frame for code that has no
	 * reference to it.
	 */
	public static Gui instance;
	private JSplitPane jSplitPane1;
	private JScrollPane jEnemyPane;
	private JScrollPane jLeftDropPane;
	private JList jEnemyList;
	private JScrollPane jRightDropPane;
	private JPanel jPanel5;
	private JLabel jRareDropLabel;
	private JLabel jNormalDropLabel;
	private JLabel jPicture;
	private JLabel jLabel4;
	private JLabel jThirdByte;
	private JTextField jRareProbability;
	private JTextField jTrapAgility;
	private JLabel jLabel3;
	private JCheckBox jRareMoney;
	private JCheckBox jNormalMoney;
	private JCheckBox jEscapingChest;
	private JLabel jFirstByte;
	private JTextField jChestProbability;
	private JLabel jLabel1;
	private JPanel jPanel4;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JList jNormalDropContent;
	private MoneyInput jNormalDropMoney;
	private JList jRareDropContent;
	private MoneyInput jRareDropMoney;
	private JPanel jPanel1;
	/**
	 * Replaced in the constructor by the lines of the enemy list resource; line n names the enemy
	 * whose record starts at dropTable[n*5].
	 */
	private ArrayList<String> enemies = new ArrayList<String>();
	private JLabel jLoadedRom;
	private JButton jAboutButton;
	private JButton jSaveEnemyButton;
	private JButton jSaveRomButton;
	private JButton jLoadRomButton;
	private JToolBar jToolBar1;
	/**
	 * Replaced in the constructor by the lines of the drop list resource; when a drop byte is not
	 * a money amount, its value is the row index in these lists.
	 */
	private ArrayList<String> drops = new ArrayList<String>();
	/**
	 * Record n occupies indices n*5 to n*5+4, and n is also the row of enemy n in jEnemyList. Entries
	 * hold 0-255 after a load.
	 */
	private int[] dropTable = new int[126*5];
	/**
	 * Set to the absolute path of the last file picked in any chooser, so the next chooser opens
	 * there.
	 */
	private String lastUsedPath = "";
	private JLabel jData;
	/**
	 * chestByte, trapByte and rareByte hold the bytes most recently encoded by updateData, and
	 * jsaveCurrentEnemy stores exactly these; normalAmount and rareAmount hold the money values
	 * used when the matching money checkbox is ticked.
	 */
	private int normalAmount, rareAmount, chestByte, trapByte, rareByte;
	/**
	 * Set only by loadRom; saveRom does nothing while it is null.
	 */
	private File loadedFile;
	private ImageIcon icon;
	private JButton jXkasFileButton;
	/**
	 * Prefix for every classpath resource path used here: name lists, icons and picture folders.
	 */
	public final static String RES_FOLDER = "res/";
	public final static String VERSION = "v1.0";
	private final static String DATE = "07-31-2013   v1.0 \n12-21-2011   v0.9";
	
	private JLabel lblAnalyzeSkillLevel;
	private JTextField jTrapAnalyze;

	private JPanel panel;
	private JLabel lblNewLabel;
	/**
	 * The three bit checkboxes carry bits 2, 1 and 0 of the third byte through unchanged, since
	 * calcRareByte sets them only from these boxes.
	 */
	private JCheckBox chckbxBit_2;
	private JCheckBox chckbxBit_1;
	private JCheckBox chckbxBit_0;
	
	public static void main(String[] args)
	{
		// Building the frame is queued on the Swing event thread, where all later listener calls
		// also run.
		javax.swing.SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				new Gui().setVisible(true);
			}
		});
	}
	
	public Gui()
	{
		super();
		instance = this;

		// The name lists must be read before setupGUI, because the list models are built from them
		// there.
		enemies = readNames(getClass().getClassLoader().getResourceAsStream(RES_FOLDER+"data/enemyList.txt"));
		drops = readNames(getClass().getClassLoader().getResourceAsStream(RES_FOLDER+"data/dropList.txt"));
		setupGUI();
	}
	
	private ArrayList<String> readNames(InputStream inputStream)
	{
		ArrayList<String> names = new ArrayList<String>();
		try
		{
			// Reads one entry per line, keeping empty lines, so row numbers line up with record
			// indices; on an IOException the lines read so far are returned.
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			String s;
			while((s = in.readLine()) != null)
			{
				names.add(s);
			}
			in.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return names;
	}
	
	private void setupGUI()
	{
		// Any exception while building, including a look-and-feel failure, is caught by the empty
		// catch at the end, so the constructor still returns.
		try
		{	
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			
			icon = MyCellRenderer.loadIcon(RES_FOLDER+"data/chest.png");
			setIconImage(icon.getImage());
			setTitle("SOM Drop Edit "+VERSION);
			setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			{
				jSplitPane1 = new JSplitPane();
				getContentPane().add(jSplitPane1, BorderLayout.CENTER);
				{
					jEnemyPane = new JScrollPane();
					jSplitPane1.add(jEnemyPane, JSplitPane.LEFT);
					jEnemyPane.setMinimumSize(new java.awt.Dimension(180, 50));
					{
						// The model is filled in file order, which makes the selected index the
						// record number used by enemySelected, updateData and jsaveCurrentEnemy.
						ListModel jEnemyListModel = 
								new DefaultComboBoxModel<Object>(enemies.toArray());
						jEnemyList = new JList<String>();
						jEnemyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
						jEnemyList.setAutoscrolls(true);
						// The renderer is given the enemies picture folder; enemySelected reads
						// this folder back from it to load the large picture.
						jEnemyList.setCellRenderer(new MyCellRenderer(RES_FOLDER+"enemies"));
						jEnemyPane.setViewportView(jEnemyList);
						jEnemyList.setModel(jEnemyListModel);
						jEnemyList.addListSelectionListener(new ListSelectionListener()
						{
							public void valueChanged(ListSelectionEvent evt)
							{
								enemySelected(evt);
							}
						});
					}
				}
				{
					jPanel1 = new JPanel();
					BorderLayout jPanel1Layout = new BorderLayout();
					jSplitPane1.add(jPanel1, JSplitPane.RIGHT);
					jPanel1.setLayout(jPanel1Layout);
					{
						jPanel2 = new JPanel();
						BorderLayout jPanel2Layout = new BorderLayout();
						jPanel1.add(jPanel2, BorderLayout.NORTH);
						jPanel2.setLayout(jPanel2Layout);
						{
							jPanel5 = new JPanel();
							jPanel2.add(jPanel5, BorderLayout.NORTH);
							{
								jPicture = new JLabel();
								jPanel5.add(jPicture);
								jPicture.setPreferredSize(new Dimension(50,50));
							}
							{
								jData = new JLabel();
								jPanel5.add(jData);
							}
						}
						{
							jNormalDropLabel = new JLabel();
							jPanel2.add(jNormalDropLabel, BorderLayout.WEST);
							jNormalDropLabel.setText("Normal Drop content");
						}
						{
							jRareDropLabel = new JLabel();
							jPanel2.add(jRareDropLabel, BorderLayout.EAST);
							jRareDropLabel.setText("Rare Drop content");
						}
					}
					{
						jPanel4 = new JPanel();
						// The 15 cells fill row by row in add order: chest row, rare row, the
						// three checkboxes, trap agility row, then trap analyze row; this places
						// the "Unknown/Unused Bits" label directly above the bit checkbox panel.
						GridLayout jPanel4Layout = new GridLayout(5, 3);
						jPanel4Layout.setColumns(3);
						jPanel4Layout.setHgap(5);
						jPanel4Layout.setVgap(5);
						jPanel1.add(jPanel4, BorderLayout.SOUTH);
						jPanel4.setLayout(jPanel4Layout);
						{
							jLabel1 = new JLabel();
							jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
							jPanel4.add(jLabel1);
							jLabel1.setText("Probability for a Chest to appear");
						}
						{
							jChestProbability = new JTextField("0");
							jPanel4.add(jChestProbability);
							// Pressing Enter applies the field through updateData, which
							// re-encodes and rewrites it, while each key release only recolours
							// invalid fields through updateLabels; the other three numeric fields
							// follow the same pattern.
							jChestProbability.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent evt)
								{
									jChestProbabilityActionPerformed(evt);
								}
							});
							jChestProbability.addKeyListener(new KeyAdapter() 
							{
							     public void keyReleased(KeyEvent evt) 
							     {
							         jChestProbabilityKeyReleased(evt);
							     }
							});
						}
						{
							// Shows, after the chest percent, the per-kill odds text for a chest,
							// built by calcProbability.
							jFirstByte = new JLabel();
							jPanel4.add(jFirstByte);
						}
						{
							jLabel4 = new JLabel();
							jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
							jPanel4.add(jLabel4);
							jLabel4.setText("Probability for it to be a Rare Drop");
						}
						{
							jRareProbability = new JTextField("0");
							jPanel4.add(jRareProbability);
							jRareProbability.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent evt)
								{
									jRareProbabilityActionPerformed(evt);
								}
							});
							jRareProbability.addKeyListener(new KeyAdapter() 
							{
							     public void keyReleased(KeyEvent evt) 
							     {
							         jRareProbabilityKeyReleased(evt);
							     }
							});
						}
						{
							// Shows the odds of a rare drop per kill, which is the chest chance
							// times the rare chance.
							jThirdByte = new JLabel();
							jPanel4.add(jThirdByte);
						}
						{
							jEscapingChest = new JCheckBox();
							jEscapingChest.setHorizontalAlignment(SwingConstants.RIGHT);
							jPanel4.add(jEscapingChest);
							jEscapingChest.setText("Escaping Chest");
							jEscapingChest.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent evt)
								{
									escapingChestAction(evt);
								}
							});
						}
						{
							jNormalMoney = new JCheckBox();
							jNormalMoney.setHorizontalAlignment(SwingConstants.CENTER);
							jPanel4.add(jNormalMoney);
							jNormalMoney.setText("Normal Drop is Money");
							jNormalMoney.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent evt)
								{
									normalMoneyAction(evt);
								}
							});
						}
						{
							jRareMoney = new JCheckBox();
							jRareMoney.setHorizontalAlignment(SwingConstants.LEFT);
							jPanel4.add(jRareMoney);
							jRareMoney.setText("Rare Drop is Money");
							jRareMoney.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent evt)
								{
									rareMoneyAction(evt);
								}
							});
						}
						{
							jLabel3 = new JLabel();
							jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
							jPanel4.add(jLabel3);
							jLabel3.setText("Agility needed to avoid trap");
						}
						{
							jTrapAgility = new JTextField("0");
							jPanel4.add(jTrapAgility);
							jTrapAgility.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent evt)
								{
									jTrapAgilityActionPerformed(evt);
								}
							});
							jTrapAgility.addKeyListener(new KeyAdapter() 
							{
							     public void keyReleased(KeyEvent evt) 
							     {
							         jTrapAgilityKeyReleased(evt);
							     }
							});
						}
						{
							lblNewLabel = new JLabel("Unknown/Unused Bits from third byte:");
							lblNewLabel.setHorizontalAlignment(SwingConstants.CENTER);
							jPanel4.add(lblNewLabel);
						}
						{
							lblAnalyzeSkillLevel = new JLabel();
							lblAnalyzeSkillLevel.setHorizontalAlignment(SwingConstants.RIGHT);
							lblAnalyzeSkillLevel.setText("Analyze skill level needed to defuse trap");
							jPanel4.add(lblAnalyzeSkillLevel);
						}
						{
							jTrapAnalyze = new JTextField("0");
							jPanel4.add(jTrapAnalyze);
							jTrapAnalyze.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent evt)
								{
									jTrapAnalyzeActionPerformed(evt);
								}
							});
							jTrapAnalyze.addKeyListener(new KeyAdapter() 
							{
							     public void keyReleased(KeyEvent evt) 
							     {
							         jTrapAnalyzeKeyReleased(evt);
							     }
							});
						}
						{
							panel = new JPanel();
							// The cast relies on a new JPanel using FlowLayout by default; zero
							// gaps keep the three checkboxes inside one grid cell.
							FlowLayout flowLayout = (FlowLayout) panel.getLayout();
							flowLayout.setVgap(0);
							flowLayout.setHgap(0);
							jPanel4.add(panel);
							{
								chckbxBit_2 = new JCheckBox("Bit2");
								chckbxBit_2.addActionListener(new ActionListener() 
								{
									public void actionPerformed(ActionEvent evt) 
									{
										updateData();
									}
								});
								panel.add(chckbxBit_2);
							}
							{
								chckbxBit_1 = new JCheckBox("Bit1");
								chckbxBit_1.addActionListener(new ActionListener() 
								{
									public void actionPerformed(ActionEvent evt) 
									{
										updateData();
									}
								});
								panel.add(chckbxBit_1);
							}
							{
								chckbxBit_0 = new JCheckBox("Bit0");
								chckbxBit_0.addActionListener(new ActionListener() 
								{
									public void actionPerformed(ActionEvent evt) 
									{
										updateData();
									}
								});
								panel.add(chckbxBit_0);
							}
						}
					}
					{
						jPanel3 = new JPanel();
						GridLayout jPanel3Layout = new GridLayout(1, 2);
						jPanel3Layout.setColumns(2);
						jPanel3Layout.setHgap(5);
						jPanel3Layout.setVgap(5);
						jPanel1.add(jPanel3, BorderLayout.CENTER);
						jPanel3.setLayout(jPanel3Layout);
						jPanel3.setPreferredSize(new java.awt.Dimension(595, 245));
						{
							jLeftDropPane = new JScrollPane();
							jPanel3.add(jLeftDropPane);
							jLeftDropPane.setPreferredSize(new java.awt.Dimension(359, 309));
							{
								// Both drop lists get their own model built from the same drops
								// array, so row n means drop value n in either list.
								ListModel jRareDropContentModel = 
										new DefaultComboBoxModel<Object>(drops.toArray());
								jRareDropContent = new JList<String>();
								jRareDropContent.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
								jRareDropContent.setAutoscrolls(true);
								jRareDropContent.setCellRenderer(new MyCellRenderer(RES_FOLDER+"drops"));
								jLeftDropPane.setViewportView(jRareDropContent);
								jRareDropContent.setModel(jRareDropContentModel);
								jRareDropContent.addListSelectionListener(new ListSelectionListener()
								{
									public void valueChanged(ListSelectionEvent evt)
									{
										rareDropChanged(evt);
									}
								});
							}
							// The money editors are not added to any container here;
							// updatedCurrentNormalPanel and updatedCurrentRarePanel swap them into
							// a scroll pane when a money checkbox is ticked.
							jRareDropMoney = new MoneyInput(false);
						}
						{
							jRightDropPane = new JScrollPane();
							jPanel3.add(jRightDropPane);
							jRightDropPane.setPreferredSize(new java.awt.Dimension(359, 309));
							{
								ListModel jNormalDropContentModel = 
										new DefaultComboBoxModel<Object>(drops.toArray());
								jNormalDropContent = new JList<String>();
								jNormalDropContent.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
								jNormalDropContent.setAutoscrolls(true);
								jNormalDropContent.setCellRenderer(new MyCellRenderer(RES_FOLDER+"drops"));
								jRightDropPane.setViewportView(jNormalDropContent);
								jNormalDropContent.setModel(jNormalDropContentModel);
								jNormalDropContent.addListSelectionListener(new ListSelectionListener()
								{
									public void valueChanged(ListSelectionEvent evt)
									{
										normalDropChanged(evt);
									}
								});
							}
							jNormalDropMoney = new MoneyInput(true);
						}
					}
				}
				{
					jToolBar1 = new JToolBar();
					getContentPane().add(jToolBar1, BorderLayout.NORTH);
					jToolBar1.setFloatable(false);
					{
						jLoadRomButton = new JButton();
						jToolBar1.add(jLoadRomButton);
						jLoadRomButton.setText("Load Rom");
						jLoadRomButton.setBorder(BorderFactory.createTitledBorder(""));
						jLoadRomButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent evt)
							{
								loadRom(evt);
							}
						});
					}
					{
						jSaveRomButton = new JButton();
						jToolBar1.add(jSaveRomButton);
						jSaveRomButton.setText("Save Rom");
						jSaveRomButton.setBorder(BorderFactory.createTitledBorder(""));
						jSaveRomButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent evt)
							{
								saveRom(evt);
							}
						});
					}
					{
						jSaveEnemyButton = new JButton();
						jToolBar1.add(jSaveEnemyButton);
						jSaveEnemyButton.setText("Save current Enemy");
						jSaveEnemyButton.setBorder(BorderFactory.createTitledBorder(""));
						jSaveEnemyButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent evt)
							{
								jsaveCurrentEnemy(evt);
							}
						});
					}
					{
						jXkasFileButton = new JButton();
						jToolBar1.add(jXkasFileButton);
						jXkasFileButton.setText("Generate xkas file");
						jXkasFileButton.setBorder(BorderFactory.createTitledBorder(""));
						jXkasFileButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent evt)
							{
								generateXkasFile(evt);
							}
						});
					}
					{
						jAboutButton = new JButton();
						jToolBar1.add(jAboutButton);
						jAboutButton.setText("About");
						jAboutButton.setBorder(BorderFactory.createTitledBorder(""));
						jAboutButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent evt)
							{
								showAbout(evt);
							}
						});
					}
					{
						jLoadedRom = new JLabel();
						jToolBar1.add(jLoadedRom);
						// Replaced with the file path by loadRom.
						jLoadedRom.setText(" No rom loaded.");
						jLoadedRom.setBorder(new LineBorder(Color.BLACK, 1, false));
					}
				}
			}
			this.setMinimumSize(new Dimension(781,300));
			this.setSize(new java.awt.Dimension(800, 500));
		}
		catch (Exception e)
		{}
	}
	
	private void enemySelected(ListSelectionEvent evt)
	{
		// Also called with evt null from loadRom. With no selection value is null and the
		// resulting exception is swallowed by the catch, leaving the previous picture.
		Object value = jEnemyList.getSelectedValue();

		String pictureFolder = ((MyCellRenderer)jEnemyList.getCellRenderer()).getPictureFolder();
		try
		{
			// The picture is looked up as the list text plus ".png" in the renderer's folder.
			jPicture.setIcon(MyCellRenderer.loadIcon(pictureFolder+"/"+value.toString()+".png"));
		}
		catch (Exception e)
		{}

		//load Data
		int i = jEnemyList.getSelectedIndex();
		// Stop before indexing the table when no enemy is selected.
		if(i == -1) return;
		
		int chestByte = dropTable[(i*5)+0];
		jEscapingChest.setSelected(getEscapingChest(chestByte));
		// Shown as a rounded percent; for example a byte of 0x90 means an escaping chest with
		// 16/64, shown as 25.
		jChestProbability.setText(""+(int)Math.round(getChestProbability(chestByte)*100));
		
		int trapByte = dropTable[(i*5)+1];
		// The agility is the high nibble times 8, so 0x35 gives 24, and the analyze level is the
		// low nibble, 5.
		jTrapAgility.setText(""+getTrapAgility(trapByte));
		jTrapAnalyze.setText(""+getTrapAnalyze(trapByte));
		
		int rareByte = dropTable[(i*5)+2];
		jNormalMoney.setSelected(getNormalIsMoney(rareByte));
		jRareMoney.setSelected(getRareIsMoney(rareByte));
		jRareProbability.setText(""+(int)Math.round(getRareProbability(rareByte)*100));
		chckbxBit_0.setSelected(getRareIsBit0(rareByte));
		chckbxBit_1.setSelected(getRareIsBit1(rareByte));
		chckbxBit_2.setSelected(getRareIsBit2(rareByte));
		
		// The fourth and fifth bytes are both a drop-list row and a money amount; the amounts are
		// stored unconditionally and the money checkboxes decide which meaning applies.
		int normalDrop = dropTable[(i*5)+3];
		// Changing a list selection fires normalDropChanged or rareDropChanged, which runs
		// updateData before the amounts below are set; the final updateData recomputes once every
		// control holds the new record.
		jNormalDropContent.setSelectedIndex(normalDrop);
		normalAmount = normalDrop;
		
		int rareDrop = dropTable[(i*5)+4];
		jRareDropContent.setSelectedIndex(rareDrop);
		rareAmount = rareDrop;
		
		updatedCurrentNormalPanel();
		updatedCurrentRarePanel();
		updateData();
	}
	
	/**
	 * Turns a 0-1 chance into label text; for example 0.25 gives "% (1 out of 4 kills)" and 0.0234
	 * gives 1/0.0234 = 42.7, floored to 42.
	 */
	private String calcProbability(double probability)
	{
		if(probability == 0)
		{
			return "% (never)";
		}
		
		return "% (1 out of "+((int)Math.floor(1/probability))+" kills)";
	}
	
	private void normalDropChanged(ListSelectionEvent evt) 
	{
		updateData();
	}
	
	private void rareDropChanged(ListSelectionEvent evt) 
	{
		updateData();
	}

	private void escapingChestAction(ActionEvent evt) 
	{
		updateData();
	}

	private void normalMoneyAction(ActionEvent evt) 
	{
		updatedCurrentNormalPanel();
		updateData();
	}
	
	/**
	 * jLeftDropPane is the left grid cell, the one built around jRareDropContent. From here on it
	 * holds normal content, which matches the west "Normal Drop content" label.
	 */
	private void updatedCurrentNormalPanel()
	{
		// The amount is pushed into the money editor before it is shown, so it displays the
		// current record's value.
		jNormalDropMoney.setAmount(normalAmount);
		if(jNormalMoney.isSelected())
		{
			jLeftDropPane.setViewportView(jNormalDropMoney);
		}
		else
		{
			jLeftDropPane.setViewportView(jNormalDropContent);
		}
	}

	private void rareMoneyAction(ActionEvent evt) 
	{
		updatedCurrentRarePanel();
		updateData();
	}
	
	/**
	 * jRightDropPane, the right cell, takes the rare content to match the east label.
	 */
	private void updatedCurrentRarePanel()
	{
		jRareDropMoney.setAmount(rareAmount);
		if(jRareMoney.isSelected())
		{
			jRightDropPane.setViewportView(jRareDropMoney);
		}
		else
		{
			jRightDropPane.setViewportView(jRareDropContent);
		}
	}

	private void jChestProbabilityActionPerformed(ActionEvent evt) 
	{
		updateData();
	}

	private void jTrapAgilityActionPerformed(ActionEvent evt) 
	{
		updateData();
	}
	
	private void jTrapAnalyzeActionPerformed(ActionEvent evt) 
	{
		updateData();
	}

	private void jRareProbabilityActionPerformed(ActionEvent evt) 
	{
		updateData();
	}
	
	private void jChestProbabilityKeyReleased(KeyEvent evt) 
	{
		updateLabels();
	}

	private void jTrapAgilityKeyReleased(KeyEvent evt) 
	{
		updateLabels();
	}
	
	private void jTrapAnalyzeKeyReleased(KeyEvent evt) 
	{
		updateLabels();
	}

	private void jRareProbabilityKeyReleased(KeyEvent evt) 
	{
		updateLabels();
	}
	
	private int getNormalChestContent() 
	{
		// With the money box ticked the byte is the stored amount; otherwise it is the selected
		// row, which is -1 when nothing is selected.
		if(jNormalMoney.isSelected())
		{
			return normalAmount;
		}
		return(jNormalDropContent.getSelectedIndex());
	}

	private int getRareChestContent() 
	{
		if(jRareMoney.isSelected())
		{
			return rareAmount;
		}
		return(jRareDropContent.getSelectedIndex());
	}
	
	private void loadRom(ActionEvent evt) 
	{
		// Reads dropTable.length (630) bytes, 126 records of 5, starting at file offset 0x103C50.
		// That is 0x200 past 0x103A50, where HiROM address $D03A50, the org used by the xkas
		// export, lies in a file without a copier header, which matches the About text about
		// headered ROMs.
		JFileChooser fc = new JFileChooser(lastUsedPath);
		int retVal = fc.showOpenDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION) 
		{
			lastUsedPath = fc.getSelectedFile().getAbsolutePath();
			try
			{
				loadedFile = fc.getSelectedFile();
				jLoadedRom.setText(" Rom loaded: "+loadedFile.getPath());
				InputStream is = new FileInputStream(loadedFile);
				is.skip(0x103C50);
				for(int i=0; i < dropTable.length; i++)
				{
					dropTable[i] = is.read();
				}
				is.close();
				// Refreshes the controls from the new table for whichever enemy is already
				// selected.
				enemySelected(null);
			}
			catch (NumberFormatException e) 
			{
				JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().toString(), JOptionPane.ERROR_MESSAGE);
			} 
			catch (IOException e) 
			{
				JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().toString(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void saveRom(ActionEvent evt) 
	{
		if(loadedFile != null)
		{
			// The dialog title shows lastUsedPath, the last chosen path, which may differ from
			// loadedFile after an xkas export.
			int retVal = JOptionPane.showConfirmDialog(this, "Are you sure you want to save to the current loaded rom?", lastUsedPath, JOptionPane.YES_NO_OPTION);
			if (retVal == JOptionPane.YES_OPTION) 
			{
				try
				{
					// Writes the whole table back at the offset it was read from; writeByte keeps
					// the low 8 bits of each int, and records never saved through "Save current
					// Enemy" are written back as they were loaded.
					RandomAccessFile os = new RandomAccessFile(loadedFile, "rw");
					os.seek(0x103C50);
					for(int i=0; i < dropTable.length; i++)
					{
						os.writeByte(dropTable[i]);
					}
					os.close();
					JOptionPane.showMessageDialog(this, "Saved!", "Saved", JOptionPane.INFORMATION_MESSAGE);
				}
				catch (NumberFormatException e) 
				{
					JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().toString(), JOptionPane.ERROR_MESSAGE);
				} 
				catch (IOException e) 
				{
					JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().toString(), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	private double getChestProbability(int chestByte) 
	{
		double chestProbability;
		// Bit 6 means a certain chest; otherwise the low six bits count 64ths, so at most 63/64,
		// about 98%. Bit 7, the escaping flag, is ignored here.
		if((chestByte&0x40) == 0x40)
		{
			chestProbability = 1;
		}
		else
		{
			chestProbability = ((double)(chestByte&0x3F)/0x40);
		}
		
		return chestProbability;
	}
	
	private boolean getEscapingChest(int chestByte) 
	{
		if((chestByte&0x80) == 0x80)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Encodes a percent into 64ths with rounding: 25 gives 16 (0x10), 99 gives 63 (0x3F), and 100
	 * gives 64, which is the certain-chest bit 0x40. Anything above 100 sets 0x40 directly.
	 */
	private int calcChestByte(int chestProbability, boolean escapingChest) 
	{
		int chestByte = 0;
		if(chestProbability > 100)
		{
			chestByte = 0x40;
		}
		else
		{
			chestByte = (int)Math.round((double)(chestProbability)*0x40/100);
		}
		if(escapingChest)
		{
			chestByte = (chestByte|0x80);
		}

		return chestByte;
	}
	
	private int getTrapAgility(int trapByte) 
	{
		// Keeps the high nibble and shifts it down by one, which is the nibble value times 8; the
		// range is 0 to 120 in steps of 8.
		return ((trapByte&0xf0)>>1);
	}
	
	private int getTrapAnalyze(int trapByte) 
	{
		return (trapByte&0x0f);
	}
	
	/**
	 * Agility is divided by 8 with truncation before packing, so 30 becomes 3, and each nibble is
	 * capped at 15. For example agility 30 with analyze 5 gives 0x35, which decodes back to
	 * agility 24.
	 */
	private int calcTrapByte(int trapAgility, int trapAnalyze) 
	{
		trapAgility = (trapAgility >>> 3);
		if(trapAgility >= 0xf)
		{
			trapAgility = 0xf;
		}
		if(trapAnalyze >= 0xf)
		{
			trapAnalyze = 0xf;
		}
		return((trapAgility<<4) + trapAnalyze);
	}
	
	private double getRareProbability(int rareByte)
	{
		// Bits 3-5 hold 0-7 in 64ths, so the highest rare chance is 7/64, about 10.9%, shown as
		// 11.
		return(((double)((rareByte&0x38)>>3))/0x40);
	}
	
	private boolean getNormalIsMoney(int rareByte) 
	{
		// The bit is inverted: a clear bit 6 means the normal drop is money.
		if((rareByte&0x40) != 0x40)
		{
			return true;
		}
		return false;
	}
	
	private boolean getRareIsMoney(int rareByte) 
	{
		if((rareByte&0x80) == 0x80)
		{
			return true;
		}
		return false;
	}
	
	private boolean getRareIsBit2(int rareByte) 
	{
		if((rareByte&0x04) == 0x04)
		{
			return true;
		}
		return false;
	}
	
	private boolean getRareIsBit1(int rareByte) 
	{
		if((rareByte&0x02) == 0x02)
		{
			return true;
		}
		return false;
	}
	
	private boolean getRareIsBit0(int rareByte) 
	{
		if((rareByte&0x01) == 0x01)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * A percent of 11 or more maps to the maximum 7 in bits 3-5; below that it becomes rounded
	 * 64ths, so 5 gives round(3.2) = 3 (0x18), which decodes to 4.7% and is shown as 5. Bit 6 is
	 * set when the normal drop is not money, bit 7 when the rare drop is money.
	 */
	private int calcRareByte(int rareProbability, boolean normalIsMoney, boolean rareIsMoney, boolean bit2, boolean bit1, boolean bit0) 
	{
		int rareByte = 0;
		if(rareProbability >= 11)
		{
			rareByte = 0x38;
		}
		else
		{
			rareByte = (int)Math.round((double)(rareProbability)*0x40/100)<<3;
		}
		if(!normalIsMoney)
		{
			rareByte = (rareByte|0x40);
		}
		if(rareIsMoney)
		{
			rareByte = (rareByte|0x80);
		}
		if(bit2)
		{
			rareByte = (rareByte|0x04);
		}
		if(bit1)
		{
			rareByte = (rareByte|0x02);
		}
		if(bit0)
		{
			rareByte = (rareByte|0x01);
		}
		return rareByte;
	}
	
	/**
	 * Only recolours the four numeric fields, magenta when the text is not an integer; no data
	 * changes until updateData runs.
	 */
	private void updateLabels()
	{
		jChestProbability.setBackground(Color.WHITE);
		jTrapAgility.setBackground(Color.WHITE);
		jTrapAnalyze.setBackground(Color.WHITE);
		jRareProbability.setBackground(Color.WHITE);
	
		try
		{
			Integer.parseInt(jChestProbability.getText());
		}
		catch (NumberFormatException e) 
		{
			jChestProbability.setBackground(Color.MAGENTA);
		}
		
		try
		{
			Integer.parseInt(jTrapAgility.getText());
		}
		catch (NumberFormatException e) 
		{
			jTrapAgility.setBackground(Color.MAGENTA);
		}
				
		try
		{
			Integer.parseInt(jTrapAnalyze.getText());
		}
		catch (NumberFormatException e) 
		{
			jTrapAnalyze.setBackground(Color.MAGENTA);
		}
				
		try
		{
			Integer.parseInt(jRareProbability.getText());
		}
		catch (NumberFormatException e) 
		{
			jRareProbability.setBackground(Color.MAGENTA);
		}
	}
	
	private void updateData()
	{
		int i = jEnemyList.getSelectedIndex();
		if(i == -1) return;
		jChestProbability.setBackground(Color.WHITE);
		jTrapAgility.setBackground(Color.WHITE);
		jTrapAnalyze.setBackground(Color.WHITE);
		jRareProbability.setBackground(Color.WHITE);
		
		try
		{
			// The percent is parsed into the chestByte field itself and encoded below. If parsing
			// fails, the percent of the previous byte is used.
			chestByte = Integer.parseInt(jChestProbability.getText());
			if(chestByte < 0)
			{
				chestByte = 0;
			}
		}
		catch (NumberFormatException e) 
		{
			chestByte = (int)Math.round(getChestProbability(chestByte)*100);
			jChestProbability.setBackground(Color.MAGENTA);
		}
		
		// Start at 0 so that a field that is not a number encodes as 0, unlike the chest and rare
		// fields, which fall back to the previous byte.
		int trapAgility=0;
		int trapAnalyze=0;
		try
		{
			trapAgility = Integer.parseInt(jTrapAgility.getText());
			if(trapAgility < 0)
			{
				trapAgility = 0;
			}
		}
		catch (NumberFormatException e) 
		{
			jTrapAgility.setBackground(Color.MAGENTA);
		}
		
		try
		{
			trapAnalyze = Integer.parseInt(jTrapAnalyze.getText());
			if(trapAnalyze < 0)
			{
				trapAnalyze = 0;
			}
		}
		catch (NumberFormatException e) 
		{
			jTrapAnalyze.setBackground(Color.MAGENTA);
		}
		
		try
		{
			rareByte = Integer.parseInt(jRareProbability.getText());
			if(rareByte < 0)
			{
				rareByte = 0;
			}
		}
		catch (NumberFormatException e) 
		{
			// Same fallback as the chest field: the percent decoded from the previous rareByte is
			// reused.
			rareByte = (int)Math.round(getRareProbability(rareByte)*100);
			jRareProbability.setBackground(Color.MAGENTA);
		}
		
		// These three fields now hold the encoded bytes that jsaveCurrentEnemy will copy into the
		// table.
		chestByte = calcChestByte(chestByte, jEscapingChest.isSelected());
		trapByte = calcTrapByte(trapAgility, trapAnalyze);
		rareByte = calcRareByte(rareByte, jNormalMoney.isSelected(), jRareMoney.isSelected(), chckbxBit_2.isSelected(), chckbxBit_1.isSelected(), chckbxBit_0.isSelected());
		// Recomputed from the current list selections or money amounts, so they need no stored
		// field.
		int fourthByte = getNormalChestContent();
		int fifthByte = getRareChestContent();
		
		// Decoding the fresh bytes gives the values that would actually be stored; writing them
		// back below snaps typed values, for example agility 30 becomes 24 and a rare chance of 10
		// becomes 9.
		double chestProbability = getChestProbability(chestByte);
		trapAgility = getTrapAgility(trapByte);
		trapAnalyze = getTrapAnalyze(trapByte);
		double rareProbability = getRareProbability(rareByte);
		
		String data = "Byte Data: [";
		data += MyCellRenderer.intToHex(chestByte)+",";
		data += MyCellRenderer.intToHex(trapByte)+",";
		data += MyCellRenderer.intToHex(rareByte)+",";
		data += MyCellRenderer.intToHex(fourthByte)+",";
		data += MyCellRenderer.intToHex(fifthByte);
		// The second bracket lists the record as it currently sits in dropTable, for comparison
		// with the newly encoded bytes.
		data += "] (unsaved: [";
		data += MyCellRenderer.intToHex(dropTable[(i*5)+0])+",";
		data += MyCellRenderer.intToHex(dropTable[(i*5)+1])+",";
		data += MyCellRenderer.intToHex(dropTable[(i*5)+2])+",";
		data += MyCellRenderer.intToHex(dropTable[(i*5)+3])+",";
		data += MyCellRenderer.intToHex(dropTable[(i*5)+4])+"])";
		jData.setText(data);
				
		jChestProbability.setText(""+(int)Math.round(chestProbability*100));
		
		jTrapAgility.setText(""+trapAgility);
		jTrapAnalyze.setText(""+trapAnalyze);
		        
		jRareProbability.setText(""+(int)Math.round(rareProbability*100));

		jFirstByte.setText(calcProbability(chestProbability));
		// Combined chance per kill: chest 0x20 (0.5) with rare 3/64 gives 0.0234, shown as 1 out
		// of 42 kills.
		jThirdByte.setText(calcProbability((chestProbability * rareProbability)));
	}
	
	/**
	 * Public so the amount can be set from outside this class; the amount only takes effect in the
	 * bytes while the normal money box is ticked.
	 */
	public void setNormalMoneyAmount(int amount)
	{
		normalAmount = amount;
		updateData();
	}
	
	public void setRareMoneyAmount(int amount)
	{
		rareAmount = amount;
		updateData();
	}

	/**
	 * Copies the bytes from the last updateData run into the table; text typed into a field
	 * without pressing Enter has not been encoded yet and is not included. The ROM file is only
	 * changed later by saveRom.
	 */
	private void jsaveCurrentEnemy(ActionEvent evt)
	{
		int i = jEnemyList.getSelectedIndex();
		if(i != -1)
		{
			dropTable[(i*5)+0] = chestByte;
			dropTable[(i*5)+1] = trapByte;
			dropTable[(i*5)+2] = rareByte;
			dropTable[(i*5)+3] = getNormalChestContent();
			dropTable[(i*5)+4] = getRareChestContent();
		}
	}
	
	private void generateXkasFile(ActionEvent evt)
	{
		final JFileChooser fc = new JFileChooser(lastUsedPath);
		int retVal = fc.showSaveDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION)
		{
			File file = fc.getSelectedFile();
    		lastUsedPath = fc.getSelectedFile().getAbsolutePath();
			if(file.exists())
			{
				int response = JOptionPane.showConfirmDialog(null, "Overwrite existing file?", "Confirm Overwrite", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				// Cancelling the overwrite prompt ends the export without writing.
				if (response != JOptionPane.OK_OPTION) return;
						
				try
				{
					file.delete();
					file.createNewFile();
				} 
				catch (Exception e) 
				{
					JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().toString(), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			
			try
			{
				BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				bw.write(";Generated with SOM Drop Edit "+VERSION);
				bw.newLine();
				// The xkas directives select HiROM mapping and a headered file, and org sets where
				// the following db lines are assembled.
				bw.write("hirom");
				bw.newLine();
				bw.write("header");
				bw.newLine();
				bw.newLine();
				bw.write("org $D03A50");
				bw.newLine();
				
				// One db line per record, stopping at the end of the table or of the enemy names,
				// whichever comes first, so min(126, enemies.size()) lines are written; each
				// comment gives the record index in hex and the enemy name.
				for(int i=0; (i+4)<dropTable.length&&(i/5)<enemies.size(); i+=5)
				{
					bw.write("db #$");
					bw.write(MyCellRenderer.intToHex(dropTable[i+0]));
					bw.write(", #$");
					bw.write(MyCellRenderer.intToHex(dropTable[i+1]));
					bw.write(", #$");
					bw.write(MyCellRenderer.intToHex(dropTable[i+2]));
					bw.write(", #$");
					bw.write(MyCellRenderer.intToHex(dropTable[i+3]));
					bw.write(", #$");
					bw.write(MyCellRenderer.intToHex(dropTable[i+4]));
					bw.write("\t;["+MyCellRenderer.intToHex(i/5)+": "+enemies.get(i/5)+"]");
					bw.newLine();
				}
				
				bw.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().toString(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	private void showAbout(ActionEvent evt)
	{
		// The chest image loaded in setupGUI doubles as the dialog icon.
		JOptionPane.showMessageDialog(this, "SOM Drop Edit "+VERSION+"\nMade by RomTinkerer\n"+DATE+"\n\nWorks only with headered ROMs.", "About",JOptionPane.PLAIN_MESSAGE,icon);
	}
}
