package com.jalvinex.j2me.games.minefield;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen. Key and pointer handlers only store the requested action in inputBuffer; the timer
 * thread applies it in updateWorld. The board is kept in boardImage, copied into frameBuffer
 * through the view clip, and paint copies frameBuffer to the screen.
 */
public class MineCanvas extends Canvas implements CommandListener {

	/**
	 * Indexed by difficultyLevel, like NUM_CELL_X and NUM_CELL_Y, so index 0..2 must stay aligned
	 * across all three. Each mine count must be below its cell count, or resetPosition never ends
	 * (99 < 30 * 16 = 480).
	 */
	public static byte[] NUM_OF_MINES = { 10, 40, 99 };

	public static byte[] NUM_CELL_X = { 9, 16, 30 };

	public static byte[] NUM_CELL_Y = { 9, 16, 16 };

	public byte curNumOfMines;

	public byte curNumCellsX;

	public byte curNumCellsY;

	/**
	 * flagPosition holds UNKNOWN, FLAGGED or the uncovered neighbour count 0..8. FLAGGED is 16 so
	 * it can never equal a count.
	 */
	public static final byte UNKNOWN = -1;

	public static final byte FLAGGED = 16;

	public static final byte UNCOVERED = 0;

	private byte[][] flagPosition;

	/**
	 * minePosition holds only CLEAR or MINE.
	 */
	public static final byte CLEAR = 3;

	public static final byte MINE = 4;

	private byte[][] minePosition;

	public static final byte PLAYING = 5;

	public static final byte GAMEOVER = 6;

	public static final byte COMPLETED = 7;

	private Command menuCommand = new Command("Menu", Command.STOP, 3);

	private Command restartCommand = new Command("Restart", Command.SCREEN, 1);

	private short canvasWidth;

	private short canvasHeight;

	// The view
	private short viewStartX;

	private short viewStartY;

	private short viewWidth;

	private short viewHeight;

	private short halfViewWidth;

	private short halfViewHeight;

	// The board
	private short boardWidth;

	private short boardHeight;

	private short boardStartX;

	private short boardStartY;

	private short boardEndX;

	private short boardEndY;

	private short cellWidth;

	private short cellHeight;

	private short halfCellWidth;

	private short halfCellHeight;

	// The hud
	private short hudStartX;

	private short hudStartY;

	private short hudWidth;

	private short hudHeight;

	private Random rand = new Random();

	private Font font;

	// Images
	private Image button;

	private Image[] numberImages;

	private Image flagImage;

	private Image mineImage;

	private Image boomImage;

	private Image boardImage;

	private Graphics boardImageGraphics;

	private Image frameBuffer;

	private Graphics frameBufferGraphics;

	// Current MinefieldMidlet instance
	private MinefieldMidlet minesMidlet;

	// Current selection
	private byte selectionX;

	private byte selectionY;

	public byte currentMode;

	private byte bombsLeft;

	public int timeElapsed;

	// Time of last game event
	public long lastEventTime = 0;

	// Time the selection box was last toggled
	public long lastSelectionBoxDrawTime = 0;

	// Internal states
	public boolean updateHud;

	public boolean drawSelectionBox;

	public int inputBuffer = -1;

	public int played = 0;

