import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Game {
   private Image image;
   private Image[] images;
   private int[] imageIds;
   private int flags;
   private static GameCanvas canvas;
   private static boolean active = true;
   public static Display display;
   public static int screenHeight;
   private static Graphics bufferGraphics = null;
   private static String currentText = null;
   private static long startTime2;
   private static Thread loaderThread;
   private static String statusText;
   public static boolean drawEnabled = true;
   public static boolean enabled = true;
   static long fps;
   static long fpsDecimal;
   private static String touchHint = "Touch the screen";
   private static String demoText;
   private static String backText;
   private static Player currentPlayer;
   private static byte[] dataBytes;
   public static int frameKeys;
   public static int heldKeys;
   private static int dirtyFlags;
   private static char[] charsA;
   private static char[] charsB;
   public static int levelH;
   private static char[] charsC;
   private static char[] charsD;
   private static char[] charsE;
   private static char[] charsF;
   private static char[] charsG;
   private static char[] charsH;
   private static char[] charsI;
   public static Game instance;
   private static int leftIcon;
   private static int rightIcon;
   private static int leftSoftMapping;
   private static int backPriority;
   private static final char[] dotChars;
   public static int cursorIndex;
   private static int expectedLength;
   private static boolean debugFlag;
   private static int loadIndex;
   private static boolean loadPaused;
   private static int currentPack;
   private static int dataPosition;
   private static int[] entryIds;
   private static int[] entryOffsets;
   private static DataInputStream input;
   private static byte[] packEntryData;
   private static byte[] bonusBytes;
   public static String[] labels;
   private static int[] labelPacks;
   private static int[] indexTable;
   public static int selectedLabel;
   private static short[] blockSizes;
   private static Game[] cachedSprites;
   private static byte[] attributes;
   private static byte[] spriteExtras;
   private static short[] spriteResourceIds;
   static int[] frameIds;
   private static short[] frameWidths;
   private static short[] frameOffsetsY;
   private static byte[] frameFlags;
   private static boolean[] activeGroups;
   private static short[] sequenceCounts;
   static byte[][] bytesTable;
   static short[][][] groupShorts;
   static int[][][] groupInts;
   private static short[] animCounts;
   private static short[][] animFrames;
   static short[][][] animPartIds;
   static int[][][] animDurations;
   private static byte[] animFlagCount;
   private static boolean[][] boolTable;
   private static byte[][][] byteCube;
   private static int[][][] cachedSequences;
   public static int currentScreen;
   public static int touchX;
   public static int touchY;
   private static int lastOriginX;
   private static int lastOriginY;

   // Maps a key code to the game's key bit mask, falling back to the canvas game action.
   private static int keyCodeToMask(int byteBuffer) {
      if (Canvas.KEY_NUM0 == byteBuffer) {
         return 1048576;
      } else if (Canvas.KEY_NUM1 == byteBuffer) {
         return 524288;
      } else if (Canvas.KEY_NUM2 == byteBuffer) {
         // Keys 2, 4, 6 and 8 also carry the up, left, right and down bits, and key 5 carries the
         // fire bits, so the number pad steers like the directions.
         return 262400;
      } else if (Canvas.KEY_NUM3 == byteBuffer) {
         return 131072;
      } else if (Canvas.KEY_NUM4 == byteBuffer) {
         return 65600;
      } else if (Canvas.KEY_NUM5 == byteBuffer) {
         return 16810000;
      } else if (Canvas.KEY_NUM6 == byteBuffer) {
         return 16416;
      } else if (Canvas.KEY_NUM7 == byteBuffer) {
         return 8192;
      } else if (Canvas.KEY_NUM8 == byteBuffer) {
         return 4224;
      } else if (Canvas.KEY_NUM9 == byteBuffer) {
         return 2048;
      } else if (Canvas.KEY_POUND == byteBuffer) {
         return 1024;
      } else if (Canvas.KEY_STAR == byteBuffer) {
         return 512;
      }

      int action = 0;
      try {
         // If the device rejects the key code, action stays 0 and the key falls through to the
         // unmapped bit.
         action = ((Canvas) canvas).getGameAction(byteBuffer);
      } catch (Exception e) {
      }

      switch (action) {
         case Canvas.UP:
            return 256;
         case Canvas.LEFT:
            return 64;
         case Canvas.RIGHT:
            return 32;
         case Canvas.DOWN:
            return 128;
         case Canvas.FIRE:
            return 16777232;
         case Canvas.GAME_A:
            return 8;
         case Canvas.GAME_B:
            return 4;
         case Canvas.GAME_C:
            return 2;
         case Canvas.GAME_D:
            return 1;
         default:
            // A key with no mapping still sets a bit, so it is never lost as zero.
            return 33554432;
      }
   }

   public static boolean isPressed(int byteBuffer) {
      return (frameKeys & byteBuffer) != 0;
   }

   public static void addPendingKeys(int byteBuffer) {
      dirtyFlags |= byteBuffer;
   }

   private static void setHeldKey(int byteBuffer) {
      // The two soft-key bits that onCommand sends are never held; they only arrive as pending
      // keys.
      if (byteBuffer != 4194304 && byteBuffer != 2097152) {
         heldKeys |= byteBuffer;
      }
   }

   private static void releaseKeys(int byteBuffer) {
      // A negative mask means bit 31 is set, which also resets the touch point and its origin to
      // -1.
      if (byteBuffer < 0) {
         touchX = touchY = lastOriginX = lastOriginY = -1;
      }

      heldKeys &= ~byteBuffer;
   }

   public static void onCommand(Command byteBuffer) {
      if (byteBuffer != null) {
         int value = byteBuffer.getPriority();
         // The command's priority selects the soft key, and each soft key adds two bits to the
         // pending set.
         if (value == leftSoftMapping) {
            addPendingKeys(20971520);
         } else if (value == backPriority) {
            addPendingKeys(10485760);
         }

      }
   }

   public static void setSoftLabels(int byteBuffer) {
      // A left label is chosen only when exactly one bit is set. With bits 0 and 2 both set the
      // value is 5, and the label is cleared.
      switch (byteBuffer & 5) {
         case 1:
            charsA = currentScreen == 5 ? charsE : charsH;
            leftIcon = 0;
            break;
         case 4:
            charsA = charsC;
            leftIcon = 0;
            break;
         default:
            charsA = dotChars;
            leftIcon = -1;
      }

      // In the same way, two or more of bits 1, 3 and 4 together give no right label.
      switch (byteBuffer & 26) {
         case 2:
            charsB = currentScreen == 5 ? charsF : charsD;
            rightIcon = 1;
            break;
         case 8:
            charsB = charsG;
            rightIcon = 2;
            break;
         case 16:
            charsB = charsI;
            rightIcon = 3;
            break;
         default:
            charsB = dotChars;
            rightIcon = -1;
      }

      // instance must be set before this is called.
      cursorIndex = instance.getHeight2();
   }

   // Selects the label matching the name; index 0 is used when none matches.
   private static void findPackIndex(String byteBuffer) {
      if ("multi".equals(byteBuffer)) {
         selectedLabel = -1;
      } else {
         // The loop stops at 1 without testing labels[0], so index 0 is the fallback.
         for (selectedLabel = labels.length; --selectedLabel > 0 && !labels[selectedLabel].equals(byteBuffer);) {
            ;
         }

      }
   }

   public static byte[] loadEntryBytes(int byteBuffer) {
      // Handles of type 0x06 are looked up in indexTable, keyed by their low 15 bits.
      if ((byteBuffer & 520093696) == 100663296) {
         byteBuffer = indexTable[byteBuffer & 32767];
      }

      byte[] data = null;
      DataInputStream stream;
      if ((stream = openStream(byteBuffer)) != null) {
         try {
            // A pack entry has already been read whole by openStream, so its buffer is returned as
            // it is.
            if (packEntryData != null) {
               data = packEntryData;
               stream.close();
            } else if (expectedLength >= 0) {
               data = readBytes(stream, expectedLength);
            } else {
               ByteArrayOutputStream out = new ByteArrayOutputStream();

               int read;
               // When the length is unknown, the data is copied through bonusBytes until the end
               // of the stream.
               while ((read = stream.read(bonusBytes)) != -1) {
                  out.write(bonusBytes, 0, read);
               }

               data = out.toByteArray();
               out.close();
               stream.close();
            }
         } catch (IOException e) {
         }
      }

      return data;
   }

   public static DataInputStream openEntry(int byteBuffer) {
      if ((byteBuffer & 520093696) == 100663296) {
         byteBuffer = indexTable[byteBuffer & 32767];
      }

      return openStream(byteBuffer);
   }

   private static DataInputStream openStream(int byteBuffer) {
      expectedLength = -1;
      packEntryData = null;

      try {
         // Bit 29 marks an entry inside a pack. Bits 16 to 23 name the pack, with 255 meaning the
         // selected label's pack, and the low 15 bits name the entry.
         if ((byteBuffer & 536870912) != 0) {
            int pack = byteBuffer >>> 16 & 255;
            int entryId = byteBuffer & 32767;
            if (pack == 255) {
               pack = labelPacks[selectedLabel] & 32767;
            }

            if (pack != currentPack) {
               openPack(pack);
            }

            int entry = entryIds.length;
            while (--entry >= 0 && (entryIds[entry] & 32767) != entryId) {
               ;
            }

            int start = entryOffsets[entry];
            int size = entryOffsets[entry + 1] - start;
            // The pack stream only moves forward, so it is reopened to go back.
            if (start < dataPosition) {
               openPack(pack);
            }

            // skip may move less than asked, so it repeats until the start is reached.
            for (int remaining = start - dataPosition; remaining > 0; remaining -= (int) input.skip(remaining)) {
               ;
            }

            // An empty entry becomes one zero byte, which getString reads back as the empty
            // string.
            if (size == 0) {
               packEntryData = new byte[1];
            } else {
               packEntryData = readBytes(input, size);
            }

            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(packEntryData));
            // This records where the pack stream now stands, so the next entry can be reached by
            // skipping forward.
            dataPosition = entryOffsets[entry + 1];
            return stream;
         }

         String path;
         InputStream resource;
         // Otherwise the entry is a resource named by its low 15 bits in lowercase hex, so 0x1A
         // opens "/1a".
         if ((resource = (path = "/" + Integer.toHexString(byteBuffer & 32767)).getClass().getResourceAsStream(path)) == null) {
            return null;
         }

         return new DataInputStream(resource);
      } catch (IOException e) {
         return null;
      } catch (OutOfMemoryError e) {
         throw e;
      }
   }

   // Opens a pack and reads its table of entry ids and data offsets.
   private static void openPack(int byteBuffer) {
      try {
         if (input != null) {
            input.close();
         }

         // currentPack is updated before the read, so a failed read still leaves this pack marked
         // as the open one.
         int header = (input = openEntry(currentPack = byteBuffer & 32767)).readUnsignedShort();
         int sequentialIds = (header & 0x8000) != 0 ? 1 : 0;
         boolean longOffsets = (header & 0x4000) != 0;
         int count;
         entryIds = new int[count = input.readUnsignedShort()];
         entryOffsets = new int[count + 1];
         // This is the header size in bytes: the header and count shorts, one 2-byte offset per
         // entry, and the final 4-byte end offset. Three entries with short offsets and listed ids
         // give 4 + 6 + 4, plus 6 for the ids, which is 16.
         dataPosition = 4 + (count << 1) + 4;
         if (longOffsets) {
            // Long offsets are 4 bytes, so each entry adds 2 more.
            dataPosition += count << 1;
         }

         int firstId = 0;
         if (sequentialIds != 0) {
            firstId = input.readUnsignedShort();
            dataPosition += 2;
         }

         for (int value = 0; value < count; ++value) {
            if (sequentialIds != 0) {
               entryIds[value] = firstId + value;
            } else {
               entryIds[value] = input.readUnsignedShort();
               dataPosition += 2;
            }

            // Stored ids carry the pack number and bit 29, so each is a full handle for openEntry.
            // Lookups compare only the low 15 bits.
            entryIds[value] |= currentPack << 16 | 536870912;
            entryOffsets[value] = longOffsets ? input.readInt() : input.readUnsignedShort();
         }

         // The end offset is always a 4-byte int, so the size of entry i is entryOffsets[i + 1]
         // minus entryOffsets[i].
         entryOffsets[count] = input.readInt();
      } catch (IOException e) {
      }

   }

   public static String getString(int byteBuffer) {
      // In debug mode, entries from the selected label's pack show their numeric handle instead of
      // the text.
      if (debugFlag && (byteBuffer & 536870912) != 0 && (byteBuffer >>> 16 & 255) == 255) {
         return String.valueOf(byteBuffer);
      } else if (byteBuffer != 0 && byteBuffer != 32767) {
         try {
            String text;
            byte[] data;
            // A single zero byte marks the empty string. Any failure, including a missing entry,
            // yields null.
            if ((data = loadEntryBytes(byteBuffer)).length == 1 && data[0] == 0) {
               text = "";
            } else {
               text = new String(data, "UTF-8");
            }

            return text;
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }

   public static int[] readIntArray(int byteBuffer) {
      // Type 0x05 entries hold a short count followed by that many ints. If reading fails, the
      // handle falls through and is returned alone.
      if ((byteBuffer & 520093696) == 83886080) {
         try {
            DataInputStream stream = openEntry(byteBuffer);
            int count = stream.readShort();
            int[] values = new int[count];

            for (int i = 0; i < count; ++i) {
               values[i] = stream.readInt();
            }

            stream.close();
            return values;
         } catch (Exception e) {
         }
      }

      int[] result;
      // Type 0x08 names a pack. Its entry handles are returned as a copy, so a later pack open
      // cannot change the result.
      if ((byteBuffer & 520093696) == 134217728) {
         openPack(byteBuffer);
         result = new int[entryIds.length];
         System.arraycopy(entryIds, 0, result, 0, entryIds.length);
      } else {
         result = new int[]{byteBuffer};
      }

      return result;
   }

   private static byte[][] loadEntries(int[] byteBuffer) {
      byte[][] entries = new byte[byteBuffer.length][];

      for (loadIndex = 0; loadIndex < byteBuffer.length; ++loadIndex) {
         // This polls every 100 ms while loading is paused. loadIndex is static, so loading
         // progress can be read from outside.
         while (loadPaused) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         }

         entries[loadIndex] = loadEntryBytes(byteBuffer[loadIndex]);
         // Yielding on every fifth entry lets other threads run during a long load.
         if (loadIndex % 5 == 0) {
            Thread.yield();
         }
      }

      return entries;
   }

   public static boolean isLoaded() {
      return activeGroups != null;
   }

   public static void loadTables() {
      if (!isLoaded()) {
         try {
            DataInputStream stream = openEntry(50332279);
            blockSizes = new short[14];

            for (int i = 0; i < 14; ++i) {
               blockSizes[i] = stream.readShort();
            }

            // The record counts are fixed: 14 block sizes, 331 sprite records of 4 bytes, and 5
            // frame records of 9 bytes.
            cachedSprites = new Game[211];
            spriteResourceIds = new short[331];
            attributes = new byte[331];
            spriteExtras = new byte[331];

            for (int i = 0; i < 331; ++i) {
               spriteResourceIds[i] = stream.readShort();
               attributes[i] = stream.readByte();
               spriteExtras[i] = stream.readByte();
            }

            frameIds = new int[5];
            frameWidths = new short[5];
            frameOffsetsY = new short[5];
            frameFlags = new byte[5];

            for (int i = 0; i < 5; ++i) {
               frameIds[i] = stream.readInt();
               frameWidths[i] = stream.readShort();
               frameOffsetsY[i] = stream.readShort();
               frameFlags[i] = stream.readByte();
            }

            // activeGroups is created only after all the fixed records are read, so a failed read
            // leaves isLoaded false and the next call reads again.
            activeGroups = new boolean[28];
            cachedSequences = new int[28][][];
            sequenceCounts = new short[28];
            bytesTable = new byte[28][];
            groupShorts = new short[28][][];
            groupInts = new int[28][][];
            animCounts = new short[28];
            animFrames = new short[28][];
            animPartIds = new short[28][][];
            animDurations = new int[28][][];
            animFlagCount = new byte[28];
            boolTable = new boolean[28][];
            byteCube = new byte[28][][];
            stream.close();
         } catch (Exception e) {
         }

      }
   }

   public static boolean hasFlag(int byteBuffer, int value) {
      return activeGroups[byteBuffer] ? boolTable[byteBuffer][value] : false;
   }

   public static void loadDefaultSequence() {
      loadSequence(7, 0, (int[])null);
   }

   public static void loadSequence(int sequence, int variant, int[] ids) {
      try {
         if (!activeGroups[sequence]) {
            // The sequence is marked before reading, so it is read at most once, even if the read
            // fails part way.
            activeGroups[sequence] = true;
            DataInputStream stream = openEntry(sequence + 50332280);
            short groupCount = stream.readShort();
            sequenceCounts[sequence] = groupCount;
            bytesTable[sequence] = new byte[groupCount];
            groupShorts[sequence] = new short[groupCount][];
            groupInts[sequence] = new int[groupCount][];

            for (int group = 0; group < groupCount; ++group) {
               byte partCount = stream.readByte();
               bytesTable[sequence][group] = partCount;
               groupShorts[sequence][group] = new short[partCount];
               groupInts[sequence][group] = new int[partCount];

               for (int part = 0; part < partCount; ++part) {
                  groupShorts[sequence][group][part] = stream.readShort();
                  // The low short is masked so its sign cannot spill into the high half. Reading
                  // 0x0001 then 0xFFFE gives 0x0001FFFE.
                  groupInts[sequence][group][part] = stream.readShort() << 16 | 0xffff & stream.readShort();
               }
            }

            short animCount = stream.readShort();
            animCounts[sequence] = animCount;
            animFrames[sequence] = new short[animCount];
            animPartIds[sequence] = new short[animCount][];
            animDurations[sequence] = new int[animCount][];

            for (int anim = 0; anim < animCount; ++anim) {
               byte frameCount = stream.readByte();
               animFrames[sequence][anim] = (short) frameCount;
               animPartIds[sequence][anim] = new short[frameCount];
               animDurations[sequence][anim] = new int[frameCount];

               for (int frame = 0; frame < frameCount; ++frame) {
                  animPartIds[sequence][anim][frame] = stream.readShort();
                  // Durations are stored in tens, so a stored 5 becomes 50.
                  animDurations[sequence][anim][frame] = 10 * stream.readShort();
               }
            }

            byte maskCount = stream.readByte();
            cachedSequences[sequence] = new int[maskCount][];
            animFlagCount[sequence] = maskCount;
            boolTable[sequence] = new boolean[maskCount];
            byteCube[sequence] = new byte[maskCount][];

            for (int mask = 0; mask < maskCount; ++mask) {
               byte[][] masks = byteCube[sequence];
               int bitCount = stream.readUnsignedShort();
               // Bit set layout: 2 bytes bit count, 2 bytes set count, then the bits.
               byte[] bits = new byte[4 + (bitCount + 7) / 8];
               writeShort(bits, 0, (short) bitCount);
               // This reads the 2-byte set count and then the bit bytes, after the bit count
               // written above. 331 bits take 42 bytes, so the array holds 46 in all.
               stream.readFully(bits, 2, 2 + (bitCount + 7) / 8);
               masks[mask] = bits;
            }

            stream.close();
         }
      } catch (Exception e) {
      }

      // The first mask of a sequence is applied only once.
      if (!boolTable[sequence][0]) {
         boolTable[sequence][0] = true;
         if (ids != null) {
            // Sorts the requested sizes in descending order.
            int length = ids.length;

            // This is a bubble sort, and it reorders the caller's array in place.
            while (length > 0) {
               --length;

               for (int i = 0; i < length; ++i) {
                  if (ids[i] < ids[i + 1]) {
                     int swap = ids[i + 1];
                     ids[i + 1] = ids[i];
                     ids[i] = swap;
                  }
               }
            }

            // Only the first size list given for a sequence is kept.
            if (cachedSequences[sequence][0] == null) {
               cachedSequences[sequence][0] = ids;
            }
         }

         // This uses the same bit set layout as the masks: 211 bits need 27 bytes after the 4-byte
         // header.
         byte[] pending = new byte[31];
         writeShort(pending, 0, (short) 211);

         // First pass collects and preloads the resources, second pass creates the images.
         for (int pass = 0; pass < 2; ++pass) {
            for (int spriteIndex = 0; spriteIndex < 331; ++spriteIndex) {
               if (getBit(byteCube[sequence][0], spriteIndex)) {
                  short resourceId = spriteResourceIds[spriteIndex];
                  Game sprite = getInstance(spriteIndex, true);
                  byte layer = attributes[spriteIndex];
                  // Sprites whose flag bit at layer + 24 is set are skipped on both passes.
                  if ((sprite.flags & 1 << layer + 24) == 0) {
                     if (pass == 0) {
                        if (sprite.image == null && ids == null) {
                           int added = 0;
                           int byteIndex = 4 + resourceId / 8;
                           byte current = pending[byteIndex];
                           // The set count grows only when a resource is newly marked, so a
                           // resource shared by several sprites is counted once.
                           if (!getBit(pending, resourceId)) {
                              pending[byteIndex] = (byte) (current | 1 << resourceId % 8);
                              added = 1;
                           }

                           writeShort(pending, 2, (short) (readShort2(pending) + added));
                        } else if (ids != null) {
                           byte[] data = loadEntryBytes(encodeIndex(resourceId));
                           if (sprite.image == null) {
                              sprite.image = Image.createImage(data, 0, data.length);
                              sprite.setSize(sprite.image.getWidth(), sprite.image.getHeight());
                           }

                           int[] newSizes;
                           if (sprite.images == null) {
                              newSizes = new int[ids.length];
                              System.arraycopy(ids, 0, newSizes, 0, newSizes.length);
                              sprite.imageIds = newSizes;
                              sprite.images = new Image[ids.length];
                           } else {
                              int missingCount = 0;
                              int[] missing = new int[ids.length];

                              for (int i = 0; i < ids.length; ++i) {
                                 int size = ids[i];
                                 if (sprite.indexOfSize(size) == -1) {
                                    missing[missingCount++] = size;
                                 }
                              }

                              if (missingCount == 0) {
                                 // Every requested size already exists, so this sprite is left
                                 // alone.
                                 continue;
                              }

                              newSizes = new int[missingCount];
                              System.arraycopy(missing, 0, newSizes, 0, newSizes.length);
                              int[] mergedIds = new int[sprite.imageIds.length + missingCount];
                              Image[] mergedImages = new Image[sprite.imageIds.length + missingCount];
                              System.arraycopy(sprite.imageIds, 0, mergedIds, 0, sprite.imageIds.length);
                              System.arraycopy(missing, 0, mergedIds, sprite.imageIds.length, missingCount);
                              System.arraycopy(sprite.images, 0, mergedImages, 0, sprite.images.length);
                              sprite.imageIds = mergedIds;
                              sprite.images = mergedImages;
                           }

                           int[] pixels = new int[sprite.getWidth2() * sprite.getHeight2()];
                           sprite.image.getRGB(pixels, 0, sprite.image.getWidth(), 0, 0, sprite.image.getWidth(), sprite.image.getHeight());

                           // Magenta and black pixels become transparent.
                           for (int i = 0; i < pixels.length; ++i) {
                              if ((pixels[i] & 16777215) == 16711935 || (pixels[i] & 16777215) == 0) {
                                 // Setting the whole pixel to 0 also clears its alpha, so
                                 // createRGBImage with alpha processing draws it as see-through.
                                 pixels[i] = 0;
                              }
                           }

                           for (int i = 0; i < newSizes.length; ++i) {
                              int slot = sprite.indexOfSize(newSizes[i]);
                              // Sizes are percentages of the base image. A size of 50 on a 30 by
                              // 20 image gives 15 by 10, and any side that rounds down to 0
                              // becomes 1.
                              int width = newSizes[i] * sprite.getWidth2() / 100;
                              int height = newSizes[i] * sprite.getHeight2() / 100;
                              if (width == 0) {
                                 width = 1;
                              }

                              if (height == 0) {
                                 height = 1;
                              }

                              int[] scaled = new int[width * height];
                              resampleRgb(pixels, sprite.getWidth2(), sprite.getHeight2(), scaled, width, height);
                              sprite.images[slot] = Image.createRGBImage(scaled, width, height, true);
                           }
                        } else {
                           sprite.loadImage((byte[]) null, (int) layer);
                        }
                     } else {
                        sprite.loadImage(loadEntryBytes(encodeIndex(resourceId)), layer);
                     }
                  }
               }
            }

            if (pass == 0) {
               // Marked resources are loaded in ascending id order, and the load waits while
               // loadPaused is set.
               int[] resources = new int[readShort2(pending)];
               int count = 0;

               for (int i = 0; i < 211; ++i) {
                  if (getBit(pending, i)) {
                     resources[count++] = encodeIndex(i);
                  }
               }

               loadEntries(resources);
            }
         }
      }
   }
}
