/*
 * Stand-in for CameraX's R8-renamed camera info (androidx.camera.core.impl): `a` is the camera's
 * sensor, whose a() gives the degrees a frame must turn to stand upright.
 */
package androidx.camera.core.impl;

public class U_2 {
    public static final class Sensor {
        public final int rotationDegrees;

        public Sensor(int rotationDegrees) {
            this.rotationDegrees = rotationDegrees;
        }

        public int a() {
            return rotationDegrees;
        }
    }

    public final Sensor a;

    public U_2(Sensor a) {
        this.a = a;
    }
}
