/*
 * A racing body whose stats come from one kartData row. The constructor turns the row's first five
 * bytes into fixed-point motion limits, and reset clears per-race state. Each frame, advance ticks
 * timers and animation and runs Body's motion; updatePhysics then holds the kart between the
 * interpolated track edges, and a gravity step settles its height. onCollide handles body contacts
 * and item hits, and both send health changes through applyDamage. applyDamage maps the remaining
 * health to a damage level, which picks sprite sequences in updateSteering and the extra sprite
 * drawn by drawSprite.
 */
import javax.microedition.lcdui.Graphics;

public class Kart extends Body {

	public int dataIndex; 
	public int brakeLimit; 
	public int collisionFlags; 
	public int health; 
	public int maxHealth;
	public boolean airborne; 
	public int shakeOffset; 
	/**
	 * -1 means no shake is pending; onCollide sets 2, which gives three shake frames.
	 */
	private int shakeTimer = -1; 
	public int hitFlags; 
	public int place; 
	public int sectorIndex; 
	public int checkpoint; 
	public byte[] turnTable; 
	private int hurtTimer = 0;
	private int blinkTimer = 0; 
	/**
	 * Health as 0 to 100 percent of maxHealth, recomputed on every applied change.
	 */
	public int healthPercent = 100; 
	public static Game game;
	public int damageLevel = 0; 
	private Animation sprite;
	/**
	 * Copy of Animation's shared 12-value frame data, taken in syncFrame; entries 10 and 11
	 * position the extra sprite.
	 */
	int frameOffsets[] = new int[12];
	int spinCount; 
	int timeRaced; 
	boolean steering = true; 
	int aiMode = -1; 

	/**
	 * Needs GameData.load() to have succeeded and dataIndex to be in range; variant is ignored.
	 */
	public Kart(final int kind, final int group, final int variant, final int dataIndex) {
		super(kind, group, 0);
		sprite = new Animation();
		Game.loadDefaultGroup();
		sprite.load(7 ,0 );
		sprite.setSequence(3, true);
		this.dataIndex = dataIndex;
		deathState = 0;
		final int speedVal = GameData.kartData[dataIndex][0];
		final int accelVal = GameData.kartData[dataIndex][1];
		final int turnVal = GameData.kartData[dataIndex][2];
		final int damageVal = GameData.kartData[dataIndex][3];
		final int brakeVal = GameData.kartData[dataIndex][4];
		mass = GameData.kartData[dataIndex][5];
		// Example row with speed 100, accel 50, turn 5, brake 10: topSpeed = 100 x 12288 / 200 =
		// 6144, acceleration = (50 x 6144 / 100) / 10 = 307, handling = (6144 x 6144 / 307) >> 10
		// = 120, brakeLimit = 5120 / 10 = 512, turnLimit = 40 / 10 + 4 = 8, rearSensor = 75 / 10 +
		// 45 = 52. A speed or accel byte of 0 throws ArithmeticException.
		topSpeed = (speedVal * 12288) / 200;
		acceleration = ((accelVal * topSpeed) / speedVal) / 10;
		handling = ((topSpeed * topSpeed) / acceleration) >> 10;
		brakeLimit = (brakeVal << 9) / 10;
		// Multiplying by 10 and then dividing by 10 cancels, so frontSensor is the damage byte
		// plus 10.
		frontSensor = (10 * damageVal) / 10 + 10;
		turnLimit = ((turnVal << 3) / 10) + 4;
		rearSensor = (15 * turnVal) / 10 + 45;
		width = 13178;
	}

	public void reset() {
		super.reset();
		// With no lap limit, the previous lapTimes array is kept.
		if(GameScreen.lapLimit > 0) {
			lapTimes = new int[GameScreen.lapLimit];
		}
		collisionFlags = 0;
		lastSector = 0;
		sectorProgress = 0;
		place = 1;
		speed = 0;
		verticalSpeed = 0;
		desiredHeading = 0;
		currentHeading = 0;
		spinDelay = 0;
		slide = 0;
		turning = false;
		steerStep = 0;
		trail = null;
		wake = null;
		healthPercent = 100;
		damageLevel = 0;
		deathState = 0;
		collidable = true;
	}

	public final void syncFrame() {
		bodyAnim.rewind();
		// Animation.frameData is static, so it is copied right after each sequence change to keep
		// frameOffsets matched to this kart's current sequence.
		System.arraycopy(Animation.frameData, 0, frameOffsets, 0, 12);
	}

