/**
 * Pool of particles. Emission fills inactive slots, and render() works out each particle's
 * position directly from its age, so update() only advances ages.
 */
public final class ParticleEmitter
{

	/** particle information */
	Particle[] particles;

	/** sprite array */
	Sprite2[] sprites;

	/** emitter position */
	int originX;
	int originY;

	/** emit particle range */
	int spreadX;
	int spreadY;

	int seedOffset;

	/** particle count */
	private int particleCount;
	int emitLimit;
	private int elapsed;
	int emitInterval;
	int lastEmitTime;

	boolean scanForward = true;
	boolean randomSprite = true;
	boolean wrapEmitter;
	boolean useSpriteDuration;
	private int spriteCursor;
	boolean randomAngle = true;
	private int angleAccum = Integer.MIN_VALUE;

	/** emitter parameters */
	/** angle difference between successive particles */
	int angleStep;

	int lifeMin;
	int lifeMax;
	int velocityMin;
	int velocityMax;
	int speedFloor;
	int speedCeiling;
	int accelMin;
	int accelMax;
	int angleStart;
	int angleEnd;
	int accelX;
	int accelY;


	public ParticleEmitter(int x,
						   int y,
						   int spreadX,
						   int spreadY){
		originX = x;
		originY = y;
		this.spreadX = spreadX;
		this.spreadY = spreadY;
	}

	public ParticleEmitter(){

	}

	/**
	 * Sets the number of particles it owns
	 * @param count int
	 */
	public final void setCapacity(int count){
		this.particleCount = count;
		particles = new Particle[count];
		// Slots are filled from the last index down. reset() then makes sure every new particle
		// starts inactive.
		while (--count >= 0) {
			particles[count] = new Particle();
		}
		this.reset();
	}

	/**
	 * Updates
	 */
	public final void update(int time, int offsetX, int offsetY) {

		/** check if emitter reseted */
		if (time == 0) {
			// A time of 0 restarts the emitter. All particles go inactive, the sprite and
			// angle cursors rewind, and the clock returns to zero.
			reset();
			elapsed = time;
			return;
		}
		/** update particles */
		int dt = time - elapsed;
		if (dt <= 0) {
			elapsed = time;
			return;
		}


		this.elapsed += dt;

		// slots counts particles that were inactive when the loop began. Particles reclaimed
		// during this pass still count as taken, so they are reused on the next update.
		int slots = particleCount;
		/**
		 * Free slots are counted while updating the particles.
		 * If slots equals 0, there is no free particle to emit.
		 */
		for (int i = this.particleCount; --i >= 0;) {
			Particle p = particles[i];
			if (p.active == false) {
				continue;
			}
			--slots;
			p.age += dt;
			/** reclaim particle */
			if ((p.lifetime <= 0) || (p.age >= p.lifetime)) {
				p.setActive(false);
			}
		}

		/**
		 * If emitter timeline is not passes its limitation, then it will start
		 * emitting.
		 *
		 * If emitInterval is 0, then it will emit all possible particles.
		 *
		 * If emit interval > 0 then it will count how many left
		 */

		if ((emitLimit == 0) || (elapsed < emitLimit)) {
			/** emit particles */
			if (emitInterval == 0) {
				// With no interval, one particle is emitted per free slot.
				for (int i = slots; --i >= 0;) {
					emit(offsetX, offsetY);
				}
			}
			else {
				/** wrap, reset last emit time */
				if (lastEmitTime > elapsed) lastEmitTime = 0;
				/** check if it is ready to emit different particle */
				int emitDelta = elapsed - lastEmitTime;
				if (emitDelta >= emitInterval) {
					// Example: interval 100 and emitDelta 350 emit 3, capped at the free slots.
					// lastEmitTime then jumps to elapsed, so the leftover 50 is dropped.
					int particlesToEmit = emitDelta / emitInterval;
					if (particlesToEmit > slots) {
						particlesToEmit = slots;
					}
					for (int i = particlesToEmit; --i >= 0;) {
						emit(offsetX, offsetY);
					}
					lastEmitTime = elapsed;
				}
			}
		}

		elapsed = time;
	}

	private void reset() {
		for (int i = particleCount; --i >= 0;) {
			particles[i].setActive(false);
		}
		spriteCursor = 0;
		angleAccum = Integer.MIN_VALUE;
		elapsed = 0;
	}

