package game;

import javax.microedition.m3g.Graphics3D;

import unnamed.BaseScreen;
import unnamed.GameUtil;
import unnamed.Model3D;
import unnamed.ScriptLoader;
import unnamed.Vector3;
import unnamed.VectorMath;

public class RacingCar extends BaseScreen {

	private static byte[][] slotTable = {

		{ 2, 0 }, { 2, 5 }, { 4, 1 }, { 3, 0 }, { 2, 3 }, { 0, 0 }

	};

	private static byte[][] rowTable = {

		{ 0, 4, 5 }, { 1, 2, 3 }

	};

	private int selectedIndex;

	public Model3D scene;

	public Model3D overlay;

	private String[][] scriptLines;

	protected short[] levelData;

	protected byte variant;

	private byte state;

	protected LevelLoader controller;

	protected Tile currentNode;

	protected short timer;

	private byte speedLevel;

	protected float fullLength;

	protected float distance;

	protected float baseSpeed;

	protected float speed;

	protected float deceleration;

	protected float lateralStep;

	protected float lateralStep2;

	protected float lateralOffset;

	protected short progress;

	protected int finishTime;

	protected byte lapCountValue;

	public Vector3 position;

	public Vector3 heading;

	public Vector3 anchor;

	private Vector3 targetPosition;

	protected boolean paused;

	protected int elapsedTime;

	private boolean lightOn;

	private byte labelIndex;

	private String[][] textureNames = {

		{ "jdg_1_RGBA" }, { "jdg_2_RGBA" }, { "jdg_3_RGBA" }

	};

	public RacingCar() {

		variant = 0;

		heading = (Vector3.DEFAULT_DIRECTION).copy();

		anchor = (Vector3.DEFAULT_POSITION).copy();

	}

	public final void releaseResources() {

		controller = null;

		currentNode = null;

		position = null;

		heading = null;

		anchor = null;

	}

	public final boolean setName(int trackIndex, int limit) {

		timer = 4000;

		GameScreen screen = GameScreen.getInstance();

		levelData = screen.carData[trackIndex];

		fullLength = (float)limit * 0.579F;

		distance = 0.0F;

		baseSpeed = (float)levelData[4] * 0.579F;

		speed = baseSpeed;

		lateralStep = (float)levelData[5];

		lateralStep2 = (float)levelData[6];

		deceleration = -baseSpeed;

		overlay = screen.trackSets[19];

		overlay.reset();

		setCarIndex(trackIndex);

		return true;

	}

	public final void setCarIndex(int trackIndex) {

		levelData = GameScreen.getInstance().carData[trackIndex];

		scene = ((GameScreen)(GameScreen.getInstance())).trackSets[levelData[10]];

		ScriptLoader loader = ScriptLoader.getInstance();

		short scriptId = levelData[11];

		if (loader.load("/data/script/app" + scriptId, "cwa")) {

			scriptLines = loader.getStringTable();

			loader.clear();

			this.scene.applyTextures(scriptLines);

			scene.setMeshEnabled(slotTable[levelData[10] - 1][0], false);

			scene.setMeshEnabled(slotTable[levelData[10] - 1][1], false);

		}

	}