	public void applyDamage(int delta) {
		// Kind 7 takes no damage until timeRaced reaches 1000; dead karts stay dead.
		// No kart takes damage behind a shield (part 2).
		if (delta != 0 && (kind != 7 || timeRaced >= 1000) && health > 0 && !(delta < 0 && parts[2].engaged)) {
			// Only losses are added to damageTaken and show the hint effect; gains skip this step
			// but still restart the hurt timer.
			if (delta < 0) {
				if (kind == 7)
					GameScreen.damageTaken -= delta;
				if (kind == 10 && !GameScreen.hudHidden)
					GameScreen
							.addEffect(Effect.obtain(Constants.hintIds[Game.randomRange(0, 4)]));
			}
			hurtTimer = 15;
			blinkTimer = 0;
			// Example with maxHealth 100: health 60 and delta -15 give health 45, healthPercent 45
			// and damageLevel 2. With maxHealth above zero, clamping keeps healthPercent within 0
			// to 100, so one of the four bands always matches.
			health += delta;
			if (health > maxHealth)
				health = maxHealth;
			else if (health < 0)
				health = 0;
			healthPercent = (health * 100) / maxHealth;
			if (healthPercent > 70 && healthPercent <= 100)
				damageLevel = 0;
			else if (healthPercent > 50 && healthPercent <= 70)
				damageLevel = 1;
			else if (healthPercent > 30 && healthPercent <= 50)
				damageLevel = 2;
			else if (healthPercent >= 0 && healthPercent <= 30)
				damageLevel = 3;
			if (health <= 0) {
				health = 0;
				// deathState keeps the wreck count and sound to a single run per wreck.
				if (deathState != 1) {
					deathState = 1;
					collidable = false; // a wreck is no obstacle
					if (kind != 7)
						GameScreen.wreckCount++;
					if (kind == 10)
						Actor.sound.play();
				}
			}
		}
	}

	public final void drawSprite(final Graphics g) {
		if (damageLevel == 3)
			sprite.draw(g, bodyX + frameOffsets[10], bodyY + frameOffsets[11]);
	}

	/**
	 * Returns 0 whatever the kind field holds.
	 */
	public int getKind() {
		return 0;
	}

	public void updateSteering(int dt) {
		// The middle entry of turnTable is the straight-ahead sequence. Negative headings scan the
		// left half upward for the first threshold at or above the heading, and positive ones scan
		// the right half downward. Example: with table {-20, -8, 0, 8, 20}, heading -10 skips -20
		// and stops at index 1, while heading -5 matches nothing and stays at 2.
		int straightSeq = turnTable.length >> 1;
		int t = currentHeading;
		int seq = straightSeq;
		if (t < 0) {
			for (int n = 0; n < straightSeq; n++) {
				if (t <= turnTable[n]) {
					seq = n;
					break;
				}
			}
		} else if (t > 0) {
			for (int n = turnTable.length - 1; n > straightSeq; n--) {
				if (t >= turnTable[n]) {
					seq = n;
					break;
				}
			}
		}
		// Kind 7 shifts the chosen sequence by 10 at damage level 1 and by 20 at levels 2 and 3.
		if (kind == 7 && damageLevel == 1)
			seq += 10;
		else if (kind == 7 && (damageLevel == 2 || damageLevel == 3))
			seq += 20;
		if (deathState != 1 && bodyAnim.sequence != seq) {
			bodyAnim.setSequence(seq, true);
			syncFrame();
		}
		// A wreck shows sequence 30 for kind 7 and 3 for all others, replacing the steering
		// sequence.
		if (deathState == 1) {
			if (kind == 7) {
				if (bodyAnim.sequence != 30) {
					bodyAnim.setSequence(30);
					syncFrame();
				}
			} else {
				if (bodyAnim.sequence != 3) {
					bodyAnim.setSequence(3);
					syncFrame();
				}
			}
		} else {
			if (bodyAnim.sequence != seq) {
				bodyAnim.setSequence(seq);
				syncFrame();
			}
		}
	}

