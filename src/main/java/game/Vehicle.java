/*
 * Player-controlled car. In aiMode 0, each update reads keys to steer, brake, enter the nitro
 * state or respawn, and then moves the anchor across the current track Tile. A move that stays
 * inside the tile is applied directly. Leaving the tile, or coming within 2 units of a rival with
 * the same progress, becomes a slide that cuts speed and turns the heading back along the track.
 * setTarget stores the current tile and keeps the last tile of type 6 or lower as the respawn
 * point.
 */
package game;

import unnamed.Vector3;
import unnamed.VectorMath;

public final class Vehicle extends RacingCar
{
	private byte steerMode;
	private byte aiMode;
	private Tile respawnTile;
	private short cooldown;
	public boolean slowed;

	public Vehicle()
	{
		this.variant = 1;
	}

	public final void reset()
	{
		speed = 0;
		steerAngle = 0;
		anchor = Vector3.ZERO.copy();
		heading = Vector3.FORWARD.copy();
		progress = 0;
		scene.position.set(anchor);
		scene.direction.set(heading);
		scene.updateTransform();
	}

	/**
	 * Stats bytes 1 to 3 are this car's upgrade levels; for example, carData[3] = 100, carData[7]
	 * = 10 and level 2 give maxSpeed (100 + 20) * 0.579 = 69.48. Deceleration mirrors the base
	 * acceleration.
	 */
	public final boolean initStage(int carIndex)
	{
		timer = 4000;
		carData = GameScreen.getInstance().carData[carIndex];
		maxSpeed = carData[3] + carData[7] * SaveData.getInstance().stats[carIndex][1];
		maxSpeed *= 0.579f;
		speed = 0;
		baseAcceleration = carData[4] * 0.579f + carData[8] * 0.0579f * SaveData.getInstance().stats[carIndex][2];
		acceleration = baseAcceleration;
		steerRate = carData[5] + carData[9] * SaveData.getInstance().stats[carIndex][3] * 0.01f;
		steerLimit = carData[6];
		deceleration = -baseAcceleration;

		aiMode = 0;
		slowed = false;
		overlay = GameScreen.getInstance().models[19];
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
				nitro = 180000;
			}

			// The frame delta is capped at 100 for steering, so one frame turns by at most
			// steerRate. At the limit, steer modes 3 and 4 switch to the drift cases in the switch
			// below.
			if (isReleased(49232))
			{
				steerAngle = 0;
			}
			else if (isKeyDown(16400))
			{
				if (steerAngle > -steerLimit)
				{
					setSteerMode((byte) 2);
					int a = delta;
					if (a > 100) a = 100;
					steerAngle -= steerRate * a / 100f;
				}
				else
				{
					setSteerMode((byte) 4);
				}
			}
			else if (isKeyDown(32832))
			{
				if (steerAngle < steerLimit)
				{
					setSteerMode((byte) 1);
					int a = delta;
					if (a > 100) a = 100;
					steerAngle += steerRate * a / 100f;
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

			// State 7 needs nitro of at least 60000 and is not re-entered while active. The final
			// else keeps it, since it only resets states below 7 to 1.
			if (isPressed(69668) && getState() != 7
			&& nitro >= 60000)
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
				// Progress drops by the index gap; for example, current index 12 and respawn index
				// 9 give progress minus 3.
				int a = Math.abs(currentNode.getIndex() - respawnTile.getIndex());

				progress -= a;
				setTarget(respawnTile);
				heading = track.isReversed() ? VectorMath.scale(respawnTile.getDirection(), -1) : respawnTile.getDirection().copy();
				moveAnchor(respawnTile.getCenterX(), respawnTile.getCenterZ());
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
					moveDirection = heading;
					break;
				}
				case 1:
				{
					rotateHeading(steerAngle);
					moveDirection = heading;
					break;
				}
				case 2:
				{
					rotateHeading(steerAngle);
					moveDirection = heading;
					break;
				}
				// Drift modes rotate the heading by steerLimit scaled by delta and blend it into
				// moveDirection, so the car travels between its old path and its new heading.
				case 3:
				{
					rotateHeading(steerLimit * delta / 100f);
					setState((byte) 4);
					moveDirection.add(heading);
					moveDirection.normalize();
					break;
				}
				case 4:
				{
					rotateHeading(-steerLimit * delta / 100f);
					setState((byte) 5);
					moveDirection.add(heading);
					moveDirection.normalize();
					break;
				}
			}

			updatePhysics(delta);

