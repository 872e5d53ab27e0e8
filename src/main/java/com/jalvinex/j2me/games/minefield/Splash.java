/*
 * Shows a start screen that draws a logo, then a splash picture, and offers a menu of commands; on
 * start it shrinks the splash picture toward the centre and then hands over to the game. Every
 * frame is drawn into an off-screen image by paint(), and paint(Graphics) only copies that image
 * to the screen. A timer task fires every 50 ms and moves status from LOGO to SPLASH after 1500
 * ms. In FADING it widens the fading offsets each tick until half the width is reached, then
 * cancels the timer and calls startMineCanvas. The command handler and the timer task share
 * status, the offsets and the timer.
 */
package com.jalvinex.j2me.games.minefield;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class Splash extends Canvas implements CommandListener
{
	//splash status
	public static final byte LOGO = 1;
	public static final byte SPLASH = 2;
	public static final byte FADING = 3;

	/**
	 * Holds LOGO, SPLASH or FADING; both the command handler and the timer thread read and change
	 * it.
	 */
	byte status; //splash status
	short canvasHeight;
	short canvasWidth;

	//commands
	public Command startGameCommand = new Command("Start Game", Command.SCREEN, 1);
	public Command difficultyCommand = new Command("Difficulty Level", Command.SCREEN, 2);
	public Command highScoreCommand = new Command("High Scores", Command.SCREEN, 3);
	public Command helpCommand = new Command("Help", Command.SCREEN, 4);
	public Command aboutCommand = new Command("About", Command.SCREEN, 5);
    public Command quitCommand = new Command("Quit", Command.STOP, 9);
    private Command backCommand = new Command("Back", Command.BACK, 1);

	//the wrapper object
	MinefieldMidlet minesMidlet;

	Animator splashAnimator;
	Timer timer;
	Image logoImage, splashImage;
	/**
	 * Canvas-sized off-screen frame that paint() fills and paint(Graphics) copies.
	 */
	Image splashBuffer;
	Graphics splashBufferGraphics;
	/**
	 * Inset in pixels of the visible splash rectangle while fading; these offsets only grow.
	 */
	short fadingOffsetX = 0;
	short fadingOffsetY = 0;
	/**
	 * Entries come from DIFFICULTY_STRINGS, so a selected index is stored directly as
	 * difficultyLevel.
	 */
	List difficultyList = new List("Difficulty Level", List.IMPLICIT, MinefieldMidlet.DIFFICULTY_STRINGS, null);

	public Splash(MinefieldMidlet minesMidlet, byte aStatus)
	{
		this.minesMidlet = minesMidlet;
		status = aStatus;

		try
		{
			//get height to avoid repeated calls to getHeight() and getWidth()
			canvasHeight = (short) getHeight();
			// The size must be read before the buffer is created, because the buffer is made to
			// match it; if a resource fails to load, the fields after that point stay unset.
			canvasWidth = (short) getWidth();

			//create the images
			logoImage = Image.createImage("/images/logo.png");
			splashImage = Image.createImage("/images/splash.png");
			splashBuffer = Image.createImage(canvasWidth, canvasHeight);
			splashBufferGraphics = splashBuffer.getGraphics();

			setCommandListener(this);

            addCommand(startGameCommand);
            addCommand(difficultyCommand);
            addCommand(highScoreCommand);
            addCommand(helpCommand);
            addCommand(aboutCommand);
            addCommand(quitCommand);

			timer = new Timer();
			timer.schedule(new Animator(this), 50, 50);

			// Draws the first frame before the first tick arrives 50 ms later.
			paint();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

    // the command handler
    public void commandAction(Command c, Displayable d) {

		if(c == startGameCommand)
		{
			// Start does not change screens; the next timer tick begins the shrinking.
			status = FADING;
		}
		else if (c == difficultyCommand)
        {
			// Preselects the current level so the list opens on it.
			difficultyList.setSelectedIndex(minesMidlet.difficultyLevel, true);
			difficultyList.setCommandListener(this);
            Display.getDisplay(minesMidlet).setCurrent(difficultyList);
		}
		else if (c == List.SELECT_COMMAND)
		{
			// The IMPLICIT list sends SELECT_COMMAND when an item is chosen, so choosing a level
			// also starts the game.
			minesMidlet.difficultyLevel = difficultyList.getSelectedIndex();

            Display.getDisplay(minesMidlet).setCurrent(this);
			status = FADING;
		}
        else if (c == quitCommand)
        {
			// Stops the animation task before the application quits.
			timer.cancel();
            MinefieldMidlet.quit();
        }
        else if (c == highScoreCommand)
        {
            minesMidlet.highScore.displayHighScore(this);
        }
        else if (c == helpCommand)
        {
            Form helpForm = new Form("Help");
            helpForm.append("Try to uncover the location of all the mines as fast as possible without setting one off. Use the arrow keys to move the pointer and the left function key to uncover the square. Use the number 9 key to flag squares and 7 to clear all close to flag.");
            // The help and about forms share backCommand, which returns to this canvas.
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            Display.getDisplay(minesMidlet).setCurrent(helpForm);
        }
        else if (c == aboutCommand)
        {
            Form aboutForm = new Form("About");
            aboutForm.append("Minefield version " + MinefieldMidlet.VERSION + " by Jane Doe, Example Games AB 2002.");
            aboutForm.addCommand(backCommand);
            aboutForm.setCommandListener(this);
            Display.getDisplay(minesMidlet).setCurrent(aboutForm);
        }
        else if (c == backCommand)
        {
            Display.getDisplay(minesMidlet).setCurrent(this);
        }
	}

	public void paint()
	{
		// Each state first clears the whole buffer to white, so nothing from the previous frame
		// remains.
		switch(status)
		{
			case LOGO:
				splashBufferGraphics.setColor(255, 255, 255);
				splashBufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
				splashBufferGraphics.drawImage(logoImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case SPLASH:
				splashBufferGraphics.setColor(255, 255, 255);
				splashBufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
				splashBufferGraphics.drawImage(splashImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

				break;
			case FADING:
				splashBufferGraphics.setColor(255, 255, 255);
				splashBufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
				if(fadingOffsetX < canvasWidth / 2 && fadingOffsetY < canvasHeight / 2)
				{
					// The clip shrinks equally from every side; on a 120x150 canvas with offsets 8
					// and 10, the visible area is 104x130 at (8,10).
					splashBufferGraphics.setClip(fadingOffsetX, fadingOffsetY, canvasWidth - (fadingOffsetX * 2), canvasHeight - (fadingOffsetY * 2));
					splashBufferGraphics.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				}
				break;
		}

		// Asks for paint(Graphics), which copies the finished buffer.
		repaint();
	}

	public void paint(Graphics g)
	{
		g.drawImage(splashBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	static class Animator extends TimerTask
	{
		int timeElapsed;
		private final Splash splash;

		Animator(Splash splash)
		{
			this.splash = splash;
			timeElapsed = 0;
		}

		public void run()
		{
			// Counts elapsed time from the 50 ms period set in the constructor.
			timeElapsed += 50;

			switch(splash.status)
			{
				case LOGO:
					// The 31st tick (1550 ms) is the first to exceed 1500; SPLASH has no case
					// here, so ticks do nothing until FADING is set.
					if(timeElapsed > 1500)
					{
						splash.status = SPLASH;
						splash.paint();
					}
					else
					{
						splash.paint();
					}
					break;
				case FADING:
					// Only the X offset ends the fade: with a width of 120 the step is 8, so the
					// offsets run 8…64, and the tick after 64 passes 60 starts the game.
					if(splash.fadingOffsetX >= splash.canvasWidth / 2)
					{
						splash.timer.cancel();
						splash.minesMidlet.startMineCanvas();
					}
					else
					{
						splash.fadingOffsetX += splash.canvasWidth / 15;
						splash.fadingOffsetY += splash.canvasHeight / 15;

						splash.paint();
					}
					break;
			}
		}
	}
}
