package com.lorriria.av.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;

/**
 * The preview and landmark passes as VideoRender's renderer runs them. Robolectric's GLES20 draws
 * nothing, so the tests read what BaseFilter handed to GL.
 */
@RunWith(RobolectricTestRunner.class)
public class GLSurfaceViewRenderTest {
    private static final int DRAW_NUM = 6263;

    @Test
    public void landmarksReachThePointPassInClipSpace() throws Exception {
        // A 1080x1920 surface is taller than the 1280x720 image: scale 1920/720, centred on x.
        float[] points = drawLandmarks(1080, 1920);
        assertEquals(0f, points[0], 1e-5f);
        assertEquals(0f, points[1], 1e-5f);
        assertEquals((540 - 640 * 1920 / 720f) / 1080 * 2 - 1, points[2], 1e-5f);
        assertEquals(1f, points[3], 1e-5f);
    }

    @Test
    public void landmarksOnAWiderSurfaceAreScaledByWidthAndCentredOnY() throws Exception {
        // 2000x720 is wider than the image: scale 2000/1280, so the corner sits at y = 360 - 562.5.
        float[] points = drawLandmarks(2000, 720);
        assertEquals(0f, points[0], 1e-5f);
        assertEquals(0f, points[1], 1e-5f);
        assertEquals(-1f, points[2], 1e-5f);
        assertEquals((1 + 202.5f / 720) * 2 - 1, points[3], 1e-5f);
    }

    @Test
    public void cropKeepsTheMiddleOfAWidePreviewOnATallSurface() throws Exception {
        GLSurfaceViewRender render = startRender(1080, 1920);
        FloatBuffer crop = ((BaseFilter) getField(render, "mFilter")).TEXTURE_COORD_CROP;
        float[] coords = new float[8];
        crop.get(0, coords);
        float x = (1 - 1080 / (1920 / 720f * 1280)) / 2;
        assertArrayEquals(new float[] {1 - x, 0, x, 0, 1 - x, 1, x, 1}, coords, 1e-5f);
        assertEquals(0.342f, x, 1e-3f);
    }

    @Test
    public void releasingOneFilterDeletesItsOwnGlObjectsAndLeavesTheOtherFiltersProgram() throws Exception {
        try (MockedStatic<GLES20> gl = mockStatic(GLES20.class, CALLS_REAL_METHODS)) {
            GLSurfaceViewRender first = startRender(1080, 1920);
            GLSurfaceViewRender second = startRender(1080, 1920);
            first.setYUVData(new byte[1280 * 720 * 3 / 2]);
            first.onDrawFrame(null);
            BaseFilter filter = (BaseFilter) getField(first, "mFilter");
            first.notifyPausing();

            gl.verify(() -> GLES20.glDeleteProgram(filter.mLandmarkProgram));
            gl.verify(() -> GLES20.glDeleteTextures(2, new int[] {filter.mYtexId, filter.mUVtexId}, 0));
            // The camera pass's and the landmark pass's render buffers.
            gl.verify(() -> GLES20.glDeleteFramebuffers(eq(1), any(int[].class), eq(0)), times(2));
            assertNotEquals(0, getField(getField(second, "mFilter"), "mCameraProgram"));
        }
    }

    @Test
    public void videoRenderWithoutAViewTakesFramesAndPausesQuietly() {
        VideoRender videoRender = new VideoRender(RuntimeEnvironment.getApplication());
        videoRender.onFrameAvailable(null);
        videoRender.setmGLSurfaceView(null, 1280, 720);
        videoRender.onFrameAvailable(null);
        videoRender.onPause();
    }

    /**
     * Hands the renderer one face, with its first landmark at the centre of the 1280x720 image and
     * its second at the image's corner, then draws a frame. Returns the first two (x, y) points
     * that the landmark pass loaded.
     */
    private static float[] drawLandmarks(int surfaceWidth, int surfaceHeight) throws Exception {
        GLSurfaceViewRender render = startRender(surfaceWidth, surfaceHeight);
        float[] landmarks = new float[DRAW_NUM * 2];
        landmarks[0] = 640;
        landmarks[1] = 360;
        render.updateLandmarks(1, landmarks);
        render.setYUVData(new byte[1280 * 720 * 3 / 2]);
        render.onDrawFrame(null);

        FloatBuffer buff = (FloatBuffer) getField(getField(render, "mFilter"), "mFaceLandmarksBuff");
        float[] points = new float[4];
        buff.get(0, points);
        return points;
    }

    private static GLSurfaceViewRender startRender(int surfaceWidth, int surfaceHeight) {
        GLSurfaceViewRender render = new VideoRender(RuntimeEnvironment.getApplication()).getRender();
        render.updatePreviewSize(1280, 720);
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, surfaceWidth, surfaceHeight);
        return render;
    }

    private static Object getField(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