	/**
	 * Constructor. Load game images and initialize variables.
	 */
	public MineCanvas(MinefieldMidlet aMinesMidlet) throws Exception {

		minesMidlet = aMinesMidlet;

		// Set default values
		curNumOfMines = NUM_OF_MINES[minesMidlet.difficultyLevel];
		curNumCellsX = NUM_CELL_X[minesMidlet.difficultyLevel];
		curNumCellsY = NUM_CELL_Y[minesMidlet.difficultyLevel];
		currentMode = PLAYING;

		// Get canvas dimensions
		canvasWidth = (short) getWidth();
		canvasHeight = (short) getHeight();

		// Both grids are indexed [x][y], column first.
		flagPosition = new byte[curNumCellsX][curNumCellsY];
		minePosition = new byte[curNumCellsX][curNumCellsY];

		// Initialize images
		button = Image.createImage("/images/uncovered.png");
		flagImage = Image.createImage("/images/flag.png");
		mineImage = Image.createImage("/images/mine.png");
		boomImage = Image.createImage("/images/boom.png");

		numberImages = new Image[9];
		// Index i is the neighbour-mine count 0..8 that uncoverCell uses to pick the image.
		for (byte i = 0; i < 9; i++) {
			numberImages[i] = Image.createImage("/images/" + i + ".png");
		}

		// Initialize some offsets and dimensions
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		cellWidth = (short) button.getWidth();
		cellHeight = (short) button.getHeight();
		halfCellWidth = (short) (cellWidth / 2);
		halfCellHeight = (short) (cellHeight / 2);
		// The extra pixel holds the right and bottom border line drawn in resetPosition. For
		// example, 9 cells of 16 px give 145.
		boardWidth = (short) ((cellWidth * curNumCellsX) + 1);
		boardHeight = (short) ((cellHeight * curNumCellsY) + 1);

		hudHeight = (short) font.getHeight();

		viewStartX = 0;
		viewWidth = canvasWidth;

		hudWidth = (viewWidth > boardWidth) ? boardWidth : viewWidth;

		// A board taller than the space above the HUD fills that space and scrolls. A shorter
		// board is centred with the HUD directly below it.
		if (boardHeight >= (canvasHeight - hudHeight)) {
			viewStartY = 0;
			viewHeight = (short) (canvasHeight - hudHeight);
		} else {
			viewStartY = (short) ((canvasHeight - boardHeight - hudHeight) / 2);
			viewHeight = boardHeight;
		}

		halfViewWidth = (short) (viewWidth / 2);
		halfViewHeight = (short) (viewHeight / 2);

		hudStartX = viewStartX;
		hudStartY = (short) (viewStartY + viewHeight);

		// Set initial selection position
		selectionX = 0;
		selectionY = 0;

		// Center the game board horizontally
		int startOffsetX = selectionY * cellWidth;
		// A board narrower than the canvas is centred and never scrolls. A wider board starts at
		// 0, at viewWidth - boardWidth (negative), or at an offset in between.
		if (boardWidth <= canvasWidth) {
			boardStartX = (short) ((canvasWidth - boardWidth) / 2);
		} else if (startOffsetX + (cellWidth / 2) <= halfViewWidth) {
			boardStartX = 0;
		} else if (startOffsetX + (cellWidth / 2) >= (boardWidth - halfViewWidth)) {
			boardStartX = (short) (viewWidth - boardWidth);
		} else {
			boardStartX = (short) (halfViewWidth - startOffsetX - (cellWidth / 2));
		}

		hudStartX = boardStartX;

		// Center the game board vertically
		int startOffsetY = selectionY * cellHeight;
		// Same rule as the horizontal case, but the available height excludes the HUD row.
		if (boardHeight <= (canvasHeight - hudHeight)) {
			boardStartY = (short) ((canvasHeight - boardHeight - hudHeight) / 2);
		} else if (startOffsetY + (cellHeight / 2) <= halfViewHeight) {
			boardStartY = 0;
		} else if (startOffsetY + (cellHeight / 2) >= (boardHeight - halfViewHeight)) {
			boardStartY = (short) (viewHeight - boardHeight);
		} else {
			boardStartY = (short) (halfViewHeight - startOffsetY - (cellHeight / 2));
		}

		// These ends are exclusive and take in the border line, which pointerPressed leaves out.
		boardEndX = (short) (boardStartX + boardWidth);
		boardEndY = (short) (boardStartY + boardHeight);

		// Initialize buffers
		boardImage = Image.createImage(boardWidth, boardHeight);
		boardImageGraphics = boardImage.getGraphics();
		frameBuffer = Image.createImage(canvasWidth, canvasHeight);
		frameBufferGraphics = frameBuffer.getGraphics();
		frameBufferGraphics.setFont(font);
		frameBufferGraphics.setColor(0xffffff);
		frameBufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

		// Set bombs left and time elapsed
		bombsLeft = curNumOfMines;
		timeElapsed = 0;

		// Reset mine positions
		resetPosition();

		// Add commands
		setCommandListener(this);
		addCommand(menuCommand);

		// Repaint canvas
		repaintAll();
	}

