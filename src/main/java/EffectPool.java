/**
 * Pools Bullet objects used as visual effects. effects holds reusable instances by slot, and order
 * lists the slots of the first count live ones, kept ascending by y plus power. acquire hands out
 * a slot whose entry is null or has no owner, and grows both arrays by five when count reaches
 * capacity. cullDead and removeFor reset entries, close the gap in order and re-sort it. The add
 * helpers acquire a Bullet, init it from a sheet or a creature animation, and set owner as its
 * target.
 */
public final class EffectPool {
   public Bullet[] effects = new Bullet[10];
   /**
    * Slot indices into effects. Only entries below count mean anything, and a removal shifts later
    * entries left so their relative order is kept.
    */
   public short[] order = new short[10];
   public int count = 0;
   private static EffectPool instance;

   private EffectPool() {
   }

   public static EffectPool getInstance() {
      if (instance == null) {
         instance = new EffectPool();
      }

      return instance;
   }

   /**
    * Resets every allocated entry, not just the live ones, and keeps the objects in effects for
    * reuse.
    */
   public final void clearAll() {
      for(int i = 0; i < this.effects.length; ++i) {
         if (this.effects[i] != null) {
            this.effects[i].reset();
         }
      }

      this.count = 0;
   }

   public final void removeFor(Sprite owner) {
      for(int i = 0; i < this.count; ++i) {
         if (this.effects[this.order[i]].owner == owner) {
            this.effects[this.order[i]].reset();

            for(int j = i; j < this.count - 1; ++j) {
               this.order[j] = this.order[j + 1];
            }

            // Steps back so that the index now holding the shifted-in next entry is tested too.
            --i;
            --this.count;
         }
      }

      this.sortByDepth();
   }

   public final Bullet acquire() {
      // Grows before searching when full, so count 10 of 10 gives arrays of 15 with five empty
      // slots.
      if (this.count >= this.effects.length) {
         Bullet[] grownEffects = new Bullet[this.effects.length + 5];
         short[] grownOrder = new short[this.effects.length + 5];
         System.arraycopy(this.effects, 0, grownEffects, 0, this.effects.length);
         System.arraycopy(this.order, 0, grownOrder, 0, this.order.length);
         this.effects = grownEffects;
         this.order = grownOrder;
      }

      short slot = 0;

      while(true) {
         if (slot < this.effects.length) {
            if (this.effects[slot] == null || this.effects[slot].owner == null) {
               break;
            }

            ++slot;
            continue;
         }

         // Reached only when every slot has an owner while count is below capacity; the caller
         // receives null.
         return null;
      }

      if (this.effects[slot] == null) {
         this.effects[slot] = new Bullet();
      }

      this.order[this.count] = slot;
      ++this.count;
      return this.effects[slot];
   }

   /**
    * Calls move then tick on each live effect in draw order; nothing is removed here, so finished
    * effects stay until cullDead.
    */
   public final void updateAll() {
      for(int i = 0; i < this.count; ++i) {
         this.effects[this.order[i]].move();
         this.effects[this.order[i]].tick();
      }

   }

   public final void cullDead() {
      for(int i = 0; i < this.count; ++i) {
         // A false result from update ends the effect: it is reset and its index dropped from
         // order, while the Bullet object stays in effects for acquire.
         if (!this.effects[this.order[i]].update()) {
            this.effects[this.order[i]].reset();

            for(int j = i; j < this.count - 1; ++j) {
               this.order[j] = this.order[j + 1];
            }

            --i;
            --this.count;
         }
      }

      this.sortByDepth();
   }

   /**
    * Insertion sort of order keyed on y + power. When a neighbour pair is out of order, the later
    * slot walks back to just after the first entry whose key is not larger, or to the front, and
    * the rest shift right. Equal keys keep their order. With keys 5, 9, 7 the 7 lands between 5
    * and 9.
    */
   public final void sortByDepth() {
      for(int i = 0; i < this.count - 1; ++i) {
         if (this.effects[this.order[i]].y + this.effects[this.order[i]].power > this.effects[this.order[i + 1]].y + this.effects[this.order[i + 1]].power) {
            short moved = this.order[i + 1];

            for(int j = i; j >= 0; --j) {
               if (this.effects[moved].y + this.effects[moved].power >= this.effects[this.order[j]].y + this.effects[this.order[j]].power) {
                  for(int k = i + 1; k > j + 1; --k) {
                     this.order[k] = this.order[k - 1];
                  }

                  this.order[j + 1] = moved;
                  break;
               }

               if (j == 0) {
                  for(int k = i + 1; k > j; --k) {
                     this.order[k] = this.order[k - 1];
                  }

                  this.order[j] = moved;
               }
            }
         }
      }

   }

   public final void addUnitEffect(Sprite owner, int anim) {
      // Duration is the animation's frame count times frameSpeed, so 6 frames at speed 2 gives 12.
      this.addEffect(owner, anim, GameDataLoader.effectSheet.animFrames[anim].length * GameDataLoader.effectSheet.frameSpeed);
   }

   public final void addEffect(Sprite owner, int anim, int duration) {
      Bullet effect;
      (effect = this.acquire()).init(GameDataLoader.effectSheet, anim, -1, 0, 0, 0, 0, duration, 0);
      effect.setMode(6, -1, 3, 0, 0);
      effect.target = owner;
   }

   public final void addEffectFor(Creature owner, Creature source, int anim) {
      Bullet effect;
      (effect = this.acquire()).init(source, anim, -1, 0, 0, 0, 0, (source.type == 6 ? ((Hero)source).frameSequences[anim].length : source.animFrames[anim].length) * source.frameSpeed, 0);
      effect.setMode(0, -1, 3, 0, 0);
      effect.target = owner;
   }
}
