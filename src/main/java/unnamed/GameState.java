/*
 * Runs the menu and front-end screens of a Nokia full-screen canvas game. One byte, gameState,
 * names the current screen. Each call to updateState reads the held keys, moves a cursor
 * (currentItem or cursorIndex) and may switch gameState. mark remembers the screen that a shared
 * screen goes back to. The results of these screens are left in choices, opponentOrder, mode,
 * soundMode and the key and ranking tables. drawText draws strings from bitmap font sheets held
 * in images, using a per-font cell size from cellWidths and cellHeights.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable {
   private int framesSinceResume = 0;
   public static int loadTotal = 0;
   public static int loadProgress = 0;
   public static int hitFlash = 0;
   private int selectionBlink = 0;
   private int healthBonus = 0;
   private int timeBonus = 0;
   private int perfectRounds = 0;
   private int perfectMatches = 0;
   private int matchesWon = 0;
   private Midlet midlet;
   /**
    * Starts at 0 and becomes 1 on the first play choice from screen 12 or 20; while it is 0, the
    * first main-menu item opens screen 20 instead of screen 12.
    */
   private byte superHintState = 0;
   /**
    * Changed only on screen 24 in mode 6, in steps of 5 and kept within 60..180.
    */
   private int timeLimitSeconds = 60;
   private int levelIndex;
   private boolean keepProgress = false;
   private static Image[] images;
   /**
    * Serves as the upper bound for currentItem when moving right on screens 13 and 19, and is
    * tested against 0, 4 and "below 4" when leaving screens 17 and 18.
    */
   private byte unlockedCount = 0;
   /**
    * Used as an index into opponentOrder on screen 17, so it must be within 0..3 when that path runs;
    * screen 12 sets it to 0.
    */
   private byte ladderStage = -1;
   /**
    * Holds four slot values that resetSlots rebuilds; element 0 is copied into choices[1] after
    * most level picks.
    */
   private byte[] opponentOrder;
   /**
    * Holds up to two picks, with -1 marking an empty pick; in modes 3 and above, screen 13 fills
    * both entries one after the other.
    */
   public static byte[] choices = new byte[2];
   private int[] saveData;
   private Engine engine;
   private boolean confirmed = false;
   private boolean loaded = false;
   public static Thread gameThread;
   public static boolean stopRequested = false;
   /**
    * Selects which branch updateState runs; every screen change is an assignment to this field.
    */
   public static byte gameState = 0;
   /**
    * Modes 0 to 2 take a single pick on screen 13; modes 3 and up (screen 16 sets 4, 5 or 6) take
    * two picks.
    */
   private static byte mode;
   private byte previousState = -1;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Normally the highlighted entry; on screen 19 it is the submenu level instead (0, 1, 3, 10, 20
    * or 30).
    */
   private int currentItem = 0;
   public static byte soundMode = 2;
   /**
    * Compared against key codes on screen 19; only the codes for digits, star and pound are bound
    * from it.
    */
   private int lastKeyCode = 0;
   /**
    * Maps each action index to a key code; getKeyName looks names up through it, and screen 19
    * refuses to bind the same code twice.
    */
   private static int[] keyCodes;
   /**
    * Per-slot values written on screen 19 as cursorIndex + 10; altSpecialMoves gets cursorIndex +
    * 13 instead.
    */
   private static int[] specialMoves;
   private static int[] altSpecialMoves;
   /**
    * Slot picked on screen 19 level 10, or the ranking table picked on screen 23 and then used by
    * screen 14.
    */
   private static int editSlot = 0;
   private static int editRow = 0;
   public static int[][] playerStats = new int[2][18];
   private int previewTick = 0;
   private int phaseTimer = 0;
   private byte roundNumber = 1;
   private int tutorialStep = 0;
   private int leftTapTimer = 0;
   private int rightTapTimer = 0;
   private static int aiLevel = 0;
   /**
    * Row 0 is used in mode 0 and row 1 otherwise; screen 15 writes levelIndex here and the entered
    * name into nameTable at highScoreRank.
    */
   private static int[][] scoreTable;
   private static String[][] nameTable;
   /**
    * Second cursor that scrolls lists and chooses within submenus; on screen 3 it selects table 0
    * or 1.
    */
   public static int cursorIndex = 0;
   private String enteredName = "";
   /**
    * Counts the picks made on screen 13 in two-pick modes; it stays within 0..2.
    */
   private int flashCount = 0;
   /**
    * Ranking position being named on screen 15, or -1 when there is none; it must be a valid
    * column when that screen commits.
    */
   private int highScoreRank = -1;
   private static int[] cellWidths;
   private static int[] cellHeights;
   /**
    * Return target: screens 17 and 27 jump back to the screen stored here.
    */
   private byte mark = 0;
   public static final short[] spriteCounts;
   static byte replayState;
   private static byte blinkFrame;
   /**
    * Set to 10 (with messageId set to 154) when a duplicate key binding is refused; while it is
    * nonzero, screen 12 ignores up, down, action and right soft.
    */
   private byte messageTicks = 0;
   private int messageId = 0;
   /**
    * Set true at the start of every updateState call and cleared on any frame where a list scroll
    * moved cursorIndex.
    */
   private boolean autoClearKeys = true;

   // Draws text from a bitmap font sheet laid out 13 glyphs per row.
   private void drawText(Graphics graphics, String text, int x, int y, int anchor, int color, int font) {
      // Picks the sheet: 0 or 1 depending on whether color equals that one value, plus 6 for font
      // 1. Fonts 2 and 0 override this with fixed sheets 8 and 9, so color only matters for the
      // other fonts.
      int sheet = color == 12303291?0:1;
      if(font == 1) {
         sheet += 6;
      }

      if(font == 2) {
         sheet = 8;
      }

      if(font == 0) {
         sheet = 9;
      }

      // The first pass sums charMetric over the raw characters with the flag false, giving the
      // width used for alignment.
      int width = 0;
      char[] measuredChars = text.toCharArray();
      for(int n = 0; n < measuredChars.length; ++n) {
         width += charMetric(measuredChars[n], false, font);
      }

      // 24 is Graphics.RIGHT|TOP and 17 is HCENTER|TOP. For example, a 40-pixel string at x 100
      // starts at 80 when centred, and at 100 - 40 - 2 = 58 when right-aligned.
      if(anchor == 24) {
         x = x - width - 2;
      } else if(anchor == 17) {
         x -= width >> 1;
      }

      char[] chars = text.toCharArray();
      int count = chars.length;

      for(int n = 0; n < count; ++n) {
         char glyph;
         // Characters at or below the space code are not drawn, but they still advance x by their
         // raw metric.
         if((glyph = chars[n]) > 32) {
            glyph = mapChar(glyph, font);
            // Clips to one cell and draws the whole sheet shifted so that the wanted glyph lands
            // at x,y. For glyph 15 with 8x10 cells, that is column 2 and row 1, so the sheet is
            // drawn at x-16, y-10; 20 is TOP|LEFT.
            graphics.setClip(x, y, cellWidths[font], cellHeights[font]);
            graphics.drawImage(images[sheet], x - glyph % 13 * cellWidths[font], y - glyph / 13 * cellHeights[font], 20);
         }

         x += charMetric(glyph, true, font);
      }

      // Restores the full-screen clip so later drawing is not confined to the last glyph cell.
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   public final String getKeyName(int index) {
      // index points into keyCodes rather than being a key code; on screen 2, indices 0 to 3 get a
      // direction suffix, for example index 1 gets "/left".
      String name = super.getKeyName(keyCodes[index]);
      if(gameState == 2) {
         switch(index) {
            case 0:
               name = name + "/up";
               break;
            case 1:
               name = name + "/left";
               break;
            case 2:
               name = name + "/right";
               break;
            case 3:
               name = name + "/down";
            default:
         }
      }

      return name;
   }

   public final int getGameAction(int keyCode) {
      try {
         // Canvas.getGameAction throws IllegalArgumentException for a code that is not a valid
         // key; it is mapped to -1 so callers need no catch.
         return super.getGameAction(keyCode);
      } catch (IllegalArgumentException ignored) {
         return -1;
      }
   }

   private final int previousIndex(int last) {
      // Wraps around: with last 7, item 0 moves to 7, and nextIndex(7) takes item 7 back to 0.
      return this.currentItem > 0?this.currentItem - 1:last;
   }

   private final int nextIndex(int last) {
      return this.currentItem < last?this.currentItem + 1:0;
   }

   // Handles key input for the current screen; returns false when the player chose to quit.
   private boolean updateState() {
      this.autoClearKeys = true;
      // Screen 20 offers two items; item 1 goes to screen 12.
      if (gameState == 20) {
         if (isUpHeld()) {
            this.currentItem = previousIndex(1);
         }

         if (isDownHeld()) {
            this.currentItem = nextIndex(1);
         }

         if (isActionHeld()) {
            clearKeyStates();
            if (this.currentItem == 0) {
               if (this.superHintState == 0) {
                  this.superHintState = 1;
               }

               mode = 1;
               // currentItem is 0 here, so choices[0] becomes 0, resetSlots(-1) leaves {1,2,3,4},
               // and choices[1] becomes 1.
               choices[0] = (byte)this.currentItem;
               resetSlots((byte)(this.currentItem - 1));
               choices[1] = opponentOrder[0];
               gameState = 30;
            } else {
               gameState = 12;
            }
         }
      } else if (gameState == 5) {
         if (isUpHeld()) {
            this.currentItem = previousIndex(1);
         }

         if (isDownHeld()) {
            this.currentItem = nextIndex(1);
         }

         if (isActionHeld()) {
            clearKeyStates();
            if (this.currentItem == 0) {
               gameState = 21;
            } else {
               gameState = 22;
            }
         }

         if (isRightSoftHeld()) {
            gameState = 0;
         }
      } else if (gameState == 0) {
         // The main menu has eight entries, 0..7, and wraps at both ends.
         if (isUpHeld()) {
            this.currentItem = previousIndex(7);
         }

         if (isDownHeld()) {
            this.currentItem = nextIndex(7);
         }

         if (isActionHeld()) {
            if (this.currentItem == 0) {
               this.confirmed = false;
               gameState = 12;
               if (this.superHintState == 0) {
                  gameState = 20;
               }
            } else if (this.currentItem == 5) {
               openFullGameUrl();
               this.currentItem = 0;
            } else if (this.currentItem == 6) {
               try {
                  Midlet app = this.midlet;
                  // Asks the platform to open the GET_MORE_GAMES application property; any
                  // exception is ignored and the cursor goes back to the top.
                  app.platformRequest(app.getAppProperty("GET_MORE_GAMES"));
               } catch (Exception ignored) {
                  ;
               }

               this.currentItem = 0;
            } else if (this.currentItem == 7) {
               gameState = 6;
               this.mark = 0;
            } else {
               // Entries 1 to 4 map to screens 2 to 5; for example, entry 2 opens screen 3.
               gameState = (byte)(this.currentItem + 1);
               this.mark = 0;
            }
         }
      } else if (gameState == 27) {
         if (isUpHeld()) {
            this.currentItem = previousIndex(1);
         }

         if (isDownHeld()) {
            this.currentItem = nextIndex(1);
         }

         if (isActionHeld()) {
            // Item 0 opens the full-game page and stays here; otherwise the stored mark decides
            // where to go.
            if (this.currentItem == 0) {
               openFullGameUrl();
            } else if (this.mark == 26) {
               try {
                  (new Timer()).schedule(new BuyMenuTask(this), 500L);
               } catch (Exception ignored) {
                  ;
               }

               gameState = 0;
            } else if (this.mark == 17) {
               // mark 17 means screen 17 sent us here; this rebuilds that screen with mark 12, so
               // its back key then leads to screen 12.
               mode = 0;
               gameState = 17;
               this.mark = 12;
               this.leftTapTimer = 0;
               this.tutorialStep = 0;
               this.rightTapTimer = 0;
            } else {
               gameState = this.mark;
            }
         }
      } else if (gameState == 3) {
         if (isRightSoftHeld()) {
            gameState = 0;
         }

         if (isLeftHeld()) {
            cursorIndex = 0;
         }

         if (isRightHeld()) {
            cursorIndex = 1;
         }
      } else if (gameState == 15) {
         // Left and right wrap over the 26 letters; up and down move a whole row of 9.
         if (isLeftHeld()) {
            this.currentItem = previousIndex(25);
         }

         if (isRightHeld()) {
            this.currentItem = nextIndex(25);
         }

         if (isDownHeld()) {
            this.currentItem += 9;
         }

         if (isUpHeld()) {
            this.currentItem -= 9;
         }

         if (isFireHeld() && this.enteredName.length() < 4) {
            // currentItem + 65 maps 0..25 to 'A'..'Z', and the name is capped at 4 letters.
            this.enteredName = this.enteredName + (char)(this.currentItem + 65);
         } else if (isRightSoftHeld() && !isFireHeld() && this.enteredName.length() > 0) {
            this.enteredName = this.enteredName.substring(0, this.enteredName.length() - 1);
         }

         // Up or down can leave the range, for example 20 + 9 = 29, so the value goes through
         // Engine.clamp with bounds 0 and 25 after the keys are handled.
         this.currentItem = Engine.clamp(this.currentItem, 0, 25);
         // A commit needs action held and fire not held, so a frame that typed a letter never also
         // commits.
         if (isActionHeld() && !isFireHeld()) {
            if (this.enteredName.length() == 0) {
               this.enteredName = "ANON";
            }

            // The ranking row follows mode, and the same value leaves screen 3 showing the table
            // that was just written.
            cursorIndex = mode == 0 ? 0 : 1;
            nameTable[cursorIndex][this.highScoreRank] = this.enteredName;
            scoreTable[cursorIndex][this.highScoreRank] = this.levelIndex;
            this.highScoreRank = -1;
            gameState = 3;
            this.previousState = gameState;
            this.enteredName = "";
         }
      } else if (gameState == 8) {
         if (isRightSoftHeld()) {
            gameState = 7;
         }

         if (isActionHeld()) {
            gameState = 18;
         }

         if (isUpHeld()) {
            --cursorIndex;
            this.autoClearKeys = false;
         }

         if (isDownHeld()) {
            ++cursorIndex;
            this.autoClearKeys = false;
         }

         // Left and right step currentItem within 0..4, but only while mark is 0, and each step
         // resets cursorIndex.
         if (isLeftHeld() && this.currentItem > 0 && this.mark == 0) {
            cursorIndex = 0;
            --this.currentItem;
         }

         if (isRightHeld() && this.currentItem < 4 && this.mark == 0) {
            cursorIndex = 0;
            ++this.currentItem;
         }
      } else if (gameState == 18) {
         if (isActionHeld()) {
            gameState = 30;
         }

         // The back key works here only in this exact state; unlockedCount 0 returns to screen 8, while
         // unlockedCount 4 clears the first pick and reopens screen 13.
         if (isRightSoftHeld() && (this.unlockedCount == 4 || this.unlockedCount == 0) && this.ladderStage == 0 && this.roundNumber == 1 && mode == 0) {
            if (this.unlockedCount == 0) {
               gameState = 8;
            } else {
               choices[0] = -1;
               gameState = 13;
            }
         }

         if (isUpHeld()) {
            --cursorIndex;
            this.autoClearKeys = false;
         }

         if (isDownHeld()) {
            ++cursorIndex;
            this.autoClearKeys = false;
         }
      } else if (gameState == 21 || gameState == 22) {
         if (isRightSoftHeld()) {
            gameState = 5;
         }

         if (isUpHeld()) {
            --cursorIndex;
            this.autoClearKeys = false;
         }

         if (isDownHeld()) {
            ++cursorIndex;
            this.autoClearKeys = false;
         }
      } else if (gameState == 7) {
         if (isRightSoftHeld()) {
            gameState = 17;
         }

         if (isActionHeld()) {
            gameState = 8;
         }

         if (isUpHeld()) {
            --cursorIndex;
            this.autoClearKeys = false;
         }

         if (isDownHeld()) {
            ++cursorIndex;
            this.autoClearKeys = false;
         }
      } else if (gameState == 2) {
         // Scrolls in steps of 5, bounded to 0..60 when starting from a multiple of 5.
         if (isUpHeld() && cursorIndex > 0) {
            cursorIndex -= 5;
            this.autoClearKeys = false;
         }

         if (isDownHeld() && cursorIndex < 60) {
            cursorIndex += 5;
            this.autoClearKeys = false;
         }

         if (isRightSoftHeld()) {
            gameState = 0;
         }
      } else if (gameState == 19) {
         if (isLeftHeld()) {
            // Left and right move cursorIndex within 0..unlockedCount on every level except 3 and those
            // of 20 and above.
            if (this.currentItem != 3 && this.currentItem < 20) {
               if (cursorIndex > 0) {
                  --cursorIndex;
               }
            }
         } else if (isRightHeld()) {
            if (this.currentItem != 3 && this.currentItem < 20) {
               if (cursorIndex < this.unlockedCount) {
                  ++cursorIndex;
               }
            }
         } else if (isRightSoftHeld()) {
            // Goes back one level: 30 to 20 and 20 to 10, 10 to level 0, level 3 rebuilds its
            // arrays through initArrays, and levels 0 and 1 leave for screen 4.
            if (this.currentItem < 2) {
               gameState = 4;
            } else if (this.currentItem == 3) {
               initArrays();
               cursorIndex = 0;
            } else if (this.currentItem == 10) {
               gameState = 19;
               this.currentItem = 0;
               cursorIndex = 0;
            } else if (this.currentItem > 10) {
               gameState = 19;
               this.currentItem -= 10;
               cursorIndex = 0;
            }
         } else if (!isActionHeld()) {
            // This navigation branch runs only when action is not held.
            if (isDownHeld()) {
               if (this.currentItem < 10) {
                  int duplicate = 0;
                  int other;
                  if (this.currentItem < 1) {
                     ++this.currentItem;
                  } else if (cursorIndex < 7) {
                     // On the binding level, down advances only if the code at cursorIndex differs
                     // from every earlier entry; otherwise input is blocked.
                     for(other = 0; other < cursorIndex; ++other) {
                        if (keyCodes[cursorIndex] == keyCodes[other]) {
                           duplicate = 1;
                        }
                     }

                     if (duplicate == 0) {
                        ++cursorIndex;
                     } else {
                        this.messageTicks = 10;
                        this.messageId = 154;
                     }
                  }
               } else if (this.currentItem >= 20) {
                  // Level 20 lets cursorIndex range over 0..1, and level 30 over 0..2.
                  if (this.currentItem < 30) {
                     if (cursorIndex < 1) {
                        ++cursorIndex;
                     }
                  } else if (this.currentItem < 40 && cursorIndex < 2) {
                     ++cursorIndex;
                  }
               }
            } else if (isUpHeld()) {
               if (this.currentItem < 10) {
                  if (this.currentItem <= 1 && this.currentItem > 0) {
                     --this.currentItem;
                  }
               } else if (this.currentItem >= 20) {
                  if (this.currentItem < 30) {
                     if (cursorIndex > 0) {
                        --cursorIndex;
                     }
                  } else if (this.currentItem < 40 && cursorIndex > 0) {
                     --cursorIndex;
                  }
               }
            } else if (this.currentItem == 3 && cursorIndex < 8 && (this.lastKeyCode >= 48 && this.lastKeyCode <= 57 || this.lastKeyCode == 42 || this.lastKeyCode == 35)) {
               // Only digits, '*' and '#' can be bound, and each key only once
               int duplicate = 0;

               // Only earlier indices are checked, so the current index, and any later one, may be
               // overwritten with the new code.
               int other;
               for(other = 0; other < cursorIndex; ++other) {
                  if (this.lastKeyCode == keyCodes[other]) {
                     duplicate = 1;
                  }
               }

               if (duplicate == 0) {
                  keyCodes[cursorIndex] = this.lastKeyCode;
               } else {
                  this.messageTicks = 10;
                  this.messageId = 154;
               }
            }
         } else if (this.currentItem == 0) {
            // This chain is reached when action is held; level 0 then moves to level 3.
            this.currentItem = 3;
            cursorIndex = 0;
         } else if (this.currentItem == 1) {
            this.currentItem = 10;
            cursorIndex = 0;
         } else if (this.currentItem == 3 && cursorIndex == 7) {
            // With action held at the last entry, every pair is checked, and only a fully distinct
            // set returns to screen 2.
            boolean unique = true;

            for(int first = 0; first < keyCodes.length; ++first) {
               for(int second = first + 1; second < keyCodes.length; ++second) {
                  if (keyCodes[first] == keyCodes[second]) {
                     unique = false;
                  }
               }
            }

            if (unique) {
               gameState = 2;
               this.currentItem = 0;
               cursorIndex = 0;
            }
         } else if (this.currentItem == 10) {
            choices[0] = (byte)cursorIndex;
            // Reloads sheet 0 only if its buffer is missing or its length differs from
            // spriteCounts[cursorIndex].
            if (this.engine.buffers[0] == null || this.engine.buffers[0].length != spriteCounts[cursorIndex]) {
               loadSheet(0, false, cursorIndex);
               this.engine.prepareBuffer(0, this.engine.buffers[0].length, false);
            }

            editSlot = cursorIndex;
            this.currentItem = 20;
            cursorIndex = 0;
         } else if (this.currentItem == 20) {
            this.previewTick = 0;
            editRow = cursorIndex;
            this.currentItem = 30;
            cursorIndex = 0;
         } else if (this.currentItem == 30) {
            // For example, cursorIndex 2 stores 12 into specialMoves on row 0 and 15 into altSpecialMoves
            // otherwise; then the menu goes back to level 20.
            if (editRow == 0) {
               specialMoves[editSlot] = cursorIndex + 10;
            } else {
               altSpecialMoves[editSlot] = cursorIndex + 13;
            }

            this.currentItem -= 10;
            cursorIndex = 0;
         }
      } else if (gameState == 23) {
         if (isUpHeld()) {
            this.currentItem = previousIndex(1);
         }

         if (isDownHeld()) {
            this.currentItem = nextIndex(1);
         }

         if (isActionHeld()) {
            editSlot = this.currentItem;
            gameState = 14;
         }

         if (isRightSoftHeld()) {
            gameState = 4;
         }
      } else if (gameState == 4) {
         if (isUpHeld()) {
            this.currentItem = previousIndex(2);
         }

         if (isDownHeld()) {
            this.currentItem = nextIndex(2);
         }

         if (isActionHeld()) {
            if (this.currentItem == 0) {
               // Cycles 2 to 0, 0 to 1, and 1 to 2.
               soundMode = (byte)((soundMode + 1) % 3);
            } else if (this.currentItem == 1) {
               gameState = 23;
            } else if (this.currentItem == 2) {
               gameState = 19;
            }
         }

         if (isRightSoftHeld()) {
            gameState = 0;
         }
      } else if (gameState == 14) {
         if (isUpHeld()) {
            this.currentItem = previousIndex(1);
         }

         if (isDownHeld()) {
            this.currentItem = nextIndex(1);
         }

         if (isActionHeld()) {
            if (this.currentItem == 0) {
               // Table 0 reinitialises rankings A and shows them with cursorIndex 0; any other
               // table uses B and cursorIndex 1.
               if (editSlot == 0) {
                  cursorIndex = 0;
                  initRankingsA();
               } else {
                  cursorIndex = 1;
                  initRankingsB();
               }

               gameState = 3;
               this.previousState = gameState;
            } else if (this.currentItem == 1) {
               gameState = 23;
            }
         }
      } else if (gameState == 6) {
         if (isUpHeld()) {
            this.currentItem = previousIndex(1);
         }

         if (isDownHeld()) {
            this.currentItem = nextIndex(1);
         }

         if (isActionHeld()) {
            // Item 0 quits by returning false; item 1 schedules ExitMenuTask 500 ms later and
            // returns to the main menu.
            if (this.currentItem == 0) {
               return false;
            }

            try {
               (new Timer()).schedule(new ExitMenuTask(this), 500L);
            } catch (Exception ignored) {
               ;
            }

            gameState = 0;
         }
      } else if (gameState == 1) {
         this.loaded = false;
         if (isUpHeld() && this.currentItem > 0) {
            --this.currentItem;
         }

         if (isDownHeld() && this.currentItem < 1) {
            ++this.currentItem;
         }

         if (isActionHeld()) {
            // Item 0 leads to screen 12 and item 1 to screen 9.
            gameState = 9;
            if (this.currentItem == 0) {
               gameState = 12;
            }
         }

         if (isRightSoftHeld()) {
            gameState = 0;
         }
      } else if (gameState == 16) {
         if (isUpHeld()) {
            this.currentItem = previousIndex(2);
         }

         if (isDownHeld()) {
            this.currentItem = nextIndex(2);
         }

         if (isActionHeld()) {
            gameState = 24;
            blinkFrame = 0;
            // Items 0..2 become modes 4, 5 and 6, and both picks are cleared for two-pick
            // selection.
            mode = (byte)(this.currentItem + 1 + 3);
            choices[0] = -1;
            choices[1] = -1;
         }

         if (isRightSoftHeld()) {
            gameState = 12;
         }
      } else if (gameState == 24) {
         if (isUpHeld() && this.timeLimitSeconds < 180 && mode == 6) {
            this.timeLimitSeconds += 5;
         }

         if (isDownHeld() && this.timeLimitSeconds > 60 && mode == 6) {
            this.timeLimitSeconds -= 5;
         }

         if (isActionHeld()) {
            // Stores 16 as mark, so the back key on screen 17 returns here to screen 16.
            this.mark = 16;
            gameState = 17;
            blinkFrame = 0;
         }

         if (isRightSoftHeld()) {
            gameState = 16;
         }
      } else if (gameState == 17) {
         if (isUpHeld()) {
            this.currentItem = previousIndex(1);
         }

         if (isDownHeld()) {
            this.currentItem = nextIndex(1);
         }

         if (isActionHeld()) {
            if (this.currentItem == 0) {
               aiLevel = this.currentItem;
               blinkFrame = 0;
               gameState = 13;
               // In mode 0 with unlockedCount below 4, the level screen is skipped: choices are preset
               // from opponentOrder[ladderStage] and screen 7 opens instead.
               if (this.unlockedCount < 4 && mode == 0) {
                  choices[0] = 0;
                  resetSlots((byte)-1);
                  choices[1] = opponentOrder[this.ladderStage];
                  gameState = 7;
               }
            } else {
               // Storing 17 in mark lets screen 27's fallback path rebuild screen 17.
               this.mark = gameState;
               gameState = 27;
            }
         }

         if (isRightSoftHeld()) {
            gameState = this.mark;
         }
      } else {
         if (gameState == 25) {
            if (isUpHeld()) {
               this.currentItem = previousIndex(1);
            }

            if (isDownHeld()) {
               this.currentItem = nextIndex(1);
            }

            // Screen 25 returns unless action is held; item 1 goes back to screen 12, while item 0
            // resets bonuses and slots and then falls through to screen 17.
            if (!isActionHeld()) {
               return true;
            }

            if (this.currentItem != 0) {
               clearKeyStates();
               gameState = 12;
               return true;
            }

            resetBonuses();
            initSlots();
            clearKeyStates();
         } else {
            if (gameState == 12) {
               // The list has items 0..3 when saveData[0] is negative and 0..4 otherwise; up from the
               // top wraps to the last item.
               if (isUpHeld() && this.messageTicks == 0) {
                  if (this.currentItem > 0) {
                     --this.currentItem;
                  } else if (this.saveData[0] < 0) {
                     this.currentItem = 3;
                  } else {
                     this.currentItem = 4;
                  }
               }

               if (isDownHeld() && this.messageTicks == 0) {
                  // Down from the last item (3 or 4, by the same saveData[0] test) wraps to 0.
                  if((this.saveData[0] >= 0 || this.currentItem >= 3) && (this.saveData[0] < 0 || this.currentItem >= 4)) {
                     this.currentItem = 0;
                  } else {
                     ++this.currentItem;
                  }
               }

               if (isActionHeld() && this.messageTicks == 0) {
                  if (this.currentItem == 0) {
                     // These resets stay in effect, but the switch below always replaces the
                     // screen 13 set here.
                     if (this.superHintState == 0) {
                        this.superHintState = 1;
                     }

                     this.levelIndex = 0;
                     choices[0] = -1;
                     choices[1] = -1;
                     blinkFrame = 0;
                     gameState = 13;
                     this.mark = -1;
                  }

                  if (this.saveData[0] < 0) {
                     switch(this.currentItem) {
                     case 0:
                        this.ladderStage = 0;
                        resetBonuses();
                        mode = 0;
                        gameState = 17;
                        this.mark = 12;
                        this.leftTapTimer = 0;
                        this.tutorialStep = 0;
                        this.rightTapTimer = 0;
                        break;
                     case 1:
                     case 2:
                        this.ladderStage = 0;
                        resetBonuses();
                        mode = 0;
                        logDebug((Object)"here in BUY11111");
                        gameState = 27;
                        this.mark = 12;
                        break;
                     case 3:
                        mode = 1;
                        choices[0] = 0;
                        resetSlots((byte)-1);
                        choices[1] = opponentOrder[0];
                        gameState = 30;
                     }
                  } else {
                     switch(this.currentItem) {
                     case 0:
                        // The continue path calls syncSaveSlots(1) and keeps progress; for
                        // example, choices[0] 2 gives opponentOrder {1,0,3,4}.
                        syncSaveSlots(1);
                        resetSlots((byte)(choices[0] - 1));
                        mode = 0;
                        gameState = 30;
                        this.keepProgress = true;
                        this.leftTapTimer = 0;
                        this.tutorialStep = 0;
                        this.rightTapTimer = 0;
                        break;
                     case 1:
                        this.ladderStage = 0;
                        gameState = 25;
                        mode = 0;
                        this.mark = 12;
                        this.leftTapTimer = 0;
                        this.tutorialStep = 0;
                        this.rightTapTimer = 0;
                        break;
                     case 2:
                     case 3:
                        gameState = 27;
                        this.mark = 12;
                        break;
                     case 4:
                        this.ladderStage = 0;
                        mode = 1;
                        choices[0] = 0;
                        resetSlots((byte)-1);
                        choices[1] = opponentOrder[0];
                        gameState = 30;
                     }
                  }
               }

               if (isRightSoftHeld() && this.messageTicks == 0) {
                  gameState = 0;
               }

               return true;
            }

            // Screens with no branch of their own are left unchanged.
            if (gameState != 13) {
               return true;
            }

            // Once two picks exist, each call clears keys and increments phaseTimer. The
            // post-increment compares the old value, so the 22nd call (old value 21) moves to
            // screen 30.
            if (mode >= 3 && this.flashCount > 1) {
               clearKeyStates();
               if (this.phaseTimer++ > 20) {
                  gameState = 30;
               }
            }

            if (isLeftHeld() && this.currentItem > 0) {
               // Skips the item already taken as the first pick: with choices[0] 2 at item 3, left
               // lands on 1. A move is blocked when it would skip onto item 0, as with choices[0]
               // 0 at item 1.
               if (mode >= 3) {
                  if (this.currentItem - 1 != choices[0] || this.currentItem - 1 != 0) {
                     if (this.currentItem - 1 == choices[0]) {
                        this.currentItem -= 2;
                     } else {
                        --this.currentItem;
                     }
                  }
               } else {
                  --this.currentItem;
               }

               cursorIndex = 0;
            }

            if (isRightHeld() && this.currentItem < this.unlockedCount) {
               if (mode >= 3) {
                  // Mirrors the left move, using unlockedCount as the end that cannot be skipped past.
                  if (this.currentItem + 1 != choices[0] || this.currentItem + 1 != this.unlockedCount) {
                     if (this.currentItem + 1 == choices[0]) {
                        this.currentItem += 2;
                     } else {
                        ++this.currentItem;
                     }
                  }
               } else {
                  ++this.currentItem;
               }

               cursorIndex = 0;
            }

            if (isUpHeld()) {
               --cursorIndex;
            }

            if (isDownHeld()) {
               ++cursorIndex;
            }

            if (isActionHeld()) {
               switch(mode) {
               case 0:
               case 1:
               case 2:
                  // For example, item 2 sets choices[0] to 2, resetSlots(1) gives {1,0,3,4}, and
                  // choices[1] to 1; item 1 leaves opponentOrder[0] at 0. currentItem must not exceed
                  // 4 here.
                  choices[0] = (byte)this.currentItem;
                  resetSlots((byte)(this.currentItem - 1));
                  choices[1] = opponentOrder[0];
                  gameState = 30;
                  if (mode == 0) {
                     gameState = 18;
                  }
                  break;
               default:
                  // The first pick fills choices[0] and the second fills choices[1]. Repeating the
                  // first item clears choices[1] and undoes the count, so flashCount stays at 1.
                  if (this.flashCount < 2) {
                     choices[this.flashCount] = (byte)this.currentItem;
                  }

                  if (this.flashCount == 1 && choices[0] == this.currentItem) {
                     choices[this.flashCount] = -1;
                     --this.flashCount;
                  }

                  ++this.flashCount;
                  if (this.flashCount > 1) {
                     this.phaseTimer = 0;
                  }
               }
            }

            if (!isRightSoftHeld()) {
               return true;
            }

            // With exactly one pick, the back key cancels it and stays on this screen; otherwise
            // control falls through to screen 17.
            if (this.flashCount == 1 && mode >= 3) {
               this.currentItem = 0;
               this.flashCount = 0;
               choices[this.flashCount] = -1;
               return true;
            }
         }

         // Reached from screen 25 item 0 and from the back key on screen 13 when no single pick is
         // being cancelled.
         gameState = 17;
      }
      return true;
   }

   // Resets the slot order and clears the given slot, if any.
   private final void resetSlots(byte slot) {
      // A new array is built on each call. slot -1 keeps all four values, slot 0..3 zeroes one of
      // them, and slot 4 or above throws ArrayIndexOutOfBoundsException.
      this.opponentOrder = new byte[]{(byte)1, (byte)2, (byte)3, (byte)4};
      if(slot >= 0) {
         this.opponentOrder[slot] = 0;
      }

   }
}
