package game;

import unnamed.Vector3;
import unnamed.VectorMath;

public final class Vehicle extends RacingCar
{
	private byte steerMode;
	private byte aiMode;
	private Tile anchor2;
	private short cooldown;
	public boolean slowed;

	public Vehicle()
	{
		this.variant = 1;
	}

	public final void reset()
	{
		distance = 0;
		lateralOffset = 0;
		anchor = Vector3.ZERO.copy();
		heading = Vector3.FORWARD.copy();
		progress = 0;
		scene.position.set(anchor);
		scene.direction.set(heading);
		scene.updateTransform();
	}

	public final boolean initStage(int carIndex)
	{
		timer = 4000;
		levelData = GameScreen.getInstance().carData[carIndex];
		fullLength = levelData[3] + levelData[7] * SaveData.getInstance().stats[carIndex][1];
		fullLength *= 0.579f;
		distance = 0;
		baseSpeed = levelData[4] * 0.579f + levelData[8] * 0.0579f * SaveData.getInstance().stats[carIndex][2];
		speed = baseSpeed;
		lateralStep = levelData[5] + levelData[9] * SaveData.getInstance().stats[carIndex][3] * 0.01f;
		lateralStep2 = levelData[6];
		deceleration = -baseSpeed;

		aiMode = 0;
		slowed = false;
		overlay = GameScreen.getInstance().trackSets[19];
		overlay.reset();
		setCarIndex(carIndex);
		return true;
	}

	public final void update(int delta)
	{
		if (aiMode == 0)
		{
			tick();

			if (slowed)
			{
				elapsedTime = 180000;
			}

			if (isReleased(49232))
			{
				lateralOffset = 0;
			}
			else if (isKeyDown(16400))
			{
				if (lateralOffset > -lateralStep2)
				{
					setSteerMode((byte) 2);
					int a = delta;
					if (a > 100) a = 100;
					lateralOffset -= lateralStep * a / 100f;
				}
				else
				{
					setSteerMode((byte) 4);
				}
			}
			else if (isKeyDown(32832))
			{
				if (lateralOffset < lateralStep2)
				{
					setSteerMode((byte) 1);
					int a = delta;
					if (a > 100) a = 100;
					lateralOffset += lateralStep * a / 100f;
				}
				else
				{
					setSteerMode((byte) 3);
				}
			}
			else
			{
				setSteerMode((byte) 0);
			}

			if (isPressed(69668) && getState() != 7
			&& elapsedTime >= 60000)
			{
				setLightOn(false);
				setState((byte) 7);
			}
			else if (isKeyDown(8448))
			{
				setState((byte) 2);
				setLightOn(true);
			}
			else if (isReleased(8448) && getState() == 2)
			{
				setState((byte) 1);
			}
			else
			{
				setLightOn(false);
				if (getState() < 7)
				{
					setState((byte) 1);
				}
			}

			if (isPressed(1) && cooldown <= 0)
			{
				int a = Math.abs(currentNode.getFlags() - anchor2.getFlags());

				progress -= a;
				setTarget(anchor2);
				heading = controller.isReady() ? VectorMath.scale(anchor2.getDirection(), -1) : anchor2.getDirection().copy();
				moveAnchor(anchor2.getCenterX(), anchor2.getCenterZ());
				setState((byte) 0);
			}
			else if (cooldown > 0)
			{
				cooldown -= delta;
			}

			switch (steerMode)
			{
				case 0:
				{
					position = heading;
					break;
				}
				case 1:
				{
					rotateHeading(lateralOffset);
					position = heading;
					break;
				}
				case 2:
				{
					rotateHeading(lateralOffset);
					position = heading;
					break;
				}
				case 3:
				{
					rotateHeading(lateralStep2 * delta / 100f);
					setState((byte) 4);
					position.add(heading);
					position.normalize();
					break;
				}
				case 4:
				{
					rotateHeading(-lateralStep2 * delta / 100f);
					setState((byte) 5);
					position.add(heading);
					position.normalize();
					break;
				}
			}

			updatePhysics(delta);

			float a = currentNode.getDirection().dot(heading);
			if (controller.isReady() && a < 0)
			{
				paused = false;
			}
			else if (!controller.isReady() && a > 0)
			{
				paused = false;
			}
			else
			{
				paused = true;
			}

			float offset = distance * delta / 1000f;
			boolean inside = true;

			Vector3 newAnchor = VectorMath.add(anchor, VectorMath.scale(position, offset));

			if (currentNode.isInside(newAnchor))
			{
				// cars on the same piece that get too close share their speed
				RaceScene s = (RaceScene) GameScreen.getInstance().activeScene;
				for (int i = 0; i < s.rivals.length; i++)
				{
					RacingCar c = s.rivals[i];
					if (c.progress == progress)
					{
						if (VectorMath.subtract(c.getAnchor(), newAnchor).length() < 2f)
						{
							distance = (distance + c.getDistance()) / 2f;
							c.setDistance(distance);
							setLightOn(true);
							inside = false;
							break;
						}
					}
				}
			}
			else
			{
				inside = false;
			}

			if (inside)
			{
				advanceAnchor(offset);
			}
			else if (distance > 0)
			{
				setLightOn(true);
				float[] v = new float[2];

				Vector3 ijk;

				if (currentNode.getType() > 6)
				{
					Vector3 toCenter = VectorMath.subtract(currentNode.getPosition(), getAnchor());
					ijk = VectorMath.cross(toCenter, Vector3.UP);
					toCenter.dot(getHeading());
				}
				else
				{
					ijk = currentNode.getDirection().copy();
				}

				a = ijk.dot(getHeading());

				if (a < 0.7F)// 45 grade
					a = 0.7F;

				v[0] = distance * Math.abs(a);
				v[1] = (float) (distance * Math.sqrt(1f - a * a));
				distance = v[0];

				ijk = null;
				if (currentNode.getType() <= 6)
				{
					ijk = VectorMath.cross(currentNode.getDirection(), Vector3.UP);
				}
				else if (currentNode.getType() <= 18)
				{
					ijk = VectorMath.subtract(currentNode.getPosition(), anchor);
					ijk.normalize();
				}
				else if (currentNode.getType() <= 30)
				{
					ijk = VectorMath.subtract(anchor, currentNode.getPosition());
					ijk.normalize();
				}
				a = heading.dot(ijk);
				int sign = (paused ^ controller.isReady()) ? (a > 0 ? 1 : -1) : (a > 0 ? -1 : 1);
				rotateHeading(sign * lateralStep);

				Vector3 h = VectorMath.cross(heading, scene.up);

				Vector3 newAnchor2 = VectorMath.add(anchor, VectorMath.scale(h, sign * v[1] / 10f));

				if (currentNode.isInside(newAnchor2))
				{
					anchor.add(h.multiply(sign * v[1] / 10f));
				}
			}
		}
		else if (aiMode == 1)
		{
			super.update(delta);
		}
		else if (aiMode == 2)
		{
			rotateHeading(10f * delta / 1000f);
		}

		updateState();
		applyPhysics();
	}

	public final void setSteerMode(byte index)
	{
		if (steerMode != index)
		{
			steerMode = index;
		}
	}

	public final void setTarget(Tile target)
	{
		currentNode = target;
		if (currentNode.getType() <= 6)
			anchor2 = currentNode;
	}

	public final int getMaxDisplaySpeed()
	{
		return (int) (fullLength * 1.728);
	}

	public final void setAiMode(byte aiMode)
	{
		this.aiMode = aiMode;
	}
}