	/**
	 * Enable animator thread.
	 */
	protected void showNotify() {
		// Counting from now keeps the time spent hidden out of timeElapsed.
		lastEventTime = System.currentTimeMillis();
		minesMidlet.animator.enable();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == menuCommand) {
			// Exit to splash
			MinefieldMidlet.restart();
		} else if (command == restartCommand) {
			// Restart game
			currentMode = PLAYING;
			inputBuffer = -1;
			played = 0;

			// Reset selection position
			selectionX = 0;
			selectionY = 0;

			// Reset bombs left, time elapsed and buffers
			bombsLeft = curNumOfMines;
			timeElapsed = 0;
			resetPosition();
			frameBufferGraphics.setColor(0xffffff);
			frameBufferGraphics
					.fillRect(0, 0, canvasWidth, canvasHeight);

			// Remove restart command
			removeCommand(restartCommand);

			// Repaint all
			repaintAll();

			// Enable animator
			lastEventTime = System.currentTimeMillis();
			minesMidlet.animator.enable();
		}
	}

	/**
	 * Player action and animation logic is implemented in this method while the
	 * screen painting is delegated to the <code>paint</code> method. It is
	 * called by the animation timer thread so care should be taken to
	 * synchronize any needed state.
	 */
	public synchronized void updateWorld() {

		updateHud = false;

		// Process player input
		if (processPlayerInput(inputBuffer)) {
			// Draw selection box
			drawSelectionBox = true;
			lastSelectionBoxDrawTime = System.currentTimeMillis();
		} else if ((System.currentTimeMillis() - lastSelectionBoxDrawTime) >= 500) {
			drawSelectionBox = !drawSelectionBox;
			lastSelectionBoxDrawTime = System.currentTimeMillis();
		}

		// If game is over then there is nothing to animate
		if (currentMode != PLAYING) {
			return;
		}

		// Move selection vertically
		int y = selectionY * cellHeight + cellHeight / 2;
		if (boardEndY > hudStartY && y + boardStartY > halfViewHeight) {
			boardStartY -= cellHeight / 3;
			boardEndY = (short) (boardStartY + boardHeight);
			if (boardEndY < hudStartY) {
				boardEndY = hudStartY;
				boardStartY = (short) (boardEndY - boardHeight);
			} else if (y + boardStartY < halfViewHeight) {
				boardStartY = (short) (halfViewHeight - y);
				boardEndY = (short) (boardStartY + boardHeight);
			}
		} else if (boardStartY < 0 && y + boardStartY < halfViewHeight) {
			boardStartY += cellHeight / 3;
			if (boardStartY > 0) {
				boardStartY = 0;
			} else if (y + boardStartY > halfViewHeight) {
				boardStartY = (short) (halfViewHeight - y);
			}
			boardEndY = (short) (boardStartY + boardHeight);
		}

		// Move selection horizontally
		int x = selectionX * cellWidth + cellWidth / 2;
		if ((boardEndX > (viewStartX + viewWidth)) && x + boardStartX > halfViewWidth) {
			boardStartX -= cellWidth / 3;
			boardEndX = (short) (boardStartX + boardWidth);
			if (boardEndX < (viewStartX + viewWidth)) {
				boardEndX = (short) (viewStartX + viewWidth);
				boardStartX = (short) (boardEndX - boardWidth);
			} else if (x + boardStartX < halfViewWidth) {
				boardStartX = (short) (halfViewWidth - x);
				boardEndX = (short) (boardStartX + boardWidth);
			}
		} else if (boardStartX < 0 && x + boardStartX < halfViewWidth) {
			boardStartX += cellWidth / 3;
			if (boardStartX > 0) {
				boardStartX = 0;
			} else if (x + boardStartX > halfViewWidth) {
				boardStartX = (short) (halfViewWidth - x);
			}
			boardEndX = (short) (boardStartX + boardWidth);
		}

		// Draw the board
		frameBufferGraphics.setClip(viewStartX, viewStartY, viewWidth,
				viewHeight);
		frameBufferGraphics.drawImage(boardImage, boardStartX, boardStartY,
				Graphics.TOP | Graphics.LEFT);
		if (drawSelectionBox) {
			frameBufferGraphics.setColor(0);
		} else {
			frameBufferGraphics.setColor(0xffffff);
		}
		frameBufferGraphics.drawRect(selectionX * cellWidth + boardStartX,
				selectionY * cellHeight + boardStartY, cellWidth - 1,
				cellHeight - 1);

		// Counter logic
		long now = System.currentTimeMillis();
		int elapsedMillis = (int) (now - lastEventTime);
		int elapsedSeconds = elapsedMillis / 1000;
		if (elapsedSeconds >= 1) {
			lastEventTime = now - (elapsedMillis % 1000);
			timeElapsed += elapsedSeconds;
			updateHud = true;
		}

		// Repaint the hud too when it has changed
		if (updateHud) {
			frameBufferGraphics.setClip(viewStartX, viewStartY, viewWidth,
					viewHeight + hudHeight);
			// The HUD lies below the view clip, so the clip is opened to the whole canvas before
			// repaintHud.
			frameBufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
			repaintHud();
			repaint(viewStartX, viewStartY, viewWidth, viewHeight + hudHeight);
		} else {
			repaint(viewStartX, viewStartY, viewWidth, viewHeight);
		}
	}

	/**
	 * This method is used to (re)distribute the clues and mines.
	 */
	public void resetPosition() {

		// Clear flag and clue positions
		for (int x = 0; x < curNumCellsX; x++) {
			for (int y = 0; y < curNumCellsY; y++) {
				flagPosition[x][y] = UNKNOWN;
				minePosition[x][y] = CLEAR;
			}
		}

		// Initialize mine position coordinates
		for (int i = 0; i < curNumOfMines; i++) {
			int x;
			int y;
			do {
				// The remainder lies in (-n, n), so abs gives 0..n-1. The index is row-major: with
				// 9 columns, 40 gives x 4, y 4.
				int cellIndex = Math.abs(rand.nextInt()
						% (curNumCellsX * curNumCellsY));
				x = cellIndex % curNumCellsX;
				y = cellIndex / curNumCellsX;
			} while (minePosition[x][y] == MINE);
			minePosition[x][y] = MINE;
		}

		// Draw game background
		boardImageGraphics.setColor(0);
		// Only the one-pixel border survives from this rectangle; the cell images cover the rest.
		boardImageGraphics.drawRect(0, 0, boardWidth - 1, boardHeight - 1);
		for (int x = 0; x < curNumCellsX; x++) {
			int offsetX = x * cellWidth;
			for (int y = 0; y < curNumCellsY; y++) {
				int offsetY = y * cellHeight;
				boardImageGraphics.drawImage(button, offsetX, offsetY,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		// Reset frame graphics
		frameBufferGraphics.setFont(font);
	}

	/**
	 * Paints Hud.
	 */
	public void repaintHud() {
		// Initialize hud
		frameBufferGraphics.setColor(0xffffff);
		frameBufferGraphics.fillRect(hudStartX, hudStartY, hudWidth, hudHeight);

		// Draw bombs left
		frameBufferGraphics.setColor(0);
		frameBufferGraphics.drawString(bombsLeft + " left", hudStartX,
				hudStartY, Graphics.TOP | Graphics.LEFT);
		frameBufferGraphics.drawString(timeElapsed + " secs",
				hudStartX + hudWidth, hudStartY, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * This method is used to repaint all the game graphics.
	 */
	public synchronized void repaintAll() {

		// Draw the board
		frameBufferGraphics.setClip(viewStartX, viewStartY, viewWidth,
				viewHeight);
		frameBufferGraphics.drawImage(boardImage, boardStartX, boardStartY,
				Graphics.TOP | Graphics.LEFT);
		// Drawn inset by one pixel in whatever colour was last set.
		frameBufferGraphics.drawRect(
				selectionX * cellWidth + boardStartX + 1, selectionY
						* cellHeight + boardStartY + 1, cellWidth - 2,
				cellHeight - 2);

		// The HUD and the end-of-game boxes lie outside the view clip.
		frameBufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);

		// Draw hud
		repaintHud();

		// Draw gameover screen
		if (currentMode == GAMEOVER) {
			String s = "Game Over!";
			short w = (short) (font.stringWidth(s) + 4);
			short h = (short) (font.getHeight() + 2);
			short x = (short) ((canvasWidth - w) / 2);
			short y = (short) ((canvasHeight - h) / 2);
			// Keeps the message box on the screen when the text is wider or taller than the
			// canvas.
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			frameBufferGraphics.setColor(0xffffff);
			frameBufferGraphics.fillRect(x, y, w, h);
			frameBufferGraphics.setColor(0);
			frameBufferGraphics.drawString(s, canvasWidth / 2, y + 2,
					Graphics.TOP | Graphics.HCENTER);
			frameBufferGraphics.drawRect(x, y, w - 1, h);
		} else if (currentMode == COMPLETED) {
			String s1 = "CLEARED!";
			String s2 = "in " + timeElapsed + " secs";
			short w = (short) (font.stringWidth(s1) + 4);
			short h = (short) (font.getHeight() * 2 + 2);
			short x = (short) ((canvasWidth - w) / 2);
			short y = (short) ((canvasHeight - h) / 2);
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			frameBufferGraphics.setColor(0xffffff);
			frameBufferGraphics.fillRect(x, y, w, h);
			frameBufferGraphics.setColor(0);
			frameBufferGraphics.drawString(s1, canvasWidth / 2, y + 2,
					Graphics.TOP | Graphics.HCENTER);
			frameBufferGraphics.drawString(s2, canvasWidth / 2, y
					+ font.getHeight() + 1, Graphics.TOP | Graphics.HCENTER);
			frameBufferGraphics.drawRect(x, y, w - 1, h);
		}
		repaint();
	}

	/**
	 * The MIDP runtime calls this method to repaint the Canvas. All game
	 * graphics are drawn to an off-screen frame buffer, which is copied to the
	 * screen here.
	 */
	public void paint(Graphics g) {
		g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Holding a key acts like repeated presses, so the selection keeps moving.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Number keys are mapped directly so that 9 flags and 7 chords on every device. Only the
	 * latest key is kept: a second press before the next tick replaces the first.
	 */
	protected synchronized void keyPressed(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM9:
			inputBuffer = Canvas.GAME_B;
			break;
		case Canvas.KEY_NUM7:
			inputBuffer = Canvas.GAME_C;
			break;
		case Canvas.KEY_NUM2:
			inputBuffer = Canvas.UP;
			break;
		case Canvas.KEY_NUM6:
			inputBuffer = Canvas.RIGHT;
			break;
		case Canvas.KEY_NUM4:
			inputBuffer = Canvas.LEFT;
			break;
		case Canvas.KEY_NUM8:
			inputBuffer = Canvas.DOWN;
			break;
		default:
			inputBuffer = getGameAction(keyCode);
		}
	}

	/**
	 * Taps outside the cells are ignored: the border's last pixel column and row, and the HUD over a
	 * scrolled board. A tap selects the cell and uncovers it on the next tick.
	 */
	protected synchronized void pointerPressed(int x, int y) {
		// Pressing on board triggers fire
		if (x >= boardStartX && x < boardEndX - 1 && y >= boardStartY
				&& y < boardEndY - 1 && y < hudStartY) {
			// Calculate selected cell coordinate
			selectionX = (byte) ((x - boardStartX) / cellWidth);
			selectionY = (byte) ((y - boardStartY) / cellHeight);
			// Trigger uncover event
			inputBuffer = Canvas.FIRE;
		}
	}

	/**
	 * This method provides key press to game action mapping.
	 */
	protected boolean processPlayerInput(int gameKeyCode) {

		// Let's map keys now
		if (currentMode == PLAYING) {
			switch (gameKeyCode) {
			case Canvas.LEFT:
				// At the edge the selection stays put, but true is still returned so the box blink
				// restarts.
				if (selectionX > 0) {
					selectionX--;
				}
				inputBuffer = -1;
				return true;
			case Canvas.RIGHT:
				if (selectionX < (curNumCellsX - 1)) {
					selectionX++;
				}
				inputBuffer = -1;
				return true;
			case Canvas.UP:
				if (selectionY > 0) {
					selectionY--;
				}
				inputBuffer = -1;
				return true;
			case Canvas.DOWN:
				if (selectionY < (curNumCellsY - 1)) {
					selectionY++;
				}
				inputBuffer = -1;
				return true;
			// FIRE and GAME_A both uncover. The mine test reads minePosition before any flag
			// state.
			case Canvas.FIRE:
			case Canvas.GAME_A:
				// Check if player is uncovering a mine
				if (minePosition[selectionX][selectionY] == MINE) {
					// Reveal all mines
					for (int x = 0; x < curNumCellsX; x++) {
						for (int y = 0; y < curNumCellsY; y++) {
							if (minePosition[x][y] == MINE) {
								flagPosition[x][y] = UNCOVERED;
								boardImageGraphics.drawImage(mineImage,
										cellWidth * x, cellHeight * y,
										Graphics.TOP | Graphics.LEFT);
							}
						}
					}

					// Booom!
					boardImageGraphics.drawImage(boomImage, cellWidth
							* selectionX, cellHeight * selectionY,
							Graphics.TOP | Graphics.LEFT);
					currentMode = GAMEOVER;
					gameOver();
					inputBuffer = -1;
					return true;
				}

				// Uncover cell
				played += 1;

				uncoverCell(selectionX, selectionY);

				// Check if game is completed
				for (int x = 0; x < curNumCellsX; x++) {
					for (int y = 0; y < curNumCellsY; y++) {
						if (flagPosition[x][y] == UNKNOWN
								&& minePosition[x][y] != MINE) {
							// Still empty cells there
							inputBuffer = -1;
							return true;
						}
					}
				}

				// All empty cells have been uncovered, game was completed
				currentMode = COMPLETED;
				gameOver();
				inputBuffer = -1;
				return true;
			// Only UNKNOWN and FLAGGED cells toggle; uncovered counts are left as they are.
			case Canvas.GAME_B:
				// Add or remove flag
				if (flagPosition[selectionX][selectionY] == UNKNOWN) {
					flagPosition[selectionX][selectionY] = FLAGGED;
					boardImageGraphics.drawImage(flagImage, cellWidth
							* selectionX, cellHeight * selectionY,
							Graphics.TOP | Graphics.LEFT);
					bombsLeft--;
					updateHud = true;
				} else if (flagPosition[selectionX][selectionY] == FLAGGED) {
					flagPosition[selectionX][selectionY] = UNKNOWN;
					boardImageGraphics.drawImage(button, cellWidth * selectionX,
							cellHeight * selectionY, Graphics.TOP
									| Graphics.LEFT);
					bombsLeft++;
					updateHud = true;
				}
				inputBuffer = -1;
				return true;
			case Canvas.GAME_C:
				// Uncover neighbors cell if user's chord doesn't contradict the
				// number of mines and flags in close area. An unflagged mine among
				// them goes off as if it were uncovered.
				if (flagPosition[selectionX][selectionY] == UNKNOWN
						|| flagPosition[selectionX][selectionY] == FLAGGED
						|| minePosition[selectionX][selectionY] == MINE) {
					inputBuffer = -1;
					return true;
				}
				if (countNumCloseMines(selectionX, selectionY) > countNumCloseFlags(
						selectionX, selectionY)) {
					inputBuffer = -1;
					return true;
				}
				for (byte dx = -1; dx <= 1; dx++) {
					for (byte dy = -1; dy <= 1; dy++) {
						byte cx = (byte) (dx + selectionX);
						byte cy = (byte) (dy + selectionY);
						if (cx >= 0 && cx < curNumCellsX && cy >= 0 && cy < curNumCellsY
								&& flagPosition[cx][cy] == UNKNOWN && minePosition[cx][cy] == MINE) {
							selectionX = cx;
							selectionY = cy;
							return processPlayerInput(Canvas.FIRE);
						}
					}
				}
				uncoverNeighbors(selectionX, selectionY);
				// Uncovering the open count again runs only the completion check
				processPlayerInput(Canvas.FIRE);
				inputBuffer = -1;
				return true;
			}
		}
		inputBuffer = -1;
		return false;
	}

	/**
	 * Utility method to count adjacent mines in the minePosition array that
	 * are 'close' to the specified coordinate.
	 */
	protected byte countNumCloseMines(byte x, byte y) {
		byte numCloseMines = 0;
		for (byte dx = -1; dx <= 1; dx++) {
			byte cx = (byte) (dx + x);
			if (cx < 0 || cx >= curNumCellsX) {
				continue;
			}
			for (byte dy = -1; dy <= 1; dy++) {
				if (!(dx == 0 && dy == 0)) {
					byte cy = (byte) (dy + y);
					if (cy < 0 || cy >= curNumCellsY) {
						continue;
					}
					if (minePosition[cx][cy] == MINE) {
						numCloseMines++;
					}
				}
			}
		}
		return numCloseMines;
	}

	/**
	 * Utility method to count adjacent flags in the flagPosition array that
	 * are 'close' to the specified coordinate.
	 */
	protected byte countNumCloseFlags(byte x, byte y) {
		byte num = 0;
		for (byte dx = -1; dx <= 1; dx++) {
			byte cx = (byte) (dx + x);
			if (cx < 0 || cx >= curNumCellsX) {
				continue;
			}
			for (byte dy = -1; dy <= 1; dy++) {
				if (!(dx == 0 && dy == 0)) {
					byte cy = (byte) (dy + y);
					if (cy < 0 || cy >= curNumCellsY) {
						continue;
					}
					if (flagPosition[cx][cy] == FLAGGED) {
						num++;
					}
				}
			}
		}
		return num;
	}

	/**
	 * Recursive algorithm to uncover an empty cell in the minePosition map.
	 */
	protected void uncoverCell(byte x, byte y) {
		// Only cells not yet uncovered or flagged are processed
		if (flagPosition[x][y] == UNKNOWN) {
			byte numNeighbors = countNumCloseMines(x, y);
			// Storing the count (0..8) here is what the completion check, the chord test and the
			// image lookup rely on.
			flagPosition[x][y] = numNeighbors;
			boardImageGraphics.drawImage(numberImages[numNeighbors], x
					* cellWidth, y * cellHeight, Graphics.TOP | Graphics.LEFT);
			if (numNeighbors == 0) {
				uncoverNeighbors(x, y);
			}
		}
	}

	/**
	 * Recursive algorithm to uncover the neighbors of an empty cell in the
	 * minePosition map.
	 */
	protected void uncoverNeighbors(byte x, byte y) {
		for (byte dx = -1; dx <= 1; dx++) {
			byte cx = (byte) (dx + x);
			if (cx < 0 || cx >= curNumCellsX) {
				continue;
			}
			for (byte dy = -1; dy <= 1; dy++) {
				if (!(dx == 0 && dy == 0)) {
					byte cy = (byte) (dy + y);
					if (cy < 0 || cy >= curNumCellsY) {
						continue;
					}
					uncoverCell(cx, cy);
				}
			}
		}
	}

	/**
	 * This method is called when the game is over so the animator will be
	 * disabled and a repaint will be triggered.
	 */
	protected void gameOver() {

		// Disable game animation
		minesMidlet.animator.disable();

		// Flag all undiscovered mines
		for (byte x = 0; x < curNumCellsX; x++) {
			for (byte y = 0; y < curNumCellsY; y++) {
				if (minePosition[x][y] == MINE && flagPosition[x][y] == UNKNOWN) {
					// Cell has mine, simulate flag placement
					flagPosition[x][y] = FLAGGED;
				}
			}
		}

		// Enable restart command
		addCommand(restartCommand);

		// Repaint
		if (currentMode == COMPLETED) {

			// Draw Gameover screen
			repaintAll();

			// Add high score entry
			minesMidlet.highScore.processNewScore(timeElapsed, this);

		} else {
			repaintAll();
		}

		lastEventTime = System.currentTimeMillis();
	}
}
