/*
 * Keeps up to 8096 scene nodes as parallel static arrays indexed by node number, and each node
 * owns a 16-float block of matrices starting at index*16. Setters write translation, rotation,
 * scale or pivot fields and mark the node dirty. updateNode then rebuilds the block from those
 * fields according to nodeType, updating the parent chain first so a parent's block is ready
 * before a child combines with it. Allocation hands out indices from 4096 upward, resets the node
 * and takes three SlotPool slots, which deleteNode gives back.
 */
package evvadex.engine_gl;

import app.graphics.Log;

public class SceneNodes {

    /**
     * When false, updateNode returns false at once and rebuilds nothing, so no child sees its
     * parent as changed.
     */
    public static boolean active = true;
    public static int[] nodeType = new int[8096];

    // One 4x4 matrix (16 floats) per node
    protected static float[] matrices = new float[129536];
    public static float[] transX = new float[8096];
    public static float[] transY = new float[8096];
    public static float[] transZ = new float[8096];
    public static float[] scaleX = new float[8096];
    public static float[] scaleY = new float[8096];
    public static float[] scaleZ = new float[8096];
    public static float[] rotX = new float[8096];
    public static float[] rotY = new float[8096];
    public static float[] rotZ = new float[8096];
    /**
     * rotW defaults to 1 while rotX to rotZ default to 0, the identity set by resetNode and
     * findFreeNode.
     */
    public static float[] rotW = new float[8096];
    public static float[] pivotX = new float[8096];
    public static float[] pivotY = new float[8096];
    public static float[] pivotZ = new float[8096];
    private static boolean[] dirty = new boolean[8096];
    protected static boolean[] allocated = new boolean[8096];
    /**
     * -1 marks a root; any other value is the index whose block updateNode combines with this
     * node's.
     */
    protected static int[] parent = new int[8096];

    /**
     * SlotPool handles taken in allocSlots; the translation, rotation and scale setters clear
     * their marks and deleteNode frees them.
     */
    protected static int[] transSlot = new int[8096];
    protected static int[] rotSlot = new int[8096];
    protected static int[] scaleSlot = new int[8096];

    public static int allocNode() {
        // Only indices 4096 through 8095 are searched, so indices below 4096 are never handed out
        // here.
        return findFreeNode(4096, 8096);
    }

    public static void setParent(int nodeIndex, int parentIndex) {
        parent[nodeIndex] = parentIndex;
        dirty[nodeIndex] = true;
    }

    /**
     * Restores identity translation, rotation and scale but leaves pivot and parent as they are,
     * unlike findFreeNode.
     */
    public static void resetNode(int nodeIndex) {
        transX[nodeIndex] = transY[nodeIndex] = transZ[nodeIndex] = 0.0f;
        rotX[nodeIndex] = rotY[nodeIndex] = rotZ[nodeIndex] = 0.0f;
        rotW[nodeIndex] = 1.0f;
        scaleX[nodeIndex] = scaleY[nodeIndex] = scaleZ[nodeIndex] = 1.0f;
        dirty[nodeIndex] = true;
    }

    /**
     * Returns this node's own dirty flag, not whether anything was rebuilt; for a chain root, A,
     * B, updating B recurses so root is handled first, then A, then B.
     */
    public static boolean updateNode(int nodeIndex) {
        if (!active) return false;

        boolean localDirty = dirty[nodeIndex];
        boolean parentDirty = false;

        if (parent[nodeIndex] != -1) {
            // parentDirty becomes true only when the parent's own flag was set, since that is what
            // the recursive call returns.
            parentDirty |= updateNode(parent[nodeIndex]);
        }

        if (localDirty || parentDirty) {
            int mOffset = nodeIndex * 16;

            switch (nodeType[nodeIndex]) {
                case 0:
                    break;

                case 1:
                    if (localDirty) {
                        // All three pivots exactly zero takes plain compose; any nonzero pivot,
                        // e.g. (0, 0.5, 0), goes through composeWithPivot.
                        if (pivotX[nodeIndex] == 0.0f && pivotY[nodeIndex] == 0.0f && pivotZ[nodeIndex] == 0.0f) {
                            MatrixMath.compose(matrices, mOffset, scaleX[nodeIndex], scaleY[nodeIndex], scaleZ[nodeIndex], rotX[nodeIndex], rotY[nodeIndex], rotZ[nodeIndex], rotW[nodeIndex], transX[nodeIndex], transY[nodeIndex], transZ[nodeIndex]);
                        } else {
                            MatrixMath.composeWithPivot(matrices, mOffset, pivotX[nodeIndex], pivotY[nodeIndex], pivotZ[nodeIndex], scaleX[nodeIndex], scaleY[nodeIndex], scaleZ[nodeIndex], rotX[nodeIndex], rotY[nodeIndex], rotZ[nodeIndex], rotW[nodeIndex], transX[nodeIndex], transY[nodeIndex], transZ[nodeIndex]);
                        }
                    }
                    // Combines this block with the parent's block at parent*16; when the parent is
                    // not dirty this step is skipped.
                    if (parentDirty) MatrixMath.multiply(matrices, mOffset, matrices, parent[nodeIndex] * 16, matrices, mOffset);
                    break;

                case 2:
                    // 2D nodes use only x/y pivot and scale plus the Z rotation; type 2 combines
                    // with multiplyAffine while type 3 uses the full multiply.
                    if (localDirty) MatrixMath.compose2D(matrices, mOffset, pivotX[nodeIndex], pivotY[nodeIndex], scaleX[nodeIndex], scaleY[nodeIndex], rotZ[nodeIndex], transX[nodeIndex], transY[nodeIndex], transZ[nodeIndex]);
                    if (parentDirty) MatrixMath.multiplyAffine(matrices, mOffset, matrices, parent[nodeIndex] * 16, matrices, mOffset);
                    break;

                case 3:
                    if (localDirty) MatrixMath.compose2D(matrices, mOffset, pivotX[nodeIndex], pivotY[nodeIndex], scaleX[nodeIndex], scaleY[nodeIndex], rotZ[nodeIndex], transX[nodeIndex], transY[nodeIndex], transZ[nodeIndex]);
                    if (parentDirty) MatrixMath.multiply(matrices, mOffset, matrices, parent[nodeIndex] * 16, matrices, mOffset);
                    break;

                case 4:
                    // Type 4 writes only elements 12 to 14 of the block and leaves the other
                    // thirteen as they were, doing so whenever the node or its parent is dirty.
                    matrices[mOffset + 12] = transX[nodeIndex];
                    matrices[mOffset + 13] = transY[nodeIndex];
                    matrices[mOffset + 14] = transZ[nodeIndex];
                    if (parentDirty) MatrixMath.multiply(matrices, mOffset, matrices, parent[nodeIndex] * 16, matrices, mOffset);
                    break;
            }
        }
        return localDirty;
    }