	public void updatePhysics() {
		slide = 0;
		
		// These are the projections of the next and current track points onto the axis given by
		// angle. Their difference, trackDx, divides both interpolations below and must be nonzero.
		final int lx1 = GameScreen.trackPoints[nextIndex][0] * Game.cos(angle) - GameScreen.trackPoints[nextIndex][1] * Game.sin(angle);
		final int lx0 = GameScreen.trackPoints[trackPos][0]
				* Game.cos(angle)
				- GameScreen.trackPoints[trackPos][1] * Game.sin(angle);
		
		final int trackDx = lx1 - lx0;
		final int px = GameScreen.trackPoints[nextIndex][0];
		final int py = GameScreen.trackPoints[nextIndex][1];


		final int dx = px - worldX;
		final int dy = worldY - py;
		// Rotating the offset to a point gives its side offset relative to angle; the >> 10
		// removes the scale of the sin and cos products.
		final int rotDx = -(dx * Game.sin(angle) - dy * Game.cos(angle));

		final int localNextX = rotDx >> 10;

		final int tpx = GameScreen.trackPoints[trackPos][0];
		final int tpy = GameScreen.trackPoints[trackPos][1];

		final int tdx = tpx - worldX;
		final int tdy = worldY - tpy;
		final int trotDx = -(tdx * Game.sin(angle) - tdy * Game.cos(angle));

		final int localCurX = trotDx >> 10;
		
		final int localZ = projectAlong(GameScreen.trackPoints[nextIndex][0],GameScreen.trackPoints[nextIndex][1],angle);

		// Interpolates the side offset between the two points at depth localZ. When localZ equals
		// trackDx the result is localCurX, and when localZ is 0 it is localNextX.
		centerOffset = (localNextX - localCurX) * (trackDx - localZ) / trackDx + localCurX;

		segmentWidth = GameScreen.segmentWidths[trackPos] << 10;
        final int nextWidth = GameScreen.segmentWidths[nextIndex] << 10;
        if (segmentWidth != nextWidth) {
            // Width is interpolated the same way, and only when the two widths differ. Widths 40
            // and 60 (shifted by 10 bits) with localZ at half of trackDx give 50.
            segmentWidth = ((segmentWidth - nextWidth) * localZ) / trackDx + nextWidth;
        }
        final int halfWidth = segmentWidth >> 1;
        final int leftEdge = -halfWidth;
        final int rightEdge = halfWidth;
        final int kartLeft = centerOffset - (width >> 1);
        final int kartRight = centerOffset + (width >> 1);

        // push the kart back inside the track edges
        if (kartLeft < -halfWidth) {
            // push equals the overlap, so the kart ends flush with the edge, moved along the (sin,
            // cos) direction of angle.
            final int push = -(centerOffset + (-leftEdge - (width >> 1)));
            worldX += push * Game.sin(angle) >> 10;
            worldY += push * Game.cos(angle) >> 10;
            // Overlap scaled by the kart's fraction of topSpeed decides a hard (2) or soft (1)
            // hit: an overlap of 2048 at half topSpeed gives 1024, a hard hit. At full speed,
            // slide grows by 512.
            if ((leftEdge - kartLeft) * speed / topSpeed >= 1024)
                collisionFlags |= 2;
            else
                collisionFlags |= 1;
            if (speed != 0 && !airborne) {
                hitFlags |= 1;
                turning = false;
                slide += 512 * speed / topSpeed;
            }
        }
        if (kartRight > halfWidth) {
            final int push = -(centerOffset - (rightEdge - (width >> 1)));
            worldX += push * Game.sin(angle) >> 10;
            worldY += push * Game.cos(angle) >> 10;
            // Same rule for the right edge; hitFlags gets 2 here and 1 for the left edge.
            if ((kartRight - rightEdge) * speed / topSpeed >= 1024)
                collisionFlags |= 2;
            else
                collisionFlags |= 1;
            if (speed != 0 && !airborne) {
                hitFlags |= 2;
                turning = false;
                slide += 512 * speed / topSpeed;
            }
        }

	}
	public final void advance(final int dt) {
		// After each damage change, hurtTimer counts down 15 frames while blinkTimer climbs by 3
		// per frame.
		if (hurtTimer > 0) {
			hurtTimer--;
			blinkTimer += 3;
		}
		// Cleared before motion, so flag values from the previous frame don't carry over.
		hitFlags = 0;
		collisionFlags = 0;
		if (bodyAnim != null)
			bodyAnim.tick(dt);
		super.advance(dt);
		updatePhysics();
		prevHeight = height;
		// Resting on groundLevel with no vertical speed applies a strong -4096 pull; otherwise
		// gravity adds -256 per frame. Landing at or below floorHeight snaps height there, zeroes
		// downward speed and clears airborne.
		if (verticalSpeed == 0
				&& prevHeight == groundLevel)
			verticalSpeed -= 4096;
		else
			verticalSpeed -= 256;
		height += verticalSpeed;
		if(height <= floorHeight) {
			height = floorHeight;
			if(verticalSpeed <= 0)
				verticalSpeed = 0;
			airborne = false;
		} else {
			airborne = true;
		}
		if (damageLevel == 3)
			sprite.tick(dt);
	}

