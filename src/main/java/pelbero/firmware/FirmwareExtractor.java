/*
 * Manages firmware files opened from a Uri through integer handles: open wraps the content stream
 * in a FirmwareReader and registers a session, parseFirmware validates it and walks each item tree
 * to record components and a status, and getStatus, getComponents and getFirmware read that
 * session until close(fd) removes it. One shared instance is reference-counted through getInstance
 * and release. Static helpers compare version strings by splitting them into runs of letters,
 * digits and other characters and comparing run by run.
 */
package pelbero.firmware;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pelbero.util.VersionUtils;

public class FirmwareExtractor {
   /**
    * Static and guarded by idLock, so handles stay distinct even across instances the holder
    * creates after a full release.
    */
   private static int nextId = 0;
   private static final Object idLock = new Object();
   private final Context context;
   /**
    * Maps Integer handles from open to their ExtractorSession; touched only inside synchronized
    * methods.
    */
   private final Map extractors = new HashMap();

   FirmwareExtractor(Context context) {
      this.context = context;
   }

   /**
    * With nullValue true, null sorts below any string and two nulls are equal; with it false,
    * either null throws.
    */
   private static int compareVersionsInternal(String o1, String o2, boolean nullValue) {
      if(nullValue) {
         if(o1 == null && o2 == null) {
            return 0;
         }

         if(o1 == null) {
            return -1;
         }

         if(o2 == null) {
            return 1;
         }
      } else if(o1 == null || o2 == null) {
         throw new RuntimeException("Empty version");
      }

      FirmwareExtractor.VersionPart[ ] parts1 = parseVersion(o1);
      FirmwareExtractor.VersionPart[ ] parts2 = parseVersion(o2);
      // compareParts needs its first argument to be at least as long, so the shorter one is
      // swapped in and the result negated: 1.2 against 1.2.3 gives 3 and 5 runs, compareParts
      // returns 1, and the result is -1.
      return parts1.length < parts2.length?-compareParts(parts2, parts1):compareParts(parts1, parts2);
   }

   public static int compareVersions(String o1, String o2, boolean nullValue, boolean caseSensitive) {
      // Lowercasing applies only when both are non-null, so nulls still reach the nullValue rules.
      return caseSensitive || o1 == null || o2 == null?compareVersionsInternal(o1, o2, nullValue):compareVersionsInternal(o1.toLowerCase(), o2.toLowerCase(), nullValue);
   }

   private static int compareParts(FirmwareExtractor.VersionPart[ ] parts1, FirmwareExtractor.VersionPart[ ] parts2) {
      int formatPart;
      // Types are checked over the whole shared length before any value is compared, so 1a against
      // 2.0 throws at the second run even though 1 is below 2.
      for(formatPart = 0; formatPart < parts2.length; ++formatPart) {
         if(parts1[formatPart].type != parts2[formatPart].type) {
            VersionUtils.PartFormatter pc = (part) -> {
               return getPartText((FirmwareExtractor.VersionPart)part);
            };
            throw new RuntimeException("Different format of versions: " + VersionUtils.join(parts1, "", pc) + " " + VersionUtils.join(parts2, "", pc));
         }
      }

      for(formatPart = 0; formatPart < parts2.length; ++formatPart) {
         int pc1;
         int pc2;
         switch(parts1[formatPart].type) {
         case ALPHA:
            pc2 = VersionUtils.compare(VersionUtils.normalizeAlpha(parts1[formatPart].text), VersionUtils.normalizeAlpha(parts2[formatPart].text));
            if(pc2 != 0) {
               return pc2;
            }
            break;
         case NUMBER:
            // Digit runs compare numerically, so 10 against 9 returns 1; a run too long for an int
            // makes parseInt throw NumberFormatException.
            pc1 = Integer.parseInt(parts1[formatPart].text);
            pc2 = Integer.parseInt(parts2[formatPart].text);
            if(pc1 != pc2) {
               return pc1 - pc2;
            }
            break;
         case OTHER:
            pc2 = VersionUtils.compare(parts1[formatPart].text, parts2[formatPart].text);
            if(pc2 != 0) {
               return pc2;
            }
            break;
         default:
            VersionUtils.PartFormatter pc3 = (part) -> {
               return formatPart((FirmwareExtractor.VersionPart)part);
            };
            throw new RuntimeException("Unknown type of versions: " + VersionUtils.join(parts1, "", pc3) + " " + VersionUtils.join(parts2, "", pc3));
         }
      }

      // All shared runs matched, so extra trailing runs make parts1 larger; otherwise the versions
      // are equal.
      return parts1.length > parts2.length?1:0;
   }