	protected final void applyPhysics() {

		scene.direction.set(this.heading);

		scene.position.set(this.anchor);

		scene.updateTransform();

		scene.setMeshEnabled(slotTable[levelData[10] - 1][0], lightOn);

		for (int i = 0; i < scriptLines.length; ++i) {

			if (i != slotTable[levelData[10] - 1][0] && i != slotTable[levelData[10] - 1][1]) {

				scene.setSubmeshTextures(i, scriptLines[i]);

			}

		}

		if (((GameScreen)(GameScreen.getInstance())).settings[1] == 0) {

			if (getDisplaySpeed() <= 300 && this.state != 7) {

				return;

			}

			overlay.position = scene.position.copy();

			overlay.position.y += 0.15F;

			overlay.direction = scene.direction.copy();

			if (levelData[10] == 1) {

				overlay.scale.set(1.2F, 1.2F, 1.2F);

			} else {

				overlay.scale.set(1.0F, 1.0F, 1.0F);

			}

			overlay.updateTransform();

			for (int i = 0; i < 3; ++i) {

				if (selectedIndex == i) {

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

				this.selectedIndex = (this.selectedIndex+1)%3;

			} else {

				this.selectedIndex = 1;

			}

		}

	}

	protected final void setLightOn(boolean on) {

		if (scene.isReady() && lightOn != on) {

			lightOn = on;

		}

	}

	public final String getName() {

		return GameUtil.getText(levelData[1]);

	}

	public final void setState(byte value) {

		switch (value) {

			case 7:

				timer = 4000;

				if (elapsedTime < 120000) {

					speedLevel = 0;

				} else if (elapsedTime < 180000) {

					speedLevel = 1;

				} else {

					speedLevel = 2;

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

		if (((GameScreen)(GameScreen.getInstance())).settings[1] == 0) {

			if (getDisplaySpeed() <= 300 && this.state != 7) {

				return;

			}

			overlay.draw(graphics);

		}

	}

	public void update(int delta) {

		// 处理当前车辆的到达事件
		if (controller.isReady()) {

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

		if (controller.isReady()) {

			nextNode = currentNode.nextTile;

		} else {

			nextNode = currentNode.previousTile;

		}

		byte tileType = nextNode.getType();

		if (tileType <= 6) {
			if (state < 7) {
				RaceScene raceScene = (RaceScene) GameScreen.getInstance().activeScene;
				RacingCar otherCar = raceScene.car;

				if (otherCar.progress - progress > 2) {

					if (elapsedTime >= 60000) {

						setState((byte) 7);

					} else {

						elapsedTime += delta * 10;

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
			if (elapsedTime < 180000) {

				elapsedTime += delta * 10;

			}

			float turn = 0.0F;
			if (controller.isReady()) {
				turn = -lateralStep * (float) delta / 100.0F;
			} else {
				turn = lateralStep * (float) delta / 100.0F;
			}

			lateralOffset += turn;
			rotateHeading(lateralOffset);
			setLightOn(true);
			setState((byte) 2);
		} else if (tileType <= 18) {
			if (elapsedTime < 180000) {

				elapsedTime += delta * 10;

			}

			float turn = 0.0F;
			if (controller.isReady()) {
				turn = -lateralStep2 * (float) delta / 100.0F;
			} else {
				turn = lateralStep2 * (float) delta / 100.0F;
			}

			rotateHeading(turn);
			setLightOn(true);
			setState((byte) 2);
		} else if (tileType <= 24) {
			if (elapsedTime < 180000) {

				elapsedTime += delta * 10;

			}
			float turn = 0.0F;
			if (controller.isReady()) {
				turn = lateralStep * (float) delta / 100.0F;
			} else {
				turn = -lateralStep * (float) delta / 100.0F;
			}

			lateralOffset += turn;
			rotateHeading(lateralOffset);
			setLightOn(true);
			setState((byte) 2);
		} else if (tileType <= 30) {
			if (elapsedTime < 180000) {

				elapsedTime += delta * 10;

			}
			float turn = 0.0F;
			if (controller.isReady()) {
				turn = lateralStep2 * (float) delta / 100.0F;
			} else {
				turn = -lateralStep2 * (float) delta / 100.0F;
			}

			rotateHeading(turn);
			setLightOn(true);
			setState((byte) 2);
		}

		updatePhysics(delta);
		float step = distance * (float) delta / 1000.0F;
		if (targetPosition == null || VectorMath.subtract(anchor, targetPosition).length() < step) {
			prepare();
		}

		boolean canAdvance = true;
		Vector3 nextAnchor = null;
		nextAnchor = VectorMath.add(anchor, VectorMath.scale(position, step));
		RaceScene raceScene = (RaceScene) GameScreen.getInstance().activeScene;
		if (raceScene.car.progress == progress && VectorMath.subtract(raceScene.car.anchor, nextAnchor).length() < 2.0F) {
			distance = (distance + raceScene.car.distance) / 2.0F;
			raceScene.car.distance = distance;
			setLightOn(true);
			canAdvance = false;
		}

		if (canAdvance) {
			advanceAnchor(step);
		}

		if (heading.isSameAs(position)) {
			return;
		} else {
			heading.add(position);
			heading.normalize();
		}
	}

	public final void setTarget(LevelLoader loader) {

		controller = loader;

	}

	public final float getDistance() {

		return distance;

	}

	public final void setDistance(float value) {

		distance = value;

	}

	public final int getDisplaySpeed() {

		int displaySpeed = (int)(distance * 1.728F);

		if (displaySpeed < 0) {

			displaySpeed = 0;

		}

		return displaySpeed;

	}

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

	public final void placeOnNode(Tile node, int position) {

		currentNode = node;

		if (controller.isReady()) {

			progress = (short)(controller.getMoves() - currentNode.getFlags());

		} else {

			progress = currentNode.getFlags();

		}

		if (controller.isReady()) {

			heading = currentNode.getDirection().copy().multiply(-1.0F);

		} else {

			heading = currentNode.getDirection().copy();

		}

		Vector3 side = VectorMath.cross(currentNode.getDirection(), currentNode.node.up);

		Vector3 start = (currentNode.getTarget()).copy();

		if (position == 0) {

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

		Vector3 offset = VectorMath.scale(position, amount);

		anchor.add(offset);

	}

	protected final void prepare() {

		if (controller.isReady()) {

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

		position = VectorMath.subtract(targetPosition, anchor);

		position.normalize();

	}

	protected final void updatePhysics(int delta) {

		// 根据当前值与上限的比例调整速度
		speed = baseSpeed *  (1.0F - distance / fullLength);

		switch (state) {

		case 0:

			distance = 0.0F;

		case 3:

		case 6:

		default:

			break;

		case 1: {

			GameScreen.getInstance();
			if (RaceScene.state < 7) {

				// 根据车辆性质决定最大速度
				int maxValue = (int) (variant == 0 ? 200 : 100);

				// 根据当前值与最大值的比例调整速度
				speed = (1.0F - distance / maxValue) * 36.0F;

			}

			distance += speed * (float) delta / 1000.0F;

			if (variant == 0) {

				lateralOffset = 0.0F;

			}

			if (elapsedTime < 180000) {

				elapsedTime += delta * 3;

			}

			break;

		}

		case 2: {

			RaceScene raceScene = (RaceScene) GameScreen.getInstance().activeScene;
			RacingCar otherCar = raceScene.car;

			float threshold = 0.0F;
			if (variant == 0) {

				threshold = (float) otherCar.fullLength * 0.8F;

			}

			if (distance > threshold ) {

				// 超过阈值时减速，最低为零
				distance += deceleration * (float) delta / 1000.0F;

				if (distance < 0.0F) {

					distance = 0.0F;

				}

			}

			break;

		}

		case 4:

			if (elapsedTime < 180000) {

				elapsedTime += delta * 10;

			}

			break;

		case 5:

			if (elapsedTime < 180000) {

				elapsedTime += delta * 10;

			}

			break;

		case 7: {

			// 加速状态，按等级提高上限
			float boost = 1.0F;

			switch (speedLevel) {

			case 0:

				boost = 1.1F;

				elapsedTime -= delta * 60000 / 4000;

				timer -= delta;

				break;

			case 1:

				boost = 1.15F;

				elapsedTime -= delta * 120000 / 4000;

				timer -= delta;

				break;

			case 2:

				boost = 1.2F;

				elapsedTime -= delta * 180000 / 4000;

				timer -= delta;

			case 3:

			case 4:

			case 5:

			case 6:

			default:

				break;

			}

			GameScreen.getInstance();

			if (RaceScene.state < 7) {

				int maxValue = (int) (variant == 0 ? 200 : 100);

				if (distance < (float) maxValue * boost) {

					distance += (float) (delta * 36 / 1000.0F);

				} else {
					// 超过上限时减速
					distance += deceleration * (float) delta / 1000.0F;

				}

			} else if (distance < fullLength * boost) {

				distance += baseSpeed * (float) delta / 1000.0F;

			} else {
				// 达到最大的速度之后就减速
				distance += deceleration * (float) delta / 1000.0F;

			}

			if (timer <= 0) {

				this.setState((byte) 1);

			}

		}

		}

	}

	protected final void updateState() {

		if (levelData[13] == 1) {

			scene.setSubmeshTextures(slotTable[levelData[10] - 1][1], this.textureNames[labelIndex]);

			labelIndex = (byte)(labelIndex + 1);

			if (labelIndex == 3) {

				labelIndex = 0;

			}

		} else {

			scene.setMeshEnabled(slotTable[levelData[10] - 1][1], false);

		}

	}

}
