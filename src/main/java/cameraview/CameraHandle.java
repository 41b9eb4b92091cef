package cameraview;

import androidx.camera.core.impl.U_2;

/** The bound camera of a scanner session; its camera info gives the frames' rotation. */
public final class CameraHandle {
    /** A bound camera. */
    public static final class Camera {
        public final U_2 cameraInfo;

        public Camera(U_2 cameraInfo) {
            this.cameraInfo = cameraInfo;
        }
    }

    public final Camera camera;

    public CameraHandle(Camera camera) {
        this.camera = camera;
    }
}
