/*
 * Runs a grid-based area-capture game on a Nokia full-screen canvas, plus its splash screen,
 * loading bar, main menu and option, help, info, level and restart screens. The constructor calls
 * reloadResources, then initResources, loadStrings, initAudio, initialize and allocateOptions, in
 * that order. Keys become bit masks in keyToMask, and handleKeyEvent turns them into pending
 * moves. updateGame applies those moves each time the cursor reaches a grid point, and renderFrame
 * draws the result. Three threads share run(): loopThread animates the splash and loading screen,
 * renderThread runs the game loop, and commandThread applies a menu choice through setState. Each
 * loop ends once stopThreads or a new thread replaces its field, so screenState and the thread
 * fields together decide what runs.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * One instance serves as the game canvas, the listener for every form and list it builds, the
 * sound listener and the Runnable for all three threads.
 */
public class PlayCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {
 public MainMidlet midlet;
 public boolean ready = true;
 /**
  * bitValues[i] equals 1 << i; there are 25 entries, one per keyCodes entry, so key index i sets
  * bit i of the mask.
  */
 private static final int[] bitValues = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};

 public void setMidlet(MainMidlet mid) {
  midlet = mid;
 }

 public void repaintNow() {
  repaint();
  // serviceRepaints blocks until paint has run, so each game-loop or progress step is on screen
  // before the caller goes on.
  serviceRepaints();
 }

 public void paint(Graphics g) {
  try {
   g.setClip(0, 0, getWidth(), getHeight());
   renderFrame(g);
  } catch (Exception ex) {
   midlet.reportError("paintFrame: " + ex);
  }
 }

 public int getHeight() {
  // The height is fixed at 65 whatever the real screen is, and the bar, icon and playing-field
  // layout all derive from it.
  return 65;
 }

 public void onOptionChanged(int index, boolean newValue) {
 }

 protected Thread renderThread;
 private int frameDelayMs;
 public static boolean exitRequested;
 public static boolean restartRequested;
 public byte[] logoBytes;
 protected int barX;
 protected int barY;
 protected int barWidth;
 protected int barHeight;

 /**
  * Lays the loading bar over the middle third of the width, 20 px above the bottom; on a
  * 96-px-wide screen that gives barX 32, barWidth 32 and barY 45. The 10x7 menu icon sits in the
  * bottom-right corner.
  */
 public void initialize(MainMidlet mid) throws IOException {
  setMidlet(mid);
  logoBytes = MainMidlet.loadResource(5);
  barX = getWidth() / 3;
  barY = getHeight() - 20;
  barWidth = getWidth() / 3;
  barHeight = 6;
  foregroundColor = 0xFFFFFF;
  backgroundColor = 0x000000;
  iconWidth = 10;
  iconHeight = 7;
  iconX = getWidth() - iconWidth;
  iconY = getHeight() - iconHeight;
  // Maps codes -7 and -6 to slots 14 and 15, so these soft keys raise bits 0x4000 and 0x8000;
  // handleSoftKeys reads the first and handleKeyEvent's 0x108000 test reads the second.
  keyCodes[14] = -7;
  keyCodes[15] = -6;
  allocateOptions();
 }
 
 
 /**
  * Sizes optionValues to the number of optionNames, or to zero when optionNames is null; it must
  * run before any option is read or set.
  */
 int allocateOptions() {
  int optCount = 0;
  if (optionNames != null) {
   optCount += optionNames.length;
  }
  optionValues = new boolean[optCount];
  return optCount;
 }

 public boolean[] getOptions() {
  return optionValues;
 }

 /**
  * The saved "cfg" string holds one '1' or '0' per option, the format saveOptions writes. Extra
  * characters, or options beyond the string's length, are left as they were.
  */
 void loadOptions() {
  String cfg = midlet.readSetting("cfg");
  if (cfg == null) {
   cfg = "1111";
  }
  for (int i = 0; i < Math.min(cfg.length(), optionValues.length); i++) {
   optionValues[i] = cfg.charAt(i) == '1';
  }
  applyOptions(optionValues);
 }
 
 void saveOptions() {
  String cfg = "";
  for (int i = 0; i < optionValues.length; i++) {
   cfg += optionValues[i] ? '1' : '0';
  }
  midlet.writeSetting("cfg", cfg, true);
 }
 
 /**
  * Runs from the last index down. Enabling music switches sound off and enabling sound switches
  * music off, so when both are true the one with the lower index is applied last and stays on.
  */
 public void applyOptions(boolean[] newOptions) {
  for (int i = newOptions.length - 1; i >= 0; i--) {
   updateOption(i, newOptions[i]);
  }
 }

 /**
  * Each of the four fixed indices starts at -1, and an index matching none of them only updates
  * optionValues. Music and sound exclude each other through updateOption, so the list icon changes
  * too. Switching either one off stops every loaded Sound, whatever type is passed.
  */
 public void setOption(int index, boolean value) {
  optionValues[index] = value;
  if (index == musicIndex) {
   midlet.musicOn = value;
   if (value && soundIndex != -1 && midlet.soundOn) {
    updateOption(soundIndex,false);
   }
   if (!value) {
    stopAllSounds(1);
   }
  } else if (index == soundIndex) {
   midlet.soundOn = value;
   if (value && musicIndex != -1 && midlet.musicOn) {
    updateOption(musicIndex,false);
   }
   if (!value) {
    stopAllSounds(0);
   }
  } else if (index == vibrateIndex) {
   midlet.vibrateOn = value;
  } else if (index == fullscreenIndex) {
   midlet.fullscreenOn = value;
   onOptionChanged(0,value);
  }
 }

 public boolean getOption(int index) {
  return optionValues[index];
 }

 /**
  * Tries a PNG named from the upper-case hex id first; id 177 gives "/_B1.png" and id -1 gives
  * "/_FFFFFFFF.png". Any failure falls back to MainMidlet.loadResource bytes, and null bytes give
  * an IOException.
  */
 public Image loadImage(int id) throws IOException {
  try {
   return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
  } catch (Exception e) {
  }
  byte[] data = MainMidlet.loadResource(id);
  if (data != null) {
   return Image.createImage(data, 0, data.length);
  }
  throw new IOException();
 }

 /**
  * Integer division, so 12 fps gives 83 ms per frame; an fps of 0 throws ArithmeticException.
  */
 public void setFrameRate(int fps) {
  frameDelayMs = 1000 / fps;
 }

 Thread loopThread;
 public Image splashImage;
 public Image progressImage;
 public Image iconImage;

 /**
  * The thread picks its job by comparing itself with loopThread and renderThread. A thread that
  * matches neither does nothing.
  */
 public void runThreadTask() {
  Thread t = Thread.currentThread();
  if (t == loopThread) {
   // Loading happens only once. loadDone becomes true only if initScreen finishes, and
   // handleSoftKeys leaves the loading screen only after that.
   if (!loadDone) {
    loadSplashImages();
    try {
     initScreen();
     loadDone = true;
    } catch (Exception ignore) {
    }
    if (menuCommand != null) {
     addCommand(menuCommand);
    }
   }
   // Toggles blink every 250 ms so the menu icon flashes. The loop stops once stopThreads or a
   // later setState replaces loopThread.
   while (Thread.currentThread() == loopThread) {
    try {
     Thread.sleep(250);
    } catch (Exception e) {
    }
    blink = !blink;
    repaintNow();
   }
  } else if (t == renderThread) {
   // Holds the same lock as paintLoading, so the splash-derived images are never dropped halfway
   // through a paint that uses them.
   synchronized (this) {
    iconImage = null;
    progressImage = null;
    System.gc();
   }
   renderFrames();
  }
 }

 public int loadProgress;

 /**
  * Repaints at once so each step of initScreen advances the bar on screen.
  */
 public void setLoadProgress(int percent) {
  loadProgress = percent;
  repaintNow();
 }

 boolean loadDone;
 public void paintOverlay(Graphics g) {
 }

 private final void drawSplash(Graphics g) {
  g.setColor(backgroundColor);
  g.fillRect(0, 0, getWidth(), getHeight());
  if (splashImage != null) {
   g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }
 }

 /**
  * State 7 is the splash and loading screen, 2 is play, 1 and 8 show the main menu, and 3 to 6 and
  * 9 are the other screens that setState dispatches.
  */
 int screenState = 7;
 int previousState = 7;
 boolean startedGame;

 /**
  * Synchronized with the render thread's image clearing.
  */
 public synchronized void paintLoading(Graphics g) {
  g.setClip(0, 0, getWidth(), getHeight());
  if (screenState == 7) {
   if (splashImage != null) {
    drawSplash(g);
    // The splash is drawn only on the first paint after it loads, then dropped. Later paints draw
    // just the bar and icon.
    splashImage = null;
   }
   // After loading, progressImage, a copy of the splash under the bar, covers the bar and erases
   // it.
   if (loadDone) {
    if (progressImage != null) {
     g.drawImage(progressImage, barX, barY, Graphics.TOP | Graphics.LEFT);
    }
    paintMenuIcon(g);
   } else if (loadProgress > 0) {
    g.setColor(foregroundColor);
    // The fill is inset by one percent so it fits inside the outline; at 100% with barWidth 32 it
    // is 99*32/100 = 31 px, matching the outline width of barWidth-1. At 20% it is 6 px.
    g.fillRect(barX, barY, (loadProgress - 1) * barWidth / 100, barHeight);
    g.setColor(backgroundColor);
    g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
   }
  } else {
   paintOverlay(g);
  }
 }

 protected int foregroundColor;
 protected int backgroundColor;
 int iconX;
 int iconY;
 int iconWidth;
 int iconHeight;
 boolean blink;
 /**
  * While blink is set and no resume command exists, draws a downward triangle of five lines, 9 px
  * wide shrinking to 1, with a background-coloured shadow offset by one pixel. Otherwise it
  * restores the area from iconImage, which makes the icon flash.
  */
 public void paintMenuIcon(Graphics g) {
  if (blink && resumeCommand == null) {
   for (int i = 0; i < 5; i++) {
    g.setColor(backgroundColor);
    g.drawLine(iconX + i + 1, iconY + i + 1, iconX + 9 - i, iconY + i + 1);
    g.setColor(foregroundColor);
    g.drawLine(iconX + i, iconY + i, iconX + 8 - i, iconY + i);
   }
  } else if (iconImage != null) {
   g.drawImage(iconImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
  }
 }

 /**
  * Shows image 0 for two seconds, then makes image 2 the splash. Each step's errors are swallowed,
  * so a missing image just skips it.
  */
 public void loadSplashImages() {
  try {
   splashImage = loadImage(0);
   repaintNow();
   Thread.sleep(2000);
  } catch (Exception e) {
  }
  try {
   splashImage = loadImage(2);
   progressImage = Image.createImage(barWidth, barHeight);
   Graphics g = progressImage.getGraphics();
   g.setColor(backgroundColor);
   g.fillRect(0, 0, barWidth, barHeight);
   // Draws the centred splash shifted by -barX and -barY, so progressImage holds exactly the
   // splash pixels under the bar; iconImage is cut the same way for the icon area.
   g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - barX, (getHeight() - splashImage.getHeight()) / 2 - barY, Graphics.TOP | Graphics.LEFT);
   iconImage = Image.createImage(iconWidth, iconHeight);
   g = iconImage.getGraphics();
   g.setColor(backgroundColor);
   g.fillRect(0, 0, iconWidth, iconHeight);
   g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - iconX, (getHeight() - splashImage.getHeight()) / 2 - iconY, Graphics.TOP | Graphics.LEFT);
   repaintNow();
  } catch (Exception ignore) {
  }
 }

 /**
  * The value returned by midlet.submitScore becomes the next screen state in renderFrames.
  */
 public int finishGame() {
  return midlet.submitScore(takeScoreDelta());
 }

 long elapsedMs;
 long lastFrameTime;

 /**
  * Runs the game loop on renderThread until stopThreads or a new thread replaces that field, or
  * until updateGame throws.
  */
 public void renderFrames() {
  lastFrameTime = System.currentTimeMillis();
  // queuedState 2 means showNotify restarted the loop after the canvas was hidden mid-game. Unless
  // a restart was asked for, the game goes to the menu (state 8) instead of resuming.
  if (queuedState == 2) {
   queuedState = -1;
   if (!restartRequested) {
    setState(8);
    return;
   }
   restartRequested = false;
  }
  while (Thread.currentThread() == renderThread) {
   long now = System.currentTimeMillis();
   long delta = (int) (now - lastFrameTime);
   lastFrameTime = now;
   elapsedMs += delta;
   // blink flips every 250 ms of game time; elapsedMs 600 gives 600/250 = 2, which is even, so
   // blink is true.
   blink = (elapsedMs / 250L & 1L) == 0L;
   // Set by requestRestart. The score is submitted, submitScore chooses the next state, and
   // previousState 1 makes Back return to the menu that carries the resume command.
   if (exitRequested) {
    setState(finishGame());
    previousState = 1;
    return;
   }
   try {
    // An exception from updateGame ends this loop with no report.
    updateGame(delta);
   } catch (Exception e) {
    return;
   }
   // keysPressedFrame collects the presses made during one frame; clearing it here limits it to
   // that frame.
   keysPressedFrame = 0;
   repaintNow();
   try {
    if (frameDelayMs > 0) {
     // Sleeps for what is left of the frame budget but at least 5 ms; an 83 ms budget with 30 ms
     // of work sleeps 53 ms. With no frame rate set it only yields.
     Thread.sleep(Math.max(5L, frameDelayMs - (System.currentTimeMillis() - now)));
     continue;
    }
    Thread.yield();
   } catch (Exception e) {
   }
  }
 }

 public int getState() {
  return screenState;
 }

 Displayable currentDisplayable;

 /**
  * onTop records whether the canvas itself is showing; hideNotify acts only in that case.
  */
 public void showScreen(Displayable screen) {
  Display disp = Display.getDisplay(midlet);
  currentDisplayable = screen;
  onTop = screen == this;
  if (disp != null) {
   disp.setCurrent(screen);
  }
 }

 /**
  * Records the old state, ends both loop threads and clears keys and exitRequested before
  * switching.
  */
 public void setState(int state) {
  previousState = screenState;
  stopThreads();
  keysPressedFrame = 0;
  keysDown = 0;
  exitRequested = false;
  switch (state) {
   // Swaps the menu command for the resume command, then falls into case 8 so both states build
   // and show the main menu.
   case 1:
    if (menuCommand != null) {
     removeCommand(menuCommand);
     addCommand(resumeCommand);
    }
    // falls through
   case 8:
    splashImage = null;
    createMainMenu();
    showMainMenu();
    break;
   // Resets or resumes only when no game is running yet. previousState 8 makes Back from play
   // return to the menu.
   case 2:
    if (!startedGame) {
     if (!hasSavedGame()) {
      resetGame();
     } else {
      onResume();
     }
    }
    previousState = 8;
    showGame();
    startedGame = true;
    startRenderThread();
    break;
   case 3:
    showLevels();
    break;
   case 4:
    showHelpForm();
    break;
   case 5:
    showInfo();
    break;
   case 6:
    showOptions();
    break;
   // Stores state 9 before repainting so that paint already sees it, then falls into case 7, which
   // shows the canvas and starts the loop thread.
   case 9:
    try{
     splashImage=loadImage(-1);
    }catch(Exception e){
    }
    screenState=state;
    repaintNow();
    // falls through
   case 7:
    showScreen(this);
    loopThread=new Thread(this);
    loopThread.start();
    break;
   default:
  }
  // Assigned for every value, unknown ones included, even when that case did nothing.
  screenState = state;
 }

 public void onResume() {
 }

 public void handleInput(long keys) {
  handleSoftKeys(keys);
 }

 public void onInput(long keys) {
 }

 /**
  * On the loading screen any mapped key opens the menu once loading is done. In play, key bit
  * 0x4000 (code -7) or 0x2000 (code -12) goes to the menu.
  */
 public void handleSoftKeys(long keys) {
  if (screenState == 7) {
   if (loadDone) {
    setState(1);
   }
  } else if (screenState == 2 && ((keys & 0x4000L) > 0 || (keys & 0x2000L) > 0)) {
   setState(8);
  }
 }

 // key codes; a key at index i sets bit i of the key mask
 private int keyCodes[] = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35};
 // extra mask bits for the first keyCodes entries (digits, '*', '#')
 private int keyMasks[] = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};

 protected long keysDown;
 protected long keysPressedFrame;
 /**
  * Every matching slot adds its bit, and the first twelve slots also add a keyMasks bit. Code 50
  * ('2') gives 4 | 0x40000, and 0x40000 is also what code -1 gives, so '2' and that key both mean
  * up. Code -5 matches two slots and gives 0x300000. An unmapped code gives 0.
  */
 int keyToMask(int code) {
  int mask = 0;
  for (int i = 0; i < keyCodes.length; i++) {
   if (code == keyCodes[i]) {
    mask |= bitValues[i];
   }
  }
  for (int i = 0; i < keyMasks.length; i++) {
   if (code == keyCodes[i]) {
    mask |= keyMasks[i];
   }
  }
  return mask;
 }

 /**
  * keysDown keeps held keys until release, keysPressedFrame keeps the keys pressed in the current
  * frame, and only mapped keys reach handleKeyEvent.
  */
 public void keyPressed(int code) {
  int button = keyToMask(code);
  keysPressedFrame |= button;
  keysDown |= button;
  if (button != 0) {
   handleKeyEvent(button);
  }
 }

 /**
  * The released bits are passed to the onInput hook, which is empty here.
  */
 public void keyReleased(int code) {
  int button = keyToMask(code);
  keysDown &= ~button;
  if (button != 0) {
   onInput(button);
  }
 }

 public void keyRepeated(int code) {
 }

 /**
  * Lowest priority, so the game loop gives way to UI and command threads.
  */
 void startRenderThread() {
  renderThread = new Thread(this);
  renderThread.setPriority(Thread.MIN_PRIORITY);
  renderThread.start();
 }

 public void restoreState() {
  setState(previousState);
 }

 /**
  * The loops test their field each pass, so clearing the fields makes both threads finish soon
  * after.
  */
 public void stopThreads() {
  renderThread = null;
  loopThread = null;
 }

 public void exitApp() {
  midlet.destroyApp(true);
 }

 int queuedState;

 /**
  * A loading-screen state hidden earlier restarts the loop thread. A hidden game restarts the
  * render thread only when none is running, and renderFrames then handles queuedState 2.
  */
 public void showNotify() {
  if (queuedState == 7 || queuedState == 9) {
   loopThread = new Thread(this);
   loopThread.start();
   queuedState = -1;
  } else if (queuedState == 2 && renderThread == null) {
   startRenderThread();
  }
 }
 boolean onTop;
 /**
  * Only when the canvas itself was showing are the threads stopped and the current state queued
  * for showNotify.
  */
 public void hideNotify() {
  if (onTop) {
   stopThreads();
   queuedState = screenState;
   onTop = false;
  }
 }

 public String getString(int key) {
  return midlet.getString(key);
 }

 Command resumeCommand;
 Command menuCommand;

 /**
  * Clearing startedGame makes the next setState(2) start a fresh game, and exitRequested stops the
  * render loop at its next frame.
  */
 public void requestRestart() {
  startedGame = false;
  exitRequested = true;
 }

 /**
  * The resume and menu commands act like soft key 0x4000, so in play they open the menu.
  */
 public void onCommand(Command c, Displayable d) {
  if (c == resumeCommand || c == menuCommand) {
   handleSoftKeys(0x4000L);
  }
 }

 /**
  * Builds the whole UI at construction through the chain reloadResources, initResources,
  * loadStrings, initAudio, initialize.
  */
 public PlayCanvas(MainMidlet mid) throws IOException {
  reloadResources(mid);
 }

 /**
  * With zero samples the three sound arrays are empty, so the sound lookups and the stop loop find
  * nothing.
  */
 public void initAudio(MainMidlet mid) throws IOException {
  initialize(mid);
  int numSamples = 0;
  sounds = new Sound[numSamples];
  soundIds = new short[numSamples];
  soundActive = new boolean[numSamples];
 }

 Sound sounds[];
 short soundIds[];
 boolean soundActive[];

 /**
  * On a stop event, finds the slot holding this Sound; if it is marked active, it clears the mark
  * and releases the sound by its id.
  */
 public void soundStateChanged(Sound sound, int event) {
  if (event == Sound.SOUND_STOPPED) {
   int idx = 0;
   for (; idx < sounds.length; idx++) {
    if (sounds[idx] == sound) break;
   }
   if (idx < sounds.length && soundActive[idx]) {
    soundActive[idx] = false;
    releaseSound(soundIds[idx]);
   }
  }
 }

 /**
  * Linear search of soundIds; returns -1 when the id is absent.
  */
 private int findSoundIndex(int id) {
  int idx = 0;
  for (; idx < soundIds.length; idx++) {
   if (soundIds[idx] == id) break;
  }
  if (idx < soundIds.length) {
   return idx;
  }
  return -1;
 }

 /**
  * Nulls the slot after release so stopAllSounds skips it.
  */
 public void releaseSound(int id) {
  int idx = findSoundIndex(id);
  if (idx != -1) {
   try {
    sounds[idx].release();
    sounds[idx] = null;
   } catch (Exception ignore) {
   }
  }
 }

 /**
  * The type argument is not used: every non-null Sound is stopped, and the first exception ends
  * the loop.
  */
 public void stopAllSounds(int type) {
  try {
   for (int idx = 0; idx < sounds.length; idx++) {
    if (sounds[idx] != null) {
     sounds[idx].stop();
    }
   }
  } catch (Exception ignore) {
  }
 }

 /**
  * Each index is -1 when that built-in option does not exist, which also hides its row in
  * showOptions.
  */
 protected int musicIndex = -1;
 protected int soundIndex = -1;
 protected int vibrateIndex = -1;
 protected int fullscreenIndex = -1;

 Image[] menuIcons;

 String[] optionNames;
 boolean[] optionValues;

 /**
  * Not read or written by any method.
  */
 private Vector pendingList = new Vector();

 /**
  * Builds commands before any form that adds them; menuIcons come from resources 6 to 12, and a
  * missing icon stays null.
  */
 public void loadStrings(MainMidlet mid) throws IOException {
  initAudio(mid);
  createCommands();
  resumeLabel = mid.getString(0);
  helpLabel = mid.getString(2);
  optionsLabel = mid.getString(19);
  levelsLabel = mid.getString(1);
  exitLabel = mid.getString(9);
  restartLabel = mid.getString(40);
  createRestartForm();
  // Slots 0 to 4 are menu-entry icons, and slots 5 and 6 mark an option as off and on.
  menuIcons = new Image[7];
  for (int i = 0; i < menuIcons.length; i++) {
   menuIcons[i] = loadIconOrNull(6 + i);
  }
  createHelpForm(mid.getString(200));
  infoLabel = mid.getString(10);
  infoForm = new Form(mid.getString(10));
  infoForm.append(mid.getString(42) + mid.getAppProperty("MIDlet-Version") + "\n(2004/10/28 13:48h)");
  infoForm.setCommandListener(this);
  infoForm.addCommand(returnCommand);
 }
 
 /**
  * closeCommand confirms the restart and backCommand cancels it; commandAction tells this form
  * apart by the Displayable it receives.
  */
 public void createRestartForm(){
  restartForm = new Form(midlet.getString(40));
  restartForm.append(midlet.getString(41));
  restartForm.addCommand(closeCommand);
  restartForm.addCommand(backCommand);
  restartForm.setCommandListener(this);
 }

 /**
  * returnCommand and backCommand carry the same label but are separate objects; commandAction
  * treats them alike.
  */
 public void createCommands() {
  closeCommand = new Command(midlet.getString(35), Command.OK, 0);
  backCommand = new Command(midlet.getString(12), Command.BACK, 0);
  returnCommand = new Command(midlet.getString(12), Command.BACK, 0);
 }

 /**
  * commandAction matches the selected text against the label fields by reference, so entries must
  * be added with these exact String objects.
  */
 public void createMainMenu() {
  boolean savedGame=hasSavedGame();
  mainMenu = new List(midlet.getString(201), Choice.IMPLICIT);
  // The first entry's label depends on whether a game is running and whether a saved game can
  // be resumed.
  continueLabel = midlet.getString(startedGame?0:(savedGame?13:31));
  mainMenu.append(continueLabel,menuIcons[0]);
  if(savedGame||startedGame){
   mainMenu.append(restartLabel,menuIcons[0]);
  }
  // Extra entries come as triples of label, image and flags. Flag bit 1 shows the entry before a
  // game starts, and bit 2 shows it while a game runs.
  Vector menuItems = getMenuItems();
  if(menuItems!=null){
  for (int i = 0; i < menuItems.size() / 3; i++) {
   int flags = ((Integer)menuItems.elementAt(i*3+2)).intValue();
   if (!startedGame && (flags&1) == 1 || startedGame && (flags&2)==2) {
    mainMenu.append((String)menuItems.elementAt(i*3),(Image)menuItems.elementAt(i*3+1));
   }
  }
  }
  mainMenu.append(helpLabel, menuIcons[1]);
  if(optionNames!=null){
   mainMenu.append(optionsLabel,menuIcons[2]);
  }
  mainMenu.append(levelsLabel, menuIcons[3]);
  mainMenu.append(infoLabel, menuIcons[1]);
  mainMenu.append(exitLabel,menuIcons[4]);
  mainMenu.setCommandListener(this);
  if (pauseCommand!=null) {
   mainMenu.addCommand(pauseCommand);
  }
 }
 
 /**
  * Returns null here, so the main menu has no extra entries.
  */
 public Vector getMenuItems(){
  return null;
 }

 Image loadIconOrNull(int id) {
  try {
   return loadImage(id);
  } catch (Exception e) {
   return null;
  }
 }

 /**
  * One line per level, for example "1. name value", taken from the midlet's levelNames and
  * levelValues arrays.
  */
 public void showLevels() {
  Form form = new Form(midlet.getString(1));
  StringBuffer sb = new StringBuffer();
  for (int i = 0; i < midlet.levelCount; i++) {
   sb.append(i + 1);
   sb.append(". ");
   sb.append(midlet.levelNames[i]);
   sb.append(" ");
   sb.append(midlet.levelValues[i]);
   sb.append("\n");
  }
  form.append(sb.toString());
  form.addCommand(returnCommand);
  form.setCommandListener(this);
  showScreen(form);
 }

 public void createHelpForm(String msg) {
  helpForm = new Form(midlet.getString(2));
  helpForm.append(msg);
  helpForm.setCommandListener(this);
  helpForm.addCommand(returnCommand);
 }

 public void showMainMenu() {
  showScreen(mainMenu);
 }

 public void showGame() {
  showScreen(this);
 }

 public void showHelpForm() {
  showScreen(helpForm);
 }

 public void showInfo() {
  showScreen(infoForm);
 }
 
 String continueLabel;
 String restartLabel;
 String resumeLabel;
 String helpLabel;
 String infoLabel;
 String levelsLabel;
 String optionsLabel;
 String exitLabel;

 public Command returnCommand;
 public Command closeCommand;
 public Command backCommand;
 
 public Command pauseCommand;
 
 Form infoForm;
 Form helpForm;
 Form restartForm;
 List optionsList;
 public List mainMenu;

 /**
  * Rows appear in the order music, sound, vibrate, fullscreen, then the custom names. applyOptions
  * then sets each row's icon through updateOption, which uses the same index for optionValues and
  * for the list row.
  */
 public void showOptions() {
  optionsList = new List(midlet.getString(19), Choice.IMPLICIT);
  if (musicIndex != -1) {
   optionsList.append(midlet.getString(3), null);
  }
  if (soundIndex != -1) {
   optionsList.append(midlet.getString(4), null);
  }
  if (vibrateIndex != -1) {
   optionsList.append(midlet.getString(5), null);
  }
  if (fullscreenIndex != -1) {
   optionsList.append(midlet.getString(6), null);
  }
  if (optionNames != null) {
   for (int i = 0; i < optionNames.length; i++) {
    optionsList.append(optionNames[i], null);
   }
  }
  optionsList.setCommandListener(this);
  optionsList.addCommand(returnCommand);
  applyOptions(optionValues);
  showScreen(optionsList);
 }

 /**
  * Icon 6 marks an option on and icon 5 marks it off. No list row changes before showOptions has
  * built optionsList.
  */
 public void updateOption(int index, boolean value) {
  setOption(index, value);
  if (optionsList != null) {
   String text = optionsList.getString(index);
   optionsList.set(index, text, value?menuIcons[6]:menuIcons[5]);
  }
 }

 public void onMenuLabel(String command) {
 }

 Thread commandThread;
 int nextState;
 
 /**
  * onCommand runs first, so the resume and menu commands are handled before the generic checks
  * below.
  */
 public void commandAction(Command c, Displayable d) {
  onCommand(c, d);
  // Goes through goToState, so the state change happens on a new thread and not inside this
  // callback.
  if (c == returnCommand || c == backCommand) {
   goToState(previousState);
  } else if (c == closeCommand) {
   // Resets here and sets startedGame so that setState(2) does not reset a second time.
   if(d==restartForm){
    resetGame();
    startedGame=true;
    goToState(2);
   }else{
    setState(1);
   }
  }
  // An implicit List reports a selection as SELECT_COMMAND; this toggles the chosen option.
  if (d == optionsList && c == List.SELECT_COMMAND) {
   int i = optionsList.getSelectedIndex();
   updateOption(i, !getOption(i));
  } else if (d == mainMenu) {
   String command = mainMenu.getString(mainMenu.getSelectedIndex());
   if (command == continueLabel) {
    goToState(2);
   }
   else if(command==restartLabel){
    // previousState 1 makes Back on the restart form return to the menu that carries the resume
    // command.
    previousState=1;
    showScreen(restartForm);
   }
   else{
   if (command == helpLabel) {
    goToState(4);
   } else if (command == levelsLabel) {
    goToState(3);
   } else if (command == infoLabel) {
    goToState(5);
   } else if (command == optionsLabel) {
    goToState(6);
   } else if (command == exitLabel) {
    exitApp();
   } else {
    onMenuLabel(command);
   }
   }
  }
 }

 /**
  * nextState is shared with run(), and run() applies it only on the thread stored in
  * commandThread.
  */
 void goToState(int state) {
  nextState = state;
  commandThread = new Thread(this);
  commandThread.start();
 }

 /**
  * Command threads apply the queued state; any other thread goes to runThreadTask.
  */
 public void run() {
  if (Thread.currentThread() == commandThread) {
   setState(nextState);
  } else {
   runThreadTask();
  }
 }
 
 public void initResources(MainMidlet mid) throws IOException {
  loadStrings(mid);
 }

 public void reloadResources(MainMidlet mid) throws IOException {
  initResources(mid);
 }

 int level = 1;
 int cursorX;
 int cursorY;
 int ball1X;
 int ball1Y;
 int ball2X;
 int ball2Y;
 int vel1X;
 int vel1Y;
 int vel2X;
 int vel2Y;

 /**
  * Positions and velocities are in 1/32-pixel units. Speed is 32*min(8,level)/8 plus
  * MainMidlet.random(48), so level 1 starts at 4 (an eighth of a pixel) and level 8 onward at 32,
  * one pixel per frame, with a random sign on each axis.
  */
 public void initBallPositions(int level) {
  ballPaths.removeAllElements();
  ball1X = (fieldLeft + MainMidlet.random(fieldWidth)) * 32;
  ball1Y = (fieldTop + MainMidlet.random(fieldHeight)) * 32;
  ball2X = (fieldLeft + MainMidlet.random(fieldWidth)) * 32;
  ball2Y = (fieldTop + MainMidlet.random(fieldHeight)) * 32;
  vel1X = (MainMidlet.random(2) == 0 ? -1 : 1) * (32 * Math.min(8, level) / 8 + MainMidlet.random(48));
  vel1Y = (MainMidlet.random(2) == 0 ? -1 : 1) * (32 * Math.min(8, level) / 8 + MainMidlet.random(48));
  vel2X = (MainMidlet.random(2) == 0 ? -1 : 1) * (32 * Math.min(8, level) / 8 + MainMidlet.random(48));
  vel2Y = (MainMidlet.random(2) == 0 ? -1 : 1) * (32 * Math.min(8, level) / 8 + MainMidlet.random(48));
 }

 /**
  * On a 128-px-wide screen with the fixed height 65: fieldWidth 120 and fieldHeight 60, fieldLeft
  * (128-120)>>1 = 4 and fieldTop (65-60)>>1 = 2. fieldHeight then drops by 12 to 48, leaving a
  * 15-px HUD strip. cols = 11 and rows = 5 count grid points, not cells.
  */
 public void initScreen() {
  setLoadProgress(0);
  screenWidth = getWidth();
  screenHeight = getHeight();
  setFrameRate(12);
  setLoadProgress(20);
  fieldWidth = screenWidth / 12 * 12;
  fieldHeight = screenHeight / 12 * 12;
  setLoadProgress(40);
  // The shift binds more loosely than subtraction, so this halves the spare width.
  fieldLeft = screenWidth - fieldWidth >> 1;
  fieldTop = screenHeight - fieldHeight >> 1;
  fieldHeight -= 12;
  cols = fieldWidth / 12 + 1;
  setLoadProgress(60);
  rows = fieldHeight / 12 + 1;
  // speed -1 means not yet set; the first call sets 1 px per frame on both axes.
  if (speed == -1) {
   speed = 1;
   stepY = 1;
  } else {
   stepY = speed;
  }
  setLoadProgress(80);
  // The field is drawn into backBuffer only when redraw is set, and renderFrame copies it each
  // frame.
  backBuffer = Image.createImage(screenWidth, screenHeight);
  backGraphics = backBuffer.getGraphics();
  setLoadProgress(100);
 }

 int lives = 5;
 int stepY;
 int speed = -1;
 int pendingMoveX = 0;
 int pendingMoveY = 0;
 int turnCount = 0;
 int dirX = 0;
 int dirY = 0;
 int lastDirX = 0;
 int lastDirY = 0;
 int startX;
 int startY;

 int frameCounter = 0;
 int frameAtStart = 0;
 int fieldLeft;
 int fieldTop;
 int fieldWidth;
 int fieldHeight;
 int cols;
 int rows;
 int totalCells;
 int screenWidth;
 int screenHeight;
 int lastCol1 = -2;
 int lastRow1 = -2;
 int lastCol2 = -2;
 int lastRow2 = -2;
 int targetPercent;
 int percentFilled = 0;
 int filledTotal = 0;
 int infoHeight;
 int scoreAccum;
 int keyBuffer;
 int keyCode;
 int lastStartX = -1;
 int lastStartY = -1;
 Vector activeLines = new Vector();
 Vector drawnLines = new Vector();
 Vector ballPaths = new Vector();
 Vector trailSizes = new Vector();
 byte[] cellFlags;
 byte[] fillMap;
 byte[] filledCells;
 byte[] tileData;
 boolean drawing = false;
 boolean lostLife = false;
 boolean gameOver = false;
 boolean retryPending = false;
 boolean filling = false;
 boolean redraw = true;
 boolean cheatMatched = false;
 boolean cheatArmed = false;
 Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
 Segment currentLine = null;
 long fillTimeMs = 0;
 Image fieldImage = null;
 Image backBuffer = null;
 TileGrid tileMap;
 Graphics backGraphics;
 boolean drawExtras = false;
 boolean altControls = false;
 int wideBrush = -1;
 byte pointerDirs = 0;

 public boolean hasSavedGame() {
  return false;
 }

 public void resetGame() {
  gameOver = false;
  level = 1;
  startLevel(1);
  lives = 5;
  redraw = true;
 }

 /**
  * Grid point (x,y) has index y*cols+x. In cellFlags, bit 0x01 is a wall from the point to its
  * right neighbour and bit 0x02 is a wall down to the point below. The cell with that point as
  * top-left corner uses the same index in filledCells and fillMap.
  */
 public void startLevel(int level) {
  initBallPositions(level);
  lastCol1 = -2;
  lastCol2 = -2;
  filledCells = new byte[cols * rows];
  dirY = 0;
  dirX = 0;
  pendingMoveY = 0;
  pendingMoveX = 0;
  cursorX = fieldLeft;
  cursorY = fieldTop;
  drawing = false;
  cellFlags = new byte[cols * rows];
  // Marks the top and bottom borders as horizontal walls and the left and right borders as
  // vertical walls.
  for (int x = 0; x < cols - 1; x++) {
   cellFlags[x] |= 0x01;
   cellFlags[fieldHeight / 12 * cols + x] |= 0x01;
  }
  for (int y = 0; y < rows - 1; y++) {
   cellFlags[y * cols] |= 0x02;
   cellFlags[y * cols + fieldWidth / 12] |= 0x02;
  }
  // Cycles through eight background images, ids 177 to 184.
  int id = 177 + (level - 1) % 8;
  try {
   fieldImage = loadImage(id);
  } catch (IOException e) {
   midlet.reportError("Can't load Image with ID " + id + " " + e);
  }
  tileData = new byte[(cols - 1) * (rows - 1)];
  tileMap = new TileGrid(cols - 1, rows - 1, fieldImage, 12, 12, tileData);
  tileMap.setOrigin(fieldLeft, fieldTop);
  totalCells = (cols - 1) * (rows - 1);
  // 60% at level 1, 3 points more per level, capped at 80; level 7 needs 78% and level 8 onward
  // 80%.
  targetPercent = Math.min(60 + (level - 1) * 3, 80);
  percentFilled = 0;
  filledTotal = 0;
  filling = false;
  activeLines.removeAllElements();
  drawnLines.removeAllElements();
 }

 /**
  * Recursive four-way fill that does not cross walls: a cell's left and top edges are its own 0x02
  * and 0x01 bits, and its right and bottom edges are the neighbours' bits. The recursion can go as
  * deep as the number of cells in the region.
  */
 public void floodFill(int x, int y) {
  fillMap[y * cols + x] = 1;
  redraw = true;
  if (x > 0 && (cellFlags[y * cols + x] & 0x02) == 0 && fillMap[y * cols + x - 1] == 0) {
   floodFill(x - 1, y);
  }
  if (x < cols - 1 && (cellFlags[y * cols + x + 1] & 0x02) == 0 && fillMap[y * cols + x + 1] == 0) {
   floodFill(x + 1, y);
  }
  if (y > 0 && (cellFlags[y * cols + x] & 0x01) == 0 && fillMap[(y - 1) * cols + x] == 0) {
   floodFill(x, y - 1);
  }
  if (y < rows - 1 && (cellFlags[(y + 1) * cols + x] & 0x01) == 0 && fillMap[(y + 1) * cols + x] == 0) {
   floodFill(x, y + 1);
  }
 }

 /**
  * Puts the game into the level-complete state; the score for this level shrinks the longer it
  * took.
  */
 public void completeFill() {
  filling = true;
  redraw = true;
  scoreAccum += computeDecay(fillTimeMs / 1000);
  fillTimeMs = 0;
  int cell = 0;
  // Only indices inside the (cols-1) x (rows-1) cell area count, so the tile number is the
  // row-major cell position plus one. With cols 11, cell (2,1) gets 1*10+2+1 = 13.
  for (int i = 0; i < filledCells.length; i++) {
   if (i % cols < cols - 1 && i / cols < rows - 1) {
    if (filledCells[i] == 0) {
     tileMap.setCell(i % cols, i / cols, cell + 1);
    }
    cell++;
   }
  }
 }

 /**
  * The trail restarts and frameAtStart starts the 15-frame pause that updateGame waits out before
  * a retry or game over.
  */
 public void loseLife() {
  trailSizes.removeAllElements();
  frameAtStart = frameCounter;
  lostLife = true;
  lives--;
  redraw = true;
 }

 public void retryLevel() {
  startLevel(level);
  activeLines.removeAllElements();
  drawnLines.removeAllElements();
  redraw = true;
  lostLife = false;
 }

 /**
  * Finds where two segments meet as percentages along each one, in integer arithmetic. Parallel or
  * collinear segments count as not meeting, and touching endpoints (0 or 100) count as meeting.
  * (0,0)-(10,0) against (5,-5)-(5,5) gives det 100 and t = s = 50, so they meet.
  */
 public final boolean segmentsIntersect(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
  int dx0 = x1 - x0;
  int dx1 = x3 - x2;
  int dy0 = y1 - y0;
  int dy1 = y3 - y2;
  int det = -dx1 * dy0 + dx0 * dy1;
  if (det == 0) {
   return false;
  }
  int t = (-dy0 * (x0 - x2) + dx0 * (y0 - y2)) * 100 / det;
  int s = (dx1 * (y0 - y2) - dy1 * (x0 - x2)) * 100 / det;
  if (t > 100 || t < 0 || s > 100 || s < 0) {
   return false;
  }
  return true;
 }

 /**
  * Runs one frame: wait states first, then moving and bouncing the two ball points, collisions,
  * turns and wall closing at grid points, cursor movement and the level-complete test.
  */
 public void updateGame(long deltaMs) {
  if (gameOver) {
   if (!retryPending) {
    return;
   }
   retryPending = false;
   requestRestart();
   return;
  }
  // While the level is complete, only the frame counter advances, which drives the HUD blink until
  // fire starts the next level.
  if (filling) {
   frameCounter++;
   return;
  }
  if (lostLife) {
   // At 12 fps, 15 frames are about 1.2 s of death animation before a retry or game over.
   if (frameCounter - frameAtStart > 15) {
    if (lives > 0) {
     retryLevel();
    } else {
     gameOver = true;
     trailSizes.removeAllElements();
     redraw = true;
    }
   }
   frameCounter++;
   return;
  }
  // Keeps the current and previous ball lines, so a drawn line crossed between two frames is still
  // caught.
  if (ballPaths.size() == 2) {
   ballPaths.removeElementAt(0);
  }
  Segment seg = null;
  try {
   ball1X += vel1X;
   ball1Y += vel1Y;
   ball2X += vel2X;
   ball2Y += vel2Y;
   // The segment joins the two ball points in whole pixels, and the collision test uses it as a
   // line.
   ballPaths.addElement(seg = new Segment(ball1X / 32, ball1Y / 32, ball2X / 32, ball2Y / 32));
   // Cells are found by rounding down, so a ball just past the left or top edge is in cell -1.
   int col1 = (seg.x1 - fieldLeft + 12) / 12 - 1;
   int row1 = (seg.y1 - fieldTop + 12) / 12 - 1;
   int col2 = (seg.x2 - fieldLeft + 12) / 12 - 1;
   int row2 = (seg.y2 - fieldTop + 12) / 12 - 1;
   // Bounce checks run only after the first frame, and only when a ball point changed cells or
   // sits in a captured cell. A ball crossing a wall, the field edge or into captured area gets
   // its velocity reflected and is put back on the wall line. Any exception in this block is
   // ignored and the frame goes on.
   if ((lastCol1 != -2) && (lastCol1 != col1 || lastRow1 != row1 || filledCells[Math.max(0, row1) * cols + col1] != 0)) {
    if (col1 < lastCol1 && (col1 < 0 || (cellFlags[Math.max(0, Math.min(rows - 1, row1)) * cols + lastCol1] & 2) > 0 || filledCells[lastRow1 * cols + lastCol1] != 0)) {
     vel1X = Math.abs(vel1X);
     col1 = Math.max(0, lastCol1);
     seg.x1 = fieldLeft + lastCol1 * 12;
     ball1X = seg.x1 * 32;
    } else if (col1 > lastCol1 && (col1 > cols - 2 || (cellFlags[Math.max(0, Math.min(rows - 1, row1)) * cols + col1] & 2) > 0 || filledCells[Math.max(0, row1) * cols + col1] != 0)) {
     vel1X = -Math.abs(vel1X);
     seg.x1 = fieldLeft + col1 * 12;
     col1 = Math.min(cols - 2, lastCol1);
     ball1X = seg.x1 * 32;
    }
    if (row1 < lastRow1 && (row1 < 0 || (cellFlags[lastRow1 * cols + Math.min(cols - 1, Math.max(0, col1))] & 1) > 0 || filledCells[lastRow1 * cols + lastCol1] != 0)) {
     vel1Y = Math.abs(vel1Y);
     row1 = Math.max(0, lastRow1);
     seg.y1 = fieldTop + lastRow1 * 12;
     ball1Y = seg.y1 * 32;
    } else if (row1 > lastRow1 && (row1 > rows - 2 || (cellFlags[row1 * cols + Math.max(0, Math.min(col1, cols - 1))] & 1) > 0 || filledCells[row1 * cols + Math.max(0, col1)] != 0)) {
     vel1Y = -Math.abs(vel1Y);
     seg.y1 = fieldTop + row1 * 12;
     row1 = Math.min(lastRow1, rows - 2);
     ball1Y = seg.y1 * 32;
    }
    lastCol1 = col1;
    lastRow1 = row1;
   }
   if ((lastCol2 != -2) && (lastCol2 != col2 || lastRow2 != row2 || filledCells[Math.max(0, row2) * cols + col2] != 0)) {
    // This condition has no edge test, unlike the matching test for ball 1 above.
    if (col2 < lastCol2 && ((cellFlags[Math.max(0, Math.min(row2, rows - 1)) * cols + lastCol2] & 2) > 0 || filledCells[lastRow2 * cols + lastCol2] != 0)) {
     vel2X = Math.abs(vel2X);
     col2 = Math.max(lastCol2, 0);
     seg.x2 = fieldLeft + lastCol2 * 12;
     ball2X = seg.x2 * 32;
    } else if (col2 > lastCol2 && (col2 > cols - 2 || (cellFlags[Math.max(0, Math.min(row2, rows - 1)) * cols + col2] & 2) > 0 || filledCells[Math.max(0, row2) * cols + col2] != 0)) {
     vel2X = -Math.abs(vel2X);
     seg.x2 = fieldLeft + col2 * 12;
     col2 = Math.min(cols - 2, lastCol2);
     ball2X = seg.x2 * 32;
    }
    if (row2 < lastRow2 && ((cellFlags[lastRow2 * cols + Math.max(0, Math.min(cols - 1, col2))] & 1) > 0 || filledCells[lastRow2 * cols + lastCol2] != 0)) {
     vel2Y = Math.abs(vel2Y);
     row2 = Math.max(0, lastRow2);
     seg.y2 = fieldTop + lastRow2 * 12;
     ball2Y = seg.y2 * 32;
    } else if (row2 > lastRow2 && (row2 > rows - 2 || (cellFlags[row2 * cols + Math.max(0, Math.min(col2, cols - 1))] & 1) > 0 || filledCells[row2 * cols + Math.max(0, col2)] != 0)) {
     vel2Y = -Math.abs(vel2Y);
     seg.y2 = fieldTop + row2 * 12;
     row2 = Math.min(lastRow2, rows - 2);
     ball2Y = seg.y2 * 32;
    }
    lastCol2 = col2;
    lastRow2 = row2;
   }
   // The first frame only records each ball point's starting cell.
   if (lastCol1 == -2) {
    lastCol1 = col1;
    lastRow1 = row1;
    lastCol2 = col2;
    lastRow2 = row2;
   }
  } catch (Exception e) {
  }
  // A ball line touching any part of the line being drawn costs a life.
  for (int j = 0; j < activeLines.size(); j++) {
   Segment s = (Segment) activeLines.elementAt(j);
   for (int k = 0; k < ballPaths.size(); k++) {
    Segment t = (Segment) ballPaths.elementAt(k);
    if (segmentsIntersect(s.x1, s.y1, s.x2, s.y2, t.x1, t.y1, t.x2, t.y2)) {
     loseLife();
     return;
    }
   }
  }
  // The lines below run only when the cursor sits exactly on a grid point.
  if ((cursorX - fieldLeft) % 12 == 0 && (cursorY - fieldTop) % 12 == 0) {
   // The last active line is skipped because the cursor is always on it; touching an earlier piece
   // of the line costs a life.
   for (int j = 0; j < activeLines.size() - 1; j++) {
    Segment s = (Segment) activeLines.elementAt(j);
    if (cursorX >= Math.min(s.x1, s.x2) && cursorX <= Math.max(s.x1, s.x2) && cursorY >= Math.min(s.y1, s.y2) && cursorY <= Math.max(s.y1, s.y2)) {
     loseLife();
     return;
    }
   }
   lastDirX = dirX;
   lastDirY = dirY;
   boolean wasDrawing = drawing;
   // Records the edge just walked as a wall, on the grid point it started from.
   if (drawing) {
    if (dirX > 0) {
     cellFlags[(cursorX - fieldLeft) / 12 - 1 + cols * (cursorY - fieldTop) / 12] |= 1;
    } else if (dirX < 0) {
     cellFlags[(cursorX - fieldLeft) / 12 + cols * (cursorY - fieldTop) / 12] |= 1;
    } else if (dirY > 0) {
     cellFlags[(cursorX - fieldLeft) / 12 + cols * ((cursorY - fieldTop) / 12 - 1)] |= 2;
    } else if (dirY < 0) {
     cellFlags[(cursorX - fieldLeft) / 12 + cols * (cursorY - fieldTop) / 12] |= 2;
    }
   }
   // A turn starts a new line piece, and a reverse is refused while drawing. When both axes are
   // pending, the horizontal one is tried first.
   if (pendingMoveX != 0 || pendingMoveY != 0) {
    if (pendingMoveX != 0 && (pendingMoveX != dirX)) {
     if (dirY != 0) {
      currentLine = null;
     }
     if (!drawing || (dirX != -pendingMoveX)) {
      dirX = pendingMoveX;
     }
     dirY = 0;
    } else {
     if ((pendingMoveY != 0) && (pendingMoveY != dirY)) {
      if (dirX != 0) {
       currentLine = null;
      }
      if (!drawing || (dirY != -pendingMoveY)) {
       dirY = pendingMoveY;
      }
      dirX = 0;
     }
    }
   }
   // For example, moving right onto a point that already has a wall, or reaching
   // fieldLeft+fieldWidth, closes the line.
   boolean closed = false;
   int cellIdx = (cursorX - fieldLeft) / 12 + ((cursorY - fieldTop) / 12) * cols;
   // closed means the cursor, after moving along lastDir, has arrived at an existing wall or the
   // field border, which closes the drawn line.
   if (lastDirX > 0) {
    if (((cellFlags[cellIdx] & 1) > 0) || ((cellFlags[cellIdx] & 2) > 0) || (cursorX == (fieldLeft + fieldWidth))) {
     closed = true;
    }
   } else if (lastDirX < 0) {
    if ((cursorX == fieldLeft) || ((cellFlags[cellIdx] & 2) > 0) || ((cellFlags[cellIdx - 1] & 1) > 0)) {
     closed = true;
    }
   } else if (lastDirY > 0) {
    if ((((cellFlags[cellIdx] & 1) > 0) || ((cellFlags[cellIdx] & 2) > 0) || (cursorY == (fieldTop + fieldHeight)))) {
     closed = true;
    }
   } else if (lastDirY < 0) {
    if (cursorY == fieldTop || ((cellFlags[cellIdx] & 1) > 0) || ((cellFlags[cellIdx - cols] & 2) > 0)) {
     closed = true;
    }
   }
   // Fills from the cell beside the first drawn edge, then checks which side holds a ball.
   if (closed && drawing) {
    wasDrawing = false;
    // fillMap must be fresh for each closure because floodFill stops at cells already marked.
    fillMap = new byte[cols * rows];
    floodFill(startX, startY);
    lastStartX = startX;
    lastStartY = startY;
    // Holds the cell of each end of both stored ball lines, without repeats.
    Vector containedCells = new Vector();
    for (int j = 0; j < ballPaths.size(); j++) {
     seg = (Segment) ballPaths.elementAt(j);
     int idxA = ((seg.x1 - fieldLeft) / 12 + ((seg.y1 - fieldTop) / 12) * cols);
     if (containedCells.indexOf(new Integer(idxA)) == -1) {
      containedCells.addElement(new Integer(idxA));
     }
     int idxB = ((seg.x2 - fieldLeft) / 12 + ((seg.y2 - fieldTop) / 12) * cols);
     if (containedCells.indexOf(new Integer(idxB)) == -1) {
      containedCells.addElement(new Integer(idxB));
     }
    }
    boolean overlap = false;
    for (int j = 0; j < fillMap.length; j++) {
     if (fillMap[j] == 1) {
      if (containedCells.indexOf(new Integer(j)) != -1) {
       overlap = true;
       break;
      }
     }
    }
    // a ball is inside the filled area: fill the other side instead
    if (overlap) {
     // Switches the fill to every unfilled cell outside the first region and clears the first
     // region.
     for (int j = 0; j < fillMap.length; j++) {
      if ((filledCells[j] == 0) && (fillMap[j] == 0)) {
       fillMap[j] = 1;
      } else if (fillMap[j] == 1) {
       fillMap[j] = 0;
      }
     }
    }
    int cell = 0;
    int fillCount = 0;
    for (int j = 0; j < fillMap.length; j++) {
     if ((j % cols < cols - 1) && (j / cols < rows - 1)) {
      if (fillMap[j] == 1) {
       tileMap.setCell(j % cols, j / cols, cell + 1);
       fillCount++;
      }
      cell++;
     }
     if (fillMap[j] == 1) {
      filledCells[j] = 1;
     }
    }
    filledTotal += fillCount;
    // With 40 cells and 14 filled, this gives 14*100/40 = 35%.
    percentFilled = (filledTotal * 100) / ((cols - 1) * (rows - 1));
    drawing = false;
    currentLine = null;
    // The finished line pieces move to drawnLines, which drawField draws into the background.
    for (int j = 0; j < activeLines.size(); j++) {
     drawnLines.addElement(activeLines.elementAt(j));
    }
    activeLines.removeAllElements();
   }
   // Stops the cursor at the border, or where the next step would enter captured area with no wall
   // edge to follow.
   if (dirX > 0 && ((cursorX == fieldLeft + fieldWidth) || (filledCells[cellIdx] == 1 && (cellFlags[cellIdx] & 1) == 0))) {
    dirX = 0;
    pendingMoveX = 0;
   } else if (dirY > 0 && ((cursorY == fieldTop + fieldHeight) || (filledCells[cellIdx] == 1 && (cellFlags[cellIdx] & 2) == 0))) {
    dirY = 0;
    pendingMoveY = 0;
   } else if (dirX < 0 && ((cursorX > fieldLeft) && filledCells[cellIdx - 1] == 1 && (cellFlags[cellIdx - 1] & 1) == 0)) {
    pendingMoveX = 0;
    dirX = 0;
   } else if (dirY < 0 && ((cursorY > fieldTop) && filledCells[cellIdx - cols] == 1 && (cellFlags[cellIdx - cols] & 2) == 0)) {
    pendingMoveY = 0;
    dirY = 0;
   }
   // Pending moves act only once, at the next grid point.
   pendingMoveY = 0;
   pendingMoveX = 0;

   // Drawing starts when the edge ahead is not yet a wall. The first edge sets the flood-fill
   // start cell: the cell below a horizontal edge or to the right of a vertical one.
   if (dirX > 0) {
    if (cursorX < fieldLeft + fieldWidth && (cellFlags[cellIdx] & 1) == 0) {
     drawing = true;
     if (!wasDrawing) {
      startX = (cursorX - fieldLeft) / 12;
      startY = (cursorY - fieldTop) / 12;
     }
    }
   } else if (dirX < 0) {
    if (cursorX > fieldLeft && (cellFlags[cellIdx - 1] & 1) == 0) {
     drawing = true;
     if (!wasDrawing) {
      startX = (cursorX - fieldLeft) / 12 - 1;
      startY = (cursorY - fieldTop) / 12;
     }
    }
   } else if (dirY > 0) {
    if (cursorY < fieldTop + fieldHeight && (cellFlags[cellIdx] & 2) == 0) {
     drawing = true;
     if (!wasDrawing) {
      startX = (cursorX - fieldLeft) / 12;
      startY = (cursorY - fieldTop) / 12;
     }
    }
   } else if (dirY < 0) {
    if (cursorY > fieldTop && (cellFlags[cellIdx - cols] & 2) == 0) {
     drawing = true;
     if (!wasDrawing) {
      startX = (cursorX - fieldLeft) / 12;
      startY = (cursorY - fieldTop) / 12 - 1;
     }
    }
   }
   // Opens a new line piece at the current point, which the movement code below stretches.
   if (drawing && currentLine == null) {
    activeLines.addElement(currentLine = new Segment(cursorX, cursorY, cursorX, cursorY));
   }
  }
  // At speed 1 the cursor reaches the next grid point every 12 frames, about once a second at 12
  // fps.
  if (cursorX < fieldLeft + fieldWidth && dirX > 0) {
   cursorX += speed;
   if (currentLine != null) {
    currentLine.x2 = cursorX;
   }
  } else if (cursorX > fieldLeft && dirX < 0) {
   cursorX -= speed;
   if (currentLine != null) {
    currentLine.x2 = cursorX;
   }
  }

  if (cursorY < fieldTop + fieldHeight && dirY > 0) {
   cursorY += stepY;
   if (currentLine != null) {
    currentLine.y2 = cursorY;
   }
  } else if (cursorY > fieldTop && dirY < 0) {
   cursorY -= stepY;
   if (currentLine != null) {
    currentLine.y2 = cursorY;
   }
  }
  // Reaching the target ends the level before the timer advances.
  if (percentFilled >= targetPercent) {
   completeFill();
   return;
  }
  fillTimeMs += deltaMs;
  // Caps the level timer at 5999 s so the scoring loop stays bounded.
  if (fillTimeMs > (100 * 60 - 1) * 1000) {
   fillTimeMs = (100 * 60 - 1) * 1000;
  }
  frameCounter++;
 }

 /**
  * Reads and clears the score earned so far, divided by 10.
  */
 public int takeScoreDelta() {
  int value = scoreAccum;
  scoreAccum = 0;
  return value / 10;
 }

 /**
  * In play the background buffer is copied first and the moving parts are drawn over it. Other
  * states use the loading or overlay painting.
  */
 public void renderFrame(Graphics g) {
  if (getState() == 2) {
   g.setStrokeStyle(Graphics.SOLID);
   g.setColor(0xFF0000);
   g.setClip(0, 0, getWidth(), getHeight());
   // During play the field image comes from backBuffer. In the level-complete state the full image
   // is drawn straight from tileMap.
   if (!filling) {
    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setColor(0xFF8000);
    for (int i = 0; i < activeLines.size(); i++) {
     Segment s = (Segment) activeLines.elementAt(i);
     g.drawLine(s.x1, s.y1, s.x2, s.y2);
    }
    // The older ball line is drawn at 0x0090FF; each later one is dimmed to 9/10, so the newer one
    // is 0x0081E5.
    int green = 0x90;
    int blue = 0xFF;
    for (int i = 0; i < ballPaths.size(); i++) {
     g.setColor((green << 8) + blue);
     green = green * 9 / 10;
     blue = blue * 9 / 10;
     Segment s = (Segment) ballPaths.elementAt(i);
     g.drawLine(s.x1, s.y1, s.x2, s.y2);
    }
    g.setColor(0xFFFF00);
    int radius = 5;
    // The cursor's radius cycles 5, 6, 8, 6 px, changing every two frames.
    switch (frameCounter / 2 % 4) {
     case 0:
      break;
     case 1:
     case 3:
      radius = radius * 134 / 100;
      break;
     case 2:
      radius = radius * 134 * 134 / 10000;
    }
    g.fillArc(cursorX - radius / 2, cursorY - radius / 2, radius, radius, 0, 360);
    // Redrawing the buffer after the copy means field changes appear one frame later.
    if (redraw) {
     drawField(backGraphics);
     redraw = false;
    }
    if (drawExtras) {
     drawHud(g);
    }
   } else {
    tileMap.draw(g);
    drawHud(g);
   }
   // Up to five rings grow 10 px per frame since the loss, each older ring at 8/10 of the previous
   // grey, with random arcs; a wideBrush of 0 or more draws them at a quarter size.
   if (lostLife && !gameOver) {
    if (trailSizes.size() == 5) {
     trailSizes.removeElementAt(0);
    }
    trailSizes.addElement(new Integer((frameCounter - frameAtStart) * 5 * 2));
    int grey = 0xFF;
    for (int k = trailSizes.size() - 1; k >= 0; k--) {
     g.setColor((grey << 16) + (grey << 8) + grey);
     int size = ((Integer) trailSizes.elementAt(k)).intValue();
     if (wideBrush >= 0) {
      size >>= 2;
     }
     g.drawArc(cursorX - size / 2, cursorY - size / 2, size, size, MainMidlet.random(360), MainMidlet.random(360));
     grey = grey * 8 / 10;
    }
   }
  } else {
   paintLoading(g);
  }
 }

 /**
  * Clears the whole buffer, draws the dotted grid, captured tiles, red border and finished lines
  * clipped to the field, then the HUD.
  */
 public void drawField(Graphics g) {
  g.setColor(0x000000);
  g.setClip(0, 0, screenWidth, screenHeight);
  g.fillRect(0, 0, screenWidth, screenHeight);
  g.setClip(fieldLeft, fieldTop, fieldWidth, fieldHeight);
  g.setStrokeStyle(Graphics.DOTTED);
  g.setColor(0x808080);
  for (int i = 1; i < fieldHeight / 12; i++) {
   g.drawLine(fieldLeft, fieldTop + i * 12, fieldLeft + fieldWidth - 1, fieldTop + i * 12);
  }
  for (int i = 1; i < fieldWidth / 12; i++) {
   g.drawLine(fieldLeft + i * 12, fieldTop, fieldLeft + i * 12, fieldTop + fieldHeight);
  }
  tileMap.draw(g);
  g.setStrokeStyle(Graphics.SOLID);
  g.setColor(0xFF0000);
  g.drawRect(fieldLeft, fieldTop, fieldWidth - 1, fieldHeight - 1);
  for (int i = 0; i < drawnLines.size(); i++) {
   Segment s = (Segment) drawnLines.elementAt(i);
   g.drawLine(s.x1, s.y1, s.x2, s.y2);
  }
  drawHud(g);
 }

 /**
  * Uses the strip below the field. The target percentage is right-aligned, the current percentage
  * sits 5 px to its left, and lives are drawn as 5-px dots 10 px apart.
  */
 public void drawHud(Graphics g) {
  infoHeight = screenHeight - fieldTop - fieldHeight;
  g.setClip(fieldLeft, fieldTop + fieldHeight, fieldWidth, infoHeight);
  g.setColor(0xFF0000);
  g.fillRect(fieldLeft, fieldTop + fieldHeight, fieldWidth, infoHeight);
  g.setFont(hudFont);
  if (!gameOver) {
   g.setColor(0x808080);
   g.drawString(targetPercent + "%", -2 + fieldLeft + fieldWidth, fieldTop + fieldHeight + (infoHeight - hudFont.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
   g.setColor(0xFFFFFF);
   // During level complete the current percentage blinks, two frames on and two off.
   if (!filling || (frameCounter % 4) < 2) {
    g.drawString(percentFilled + "%", -2 + fieldLeft + fieldWidth - hudFont.stringWidth(targetPercent + "%") - 5, fieldTop + fieldHeight + (infoHeight - hudFont.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
   }
   g.setColor(0xFFFF00);
   for (int i = 0; i < lives; i++) {
    g.fillArc(fieldLeft + i * 2 * 5, fieldTop + fieldHeight + (infoHeight - 5) / 2, 5, 5, 0, 360);
   }
  } else {
   g.setColor(0xFFFFFF);
   g.drawString(getString(203), getWidth() / 2, fieldTop + fieldHeight + (infoHeight - hudFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
  }
 }

 /**
  * Starts at level*1000 and, every 10 s, removes base/10, then base/11, and so on. At level 1
  * after 25 s: 1000-100 = 900, then 900-81 = 819.
  */
 private long computeDecay(long elapsedSeconds) {
  long base = level * 1000;
  int decay = 10;
  int ticks = (int) (elapsedSeconds / 10);
  while ((ticks--) > 0) {
   base -= base / decay++;
  }
  return base;
 }
 
 /**
  * Soft-key handling runs first, so leaving play happens before any move is queued.
  */
 public void handleKeyEvent(long keys){
  handleInput(keys);
  // With altControls, the digit bits are remapped: 0x3 becomes up, 0xc left, 0xf0 down and 0x300
  // right. Each result has no low bits, so only the first match applies.
  if(altControls){
   if((keys&0x3L)!=0){keys=0x40000L;}
   if((keys&0xcL)!=0){keys=0x10000L;}
   if((keys&0xf0L)!=0){keys=0x80000L;}
   if((keys&0x300L)!=0){keys=0x20000L;}
  }else{
   // Otherwise the diagonal digits (bits 0x28a) are ignored.
   if((keys&0x28aL)!=0){keys=0;}
  }
  // Soft key 0x4000 has already been handled.
  if ((keys & 0x4000L) > 0) {
   return;
  }
  // pointerDirs bits also count as directions: 2 up, 8 down, 4 left, 1 right. Up and left are
  // queued only when not on the top or left border. With no direction, fire (bit 0x100000, or bit
  // 0x8000 from key -6) starts the next level after a completed one, or asks for a retry after
  // game over.
  if((keys & 0x40000L) + (pointerDirs&2)!= 0 && !lostLife) {
   if(cursorY>fieldTop){
    pendingMoveY = -1;
   }
   pendingMoveX = 0;
  } else if ((keys & 0x80000L) + (pointerDirs&8) != 0 && !lostLife) {
   pendingMoveY = 1;
   pendingMoveX = 0;
  } else if ((keys & 0x10000L) + (pointerDirs&4) != 0 && !lostLife) {
   if(cursorX>fieldLeft){
    pendingMoveX = -1;
   }
   pendingMoveY = 0;
  } else if ((keys & 0x20000L) + (pointerDirs&1) != 0 && !lostLife) {
   pendingMoveX = 1;
   pendingMoveY = 0;
  } else if ((keys & 0x108000L) != 0 && filling) {
   startLevel(++level);
  } else if ((keys & 0x108000L) != 0 && gameOver) {
   retryPending = true;
  }
  // Any direction key cancels a direction given by a tap.
  if ((keys & 0xf0000L) != 0) {
   pointerDirs=0;
  }
  // after '*', a matching key sequence followed by '5' completes the level
  if (cheatArmed) {
   if (cheatMatched && (keys & 0x20L) != 0) {
    completeFill();
    cheatArmed = false;
    cheatMatched = false;
    return;
   }
   if ((keys & 0x4L) != 0) {
    keyCode = 0;
   } else if ((keys & 0x10L) != 0) {
    keyCode = 1;
   } else if ((keys & 0x40L) != 0) {
    keyCode = 2;
   }
   // Each key pressed while armed adds a 4-bit code, so the low 28 bits hold the last seven; a key
   // matching none of the tested bits repeats the previous code.
   keyBuffer = (keyBuffer << 4) | keyCode;
   if ((keyBuffer & 0xFFFFFFF) == 0x1022121) {
    cheatMatched = true;
   }
  }
  // Arming comes after the check above, so the '*' press that arms is itself not added to the
  // buffer.
  if ((keys & 0x400L) != 0) {
   cheatArmed = true;
  }
 }

 protected void pointerDragged(int x, int y) {
  super.pointerDragged(x, y);
 }

 protected void pointerReleased(int x, int y) {
  super.pointerReleased(x, y);
 }

 /**
  * Sends fire first, which can start the next level or a retry. Then it turns the tap into one
  * direction, in the order left, right, up, down. A direction counts only when the tap is more
  * than cols pixels off the cursor horizontally or rows pixels vertically.
  */
 protected void pointerPressed(int x, int y) {
  handleKeyEvent(0x100000L);
  pointerDirs=0;
  if(x<cursorX-cols&&pendingMoveX==0&&pointerDirs==0){
   pointerDirs|=4;
  }
  if(x>cursorX+cols&&pendingMoveX==0&&pointerDirs==0){
   pointerDirs|=1;
  }
  if(y<cursorY-rows&&pendingMoveY==0&&pointerDirs==0) {
   pointerDirs|=2;
  }
  if(y>cursorY+rows&&pendingMoveY==0&&pointerDirs==0){
   pointerDirs|=8;
  }
  // An empty key mask makes handleKeyEvent read only the new pointerDirs.
  handleKeyEvent(0);
  super.pointerPressed(x, y);
 }
}
