/*
 * Runs one enemy in two settings that share the same object type. On the map, update() patrols
 * between waypoints, chases the player along paths from the path finder and walks back when the
 * chase ends. When the player comes close, it fills BattleScreen.enemies with new Enemy objects,
 * one per id in enemyIds. In battle, drawAll() draws the sprite, advances the animation and
 * rebuilds attackRect and hitRect from the current frame. tick() then tests heroes' attack boxes
 * against hitRect, applies damage and steps a byte state machine that moves only through
 * setState(). Stats, timings and skill choices come from the DataTables.enemyTable row that
 * indexOfId() finds for characterType.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Enemy extends Walker {
   /**
    * Sprite sheet whose sequences and sequenceDelays tables getFrameIndex() and advanceFrame()
    * index by animId and frameIndex. initFromData() sets it for map enemies.
    */
   public SpriteData animation = null;
   /**
    * Image array passed to SpriteData.drawFrame() together with animation.
    */
   public Image[] frames = null;
   /**
    * Pixel positions of patrol points. initFromData() fills rows 0 to 2, with row 0 being the
    * spawn point; row 3 is not written by this class.
    */
   private int[][] waypoints = new int[4][2];
   /**
    * Row of waypoints that the patrol walks toward, and the one the return path in subMode 4 heads
    * for.
    */
   private byte currentWaypoint = 0;
   /**
    * Battle state. It is changed only by setState(), which first copies the old value into
    * previousState. It stays -1 until the first setState() call.
    */
   public byte state = -1;
   /**
    * State 6 reads this when the hit reaction ends: after being hit while in state 4, the enemy
    * picks between states 5 and 4 by chance.
    */
   private byte previousState = -1;
   /**
    * Right-hand stop for rightward moves. States 4 and 8 and the move-type-15 step clamp battleX
    * to it. This class never assigns it.
    */
   public short limitX = -1;
   /**
    * Box from part type 0 of the current frame, rebuilt in each drawAll() call while alive, or
    * null when the frame has no such part.
    */
   public int[] attackRect;
   /**
    * Box from part type 1 of the current frame. tick() tests heroes' attackBoxes against it, so
    * hits can only register on frames that have this part.
    */
   private int[] hitRect;
   public boolean stunned = false;
   /**
    * Countdown in ticks. tick() lowers it before its active check, and lowers it again in state 0.
    */
   private short stunTimer = 0;
   private boolean idle = false;
   /**
    * Counts finished animation rounds in state 3. changeStateFromEvent() and setState(6) reset it
    * to 0.
    */
   private short stepCounter = 0;
   /**
    * Index into GameState.heroes picked in state 13. Substate 2 flies the projectile toward that
    * hero's battleX.
    */
   private byte projectileTarget = -1;
   /**
    * Phase 0 moves the projectile; phase 1 waits for attackTimer to finish before substate 2 ends.
    */
   private byte attackPhase = 0;
   public Animation deathTimer = new Animation();
   public Animation attackTimer = new Animation();
   public byte subState = -1;
   /**
    * Reach used by checkAggro(): a living hero counts as in range when battleX - 10 - heroX is 20
    * or less.
    */
   private short attackRange = 20;
   /**
    * Counts ticks up to enemyTable column 13, then asks for a new action and restarts at 0.
    */
   private short actionTimer = 0;
   /**
    * Enemy ids copied from the spawn data. When an encounter starts, each id becomes one battle
    * Enemy.
    */
   private short[] enemyIds;
   /**
    * battleX saved on each state-3 tick, so that state 8 retreats at most 72 pixels from where the
    * attack ended.
    */
   private int lastX = 0;
   /**
    * 1 when the last hit was a crit. drawAll() then shows lastDamage as one rising number and
    * hides the ring of slot numbers.
    */
   public byte lastHitCrit = 0;
   public short actionCounter = 0;
   public short skillStep = 0;
   public short chaseTicks = 0;

   /**
    * Per-tick battle logic, in this order: stun countdown, hit detection against heroes, choosing
    * the next action, the state switch, the projectile substate, then movement by move type. It
    * does nothing while BattleScreen.getState() is 19, and stops after the stun countdown while
    * the enemy is inactive.
    */
   public final void tick() {
      BattleScreen.getInstance();
      if(BattleScreen.getState() == 19) {
         return;
      }

      // This runs before the active check, so the stun countdown keeps falling even while the
      // enemy is inactive.
      if(this.stunTimer > 0) {
         --this.stunTimer;
      }

      if(this.stunTimer < 0) {
         this.stunTimer = 0;
         this.stunned = false;
      }

      if(!this.active) {
         return;
      }

      boolean hit = false;
      // Hit detection runs only for a living, active enemy whose current frame has a hit part
      // (type 1). The same part feeds hitRect in drawAll().
      if(this.alive && this.active && SpriteData.getPartCount(this.animation, this.animId, this.frameIndex, 1) != 0) {
         // spread is used only in the skill branch below. The normal branch ignores it.
         int spread = CollisionUtil.randomInt(3);

         // The loop breaks on the first hero whose attack box overlaps, so one tick applies at
         // most one hit.
         for(int i = 0; i < GameState.heroes.length; ++i) {
            if(GameState.heroes[i].attackBoxes != null && this.hitRect != null && TileMap.rectsOverlap(this.hitRect[0], this.hitRect[1], this.hitRect[2], this.hitRect[3], GameState.heroes[i].attackBoxes[0], GameState.heroes[i].attackBoxes[1], GameState.heroes[i].attackBoxes[2], GameState.heroes[i].attackBoxes[3])) {
               BattleActor attacker = GameState.heroes[i];
               // A normal hit needs an attacker not in state 8 and a first hero whose move type is
               // not 21; otherwise the skill formula below is used. The move type is read from
               // heroes[0], not from the attacker.
               if(attacker.state != 8 && GameState.heroes[0].getMoveType() != 21) {
                  short power = attacker.getInnerPower();
                  int raw;
                  // Raw damage depends on character type and combo step. Type 0 scales power in
                  // tenths: power 50 at combo 0 gives 50 * 13 / 10 = 65, and at combo 1 gives (50
                  // << 3) / 10 = 40. The other types add a flat bonus, for example power + 8 for
                  // type 1 at combo 4.
                  switch(attacker.characterType) {
                  case 0:
                     switch(attacker.comboCount) {
                     case 0:
                        raw = power * 13 / 10;
                        break;
                     case 1:
                        raw = (power << 3) / 10;
                        break;
                     case 2:
                        raw = power * 12 / 10;
                        break;
                     case 3:
                        raw = power;
                        break;
                     case 4:
                        raw = power * 12 / 10;
                        break;
                     case 5:
                        raw = power;
                        break;
                     default:
                        raw = power;
                        break;
                     }
                     break;
                  case 1:
                     switch(attacker.comboCount) {
                     case 0:
                        raw = power + 3;
                        break;
                     case 1:
                        raw = power + 4;
                        break;
                     case 2:
                        raw = power + 5;
                        break;
                     case 3:
                        raw = power + 2;
                        break;
                     case 4:
                        raw = power + 8;
                        break;
                     case 5:
                        raw = power + 10;
                        break;
                     default:
                        raw = power;
                        break;
                     }
                     break;
                  case 2:
                  case 4:
                     switch(attacker.comboCount) {
                     case 0:
                        raw = power + 1;
                        break;
                     case 1:
                        raw = power + 4;
                        break;
                     case 2:
                        raw = power + 6;
                        break;
                     default:
                        raw = power;
                        break;
                     }
                     break;
                  case 3:
                  case 5:
                     switch(attacker.comboCount) {
                     case 0:
                        raw = power + 2;
                        break;
                     case 1:
                        raw = power + 5;
                        break;
                     case 2:
                        raw = power + 9;
                        break;
                     default:
                        raw = power;
                        break;
                     }
                     break;
                  default:
                     raw = power;
                     break;
                  }

                  // Defense is read from the BattleScreen.enemies entry at this enemy's slotIndex,
                  // which update() sets to the entry's index when the encounter is built.
                  short defense = BattleScreen.enemies[this.slotIndex].getDefense();
                  short critMultiplier = attacker.getCritMultiplier();
                  short result;
                  // getLuck() acts as a percentage threshold against CollisionUtil.randomInt(100).
                  // lastHitCrit is written on the entry in BattleScreen.enemies, which update()
                  // builds from the same slotIndex.
                  if(CollisionUtil.randomInt(100) < attacker.getLuck()) {
                     BattleScreen.startCooldown((byte)4);
                     BattleScreen.enemies[this.slotIndex].lastHitCrit = 1;
                     // The crit multiplier is in tenths. Raw 50, defense 20 and multiplier 15 give
                     // (50 - 20) * 15 / 10 = 45. The lastHitCrit value set here decides how drawAll
                     // shows the number.
                     result = (short)((raw - defense) * critMultiplier / 10);
                  } else {
                     BattleScreen.enemies[this.slotIndex].lastHitCrit = 0;
                     result = (short)(raw - defense);
                  }

                  // Damage never drops below 1, even when defense is greater than raw damage.
                  if(result <= 0) {
                     result = 1;
                  }

                  this.lastDamage = result;
               } else {
                  // paused is set on a skill hit. The action-timer block below runs only while
                  // paused is false, so this enemy stops picking new actions.
                  this.paused = true;
                  short skillPower = attacker.getInnerPower();
                  short rate = attacker.getSkillRate();
                  short defense = BattleScreen.enemies[this.slotIndex].getDefense();
                  int raw;
                  // A negative skill rate switches to the fixed table and forces the rate to 1.
                  // For type 0 at combo 1 with power 40, the table gives 4000, and 4000 * 1 / 100
                  // = 40 before defense and spread.
                  if(rate < 0) {
                     rate = 1;
                     int tableValue = 0;
                     switch(attacker.characterType) {
                     case 0:
                        switch(attacker.comboCount) {
                        case 0:
                           tableValue = skillPower * 50;
                           break;
                        case 1:
                           tableValue = skillPower * 100;
                           break;
                        case 2:
                           tableValue = skillPower * 20;
                           break;
                        default:
                           break;
                        }
                        break;
                     case 1:
                        switch(attacker.comboCount) {
                        case 0:
                           tableValue = 10;
                           break;
                        case 1:
                           tableValue = 8;
                           break;
                        case 2:
                           tableValue = 7;
                           break;
                        case 3:
                           tableValue = 6;
                           break;
                        case 4:
                           tableValue = 4;
                           break;
                        case 5:
                           tableValue = 8;
                           break;
                        default:
                           break;
                        }
                        break;
                     case 2:
                     case 3:
                        break;
                     case 4:
                        tableValue = skillPower * 100;
                        break;
                     default:
                        tableValue = skillPower * 100;
                        break;
                     }

                     raw = tableValue;
                  } else {
                     // With a rate of zero or more, raw is the attacker's inner power and the rate
                     // is applied as a percent below.
                     raw = skillPower;
                  }

                  BattleScreen.enemies[this.slotIndex].lastHitCrit = 0;
                  // With a table rate the result is power times rate percent minus defense and the
                  // spread, at least 1. Power 80, rate 150, defense 30 and spread 0 give
                  // 80 * 150 / 100 - 30 = 90.
                  short result = (short)(raw * rate / 100 - defense - spread);
                  if(result <= 0) {
                     result = 1;
                  }

                  this.lastDamage = result;
               }

               // frameCount restarts the state-6 delay, and hitTicks restarts the 12-tick rise of
               // the crit number in drawAll().
               this.frameCount = 0;
               this.hitTicks = 0;
               // damageNumbers is a ring of 10 damage-number slots. Column 0 counts draw ticks from 0
               // up to 12 and column 1 holds the amount. Restarting the counter at 0 makes drawAll
               // show the slot again.
               this.damageNumbers[this.damageNumberSlot][0] = 0;
               // The amount is written to the slot only when lastHitCrit is 0. With lastHitCrit 1,
               // drawAll shows lastDamage as a single rising number instead.
               if(this.lastHitCrit == 0) {
                  this.damageNumbers[this.damageNumberSlot][1] = (short)this.lastDamage;
               }

               // Advancing past slot 9 wraps to 0, so the eleventh hit in a row reuses the first
               // slot.
               ++this.damageNumberSlot;
               if(this.damageNumberSlot > 9) {
                  this.damageNumberSlot = 0;
               }

               // hp is the health and is kept within 0 to getMaxHealth(). A negative amount
               // can therefore raise it, but never above the maximum.
               this.hp -= this.lastDamage;
               if(this.hp < 0) {
                  this.hp = 0;
               }

               if(this.hp >= this.getMaxHealth()) {
                  this.hp = this.getMaxHealth();
               }

               hit = true;
               break;
            }
         }
      }

      // The state change happens after the loop, so the hit reaction starts on the same tick as
      // the damage.
      if(hit) {
         this.setState((byte)6);
      }

      // A hit this tick leaves the state at 6, so death here waits until state 6 handling sends
      // the enemy to state 7.
      if(this.hp <= 0 && this.state != 6) {
         this.setState((byte)7);
      }

      // Action selection is skipped while this enemy is paused or the first hero's move type is
      // 13. The timer does not count in states 1 and 3.
      if(!this.paused && GameState.heroes[0].getMoveType() != 13) {
         if(this.state != 1 && this.state != 3) {
            ++this.actionTimer;
         }

         // Column 13 is the period. With a value of 40, a new action is chosen on every 40th
         // counted tick.
         if(this.actionTimer >= DataTables.enemyTable[indexOfId(this.characterType)][13]) {
            this.actionTimer = 0;
            // BattleScreen.leadEnemy holds the slotIndex of one enemy, and setState(7) hands it to the
            // first enemy that is still alive.
            if(this.slotIndex == BattleScreen.leadEnemy && this.getRangeStat() == 0) {
               this.setState((byte)1);
            }

            // A positive range stat chooses between skill state 12 and approach state 1, with
            // column 18 as the percent chance of the skill. A negative range stat goes to state
            // 10. With 0, only the lead enemy acts.
            if(this.getRangeStat() > 0) {
               if(CollisionUtil.randomInt(100) < DataTables.enemyTable[indexOfId(this.characterType)][18]) {
                  this.setState((byte)12);
               } else {
                  this.setState((byte)1);
               }
            } else if(this.getRangeStat() < 0) {
               this.setState((byte)10);
            }
         }
      }

      switch(this.state) {
      // In state 0 the stun countdown falls a second time per tick, so it drops by two.
      case 0:
         if(this.stunTimer > 0) {
            --this.stunTimer;
         }

         if(this.stunTimer < 1) {
            this.stunTimer = 0;
            this.stunned = false;
         }
         break;
      // In state 1 the enemy walks left (move type 15, facing 3) until checkAggro() finds a hero
      // in range, then it attacks in state 3.
      case 1:
         if(this.checkAggro()) {
            this.setState((byte)3);
         }
         break;
      case 3:
         this.lastX = this.battleX;
         if(this.isAnimFinished()) {
            // Enemies with a positive range stat, other than type 63, attack in several rounds.
            // Each finished animation counts a round until stepCounter reaches getCooldown() - 1.
            // With a cooldown of 3, rounds run at stepCounter 0 and 1, and at 2 the action-type
            // event fires.
            if(this.characterType != 63 && DataTables.enemyTable[indexOfId(this.characterType)][17] > 0) {
               if(this.stepCounter < this.getCooldown() - 1) {
                  switch(this.characterType) {
                  case 60:
                  case 61:
                     // Types 60 and 61 restart animation number level on each round.
                     this.setAnimation(this.level);
                     ++this.stepCounter;
                     break;
                  case 62:
                     this.setAnimation(++this.level);
                     // level counts up to 9 and then falls back to 8, and each wrap counts
                     // as one round.
                     if(this.level > 9) {
                        this.level = 8;
                        ++this.stepCounter;
                        this.actionCounter = 0;
                     }
                     break;
                  case 63:
                     this.setAnimation(++this.level);
                     if(this.level > 9) {
                        this.level = 8;
                        ++this.stepCounter;
                        this.actionCounter = 0;
                     }
                     break;
                  default:
                     break;
                  }
               } else {
                  this.changeStateFromEvent(this.getActionType());
               }
               break;
            }

            // Other enemies count one round per finished animation. With a cooldown of 1, the
            // event fires right after the first animation, since 1 > 0.
            ++this.stepCounter;
            if(this.stepCounter > this.getCooldown() - 1) {
               this.changeStateFromEvent(this.getActionType());
            }
         }
         break;
      // State 4 walks right, under move type 15 with facing 1, until battleX reaches limitX, then
      // goes back to idle state 0.
      case 4: {
         boolean reached;
         if(this.battleX >= this.limitX) {
            this.battleX = this.limitX;
            reached = true;
         } else {
            reached = false;
         }

         if(reached) {
            this.setState((byte)0);
         }
         break;
      }
      // State 5 plays its animation once, then walks back in state 4.
      case 5:
         if(this.isAnimFinished()) {
            this.setState((byte)4);
         }
         break;
      case 6:
         if(this.hitEffect.isFinished()) {
            this.hitEffect.visible = false;
         }

         // The check uses post-increment, so from frameCount 0 the test first passes on the
         // seventh tick, when the value read is 6.
         if(this.frameCount++ > 5) {
            if(this.isAnimFinished()) {
               if(this.hp > 0) {
                  this.frameCount = 0;
                  if(this.previousState == 4) {
                     if(CollisionUtil.randomInt(100) < 50) {
                        this.setState((byte)5);
                     } else {
                        this.setState((byte)4);
                     }
                     break;
                  }

                  // If the enemy was not retreating, it goes idle when its action type is 1.
                  // Otherwise it walks back to limitX, or goes idle if it is already there.
                  if(this.getActionType() == 1) {
                     this.setState((byte)0);
                     break;
                  }

                  if(this.battleX != this.limitX) {
                     this.setState((byte)4);
                     break;
                  }

                  this.setState((byte)0);
                  break;
               }

               // hp reached 0 during the reaction, so the enemy dies and the death animation
               // restarts from frame 0.
               this.setState((byte)7);
               this.deathTimer.setAnimation((short)0);
               break;
            }

            // Death can also start before the hit animation finishes, once the delay has passed.
            if(this.hp <= 0) {
               this.setState((byte)7);
               this.deathTimer.setAnimation((short)0);
            }
         }
         break;
      case 7:
         if(this.deathTimer.isFinished()) {
            this.deathTimer.visible = false;
         }
         break;
      // State 8 retreats right and stops at whichever comes first, lastX + 72 or limitX. With
      // lastX 100 and limitX 200 it stops at 172.
      case 8: {
         boolean reached;
         if(this.battleX >= this.lastX + 72) {
            this.battleX = this.lastX + 72;
            reached = true;
         } else if(this.battleX >= this.limitX) {
            this.battleX = this.limitX;
            reached = true;
         } else {
            reached = false;
         }

         if(reached) {
            this.setState((byte)0);
         }
         break;
      }
      // State 10 plays its animation once, then goes idle.
      case 10:
         if(this.isAnimFinished()) {
            this.setState((byte)0);
         }
         break;
      // State 11 plays the skill animations in sequence. Each finished one advances skillStep.
      // Types 60 and 61 end after step 5 and type 62 after step 13; the enemy then lets every hero
      // move again and walks back in state 4.
      case 11:
         if(this.isAnimFinished()) {
            ++this.actionCounter;
            this.setAnimation(++this.skillStep);
            switch(this.characterType) {
            case 60:
            case 61:
               if(this.skillStep > 5) {
                  this.actionCounter = 0;
                  this.skillStep = 5;

                  for(int i = 0; i < GameState.heroes.length; ++i) {
                     GameState.heroes[i].paused = false;
                  }

                  this.setState((byte)4);
               }
               break;
            case 62:
               if(this.skillStep > 13) {
                  this.actionCounter = 0;
                  this.skillStep = 11;

                  for(int i = 0; i < GameState.heroes.length; ++i) {
                     GameState.heroes[i].paused = false;
                  }

                  this.setState((byte)4);
               }
               break;
            default:
               break;
            }
         }
         break;
      // State 12 branches on the skill id in column 19. Skill 13 goes to the projectile state 13.
      // Skills 15 and 16 wait until checkAggro() succeeds, then start the skill animation in state
      // 11. Any other id stays in state 12.
      case 12:
         switch(this.getSkillId()) {
         case 13:
            this.setState((byte)13);
            break;
         case 15:
         case 16:
            if(this.checkAggro()) {
               this.setMoveType((byte)6);
               this.applyAnimation();
               this.setState((byte)11);
            }
            break;
         default:
            break;
         }
         break;
      // Once the cast animation finishes, skill 13 launches the projectile. Every skill id then
      // returns to idle state 0.
      case 13:
         if(this.isAnimFinished()) {
            switch(this.getSkillId()) {
            case 13: {
               this.battleAnimations[0].visible = true;
               // Column 10 is the target count. More than one picks a random living hero;
               // otherwise the living hero with the smallest battleX is chosen.
               short targetCount = DataTables.enemyTable[indexOfId(this.characterType)][10];
               short target;
               if(targetCount > 1) {
                  // random living actor, searching backwards from a random start
                  int index = CollisionUtil.randomInt(GameState.heroes.length);

                  // This needs at least one hero with hp above 0, because the loop only stops on a
                  // living hero.
                  while(GameState.heroes[index].hp <= 0) {
                     --index;
                     if(index < 0) {
                        index = GameState.heroes.length - 1;
                     }
                  }

                  target = (short)index;
               } else {
                  // living actor with the smallest x
                  target = -1;
                  int minX = -1;

                  for(short i = 0; i < GameState.heroes.length; ++i) {
                     int actorX = GameState.heroes[i].battleX;
                     if(GameState.heroes[i].hp > 0) {
                        // minX of -1 marks that no living hero has been seen yet. Ties keep the
                        // lower index, since only a strictly smaller x replaces the choice.
                        if(minX == -1) {
                           minX = actorX;
                           target = i;
                        } else if(minX > actorX) {
                           minX = actorX;
                           target = i;
                        }
                     }
                  }
               }

               this.projectileTarget = (byte)target;
               // The projectile starts at the enemy's own battleX and flies left from there in
               // substate 2.
               this.battleAnimations[0].x = this.battleX;
               this.setSubState((byte)2);
               break;
            }
            default:
               break;
            }

            this.setState((byte)0);
         }
         break;
      default:
         break;
      }

      // The projectile moves 30 pixels left per tick until it reaches the target's battleX. From
      // 300 toward a target at 200 it passes 270, 240 and 210 and stops at 180 on the fourth tick.
      switch(this.subState) {
      case 2:
         switch(this.attackPhase) {
         case 0:
            this.battleAnimations[0].x -= 30;
            if(this.battleAnimations[0].x <= GameState.heroes[this.projectileTarget].battleX) {
               this.battleAnimations[0].visible = false;
               this.attackPhase = 1;
            }
            break;
         case 1:
            if(this.attackTimer.isFinished()) {
               this.attackPhase = 0;
               this.setSubState((byte)0);
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Move types 4 and 5 hold the enemy in place. Type 7, used for the hit reaction, sets the
      // anchor for damage numbers. Type 15 walks.
      switch(this.getMoveType()) {
      case 4:
         return;
      case 5:
         return;
      case 7:
         // The anchor is in screen coordinates (battleX minus scroll). drawAll() places damage
         // numbers relative to it.
         this.anchorX = (short)(this.battleX - FireMap.getInstance().scrollX);
         this.anchorY = (short)this.battleY;
         break;
      case 15:
         // The walk speed is read from column 12 on every tick, so table changes take effect right
         // away.
         this.moveSpeed = (byte)DataTables.enemyTable[indexOfId(this.characterType)][12];
         switch(this.facing) {
         case 1: {
            short step;
            // The step is the smaller of moveSpeed and limitX - battleX, so moving right
            // never passes limitX. A radius of 6 with 4 pixels left gives a step of 4.
            if(this.moveSpeed <= this.limitX - this.battleX) {
               step = this.moveSpeed;
            } else {
               step = (short)(this.limitX - this.battleX);
            }

            this.battleX += step;
            break;
         }
         case 3: {
            // Leftward moves go through findClearDistance and are clamped at 0. offset[1] stays 0
            // in both branches, so battleY does not change.
            short distance = (short)(-this.moveSpeed);
            short[] offset = new short[]{0, 0};
            if(GameState.heroes.length > 0) {
               short[] clear = new short[]{0, 0};
               if(distance > 0) {
                  clear[0] = this.findClearDistance(distance, (byte)1);
               } else if(distance < 0) {
                  clear[0] = (short)(-this.findClearDistance((short)(-distance), (byte)3));
               }

               offset = clear;
            } else {
               offset[0] = distance;
               offset[1] = 0;
            }

            this.battleX += offset[0];
            if(this.battleX < 0) {
               this.battleX = 0;
            }

            this.battleY += offset[1];
            return;
         }
         default:
            break;
         }
         return;
      default:
         break;
      }
   }

   /**
    * Map-walking logic, which runs only while shown is set.
    */
   public final void update() {
      // Map enemies skip all logic once shown is false.
      if(!this.shown) {
         return;
      }

      // Move type 0 leaves the enemy frozen on the map. Only type 1 patrols, chases and checks for
      // encounters.
      switch(this.getMoveType()) {
      case 0:
         return;
      case 1:
         // encounterCooldown is a countdown of ticks before this map enemy reacts to the player.
         if(this.encounterCooldown > 0) {
            --this.encounterCooldown;
         } else {
            int playerX = GameState.hero.pixelX;
            int playerY = GameState.hero.pixelY;
            // Within 24 by 14 pixels of the player an encounter starts. It creates one battle
            // Enemy per id in enemyIds, each with slotIndex equal to its index.
            if(Math.abs(playerX - this.pixelX) <= 24 && Math.abs(playerY - this.pixelY) <= 14) {
               this.setMoveType((byte)100);
               BattleScreen.enemies = new Enemy[this.enemyIds.length];

               for(short i = 0; i < BattleScreen.enemies.length; ++i) {
                  BattleScreen.enemies[i] = new Enemy();
                  BattleScreen.enemies[i].slotIndex = i;
                  BattleScreen.enemies[i].characterType = this.enemyIds[i];
               }

               // The encounter is recorded by this enemy's instance id, and battleStage 1 hands
               // control to the battle setup.
               GameState.encounterIndex = this.instanceId;
               GameState.battleStage = 1;
            } else if(this.subMode != 4 && this.subMode != 3 && Math.abs(playerX - this.pixelX) <= 50 && Math.abs(playerY - this.pixelY) <= 50) {
               this.subMode = 3;
               this.chaseTicks = 0;
               this.applyAnimation();
            }
         }

         // Any move type other than 1 here restarts the 30-tick cooldown and sets type 1 again
         // before returning, so no patrol or chase step runs on that tick.
         if(this.getMoveType() != 1) {
            this.encounterCooldown = 30;
            this.setMoveType((byte)1);
            return;
         }

         // subMode 1 waits, 2 walks to a waypoint, 3 chases the player and 4 walks back to the
         // current waypoint.
         switch(this.subMode) {
         case 1:
            // After 3 ticks of waiting the enemy picks a new waypoint from rows 0 to 2. The
            // animation is reapplied only when the pick differs from the old one.
            ++this.waitCounter;
            if(this.waitCounter >= 3) {
               this.waitCounter = 0;
               this.subMode = 2;
               byte previous = this.currentWaypoint;
               this.currentWaypoint = (byte)(CollisionUtil.randomInt() % 3);
               if(previous != this.currentWaypoint) {
                  this.applyAnimation();
               }
            }
            return;
         case 2: {
            // Exact equality is reachable because of the snap to the waypoint further down.
            if(this.pixelX == this.waypoints[this.currentWaypoint][0] && this.pixelY == this.waypoints[this.currentWaypoint][1]) {
               this.subMode = 1;
               this.waitCounter = 0;
               this.applyAnimation();
               return;
            }

            // The step is the straight-line distance to the waypoint, capped at maxStep (8 from
            // initFromData). A gap of 30 by 40 gives 50, capped to 8.
            int step = (int)FixedMath.integerSqrt((this.waypoints[this.currentWaypoint][0] - this.pixelX) * (this.waypoints[this.currentWaypoint][0] - this.pixelX) + (this.waypoints[this.currentWaypoint][1] - this.pixelY) * (this.waypoints[this.currentWaypoint][1] - this.pixelY));
            if(step > this.maxStep) {
               step = this.maxStep;
            }

            int angle = FixedMath.atan2(this.waypoints[this.currentWaypoint][1] - this.pixelY, this.waypoints[this.currentWaypoint][0] - this.pixelX);
            // degrees to fixed-point radians (2 * PI * 4096 = 25736)
            int moveX = step * FixedMath.cos(angle * 25736 / 360) / 4096;
            int moveY = -(step * FixedMath.sin(angle * 25736 / 360) / 4096);
            byte oldFacing = this.facing;
            this.updateDirection(moveX, moveY);
            if(oldFacing != this.facing) {
               this.applyAnimation();
            }

            this.moveToward((short)moveX, (short)moveY);
            // Integer rounding of the trig step can leave the enemy a pixel away. Snapping within
            // 1 pixel makes the arrival test at the top of this case succeed.
            if(Math.abs(this.pixelX - this.waypoints[this.currentWaypoint][0]) <= 1 && Math.abs(this.pixelY - this.waypoints[this.currentWaypoint][1]) <= 1) {
               this.pixelX = this.waypoints[this.currentWaypoint][0];
               this.pixelY = this.waypoints[this.currentWaypoint][1];
            }

            // The tile is synced after each move, because moveStep() snaps against tileX and tileY
            // and the path finder starts from them.
            this.syncTileFromPixel();
            return;
         }
         case 3: {
            // A chase lasts at most 50 ticks before the enemy turns back toward its waypoint.
            if(this.chaseTicks >= 50) {
               this.chaseTicks = 0;
               this.subMode = 4;
               return;
            }

            // The path is recomputed every 10 chase ticks, or once it is used up. chaseTicks is 0
            // on entry to the chase, so the first tick always computes a path.
            if(this.chaseTicks % 10 == 0 || this.pathIndex >= this.path.length) {
               this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, GameState.hero.tileX, GameState.hero.tileY);
               this.pathIndex = 0;
            }

            ++this.chaseTicks;
            if(this.path.length == 0) {
               this.pathIndex = 0;
               return;
            }

            // Path nodes are tiles, and the enemy aims at the tile's center. Column 3 with
            // 16-pixel tiles gives 48 + 8 = 56.
            int targetX = this.path[this.pathIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
            int targetY = this.path[this.pathIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
            int step = (int)FixedMath.integerSqrt((targetX - this.pixelX) * (targetX - this.pixelX) + (targetY - this.pixelY) * (targetY - this.pixelY));
            if(step > this.maxStep) {
               step = this.maxStep;
            }

            int angle = FixedMath.atan2(targetY - this.pixelY, targetX - this.pixelX);
            int moveX = step * FixedMath.cos(angle * 25736 / 360) / 4096;
            int moveY = -(step * FixedMath.sin(angle * 25736 / 360) / 4096);
            byte oldFacing = this.facing;
            this.updateDirection(moveX, moveY);
            if(oldFacing != this.facing) {
               this.applyAnimation();
            }

            this.moveToward((short)moveX, (short)moveY);
            if(Math.abs(this.pixelX - targetX) <= 1 && Math.abs(this.pixelY - targetY) <= 1) {
               this.pixelX = targetX;
               this.pixelY = targetY;
               ++this.pathIndex;
            }

            this.syncTileFromPixel();
            return;
         }
         case 4: {
            // A chaseTicks of 0 means the return path still has to be found. An empty path resets
            // chaseTicks, so the search is tried again on the next tick.
            if(this.chaseTicks == 0) {
               ++this.chaseTicks;
               this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, TileMap.pixelToColumn(this.waypoints[this.currentWaypoint][0]), TileMap.pixelToRow(this.waypoints[this.currentWaypoint][1]));
               this.pathIndex = 0;
            }

            if(this.path.length == 0) {
               this.pathIndex = 0;
               this.chaseTicks = 0;
               return;
            }

            int targetX = this.path[this.pathIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
            int targetY = this.path[this.pathIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
            int step = (int)FixedMath.integerSqrt((targetX - this.pixelX) * (targetX - this.pixelX) + (targetY - this.pixelY) * (targetY - this.pixelY));
            if(step > this.maxStep) {
               step = this.maxStep;
            }

            int angle = FixedMath.atan2(targetY - this.pixelY, targetX - this.pixelX);
            int moveX = step * FixedMath.cos(angle * 25736 / 360) / 4096;
            int moveY = -(step * FixedMath.sin(angle * 25736 / 360) / 4096);
            byte oldFacing = this.facing;
            this.updateDirection(moveX, moveY);
            if(oldFacing != this.facing) {
               this.applyAnimation();
            }

            this.moveToward((short)moveX, (short)moveY);
            if(Math.abs(this.pixelX - targetX) <= 1 && Math.abs(this.pixelY - targetY) <= 1) {
               this.pixelX = targetX;
               this.pixelY = targetY;
               ++this.pathIndex;
               // At the end of the return path the enemy resumes waiting in subMode 1, and the
               // patrol cycle starts again.
               if(this.pathIndex >= this.path.length) {
                  this.pathIndex = 0;
                  this.chaseTicks = 0;
                  this.subMode = 1;
                  this.waitCounter = 0;
                  this.applyAnimation();
               }
            }

            this.syncTileFromPixel();
            return;
         }
         default:
            return;
         }
      default:
         return;
      }
   }

   /**
    * Moves along one axis only when isWalkableAt is true at all three probe points on the
    * leading edge. Otherwise the enemy snaps to 1 pixel inside that edge of its current tile.
    * Moving up at tileY 4 with 16-pixel tiles and halfSpanY 5 gives 4 * 16 + 5 + 1 = 70.
    */
   private void moveStep(short distance, byte dir) {
      // Direction 0 moves up, 1 right, 2 down and 3 left, testing the edge that leads in that
      // direction.
      switch(dir) {
      case 0: {
         boolean left = TileMap.getInstance().isWalkableAt(this.pixelX - this.halfSpanX, this.pixelY - distance - this.halfSpanY);
         boolean middle = TileMap.getInstance().isWalkableAt(this.pixelX, this.pixelY - distance - this.halfSpanY);
         boolean right = TileMap.getInstance().isWalkableAt(this.pixelX + this.halfSpanX, this.pixelY - distance - this.halfSpanY);
         if(left && middle && right) {
            this.pixelY -= distance;
         } else {
            this.pixelY = this.tileY * TileMap.tileHeight + this.halfSpanY + 1;
         }
         break;
      }
      case 1: {
         boolean top = TileMap.getInstance().isWalkableAt(this.pixelX + distance + this.halfSpanX, this.pixelY - this.halfSpanY);
         boolean middle = TileMap.getInstance().isWalkableAt(this.pixelX + distance + this.halfSpanX, this.pixelY);
         boolean bottom = TileMap.getInstance().isWalkableAt(this.pixelX + distance + this.halfSpanX, this.pixelY + this.halfSpanY);
         if(top && middle && bottom) {
            this.pixelX += distance;
         } else {
            // A blocked move right puts the enemy just inside its tile's right edge: tileX 2,
            // 16-pixel tiles and halfSpanX 8 give 3 * 16 - 8 - 1 = 39.
            this.pixelX = (this.tileX + 1) * TileMap.tileWidth - this.halfSpanX - 1;
         }
         break;
      }
      case 2: {
         boolean left = TileMap.getInstance().isWalkableAt(this.pixelX - this.halfSpanX, this.pixelY + distance + this.halfSpanY);
         boolean middle = TileMap.getInstance().isWalkableAt(this.pixelX, this.pixelY + distance + this.halfSpanY);
         boolean right = TileMap.getInstance().isWalkableAt(this.pixelX + this.halfSpanX, this.pixelY + distance + this.halfSpanY);
         if(left && middle && right) {
            this.pixelY += distance;
         } else {
            this.pixelY = (this.tileY + 1) * TileMap.tileHeight - this.halfSpanY - 1;
         }
         break;
      }
      case 3: {
         boolean top = TileMap.getInstance().isWalkableAt(this.pixelX - distance - this.halfSpanX, this.pixelY - this.halfSpanY);
         boolean middle = TileMap.getInstance().isWalkableAt(this.pixelX - distance - this.halfSpanX, this.pixelY);
         boolean bottom = TileMap.getInstance().isWalkableAt(this.pixelX - distance - this.halfSpanX, this.pixelY + this.halfSpanY);
         if(top && middle && bottom) {
            this.pixelX -= distance;
         } else {
            this.pixelX = this.tileX * TileMap.tileWidth + this.halfSpanX + 1;
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Draws the battle view of this enemy: shadow and sprite, the crit number, the ring of damage
    * numbers, the hit effect in state 6, and the health bar. It also advances the animation and
    * rebuilds the collision boxes that tick() reads.
    */
   public final void drawAll(Graphics g) {
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      boolean gamePaused = GameState.paused;
      // Only a living enemy draws its sprite and rebuilds its boxes. The boxes are cleared first,
      // so a frame without a part leaves the box null.
      if(this.alive) {
         this.attackRect = null;
         this.hitRect = null;
         this.mirrored = false;
         this.stopped = false;
         // Facing 3 draws the sprite mirrored, and the boxes are built with the same flag.
         if(this.facing == 3) {
            this.mirrored = true;
         }

         // Battle sprites are drawn 80 pixels below battleY. The boxes get the same offset so
         // they line up with the image.
         g.drawImage(GameMenu.roleShadowImage, this.battleX - FireMap.getInstance().scrollX, this.battleY + 80, Graphics.HCENTER | Graphics.VCENTER);
         SpriteData.drawFrame(g, this.frames, this.animation, this.getFrameIndex(), this.battleX - FireMap.getInstance().scrollX, this.battleY + 80, this.mirrored, false);
         if(!gamePaused && this.active) {
            // animFinished becomes true on the tick the animation wraps. The animation does not advance
            // while the game is paused or the enemy is inactive.
            this.animFinished = this.advanceFrame();
         }

         if(SpriteData.getPartCount(this.animation, this.animId, this.frameIndex, 0) > 0) {
            this.attackRect = Walker.frameBox(this.animation, this.animId, this.frameIndex, 0, 0, this.battleX - FireMap.getInstance().scrollX, this.battleY + 80, this.mirrored, gamePaused);
         }

         if(this.alive && SpriteData.getPartCount(this.animation, this.animId, this.frameIndex, 1) > 0) {
            this.hitRect = Walker.frameBox(this.animation, this.animId, this.frameIndex, 1, 0, this.battleX - FireMap.getInstance().scrollX, this.battleY + 80, this.mirrored, gamePaused);
         }
      }

      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      // The crit number rises 4 pixels per tick for 12 ticks, reaching 48 pixels above its start.
      if(this.hitTicks < 12) {
         ++this.hitTicks;
         if(this.lastHitCrit == 1) {
            GameMenu.drawCenteredNumber(g, GameMenu.hitDigitsImage, Math.abs(this.lastDamage), this.anchorX, this.anchorY - 50 - (this.hitTicks << 2), 10, 10);
         }
      }

      // A slot is drawn while its counter is below 12. setState(7) sets every counter to 12, which
      // hides them all.
      for(int i = 0; i < this.damageNumbers.length; ++i) {
         if(this.damageNumbers[i][0] < 12) {
            ++this.damageNumbers[i][0];
            int offset;
            // Even and odd slots drift in opposite directions, so numbers from successive hits
            // spread apart. jumpCurve needs rows up to index 12.
            if(i != 0 && i != 2 && i != 4 && i != 6 && i != 8) {
               offset = -this.jumpCurve[this.damageNumbers[i][0]][0];
            } else {
               offset = this.jumpCurve[this.damageNumbers[i][0]][0];
            }

            // lastHitCrit is the enemy's current flag, so after a crit no slot numbers are drawn
            // until a normal hit resets it.
            if(this.lastHitCrit == 0) {
               GameMenu.drawCenteredNumber(g, GameMenu.hitDigitsImage, this.damageNumbers[i][1], this.anchorX + offset, this.anchorY - 50 + 80 - this.jumpCurve[this.damageNumbers[i][0]][1], 10, 10);
            }
         }
      }

      switch(this.state) {
      case 6:
         this.hitEffect.drawTimed(g, this.active, this.battleX - FireMap.getInstance().scrollX, this.battleY - 20 + 80, true, false);
         break;
      default:
         break;
      }

      // The bar is drawn only while hp is above 0. Its fill is proportional: a 32-pixel top image
      // with hp 30 of 60 fills 16 pixels.
      if(this.hp > 0) {
         int barX = this.battleX - FireMap.getInstance().scrollX - 16;
         int barY = this.battleY + 83;
         int health = this.hp;
         int maxHealth = this.getMaxHealth();
         if(this.alive) {
            g.drawImage(GameMenu.enemyBarImage, barX, barY, 0);
            int fillWidth = GameMenu.enemyBarTopImage.getWidth() * health / maxHealth;
            CollisionUtil.drawRegion(g, GameMenu.enemyBarTopImage, 0, 0, fillWidth, GameMenu.enemyBarTopImage.getHeight(), barX, barY, Sprite.TRANS_NONE);
         }
      }
   }

   /**
    * Map-view drawing. It skips enemies that are hidden or whose box falls fully outside the
    * screen.
    */
   public final void paint(Graphics g) {
      if(!this.shown) {
         return;
      }

      // The visible box spans halfSpanX on each side, from margin above the feet to halfSpanY
      // below. With 8, 43 and 5 it is 16 wide and 53 tall.
      if(!TileMap.rectsOverlap(this.pixelX - TileMap.cameraX - this.halfSpanX, this.pixelY - TileMap.cameraY - this.margin, 2 * this.halfSpanX, this.margin + (this.halfSpanY << 1), 0, 0, GameState.screenWidth, GameState.screenHeight)) {
         return;
      }

      // Only move types 0 and 1 are drawn, so the enemy disappears from the map while its move
      // type is anything else, such as 100 during an encounter.
      switch(this.getMoveType()) {
      case 0:
         this.drawSprite(g);
         return;
      case 1:
         this.drawSprite(g);
         break;
      default:
         break;
      }
   }

   private void drawSprite(Graphics g) {
      int x = this.pixelX - TileMap.cameraX;
      int y = this.pixelY - TileMap.cameraY;
      this.mirrored = false;
      this.stopped = false;
      if(this.facing == 3) {
         this.mirrored = true;
      }

      g.drawImage(GameMenu.roleShadowImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
      SpriteData.drawFrame(g, this.frames, this.animation, this.getFrameIndex(), x, y, this.mirrored, false);
      // Map animation advances unless the game is paused.
      if(!GameState.paused) {
         this.animFinished = this.advanceFrame();
      }
   }

   /**
    * Looks up which image of frames the current step of sequence animId shows.
    */
   private int getFrameIndex() {
      return this.animation.sequences[this.animId][this.frameIndex];
   }

   /**
    * A frame stays until frameTimer exceeds its delay, so a delay of 2 shows the frame for 3
    * ticks. It returns true only on the tick the sequence wraps to 0.
    */
   private boolean advanceFrame() {
      ++this.frameTimer;
      if(this.frameTimer > this.animation.sequenceDelays[this.animId][this.frameIndex]) {
         ++this.frameIndex;
         this.frameTimer = 0;
         if(this.frameIndex >= this.animation.sequences[this.animId].length) {
            this.frameIndex = 0;
            return true;
         }
      }

      return false;
   }

   /**
    * The data layout is: [0] instance id, [1] and [2] the spawn tile, [3] and [4] the row and
    * column of waypoint 1, [5] and [6] the row and column of waypoint 2, and from [7] onward the
    * enemy ids.
    */
   public final void initFromData(short[] data) {
      this.maxStep = 8;
      this.instanceId = data[0];
      this.characterType = -1;
      short count = 0;

      // The count includes only positive ids, but the copy takes that many entries starting at
      // index 7. Ids must therefore come first, with zeros or negatives after them.
      for(int i = 7; i < data.length; ++i) {
         if(data[i] > 0) {
            ++count;
         }
      }

      this.enemyIds = new short[count];

      for(int i = 0; i < this.enemyIds.length; ++i) {
         this.enemyIds[i] = data[i + 7];
      }

      this.halfSpanX = 8;
      this.halfSpanY = 5;
      this.margin = 43;
      this.animation = GameState.huanxiongSheet;
      this.frames = GameState.huanxiongFrames;
      this.setupAnimations();
      this.shown = true;
      // Waypoint 0 is copied from pixelX and pixelY, so it has to come after setTile().
      this.setTile(data[1], data[2]);
      this.waypoints[0][0] = this.pixelX;
      this.waypoints[0][1] = this.pixelY;
      this.waypoints[1][0] = TileMap.tileWidth * data[4] + (TileMap.tileWidth >> 1);
      this.waypoints[1][1] = TileMap.tileHeight * data[3] + (TileMap.tileHeight >> 1);
      this.waypoints[2][0] = TileMap.tileWidth * data[6] + (TileMap.tileWidth >> 1);
      this.waypoints[2][1] = TileMap.tileHeight * data[5] + (TileMap.tileHeight >> 1);
      // The enemy starts in walking mode aimed at waypoint 0, which equals its position, so its
      // first update switches it to waiting.
      this.subMode = 2;
      this.setMoveType((byte)1);
      this.setDirection((byte)3);
      this.applyAnimation();
   }

   /**
    * A diagonal move is split into two axis steps, with the smaller axis moved first. dx 3 and dy
    * -6 moves right 3, then up 6.
    */
   private void moveToward(short dx, short dy) {
      if(dx == 0) {
         if(dy > 0) {
            this.moveStep(dy, (byte)2);
            return;
         }

         if(dy < 0) {
            this.moveStep((short)(-dy), (byte)0);
            return;
         }
      } else if(dy == 0) {
         if(dx > 0) {
            this.moveStep(dx, (byte)1);
            return;
         }

         if(dx < 0) {
            this.moveStep((short)(-dx), (byte)3);
            return;
         }
      } else {
         if(Math.abs(dx) <= Math.abs(dy)) {
            if(dx > 0) {
               this.moveStep(dx, (byte)1);
            } else if(dx < 0) {
               this.moveStep((short)(-dx), (byte)3);
            }

            if(dy > 0) {
               this.moveStep(dy, (byte)2);
               return;
            }

            if(dy < 0) {
               this.moveStep((short)(-dy), (byte)0);
               return;
            }

            return;
         }

         if(dy > 0) {
            this.moveStep(dy, (byte)2);
         } else if(dy < 0) {
            this.moveStep((short)(-dy), (byte)0);
         }

         if(dx > 0) {
            this.moveStep(dx, (byte)1);
            return;
         }

         if(dx < 0) {
            this.moveStep((short)(-dx), (byte)3);
            return;
         }
      }

   }

   /**
    * Maps the action type from column 11 to a follow-up state. Types 3 and 4 depend on health:
    * with max health 100 and hp 50, 50 > 50 is false, so both go to state 4. stepCounter is reset
    * afterwards for every event.
    */
   private void changeStateFromEvent(byte event) {
      switch(event) {
      case 0:
         this.setState((byte)4);
         break;
      case 1:
         this.linkedIndex = -1;
         this.setState((byte)0);
         break;
      case 2:
         this.actionCounter = 0;
         this.setState((byte)8);
         break;
      case 3:
         if(this.hp > this.getMaxHealth() >> 1) {
            this.linkedIndex = -1;
            this.setState((byte)0);
         } else {
            this.setState((byte)4);
         }
         break;
      case 4:
         if(this.hp > this.getMaxHealth() >> 1) {
            this.setState((byte)8);
         } else {
            this.setState((byte)4);
         }
         break;
      default:
         break;
      }

      this.stepCounter = 0;
   }

   private short findClearDistance(short distance, byte dir) {
      // The distance counts down while no clearance is found. When the loop runs out, the result
      // is 0 and the enemy does not move.
      for(; distance > 0; --distance) {
         boolean clear = true;

         // The test uses battleX and not the shifted position, so it gives the same answer for
         // every distance. The result is therefore either the full distance or 0. Only direction 3
         // is checked; any other direction returns the distance unchanged.
         for(int i = GameState.heroes.length - 1; i >= 0; --i) {
            if(GameState.heroes[i].hp > 0) {
               switch(dir) {
               case 3:
                  if(Math.abs(GameState.heroes[i].battleX - this.battleX) < 30) {
                     clear = false;
                  }
                  break;
               default:
                  break;
               }
            }
         }

         if(clear) {
            break;
         }
      }

      return distance;
   }

   /**
    * Draws a 52 by 6 panel with a five-line fill. The fill width is value * 49 / maxValue, so 30
    * of 60 gives 24 pixels. The text below it always shows this enemy's hp and getMaxHealth(), not
    * value and maxValue.
    */
   public final void drawHealthBar(Graphics g, int x, int y, int unused1, int unused2, int value, int maxValue) {
      g.setColor(3755340);
      g.fillRect(x, y, 52, 6);
      g.setColor(0);
      g.drawRect(x, y, 51, 6);
      int fill = value * 49 / maxValue;
      if(this.alive) {
         g.setColor(873217);
         g.drawLine(x + 1, y + 1, x + 1 + fill, y + 1);
         g.setColor(1882372);
         g.drawLine(x + 1, y + 2, x + 1 + fill, y + 2);
         g.setColor(1703692);
         g.drawLine(x + 1, y + 3, x + 1 + fill, y + 3);
         g.setColor(1882372);
         g.drawLine(x + 1, y + 4, x + 1 + fill, y + 4);
         g.setColor(873217);
         g.drawLine(x + 1, y + 5, x + 1 + fill, y + 5);
      }

      BattleScreen.drawFraction(g, x - 2 + 26, y - 10, this.hp, this.getMaxHealth());
   }

   /**
    * Checks living heroes at or left of the enemy. If no hero of any health stands left of it, the
    * enemy is also sent to state 4. It returns true when such a hero is within attackRange: an
    * enemy at 150 and a hero at 125 give 150 - 10 - 125 = 15, which is 20 or less.
    */
   private boolean checkAggro() {
      for(int i = 0; i < GameState.heroes.length; ++i) {
         if(GameState.heroes[i].hp > 0 && GameState.heroes[i].battleX <= this.battleX) {
            boolean noneAhead = true;

            for(int j = 0; j < GameState.heroes.length; ++j) {
               if(GameState.heroes[j].battleX < this.battleX) {
                  noneAhead = false;
                  break;
               }
            }

            // setState(4) can run here and the method can still return true, in which case the
            // caller moves on to state 3.
            if(noneAhead) {
               this.setState((byte)4);
            }

            if(this.battleX - 10 - GameState.heroes[i].battleX <= this.attackRange) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Stats grow linearly with level as slope times level plus base. A slope of 12 at level 5 with
    * base 40 gives 100.
    */
   public final int getMaxHealth() {
      return DataTables.enemyTable[indexOfId(this.characterType)][1] * this.level + DataTables.enemyTable[indexOfId(this.characterType)][2];
   }

   public final short getAttack() {
      return (short)(DataTables.enemyTable[indexOfId(this.characterType)][3] * this.level + DataTables.enemyTable[indexOfId(this.characterType)][4]);
   }

   public final short getDefense() {
      return (short)(DataTables.enemyTable[indexOfId(this.characterType)][5] * this.level + DataTables.enemyTable[indexOfId(this.characterType)][6]);
   }

   /**
    * Column 11 is the event passed to changeStateFromEvent() once an attack ends.
    */
   private byte getActionType() {
      return (byte)DataTables.enemyTable[indexOfId(this.characterType)][11];
   }

   /**
    * Column 16 is the number of animation rounds state 3 waits through.
    */
   private short getCooldown() {
      return DataTables.enemyTable[indexOfId(this.characterType)][16];
   }

   /**
    * Column 17 chooses the behavior when the action timer expires: positive, zero or negative.
    */
   private short getRangeStat() {
      return DataTables.enemyTable[indexOfId(this.characterType)][17];
   }

   public final short getSkillId() {
      return DataTables.enemyTable[indexOfId(this.characterType)][19];
   }

   /**
    * Sets the substate that tick() runs after the main state switch.
    */
   private void setSubState(byte newSubState) {
      this.subState = newSubState;
      switch(newSubState) {
      case 1:
         return;
      case 2:
         // Only substate 2 does anything beyond the field: it calls setSpeed(10) on the
         // projectile, which keeps nothing.
         this.battleAnimations[0].setSpeed(10);
         break;
      default:
         break;
      }

   }

   /**
    * Returns one of four fixed names. Ids 64, 65 and 59 each have their own, and every other id
    * shares the last one.
    */
   public static String getLabel(short id) {
      String label = "";
      if(id == 64) {
         label = "\u738b\u4e07\u4ede";
      } else if(id == 65) {
         label = "\u803f\u4e07\u949f";
      } else if(id == 59) {
         label = "\u96ea\u5c71\u5f1f\u5b50";
      } else {
         label = "\u6d63\u718a";
      }

      return label;
   }

   /**
    * Each state sets its move type, facing and animation. For state 1 while paused, only the state
    * field changes, and the move type stays as it was.
    */
   public final void setState(byte newState) {
      this.previousState = this.state;
      this.state = newState;
      switch(newState) {
      case 0:
         this.idle = false;
         this.setMoveType((byte)4);
         this.setDirection((byte)3);
         this.applyAnimation();
         return;
      case 1:
         if(this.paused) {
            return;
         }

         this.linkedIndex = 0;
         this.setMoveType((byte)15);
         this.setDirection((byte)3);
         this.applyAnimation();
         return;
      case 3:
         this.setupAnimations();
         this.setMoveType((byte)5);
         this.setDirection((byte)3);
         this.applyAnimation();
         return;
      case 4:
      case 8:
         this.linkedIndex = -1;
         this.setMoveType((byte)15);
         this.setDirection((byte)1);
         this.applyAnimation();
         return;
      case 5:
         this.setupAnimations();
         this.setMoveType((byte)5);
         this.setDirection((byte)3);
         this.applyAnimation();
         return;
      case 6:
         this.hitEffect.finished = false;
         this.hitEffect.visible = true;
         this.idle = false;
         this.stepCounter = 0;
         this.setMoveType((byte)7);
         this.applyAnimation();
         return;
      case 7:
         // Death stops every damage-number slot by setting its counter to 12 and its amount to -1.
         for(int i = 0; i < super.damageNumbers.length; ++i) {
            super.damageNumbers[i][0] = 12;
            super.damageNumbers[i][1] = -1;
         }

         this.setMoveType((byte)13);
         this.applyAnimation();

         // alive is cleared only after this loop, so this enemy can still be picked if it is the
         // first living one.
         for(int i = 0; i < BattleScreen.enemies.length; ++i) {
            if(BattleScreen.enemies[i].alive) {
               BattleScreen.leadEnemy = BattleScreen.enemies[i].slotIndex;
               break;
            }
         }

         this.alive = false;
         break;
      case 10:
         this.setupAnimations();
         this.setMoveType((byte)5);
         this.setDirection((byte)3);
         this.applyAnimation();
         return;
      case 12:
         this.linkedIndex = -1;
         if(this.getSkillId() != 13) {
            this.setMoveType((byte)15);
         }

         this.setDirection((byte)3);
         this.applyAnimation();
         return;
      case 13:
         this.setMoveType((byte)24);
         this.setDirection((byte)3);
         this.applyAnimation();
         return;
      default:
         break;
      }
   }

   /**
    * Returns the last row whose column 0 matches the id, or row 0 when none matches. An unknown id
    * therefore gets the stats of row 0.
    */
   public static short indexOfId(short id) {
      short index = 0;

      for(short i = 0; i < DataTables.enemyTable.length; ++i) {
         if(DataTables.enemyTable[i][0] == id) {
            index = i;
         }
      }

      return index;
   }
}
