package evvadex.engine_gl;

import android.opengl.Matrix;

/**
 * Column-major 4x4 matrices at an offset in a float array (android.opengl.Matrix layout).
 */
public class MatrixMath {
    public static final float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    // scratch for products whose result overlaps an operand; used on the GL thread only
    private static final float[] temp = new float[32];

    public static void setIdentity(float[] m, int offset) {
        Matrix.setIdentityM(m, offset);
    }

    // a pure scale matrix
    public static void setScale(float[] m, int offset, float sx, float sy, float sz) {
        Matrix.setIdentityM(m, offset);
        m[offset + 0] = sx;
        m[offset + 5] = sy;
        m[offset + 10] = sz;
    }

    public static void copy(float[] src, int srcOffset, float[] dst, int dstOffset) {
        System.arraycopy(src, srcOffset, dst, dstOffset, 16);
    }

    // result = lhs * rhs; result may be either operand
    public static void multiply(float[] result, int resultOffset, float[] lhs, int lhsOffset, float[] rhs, int rhsOffset) {
        Matrix.multiplyMM(temp, 0, lhs, lhsOffset, rhs, rhsOffset);
        System.arraycopy(temp, 0, result, resultOffset, 16);
    }

    // the node matrices it is used on are affine, so the full product gives the same result
    public static void multiplyAffine(float[] result, int resultOffset, float[] lhs, int lhsOffset, float[] rhs, int rhsOffset) {
        multiply(result, resultOffset, lhs, lhsOffset, rhs, rhsOffset);
    }

    // dst = inverse of src: takes points from the space src maps into back to src's local space
    public static void invert(float[] src, int srcOffset, float[] dst, int dstOffset) {
        Matrix.invertM(dst, dstOffset, src, srcOffset);
    }

    // out = m * (x, y, z, 1), first three components
    public static void transformPoint(float[] m, int offset, float x, float y, float z, float[] out) {
        for (int i = 0; i < 3; i++) {
            out[i] = m[offset + i] * x + m[offset + 4 + i] * y + m[offset + 8 + i] * z + m[offset + 12 + i];
        }
    }

    // 3x3 android.graphics.Matrix values (row-major) for the x/y part of a 4x4
    public static float[] toMatrix3(float[] m, int offset) {
        return new float[] {
            m[offset + 0], m[offset + 4], m[offset + 12],
            m[offset + 1], m[offset + 5], m[offset + 13],
            m[offset + 3], m[offset + 7], m[offset + 15]
        };
    }

    // translation * rotation (unit quaternion qx, qy, qz, qw) * scale
    public static void compose(float[] m, int offset, float sx, float sy, float sz, float qx, float qy, float qz, float qw, float tx, float ty, float tz) {
        m[offset + 0] = (1 - 2 * (qy * qy + qz * qz)) * sx;
        m[offset + 1] = 2 * (qx * qy + qz * qw) * sx;
        m[offset + 2] = 2 * (qx * qz - qy * qw) * sx;
        m[offset + 3] = 0;
        m[offset + 4] = 2 * (qx * qy - qz * qw) * sy;
        m[offset + 5] = (1 - 2 * (qx * qx + qz * qz)) * sy;
        m[offset + 6] = 2 * (qy * qz + qx * qw) * sy;
        m[offset + 7] = 0;
        m[offset + 8] = 2 * (qx * qz + qy * qw) * sz;
        m[offset + 9] = 2 * (qy * qz - qx * qw) * sz;
        m[offset + 10] = (1 - 2 * (qx * qx + qy * qy)) * sz;
        m[offset + 11] = 0;
        m[offset + 12] = tx;
        m[offset + 13] = ty;
        m[offset + 14] = tz;
        m[offset + 15] = 1;
    }

    // as compose, with rotation and scale about the pivot: the pivot lands on the translation
    public static void composeWithPivot(float[] m, int offset, float px, float py, float pz, float sx, float sy, float sz, float qx, float qy, float qz, float qw, float tx, float ty, float tz) {
        compose(m, offset, sx, sy, sz, qx, qy, qz, qw, tx, ty, tz);
        m[offset + 12] -= m[offset + 0] * px + m[offset + 4] * py + m[offset + 8] * pz;
        m[offset + 13] -= m[offset + 1] * px + m[offset + 5] * py + m[offset + 9] * pz;
        m[offset + 14] -= m[offset + 2] * px + m[offset + 6] * py + m[offset + 10] * pz;
    }

    // 2D: rotation by angle (radians) about z and scale, both about the pivot, then translation
    public static void compose2D(float[] m, int offset, float px, float py, float sx, float sy, float angle, float tx, float ty, float tz) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        Matrix.setIdentityM(m, offset);
        m[offset + 0] = cos * sx;
        m[offset + 1] = sin * sx;
        m[offset + 4] = -sin * sy;
        m[offset + 5] = cos * sy;
        m[offset + 12] = tx - (m[offset + 0] * px + m[offset + 4] * py);
        m[offset + 13] = ty - (m[offset + 1] * px + m[offset + 5] * py);
        m[offset + 14] = tz;
    }
}
