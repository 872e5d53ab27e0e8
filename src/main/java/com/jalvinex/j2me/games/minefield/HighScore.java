/*
 * Keeps twelve best times, four per difficulty level, where a lower time ranks higher, and stores
 * them in a record store. The constructor loads them or seeds every entry with 999 and "Empty.",
 * and paint draws only the current level's block of four. processNewScore inserts a beating time,
 * records newHighScoreIndex and userInputName, and opens a name form. Confirming that form writes
 * the level's block back and shows the table, and Back returns to previousDisplayable.
 */
package com.jalvinex.j2me.games.minefield;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScore extends Canvas
	implements CommandListener
	// Store, add, update and view HighScores
{
	// ====================================================
	//	Constructors
	// ====================================================
	public final String HIGH_SCORE_RS_NAME = "MinesHighScore";
	public final int numOfHighScores = 12; // Total, 4 per level
	
	public String [] highScoreNames;
	public int [] highScores;

	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command nameInputConfirmCommand = new Command("OK", Command.OK, 1);
	
	public MinefieldMidlet minesMidlet;
	public Displayable previousDisplayable = null;
	
	public HighScore(MinefieldMidlet minesMidlet)
	{
		this.minesMidlet = minesMidlet;
		
		// Initialize HighScore Arrays
		highScoreNames = new String[numOfHighScores];
		highScores = new int[numOfHighScores];
		
		RecordStore hsRS = null;
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;

		try
		{
			hsRS = RecordStore.openRecordStore(HIGH_SCORE_RS_NAME, true);
			// Record IDs start at 1 in a new store, so adding the name and then the time for each
			// entry puts entry h's name at ID 2h+1 and its time at 2h+2; entry 3, for example,
			// uses records 7 and 8.
			if(hsRS.getNumRecords() == 0) // Initialize RS
			{
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				// writeInt produces exactly four bytes, and this one buffer is reused as every
				// time record, which is why the record length is 4.
				dos.writeInt(999);
				String emptyTXT = "Empty.";
				
				for(int h = 0; h < numOfHighScores; h++)
				{
					highScores[h] = 999;
					highScoreNames[h] = emptyTXT;
					hsRS.addRecord(emptyTXT.getBytes(),0,emptyTXT.getBytes().length);
					hsRS.addRecord(bos.toByteArray(),0,4);
				}
				hsRS.closeRecordStore();
			}
			else // Obtain HighScore records & values
			{
				for(int h = 0; h < numOfHighScores; h++)
				{
					bis = new ByteArrayInputStream( hsRS.getRecord( ( h*2 )+2 ) );
					dis = new DataInputStream(bis);
					highScores[h] = dis.readInt();
					highScoreNames[h] = new String( hsRS.getRecord( ( h*2 )+1 ) );
				}
				hsRS.closeRecordStore();
			}
		}
		catch(Exception re)
		{
			// If reading stops partway, the entries not yet read keep null names and zero times.
			System.out.println(re.toString());
			re.printStackTrace();
		}
		// Back is set even when the store could not be read, so the table can always be left
		addCommand(backCommand);
		setCommandListener(this);
	}
	// ====================================================
	//	HighScore Methods
	// ====================================================
	public TextField userInputName;
	public int newHighScoreIndex;
	public void processNewScore(int newScore, Displayable previousDisplayable)
	{
		this.previousDisplayable = previousDisplayable;
		// Each level owns a block of 4 scores
		int lvLimit = 4 * minesMidlet.difficultyLevel;
		
		// The first slot whose time is strictly beaten takes the new score, so a tie does not
		// displace anyone; if no slot is beaten, nothing changes and no form appears.
		for(int h = lvLimit; h < (lvLimit+4); h++)
		{
			if(newScore < highScores[h])
			{
				// Move the scores from here down to lower the bottom one out
				for(byte k = (byte)((lvLimit+4)-1); k > h; k--)
				{
					highScores[k] = highScores[k-1];
					highScoreNames[k] = highScoreNames[k-1];
				}
				newHighScoreIndex = h;
				highScores[h] = newScore;
				Form userNameInputForm = new Form("New HighScore!");
				// The label shows the rank within the level, such as "No.2 45 secs" for h = 9 in
				// level 2; input is limited to 10 characters with no constraints.
				userInputName = new TextField("No."+(h - lvLimit+1)+" "+newScore+" secs", 
											  "",10, 0);
				userNameInputForm.append(userInputName);
				userNameInputForm.addCommand(nameInputConfirmCommand);
				userNameInputForm.setCommandListener(this);
				Display.getDisplay(minesMidlet).setCurrent(userNameInputForm);
				break; 
			}
		}
	}

	public void displayHighScore(Displayable previousDisplayable)
	{
		this.previousDisplayable = previousDisplayable;
		Display.getDisplay(minesMidlet).setCurrent(this);
	}
	
	// ====================================================
	//	Canvas overridden methods
	// ====================================================
	protected void showNotify()
	{
		// Repainting when shown makes the canvas reflect a name just entered or a changed level.
		repaint();
	}

	public void commandAction(Command c, Displayable s)
	{
		if(c == backCommand)
		{
			Display.getDisplay(minesMidlet).setCurrent(previousDisplayable);
		}
		else if(c == nameInputConfirmCommand)
		{
			// Update RS + Display HighScore
			try
			{
				// An empty entry is stored as a single space.
				if (userInputName.getString().length() > 0)
				{
					highScoreNames[newHighScoreIndex] = userInputName.getString();
				}
				else
				{
					highScoreNames[newHighScoreIndex] = " ";
				}

				ByteArrayOutputStream bos = null;
				DataOutputStream dos = null;
				RecordStore hsRS = RecordStore.openRecordStore(HIGH_SCORE_RS_NAME,true);
				
				// All four entries are rewritten because the shift may have moved several; this
				// assumes the difficulty level has not changed since processNewScore.
				int lvLimit = 4 * minesMidlet.difficultyLevel;
				
				for(int j = lvLimit; j < (lvLimit+4); j++)
				{
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);
					dos.writeInt(highScores[j]);
					
					hsRS.setRecord(((j*2)+2),bos.toByteArray(),0,4);
					hsRS.setRecord(((j*2)+1),highScoreNames[j].getBytes(),0,
								highScoreNames[j].getBytes().length);
				}
				hsRS.closeRecordStore();
			}
			catch(Exception exp)
			{
				System.out.println(exp.toString());
				exp.printStackTrace();
			}
			// The table is shown even if saving failed, so the in-memory ranking can differ from
			// the stored one.
			Display.getDisplay(minesMidlet).setCurrent(this);				
		}
	}
	
	public void paint(Graphics g)
	{
		int boxSize = 2;
		int drawY = 3;
		
		g.setColor(255,255,255);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0,0,0);
		// Draw a border around the Screen
		g.fillRect(0, 0, getWidth(), boxSize); // Top Line
		g.fillRect(0, boxSize, boxSize, getHeight()); // Left Line
		g.fillRect(getWidth()-boxSize, 0, boxSize, getHeight()); // Right Line
		g.fillRect(0, getHeight()-boxSize, getWidth(), boxSize); // Bottom Line
		
		// Draw Title, Level Text, separation Line
		Font titleFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
		g.setFont(titleFont);
		g.drawString("High Scores",getWidth()/2, drawY, Graphics.HCENTER|Graphics.TOP);
		drawY += titleFont.getHeight();
		
		g.drawString(MinefieldMidlet.DIFFICULTY_STRINGS[minesMidlet.difficultyLevel], 
					getWidth()/2, drawY, Graphics.HCENTER|Graphics.TOP);
		drawY += titleFont.getHeight();
		
		// The separator starts inside the left border and runs past the right one, where the right
		// border covers it.
		g.fillRect(boxSize, drawY, getWidth(), boxSize); // Separation Line
		drawY += boxSize+1;
		
		// Draw HighScore Items
		Font itemFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		g.setFont(itemFont);
		int lvSubtract = minesMidlet.difficultyLevel * 4;
		int itemLimit = lvSubtract+4;
		for(int i = lvSubtract; i < itemLimit ; i++)
		{
			g.drawString((i-lvSubtract+1)+"-"+highScoreNames[i], 
				boxSize+1, drawY, Graphics.LEFT|Graphics.TOP);
			g.drawString(highScores[i]+" s",
				getWidth()-boxSize-1, drawY, Graphics.RIGHT|Graphics.TOP);
			// Rows advance a fixed 12 pixels, not the item font height.
			drawY += 12;
		}
	}
}
// ===========================End=============================
