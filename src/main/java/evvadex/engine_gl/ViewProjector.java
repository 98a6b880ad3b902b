/*
 * Holds three camera-plus-projection setups in a static array and tracks which one is current.
 * initAll builds them: each instance's index doubles as its projection type. Instances 0 and 1 are
 * orthographic and instance 2 is perspective, each with its own frustum and camera type, and
 * initAll ends by selecting instance 0. setCurrent refreshes the camera and combined matrix, then
 * recomputes the projection, then pushes the stored viewport to Display. setFrustum recomputes the
 * projection at once, while setViewport only stores its values until applyViewport runs.
 */
package evvadex.engine_gl;

public class ViewProjector {

	private static ViewProjector current;

	private static ViewProjector[] instances = new ViewProjector[3];

	// 0 and 1: orthographic, 2: perspective
	private int projectionType = 0;

	private SceneNodes.NodeHandle camera = null;

	// mat4
	private float[] projectionMatrix = new float[16];
	private float[] viewMatrix = new float[16];
	private float[] combinedMatrix = new float[16];

	private float left = 0.0f;
	private float right = 0.0f;
	private float bottom = 0.0f;
	private float top = 0.0f;
	private float near = 0.0f;
	private float far = 0.0f;

	private int viewportX = 0;
	private int viewportY = 0;
	private int viewportWidth = 0;
	private int viewportHeight = 0;

	/**
	 * -1 flips Y so that y grows downward: with bottom 0 and top 480, y = 0 maps to +1 and y = 480
	 * maps to -1.
	 */
	private static float yDirection = -1;

	/**
	 * 
	 * @param viewProjector
	 *            instance to choose.
	 */
	public static void setCurrent(ViewProjector viewProjector) {
		// A null argument throws here. combinedMatrix is built from projectionMatrix as setFrustum
		// last left it, before updateProjection runs.
		current = viewProjector;
		current.updateMatrices();
		current.updateProjection();
		current.applyViewport();
	}

	public static void select(int index) {
		// An index outside 0..2 throws, and before initAll the slot is null.
		setCurrent(instances[index]);
	}

	public static ViewProjector getCurrent() {
		return current;
	}

	public static void initAll() {
		for (int n = 0; n < 3; n++) {
			instances[n] = new ViewProjector();
			instances[n].initialize(n);
		}

		instances[0].getCamera().setType(2);
		// Instance 0 covers a fixed 320 by 480 area with depth from 2048 to -2048, unlike the
		// display-sized others.
		instances[0].setFrustum(0.0f, 320.0f, 0.0f, 480.0f, 2048.0f,
				-2048.0f);

		instances[1].getCamera().setType(1);
		instances[1].setFrustum(0.0f, Display.width, 0.0f, Display.height,
				2048.0f, -2048.0f);

		instances[2].getCamera().setType(1);
		instances[2].setFrustum(0.0f, Display.width, 0.0f,
				Display.height, -10.0f, -8192.0f);
		// Moves the perspective camera back along z by twice the display width.
		instances[2].getCamera().setTransZ(-Display.width * 2.0f);

		ViewProjector.select(0);

		GlHelper.setEnabled(false);
	}

	public static void reset() {
		initAll();
	}

	public float[] getProjectionMatrix() {
		return projectionMatrix;
	}

	public float[] getCombinedMatrix() {
		return combinedMatrix;
	}

	public void updateProjection() {

		final float w = right - left;

		final float h = top - bottom;

		final float d = far - near;

		final float yDirection2 = yDirection;

		switch (projectionType) {
		case 0:
		{
			MatrixMath.setScale(projectionMatrix, 0, 2.0f / w,
					(yDirection2 * 2.0f) / h, 2.0f / d);
			// Example for instance 0: w = 320, so x = 0 maps to -1 and x = 320 maps to +1.
			projectionMatrix[12] = -(right + left) / w;
			projectionMatrix[13] = -yDirection2 * (top + bottom) / h;
			// For near 2048 and far -2048, d = -4096, so z = 2048 maps to -1 and z = -2048 maps to
			// +1.
			projectionMatrix[14] = -(far + near) / d;
		}
			break;

		case 1:
		{
			MatrixMath.setScale(projectionMatrix, 0, 2.0f / w,
					(yDirection2 * 2.0f) / h, 2.0f / d);
			projectionMatrix[12] = -(right + left) / w;
			projectionMatrix[13] = -yDirection2 * (top + bottom) / h;
			projectionMatrix[14] = -(far + near) / d;
		}
			break;

		case 2:
		{
			MatrixMath.setScale(projectionMatrix, 0, (2.0f * near) / w,
					(2.0f * yDirection2 * near) / h, far / d);

			// -1 in element 11 makes the clip-space w equal to -z, which gives the perspective
			// divide.
			projectionMatrix[11] = -1.0f;

			projectionMatrix[12] = -(right + (left)) / w;
			projectionMatrix[13] = -yDirection2 * (top + (bottom)) / h;
			projectionMatrix[14] = ((-near) * far) / d;

			projectionMatrix[10] = -far / d;
			projectionMatrix[15] = 0.0f;

		}
			break;
		}
	}

	public void updateMatrices() {
		camera.update();

		MatrixMath.copy(camera.getMatrices(), camera.getMatrixOffset(),
				viewMatrix, 0);

		// combinedMatrix = projectionMatrix × the camera's matrix, read in place from the camera's
		// shared matrix array at its offset.
		MatrixMath.multiply(combinedMatrix, 0, projectionMatrix, 0,
				camera.getMatrices(), camera.getMatrixOffset());

	}

	/**
	 * Get the camera with which the projector 'sees' and projects things in
	 * space
	 */
	public SceneNodes.NodeHandle getCamera() {
		return camera;
	}

	public void initialize(int projectionType) {
		this.projectionType = projectionType;

		camera = new SceneNodes.NodeHandle(SceneNodes.allocNode());
		camera.setType(2);
		camera.reset();

		MatrixMath.setIdentity(projectionMatrix, 0);
		MatrixMath.setIdentity(viewMatrix, 0);

		// Stores the full display as the viewport; nothing reaches GL until applyViewport.
		setViewport(0, 0, Display.width, Display.height);
	}

	public void setFrustum(float left, float right, float bottom, float top,
			float cameraFront, float cameraBack) {
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
		this.near = cameraFront;
		this.far = cameraBack;

		updateProjection();
	}

	public final void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	public final void applyViewport() {
		Display.instance.setViewport(viewportX, viewportY, viewportWidth,
				viewportHeight);
	}
}
