/*
 * Drives a computer-controlled race car along a linked chain of track tiles and keeps its 3D model
 * in step. Each frame, update moves to the next tile once it is reached and reacts to the upcoming
 * tile's type by choosing a driving state or turning the heading. It then runs updatePhysics and
 * moves the anchor toward a target point from prepare, unless that would bring it within 2 units
 * of the scene's other car at the same progress. syncModel and draw then show the car and an
 * optional overlay model. setTrack and initRival must run before placeOnNode, and placeOnNode
 * before update, because these read track, carData and currentNode.
 */
package game;

import javax.microedition.m3g.Graphics3D;

import unnamed.BaseScreen;
import unnamed.GameUtil;
import unnamed.Model3D;
import unnamed.ScriptLoader;
import unnamed.Vector3;
import unnamed.VectorMath;

public class RacingCar extends BaseScreen {

	/**
	 * Indexed by carData[10] - 1. Column 0 is the mesh that syncModel toggles with lightOn, and
	 * column 1 is the mesh that animateLights animates or hides. syncModel skips both when
	 * reapplying textures.
	 */
	private static byte[][] slotTable = {

		{ 2, 0 }, { 2, 5 }, { 4, 1 }, { 3, 0 }, { 2, 3 }, { 0, 0 }

	};

	/**
	 * Column is overlayFrame. The row 0 mesh shows only in state 7, and the row 1 mesh only when
	 * variant is 1.
	 */
	private static byte[][] rowTable = {

		{ 0, 4, 5 }, { 1, 2, 3 }

	};

	/**
	 * Cycles 0, 1, 2 during play so one overlay column is visible per sync, and is held at 1
	 * otherwise.
	 */
	private int overlayFrame;

	public Model3D scene;

	public Model3D overlay;

	private String[][] meshTextures;

	protected short[] carData;

	protected byte variant;

	/**
	 * Mode read by updatePhysics: 0 stops, 1 accelerates, 2 slows down, 4 and 5 only charge nitro,
	 * and 7 is a timed boost.
	 */
	private byte state;

	protected LevelLoader track;

	protected Tile currentNode;

	/**
	 * Milliseconds of boost left, set to 4000 when state 7 starts.
	 */
	protected short timer;

	/**
	 * Level 0 to 2, chosen from nitro when a boost starts; a higher level raises the speed cap
	 * more and drains faster.
	 */
	private byte nitroLevel;

	protected float maxSpeed;

	protected float speed;

	protected float baseAcceleration;

	protected float acceleration;

	protected float deceleration;

	protected float steerRate;

	protected float steerLimit;

	protected float steerAngle;

	/**
	 * Tiles passed, compared against the other car's count to choose between boosting and easing
	 * off.
	 */
	protected short progress;

	protected int finishTime;

	protected byte rank;

	public Vector3 moveDirection;

	public Vector3 heading;

	public Vector3 anchor;

	/**
	 * Point on the next tile the car heads for; prepare replaces it once the car is within one
	 * frame's step of it.
	 */
	private Vector3 targetPosition;

	protected boolean wrongWay;

	/**
	 * Charge that the guarded increments stop raising at 180000; a boost may start at 60000 or
	 * more.
	 */
	protected int nitro;

	private boolean lightOn;

	private byte lightFrame;

	private String[][] textureNames = {

		{ "jdg_1_RGBA" }, { "jdg_2_RGBA" }, { "jdg_3_RGBA" }

	};

	public RacingCar() {

		variant = 0;

		heading = (Vector3.DEFAULT_DIRECTION).copy();

		anchor = (Vector3.DEFAULT_POSITION).copy();

	}

	public final void releaseResources() {

		track = null;

		currentNode = null;

		moveDirection = null;

		heading = null;

		anchor = null;

	}

