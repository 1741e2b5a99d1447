import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameConstants {
   public static int sharedValue = 0;
   public int blinkCounter = 0;
   public static Image[] images;
   public static int gameLevel = -1;
   private byte subState = 0;
   private TileMap boardRenderer;
   private int frameTick = 0;
   public static byte screenState = -6;
   public static byte gameMode;
   public static int screenWidth;
   public static int screenHeight;
   private int selectedIndex = 0;
   public static int[][] fighters = new int[2][18];
   private int subStep = 0;
   public static final int[] anchorOffsets = {76, 79, 76, 90, 80};
   public int groundY;
   public int bonusTimer = 0;
   public static int attackState = 0;
   public static short[][] drawCommands = new short[100][6];
   public static byte commandIndex = 0;
   public static byte finishedState = 1;
   public byte commandCount = 0;
   public byte cameraOffset = 0;
   public byte lastCommandIndex = -1;

   /**
    * Replays the draw-command list from commandIndex. Type 1 draws one sprite, type 0 (or below)
    * ends the pass, and any other type is a frame set whose parts are drawn one by one. The list
    * must hold an ending command, because stepping past the last entry wraps back to where this
    * pass started.
    */
   private void renderCommands() {
      frameTick = 21;
      boardRenderer.setupLayout();
      // 3 means the pass starts where the previous one did, so the position did not move since
      // last time; 2 means it moved.
      finishedState = commandIndex == lastCommandIndex ? (byte) 3 : (byte) 2;
      lastCommandIndex = commandIndex;

      // Commands are replayed as a ring; a command of type 0 ends the pass
      while (true) {
         if (drawCommands[commandIndex][0] == 1) {
            boardRenderer.drawSprite(drawCommands[commandIndex][1] + cameraOffset, drawCommands[commandIndex][2], drawCommands[commandIndex][3], drawCommands[commandIndex][4], drawCommands[commandIndex][5]);
         } else {
            if (drawCommands[commandIndex][0] < 2) {
               if (commandIndex < commandCount - 1) {
                  commandIndex++;
               } else {
                  commandIndex = lastCommandIndex;
               }
               break;
            }

            short s = GameConstants.spriteAnchorX[drawCommands[commandIndex][4]];
            short s1 = GameConstants.spriteAnchorY[drawCommands[commandIndex][4]];
            short s2 = drawCommands[commandIndex][3];
            short s3 = drawCommands[commandIndex][0];
            // The value returned here is used as the number of parts in frame s2 of set s3.
            int s4 = boardRenderer.isWalkable(s2, s3);

            // Each part takes 4 bytes: image index, x offset, y offset, unused
            for (int i = 0; i < s4; i++) {
               // Field 5 set to nonzero mirrors the frame. Part x offsets are then subtracted from
               // the anchor instead of added, and y is unchanged.
               if (drawCommands[commandIndex][5] == 0) {
                  boardRenderer.drawPart(
                     drawCommands[commandIndex][1] - s + (boardRenderer.frameParts[s3][s2][1 + 4 * i] & 255) + cameraOffset,
                     drawCommands[commandIndex][2] + (boardRenderer.frameParts[s3][s2][2 + 4 * i] & 255) - s1,
                     boardRenderer.frameParts[s3][s2][0 + 4 * i] & 255,
                     2,
                     drawCommands[commandIndex][5]
                  );
               } else {
                  boardRenderer.drawPart(
                     drawCommands[commandIndex][1] + s - (boardRenderer.frameParts[s3][s2][1 + 4 * i] & 255) + cameraOffset,
                     drawCommands[commandIndex][2] + (boardRenderer.frameParts[s3][s2][2 + 4 * i] & 255) - s1,
                     boardRenderer.frameParts[s3][s2][0 + 4 * i] & 255,
                     2,
                     drawCommands[commandIndex][5]
                  );
               }
            }
         }

         if (commandIndex < commandCount - 1) {
            commandIndex++;
         } else {
            commandIndex = lastCommandIndex;
         }
      }
   }

   private boolean isNear(int x1, int y1, int x2, int y2) {
      return Math.abs(x1 - x2) < 40;
   }

   private void resetEntities() {
      for (byte i = 0; i < 2; i++) {
         fighters[i][7] = 100;
      }
   }

   private void setupLayout(int fullReset) {
      if (fullReset != 0) {
         // A full reset allocates a fresh array before resetEntities sets field 7 to 100 for both
         // fighters. Without a reset, fields not written below keep their old values.
         fighters = new int[2][18];
      }

      fighters[0][1] = groundY - anchorOffsets[0];
      fighters[1][1] = groundY - anchorOffsets[0];
      // The fighters start 50 px either side of the map centre.
      fighters[0][0] = (boardRenderer.pixelWidth >> 1) - 50;
      fighters[0][3] = 1;
      fighters[1][0] = (boardRenderer.pixelWidth >> 1) + 50;
      if (fullReset != 0) {
         resetEntities();
      }

      for (byte i = 0; i < 2; i++) {
         fighters[i][9] = 0;
         fighters[i][10] = 0;
         fighters[i][8] = 0;
         fighters[i][13] = 1;
         fighters[i][14] = (int)elapsedSeconds();
         fighters[i][15] = 0;
         fighters[i][17] = 0;
      }

      // Centres the camera on the map. A 512 px map on a 240 px screen gives 136.
      bonusTimer = (boardRenderer.pixelWidth >> 1) - (screenWidth >> 1);
      boardRenderer.setCamera(bonusTimer, 20);
   }

   public void drawWrappedText(Graphics graphics, String text, int maxWidth, int maxLines, int y, int font) {
      try {
         maxLines--;
         int lastLine = -1;
         char[] chars = text.toCharArray();
         int length = text.length();
         // Sized from a rough 7 px per character plus slack. A maxWidth of 0 throws here, so the
         // catch below logs it and nothing is drawn.
         int[] lineEnds = new int[length * 7 / maxWidth + 50];
         int[] lineWidths = new int[lineEnds.length - 1];
         // lineEnds[k + 1] is the index just past line k. The -1 makes line 0 start at index 0.
         lineEnds[0] = -1;
         int lineSpacing = 1;
         int wordWidth = 0;

         // Break the text into lines at spaces; '^' forces a line break
         for (int i = 0; i < length; i++) {
            int width = this.charWidth(chars[i], false, font);
            if (chars[i] != ' ' && chars[i] != '^') {
               wordWidth += width;
            }

            if (i == length - 1 || chars[i] == ' ' || chars[i] == '^') {
               // A word that does not fit starts a new line; otherwise the separator's width is
               // added to the current line first.
               if (lastLine == -1 || lineWidths[lastLine] + wordWidth + width > maxWidth) {
                  lastLine++;
               } else {
                  lineWidths[lastLine] += width;
               }

               lineWidths[lastLine] += wordWidth;
               // The final character has no separator after it, so the end is moved past it to
               // keep it in the substring.
               lineEnds[lastLine + 1] = i == length - 1 ? i + 1 : i;
               wordWidth = 0;
               if (chars[i] == '^') {
                  chars[i] = ' ';
                  lastLine++;
               }
            }
         }

         StringBuffer buffer = new StringBuffer(0);
         if (attackState < 0) {
            attackState = 0;
         }

         // After the decrement, maxLines is the offset of the last visible row. attackState is the
         // scroll offset, clamped to [0, lastLine - maxLines]. For example, 10 lines with maxLines
         // 4 give lastLine 9 and a limit of 6, so lines 6..9 are shown.
         if (lastLine > maxLines) {
            if (attackState >= lastLine - maxLines) {
               attackState = lastLine - maxLines;
            }
         } else {
            attackState = 0;
         }

         for (int line = attackState; line <= attackState + maxLines; line++) {
            int color = 16098611;
            if (line < lastLine + 1 && line > -1) {
               buffer.setLength(0);
               buffer.insert(0, text.substring(lineEnds[line] + 1, lineEnds[line + 1]));
               if (buffer.length() > 0) {
                  if (screenState == 22) {
                     font = 1;
                  }

                  // '~' marks a highlighted line
                  if (buffer.charAt(0) == '~') {
                     buffer = buffer.deleteCharAt(0);
                     color = 16777215;
                     if (screenState == 22) {
                        font = 1;
                     }
                  }

                  if (buffer.charAt(0) == '`') {
                     buffer = buffer.deleteCharAt(0);
                  }

                  if (screenState != 13 && screenState != 8 && screenState != 18 && (screenState != 37 || gameLevel != 35 || gameMode != 0)) {
                     if (font == 2 && line == 1) {
                        // With font 2, the second line is drawn 15 px lower than the regular
                        // spacing.
                        this.drawString(graphics, buffer.toString().trim(), screenWidth >> 1, y + 15 + (line - attackState) * (lineSpacing * 16), 17, color, font);
                     } else {
                        this.drawString(graphics, buffer.toString().trim(), screenWidth >> 1, y + (line - attackState) * (lineSpacing * 16), 17, color, font);
                     }
                  } else {
                     this.drawString(graphics, buffer.toString().trim(), 65, y + (line - attackState) * 16, 20, color, font);
                  }
               }
            }
         }

         // Scroll arrows
         if (attackState < lastLine - maxLines) {
            if (screenState == 13 || screenState == 8 || screenState == 18) {
               graphics.drawImage(images[2], screenWidth - 128, screenHeight - 88, 17);
            } else if (screenState == 37 && gameLevel == 35 && gameMode == 0) {
               graphics.drawImage(images[2], screenWidth - 128, screenHeight - 80 + 5, 17);
            } else if (nowMillis() / 2 % 2 == 0) {
               graphics.drawImage(images[2], screenWidth >> 1, screenHeight - 32 - 3, 17);
            }
         }

         if (attackState > 0) {
            if (screenState == 13 || screenState == 8 || screenState == 18) {
               graphics.drawRegion(
                  images[2], 0, 0, images[2].getWidth(), images[2].getHeight(), 1, screenWidth - 120, screenHeight - 88, 17
               );
            } else if (screenState == 37 && gameLevel == 35 && gameMode == 0) {
               graphics.drawRegion(
                  images[2], 0, 0, images[2].getWidth(), images[2].getHeight(), 1, screenWidth >> 1, screenHeight - 80 + 5, 17
               );
            } else if (nowMillis() / 2 % 2 == 0) {
               graphics.drawRegion(images[2], 0, 0, images[2].getWidth(), images[2].getHeight(), 1, screenWidth >> 1, 32, 17);
            }
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("AUTOTEXT  ").append(e).toString());
      }
   }

   private void readMapHeader(DataInputStream stream) throws IOException {
      // Dimensions are stored as powers of two. Bytes 6 and 5 give 64 x 32 tiles, which with 8 px
      // tiles is 512 x 256 pixels.
      boardRenderer.columns = (short)(1 << stream.readUnsignedByte());
      boardRenderer.rows = (short)(1 << stream.readUnsignedByte());
      boardRenderer.pixelWidth = boardRenderer.columns << 3;
      boardRenderer.pixelHeight = boardRenderer.rows << 3;
      // Must follow the column and row assignment, since the tile count comes from them.
      boardRenderer.tiles = readShortArray(stream, boardRenderer.columns * boardRenderer.rows);
      // The ground sits 240 px above the bottom of the map.
      groundY = boardRenderer.pixelHeight - 240;
      boardRenderer.scrollMin = 0;
      boardRenderer.scrollMax = boardRenderer.pixelWidth - 0;
   }

   private static short[] readShortArray(DataInputStream stream, int count) throws IOException {
      short[] values = new short[count];

      for (int i = 0; i < count; i++) {
         // Values are big-endian; a short stream throws EOFException.
         values[i] = stream.readShort();
      }

      return values;
   }

   private void drawMenuItems(Graphics graphics, int first, int last, int centerY) {
      this.blinkCounter = (this.blinkCounter + 1) % 16;
      if (last - first > 1) {
         for (int item = first; item <= last; item++) {
            this.drawString(
               graphics,
               this.menuText(item),
               screenWidth >> 1,
               centerY
                  - 16
                  - ((last - first) * 16 >> 1)
                  + (item - first) * 16
                  + (selectedIndex == item - first ? 1 : 0),
               17,
               selectedIndex == item - first ? 16777215 : 16098611,
               1
            );
         }
      } else {
         // With few items the selected one blinks
         for (int item = first; item <= last; item++) {
            // blinkCounter runs 0..15, so the selected item shows for 2 ticks and hides for 2.
            // This only applies to two or fewer items.
            if (selectedIndex != item - first || this.blinkCounter / 2 % 2 == 0) {
               this.drawString(
                  graphics,
                  this.menuText(item),
                  screenWidth >> 1,
                  centerY
                     - 16
                     - ((last - first) * 16 >> 1)
                     + (item - first) * 16
                     + (selectedIndex == item - first ? 1 : 0),
                  17,
                  selectedIndex == item - first ? 16777215 : 16098611,
                  1
               );
            }
         }
      }
   }

   public void drawBackground(Graphics graphics, int variant) {
      graphics.setColor(0);
      // The screen is always cleared to black, even when the frame images are absent.
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if (images[5] != null) {
         // One corner image mirrored into all four corners
         graphics.drawImage(images[5], 0, 0, Graphics.LEFT | Graphics.TOP);
         // Transforms 2, 1 and 3 are mirror, vertical flip and 180° rotation, which fill the
         // right, bottom and opposite corners.
         graphics.drawRegion(images[5], 0, 0, images[5].getWidth(), images[5].getHeight(), 2, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
         graphics.drawRegion(images[5], 0, 0, images[5].getWidth(), images[5].getHeight(), 1, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
         graphics.drawRegion(images[5], 0, 0, images[5].getWidth(), images[5].getHeight(), 3, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
         if (screenState == 0
            || screenState == 4
            || screenState == 12
            || screenState == 16
            || screenState == 17
            || screenState == 5
            || screenState == 25
            || screenState == 14
            || screenState == 6
            || screenState == 23
            || screenState == 20) {
            // The top half ends at the screen centre, and a vertically flipped copy below
            // completes the picture.
            graphics.drawImage(images[6], (screenWidth >> 1) + images[6].getWidth() / 2, screenHeight >> 1, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawRegion(
               images[6], 0, 0, images[6].getWidth(), images[6].getHeight(), 1, (screenWidth >> 1) + images[6].getWidth() / 2, screenHeight >> 1, Graphics.RIGHT | Graphics.TOP
            );
         }

         if (screenState != 13 && screenState != 8) {
            // Left half plus its mirror meet at the centre line. The +7 pushes the bottom 7 px off
            // screen.
            graphics.drawImage(images[7], screenWidth >> 1, screenHeight + 7, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawRegion(images[7], 0, 0, images[7].getWidth(), images[7].getHeight(), 2, screenWidth >> 1, screenHeight + 7, Graphics.LEFT | Graphics.BOTTOM);
         }
      }
   }
}
