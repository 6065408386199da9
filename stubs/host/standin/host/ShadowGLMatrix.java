/*
 * Stand-in for VTM's native matrix library (vtm-jni, an Android-only .so): the renderer's 4x4 matrix
 * maths done in Java, so that the real VTM map, viewport and layers run under Robolectric.
 * Matrices are column-major, as OpenGL and GLMatrix's own static helpers use them.
 */
package standin.host;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps each matrix as a 64-byte direct buffer in native byte order, in a map under a handle
 * counted up from 1. alloc starts each matrix as the identity, and every operation reads the
 * floats out, computes in Java and writes them back.
 */
@Implements(value = GLMatrix.class, isInAndroidSdk = false)
public class ShadowGLMatrix {
    private static final Map<Long, ByteBuffer> MATRICES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    private static FloatBuffer m(long ptr) {
        return MATRICES.get(ptr).asFloatBuffer();
    }

    private static float[] read(long ptr) {
        float[] a = new float[16];
        m(ptr).get(a);
        return a;
    }

    private static void write(long ptr, float[] a) {
        m(ptr).put(a, 0, 16);
    }

    private static float[] mul(float[] l, float[] r) {
        float[] o = new float[16];
        for (int c = 0; c < 4; c++)
            for (int row = 0; row < 4; row++) {
                float s = 0;
                for (int k = 0; k < 4; k++) s += l[k * 4 + row] * r[c * 4 + k];
                o[c * 4 + row] = s;
            }
        return o;
    }

    private static float[] identity() {
        float[] a = new float[16];
        a[0] = a[5] = a[10] = a[15] = 1;
        return a;
    }

    /** Projects n points of the given dimension (2 or 3) from src to dst, with the w division. */
    private static void project(long ptr, float[] src, int srcOff, float[] dst, int dstOff, int n, int dim) {
        float[] a = read(ptr);
        for (int i = 0; i < n; i++) {
            int s = srcOff + i * dim, d = dstOff + i * dim;
            float x = src[s], y = src[s + 1], z = dim == 3 ? src[s + 2] : 0;
            float w = a[3] * x + a[7] * y + a[11] * z + a[15];
            dst[d] = (a[0] * x + a[4] * y + a[8] * z + a[12]) / w;
            dst[d + 1] = (a[1] * x + a[5] * y + a[9] * z + a[13]) / w;
            if (dim == 3) dst[d + 2] = (a[2] * x + a[6] * y + a[10] * z + a[14]) / w;
        }
    }

    @Implementation
    protected static long alloc() {
        long ptr = NEXT.getAndIncrement();
        MATRICES.put(ptr, ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()));
        write(ptr, identity());
        return ptr;
    }

    @Implementation
    protected static void delete(long ptr) {
        MATRICES.remove(ptr);
    }

    @Implementation
    protected static ByteBuffer getBuffer(long ptr) {
        return MATRICES.get(ptr);
    }

    @Implementation
    protected static void set(long ptr, float[] values) {
        write(ptr, values);
    }

    @Implementation
    protected static void get(long ptr, float[] values) {
        m(ptr).get(values, 0, 16);
    }

    @Implementation
    protected static void copy(long ptr, long src) {
        write(ptr, read(src));
    }

    @Implementation
    protected static void identity(long ptr) {
        write(ptr, identity());
    }

    @Implementation
    protected static void mul(long ptr, long rhs) {
        write(ptr, mul(read(ptr), read(rhs)));
    }

    @Implementation
    protected static void smul(long ptr, long lhs, long rhs) {
        write(ptr, mul(read(lhs), read(rhs)));
    }

    @Implementation
    protected static void smulrhs(long ptr, long rhs) {
        write(ptr, mul(read(ptr), read(rhs)));
    }

    @Implementation
    protected static void smullhs(long ptr, long lhs) {
        write(ptr, mul(read(lhs), read(ptr)));
    }

    @Implementation
    protected static void strans(long ptr, long src) {
        float[] a = read(src), t = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++) t[i * 4 + j] = a[j * 4 + i];
        write(ptr, t);
    }

    @Implementation
    protected static void prj(long ptr, float[] vec3) {
        project(ptr, vec3, 0, vec3, 0, 1, 3);
    }

    @Implementation
    protected static void prj3D(long ptr, float[] vec3, int offset, int cnt) {
        project(ptr, vec3, offset, vec3, offset, cnt, 3);
    }

    @Implementation
    protected static void prj2D(long ptr, float[] vec2, int offset, int cnt) {
        project(ptr, vec2, offset, vec2, offset, cnt, 2);
    }

    @Implementation
    protected static void prj2D2(long ptr, float[] src, int srcOffset, float[] dst, int dstOffset, int cnt) {
        project(ptr, src, srcOffset, dst, dstOffset, cnt, 2);
    }

    @Implementation
    protected static void setRotation(long ptr, float angle, float x, float y, float z) {
        float[] a = identity();
        double r = Math.toRadians(angle);
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        x /= len;
        y /= len;
        z /= len;
        float c = (float) Math.cos(r), s = (float) Math.sin(r), t = 1 - c;
        a[0] = t * x * x + c;
        a[1] = t * x * y + s * z;
        a[2] = t * x * z - s * y;
        a[4] = t * x * y - s * z;
        a[5] = t * y * y + c;
        a[6] = t * y * z + s * x;
        a[8] = t * x * z + s * y;
        a[9] = t * y * z - s * x;
        a[10] = t * z * z + c;
        write(ptr, a);
    }

    @Implementation
    protected static void setScale(long ptr, float x, float y, float z) {
        float[] a = identity();
        a[0] = x;
        a[5] = y;
        a[10] = z;
        write(ptr, a);
    }

    @Implementation
    protected static void setTranslation(long ptr, float x, float y, float z) {
        float[] a = identity();
        a[12] = x;
        a[13] = y;
        a[14] = z;
        write(ptr, a);
    }

    @Implementation
    protected static void setTransScale(long ptr, float tx, float ty, float scale) {
        float[] a = identity();
        a[0] = a[5] = scale;
        a[12] = tx;
        a[13] = ty;
        write(ptr, a);
    }

    @Implementation
    protected static void setValueAt(long ptr, int pos, float value) {
        m(ptr).put(pos, value);
    }

    /** Shifts depth slightly per offset step, as a polygon offset does; it only matters to drawing. */
    @Implementation
    protected static void addDepthOffset(long ptr, int delta) {
        FloatBuffer b = m(ptr);
        b.put(10, b.get(10) * (1 + delta / (float) (1 << 16)));
    }
}