	/**
	 * Scales topSpeed and carData[4] by 0.579. Deceleration is the negated acceleration, so
	 * slowing matches speeding up. Example: topSpeed 200 gives maxSpeed 115.8.
	 */
	public final boolean initRival(int carIndex, int topSpeed) {

		timer = 4000;

		GameScreen screen = GameScreen.getInstance();

		carData = screen.carData[carIndex];

		maxSpeed = (float)topSpeed * 0.579F;

		speed = 0.0F;

		baseAcceleration = (float)carData[4] * 0.579F;

		acceleration = baseAcceleration;

		steerRate = (float)carData[5];

		steerLimit = (float)carData[6];

		deceleration = -baseAcceleration;

		overlay = screen.models[19];

		overlay.reset();

		setCarIndex(carIndex);

		return true;

	}

	public final void setCarIndex(int carIndex) {

		carData = GameScreen.getInstance().carData[carIndex];

		scene = GameScreen.getInstance().models[carData[10]];

		ScriptLoader loader = ScriptLoader.getInstance();

		short scriptId = carData[11];

		// meshTextures is replaced only when the script loads, and both slotTable meshes then
		// start hidden.
		if (loader.load("/data/script/app" + scriptId, "cwa")) {

			meshTextures = loader.getStringTable();

			loader.clear();

			this.scene.applyTextures(meshTextures);

			scene.setMeshEnabled(slotTable[carData[10] - 1][0], false);

			scene.setMeshEnabled(slotTable[carData[10] - 1][1], false);

		}

	}

	protected final void syncModel() {

		scene.direction.set(this.heading);

		scene.position.set(this.anchor);

		scene.updateTransform();

		scene.setMeshEnabled(slotTable[carData[10] - 1][0], lightOn);

		for (int i = 0; i < meshTextures.length; ++i) {

			if (i != slotTable[carData[10] - 1][0] && i != slotTable[carData[10] - 1][1]) {

				scene.setSubmeshTextures(i, meshTextures[i]);

			}

		}

		if (GameScreen.getInstance().settings[1] == 0) {

			if (getDisplaySpeed() <= 300 && this.state != 7) {

				return;

			}

			// Copies are taken so that raising the overlay by 0.15 leaves the car model where it
			// is.
			overlay.position = scene.position.copy();

			overlay.position.y += 0.15F;

			overlay.direction = scene.direction.copy();

			if (carData[10] == 1) {

				overlay.scale.set(1.2F, 1.2F, 1.2F);

			} else {

				overlay.scale.set(1.0F, 1.0F, 1.0F);

			}

			overlay.updateTransform();

			for (int i = 0; i < 3; ++i) {

				if (overlayFrame == i) {

					if (this.state == 7) {

						overlay.setMeshEnabled(rowTable[0][i], true);

					} else {

						overlay.setMeshEnabled(rowTable[0][i], false);

					}

					if (variant == 1) {

						overlay.setMeshEnabled(rowTable[1][i], true);

					} else {

						overlay.setMeshEnabled(rowTable[1][i], false);

					}

				} else {

					overlay.setMeshEnabled(rowTable[0][i], false);

					overlay.setMeshEnabled(rowTable[1][i], false);

				}

			}

			if (RaceScene.inGame) {

				// Steps 0→1→2→0 on each sync while in game.
				this.overlayFrame = (this.overlayFrame+1)%3;

			} else {

				this.overlayFrame = 1;

			}

		}

	}

	protected final void setLightOn(boolean on) {

		if (scene.isReady() && lightOn != on) {

			lightOn = on;

		}

	}

	public final String getName() {

		return GameUtil.getText(carData[1]);

	}

	/**
	 * Case 7 falls through to default, so the state is still stored after the timer and level are
	 * set. Example: nitro 150000 gives level 1.
	 */
	public final void setState(byte value) {

		switch (value) {

			case 7:

				timer = 4000;

				if (nitro < 120000) {

					nitroLevel = 0;

				} else if (nitro < 180000) {

					nitroLevel = 1;

				} else {

					nitroLevel = 2;

				}

			default:

				state = value;

		}

	}

	public final byte getState() {

		return state;

	}

	public final void draw(Graphics3D graphics) {

		scene.draw(graphics);

		if (GameScreen.getInstance().settings[1] == 0) {

			if (getDisplaySpeed() <= 300 && this.state != 7) {

				return;

			}

			overlay.draw(graphics);

		}

	}