			// On a normal track, a positive dot with the tile direction means driving forward; a
			// reversed track expects a negative dot.
			float a = currentNode.getDirection().dot(heading);
			if (track.isReversed() && a < 0)
			{
				wrongWay = false;
			}
			else if (!track.isReversed() && a > 0)
			{
				wrongWay = false;
			}
			else
			{
				wrongWay = true;
			}

			float offset = speed * delta / 1000f;
			boolean inside = true;

			// The new position is tested first and is only committed through advanceAnchor if it
			// stays inside the tile and clear of rivals.
			Vector3 newAnchor = VectorMath.add(anchor, VectorMath.scale(moveDirection, offset));

			if (currentNode.isInside(newAnchor))
			{
				// cars on the same piece that get too close share their speed
				RaceScene raceScene = (RaceScene) GameScreen.getInstance().activeScene;
				for (int i = 0; i < raceScene.rivals.length; i++)
				{
					RacingCar rival = raceScene.rivals[i];
					if (rival.progress == progress)
					{
						if (VectorMath.subtract(rival.getAnchor(), newAnchor).length() < 2f)
						{
							speed = (speed + rival.getSpeed()) / 2f;
							rival.setSpeed(speed);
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
			else if (speed > 0)
			{
				setLightOn(true);
				float[] v = new float[2];

				Vector3 axis;

				// The along-track axis is the tile direction for types up to 6; for higher types
				// it is the tangent around the node position.
				if (currentNode.getType() > 6)
				{
					Vector3 toCenter = VectorMath.subtract(currentNode.getPosition(), getAnchor());
					axis = VectorMath.cross(toCenter, Vector3.UP);
				}
				else
				{
					axis = currentNode.getDirection().copy();
				}

				a = axis.dot(getHeading());

				// The clamp keeps at least 70 percent of speed: a = 0.2 becomes 0.7, so v[0] = 0.7
				// * speed and v[1] ≈ 0.714 * speed.
				if (a < 0.7F)// 45 grade
					a = 0.7F;

				v[0] = speed * Math.abs(a);
				v[1] = (float) (speed * Math.sqrt(1f - a * a));
				speed = v[0];

				axis = null;
				// The second axis points across the track: perpendicular to a straight tile,
				// toward the node position for types 7 to 18, and away from it for 19 to 30.
				if (currentNode.getType() <= 6)
				{
					axis = VectorMath.cross(currentNode.getDirection(), Vector3.UP);
				}
				else if (currentNode.getType() <= 18)
				{
					axis = VectorMath.subtract(currentNode.getPosition(), anchor);
					axis.normalize();
				}
				else if (currentNode.getType() <= 30)
				{
					axis = VectorMath.subtract(anchor, currentNode.getPosition());
					axis.normalize();
				}
				a = heading.dot(axis);
				// The sign turns the heading back toward the track; it flips when exactly one of
				// wrongWay and the reversed track holds.
				int sign = (wrongWay ^ track.isReversed()) ? (a > 0 ? 1 : -1) : (a > 0 ? -1 : 1);
				rotateHeading(sign * steerRate);

				Vector3 side = VectorMath.cross(heading, scene.up);

				// The sideways push is v[1] / 10 and is applied only if it keeps the anchor inside
				// the tile.
				Vector3 sideAnchor = VectorMath.add(anchor, VectorMath.scale(side, sign * v[1] / 10f));

				if (currentNode.isInside(sideAnchor))
				{
					anchor.add(side.multiply(sign * v[1] / 10f));
				}
			}
		}
		else if (aiMode == 1)
		{
			// aiMode 1 hands control to RacingCar's update, and aiMode 2 only turns the heading by
			// 10 for each second of delta.
			super.update(delta);
		}
		else if (aiMode == 2)
		{
			rotateHeading(10f * delta / 1000f);
		}

		animateLights();
		syncModel();
	}

	public final void setSteerMode(byte mode)
	{
		if (steerMode != mode)
		{
			steerMode = mode;
		}
	}

	public final void setTarget(Tile target)
	{
		currentNode = target;
		// Only types up to 6 become respawn points, so a respawn always lands on one of those
		// tiles.
		if (currentNode.getType() <= 6)
			respawnTile = currentNode;
	}

	public final int getMaxDisplaySpeed()
	{
		// initStage scales by 0.579, and 0.579 × 1.728 ≈ 1.0, so the shown maximum roughly equals
		// the car data speed plus upgrades.
		return (int) (maxSpeed * 1.728);
	}

	public final void setAiMode(byte aiMode)
	{
		this.aiMode = aiMode;
	}
}
