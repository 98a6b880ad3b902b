/*
 * Keeps interleaved float vertex data and 16-bit index data in direct native-order buffers, and
 * mirrors both into GL buffer objects for indexed triangle drawing. allocate takes a format bit
 * mask, sizes the vertex buffer through setFormat and computeStride, can generate quad indices,
 * uploads both buffers and only then marks the batch ready. The put methods write positions,
 * colors and texture coordinates into the client-side buffer by absolute index. updateSubData then
 * pushes a vertex range to GL. draw binds both buffers, points attribute slots 0 to 4 at their
 * interleaved offsets and issues glDrawElements. Static flags gate writes and drawing for every
 * batch at once.
 */
package evvadex.engine_gl;

import static android.opengl.GLES20.*;

import android.annotation.TargetApi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class VertexBatch {

	/**
	 * When set, each put method returns without writing, so the client-side vertex data stays as
	 * it was.
	 */
	public static boolean writesDisabled;
	public static boolean drawEnabled = true;

	int vertexCount;
	/**
	 * Counted in floats per vertex, not bytes; every GL call multiplies it by 4.
	 */
	int stride;
	private FloatBuffer vertexBuffer = null;
	private CharBuffer indexBuffer = null;
	/**
	 * Float offset of each attribute slot within one vertex, filled by computeStride; an offset of
	 * 0 marks a slot as absent, except slot 0, which always sits at 0.
	 */
	int[] attributeOffsets = new int[5];
	int[] attributeSizes = new int[5];
	int format;

	/**
	 * GL buffer names from glGenBuffers, -1 until uploadBuffers runs.
	 */
	private int vertexBufferId = -1;
	private int indexBufferId = -1;

	/**
	 * Cleared at the start of allocate and set only at its end, so draw skips a batch whose
	 * buffers are being rebuilt.
	 */
	private boolean initialized = false;

	// two triangles over the quad corners (0,0), (1,0), (0,1), (1,1)
	private static final char[] indexPattern = {0, 1, 2, 2, 1, 3};

	@TargetApi(9)
	private void enableAttributes() {
		// Converts the float stride to bytes, e.g. 8 floats give 32.
		final int stride = this.stride * 4;

		checkError();

		glEnableVertexAttribArray(0);
		glVertexAttribPointer(0, attributeSizes[0], GL_FLOAT, false, stride, 0);

		// Slots 1 and 2 use fixed sizes 3 and 4, the same sizes computeStride assigns them.
		if (attributeOffsets[1] != 0) {
			glEnableVertexAttribArray(1);
			glVertexAttribPointer(1, 3, GL_FLOAT, false, stride,
					attributeOffsets[1] * 4);
		} else
			glDisableVertexAttribArray(1);

		checkError();

		if (attributeOffsets[2] != 0) {
			glEnableVertexAttribArray(2);
			glVertexAttribPointer(2, 4, GL_FLOAT, false, stride,
					attributeOffsets[2] * 4);
		} else
			glDisableVertexAttribArray(2);

		checkError();

		if (attributeOffsets[3] != 0) {
			glEnableVertexAttribArray(3);
			glVertexAttribPointer(3, attributeSizes[3], GL_FLOAT, false,
					stride, attributeOffsets[3] * 4);
		} else
			glDisableVertexAttribArray(3);

		if (attributeOffsets[4] != 0) {
			glEnableVertexAttribArray(4);
			glVertexAttribPointer(4, attributeSizes[4], GL_FLOAT, false,
					stride, attributeOffsets[4] * 4);
		} else
			glDisableVertexAttribArray(4);

		Display.instance.applyState();
	}

	public void allocate(int vertexCount, int format, int indexCount) {
		// an index count of -1 means: generate quad indices for all vertices
		boolean indexed = indexCount == -1;

		// Example: 8 vertices (two quads) give 12 indices; leftover vertices beyond a multiple of
		// 4 get no indices.
		if (indexed)
			indexCount = vertexCount / 4 * 6;

		initialized = false;

		this.vertexCount = vertexCount;

		if (vertexBuffer != null) {
			vertexBuffer.clear();
			indexBuffer.clear();
		}

		setFormat(format);

		allocateVertexBuffer();

		final int triangleCount = indexCount / 3;

		// Two bytes per index, because draw reads them as GL_UNSIGNED_SHORT, which limits the
		// addressable vertices to 65535.
		ByteBuffer bb = ByteBuffer.allocateDirect(indexCount * 2); // short size
		bb.order(ByteOrder.nativeOrder());
		indexBuffer = bb.asCharBuffer();

		if (indexed) {
			indexBuffer.position(0);
			for (int n = 0; n < indexCount; n++) {
				// Each group of six repeats the pattern shifted by four vertices: n = 6..11 gives
				// 4, 5, 6, 6, 5, 7.
				final char idx = (char) (indexPattern[n % 6] + (n / 6 * 4));

				indexBuffer.put(idx);
			}
		}

		// The rewind matters because uploadBuffers sizes the upload with length(), which counts
		// from the position.
		indexBuffer.position(0);

		uploadBuffers();

		Display.instance.registerBatch(this);

		initialized = true;
	}

	public void allocateVertexBuffer() {
		ByteBuffer bb = ByteBuffer.allocateDirect(vertexCount * stride * 4);

		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();

		vertexBuffer.position(0);
	}

	public void putTexCoords(float[] array, int offset, int index, int count) {
		if (writesDisabled)
			return;

		// Always writes two floats per vertex, read in pairs from array starting at offset*2;
		// absolute puts leave the buffer position unchanged.
		int element = attributeOffsets[3] + index * stride;

		final int offset2 = offset * 2;
		for (int i = offset2, e = offset2 + count * 2; i < e; i += 2, element += stride) {
			vertexBuffer.put(element, array[i]);
			vertexBuffer.put(element + 1, array[i + 1]);

		}

	}

	@TargetApi(9)
	public void draw(int offset, int count) {
		if (!drawEnabled)
			return;

		// count 0 draws the whole index buffer
		if (!initialized)
			return;

		// count and offset are in triangles: count 2 draws 6 indices, and offset 2 becomes byte
		// 12, i.e. index 6, the start of the second generated quad.
		final int indexCount = count == 0 ? indexBuffer.length() : count * 3;

		checkError();

		glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);

		checkError();

		enableAttributes();

		checkError();

		glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, offset * 3
				* 2);

		// Unbinding keeps later client-side GL calls from reading these buffers.
		glBindBuffer(GL_ARRAY_BUFFER, 0);
		glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	private final void checkError() {
		GlHelper.checkError();
	}

	public void putVertices(float[] array, int offset, int index, int count) {
		if (writesDisabled)
			return;

		int element = index * stride + 0;

		int offset2 = offset * attributeSizes[0];

		// Only position sizes 2 and 3 are handled; any other size writes nothing.
		switch (attributeSizes[0]) {
		case 2:
			for (int i = offset2, e = offset2 + count * attributeSizes[0]; i < e; i += 2, element += stride) {
				vertexBuffer.put(element, array[i]);
				vertexBuffer.put(element + 1, array[i + 1]);
			}
			break;

		case 3:
			for (int i = offset2, e = offset2 + count * attributeSizes[0]; i < e; i += 3, element += stride) {
				vertexBuffer.put(element, array[i]);
				vertexBuffer.put(element + 1, array[i + 1]);
				vertexBuffer.put(element + 2, array[i + 2]);
			}

			break;
		}
	}

	public void setFormat(int format) {
		this.format = format;
		// attributes the new format lacks keep offset 0, which enableAttributes reads as absent
		Arrays.fill(attributeOffsets, 0);
		stride = computeStride(format, attributeOffsets, attributeSizes);
	}

	public static int computeStride(int format, int[] offsets, int[] sizes) {
		// the lowest three bits hold the position size
		int stride = format & 7;

		// With offsets null, only the stride is computed.
		if (offsets != null) {
			offsets[0] = 0;
			sizes[0] = stride;
		}

		if ((format & 0x8) != 0) {
			if (offsets != null) {
				offsets[1] = stride;
				sizes[1] = 3;
			}
			stride += 3;
		}

		if ((format & 0x10) != 0) {
			if (offsets != null) {
				offsets[2] = stride;
				sizes[2] = 4;
			}
			stride += 4;
		}

		int count;

		// The bits give a count that is doubled: bits 5–6 yield 2, 4 or 6 floats, and bits 8–10
		// for slot 4 yield up to 14.
		if ((count = format & (0x3 << 5)) != 0) {
			int sz = (count >> 5) * 2;

			if (offsets != null) {
				offsets[3] = stride;
				sizes[3] = sz;
			}

			stride += sz;
		}

		if ((count = format & (0x7 << 8)) != 0) {
			int sz = (count >> 8) * 2;

			if (offsets != null) {
				offsets[4] = stride;
				sizes[4] = sz;
			}

			stride += sz;
		}

		return stride;
	}

	@TargetApi(8)
	public void updateSubData(int offset, int count) {
		// the data for vertex offset, which glBufferSubData reads from the buffer's position
		vertexBuffer.position(offset * stride);

		// Example: with stride 8 and vertexCount 8, offset 4 and count 0 upload 4 vertices, 128
		// bytes starting at byte 128.
		if (count == 0)
			count = vertexCount - offset;

		glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);
		glBufferSubData(GL_ARRAY_BUFFER, offset * stride * 4, count * stride
				* 4, vertexBuffer);
		checkError();
		glBindBuffer(GL_ARRAY_BUFFER, 0);

	}

	public void putColors(float[] array, int offset, int index, int count) {
		if (writesDisabled)
			return;

		// Here index counts quads, four vertices each, so writing starts at vertex index*4.
		int element = attributeOffsets[2] + index * 4 * stride;

		// one color per quad, written to each of its four vertices
		for (int i = offset * 4, e = i + count * 4; i < e; ++i, element += stride) {
			// The value rounds i down to the quad's first float, so all four vertices of a quad
			// get the same array entries; e.g. offset 1 writes array[4..7] four times.
			final int vertexIndex = (i / 4) * 4;

			vertexBuffer.put(element + 0, array[vertexIndex + 0]);
			vertexBuffer.put(element + 1, array[vertexIndex + 1]);
			vertexBuffer.put(element + 2, array[vertexIndex + 2]);
			vertexBuffer.put(element + 3, array[vertexIndex + 3]);
		}
	}

	@TargetApi(8)
	public void uploadBuffers() {
		final int[] vboId = new int[1];

		glGenBuffers(1, vboId, 0);
		vertexBufferId = vboId[0];

		glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);

		// Vertex data is GL_DYNAMIC_DRAW because the put methods and updateSubData rewrite it;
		// indices are set only here. Both client buffers must already exist and be rewound.
		glBufferData(GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4,
				vertexBuffer, GL_DYNAMIC_DRAW);

		checkError();

		glGenBuffers(1, vboId, 0);
		indexBufferId = vboId[0];

		glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexBuffer.length() * 2,
				indexBuffer, GL_STATIC_DRAW);

		checkError();
	}
}
