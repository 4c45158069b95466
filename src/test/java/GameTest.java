/*
 * Drives MainMidlet and its PlayCanvas through JUnit under a headless MicroEmulator. Each test
 * boots the MIDlet, waits until the canvas reports loading done, and ends by stopping the canvas
 * threads. Helpers place the balls directly, send key and pointer events, and step frames by
 * calling updateGame, so game outcomes are checked on canvas fields without real timing. Screen
 * checks paint into an off-screen image and compare colors at fixed pixels. Menus are driven by
 * selecting entries of canvas.mainMenu, firing its commands, then polling the display until the
 * expected screen is current.
 */
import java.io.FileInputStream;
import java.util.function.BooleanSupplier;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each test starts MainMidlet as MicroEmulator does, on the 96x65 screen: a field of 8 x 4 cells of
 * 12 pixels at (0, 2), the HUD below it. Game tests stop the render thread and run the frames
 * themselves.
 */
public class GameTest {
 static final String MANIFEST = "target/classes/META-INF/MANIFEST.MF";
 MainMidlet midlet;
 PlayCanvas canvas;

 @Before
 public void start() throws Exception {
  // Runs the MIDlet in this JVM with record stores held in memory and a 96x65 device, taking the
  // MIDlet attributes from the built manifest; the canvas is read from the MIDlet once this
  // returns.
  Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "96", "65", "--propertiesjad", MANIFEST, "MainMidlet"});
  midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
  canvas = midlet.canvas;
  // Waiting on loadDone keeps tests from reading canvas state before loading has finished.
  waitFor(() -> canvas.loadDone);
 }

 @After
 public void stop() {
  // Stopping the threads keeps one test's render thread from running on into the next test.
  canvas.stopThreads();
 }

 void waitFor(BooleanSupplier condition) throws InterruptedException {
  // Polls up to 100 times at 50 ms, about five seconds; the final assertion turns a timeout into a
  // test failure.
  for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
   Thread.sleep(50);
  }
  assertTrue(condition.getAsBoolean());
 }

 Object current() {
  return Display.getDisplay(midlet).getCurrent();
 }

 void select(String label) {
  List menu = canvas.mainMenu;
  for (int i = 0; i < menu.size(); i++) {
   if (menu.getString(i).equals(label)) {
    // The selection is set before SELECT_COMMAND is fired, so the command arrives with the wanted
    // entry selected.
    menu.setSelectedIndex(i, true);
    canvas.commandAction(List.SELECT_COMMAND, menu);
    return;
   }
  }
  throw new AssertionError("no menu entry " + label);
 }

 void openMenu() throws InterruptedException {
  canvas.keyPressed(53);
  waitFor(() -> current() == canvas.mainMenu);
 }

 /** Starts a game from the menu, then stops the render thread. */
 void newGame() throws InterruptedException {
  openMenu();
  select(midlet.getString(31));
  waitFor(() -> canvas.getState() == 2 && canvas.renderThread != null);
  canvas.stopThreads();
  Thread.sleep(200);
 }

 void place(int x1, int y1, int x2, int y2) {
  // Each coordinate is stored times 32, so place(0, 20, 95, 20) sets ball1Y to 640; velocities are
  // zeroed so the balls hold still until a test sets them.
  canvas.ball1X = x1 * 32;
  canvas.ball1Y = y1 * 32;
  canvas.ball2X = x2 * 32;
  canvas.ball2Y = y2 * 32;
  canvas.vel1X = canvas.vel1Y = canvas.vel2X = canvas.vel2Y = 0;
  canvas.lastCol1 = canvas.lastCol2 = -2;
 }

 void steer(int key, int frames) {
  // Press and release both happen before any frame, yet the frames that follow still move the
  // cursor in that direction.
  canvas.keyPressed(key);
  canvas.keyReleased(key);
  for (int i = 0; i < frames; i++) {
   canvas.updateGame(83);
  }
 }

 /** Right along the top border to the given column, then down to the bottom border. */
 void drawDown(int col) {
  // The frame counts scale with the 12-pixel cell: drawDown(7) steers right for 84 frames, then
  // down for 49.
  steer(-4, col * 12);
  steer(56, 49);
 }

 void runUntil(BooleanSupplier condition) {
  // Gives up after 200 frames and lets the assertion fail.
  for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
   canvas.updateGame(83);
  }
  assertTrue(condition.getAsBoolean());
 }

 int[] screen() {
  Image image = Image.createImage(96, 65);
  canvas.paint(image.getGraphics());
  canvas.paint(image.getGraphics());
  int[] rgb = new int[96 * 65];
  image.getRGB(rgb, 0, 96, 0, 0, 96, 65);
  for (int i = 0; i < rgb.length; i++) {
   // getRGB returns ARGB values, so the alpha byte is cleared to compare against plain 0xRRGGBB
   // colors.
   rgb[i] &= 0xFFFFFF;
  }
  return rgb;
 }

 boolean hudHas(int[] rgb, int color) {
  // The field covers rows 2 to 49, so starting at row 51 (index 4896) scans only the HUD.
  for (int i = 51 * 96; i < rgb.length; i++) {
   if (rgb[i] == color) {
    return true;
   }
  }
  return false;
 }

 void loseAllLives() {
  for (int i = 0; i < 5; i++) {
   // Repeats the crossing setup of the life-loss test five times; the second wait also ends on
   // game over, since the last lost life may leave lostLife set.
   place(0, 20, 40, 20);
   steer(-4, 12);
   steer(56, 0);
   runUntil(() -> canvas.lostLife);
   runUntil(() -> !canvas.lostLife || canvas.gameOver);
  }
 }

 @Test
 public void startFinishesLoadingAndAKeyOpensTheMenu() throws Exception {
  assertEquals(7, canvas.getState());
  openMenu();
  assertEquals(midlet.getString(201), canvas.mainMenu.getTitle());
  assertEquals(midlet.getString(31), canvas.mainMenu.getString(0));
 }

 @Test
 public void newGameShowsFieldBallLineAndHud() throws Exception {
  newGame();
  waitFor(() -> current() == canvas);
  // Both balls sit on row 20, so the ball line runs across the field there; the checks sample a
  // field cell, that line and the HUD.
  place(0, 20, 95, 20);
  canvas.updateGame(83);
  int[] rgb = screen();
  assertEquals(0x808080, rgb[7 * 96 + 12]);
  assertTrue((rgb[20 * 96 + 50] & 0xFF) > 0x80);
  assertEquals(0xFFFF00, rgb[57 * 96 + 42]);
  assertEquals(0xFF0000, rgb[51 * 96 + 47]);
  assertTrue(hudHas(rgb, 0xFFFFFF));
  assertTrue(hudHas(rgb, 0x808080));
  // Ball 1 one unit from the left edge moving left and ball 2 on the top edge moving up must both
  // turn back within two frames, with ball 2 held at fieldTop * 32.
  place(1, 20, 40, 4);
  canvas.vel1X = canvas.vel2Y = -40;
  canvas.updateGame(83);
  canvas.updateGame(83);
  assertEquals(40, canvas.vel1X);
  assertEquals(40, canvas.vel2Y);
  assertEquals(canvas.fieldTop * 32, canvas.ball2Y);
 }

 @Test
 public void aClosedLineFillsTheSideWithoutTheBalls() throws Exception {
  newGame();
  place(20, 20, 30, 40);
  drawDown(7);
  // The closed column holds 4 of 32 cells, 12.5%, kept as 12.
  assertEquals(12, canvas.percentFilled);
  for (int row = 0; row < 4; row++) {
   // filledCells uses 9 entries per row while tileData uses 8; the filled cell in row r shows
   // piece r * 8 + 8, its own index plus one, so row 0 column 7 shows piece 8.
   assertEquals(1, canvas.filledCells[row * 9 + 7]);
   assertEquals(row * 8 + 8, canvas.tileData[row * 8 + 7]);
   assertEquals(0, canvas.tileData[row * 8 + 6]);
  }
  int[] rgb = screen();
  assertEquals(0x3060A0, rgb[20 * 96 + 90]);
  assertEquals(0, rgb[20 * 96 + 78]);
  // Ball 2 now starts inside the filled column moving up and left; its velocity is unchanged after
  // two frames.
  place(20, 20, 90, 20);
  canvas.vel2X = canvas.vel2Y = -40;
  canvas.updateGame(83);
  canvas.updateGame(83);
  assertEquals(-40, canvas.vel2X);
  assertEquals(-40, canvas.vel2Y);
 }

 @Test
 public void theBallLineCrossingAnUnfinishedLineCostsALife() throws Exception {
  newGame();
  place(0, 20, 40, 20);
  steer(-4, 12);
  // A zero-frame steer only presses the key, so the line heads down from column 1 and is still
  // open when the ball line at row 20 crosses it.
  steer(56, 0);
  runUntil(() -> canvas.lostLife);
  assertEquals(4, canvas.lives);
  runUntil(() -> !canvas.lostLife);
  assertEquals(0, canvas.activeLines.size());
  // After the lost life the unfinished lines are gone and the cursor is back on the top row.
  assertEquals(0, canvas.cursorY - canvas.fieldTop);
  loseAllLives();
  assertTrue(canvas.gameOver);
  int[] rgb = screen();
  assertTrue(hudHas(rgb, 0xFFFFFF));
  // After game over the HUD still shows white but no yellow.
  assertFalse(hudHas(rgb, 0xFFFF00));
 }

 @Test
 public void reachingTheTargetShowsThePictureAndGoesOnToTheNextLevel() throws Exception {
  newGame();
  // Both balls are left of the column-1 line, so closing it fills the larger side and passes the
  // level's target.
  place(5, 10, 5, 40);
  drawDown(1);
  assertTrue(canvas.filling);
  assertEquals(1000, canvas.scoreAccum);
  for (int i = 0; i < 32; i++) {
   assertEquals(i + 1, canvas.tileData[i]);
  }
  // Key -5 leaves the picture; the next level raises the target to 63%.
  canvas.keyPressed(-5);
  assertEquals(2, canvas.level);
  assertEquals(63, canvas.targetPercent);
  assertFalse(canvas.filling);
 }

 @Test
 public void rightSoftKeyOpensTheMenuWhichResumesOrStartsOver() throws Exception {
  newGame();
  // Lives set to 2 must survive resuming, while starting over resets them to 5.
  canvas.lives = 2;
  canvas.keyPressed(-7);
  waitFor(() -> current() == canvas.mainMenu);
  select(midlet.getString(0));
  waitFor(() -> canvas.getState() == 2 && canvas.renderThread != null);
  assertEquals(2, canvas.lives);
  canvas.keyPressed(-7);
  select(midlet.getString(40));
  waitFor(() -> current() == canvas.restartForm);
  canvas.commandAction(canvas.backCommand, canvas.restartForm);
  waitFor(() -> current() == canvas.mainMenu);
  select(midlet.getString(40));
  canvas.commandAction(canvas.closeCommand, canvas.restartForm);
  waitFor(() -> canvas.getState() == 2 && canvas.renderThread != null);
  assertEquals(5, canvas.lives);
 }

 @Test
 public void menuShowsInstructionsInfoAndExits() throws Exception {
  openMenu();
  select(midlet.getString(2));
  waitFor(() -> current() == canvas.helpForm);
  assertEquals(midlet.getString(200), ((StringItem) canvas.helpForm.get(0)).getText());
  canvas.commandAction(canvas.returnCommand, canvas.helpForm);
  waitFor(() -> current() == canvas.mainMenu);
  select(midlet.getString(10));
  waitFor(() -> current() == canvas.infoForm);
  String version = new Manifest(new FileInputStream(MANIFEST)).getMainAttributes().getValue("MIDlet-Version");
  // The info text is string 42, the manifest's MIDlet-Version and a fixed suffix.
  assertEquals(midlet.getString(42) + version + "\n(2004/10/28 13:48h)", ((StringItem) canvas.infoForm.get(0)).getText());
  canvas.commandAction(canvas.returnCommand, canvas.infoForm);
  waitFor(() -> current() == canvas.mainMenu);
  select(midlet.getString(9));
  // Choosing exit destroys the MIDlet, so the emulator no longer reports it as current.
  assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
 }

 @Test
 public void hiddenWhilePlayingComesBackToTheMenu() throws Exception {
  openMenu();
  select(midlet.getString(31));
  waitFor(() -> canvas.renderThread != null);
  // Hiding and showing the canvas during play must bring back the main menu.
  canvas.hideNotify();
  canvas.showNotify();
  waitFor(() -> current() == canvas.mainMenu);
 }

 @Test
 public void aTapTurnsTheCursorAndTheKeySequenceCompletesTheLevel() throws Exception {
  newGame();
  // A tap at (60, 2) on the top border turns the cursor; one frame later it is one pixel right of
  // fieldLeft.
  canvas.pointerPressed(60, 2);
  canvas.updateGame(83);
  assertEquals(1, canvas.cursorX - canvas.fieldLeft);
  int[] keys = {42, 52, 50, 54, 54, 52, 54, 52, 53};
  for (int i = 0; i < keys.length; i++) {
   canvas.keyPressed(keys[i]);
  }
  assertTrue(canvas.filling);
 }

 @Test
 public void segmentsIntersect() throws Exception {
  // Crossing diagonals intersect; an end exactly on the other segment counts, one pixel short does
  // not, and the parallel pair does not.
  assertTrue(canvas.segmentsIntersect(0, 0, 10, 10, 0, 10, 10, 0));
  assertTrue(canvas.segmentsIntersect(12, 2, 12, 20, 0, 20, 40, 20));
  assertFalse(canvas.segmentsIntersect(12, 2, 12, 19, 0, 20, 40, 20));
  assertFalse(canvas.segmentsIntersect(0, 0, 10, 0, 0, 5, 10, 5));
 }

 @Test
 public void theBonusLosesATenthThenAnEleventhEveryTenSeconds() throws Exception {
  newGame();
  // Expected: 1000 loses a tenth to 900 after ten seconds and 900 / 11 = 81 more after twenty,
  // leaving 819; at 9999 ms nothing is lost, so the level 3 fill adds a full 3000.
  canvas.fillTimeMs = 25000;
  canvas.completeFill();
  assertEquals(819, canvas.scoreAccum);
  canvas.level = 3;
  canvas.fillTimeMs = 9999;
  canvas.completeFill();
  assertEquals(3819, canvas.scoreAccum);
  // The delta is handed out once; a second call returns 0.
  assertEquals(381, canvas.takeScoreDelta());
  assertEquals(0, canvas.takeScoreDelta());
 }

 @Test
 public void keyMasksJoinDigitsAndDirections() throws Exception {
  // Digit 50 carries the same bit as key -1 plus a digit bit; 53 shares 0x100000 with -5, and 49
  // joins two direction bits with its digit bit.
  assertEquals(0x40000 | 0x4, canvas.keyToMask(50));
  assertEquals(0x40000, canvas.keyToMask(-1));
  assertEquals(0x80000, canvas.keyToMask(-2));
  assertEquals(0x10000, canvas.keyToMask(-3));
  assertEquals(0x20000, canvas.keyToMask(-4));
  assertEquals(0x300000, canvas.keyToMask(-5));
  assertEquals(0x8000, canvas.keyToMask(-6));
  assertEquals(0x4000, canvas.keyToMask(-7));
  assertEquals(0x100000 | 0x20, canvas.keyToMask(53));
  assertEquals(0x50000 | 0x2, canvas.keyToMask(49));
  newGame();
  // With 54 then 51 pressed, the pending move is one step in x and none in y.
  canvas.keyPressed(54);
  canvas.keyPressed(51);
  assertEquals(1, canvas.pendingMoveX);
  assertEquals(0, canvas.pendingMoveY);
 }

 @Test
 public void aBallInsideTheClosedPartFillsTheOtherSide() throws Exception {
  newGame();
  // Both balls are right of the column-1 line, so only column 0 is filled, again 4 of 32 cells.
  place(60, 20, 70, 40);
  drawDown(1);
  assertEquals(12, canvas.percentFilled);
  for (int row = 0; row < 4; row++) {
   assertEquals(1, canvas.filledCells[row * 9]);
   assertEquals(0, canvas.filledCells[row * 9 + 1]);
  }
 }

 @Test
 public void gameOverListsTheScoreAndBackLeadsToANewGame() throws Exception {
  newGame();
  place(5, 10, 5, 40);
  // Completing level 1, then losing every life, ends the game on level 2.
  drawDown(1);
  canvas.keyPressed(53);
  loseAllLives();
  canvas.keyPressed(53);
  // The render thread is restarted so the game-over step to the scores screen can run.
  canvas.startRenderThread();
  waitFor(() -> canvas.getState() == 3 && current() instanceof Form);
  Form scores = (Form) current();
  assertEquals(midlet.getString(1), scores.getTitle());
  // Each entry reads rank, label, then score.
  assertEquals("1. Level 2 100\n", ((StringItem) scores.get(0)).getText());
  canvas.commandAction(canvas.returnCommand, scores);
  waitFor(() -> current() == canvas.mainMenu);
  assertEquals(midlet.getString(31), canvas.mainMenu.getString(0));
  select(midlet.getString(31));
  waitFor(() -> canvas.getState() == 2);
  assertEquals(5, canvas.lives);
  assertEquals(1, canvas.level);
 }

 @Test
 public void topScoresKeepTheBestFiveAndOutliveTheMidlet() throws Exception {
  // Seven scores into a five-row table: 60 pushes 10 out and 5 ranks below a full table, leaving
  // 60 down to 20.
  int[] scores = {30, 50, 10, 40, 20, 60, 5};
  for (int i = 0; i < scores.length; i++) {
   assertEquals(3, midlet.submitScore(scores[i]));
  }
  // A fresh MainMidlet reads the table back from the in-memory record store, so this proves it was
  // written.
  MainMidlet again = new MainMidlet();
  assertEquals(5, again.levelCount);
  int[] best = {60, 50, 40, 30, 20};
  for (int i = 0; i < 5; i++) {
   assertEquals(best[i], again.levelValues[i]);
   assertEquals("Level 1", again.levelNames[i]);
  }
  // A store never written reads as null, not as an error.
  assertNull(midlet.readSetting("never"));
 }
}