   private static String getPartText(FirmwareExtractor.VersionPart part) {
      return part.text;
   }

   public static FirmwareExtractor getInstance(Context context) {
      synchronized(FirmwareExtractor.ExtractorHolder.class) {
         if(FirmwareExtractor.ExtractorHolder.instance == null) {
            // Keeps the application context rather than the caller's, so the shared instance is
            // not bound to the caller's lifetime.
            FirmwareExtractor.ExtractorHolder.instance = new FirmwareExtractor(context.getApplicationContext());
            FirmwareExtractor.ExtractorHolder.refCount = 1;
         } else {
            ++FirmwareExtractor.ExtractorHolder.refCount;
         }

         return FirmwareExtractor.ExtractorHolder.instance;
      }
   }

   public static InputReader createInputReader(InputStream input) {
      return new InputReader(input);
   }

   private static void addFirmwareComponents(FirmwareExtractor.ExtractorSession session, FirmwareItem item) {
      // Types not listed add nothing, and FIRMWARE_SILION_IH25_FOTA adds two components.
      switch(item.type) {
      case FIRMWARE_IH45_BLE:
      case FIRMWARE_IH45_BLE_3_2:
         session.components.add(FirmwareExtractor.FirmwareComponent.IH45_BLUETOOTH);
         return;
      case FIRMWARE_IH45_USB:
         session.components.add(FirmwareExtractor.FirmwareComponent.IH45_USB);
         return;
      case FIRMWARE_SILION_SERIAL:
         session.components.add(FirmwareExtractor.FirmwareComponent.SILION_RFID);
         return;
      case FIRMWARE_SILION_IH25_FOTA:
         session.components.add(FirmwareExtractor.FirmwareComponent.IH25_BLUETOOTH);
         session.components.add(FirmwareExtractor.FirmwareComponent.SILION_RFID);
         return;
      case FIRMWARE_E710_SOFTWARE:
      case FIRMWARE_E710_BASEBAND:
      case FIRMWARE_E710_SOFTWARE_3_2:
      case FIRMWARE_E710_BASEBAND_3_2:
         session.components.add(FirmwareExtractor.FirmwareComponent.HON_RFID);
         break;
      }

   }

   // Splits a version string into runs of letters, digits and other characters.
   private static FirmwareExtractor.VersionPart[ ] parseVersion(String version) {
      StringBuilder curText = new StringBuilder();
      List parts = new ArrayList();
      FirmwareExtractor.VersionPart.PartType curType = null;
      char[ ] chars = version.toCharArray();
      int length = chars.length;

      // A run ends when the next character's type differs from the current run's: v10b splits into
      // v, 10 and b.
      for(int i = 0; i < length; ++i) {
         char ch = chars[i];
         FirmwareExtractor.VersionPart.PartType newType = FirmwareExtractor.VersionPart.PartType.typeOf(ch);
         if(curType != null && !curType.matches(ch)) {
            FirmwareExtractor.VersionPart part = new FirmwareExtractor.VersionPart();
            part.type = curType;
            part.text = curText.toString();
            parts.add(part);
            curText.setLength(0);
         }

         curText.append(ch);
         curType = newType;
      }

      // Flushes the last run; an empty string yields no runs.
      if(curText.length() > 0) {
         FirmwareExtractor.VersionPart lastPart = new FirmwareExtractor.VersionPart();
         lastPart.type = curType;
         lastPart.text = curText.toString();
         parts.add(lastPart);
      }

      return (FirmwareExtractor.VersionPart[ ])parts.toArray(new FirmwareExtractor.VersionPart[0]);
   }