	public final void onCollide(final int type, final Actor actor, final int contact, final int pushX,
			final int pushY) {
		// Types 1, 3 and 5 are item hits and cast actor to Item; any other type is a body contact.
		if (type != 1 && type != 3 && type != 5) {
			// A zero push counts as a hard hit, with no damage and no change to speed or heading.
			if (pushX == 0 && pushY == 0) {
				hitFlags |= 0x80;
				collisionFlags |= 2;
				return;
			}
			// Damage is 5, plus 5 for each mass unit by which the other actor outweighs this kart,
			// and it is halved for soft contacts. Mass 3 against 5 gives 15, or 7 when the push
			// sum is below 1024.
			int damage = 5;
			if (mass < actor.mass)
				damage +=5 * (actor.mass - mass);
			if ((Math.abs(pushX) + Math.abs(pushY)) >= 1024) {
				hitFlags |= 0x80;
				collisionFlags |= 2;
			} else {
				hitFlags |= 0x40;
				collisionFlags |= 1;
				damage >>= 1;
			}
			// Health loss and the speed blend apply only when kind 7 is involved. aiMode 2 ends 20
			// above the mass-weighted average speed, and aiMode 3 ends 20 below it.
			if (kind == 7 || actor.kind == 7) {
				int loss = -damage;
				applyDamage(loss);
				if (actor.kind == 7)
					GameScreen.damageDealt -= loss;
				if (aiMode == 2) {
					speed = (speed * mass + ((Body) actor).speed * actor.mass) / 
							(mass + actor.mass) + 20;
				} else {
					if (aiMode == 3)
						speed = (speed * mass + ((Body) actor).speed * actor.mass) / (mass + actor.mass) - 20;
				}
				shakeTimer = 2;
			}
			worldX += pushX;
			worldY += pushY;
			// The push is added to the current velocity vector, and the result sets the new
			// heading and speed.
			final int velX = speed * Game.cos(angle
					+ desiredHeading) >> 10;
			final int velY = -speed * Game.sin(angle
					+ desiredHeading) >> 10;
			final int newX = velX + pushX;
			final int newY = velY + pushY;
			desiredHeading = Game.atan2(0, 0, newX, newY) - angle;
			// Wraps desiredHeading back into about -180 to 180, so 200 becomes -160.
			if (desiredHeading >= 180) {
				desiredHeading -= 360;
			} else if (desiredHeading <= -180) {
				desiredHeading += 360;
			}
			// Quartered before squaring so the sum stays inside Game.sqrt's range, and restored.
			speed = Game.sqrt((newX >> 2) * (newX >> 2) + (newY >> 2) * (newY >> 2)) << 2;
			// A new steering step of 4 or -4 starts only when steerStep is 0.
			if (currentHeading != desiredHeading) {
				turning = true;
				if (steerStep == 0) {
					if (desiredHeading > currentHeading) {
						steerStep = 4;
						return;
					} else if (desiredHeading < currentHeading)
						steerStep = -4;
				}
			}
		} else {
			int itemDamage = 0;
			if (kind == 7) {
				GameScreen.hintTicks = 15;
				GameScreen.hintOnA = false;
				GameScreen.hintOnB = false;
				GameScreen.hintOnC = false;
			}
			// Type 3 hurts only when itemType is 21, while types 5 and 1 always apply the item's
			// damage. applyDamage ignores a zero change.
			if (type == 3) {
				if (kind == 7) {
					parts[6].step(0);
					if (!GameScreen.player.parts[2].engaged)
						GameScreen.hintOnB = true;
				} else if (kind == 9 || kind == 10)
					parts[6].step(0);
				if (((Item) actor).itemType == 21)
					itemDamage = -1 * ((Item) actor).damage;
			} else if (type == 5) {
				if (kind == 7) {
					parts[6].step(0);
					if (!GameScreen.player.parts[2].engaged)
						GameScreen.hintOnA = true;
				} else if (kind == 9 || kind == 10)
					parts[6].step(0);
				itemDamage = -1 * ((Item) actor).damage;
			} else if (type == 1) {
				itemDamage = -1 * ((Item) actor).damage;
				if (kind == 7
						&& !GameScreen.player.parts[2].engaged)
					GameScreen.hintOnC = true;
			}
			applyDamage(itemDamage);
			// A damaging hit cuts speed to 90% for kind 7 and to 80% for others, and only the
			// others add to damageDealt.
			if (itemDamage < 0) {
				if (kind == 7) {
					speed = speed * 90 / 100;
				} else {
					speed = speed * 80 / 100;
					GameScreen.damageDealt -= itemDamage;
				}
				shakeTimer = 2;
			}
		}
	}

	public void shake() {
		// Starting from 2, the offset runs -2, then +2, then 0 as the timer reaches -1 on the
		// third call.
		if (shakeTimer != -1) {
			shakeOffset = ((shakeTimer % 2 > 0) ? 2 : -2);
			shakeTimer--;
			if (shakeTimer == -1)
				shakeOffset = 0;
		}

	}

	public void render(final Graphics g, int x, int y, final int percent) {
		y += shakeOffset;
		super.render(g, x, y, percent);
	}

	public boolean isSolid() {
		return false;
	}
}