	public void update(int delta) {

		// 处理当前车辆的到达事件
		if (track.isReversed()) {

			// When reversed the car follows nextTile links, otherwise previousTile. Progress rises
			// by at most one tile per frame.
			if (currentNode.nextTile.isNearby(anchor)) {

				currentNode = currentNode.nextTile;

				progress++;

			}

		} else {

			if (currentNode.previousTile.isNearby(anchor)) {

				currentNode = currentNode.previousTile;

				progress++;

			}

		}

		Tile nextNode = null;

		if (track.isReversed()) {

			nextNode = currentNode.nextTile;

		} else {

			nextNode = currentNode.previousTile;

		}

		byte tileType = nextNode.getType();

		// Trailing by more than 2 tiles boosts if nitro is at least 60000, leading by more than 2
		// slows down, and otherwise the car accelerates. This is skipped in state 7 so a running
		// boost is not cut short.
		if (tileType <= 6) {
			if (state < 7) {
				RaceScene raceScene = (RaceScene) GameScreen.getInstance().activeScene;
				RacingCar otherCar = raceScene.car;

				if (otherCar.progress - progress > 2) {

					if (nitro >= 60000) {

						setState((byte) 7);

					} else {

						nitro += delta * 10;

						setState((byte) 1);

					}

				} else if (progress - otherCar.progress > 2) {

					setState((byte) 2);

				} else {

					setState((byte) 1);

				}

			}

			setLightOn(false);

		} else if (tileType <= 12) {
			if (nitro < 180000) {

				nitro += delta * 10;

			}

			float turn = 0.0F;
			if (track.isReversed()) {
				turn = -steerRate * (float) delta / 100.0F;
			} else {
				turn = steerRate * (float) delta / 100.0F;
			}

			steerAngle += turn;
			rotateHeading(steerAngle);
			setLightOn(true);
			setState((byte) 2);
		} else if (tileType <= 18) {
			if (nitro < 180000) {

				nitro += delta * 10;

			}

			float turn = 0.0F;
			if (track.isReversed()) {
				turn = -steerLimit * (float) delta / 100.0F;
			} else {
				turn = steerLimit * (float) delta / 100.0F;
			}

			rotateHeading(turn);
			setLightOn(true);
			setState((byte) 2);
		} else if (tileType <= 24) {
			if (nitro < 180000) {

				nitro += delta * 10;

			}
			float turn = 0.0F;
			if (track.isReversed()) {
				turn = steerRate * (float) delta / 100.0F;
			} else {
				turn = -steerRate * (float) delta / 100.0F;
			}

			steerAngle += turn;
			rotateHeading(steerAngle);
			setLightOn(true);
			setState((byte) 2);
		} else if (tileType <= 30) {
			if (nitro < 180000) {

				nitro += delta * 10;

			}
			float turn = 0.0F;
			if (track.isReversed()) {
				turn = steerLimit * (float) delta / 100.0F;
			} else {
				turn = -steerLimit * (float) delta / 100.0F;
			}

			rotateHeading(turn);
			setLightOn(true);
			setState((byte) 2);
		}

		updatePhysics(delta);
		// Distance for this frame: speed in units per second times delta milliseconds over 1000.
		float step = speed * (float) delta / 1000.0F;
		if (targetPosition == null || VectorMath.subtract(anchor, targetPosition).length() < step) {
			prepare();
		}

		boolean canAdvance = true;
		Vector3 nextAnchor = VectorMath.add(anchor, VectorMath.scale(moveDirection, step));
		RaceScene raceScene = (RaceScene) GameScreen.getInstance().activeScene;
		// Both cars take their average speed and this car holds its place this frame. Example: 100
		// and 60 both become 80.
		if (raceScene.car.progress == progress && VectorMath.subtract(raceScene.car.anchor, nextAnchor).length() < 2.0F) {
			speed = (speed + raceScene.car.speed) / 2.0F;
			raceScene.car.speed = speed;
			setLightOn(true);
			canAdvance = false;
		}

		if (canAdvance) {
			advanceAnchor(step);
		}

		// The heading eases toward moveDirection by adding and normalising instead of snapping to
		// it.
		if (heading.isSameAs(moveDirection)) {
			return;
		} else {
			heading.add(moveDirection);
			heading.normalize();
		}
	}