   /**
    * Pre-order: each node is visited before its children, recursing once per tree level.
    */
   private void visitFirmwareNode(FirmwareItem node, FirmwareExtractor.PartVisitor partVisitor) {
      partVisitor.visit(node);
      Iterator childIterator = node.children.iterator();

      while(childIterator.hasNext()) {
         FirmwareItem child = (FirmwareItem)childIterator.next();
         this.visitFirmwareNode(child, partVisitor);
      }

   }

   private static String formatPart(FirmwareExtractor.VersionPart part) {
      return part.text;
   }

   /**
    * Returns 0 when the reader reports a valid image, and -1 for an invalid image, an unknown
    * handle or an IOException.
    */
   public synchronized int parseFirmware(int fd) {
      FirmwareExtractor.ExtractorSession session = (FirmwareExtractor.ExtractorSession)this.extractors.get(fd);
      if(session != null) {
         try {
            int reader;
            if(session.reader.isValid()) {
               reader = 0;
            } else {
               reader = -1;
            }

            if(reader != 0) {
               session.status = FirmwareExtractor.ExtractStatus.INVALID_FIRMWARE;
            } else {
               session.status = FirmwareExtractor.ExtractStatus.SUCCESS;
               FirmwareImage image = session.reader.getImage();
               // A valid reader with no image keeps SUCCESS and lists no components.
               if(image != null) {
                  Iterator itemIterator = image.items.iterator();

                  while(itemIterator.hasNext()) {
                     FirmwareItem head = (FirmwareItem)itemIterator.next();
                     this.visitFirmwareNode(head, (firmwareItem) -> {
                        addFirmwareComponents(session, firmwareItem);
                     });
                  }

                  // EMPTY_FIRMWARE means the image was valid but no item type mapped to a
                  // component.
                  if(session.components.size() <= 0) {
                     session.status = FirmwareExtractor.ExtractStatus.EMPTY_FIRMWARE;
                  }
               }
            }

            return reader;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      return -1;
   }

   /**
    * Returns a handle of 1 or above, or -1 when there is no context or the Uri cannot be opened;
    * no session is registered on failure.
    */
   public synchronized int open(Uri uri) {
      if(this.context == null) {
         return -1;
      } else {
         try {
            FirmwareExtractor.ExtractorSession session = new FirmwareExtractor.ExtractorSession();
            session.stream = this.context.getContentResolver().openInputStream(uri);
            session.closed = true;
            session.reader = new FirmwareReader(session.stream);
            synchronized(idLock) {
               // Increment and read happen under one lock, so two opens never return the same
               // handle.
               this.extractors.put(++nextId, session);
               return nextId;
            }
         } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
         }
      }
   }

   /**
    * Drops the shared instance once every getInstance has been matched; open sessions are not
    * closed here, only close(fd) closes their streams.
    */
   public void release() {
      synchronized(FirmwareExtractor.ExtractorHolder.class) {
         --FirmwareExtractor.ExtractorHolder.refCount;
         if(FirmwareExtractor.ExtractorHolder.refCount <= 0) {
            FirmwareExtractor.ExtractorHolder.instance = null;
            FirmwareExtractor.ExtractorHolder.refCount = 0;
         }

      }
   }

   public synchronized FirmwareExtractor.ExtractStatus getStatus(int fd) {
      FirmwareExtractor.ExtractorSession session = (FirmwareExtractor.ExtractorSession)this.extractors.get(fd);
      return session != null?session.status:FirmwareExtractor.ExtractStatus.EXTRACTOR_NOT_FOUND;
   }

   public synchronized FirmwareExtractor.FirmwareComponent[ ] getComponents(int fd) {
      FirmwareExtractor.ExtractorSession session = (FirmwareExtractor.ExtractorSession)this.extractors.get(fd);
      return session != null?(FirmwareExtractor.FirmwareComponent[ ])session.components.toArray(new FirmwareExtractor.FirmwareComponent[0]):new FirmwareExtractor.FirmwareComponent[0];
   }

   /**
    * Wraps the image in a new app.firmware.FirmwareImage on each call. Returns null for an unknown fd or a
    * missing image.
    */
   public synchronized app.firmware.FirmwareImage getFirmware(int fd) {
      FirmwareExtractor.ExtractorSession session = (FirmwareExtractor.ExtractorSession)this.extractors.get(fd);
      if(session != null) {
         FirmwareImage image = session.reader.getImage();
         if(image != null) {
            return new app.firmware.FirmwareImage(image);
         }
      }

      return null;
   }

   /**
    * Returns 0 for any handle, known or not; the session is removed even when closing its stream
    * throws.
    */
   public synchronized int close(int fd) {
      FirmwareExtractor.ExtractorSession session = (FirmwareExtractor.ExtractorSession)this.extractors.get(fd);
      if(session != null) {
         if(session.closed) {
            InputStream is = session.stream;
            if(is != null) {
               try {
                  session.stream.close();
                  session.closed = false;
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }

         session.stream = null;
         session.reader = null;
         // Integer.valueOf matches the boxed key that open stored.
         this.extractors.remove(Integer.valueOf(fd));
      }

      return 0;
   }

   /**
    * Targets derived from item types by addFirmwareComponents.
    */
   public static enum FirmwareComponent {
      IH25_BLUETOOTH,
      IH45_BLUETOOTH,
      IH45_USB,
      HON_RFID,
      SILION_RFID;

      private FirmwareComponent() {
      }
   }

   /**
    * NONE until parseFirmware runs, then SUCCESS, INVALID_FIRMWARE or EMPTY_FIRMWARE; getStatus
    * returns EXTRACTOR_NOT_FOUND for an unknown handle.
    */
   public static enum ExtractStatus {
      NONE,
      SUCCESS,
      INVALID_FIRMWARE,
      EMPTY_FIRMWARE,
      EXTRACTOR_NOT_FOUND,
      NOT_SUPPORT;

      private ExtractStatus() {
      }
   }

   /**
    * One run from parseVersion; its type selects how compareParts compares the text.
    */
   private static class VersionPart {
      FirmwareExtractor.VersionPart.PartType type;
      String text;

      private VersionPart() {
      }

      enum PartType {
         ALPHA,
         NUMBER,
         OTHER;

         private PartType() {
         }

         static FirmwareExtractor.VersionPart.PartType typeOf(char ch) {
            // Only ASCII letters count as ALPHA and only 0 to 9 as NUMBER; everything else,
            // including non-ASCII letters, is OTHER.
            return (ch < 97 || ch > 122) && (ch < 65 || ch > 90)?(ch >= 48 && ch <= 57?NUMBER:(ch >= 48 && ch <= 57?NUMBER:OTHER)):ALPHA;
         }

         boolean matches(char ch) {
            return typeOf(ch) == this;
         }
      }
   }

   /**
    * Callback applied to each node by visitFirmwareNode.
    */
   private interface PartVisitor {
      void visit(FirmwareItem item);
   }

   // Reference-counted holder of the shared instance.
   private abstract static class ExtractorHolder {
      static FirmwareExtractor instance;
      /**
       * Raised by getInstance and lowered by release, both under the lock on this class.
       */
      static int refCount;

      private ExtractorHolder() {
      }
   }

   /**
    * State for one handle; components is filled by parseFirmware and copied out by getComponents.
    */
   private static class ExtractorSession {
      InputStream stream;
      FirmwareReader reader;
      FirmwareExtractor.ExtractStatus status;
      final List components;
      // true while the session still owns an open stream that must be closed
      boolean closed;

      private ExtractorSession() {
         this.status = FirmwareExtractor.ExtractStatus.NONE;
         this.components = new ArrayList();
         this.closed = false;
      }
   }
}
