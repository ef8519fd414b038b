/*
 * Keeps a camera behind and above a car. The constructor sets the starting pose from the car's
 * heading. Each update call then follows the car's movement direction, easing turns over several
 * frames and widening the field of view while the car is above its top speed.
 */
package game;

import unnamed.GameUtil;
import unnamed.Scene3D;
import unnamed.Vector3;
import unnamed.VectorMath;

public final class ChaseCamera extends Scene3D {
   private RacingCar car;
   private float distance;
   private float height;
   private Vector3 previousDirection;

   public ChaseCamera(RacingCar car) {
      this.distance = 9.5F;
      this.height = 4.0F;
      this.car = car;
      this.direction = VectorMath.scale(this.car.getHeading(), -1.0F);
      this.position = VectorMath.add(this.car.getAnchor(), VectorMath.scaleNormalized(this.direction, this.distance));
      // The lift is added after the distance offset, so the camera sits 9.5 units back along the
      // reversed heading and then 4 units higher.
      this.position.y += this.height;
      this.updateTransform();
   }

   public final void update() {
      this.previousDirection = this.direction;
      if (this.car.speed > this.car.maxSpeed) {
         // Each unit of speed above maxSpeed widens the view by half a degree; for example, 20
         // over gives 90 + 10 = 100 degrees.
         this.setPerspective(90.0F + (this.car.speed - this.car.maxSpeed) / 2.0F, (float)GameUtil.screenWidth / GameUtil.screenHeight, 1.0F, 1000.0F);
      } else {
         this.setPerspective(90.0F, (float)GameUtil.screenWidth / GameUtil.screenHeight, 1.0F, 1000.0F);
      }

      this.direction = VectorMath.scale(this.car.moveDirection, -1.0F);
      if (this.previousDirection.isSameAs(this.direction)) {
         this.position = VectorMath.add(this.car.getAnchor(), VectorMath.scaleNormalized(this.direction, this.distance));
      } else {
         // smooth the turn by blending the previous and the new direction
         Vector3 blended;
         (blended = VectorMath.add(this.previousDirection, this.direction)).normalize();
         this.position = VectorMath.add(this.car.getAnchor(), VectorMath.scaleNormalized(blended, this.distance));
         // Keeping the blend means the next frame blends from it, so two unit vectors are bisected
         // each time and the camera closes half the remaining turn per frame.
         this.direction = blended;
      }

      this.position.y += this.height;
      this.normalizeDirection();
      this.updateTransform();
   }
}