	/**
	 * Takes the first inactive particle from the front or the back. It does nothing when none is
	 * free. sprites must be non-empty, because its length is used as a random bound and a modulus.
	 */
	private void emit(int offsetX, int offsetY) {
		Particle emit = null;
		if (scanForward) {
			for (int i = 0; i < particleCount; ++i) {
				if (particles[i].active == false) {
					emit = particles[i];
					break;
				}
			}
		} else {
			for (int i = particleCount; --i >= 0;) {
				if (particles[i].active == false) {
					emit = particles[i];
					break;
				}
			}
		}

		if (emit == null) {
			return;
		}

		/** pick sprite */
		int spriteIdx;
		if (randomSprite) {
			spriteIdx = MathUtil.randomInt(sprites.length);
		}
		else {
			spriteIdx = spriteCursor;
			spriteCursor += 1;
			spriteCursor %= sprites.length;
		}

		emit.sprite = sprites[spriteIdx];

		/** set particle start coordinates */
		int x = originX + MathUtil.randomInt(spreadX) + offsetX;
		int y = originY + MathUtil.randomInt(spreadY) + offsetY;

		emit.x = x;
		emit.y = y;
		/** particle lifetime */
		if (useSpriteDuration) {
			emit.setLifetime(sprites[spriteIdx].getDuration());
		}
		else {
			emit.setLifetime(lifeMin + MathUtil.randomInt(lifeMax -
					lifeMin));
		}
		emit.accelX = accelX;
		emit.accelY = accelY;
		emit.speedMin = speedFloor;
		emit.speedMax = speedCeiling;
		int speed = velocityMin;
		if (velocityMax != velocityMin) {
			speed += MathUtil.randomInt(velocityMax - velocityMin);
		}
		/** clamp speed into the particle's range */
		speed = Math.min(emit.speedMax, Math.max(emit.speedMin, speed));
		emit.speed = speed;

		int accel = accelMin;
		if (accelMax != accelMin) {
			accel += MathUtil.randomInt(accelMax - accelMin);
		}
		emit.accel = accel;

		/** pick the emission angle */
		int angle = angleStart;
		/** check if angle ranges */
		if (angleEnd != angleStart) {
			/** random angle within the range */
			if (randomAngle) {
				angle = angleStart +
						MathUtil.randomInt(angleEnd - angleStart);
			}
			else {
				/** sequential angles - angle accum */
				if (angleAccum == Integer.MIN_VALUE) {
					angleAccum = angleStart;
				}
				angle = angleAccum;
				angleAccum += angleStep;
				/** overflow check */
				if (angleAccum < angleStart) {
					angleAccum = angleEnd;
				}
				else if (angleAccum > angleEnd) {
					angleAccum = angleStart;
				}
			}
		}
		// Converts degrees to 65536 units per turn. Example: 90 becomes 16384, the quarter turn
		// used below.
		angle = (angle << 16) / 360;
		/** a quarter turn shifts sine to cosine */
		emit.cos = MathUtil.sin(angle + 16384);

		// Negated so that positive angles point up on a screen whose y axis grows downward.
		emit.sin = -MathUtil.sin(angle);

		emit.setActive(true);
	}


	/** Draws the particles */

	public final void render(int offsetX, int offsetY) {
		for (int i = 0; i < particleCount; ++i) {
			Particle p = particles[i];
			if ((p.active == false) || (p.lifetime <= 0)) {
				continue;
			}

			// s is age squared, scaled down by 1024. It feeds the constant-acceleration terms.
			int s = (p.age * p.age) >> 10;

			/** time until the speed reaches its limit, 0 when it never changes */
			int time = 0;
			int absLen = 0;
			int target = 0;

			int accel = p.accel;
			if (accel != 0) {

				if (accel > 0) {
					target = p.speedMax;
				}
				else if (accel < 0) {
					target = p.speedMin;
				}

				// Time, in the units of age, until speed reaches its limit. Example: speed 100,
				// target 300, accel 200 gives (200<<10)/200 = 1024.
				time = ((target - p.speed) << 10) / accel;
			}

			if (time == 0) {
				absLen = p.speed * p.age >> 10;
			}
			else {
				if (p.age < time) {

					absLen = (p.speed * p.age >> 10) + (accel * s >> 11);
				}
				else {
					// Past the limit, the distance grows only at the target speed.
					int rest = p.age - time;
					absLen = (p.speed * time >> 10) + (accel *
													   (time * time >> 10) >> 11) + (
							target * rest >> 10);
				}
			}

			// The shift by 15 removes the fixed-point scale carried by cos and sin.
			int x = p.x + (p.cos * absLen >> 15);
			int y = p.y + (p.sin * absLen >> 15);
			x += (p.accelX * s) >> 11;
			y += (p.accelY * s) >> 11;

			// Frame is proportional to the life used. Example: age 50 of lifetime 200 with 8
			// frames gives frame 2.
			int frame = (p.age * p.sprite.getDuration()) / p.lifetime;

			/** sprites */
			p.sprite.seek(frame);
			p.sprite.paintFrame(x + offsetX, y + offsetY);
		}
	}
}
