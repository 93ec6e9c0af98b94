/*
 * Draws a character's avatar sprite from RecordCache, choosing the frame variant from the
 * character's facing. setAvatar records the sprite id, label and variant and requests the sprite.
 * draw uses that sprite once loaded, otherwise a shared default sprite. clearSprite hands the
 * sprite back. A sprite id of -1 means no avatar, and draw then paints nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class AvatarRenderer {
   private int variant;
   private short spriteId = -1;
   public String label;
   private Actor character = null;
   public BaseRecord[] parts = null;
   private EffectTemplate sprite = null;

   /**
    * Shared by every renderer: the first constructor call loads it, and nothing here releases it.
    */
   private static EffectTemplate defaultSprite = null;

   public AvatarRenderer(Actor character) {
      this.character = character;
      if (defaultSprite == null) {
         defaultSprite = (EffectTemplate)RecordCache.acquireObject(RecordCache.KIND_OBJ, "1104", true);
      }

   }

   public final int getVariant() {
      return this.variant;
   }

   /**
    * Builds ids parallel to parts, with -1 for each empty slot; with no parts it returns null
    * rather than an empty array.
    */
   public final short[] getPartIds() {
      if (this.parts == null) {
         return null;
      } else {
         short[] ids = new short[this.parts.length];

         for(byte i = 0; i < this.parts.length; ++i) {
            if (this.parts[i] != null) {
               ids[i] = this.parts[i].id;
            } else {
               ids[i] = -1;
            }
         }

         return ids;
      }
   }

   /**
    * The same id and variant only replace the label and keep the loaded sprite. Any change first
    * drops the old sprite and parts through clearSprite. Returns false only for id -1, which
    * leaves nothing to draw.
    */
   public final boolean setAvatar(short newSpriteId, String name, String newLabel, int newVariant) {
      if (this.spriteId == newSpriteId && this.variant == newVariant) {
         this.label = newLabel;
         return true;
      } else {
         this.clearSprite();
         this.spriteId = newSpriteId;
         this.label = newLabel;
         this.variant = newVariant;
         if (newSpriteId == -1) {
            return false;
         } else {
            this.sprite = (EffectTemplate)RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(newSpriteId), true);
            return true;
         }
      }
   }

   /**
    * Dropping the sprite also drops parts, so getPartIds returns null until parts is set again.
    */
   public final void clearSprite() {
      if (this.sprite != null) {
         RecordCache.refetch(this.sprite);
      }

      this.sprite = null;
      this.parts = null;
   }

   public final void draw(Graphics g, int x, int y) {
      if (this.spriteId == -1) {
         return;
      }
      else {
         EffectTemplate current;
         // fall back to the shared sprite while the own one is not loaded
         if (this.sprite != null && this.sprite.isLoaded()) {
            current = this.sprite;
         } else {
            current = defaultSprite;
         }

         if (current != null && current.isLoaded()) {
            byte frame;
            // The cell is looked up with fixed arguments 0, 3, 3; a result of -1 ends the draw.
            if ((frame = current.lookupCell(0, 3, 3)) == -1) {
               return;
            } else {
               ((Resource)current).visited = true;
               // The frame record skips two bytes, then holds a variant count and four bytes per
               // variant: frame id, flags, x offset and y offset.
               int dataPos = current.frameOffsets[frame] + 2;
               byte variantCount = current.frameData[dataPos++];
               int variantIndex;
               // A negative facing uses variant 0 and a facing past the count wraps, so facing 5
               // with 4 variants picks variant 1 at dataPos + 4.
               if ((variantIndex = this.character.facing) < 0) {
                  variantIndex = 0;
               }

               if (variantIndex >= variantCount) {
                  variantIndex %= variantCount;
               }

               int entry = dataPos + (variantIndex << 2);
               byte frameId = current.frameData[entry];
               byte entryFlags;
               // Flag bit 2 flips horizontally, bit 1 flips vertically, and bit 4 adds the two
               // signed offset bytes to the position.
               boolean flipX = ((entryFlags = current.frameData[entry + 1]) & 2) > 0;
               boolean flipY = (entryFlags & 1) > 0;
               int drawX = x;
               int drawY = y;
               if ((entryFlags & 4) > 0) {
                  drawX += current.frameData[entry + 2];
                  drawY += current.frameData[entry + 3];
               }

               // Each of the four layers sets the clip from the character's gameData and resets it
               // before the next layer.
               for(int layer = 0; layer < 4; ++layer) {
                  current.setClip(this.character.gameData);
                  current.drawFrame(g, frameId, drawX, drawY, flipX, flipY, null, layer, (byte)0);
                  current.resetClip();
               }

            }
         } else {
            return;
         }
      }
   }
}
