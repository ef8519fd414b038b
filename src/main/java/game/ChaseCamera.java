package game;

import unnamed.GameUtil;
import unnamed.Scene3D;
import unnamed.Vector3;
import unnamed.VectorMath;

public final class ChaseCamera extends Scene3D {
   private RacingCar car;
   private float distance;
   private float height;
   private Vector3 previousTarget;

   public ChaseCamera(RacingCar car) {
      this.distance = 9.5F;
      this.height = 4.0F;
      this.car = car;
      this.cameraPos = VectorMath.scale(this.car.getHeading(), -1.0F);
      this.lookAt = VectorMath.add(this.car.getAnchor(), VectorMath.scaleNormalized(this.cameraPos, this.distance));
      this.lookAt.y += this.height;
      this.init();
   }

   public final void update() {
      this.previousTarget = this.cameraPos;
      if (this.car.distance > this.car.fullLength) {
         this.setPerspective2(90.0F + (this.car.distance - this.car.fullLength) / 2.0F, (float)GameUtil.debugValue / GameUtil.mode, 1.0F, 1000.0F);
      } else {
         this.setPerspective2(90.0F, (float)GameUtil.debugValue / GameUtil.mode, 1.0F, 1000.0F);
      }

      this.cameraPos = VectorMath.scale(this.car.position, -1.0F);
      if (this.previousTarget.isClose(this.cameraPos)) {
         this.lookAt = VectorMath.add(this.car.getAnchor(), VectorMath.scaleNormalized(this.cameraPos, this.distance));
      } else {
         // smooth the turn by blending the previous and the new direction
         Vector3 blended;
         (blended = VectorMath.add(this.previousTarget, this.cameraPos)).normalize();
         this.lookAt = VectorMath.add(this.car.getAnchor(), VectorMath.scaleNormalized(blended, this.distance));
         this.cameraPos = blended;
      }

      this.lookAt.y += this.height;
      this.clampView();
      this.applyView();
   }
}