	public final void setTrack(LevelLoader loader) {

		track = loader;

	}

	public final float getSpeed() {

		return speed;

	}

	public final void setSpeed(float value) {

		speed = value;

	}

	/**
	 * Example: speed 200 shows 345 after truncation; negative results clamp to 0.
	 */
	public final int getDisplaySpeed() {

		int displaySpeed = (int)(speed * 1.728F);

		if (displaySpeed < 0) {

			displaySpeed = 0;

		}

		return displaySpeed;

	}

	/**
	 * Adds the side vector scaled by tan(angle) and normalises. With unit heading and up, this
	 * turns the heading by angle degrees.
	 */
	public final void rotateHeading(float angle) {

		float factor = VectorMath.tanDegrees(angle);

		Vector3 side = VectorMath.cross(heading, scene.up);

		side.scale(factor);

		heading.add(side);

		heading.normalize();

	}

	public final void moveAnchor(float x, float z) {

		anchor.set(x, 0.0F, z);

	}

	public final Vector3 getLeftVector() {

		return VectorMath.cross(heading, Vector3.UP);

	}

	public final Vector3 getHeading() {

		return heading;

	}

	public final Vector3 getAnchor() {

		return anchor;

	}

	public final Tile getCurrentNode() {

		return currentNode;

	}

	public final short getProgress() {

		return progress;

	}

	/**
	 * Progress counts from the start in the driving direction. Slot 0 starts 20 ahead and 12.5 to
	 * one side, slot 1 starts 20 behind and 12.5 to the other side. The side comes from the tile's
	 * unflipped direction, and y is reset to 0.
	 */
	public final void placeOnNode(Tile node, int slot) {

		currentNode = node;

		if (track.isReversed()) {

			progress = (short)(track.getTileCount() - currentNode.getIndex());

		} else {

			progress = currentNode.getIndex();

		}

		if (track.isReversed()) {

			heading = currentNode.getDirection().copy().multiply(-1.0F);

		} else {

			heading = currentNode.getDirection().copy();

		}

		Vector3 side = VectorMath.cross(currentNode.getDirection(), currentNode.node.up);

		Vector3 start = (currentNode.getTarget()).copy();

		if (slot == 0) {

			start.add(VectorMath.scale(heading, 20.0F));

			start.add(VectorMath.scale(side, -12.5F));

		} else {

			start.add(VectorMath.scale(heading, -20.0F));

			start.add(VectorMath.scale(side, 12.5F));

		}

		moveAnchor(start.x, start.z);

		prepare();

	}

	public final void advanceAnchor(float amount) {

		Vector3 offset = VectorMath.scale(moveDirection, amount);

		anchor.add(offset);

	}

	/**
	 * The side vector's cross order flips with direction, so a positive offset stays on the same
	 * side relative to travel. Variant 1 keeps a fixed 15 offset, and other variants use -5 plus
	 * randomInt(10).
	 */
	protected final void prepare() {

		if (track.isReversed()) {

			Vector3 side = VectorMath.cross(Vector3.UP, currentNode.nextTile.getDirection());

			if (variant == 1) {

				targetPosition = VectorMath.add(currentNode.nextTile.getTarget(), VectorMath.scale(side, 15.0F));

			} else {

				targetPosition = VectorMath.add(currentNode.nextTile.getTarget(), VectorMath.scale(side, -5 + GameUtil.randomInt(10)));

			}

		} else {

			Vector3 side = VectorMath.cross(currentNode.previousTile.getDirection(), Vector3.UP);

			if (variant == 1) {

				targetPosition = VectorMath.add(currentNode.previousTile.getTarget(), VectorMath.scale(side, 15.0F));

			} else {

				targetPosition = VectorMath.add(currentNode.previousTile.getTarget(), VectorMath.scale(side, -5 + GameUtil.randomInt(10)));

			}

		}

		moveDirection = VectorMath.subtract(targetPosition, anchor);

		moveDirection.normalize();

	}

