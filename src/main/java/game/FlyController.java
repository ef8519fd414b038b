/*
 * Moves a free camera from key input when cameraIndex is 0 and active is set. Each held key state
 * moves, strafes, lifts or turns the camera by a fixed step. The orientation is then rebuilt from
 * the cross product of direction and up, and the transform is refreshed on every update whatever
 * the index.
 */
package game;

import unnamed.Scene3D;
import unnamed.Vector3;
import unnamed.VectorMath;

public final class FlyController extends Scene3D {
   private float moveSpeed;
   private int strafeSpeed;

   public FlyController(byte type) {
      this.direction.setLength(-1.0F);
      this.cameraIndex = 0;
      this.moveSpeed = 10.0F;
      this.strafeSpeed = 5;
   }

   public final void update() {
      if (this.cameraIndex == 0) {
         if (this.active) {
            this.tick();
            // Each key pair below calls the same method with opposite signs: moves and turns use
            // 10, and strafes use 5.
            if (this.isKeyDown(4100)) {
               this.moveForward(-this.moveSpeed);
            }

            if (this.isKeyDown(8448)) {
               this.moveForward(this.moveSpeed);
            }

            if (this.isKeyDown(16400)) {
               this.strafe(-this.strafeSpeed);
            }

            if (this.isKeyDown(32832)) {
               this.strafe(this.strafeSpeed);
            }

            if (this.isKeyDown(2)) {
               this.moveVertical(this.moveSpeed);
            }

            if (this.isKeyDown(8)) {
               this.moveVertical(-this.moveSpeed);
            }

            if (this.isKeyDown(128)) {
               this.rotate(this.moveSpeed);
            }

            if (this.isKeyDown(512)) {
               this.rotate(-this.moveSpeed);
            }
         }

         Vector3 axis = VectorMath.cross(this.direction, this.up);
         this.getCamera().setOrientation(0.0F, axis.x, axis.y, axis.z);
      }
      this.updateTransform();
   }
}