    protected static int findFreeNode(int start, int end) {
        // Scans upward from start past allocated entries; the index it stops at is claimed and
        // reset, pivot and parent included, so values left by deleteNode do not carry into the new
        // node.
        int idx = start;
        while (allocated[idx] && idx < end) idx++;

        allocated[idx] = true;
        transX[idx] = transY[idx] = transZ[idx] = 0.0f;
        scaleX[idx] = scaleY[idx] = scaleZ[idx] = 1.0f;
        rotX[idx] = rotY[idx] = rotZ[idx] = 0.0f;
        rotW[idx] = 1.0f;
        pivotX[idx] = pivotY[idx] = pivotZ[idx] = 0.0f;
        parent[idx] = -1;

        allocSlots(idx);
        // New nodes start as type 1 and dirty, so the first updateNode builds their full 3D
        // matrix.
        setType(idx, 1);
        dirty[idx] = true;
        return idx;
    }

    public static void deleteNode(int nodeIndex) {
        // Deleting -1 or an already free index only logs and returns, so a second delete frees no
        // slot twice.
        if (nodeIndex == -1 || !allocated[nodeIndex]) {
            Log.print("FctFnode.deleteNode() dead node deleted: " + nodeIndex);
            return;
        }
        // Fields and the matrix block keep their values; findFreeNode resets them when the index
        // is reused.
        allocated[nodeIndex] = false;
        SlotPool.free(transSlot[nodeIndex]);
        SlotPool.free(rotSlot[nodeIndex]);
        SlotPool.free(scaleSlot[nodeIndex]);
    }

    public static int getParent(int nodeIndex) {
        return parent[nodeIndex];
    }

    public static void setType(int nodeIndex, int type) {
        nodeType[nodeIndex] = type;
        dirty[nodeIndex] = true;
    }

    /**
     * Only X and Y scale change; scaleZ keeps its value.
     */
    public static void setScale(int nodeIndex, float x, float y) {
        scaleX[nodeIndex] = x;
        scaleY[nodeIndex] = y;
        SlotPool.clearMark(scaleSlot[nodeIndex]);
        dirty[nodeIndex] = true;
    }

    public static void setTranslation(int nodeIndex, float x, float y, float z) {
        transX[nodeIndex] = x;
        transY[nodeIndex] = y;
        transZ[nodeIndex] = z;
        SlotPool.clearMark(transSlot[nodeIndex]);
        dirty[nodeIndex] = true;
    }

    /**
     * Unlike the translation, rotation and scale setters, a pivot change clears no SlotPool mark.
     */
    public static void setPivot(int nodeIndex, float x, float y, float z) {
        pivotX[nodeIndex] = x;
        pivotY[nodeIndex] = y;
        pivotZ[nodeIndex] = z;
        dirty[nodeIndex] = true;
    }

    public static void setTranslation2D(int nodeIndex, float x, float y) {
        transX[nodeIndex] = x;
        transY[nodeIndex] = y;
        SlotPool.clearMark(transSlot[nodeIndex]);
        dirty[nodeIndex] = true;
    }

    public static void setRotationZ(int nodeIndex, float rotation) {
        rotZ[nodeIndex] = rotation;
        SlotPool.clearMark(rotSlot[nodeIndex]);
        dirty[nodeIndex] = true;
    }

    protected static void allocSlots(int nodeIndex) {
        transSlot[nodeIndex] = SlotPool.allocate();
        rotSlot[nodeIndex] = SlotPool.allocate();
        scaleSlot[nodeIndex] = SlotPool.allocate();
    }

    /**
     * Holds one node index, -1 until the constructor sets it, and forwards to the static arrays of
     * the enclosing class.
     */
    public static class NodeHandle {
        private int index = -1;

        public NodeHandle(int handleIndex) {
            this.setIndex(handleIndex);
        }

        public final void setIndex(int newIndex) {
            index = newIndex;
        }

        /**
         * Offset of this node's block inside getMatrices(); index 4100 gives 65600.
         */
        public final int getMatrixOffset() {
            return index * 16;
        }

        public final void reset() {
            resetNode(index);
        }

        public final boolean update() {
            return updateNode(index);
        }

        public final float[] getMatrices() {
            return matrices;
        }

        public final void setType(int type) {
            nodeType[index] = type;
            dirty[index] = true;
        }

        /**
         * Writes transZ and the dirty flag directly, without clearing the translation slot mark as
         * setTranslation does.
         */
        public final void setTransZ(float z) {
            transZ[index] = z;
            dirty[index] = true;
        }

        public final void setTranslation(float x, float y, float z) {
            SceneNodes.setTranslation(index, x, y, z);
        }
    }
}