	protected final void updatePhysics(int delta) {

		// 根据当前值与上限的比例调整速度
		acceleration = baseAcceleration *  (1.0F - speed / maxSpeed);

		// The acceleration above falls linearly to 0 at maxSpeed and turns negative past it.
		switch (state) {

		// Speed is zeroed, then control falls through to break.
		case 0:

			speed = 0.0F;

		case 3:

		case 6:

		default:

			break;

		case 1: {

			// Before the race scene reaches state 7 the cap is 200 for variant 0 and 100
			// otherwise. Example: speed 100 with cap 200 gives acceleration 18.
			if (RaceScene.state < 7) {

				// 根据车辆性质决定最大速度
				int maxValue = variant == 0 ? 200 : 100;

				// 根据当前值与最大值的比例调整速度
				acceleration = (1.0F - speed / maxValue) * 36.0F;

			}

			speed += acceleration * (float) delta / 1000.0F;

			if (variant == 0) {

				steerAngle = 0.0F;

			}

			if (nitro < 180000) {

				nitro += delta * 3;

			}

			break;

		}

		case 2: {

			RaceScene raceScene = (RaceScene) GameScreen.getInstance().activeScene;
			RacingCar otherCar = raceScene.car;

			float threshold = 0.0F;
			if (variant == 0) {

				threshold = otherCar.maxSpeed * 0.8F;

			}

			// Variant 0 slows only down to 80% of the other car's maxSpeed, while other variants
			// may slow to 0.
			if (speed > threshold ) {

				// 超过阈值时减速，最低为零
				speed += deceleration * (float) delta / 1000.0F;

				if (speed < 0.0F) {

					speed = 0.0F;

				}

			}

			break;

		}

		case 4:

			if (nitro < 180000) {

				nitro += delta * 10;

			}

			break;

		case 5:

			if (nitro < 180000) {

				nitro += delta * 10;

			}

			break;

		case 7: {

			// 加速状态，按等级提高上限
			float boost = 1.0F;

			switch (nitroLevel) {

			case 0:

				boost = 1.1F;

				// Each drain rate uses up the level's amount over the 4000 ms timer. Example:
				// level 0 drains 15 per ms, which totals 60000. Level 2 falls through to break.
				nitro -= delta * 60000 / 4000;

				timer -= delta;

				break;

			case 1:

				boost = 1.15F;

				nitro -= delta * 120000 / 4000;

				timer -= delta;

				break;

			case 2:

				boost = 1.2F;

				nitro -= delta * 180000 / 4000;

				timer -= delta;

			case 3:

			case 4:

			case 5:

			case 6:

			default:

				break;

			}

			if (RaceScene.state < 7) {

				int maxValue = variant == 0 ? 200 : 100;

				// The cap is multiplied by boost. Example: level 2 with variant 0 accelerates
				// until 240.
				if (speed < (float) maxValue * boost) {

					speed += delta * 36 / 1000.0F;

				} else {
					// 超过上限时减速
					speed += deceleration * (float) delta / 1000.0F;

				}

			} else if (speed < maxSpeed * boost) {

				speed += baseAcceleration * (float) delta / 1000.0F;

			} else {
				// 达到最大的速度之后就减速
				speed += deceleration * (float) delta / 1000.0F;

			}

			// When the boost time is used up, the car returns to accelerating.
			if (timer <= 0) {

				this.setState((byte) 1);

			}

		}

		}

	}

	/**
	 * When carData[13] is 1, each call gives the column-1 mesh the next of three texture names,
	 * wrapping after the third; otherwise that mesh is hidden.
	 */
	protected final void animateLights() {

		if (carData[13] == 1) {

			scene.setSubmeshTextures(slotTable[carData[10] - 1][1], this.textureNames[lightFrame]);

			lightFrame = (byte)(lightFrame + 1);

			if (lightFrame == 3) {

				lightFrame = 0;

			}

		} else {

			scene.setMeshEnabled(slotTable[carData[10] - 1][1], false);

		}

	}

}
