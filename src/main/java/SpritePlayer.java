/*
 * Animates an effect sprite attached to an actor. setAction chooses the action and direction,
 * advanceFrame looks up their cell and steps the frame counter, and draw paints that cell. While
 * stateId or the actor's actionState is 5, changes that are not forced are ignored, and a state-5
 * animation returns to state and action 0 when it ends.
 */
import javax.microedition.lcdui.Graphics;

public final class SpritePlayer {
   public EffectTemplate sprite;
   protected byte stateId = -1;
   protected byte action = 0;
   protected byte direction;
   protected int frameCounter;
   protected byte spriteFrame = -1;
   protected Actor actor;

   public final void setState(byte state, boolean force) {
      if (force) {
         this.stateId = state;
      } else if (this.stateId != 5 && this.actor.actionState != 5) {
         this.stateId = state;
      }

   }

   /**
    * An unchanged pair or action -1 changes nothing. Otherwise the direction updates even when a
    * state-5 block keeps the old action.
    */
   public final void setAction(byte newAction, byte newDirection, boolean force) {
      if (this.action == newAction && this.direction == newDirection) {
         return;
      } else if (newAction == -1) {
         return;
      } else {
         this.direction = newDirection;
         if (force) {
            this.action = newAction;
            this.frameCounter = 0;
         } else if (this.stateId != 5 && this.actor.actionState != 5) {
            this.action = newAction;
            this.frameCounter = 0;
         }
      }
   }

   /**
    * A different id releases the old sprite and resets spriteFrame, so draw shows nothing until
    * advanceFrame runs; id -1 leaves no sprite at all.
    */
   public final void setSpriteId(short id) {
      if (this.sprite != null) {
         if (this.sprite.getIdValue() == id) {
            return;
         }

         RecordCache.releaseObject(RecordCache.KIND_OBJ, this.sprite.resourceName);
         this.sprite = null;
         this.spriteFrame = -1;
      }

      this.frameCounter = 0;
      if (id == -1) {
         return;
      }
      this.sprite = (EffectTemplate)RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(id), false);
   }

   public final void draw(Graphics g, int x, int y) {
      if (this.actor.gameData != null && this.actor.visible) {
         if (this.sprite != null && this.sprite.isLoaded()) {
            if (this.spriteFrame == -1) {
               return;
            }

            // horizontal offset per direction
            int drawX = x + ((new byte[]{-18, -18, 18, 18})[this.direction] + this.actor.offsetDX);
            int drawY = y + (this.actor.boxTop * 2 / 3 + this.actor.offsetDY);
            this.sprite.setClip(this.actor.gameData);
            this.sprite.drawCellAt(g, this.spriteFrame, this.frameCounter, drawX, drawY, false, false, null, this.actor.skinIndex);
            this.sprite.resetClip();
         }

      }
   }

   /**
    * Needs a sprite. With a block header of 4 the counter runs 0 to 3 and then wraps to 0.
    */
   public final void advanceFrame() {
      this.spriteFrame = this.sprite.lookupCell(0, this.action, this.direction);
      if (this.spriteFrame == -1) {
         return;
      }
      byte frameCount = this.sprite.getBlockHeader(this.spriteFrame);
      ++this.frameCounter;
      if (this.frameCounter >= frameCount) {
         if (this.stateId == 5) {
            this.stateId = 0;
            this.action = 0;
         }
         this.frameCounter = 0;
      }
   }

   public final void releaseSprite() {
      if (this.sprite != null) {
         RecordCache.releaseObject(RecordCache.KIND_OBJ, this.sprite.resourceName);
         this.sprite = null;
      }

   }
}
